/*
 * Pull-to-refresh container around a plain GridView. The header stays a separate child above the
 * grid, so item positions match data indexes.
 */
package com.qualazo.iteacherphone.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 下拉刷新的 GridView，表头在网格之上，position 即数据下标。
 */
public class PullToRefreshGridView extends PullToRefreshBase<GridView> {

	public PullToRefreshGridView(Context context) {
		super(context);
	}

	public PullToRefreshGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected GridView createRefreshableView(Context context, AttributeSet attrs) {
		// The layout's attributes are passed on, so XML settings such as the column count apply to
		// the inner grid.
		return new GridView(context, attrs);
	}
}
