/*
 * Collects audio as a fixed-capacity short sample buffer plus a list of WaveUnit entries, along
 * with start pts, duration, source file and a completion flag. initBuffer must be called before
 * appendBuf.
 */
package com.qualazo.iteacherphone.model.bean;

import java.util.ArrayList;
import java.util.List;

public class AudioInfo {
	private long startPts;

	private short[] waveBuf = null;
	private int bufMaxSize;
	
	public int bufPointer;
	private int bufSize;
	
	private long duration;
	private String srcFile;
	private boolean isCompleted;
	
	private List<WaveUnit> frameList;
	
	public AudioInfo() {
		reset();
		frameList = new ArrayList<WaveUnit>();
	}
	
	public List<WaveUnit> getFrameList() {
		return frameList;
	}

	

	public int getBufPointer() {
		return bufPointer;
	}

	public void setBufPointer(int bufPointer) {
		this.bufPointer = bufPointer;
	}

	/**
	 * Also restarts the fill count at 0, discarding anything appended earlier.
	 */
	public void initBuffer(int size){
		bufMaxSize = size;
		waveBuf = new short[size];
		bufSize = 0;
	}
	
	public short[] getBuf(){
		return waveBuf;
	}
	
	public int getBufSize(){
		return bufSize;
	}
	
	
	public void resetBufPointer(){
		bufPointer = 0;
	}
	
	public void appendBuf(short[] buffer, int size){
		// A chunk that would overflow is dropped whole, not truncated. With a capacity of 100 and
		// 60 filled, appending 50 adds nothing.
		if( (bufSize + size) <= bufMaxSize){
			System.arraycopy(buffer, 0, waveBuf, bufSize, size);
			bufSize += size;
		}
	}
	
	public boolean getIsCompleted() {
		return isCompleted;
	}

	public void setIsCompleted(boolean isCompleted) {
		this.isCompleted = isCompleted;
	} 

	public long getStartPts() {
		return startPts;
	}

	public void setStartPts(long startPts) {
		this.startPts = startPts;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	/**
	 * Sets startPts to -1 and duration and the read pointer to 0. The buffer, bufSize and the
	 * frame list are left untouched.
	 */
	public void reset() {
		startPts = -1L;
		bufPointer = 0;
		duration = 0;
	}

	public String getSrcFile() {
		return srcFile;
	}

	public void setSrcFile(String srcFile) {
		this.srcFile = srcFile;
	}
	
	public void addWaveUnit(WaveUnit waveUnit){
		frameList.add(waveUnit);
	}

	
}
