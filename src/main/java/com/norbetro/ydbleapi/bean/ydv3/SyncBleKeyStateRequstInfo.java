/*
 * Carries an integer operation, a YDPermission and a user id in one Serializable object. Java
 * serialization also writes the nested YDPermission, which is itself Serializable.
 */
package com.norbetro.ydbleapi.bean.ydv3;

import com.norbetro.ydbleapi.bean.YDPermission;

import java.io.Serializable;

public class SyncBleKeyStateRequstInfo implements Serializable {
	int operation;
	YDPermission permission;
	String userid;

	public int getOperation() {
		return operation;
	}

	public YDPermission getPermission() {
		return permission;
	}

	public String getUserid() {
		return userid;
	}

	public void setOperation(int operation) {
		this.operation = operation;
	}

	public void setPermission(YDPermission permission) {
		this.permission = permission;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}
}
