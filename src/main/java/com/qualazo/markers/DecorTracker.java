package com.qualazo.markers;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

/**
 * Keeps the views floating over the slate (action bar, tool panels) clear of the system bars: their
 * padding follows the window insets they are given.
 */
public class DecorTracker {
	private static final DecorTracker sInstance = new DecorTracker();

	public static DecorTracker get() {
		return sInstance;
	}

	public void addInsettableView(View v) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
			return;
		}
		final int left = v.getPaddingLeft(), top = v.getPaddingTop(), right = v.getPaddingRight(), bottom = v.getPaddingBottom();
		v.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
			@Override
			public WindowInsets onApplyWindowInsets(View view, WindowInsets in) {
				view.setPadding(left + in.getSystemWindowInsetLeft(), top + in.getSystemWindowInsetTop(),
						right + in.getSystemWindowInsetRight(), bottom + in.getSystemWindowInsetBottom());
				return in;
			}
		});
		v.requestApplyInsets();
	}
}
