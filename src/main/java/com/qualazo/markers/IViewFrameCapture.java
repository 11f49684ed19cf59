package com.qualazo.markers;

/**
 * Implemented by the activity that hosts a SlateEx: the slate calls it after every change of what
 * it shows, so a recording can grab the new frame.
 */
public interface IViewFrameCapture {
	void onCatpureFrame();
}
