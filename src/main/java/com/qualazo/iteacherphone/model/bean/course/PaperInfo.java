/*
 * Holds a paper's id, title and exercise count, each set through a setter after the no-argument
 * constructor; until then the numbers are zero and the title null.
 */
package com.qualazo.iteacherphone.model.bean.course;

/**
 * 试卷。
 */
public class PaperInfo {
	private long id;
	private String title;
	private int exerciseCount;

	public PaperInfo() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getExerciseCount() {
		return exerciseCount;
	}

	public void setExerciseCount(int exerciseCount) {
		this.exerciseCount = exerciseCount;
	}
}
