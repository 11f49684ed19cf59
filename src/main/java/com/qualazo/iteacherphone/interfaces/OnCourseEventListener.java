/*
 * Callback that CourseEventManager invokes with the course whose information changed.
 */
package com.qualazo.iteacherphone.interfaces;

import com.qualazo.iteacherphone.model.bean.course.CourseInfo;

public interface OnCourseEventListener {
	void onCourseInfoChanged(CourseInfo courseInfo);
}
