// Stand-in for the Alipay payment screen (billing: the Alipay SDK and its server can't be had). It answers unpaid: it
// closes at once with RESULT_CANCELED, so RechargeActivity takes its cancel path and no points are bought.
package com.qualazo.iteacherphone.pay;

import android.app.Activity;
import android.os.Bundle;

public class AlipayActivity extends Activity {
	private static int seq;

	/** A merchant order number unique to this run: time to the second, then a sequence number. */
	public static synchronized String getOutTradeNo() {
		return new java.text.SimpleDateFormat("yyMMddHHmmss", java.util.Locale.US).format(new java.util.Date()) + ++seq;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
