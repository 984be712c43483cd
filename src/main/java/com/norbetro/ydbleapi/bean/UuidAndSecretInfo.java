/*
 * Carries a lock uuid together with four secret strings as one Serializable value, each set and
 * read through its own accessor without validation.
 */
package com.norbetro.ydbleapi.bean;

import java.io.Serializable;

public class UuidAndSecretInfo implements Serializable{
	/**
	 * A fixed serialVersionUID keeps earlier serialized instances readable after recompiling, as
	 * long as the fields stay compatible. Without it, Java derives an ID from the class shape.
	 */
	private static final long serialVersionUID = -4905745818523558012L;
	private String uuid;
	private String super_secret;
	private String trans_secret;
	private String trans_secret_key;
	private String trans_super_secret_key;
	
	
	public String getSuper_secret() {
		return super_secret;
	}
	public String getTrans_secret() {
		return trans_secret;
	}
	public String getTrans_secret_key() {
		return trans_secret_key;
	}
	public String getTrans_super_secret_key() {
		return trans_super_secret_key;
	}
	public String getUuid() {
		return uuid;
	}
	public void setSuper_secret(String super_secret) {
		this.super_secret = super_secret;
	}
	public void setTrans_secret(String trans_secret) {
		this.trans_secret = trans_secret;
	}
	public void setTrans_secret_key(String trans_secret_key) {
		this.trans_secret_key = trans_secret_key;
	}
	public void setTrans_super_secret_key(String trans_super_secret_key) {
		this.trans_super_secret_key = trans_super_secret_key;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	
}
