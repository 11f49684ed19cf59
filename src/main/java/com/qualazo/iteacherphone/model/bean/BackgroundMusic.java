/*
 * Holds background music samples as two short arrays, leftBuf and rightBuf. It also keeps sample
 * counts, sample rate, channel count, source file, original duration and a completion flag.
 */
package com.qualazo.iteacherphone.model.bean;

public class BackgroundMusic {
	private short[] leftBuf = null;
	private short[] rightBuf = null;

	private int waveDataNumbers = 0;
	private int waveDataNumbersPerSecond = 0;
	
	/**
	 * These fields are public and also have getters and setters, so writes by either route reach
	 * the same field.
	 */
	public int sampleRate;
	public int channels;

	private boolean isCompleted;
	private long orginDuration;
	private String orginFile;
	
	/**
	 * The counts start at 0 from their initializers; reset only zeroes orginDuration.
	 */
	public BackgroundMusic() {
		reset();
	}
	
	public short[] getLeftBuf() {
		return leftBuf;
	}
	public void setLeftBuf(short[] leftBuf) {
		this.leftBuf = leftBuf;
	}
	public short[] getRightBuf() {
		return rightBuf;
	}
	public void setRightBuf(short[] rightBuf) {
		this.rightBuf = rightBuf;
	}
	public int getWaveDataNumbers() {
		return waveDataNumbers;
	}
	public void setWaveDataNumbers(int waveDataNumbers) {
		this.waveDataNumbers = waveDataNumbers;
	}
	public int getWaveDataNumbersPerSecond() {
		return waveDataNumbersPerSecond;
	}
	public void setWaveDataNumbersPerSecond(int waveDataNumbersPerSecond) {
		this.waveDataNumbersPerSecond = waveDataNumbersPerSecond;
	}
	public boolean getIsCompleted() {
		return isCompleted;
	}
	public void setIsCompleted(boolean isCompleted) {
		this.isCompleted = isCompleted;
	}
	public long getOrginDuration() {
		return orginDuration;
	}
	public void setOrginDuration(long orginDuration) {
		this.orginDuration = orginDuration;
	}
	/**
	 * Leaves the buffers, counts, rate, channels, file and completion flag as they are.
	 */
	public void reset(){		
		
		orginDuration =0;
	}
	public String getOrginFile() {
		return orginFile;
	}
	public void setOrginFile(String orginFile) {
		this.orginFile = orginFile;
	}

	public int getChannels() {
		return channels;
	}

	public void setChannels(int channels) {
		this.channels = channels;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}
	

}
