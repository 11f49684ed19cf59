/*
 * Covers registration started from the login screen. openRegister taps the register link and
 * returns the RegisterActivity it starts, and fill types the three fields. The first test gives
 * the device a last known location and coarse-location permission, so the screen tries to work out
 * the city. That fails, so the city is chosen in CitiesActivity and its result is routed back by
 * hand. Then come registration, a direct server login and a catalog pick in InsterestActivity. The
 * second test walks four bad inputs, each answered by a dialog, and checks that only the first
 * user is stored.
 */
package com.qualazo.iteacherphone.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.qualazo.iteacherphone.CitiesActivity;
import com.qualazo.iteacherphone.InsterestActivity;
import com.qualazo.iteacherphone.LoginActivity;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.RegisterActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.server.BackendServer;
import stub.server.Store;

/** Job 2: register from the login screen, with a city from CitiesActivity, then pick interest catalogs. */
public class RegisterTest extends AppTestBase {

	private RegisterActivity openRegister() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.tvRegister).performClick();
		return started(login, RegisterActivity.class);
	}

	private void fill(RegisterActivity r, String nickname, String email, String password) {
		type(r, R.id.etNickname, nickname);
		type(r, R.id.etUsername, email);
		type(r, R.id.etPassword, password);
	}

	@Test
	public void registersWithACityThenFollowsCatalogs() throws Exception {
		// the location's city: the geocoder stand-in finds none, so the city is picked by hand
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION); // the user lets the app locate
		RegisterActivity r = openRegister();
		// The form is filled only after the failed lookup, so that the late toast cannot race the
		// typing.
		waitUntil(() -> "抱歉，未能找到您所处的城市".equals(toast()));
		fill(r, "Bob", "bob@example.com", "secret1");
		r.findViewById(R.id.modifyCity).performClick();
		// The picker is started for a result, and its recorded intent is reused both to build
		// CitiesActivity and to deliver the result back.
		IntentForResult pick = shadowOf(r).getNextStartedActivityForResult();
		CitiesActivity cities = Robolectric.buildActivity(CitiesActivity.class, pick.intent).setup().get();
		pickCity(cities, "广东省", "深圳市");
		assertTrue(cities.isFinishing());
		// Results are not passed between activities here, so the picker's result intent is handed
		// to the register screen by hand.
		shadowOf(r).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(cities).getResultIntent());
		assertEquals("深圳市", ((TextView) r.findViewById(R.id.tvCity)).getText().toString());

		r.findViewById(R.id.btnRegisterCmd).performClick();
		// The screen finishes once the server accepts the registration, so finishing marks
		// success.
		waitUntil(r::isFinishing);
		JSONObject login = BackendServer.call("/api/user/login", new JSONObject().put("username", "bob@example.com").put("password", "secret1"), null);
		assertEquals("深圳市", login.getString("city"));
		assertTrue(app.getIsLoggedin());

		InsterestActivity interest = started(r, InsterestActivity.class);
		ExpandableListView cats = interest.findViewById(R.id.expandableListView1);
		// Builds and clicks the row at group 1, child 1, which is expected to save catalog 020200,
		// as the last assertion checks.
		cats.getExpandableListAdapter().getChildView(1, 1, false, null, cats).performClick();
		assertEquals("关注类别已设置!", toastAfter(() -> interest.findViewById(R.id.btnOK).performClick()));
		assertEquals("020200", Store.table("users").get(login.getLong("userid")).getString("catalog"));
	}

	@Test
	public void serverRefusalsAreWordedByTheCode() throws Exception {
		register("Ann", "ann@example.com", "secret1");
		RegisterActivity r = openRegister();
		// Each row holds nickname, e-mail, password and the expected dialog text. The blank
		// nickname and the all-space password count as badly formed, and the last row reuses Ann's
		// e-mail.
		String[][] cases = {{" ", "x@example.com", "secret1", "昵称格式错误"}, {"Bob", "bob-at-example", "secret1", "Emial格式错误"},
				{"Bob", "bob@example.com", "      ", "密码格式错误"}, {"Bob", "ann@example.com", "secret1", "该Emial已被注册"}};
		for (String[] c : cases) {
			// The same screen is reused for every case, so the previous latest dialog is kept and
			// the wait is for a newer one.
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			fill(r, c[0], c[1], c[2]);
			r.findViewById(R.id.btnRegisterCmd).performClick();
			assertEquals(c[3], awaitDialog(before));
		}
		// Only Ann's row exists, so none of the refused attempts wrote a user.
		assertEquals(1, Store.table("users").all().size());
	}
}
