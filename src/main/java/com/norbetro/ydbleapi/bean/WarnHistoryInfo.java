/*
 * Pairs an integer event id with a long time value. The fields are public, so direct access and
 * the accessors reach the same state.
 */
package com.norbetro.ydbleapi.bean;

import java.io.Serializable;

public class WarnHistoryInfo implements Serializable{
	public int eventid;
	public long time;
	public int getEventid() {
		return eventid;
	}
	public long getTime() {
		return time;
	}
	public void setEventid(int eventid) {
		this.eventid = eventid;
	}
	public void setTime(long time) {
		this.time = time;
	}
}
