/*
 * Holds an explanation's id and content, both filled through setters after the no-argument
 * constructor.
 */
package com.qualazo.iteacherphone.model.bean.course;

/**
 * 习题的解析（HTML）。
 */
public class ThinkInfo {
	private long id;
	private String content;

	public ThinkInfo() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
