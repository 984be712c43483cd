/*
 * Holds an auth token, a bind flag and a time string. The fields are package-private, so other
 * classes in this package can read them without the accessors.
 */
package com.norbetro.ydbleapi.bean.ydv3;

public class DarkBindStateResponseInfo {
	String auth_token;
	boolean bind;
	String time;
	public String getAuth_token() {
		return auth_token;
	}
	public String getTime() {
		return time;
	}
	public boolean isBind() {
		return bind;
	}
	public void setAuth_token(String auth_token) {
		this.auth_token = auth_token;
	}
	public void setBind(boolean bind) {
		this.bind = bind;
	}
	public void setTime(String time) {
		this.time = time;
	}
}
