/*
 * Pairs a user id with a list of lock uuids. Both are stored and returned exactly as given,
 * without copying or checks.
 */
package com.norbetro.ydbleapi.bean.ydv3;

import java.io.Serializable;
import java.util.List;

public class RequestCacheInfo implements Serializable{
	String userid;
	List<String> uuids;
	public String getUserid() {
		return userid;
	}
	public List<String> getUuids() {
		return uuids;
	}
	public void setUserid(String userid) {
		this.userid = userid;
	}
	public void setUuids(List<String> uuids) {
		this.uuids = uuids;
	}
}
