package com.qualazo.iteacherphone.components;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public interface ILoadingLayout {

	/**
	 * Sets the Typeface that the loading layout TextViews should use.
	 *
	 * @param tf - Typeface to use
	 */
	public void setTextTypeface(Typeface tf);

	/**
	 * Set the Drawable to display in the View which is shown when the user has
	 * pulled.
	 *
	 * @param imageDrawable - Drawable to display
	 */
	public void setLoadingDrawable(Drawable imageDrawable);

	/**
	 * Set the text to be displayed when the user has pulled enough so that when
	 * they release, the View will enter it's 'refreshing' state.
	 *
	 * @param releaseLabel - Text to display
	 */
	public void setReleaseLabel(CharSequence releaseLabel);

	/**
	 * Set the text to be displayed when the user has started to pull.
	 *
	 * @param pullLabel - Text to display
	 */
	public void setPullLabel(CharSequence pullLabel);

	/**
	 * Set the text to be displayed when the View is refreshing.
	 *
	 * @param refreshingLabel - Text to display
	 */
	public void setRefreshingLabel(CharSequence refreshingLabel);

	/**
	 * Set the text showing when the View was last updated.
	 *
	 * @param lastUpdatedLabel - Text to display
	 */
	public void setLastUpdatedLabel(CharSequence lastUpdatedLabel);

}
