/*
 * Upload callbacks: progress as an offset out of a total, and errors, each keyed by upload type
 * and message id, plus a success callback carrying the resulting video.
 */
package com.qualazo.iteacherphone.interfaces;

import com.qualazo.iteacherphone.model.bean.VideoInfo;

public interface OnUploadListener {
	void onUploadProgress(int uploadType, String messageId, long offset, long total);
	void onUploadError(int uploadType, String messageId, String errMsg);
	void onUploadSuccessed(VideoInfo videoInfo);
}
