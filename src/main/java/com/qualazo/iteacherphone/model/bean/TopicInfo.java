/*
 * Holds a topic's numeric code and name plus the code of the category it belongs to. catalogCode
 * can be set but has no getter in this class.
 */
package com.qualazo.iteacherphone.model.bean;

public class TopicInfo {
	private int code;
	private String name;
	private String catalogCode;

	public TopicInfo() {
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCatalogCode(String catalogCode) {
		this.catalogCode = catalogCode;
	}
}
