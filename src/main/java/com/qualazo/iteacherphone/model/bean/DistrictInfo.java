/*
 * Immutable district entry built once from a code and a name. toString returns the name alone, so
 * any view that prints the object never shows the code.
 */
package com.qualazo.iteacherphone.model.bean;

/**
 * 区县：编码和名称(名称也用于滚轮显示)
 */
public class DistrictInfo {
	private final String code;
	private final String name;

	public DistrictInfo(String code, String name) {
		this.code = code;
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
