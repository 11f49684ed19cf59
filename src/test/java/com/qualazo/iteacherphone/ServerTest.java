package com.qualazo.iteacherphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.server.BackendServer;

/** Base of the tests that reach the backend: the replacement server runs, empty at the start of each test; and the steps all areas share. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
	@Before
	public void startServer() throws Exception {
		BackendServer.start();
		BackendServer.reset();
	}

	/** Runs the main looper (where AsyncTasks and threads post back) until the condition holds; fails after 30 s. */
	protected static void waitUntil(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; last toast: " + toast());
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Waits until the latest toast reads that text. */
	protected static void awaitToast(String text) {
		waitUntil(() -> text.equals(toast()));
	}

	/** Does the action, waits for the toast that follows (a task posts it back to the main looper) and answers its text. */
	protected static String toastAfter(Runnable action) {
		int n = ShadowToast.shownToastCount();
		action.run();
		waitUntil(() -> ShadowToast.shownToastCount() > n);
		return toast();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static boolean shown(Activity a, int id) {
		return shown(a.findViewById(id));
	}

	protected static boolean shown(View v) {
		return v.getVisibility() == View.VISIBLE;
	}

	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}
}
