/*
 * Pairs a list of LockPasswordInfo with a long time. The fields are public with matching
 * accessors, and the class is not Serializable.
 */
package com.norbetro.ydbleapi.bean.ydv3;

import com.norbetro.ydbleapi.bean.LockPasswordInfo;

import java.util.List;

public class UploadPwdListInfo {
	public List<LockPasswordInfo> passwords;
	public long time;

	public List<LockPasswordInfo> getPasswords() {
		return passwords;
	}

	public long getTime() {
		return time;
	}

	public void setPasswords(List<LockPasswordInfo> passwords) {
		this.passwords = passwords;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
