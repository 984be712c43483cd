/*
 * Reports the device's power state: a battery type, and the percentage and voltage of a dry
 * battery and of main and secondary lithium batteries. It also holds an inserted flag for each
 * battery and whether USB power is present. All values are primitives, so any left unset read as 0
 * or false, which cannot be told apart from a real zero reading. Getters and setters pair
 * one-to-one with fields, and toString lists them all.
 */
package com.norbetro.ydbleapi.response;

import java.io.Serializable;

public class GetBatteryResponse implements Serializable {

    /**
     * 电池类型
     */
    private int batery_type;
    /**
     * 干电池容量(百分比)
     */
    private int dry_batt_percentage;
    /**
     * 干电池电压
     */
    private int dry_batt_voltage;
    /**
     * 主锂电池容量(百分比)
     */
    private int main_libatt_percentage;
    /**
     * 主锂电池电压
     */
    private int main_libatt_voltage;
    /**
     *   副锂电池容量(百分比)
     */
    private int sub_libatt_percentage;
    /**
     * 副锂电池电压
     */
    private int sub_libatt_voltage;
    /**
     * 干电池是否插入
     */
    private boolean dry_batt_insert;
    /**
     * 主锂电池是否插入
     */
    private boolean main_libatt_insert;
    /**
     * 副锂电池是否插入
     */
    private boolean sub_libatt_insert;
    /**
     * USB 供电是否插入
     */
    private boolean usb_power_insert;

    /**
     * The field and accessors keep the spelling batery_type. Renaming the field would change its
     * name under Java serialization, so keep it when editing.
     */
    public int getBatery_type() {
        return batery_type;
    }

    /**
     * Check each insert flag before trusting the matching percentage and voltage, since a battery
     * whose values were never set still reads 0 for both.
     */
    public boolean getDry_batt_insert() {
        return dry_batt_insert;
    }

    /**
     * Meant as a percentage from 0 to 100, but nothing here clamps or checks the range on set or
     * get.
     */
    public int getDry_batt_percentage() {
        return dry_batt_percentage;
    }

    /**
     * An int with no unit fixed by this class; the three voltage fields share that form.
     */
    public int getDry_batt_voltage() {
        return dry_batt_voltage;
    }

    public boolean getMain_libatt_insert() {
        return main_libatt_insert;
    }

    public int getMain_libatt_percentage() {
        return main_libatt_percentage;
    }

    public int getMain_libatt_voltage() {
        return main_libatt_voltage;
    }

    public boolean getSub_libatt_insert() {
        return sub_libatt_insert;
    }

    public int getSub_libatt_percentage() {
        return sub_libatt_percentage;
    }

    public int getSub_libatt_voltage() {
        return sub_libatt_voltage;
    }

    /**
     * USB power is tracked only as present or absent, with no percentage or voltage.
     */
    public boolean getUsb_power_insert() {
        return usb_power_insert;
    }

    public void setBatery_type(int batery_type) {
        this.batery_type = batery_type;
    }

    public void setDry_batt_insert(boolean dry_batt_insert) {
        this.dry_batt_insert = dry_batt_insert;
    }

    public void setDry_batt_percentage(int dry_batt_percentage) {
        this.dry_batt_percentage = dry_batt_percentage;
    }

    public void setDry_batt_voltage(int dry_batt_voltage) {
        this.dry_batt_voltage = dry_batt_voltage;
    }

    public void setMain_libatt_insert(boolean main_libatt_insert) {
        this.main_libatt_insert = main_libatt_insert;
    }

    public void setMain_libatt_percentage(int main_libatt_percentage) {
        this.main_libatt_percentage = main_libatt_percentage;
    }

    public void setMain_libatt_voltage(int main_libatt_voltage) {
        this.main_libatt_voltage = main_libatt_voltage;
    }

    public void setSub_libatt_insert(boolean sub_libatt_insert) {
        this.sub_libatt_insert = sub_libatt_insert;
    }

    public void setSub_libatt_percentage(int sub_libatt_percentage) {
        this.sub_libatt_percentage = sub_libatt_percentage;
    }

    public void setSub_libatt_voltage(int sub_libatt_voltage) {
        this.sub_libatt_voltage = sub_libatt_voltage;
    }

    public void setUsb_power_insert(boolean usb_power_insert) {
        this.usb_power_insert = usb_power_insert;
    }

    @Override
    public String toString() {
        return "GetBatteryResponse{" +
                "batery_type=" + batery_type +
                ", dry_batt_percentage=" + dry_batt_percentage +
                ", dry_batt_voltage=" + dry_batt_voltage +
                ", main_libatt_percentage=" + main_libatt_percentage +
                ", main_libatt_voltage=" + main_libatt_voltage +
                ", sub_libatt_percentage=" + sub_libatt_percentage +
                ", sub_libatt_voltage=" + sub_libatt_voltage +
                ", dry_batt_insert=" + dry_batt_insert +
                ", main_libatt_insert=" + main_libatt_insert +
                ", sub_libatt_insert=" + sub_libatt_insert +
                ", usb_power_insert=" + usb_power_insert +
                '}';
    }
}
