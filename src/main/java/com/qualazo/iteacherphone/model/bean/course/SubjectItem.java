/*
 * Keeps a SubjectInfo by reference with a checked flag that starts false; the wrapped subject is
 * fixed after construction.
 */
package com.qualazo.iteacherphone.model.bean.course;

/**
 * SubjectInfo 加上只保存在此包装中的勾选标记。
 */
public class SubjectItem {
	private SubjectInfo subjectInfo;
	private boolean checked;

	public SubjectItem(SubjectInfo subjectInfo) {
		this.subjectInfo = subjectInfo;
		checked = false;
	}

	public SubjectInfo getSubjectInfo() {
		return subjectInfo;
	}

	public boolean getChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
