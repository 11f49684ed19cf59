package com.qualazo.iteacherphone.schools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.qualazo.iteacherphone.AccountActivity;
import com.qualazo.iteacherphone.CitiesActivity;
import com.qualazo.iteacherphone.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import stub.server.BackendServer;

public class CityTest extends SchoolTest {
	@Test
	public void picksTheAccountsCity() throws Exception {
		String sid = login("张老师", "zhang@school.example");
		AccountActivity a = Robolectric.buildActivity(AccountActivity.class).setup().get();
		click(content(a), R.id.modifyCity);
		Intent pick = awaitStarted(a, CitiesActivity.class);
		CitiesActivity cities = Robolectric.buildActivity(CitiesActivity.class, pick).setup().get();
		pickCity(cities, "西藏自治区", "拉萨市");
		assertEquals(Activity.RESULT_OK, shadowOf(cities).getResultCode());
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, shadowOf(cities).getResultIntent());
		assertEquals("拉萨市", ((TextView) a.findViewById(R.id.tvCity)).getText().toString());
		waitUntil(() -> {
			try {
				return "拉萨市".equals(BackendServer.call("/api/user/keepAlive", new JSONObject(), sid).getString("city"));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}
}
