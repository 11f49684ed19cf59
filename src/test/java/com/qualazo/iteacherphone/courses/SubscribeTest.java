/*
 * Tests subscribing from a course screen. A free course is subscribed by one tap: the button turns
 * to 进入, and the backend's count for the query changes from 0 to 1. A priced course instead starts
 * a pay screen with an order for its price. The course screen only treats the course as bought
 * when it gets RESULT_OK carrying that order's outTradeNo. Logged out, the tap gives only a login
 * toast.
 */
package com.qualazo.iteacherphone.courses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.course.CourseActivity;
import com.qualazo.iteacherphone.model.bean.OrderInfo;
import com.qualazo.iteacherphone.pay.PayActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 5: subscribe to a free course, or buy a priced one through the billing stand-in; logged out, the app asks to log in. */
public class SubscribeTest extends CourseTestBase {
	@Test
	public void aFreeCourseIsSubscribedAtOnce() throws Exception {
		// The last argument is the price; 0 makes the course free.
		course("几何入门", "020200", 0);
		loginLearner();
		CourseActivity c = openCourse("几何入门");
		c.findViewById(R.id.btnSubscribe).performClick();
		waitUntil(() -> text(c, R.id.btnSubscribe).equals("进入"));
		assertEquals("1 人订阅", text(c, R.id.tvSubscribedCount));
		// The backend itself confirms the subscription.
		assertEquals(1, new JSONObject(post("/api/column/columns", "page", "1", "rows", "1000", "type", "0")).getInt("count"));
	}

	@Test
	public void aPricedCourseStaysUnboughtUnlessPaid() throws Exception {
		course("代数", "020300", 800);
		loginLearner();
		CourseActivity c = openCourse("代数");
		c.findViewById(R.id.btnSubscribe).performClick();
		// The order is built on the backend first, so the pay intent comes only after a wait.
		waitUntil(() -> shadowOf(c).peekNextStartedActivity() != null);
		Intent pay = shadowOf(c).getNextStartedActivity();
		OrderInfo order = pay.getParcelableExtra("order");
		// The order carries the course's price of 800.
		assertEquals(800, order.getAmount());

		PayActivity stand = Robolectric.buildActivity(PayActivity.class, pay).setup().get();
		// The pay screen finishes as soon as it is set up.
		assertTrue(stand.isFinishing());
		// Its result, which is not a paid one, is handed back to the course screen: the button
		// stays 订阅 and the backend still counts nothing.
		shadowOf(c).receiveResult(pay, shadowOf(stand).getResultCode(), shadowOf(stand).getResultIntent());
		assertEquals("订阅", text(c, R.id.btnSubscribe));
		assertEquals(0, new JSONObject(post("/api/column/columns", "page", "1", "rows", "1000", "type", "0")).getInt("count"));

		// paid, as only a test can make it: the pay screen's answer for this order
		shadowOf(c).receiveResult(pay, Activity.RESULT_OK, new Intent().putExtra("outTradeNo", order.getOutTradeNo()));
		assertEquals("进入", text(c, R.id.btnSubscribe));
		// The paid answer alone makes the screen count one subscriber.
		assertEquals("1 人订阅", text(c, R.id.tvSubscribedCount));
	}

	@Test
	public void loggedOutTheAppAsksToLogIn() throws Exception {
		course("几何入门", "020200", 0);
		CourseActivity c = openCourse("几何入门");
		// No request is sent for a logged-out user; the tap only shows the prompt.
		assertEquals("亲，请先登录哦！", toastAfter(() -> c.findViewById(R.id.btnSubscribe).performClick()));
	}
}
