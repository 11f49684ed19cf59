/*
 * Pairs a Thread with an int vid. Only the thread has a getter.
 */
package com.qualazo.iteacherphone.model.bean;

public class UploadThreadInfo {
	private Thread thread;
	private int vid;

	public UploadThreadInfo() {
	}

	public Thread getThread() {
		return thread;
	}

	public void setThread(Thread thread) {
		this.thread = thread;
	}

	public void setVid(int vid) {
		this.vid = vid;
	}
}
