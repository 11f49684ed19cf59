/*
 * Holds an ExerciseInfo by reference together with a checked flag that starts false; unlike the
 * other item wrappers in this package, the wrapped exercise can be replaced through
 * setExerciseInfo while the flag keeps its value.
 */
package com.qualazo.iteacherphone.model.bean.course;

/**
 * ExerciseInfo 加上只保存在此包装中的勾选标记。
 */
public class ExerciseItem {
	private ExerciseInfo exerciseInfo;
	private boolean checked;

	public ExerciseItem(ExerciseInfo exerciseInfo) {
		this.exerciseInfo = exerciseInfo;
		checked = false;
	}

	public ExerciseInfo getExerciseInfo() {
		return exerciseInfo;
	}

	public void setExerciseInfo(ExerciseInfo exerciseInfo) {
		this.exerciseInfo = exerciseInfo;
	}

	public boolean getChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
