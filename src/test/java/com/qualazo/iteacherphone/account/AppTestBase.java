package com.qualazo.iteacherphone.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.qualazo.iteacherphone.LoginActivity;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.ServerTest;
import com.qualazo.iteacherphone.common.Constants;
import com.qualazo.iteacherphone.manager.GetUserInfoManager;
import com.qualazo.iteacherphone.service.MainService;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app as the launcher leaves it (its folders and MainService, whose handlers carry the app's events), and shared steps. */
public abstract class AppTestBase extends ServerTest {
	private ServiceController<MainService> service;

	@Before
	public void startApp() {
		new File(Constants.TMP_PATH).mkdirs();
		new File(Constants.HEAD_PATH).mkdirs();
		service = Robolectric.buildService(MainService.class).create().startCommand(0, 1);
	}

	/** Stops the service, which drops the app's event managers (singletons) and so the screens of this test that listen to them. */
	@After
	public void stopApp() {
		service.destroy();
		GetUserInfoManager.getManager().destroy();
	}

	/** Waits for an alert dialog other than the given one and answers its message. */
	protected static String awaitDialog(AlertDialog before) {
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != before);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	protected static void clickDialogButton(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void clickOk() {
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
	}

	/** The app's main screen as its launcher icon opens it (the splash it starts is left out: see the start tests). */
	@SuppressWarnings("unchecked")
	protected Activity openTabs() throws ClassNotFoundException {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity tabs = Robolectric.buildActivity((Class<Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup().get();
		shadowOf(app).clearNextStartedActivities();
		return tabs;
	}

	/** Logs in from the Me tab's button, as a user does. */
	protected void login(Activity tabs, String username, String password) {
		tabs.findViewById(R.id.btnGo).performClick();
		LoginActivity a = started(tabs, LoginActivity.class);
		type(a, R.id.username, username);
		type(a, R.id.password, password);
		a.findViewById(R.id.login).performClick();
		waitUntil(a::isFinishing);
	}
}
