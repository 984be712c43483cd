/*
 * Collects a lock's password list and fingerprint list, each with its own long sync time, so the
 * two lists can be tracked independently.
 */
package com.norbetro.ydbleapi.bean.ydv3;

import com.norbetro.ydbleapi.bean.FingerPrintInfo;
import com.norbetro.ydbleapi.bean.LockPasswordInfo;

import java.io.Serializable;
import java.util.List;

public class PasswordsAndFingerprintsInfo implements Serializable{
	/**
	 * Both lists are held by reference: the setters keep the caller's list and the getters return
	 * that same list, so later edits to it show up here. Both stay null until set.
	 */
	private List<LockPasswordInfo> passwords;
	private List<FingerPrintInfo> fingerprints;
	private long pwd_synchronize_time;
	private long fingerprint_synchronize_time;
	
	public long getFingerprint_synchronize_time() {
		return fingerprint_synchronize_time;
	}

	public List<FingerPrintInfo> getFingerprints() {
		return fingerprints;
	}

	public List<LockPasswordInfo> getPasswords() {
		return passwords;
	}

	public long getPwd_synchronize_time() {
		return pwd_synchronize_time;
	}

	public void setFingerprint_synchronize_time(long fingerprint_synchronize_time) {
		this.fingerprint_synchronize_time = fingerprint_synchronize_time;
	}

	public void setFingerprints(List<FingerPrintInfo> fingerprints) {
		this.fingerprints = fingerprints;
	}

	public void setPasswords(List<LockPasswordInfo> passwords) {
		this.passwords = passwords;
	}

	public void setPwd_synchronize_time(long pwd_synchronize_time) {
		this.pwd_synchronize_time = pwd_synchronize_time;
	}

	
}
