/*
 * Carries one category's code and name together with a checked flag that a selection list can
 * toggle. All three fields start as null or false.
 */
package com.qualazo.iteacherphone.model.bean;

/**
 * 可勾选的分类项。
 */
public class CatalogItem {
	private String code;
	private String name;
	private boolean checked;

	public CatalogItem() {
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean getChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
