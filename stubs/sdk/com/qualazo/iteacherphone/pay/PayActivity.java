// Stand-in for the course payment screen (billing: the Alipay and WeChat Pay SDKs and their servers can't be had). It
// answers unpaid: it closes at once with RESULT_CANCELED, so CourseActivity leaves the course unsubscribed. Only a test
// may make it answer paid (RESULT_OK with the order's outTradeNo), through the test-only class read by
// AlipayActivity.paid().
package com.qualazo.iteacherphone.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.qualazo.iteacherphone.model.bean.OrderInfo;

public class PayActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (AlipayActivity.paid()) {
			OrderInfo order = getIntent().getExtras().getParcelable("order");
			setResult(RESULT_OK, new Intent().putExtra("outTradeNo", order.getOutTradeNo()));
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
