/*
 * Groups a list of uuids, a list of integer ids, an operation code and a YDPermission into one
 * Serializable object with plain accessors.
 */
package com.norbetro.ydbleapi.bean.ydv3;

import com.norbetro.ydbleapi.bean.YDPermission;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UpdateBlekeyInfo implements Serializable{
	private List<String> uuids;
	/**
	 * Typed as the concrete ArrayList, so setIds requires an ArrayList, while setUuids accepts any
	 * List.
	 */
	private ArrayList<Integer> ids;
	private int operation;
	private YDPermission permission;
	
	public ArrayList<Integer> getIds() {
		return ids;
	}
	public int getOperation() {
		return operation;
	}
	public YDPermission getPermission() {
		return permission;
	}
	public List<String> getUuids() {
		return uuids;
	}
	public void setIds(ArrayList<Integer> ids) {
		this.ids = ids;
	}
	public void setOperation(int operation) {
		this.operation = operation;
	}
	public void setPermission(YDPermission permission) {
		this.permission = permission;
	}
	public void setUuids(List<String> uuids) {
		this.uuids = uuids;
	}
}
