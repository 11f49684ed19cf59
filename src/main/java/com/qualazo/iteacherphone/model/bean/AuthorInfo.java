/*
 * Holds a post author's profile as plain mutable fields that are filled through the setters and
 * read back through the getters. No field is checked or derived, so any value, including null, is
 * stored exactly as given.
 */
package com.qualazo.iteacherphone.model.bean;

/**
 * 投稿作者资料。
 */
public class AuthorInfo {
	/**
	 * userId has only a setter in this class, unlike the other fields, which all have getters.
	 */
	private long userId;
	private String address;
	private String provinceCode;
	private String cityCode;
	private String region;
	private String intro;
	private String workplace;
	/**
	 * head, like the province and city codes, is a plain string with no format enforced.
	 */
	private String head;

	public AuthorInfo() {
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getProvinceCode() {
		return provinceCode;
	}

	public void setProvinceCode(String provinceCode) {
		this.provinceCode = provinceCode;
	}

	public String getCityCode() {
		return cityCode;
	}

	public void setCityCode(String cityCode) {
		this.cityCode = cityCode;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getIntro() {
		return intro;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public String getWorkplace() {
		return workplace;
	}

	public void setWorkplace(String workplace) {
		this.workplace = workplace;
	}

	public String getHead() {
		return head;
	}

	public void setHead(String head) {
		this.head = head;
	}
}
