package com.qualazo.markers;

import android.graphics.Matrix;

/**
 * What is kept of a page while another one is shown: its index, background file, the PNG of its
 * strokes, and its zoom and pan.
 */
public class SlateData {
	private int index;
	private String bgFilePath;
	private String tmpFilePath;
	private Matrix zoomMatrix;
	private float panX;
	private float panY;

	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	public String getBgFilePath() {
		return bgFilePath;
	}
	public void setBgFilePath(String bgFilePath) {
		this.bgFilePath = bgFilePath;
	}
	public String getTmpFilePath() {
		return tmpFilePath;
	}
	public void setTmpFilePath(String tmpFilePath) {
		this.tmpFilePath = tmpFilePath;
	}
	public Matrix getZoomMatrix() {
		return zoomMatrix;
	}
	public void setZoomMatrix(Matrix zoomMatrix) {
		this.zoomMatrix = zoomMatrix;
	}
	public float getPanX() {
		return panX;
	}
	public void setPanX(float panX) {
		this.panX = panX;
	}
	public float getPanY() {
		return panY;
	}
	public void setPanY(float panY) {
		this.panY = panY;
	}
}
