/*
 * Tags an untyped object so that one list can mix two kinds of item. Callers cast getObject
 * according to getType.
 */
package com.qualazo.iteacherphone.model.bean;

/**
 * 我的作品列表项。
 * type：0 VideoInfo，1 CustomFolderInfo。
 */
public class MyWorkItem {
	private int type;
	private Object object;

	public MyWorkItem(int type, Object object) {
		this.type = type;
		this.object = object;
	}

	public int getType() {
		return type;
	}

	public Object getObject() {
		return object;
	}
}
