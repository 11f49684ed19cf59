/*
 * Pairs a Bitmap with its pts and a second timestamp, newPts; the Bitmap reference is stored as
 * given.
 */
package com.qualazo.iteacherphone.model.bean;

import android.graphics.Bitmap;

public class BitmapFrame {

	private Bitmap bitmap;
	private long pts;
	
	private long newPts;
	
	public long getPts() {
		return pts;
	}
	public void setPts(long pts) {
		this.pts = pts;
	}
	public Bitmap getBitmap() {
		return bitmap;
	}
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
	public long getNewPts() {
		return newPts;
	}
	public void setNewPts(long newPts) {
		this.newPts = newPts;
	}
	
	

}
