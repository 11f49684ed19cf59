/*
 * Describes one knowledge point with its counts and two lists that link it to other
 * KnowledgePointInfo objects, dependencies and extensions, so points can form a graph. Both lists
 * start empty, belong to this object and are returned live by their getters, so callers see and
 * make changes directly.
 */
package com.qualazo.iteacherphone.model.bean.course;

import java.util.ArrayList;
import java.util.List;

/**
 * 知识点，及其依赖（前置）知识点与扩展知识点。
 */
public class KnowledgePointInfo {
	private long id;
	private String name;
	private String catalogCode;
	private long subjectId;
	private int videoCount;
	private int exerciseCount;
	private List<KnowledgePointInfo> dependenceList = new ArrayList<KnowledgePointInfo>();
	private List<KnowledgePointInfo> extendList = new ArrayList<KnowledgePointInfo>();

	public KnowledgePointInfo() {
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

	public String getCatalogCode() {
		return catalogCode;
	}

	public void setCatalogCode(String catalogCode) {
		this.catalogCode = catalogCode;
	}

	public long getSubjectId() {
		return subjectId;
	}

	public void setSubjectId(long subjectId) {
		this.subjectId = subjectId;
	}

	public int getVideoCount() {
		return videoCount;
	}

	public void setVideoCount(int videoCount) {
		this.videoCount = videoCount;
	}

	public int getExerciseCount() {
		return exerciseCount;
	}

	public void setExerciseCount(int exerciseCount) {
		this.exerciseCount = exerciseCount;
	}

	public List<KnowledgePointInfo> getDependenceList() {
		return dependenceList;
	}

	public List<KnowledgePointInfo> getExtendList() {
		return extendList;
	}

	public void addDependencePoint(KnowledgePointInfo point) {
		dependenceList.add(point);
	}

	public void addExtendPoint(KnowledgePointInfo point) {
		extendList.add(point);
	}

	/**
	 * Removes by position; an index outside 0..size-1 throws IndexOutOfBoundsException.
	 */
	public void RemoveDependencePoint(int index) {
		dependenceList.remove(index);
	}

	/**
	 * Removes the first element equal to point; this class does not override equals, so only the
	 * same instance matches, and nothing happens if it is absent.
	 */
	public void RemoveExtendPoint(KnowledgePointInfo point) {
		extendList.remove(point);
	}
}
