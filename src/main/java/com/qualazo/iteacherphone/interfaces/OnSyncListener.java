/*
 * Callbacks signalling that video, folder or favorite synchronization has finished.
 */
package com.qualazo.iteacherphone.interfaces;

public interface OnSyncListener {
	void onVideoSyncFinished();
	void onFolderSyncFinished();
	void onFavSyncFinished();
}
