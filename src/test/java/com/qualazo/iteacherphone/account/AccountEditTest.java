/*
 * Drives the account screen against the backend server. Each test registers a user, opens the main
 * screen, logs in from the Me tab and opens AccountActivity from the account row. Edits go through
 * edit, which taps a row, lets a Consumer fill the latest alert dialog, confirms it and returns
 * the toast that the finished request posts. Each test then checks where the change must show, or
 * must not show: the screen's text views, the app's kept UserInfo or password, and the server's
 * own record read back with direct calls.
 */
package com.qualazo.iteacherphone.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;

import com.qualazo.iteacherphone.AccountActivity;
import com.qualazo.iteacherphone.CitiesActivity;
import com.qualazo.iteacherphone.R;

import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.server.BackendServer;

/** Job 4: edit my account (Me tab → AccountActivity, editUserInfo types 0-8). */
public class AccountEditTest extends AppTestBase {

	/**
	 * openAccount sets this on every run so that a test can check the Me tab's nickname after an
	 * edit.
	 */
	private Activity tabs;

	private AccountActivity openAccount() throws Exception {
		JSONObject ann = register("Ann", "ann@example.com", "secret1");
		tabs = openTabs();
		login(tabs, "ann@example.com", "secret1");
		tabs.findViewById(R.id.vAccount).performClick();
		AccountActivity a = started(tabs, AccountActivity.class);
		assertEquals("Ann", text(a, R.id.tvNickname));
		return a;
	}

	/** Taps a row, fills its dialog in and confirms; answers the toast. */
	private static String edit(Activity a, int row, Consumer<AlertDialog> fill) {
		a.findViewById(row).performClick();
		// getLatestAlertDialog returns the dialog shown last, so the row must be clicked before it
		// is read.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		fill.accept(d);
		// toastAfter counts the toasts shown before confirming, so the wait ends only on a toast
		// that appears after the dialog's OK.
		return toastAfter(AppTestBase::clickOk);
	}

	private static Consumer<AlertDialog> typeIn(int id, String text) {
		return d -> ((EditText) d.findViewById(id)).setText(text);
	}

	@Test
	public void editsEachFieldOnTheServerTheScreenAndTheMeTab() throws Exception {
		AccountActivity a = openAccount();
		assertEquals("修改用户信息成功!", edit(a, R.id.modifyNickname, typeIn(R.id.etNickname, "Annie")));
		assertEquals("Annie", text(tabs, R.id.tvNickname));
		edit(a, R.id.modifyEmail, typeIn(R.id.etEmail, "annie@example.com"));
		// The real-name row's dialog uses the nickname field's id for its input.
		edit(a, R.id.modifyRealname, typeIn(R.id.etNickname, "Ann Lee"));
		edit(a, R.id.modifyMobile, typeIn(R.id.etPhone, "13800000000"));
		edit(a, R.id.modifyIntro, typeIn(R.id.etIntro, "Maths teacher"));
		edit(a, R.id.modifySex, d -> ((RadioButton) d.findViewById(R.id.radio1)).setChecked(true));
		// DatePicker months start at zero, so month 4 is May, and both the screen and the server
		// expect 1990-05-06.
		edit(a, R.id.modifyBirthday, d -> ((DatePicker) d.findViewById(R.id.datePicker1)).updateDate(1990, 4, 6));
		a.findViewById(R.id.modifyCity).performClick();
		// The city row starts CitiesActivity for a result. The test builds that screen from the
		// Intent, picks a city, and hands the result back to the account screen, which then sends
		// the edit.
		IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		CitiesActivity cities = Robolectric.buildActivity(CitiesActivity.class, pick.intent).setup().get();
		pickCity(cities, "天津市", "天津市");
		assertEquals("修改用户信息成功!", toastAfter(() -> shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(cities).getResultIntent())));

		String[][] shown = {{"Annie", "annie@example.com", "Ann Lee", "13800000000", "Maths teacher", "女", "1990-05-06", "天津市"}};
		int[] ids = {R.id.tvNickname, R.id.tvEmail, R.id.tvRealname, R.id.tvMobile, R.id.tvIntro, R.id.tvSex, R.id.tvBirthday, R.id.tvCity};
		for (int i = 0; i < ids.length; i++) {
			assertEquals(shown[0][i], text(a, ids[i]));
		}
		// Reads the record straight from the server with no session. Sex is stored there as 1,
		// while the screen shows the option's label.
		JSONObject u = BackendServer.call("/api/user/getUserInfo", new JSONObject().put("userid", app.getUserInfo().getUserId()), null);
		String[] keys = {"nickname", "email", "realname", "mobile", "intro", "sex", "birthday", "city"};
		String[] stored = {"Annie", "annie@example.com", "Ann Lee", "13800000000", "Maths teacher", "1", "1990-05-06", "天津市"};
		for (int i = 0; i < keys.length; i++) {
			assertEquals(stored[i], u.getString(keys[i]));
		}
	}

	@Test
	public void aRefusedEditLeavesTheScreenAndTheAccountAsTheyWere() throws Exception {
		AccountActivity a = openAccount();
		// A malformed address is refused, and both the text view and the kept UserInfo must still
		// hold the registered address.
		assertEquals("修改用户信息失败!", edit(a, R.id.modifyEmail, typeIn(R.id.etEmail, "abc")));
		assertEquals("ann@example.com", text(a, R.id.tvEmail));
		assertEquals("ann@example.com", app.getUserInfo().getEmail());
	}

	@Test
	public void passwordChangesOnlyWithTheOldPassword() throws Exception {
		AccountActivity a = openAccount();
		// A wrong old password must fail and leave the app's kept password unchanged.
		Consumer<AlertDialog> wrong = typeIn(R.id.etOldPwd, "nope111").andThen(typeIn(R.id.etNewPwd, "newpass1"));
		assertEquals("修改用户信息失败!", edit(a, R.id.modifyPassword, wrong));
		assertEquals("secret1", app.getPassword());

		Consumer<AlertDialog> right = typeIn(R.id.etOldPwd, "secret1").andThen(typeIn(R.id.etNewPwd, "newpass1"));
		assertEquals("修改用户信息成功!", edit(a, R.id.modifyPassword, right));
		assertEquals("newpass1", app.getPassword());
		assertEquals("newpass1", app.getSharedPreferences("iTeacherPhone", 0).getString("password", null)); // the next start logs in with it
		// A fresh server login with the new password must answer err 0.
		JSONObject login = BackendServer.call("/api/user/login", new JSONObject().put("username", "ann@example.com").put("password", "newpass1"), null);
		assertEquals(0, login.getInt("err"));
	}
}
