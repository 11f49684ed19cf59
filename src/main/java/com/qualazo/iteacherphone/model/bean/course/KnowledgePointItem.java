/*
 * Holds a KnowledgePointInfo by reference with a checked flag that starts false; the wrapped point
 * cannot be replaced, only read, so edits go through the returned instance.
 */
package com.qualazo.iteacherphone.model.bean.course;

/**
 * KnowledgePointInfo 加上只保存在此包装中的勾选标记。
 */
public class KnowledgePointItem {
	private KnowledgePointInfo knowledgePointInfo;
	private boolean checked;

	public KnowledgePointItem(KnowledgePointInfo knowledgePointInfo) {
		this.knowledgePointInfo = knowledgePointInfo;
		checked = false;
	}

	public KnowledgePointInfo getKnowledgePointInfo() {
		return knowledgePointInfo;
	}

	public boolean getChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
