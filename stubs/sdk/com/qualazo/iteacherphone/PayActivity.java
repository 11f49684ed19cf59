// Stand-in for the old group payment screen (billing: the pay SDK and its server can't be had). It answers unpaid: it
// closes at once with RESULT_CANCELED, which its callers (GroupRenewal, GroupUpgrade) show as "用户取消支付".
package com.qualazo.iteacherphone;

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
