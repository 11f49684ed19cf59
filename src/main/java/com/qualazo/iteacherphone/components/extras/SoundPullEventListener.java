/*
 * Implements the pull-event listener for any View type, but the constructor, the final pull-event
 * callback and the sound add and clear methods all have empty bodies, so attaching it changes
 * nothing.
 */
package com.qualazo.iteacherphone.components.extras;

import android.content.Context;
import android.view.View;

import com.qualazo.iteacherphone.components.PullToRefreshBase;

public class SoundPullEventListener<V extends View> implements PullToRefreshBase.OnPullEventListener<V> {

	public SoundPullEventListener(Context context) {
	}

	@Override
	public final void onPullEvent(PullToRefreshBase<V> refreshView, PullToRefreshBase.State event,
			PullToRefreshBase.Mode direction) {
	}

	public void addSoundEvent(PullToRefreshBase.State event, int resId) {
	}

	public void clearSounds() {
	}

}
