/*
 * Checks the user's QR card from start to end. After registering and logging in through the tabs
 * screen, the account screen's QR entry opens the card screen, which writes a PNG under the head
 * path; that image must decode to the profile address built from the user id. The card's menu item
 * with id 2 must hand the same file to the media scanner, and the tabs screen's QR popup must show
 * an image that decodes to the same address. decode turns each bitmap back into text.
 */
package com.qualazo.iteacherphone.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.qualazo.iteacherphone.AccountActivity;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.UserQRCodeActivity;
import com.qualazo.iteacherphone.UserQRCodeDialogActivity;
import com.qualazo.iteacherphone.common.Constants;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/** Job 6: my QR card (AccountActivity → UserQRCodeActivity, saved to the gallery; the Me tab's QR popup). */
public class QrCardTest extends AppTestBase {

	/**
	 * Copies every pixel into an ARGB int array and wraps it as a luminance source.
	 * HybridBinarizer then turns it into black and white, and MultiFormatReader finds any barcode
	 * format it supports. The reader throws when it finds no code, so an unreadable image fails
	 * the test instead of returning a wrong string.
	 */
	public static String decode(Bitmap b) throws Exception {
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
	}

	@Test
	public void cardIsTheProfileAddressAndIsSaved() throws Exception {
		register("Ann", "ann@example.com", "secret1");
		Activity tabs = openTabs();
		login(tabs, "ann@example.com", "secret1");
		// Built after login, because the user id is known only once the server has answered.
		String profile = "http://www.classvideo.example/api/web/viewUser?id=" + app.getUserInfo().getUserId();

		AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
		account.findViewById(R.id.vQRCode).performClick();
		UserQRCodeActivity card = started(account, UserQRCodeActivity.class);
		assertEquals("Ann", text(card, R.id.tvNickname));
		File qr = new File(Constants.HEAD_PATH, "qr_" + app.getUserInfo().getUserId() + ".png");
		// The card writes the file off the main flow, so the test waits for it before decoding.
		waitUntil(qr::exists);
		assertEquals(profile, decode(BitmapFactory.decodeFile(qr.getPath())));
		shadowOf(card).clickMenuItem(2);
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(qr.getPath()));

		tabs.findViewById(R.id.vQRCode).performClick();
		UserQRCodeDialogActivity popup = started(tabs, UserQRCodeDialogActivity.class);
		ImageView iv = popup.findViewById(R.id.ivQRCode);
		// The popup sets its image after starting, so the test waits for it before the
		// BitmapDrawable cast.
		waitUntil(() -> iv.getDrawable() != null);
		assertEquals(profile, decode(((BitmapDrawable) iv.getDrawable()).getBitmap()));
	}
}
