/*
 * Holds a CourseInfo by reference next to a checked flag that starts false unless the two-argument
 * constructor sets it; getCourseInfo returns that same instance, so edits through it reach the
 * wrapped course.
 */
package com.qualazo.iteacherphone.model.bean.course;

/**
 * CourseInfo 加上只保存在此包装中的勾选标记。
 */
public class CourseItem {
	private CourseInfo courseInfo;
	private boolean checked;

	public CourseItem(CourseInfo courseInfo) {
		this.courseInfo = courseInfo;
		checked = false;
	}

	public CourseItem(CourseInfo courseInfo, boolean checked) {
		this.courseInfo = courseInfo;
		this.checked = checked;
	}

	public CourseInfo getCourseInfo() {
		return courseInfo;
	}

	public boolean getChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
