package com.qualazo.iteacherphone.components.internal;

import android.view.View;

public interface EmptyViewMethodAccessor {

	/**
	 * Calls setEmptyView() on the internal AdapterView
	 */
	public void setEmptyView(View emptyView);

	/**
	 * Calls setEmptyViewInternal() on the internal AdapterView
	 */
	public void setEmptyViewInternal(View emptyView);
}
