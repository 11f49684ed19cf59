/*
 * Single callback that receives the integer return code of a pay response.
 */
package com.qualazo.iteacherphone.interfaces;

public interface OnPayEventListener {
	void onWxPayResp(int retcode);
}
