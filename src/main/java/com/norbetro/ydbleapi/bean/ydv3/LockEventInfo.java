/*
 * Describes one lock event by its source id and name, a long time and a voltage string. The fields
 * are public and are also exposed through accessors.
 */
package com.norbetro.ydbleapi.bean.ydv3;

import java.io.Serializable;

public class LockEventInfo implements Serializable{
	public int source_id;
	public String source_name;
	public long time;
	public String voltage;
	public String getSource_name() {
		return source_name;
	}
	/**
	 * The accessor pair is named getSourceid and setSourceid, while the field it reads and writes
	 * is source_id.
	 */
	public int getSourceid() {
		return source_id;
	}
	public long getTime() {
		return time;
	}
	public String getVoltage() {
		return voltage;
	}
	public void setSource_name(String source_name) {
		this.source_name = source_name;
	}
	public void setSourceid(int source_id) {
		this.source_id = source_id;
	}
	public void setTime(long time) {
		this.time = time;
	}
	public void setVoltage(String voltage) {
		this.voltage = voltage;
	}
}
