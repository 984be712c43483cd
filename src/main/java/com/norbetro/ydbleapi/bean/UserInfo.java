/*
 * Holds a user's profile as plain strings (avatar links in several sizes, country code and name,
 * display names and phone), with one getter and one setter per field. None of the setters check
 * their input, so any field stays null until its setter runs.
 */
package com.norbetro.ydbleapi.bean;

public class UserInfo {
	private String avatar;
	private String avatar_url;
	private String big_avatar_url;
	private String country_code;
	private String country_name;
	private String crop_coor;
	private String name;
	private String nickname;
	private String original_avatar_url;
	private String phone;
	/**
	 * UserName and username are two separate fields. setUserName writes only this one and
	 * setUsername writes only the lower-case one, so after setUserName("a") the call getUsername()
	 * still returns null.
	 */
	private String UserName;
	private String username;
	
	public String getAvatar() {
		return avatar;
	}
	public String getAvatar_url() {
		return avatar_url;
	}
	public String getBig_avatar_url() {
		return big_avatar_url;
	}
	public String getCountry_code() {
		return country_code;
	}
	public String getCountry_name() {
		return country_name;
	}
	public String getCrop_coor() {
		return crop_coor;
	}
	public String getName() {
		return name;
	}
	public String getNickname() {
		return nickname;
	}
	public String getOriginal_avatar_url() {
		return original_avatar_url;
	}
	public String getPhone() {
		return phone;
	}
	public String getUserName() {
		return UserName;
	}
	public String getUsername() {
		return username;
	}
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
	public void setAvatar_url(String avatar_url) {
		this.avatar_url = avatar_url;
	}
	public void setBig_avatar_url(String big_avatar_url) {
		this.big_avatar_url = big_avatar_url;
	}
	public void setCountry_code(String country_code) {
		this.country_code = country_code;
	}
	public void setCountry_name(String country_name) {
		this.country_name = country_name;
	}
	public void setCrop_coor(String crop_coor) {
		this.crop_coor = crop_coor;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	public void setOriginal_avatar_url(String original_avatar_url) {
		this.original_avatar_url = original_avatar_url;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	/**
	 * The parameter differs from the field only in the case of its first letter, so the assignment
	 * needs no this. prefix.
	 */
	public void setUserName(String userName) {
		UserName = userName;
	}
	public void setUsername(String username) {
		this.username = username;
	}
}
