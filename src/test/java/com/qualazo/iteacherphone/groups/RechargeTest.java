package com.qualazo.iteacherphone.groups;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.qualazo.iteacherphone.MinesFragment;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.model.bean.OrderInfo;
import com.qualazo.iteacherphone.pay.AlipayActivity;
import com.qualazo.iteacherphone.pay.RechargeActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** Job 9: buying points (Me tab → RechargeActivity → the Alipay stand-in). Unpaid by default; a test may switch it to paid. */
public class RechargeTest extends GroupTest {
	/** Picks the second offer, orders it and hands the Alipay screen's answer back: the order's trade number. */
	private String buy(RechargeActivity r) {
		RadioGroup offers = r.findViewById(R.id.radioGroup);
		waitUntil(() -> offers.getChildCount() == 3);
		assertEquals("6.00", ((TextView) r.findViewById(R.id.tvCurrentPrice)).getText().toString());
		offers.check(1);
		assertEquals("30.00", ((TextView) r.findViewById(R.id.tvCurrentPrice)).getText().toString());
		r.clickNext(null);
		Intent i = awaitStarted(app, AlipayActivity.class);
		ShadowActivity alipay = shadowOf(open(AlipayActivity.class, i));
		shadowOf(r).receiveResult(i, alipay.getResultCode(), alipay.getResultIntent());
		return ((OrderInfo) i.getParcelableExtra("orderInfo")).getOutTradeNo();
	}

	/** The result page's text (null while the page is not shown). */
	private static String result(RechargeActivity r) {
		TextView t = r.findViewById(R.id.tvResult);
		return t == null ? null : t.getText().toString();
	}

	@Test
	public void unpaidAlipayAddsNoPoints() throws Exception {
		JSONObject me = user("li");
		login(me);
		RechargeActivity r = open(RechargeActivity.class, tap(new MinesFragment(), R.id.vRecharge, RechargeActivity.class));
		buy(r);
		assertEquals("用户取消支付", result(r));
		assertEquals(0, call(me, "/api/user/keepAlive", new JSONObject()).getLong("point"));
	}

	@Test
	public void paidAlipayCreditsThePoints() throws Exception {
		Paid.paid = true;
		JSONObject me = user("li");
		login(me);
		RechargeActivity r = open(RechargeActivity.class, tap(new MinesFragment(), R.id.vRecharge, RechargeActivity.class));
		String order = buy(r);
		waitUntil(() -> "充值成功".equals(result(r)));
		assertEquals("您的积分已增至：330分", toast());
		assertEquals(330, app.getUserInfo().getPoints());
		assertEquals(330, call(me, "/api/user/keepAlive", new JSONObject()).getLong("point"));
		assertEquals(3, call(me, "/api/user/confirmPayForRecharge", new JSONObject().put("outtradeno", order).put("fee", 3000)).getInt("err"));
	}
}
