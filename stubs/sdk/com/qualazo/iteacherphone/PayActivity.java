// Stand-in for the old group payment screen (billing: the pay SDK and its server can't be had). It answers unpaid: it
// closes at once with RESULT_CANCELED, which its callers (GroupRenewal, GroupUpgrade) show as "用户取消支付". Only a test
// may make it answer paid (1000 with the order back), through the test-only class read by AlipayActivity.paid().
package com.qualazo.iteacherphone;

import android.app.Activity;
import android.os.Bundle;

import com.qualazo.iteacherphone.pay.AlipayActivity;

public class PayActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (AlipayActivity.paid()) {
			setResult(1000, getIntent());
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
