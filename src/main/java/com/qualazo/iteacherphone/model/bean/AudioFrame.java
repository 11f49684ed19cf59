/*
 * Plain holder for one audio frame: a short sample buffer with its length, two single short
 * values, a pts and a second timestamp, newPts. Setters keep the array reference passed in, not a
 * copy.
 */
package com.qualazo.iteacherphone.model.bean;

public class AudioFrame {

	private short LValue;
	private short RValue;
	private long pts;
	private int len;
	private short[] buffer;
	
	private long newPts;
	
	public short getLValue() {
		return LValue;
	}
	public void setLValue(short lValue) {
		LValue = lValue;
	}
	public short getRValue() {
		return RValue;
	}
	public void setRValue(short rValue) {
		RValue = rValue;
	}
	public long getPts() {
		return pts;
	}
	public void setPts(long pts) {
		this.pts = pts;
	}
	public int getLen() {
		return len;
	}
	public void setLen(int len) {
		this.len = len;
	}
	public short[] getBuffer() {
		return buffer;
	}
	public void setBuffer(short[] buffer) {
		this.buffer = buffer;
	}
	public long getNewPts() {
		return newPts;
	}
	public void setNewPts(long newPts) {
		this.newPts = newPts;
	}
	
	
}
