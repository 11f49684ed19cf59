// Billing stand-in for the course purchase screen (the Alipay/WeChat payment it opened can't be had). It takes the order
// (extra "order", an OrderInfo) and answers unpaid: RESULT_CANCELED with no "outTradeNo", so CourseActivity leaves the
// course unbought.
package com.qualazo.iteacherphone.pay;

import android.app.Activity;
import android.os.Bundle;

public class PayActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
