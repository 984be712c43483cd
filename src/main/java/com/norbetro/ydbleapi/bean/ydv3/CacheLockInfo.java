/*
 * Bundles the data cached for one lock into a Serializable object with plain accessors: its uuid,
 * a HardwareInfo, a BleKeyInfo and two boolean flags.
 */
package com.norbetro.ydbleapi.bean.ydv3;

import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.HardwareInfo;

import java.io.Serializable;

public class CacheLockInfo implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	private String uuid = null;
	/**
	 * Java serialization writes these two object fields as well. Each must be null or of a
	 * serializable type, otherwise writeObject fails with NotSerializableException.
	 */
	private HardwareInfo hardware_info;
	private BleKeyInfo ble;
	private boolean is_session_key;
	private boolean dark_bind;
	public BleKeyInfo getBle() {
		return ble;
	}
	public HardwareInfo getHardware_info() {
		return hardware_info;
	}
	public String getUuid() {
		return uuid;
	}
	public boolean isDark_bind() {
		return dark_bind;
	}
	public boolean isIs_session_key() {
		return is_session_key;
	}
	public void setBle(BleKeyInfo ble) {
		this.ble = ble;
	}
	public void setDark_bind(boolean dark_bind) {
		this.dark_bind = dark_bind;
	}
	public void setHardware_info(HardwareInfo hardware_info) {
		this.hardware_info = hardware_info;
	}
	public void setIs_session_key(boolean is_session_key) {
		this.is_session_key = is_session_key;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

}
