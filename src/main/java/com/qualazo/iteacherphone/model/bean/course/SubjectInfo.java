/*
 * Holds a subject's id and name with its knowledge points.
 */
package com.qualazo.iteacherphone.model.bean.course;

import java.util.ArrayList;
import java.util.List;

/**
 * 专题及其知识点。
 */
public class SubjectInfo {
	private long id;
	private String name;
	/**
	 * There is no setter or adder, so callers fill this list through getKnowledgePointList, which
	 * returns it live.
	 */
	private List<KnowledgePointInfo> knowledgePointList = new ArrayList<KnowledgePointInfo>();

	public SubjectInfo() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<KnowledgePointInfo> getKnowledgePointList() {
		return knowledgePointList;
	}
}
