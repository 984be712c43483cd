/*
 * Records four version strings, one each for app, hardware, protocol and Zigbee, with a getter and
 * setter per field. Declaring the fields after the accessors is legal Java and changes nothing.
 */
package com.norbetro.ydbleapi.bean;

import java.io.Serializable;

public class VersionInfo implements Serializable{
	public String getApp_version() {
		return app_version;
	}
	public String getHardware_version() {
		return hardware_version;
	}
	public String getProtocol_version() {
		return protocol_version;
	}
	public String getZigbee_version() {
		return zigbee_version;
	}
	public void setApp_version(String app_version) {
		this.app_version = app_version;
	}
	public void setHardware_version(String hardware_version) {
		this.hardware_version = hardware_version;
	}
	public void setProtocol_version(String protocol_version) {
		this.protocol_version = protocol_version;
	}
	public void setZigbee_version(String zigbee_version) {
		this.zigbee_version = zigbee_version;
	}
	/**
	 * All four fields default to null until set.
	 */
	private String app_version;
	private String hardware_version;
	private String protocol_version;
	private String zigbee_version;
}
