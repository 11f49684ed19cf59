/*
 * Pull-to-refresh container around a ListView. Its header becomes the list's first row, which is
 * why item click positions are offset by one.
 */
package com.qualazo.iteacherphone.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 下拉刷新的 ListView。表头是列表的第一行，所以 onItemClick 收到的 position 比数据下标大 1。
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		return new ListView(context, attrs);
	}

	@Override
	protected void addHeader(LoadingLayout header) {
		// The base constructor calls this after mRefreshableView is assigned. The header is added
		// as a non-selectable header view and so scrolls with the list.
		mRefreshableView.addHeaderView(header, null, false);
	}
}
