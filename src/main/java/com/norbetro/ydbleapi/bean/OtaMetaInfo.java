/*
 * Holds the metadata for one update file: file name, file type, update type, priority, target
 * model, version, a hash string, three signature strings, and a minimum and maximum version for
 * each of seven components. Every field is read and written through plain accessors with no checks
 * or conversion. Any comparison of versions, or checking of the hash and signatures, happens in
 * the code that reads this object. The face and radar bounds start as empty strings, while the
 * other String fields start as null and the int fields start as 0.
 */
package com.norbetro.ydbleapi.bean;

public class OtaMetaInfo {

    /**
     * file_type, ota_type and priority are primitive ints, so an unset value reads as 0 and cannot
     * be told apart from a real 0.
     */
    private int file_type;
    private String filename;
    /**
     * The hash and the three signatures are stored as text, not as byte arrays, and any decoding
     * into bytes is left to the reader.
     */
    private String hash_bytes;
    /**
     * Each component has a max and a min bound, both stored as strings, and nothing checks that
     * min is below max. Plain String comparison orders "10" before "9", so callers need their own
     * version parsing.
     */
    private String maxapp_version;
    private String maxble_version;
    private String maxfp_version;
    private String maxmedia_version;
    private String maxhardware_version;
    private String minapp_version;
    private String minble_version;
    private String minfp_version;
    private String minmedia_version;
    private String minhardware_version;
    private String model;
    private int ota_type;
    private int priority;
    private String sign_1_bytes;
    private String sign_2_bytes;
    private String sign_3_bytes;
    private String version;

    /**
     * These four start as "" rather than null, so getMaxface_version and the others return an
     * empty string until set. Passing null to their setters still makes them null.
     */
    private String maxface_version = "";
    private String minface_version = "";
    private String maxradar_version = "";
    private String minradar_version = "";

    public int getFile_type() {
        return file_type;
    }

    public String getFilename() {
        return filename;
    }

    public String getHash_bytes() {
        return hash_bytes;
    }

    public String getMaxapp_version() {
        return maxapp_version;
    }

    public String getMaxble_version() {
        return maxble_version;
    }

    public String getMaxface_version() {
        return maxface_version;
    }

    public String getMaxfp_version() {
        return maxfp_version;
    }

    public String getMaxhardware_version() {
        return maxhardware_version;
    }

    public String getMaxmedia_version() {
        return maxmedia_version;
    }

    public String getMaxradar_version() {
        return maxradar_version;
    }

    public String getMinapp_version() {
        return minapp_version;
    }

    public String getMinble_version() {
        return minble_version;
    }

    public String getMinface_version() {
        return minface_version;
    }

    public String getMinfp_version() {
        return minfp_version;
    }

    public String getMinhardware_version() {
        return minhardware_version;
    }

    public String getMinmedia_version() {
        return minmedia_version;
    }

    public String getMinradar_version() {
        return minradar_version;
    }

    public String getModel() {
        return model;
    }

    public int getOta_type() {
        return ota_type;
    }

    public int getPriority() {
        return priority;
    }

    public String getSign_1_bytes() {
        return sign_1_bytes;
    }

    public String getSign_2_bytes() {
        return sign_2_bytes;
    }

    public String getSign_3_bytes() {
        return sign_3_bytes;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Setters assign directly with no validation, so the last call wins and String fields accept
     * null.
     */
    public void setFile_type(int file_type) {
        this.file_type = file_type;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setHash_bytes(String hash_bytes) {
        this.hash_bytes = hash_bytes;
    }

    public void setMaxapp_version(String maxapp_version) {
        this.maxapp_version = maxapp_version;
    }

    public void setMaxble_version(String maxble_version) {
        this.maxble_version = maxble_version;
    }

    public void setMaxface_version(String maxface_version) {
        this.maxface_version = maxface_version;
    }

    public void setMaxfp_version(String maxfp_version) {
        this.maxfp_version = maxfp_version;
    }

    public void setMaxhardware_version(String maxhardware_version) {
        this.maxhardware_version = maxhardware_version;
    }

    public void setMaxmedia_version(String maxmedia_version) {
        this.maxmedia_version = maxmedia_version;
    }

    public void setMaxradar_version(String maxradar_version) {
        this.maxradar_version = maxradar_version;
    }

    public void setMinapp_version(String minapp_version) {
        this.minapp_version = minapp_version;
    }

    public void setMinble_version(String minble_version) {
        this.minble_version = minble_version;
    }

    public void setMinface_version(String minface_version) {
        this.minface_version = minface_version;
    }

    public void setMinfp_version(String minfp_version) {
        this.minfp_version = minfp_version;
    }

    public void setMinhardware_version(String minhardware_version) {
        this.minhardware_version = minhardware_version;
    }

    public void setMinmedia_version(String minmedia_version) {
        this.minmedia_version = minmedia_version;
    }

    public void setMinradar_version(String minradar_version) {
        this.minradar_version = minradar_version;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setOta_type(int ota_type) {
        this.ota_type = ota_type;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setSign_1_bytes(String sign_1_bytes) {
        this.sign_1_bytes = sign_1_bytes;
    }

    public void setSign_2_bytes(String sign_2_bytes) {
        this.sign_2_bytes = sign_2_bytes;
    }

    public void setSign_3_bytes(String sign_3_bytes) {
        this.sign_3_bytes = sign_3_bytes;
    }

    public void setVersion(String version) {
        this.version = version;
    }

}
