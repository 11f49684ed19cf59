/*
 * Plain description of a group type: its id, lvl, caps on videos and members, name, description
 * and head string, each with a getter and setter.
 */
package com.qualazo.iteacherphone.model.bean;

public class GroupType {
	private long groupTypeId;
	private int lvl;
	/**
	 * The caps are only stored here; nothing in this class compares them with any count.
	 */
	private int maxVideoCount;
	private int maxMemberCount;
	private String typeName;
	private String descr;
	private String head;

	public long getGroupTypeId() {
		return groupTypeId;
	}

	public void setGroupTypeId(long groupTypeId) {
		this.groupTypeId = groupTypeId;
	}

	public int getLvl() {
		return lvl;
	}

	public void setLvl(int lvl) {
		this.lvl = lvl;
	}

	public int getMaxVideoCount() {
		return maxVideoCount;
	}

	public void setMaxVideoCount(int maxVideoCount) {
		this.maxVideoCount = maxVideoCount;
	}

	public int getMaxMemberCount() {
		return maxMemberCount;
	}

	public void setMaxMemberCount(int maxMemberCount) {
		this.maxMemberCount = maxMemberCount;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public String getDescr() {
		return descr;
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}

	public String getHead() {
		return head;
	}

	public void setHead(String head) {
		this.head = head;
	}

}
