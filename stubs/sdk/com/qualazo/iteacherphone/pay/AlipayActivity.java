// Stand-in for the Alipay payment screen (billing: the Alipay SDK and its server can't be had). It answers unpaid: it
// closes at once with RESULT_CANCELED, so RechargeActivity takes its cancel path and no points are bought. Only a test
// may make it answer paid (1000 with the order back), through the public static field "paid" of the test-only class
// com.qualazo.iteacherphone.groups.Paid (src/test); no app code can reach that class.
package com.qualazo.iteacherphone.pay;

import android.app.Activity;
import android.os.Bundle;

public class AlipayActivity extends Activity {
	private static int seq;

	/** A merchant order number unique to this run: time to the second, then a sequence number. */
	public static synchronized String getOutTradeNo() {
		return new java.text.SimpleDateFormat("yyMMddHHmmss", java.util.Locale.US).format(new java.util.Date()) + ++seq;
	}

	public static boolean paid() {
		try {
			return Class.forName("com.qualazo.iteacherphone.groups.Paid").getField("paid").getBoolean(null);
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (paid()) {
			setResult(1000, getIntent());
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
