/*
 * Pairs a numeric city code with a display name. Only the name can be read back.
 */
package com.qualazo.iteacherphone.model.bean;

public class City {
	private int code;
	private String name;

	public City() {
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
}
