/*
 * Completion callbacks for loading map data keyed by sbId, reporting success or a failure message.
 */
package com.qualazo.iteacherphone.interfaces;

public interface OnKnowledgeMapEventListener {
	void onMapDataLoaded(long sbId);
	void onLoadMapDataFailed(long sbId, String errMsg);
}
