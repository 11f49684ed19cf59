/*
 * Callbacks for video changes identified by SDbId: additions, favorite toggles, file modification
 * times, deletions, and property changes that carry both the new and old path and name.
 */
package com.qualazo.iteacherphone.interfaces;

public interface OnVideoEventListener {
	void onNewVideo(int type, String results, long SDbId, boolean isFolder);
	void onVideoFavorite(long SDbId, String newPath, boolean isFavorite);
	void onVideoFileModified(int type, long SDbId, long time);
	void onVideoDeleted(int type, String results, long SDbId);
	void onVideoPropertyChanged(int type, String newPath, String oldPath, long isFavorite, long time, String newName, String oldName);
}
