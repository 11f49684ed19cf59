package com.qualazo.iteacherphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TabHost;
import android.widget.TextView;

import com.qualazo.iteacherphone.common.BaseApplication;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app as its launcher icon does, under Robolectric, which runs no Intent by itself: the manifest's launcher
 * activity, then what it starts (the service, the splash for its result, the disclaimer), each built from its Intent,
 * and the splash's result handed back. The splash waits out its real 6 s timer.
 */
public class Launcher {
	public final Application app = RuntimeEnvironment.getApplication();
	public ActivityController<? extends Activity> tabs;
	public ServiceController<?> service;
	/** The disclaimer the splash showed, or null. */
	public Activity disclaimer;

	/** An account as a previous run leaves it saved; the application process then starts (BaseApplication.onCreate reads it). */
	public static void saveAccount(String username, String password) {
		BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
		app.getSharedPreferences("iTeacherPhone", 0).edit().putString("username", username).putString("password", password)
				.putString("lastLoginName", username).commit();
		app.onCreate();
	}

	@SuppressWarnings("unchecked")
	public Launcher start() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		tabs = Robolectric.buildActivity((Class<Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup();
		Intent svc = shadowOf(app).getNextStartedService();
		service = Robolectric.buildService((Class<android.app.Service>) Class.forName(svc.getComponent().getClassName()), svc).create()
				.startCommand(0, 1);
		IntentForResult welcome = shadowOf(tabs.get()).getNextStartedActivityForResult();
		shadowOf(app).clearNextStartedActivities();
		Activity splash = build(welcome.intent);
		long end = System.currentTimeMillis() + 60000;
		while (!splash.isFinishing() && System.currentTimeMillis() < end) {
			idle();
			Thread.sleep(20);
		}
		Intent next = shadowOf(splash).getNextStartedActivity();
		disclaimer = next == null ? null : build(next);
		shadowOf(tabs.get()).receiveResult(welcome.intent, shadowOf(splash).getResultCode(), shadowOf(splash).getResultIntent());
		idle();
		return this;
	}

	/** Closes the app: the launcher activity ends (it stops the service), and the service goes. */
	public void stop() {
		tabs.pause().stop().destroy();
		service.destroy();
	}

	@SuppressWarnings("unchecked")
	private static Activity build(Intent i) throws ClassNotFoundException {
		return Robolectric.buildActivity((Class<Activity>) Class.forName(i.getComponent().getClassName()), i).setup().get();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screen's class, toolbar title, the texts (and web pages) a user sees, and an open dialog. */
	public static String describe(Activity a) {
		Toolbar tb = a.findViewById(R.id.toolbar);
		StringBuilder sb = new StringBuilder("screen: ").append(a.getClass().getSimpleName());
		sb.append("\n  title: ").append(tb == null ? "-" : tb.getTitle());
		sb.append("\n  texts: ").append(texts(a.getWindow().getDecorView(), false));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (d != null && d.isShowing()) {
			sb.append("\n  dialog: ").append(shadowOf(d).getTitle()).append(" / ").append(shadowOf(d).getMessage());
		}
		return sb.toString();
	}

	/** Texts and page addresses shown in a view tree; with inTab, the tree counts as shown even when its tab is not selected. */
	public static List<String> texts(View root, boolean inTab) {
		List<String> l = new ArrayList<>();
		collect(root, inTab, l);
		return l;
	}

	private static void collect(View v, boolean inTab, List<String> l) {
		// Robolectric's TabHost keeps every tab's content visible: only the current tab's counts
		boolean otherTab = v.getParent() instanceof View && ((View) v.getParent()).getParent() instanceof View
				&& ((View) v.getParent()).getId() == android.R.id.tabcontent && tabHost(v) != null && tabHost(v).getCurrentView() != v;
		if (v.getVisibility() != View.VISIBLE || !inTab && (!v.isShown() || otherTab)) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			String t = ((TextView) v).getText().toString().replaceAll("\\s+", " ");
			l.add(t.length() > 40 ? t.substring(0, 40) + "…" : t);
		} else if (v instanceof WebView && shadowOf((WebView) v).getLastLoadedUrl() != null) {
			l.add("[page " + shadowOf((WebView) v).getLastLoadedUrl() + "]");
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			collect(((ViewGroup) v).getChildAt(i), inTab, l);
		}
	}

	private static TabHost tabHost(View v) {
		for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
			if (p instanceof TabHost) {
				return (TabHost) p;
			}
		}
		return null;
	}
}
