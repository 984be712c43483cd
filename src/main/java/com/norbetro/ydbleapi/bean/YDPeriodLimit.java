/*
 * Holds three integers for a period-based limit (a period type, a limit count and a last count),
 * with accessors and a toString that prints them.
 */
package com.norbetro.ydbleapi.bean;

import java.io.Serializable;

public class YDPeriodLimit implements Serializable {

	/**
	 * Unset fields read as 0, so a fresh instance prints YDPeriodLimit{period_type=0,
	 * limit_count=0, last_count=0}.
	 */
	private int period_type;
	private int limit_count;
	private int last_count;

	public int getLast_count() {
		return last_count;
	}

	public int getLimit_count() {
		return limit_count;
	}

	public int getPeriod_type() {
		return period_type;
	}

	public void setLast_count(int last_count) {
		this.last_count = last_count;
	}

	public void setLimit_count(int limit_count) {
		this.limit_count = limit_count;
	}

	public void setPeriod_type(int period_type) {
		this.period_type = period_type;
	}

	@Override
	public String toString() {
		return "YDPeriodLimit{" +
				"period_type=" + period_type +
				", limit_count=" + limit_count +
				", last_count=" + last_count+
				'}';
	}
}
