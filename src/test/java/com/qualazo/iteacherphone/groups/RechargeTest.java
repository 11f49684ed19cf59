/*
 * Tests buying points from the Me tab. The order helper checks the offers and prices, picks the
 * second offer and returns the Intent that starts the payment screen. Results reach
 * RechargeActivity through receiveResult: in the unpaid case the payment screen's own result is
 * passed on, and in the paid case the test passes code 1000 with the order. Points are then read
 * from the user object and from the backend's keepAlive answer. The third test replaces the offer
 * list with an empty one.
 */
package com.qualazo.iteacherphone.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.qualazo.iteacherphone.MinesFragment;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.model.bean.OrderInfo;
import com.qualazo.iteacherphone.pay.AlipayActivity;
import com.qualazo.iteacherphone.pay.RechargeActivity;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import stub.server.BackendServer;

/** Job 9: buying points (Me tab → RechargeActivity → the Alipay stand-in, which answers unpaid; the paid answer a test hands over itself). */
public class RechargeTest extends GroupTest {
	/** Picks the second offer and orders it: the Intent that opens the Alipay screen, the order in it. */
	private Intent order(RechargeActivity r) {
		RadioGroup offers = r.findViewById(R.id.radioGroup);
		// Three offers must be loaded before any price can be read.
		waitUntil(() -> offers.getChildCount() == 3);
		assertEquals("6.00", ((TextView) r.findViewById(R.id.tvCurrentPrice)).getText().toString());
		// check selects the radio button with id 1, and the price label follows it, going from
		// 6.00 to 30.00.
		offers.check(1);
		assertEquals("30.00", ((TextView) r.findViewById(R.id.tvCurrentPrice)).getText().toString());
		r.clickNext(null);
		return awaitStarted(app, AlipayActivity.class);
	}

	/** The result page's text (null while the page is not shown). */
	private static String result(RechargeActivity r) {
		TextView t = r.findViewById(R.id.tvResult);
		// findViewById returns null while the result page is not in the layout.
		return t == null ? null : t.getText().toString();
	}

	@Test
	public void unpaidAlipayAddsNoPoints() throws Exception {
		JSONObject me = user("li");
		login(me);
		RechargeActivity r = open(RechargeActivity.class, tap(new MinesFragment(), R.id.vRecharge, RechargeActivity.class));
		Intent i = order(r);
		ShadowActivity alipay = shadowOf(open(AlipayActivity.class, i));
		// The payment screen's own result code and Intent are passed back unchanged, and the
		// recharge screen shows the user-cancelled text.
		shadowOf(r).receiveResult(i, alipay.getResultCode(), alipay.getResultIntent());
		assertEquals("用户取消支付", result(r));
		// The unpaid order leaves the backend balance at 0.
		assertEquals(0, call(me, "/api/user/keepAlive", new JSONObject()).getLong("point"));
	}

	@Test
	public void paidAlipayCreditsThePoints() throws Exception {
		JSONObject me = user("li");
		login(me);
		RechargeActivity r = open(RechargeActivity.class, tap(new MinesFragment(), R.id.vRecharge, RechargeActivity.class));
		Intent i = order(r);
		OrderInfo order = i.getParcelableExtra("orderInfo");
		shadowOf(r).receiveResult(i, 1000, new Intent().putExtra("orderInfo", order)); // Alipay's answer when paid: 1000, the order
		waitUntil(() -> "充值成功".equals(result(r)));
		assertEquals("您的积分已增至：330分", toast());
		// The credit shows both in the app's user object and on the backend.
		assertEquals(330, app.getUserInfo().getPoints());
		assertEquals(330, call(me, "/api/user/keepAlive", new JSONObject()).getLong("point"));
		// A second confirmation for the same outtradeno answers err 3.
		assertEquals(3, call(me, "/api/user/confirmPayForRecharge", new JSONObject().put("outtradeno", order.getOutTradeNo()).put("fee", 3000)).getInt("err"));
	}

	@Test
	public void noOfferIsReportedAndTheScreenCloses() throws Exception {
		login(user("li"));
		AtomicBoolean none = new AtomicBoolean(true);
		// While the flag is set, type 10 getList requests get err 0 with an empty rechargegoods
		// array, and every other request gets null from this handler.
		BackendServer.route("/api/user/getList", q -> none.get() && q.json().optInt("type") == 10 ? BackendServer.err(0).put("rechargegoods", new JSONArray()) : null);
		try {
			RechargeActivity r = open(RechargeActivity.class, tap(new MinesFragment(), R.id.vRecharge, RechargeActivity.class));
			awaitToast("获得充值信息失败，可能是网络未连接或服务器故障，请稍候再试!");
			// After the failure toast, the screen finishes itself.
			assertTrue(r.isFinishing());
		} finally {
			// Clearing the flag in finally makes the handler return null from then on, even when
			// an assertion fails.
			none.set(false);
		}
	}
}
