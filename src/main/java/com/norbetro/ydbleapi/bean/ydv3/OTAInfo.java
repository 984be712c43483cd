/*
 * Holds an update package: a version, a path, a declared length and CRC, and the raw bytes.
 */
package com.norbetro.ydbleapi.bean.ydv3;

import java.io.Serializable;

public class OTAInfo implements Serializable{
	
	private String version;
	private int data_length;
	private int data_crc;
	private String path;
	/**
	 * The setter stores this same array and the getter returns it, so an edit through either
	 * reference shows through the other. data_length and data_crc are never compared with it here.
	 */
	private byte[] data;
	
	public byte[] getData() {
		return data;
	}
	public int getData_crc() {
		return data_crc;
	}
	public int getData_length() {
		return data_length;
	}
	public String getPath() {
		return path;
	}
	public String getVersion() {
		return version;
	}
	public void setData(byte[] data) {
		this.data = data;
	}
	public void setData_crc(int data_crc) {
		this.data_crc = data_crc;
	}
	public void setData_length(int data_length) {
		this.data_length = data_length;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	
}
