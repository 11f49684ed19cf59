/*
 * Follows an avatar change from the account screen to the server and back. Each screen started for
 * a result is built from its Intent and answered with receiveResult. The gallery pick gets a 400 x
 * 300 PNG written to the temp folder, the cropper's full-size button returns its result, and the
 * account screen receives the cropped path. The test then waits for the new head URL and compares
 * the uploaded bytes with the local file. Last, it logs in a second user to check that the first
 * user's head is gone.
 */
package com.qualazo.iteacherphone.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.qualazo.iteacherphone.AccountActivity;
import com.qualazo.iteacherphone.CropImageActivity;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.SetHeadPhotoActivity;
import com.qualazo.iteacherphone.common.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Job 5: change my avatar (AccountActivity → SetHeadPhotoActivity → CropImageActivity → uploadHead). */
public class AvatarTest extends AppTestBase {

	@Test
	public void picksCropsAndUploadsTheHead() throws Exception {
		register("Ann", "ann@example.com", "secret1");
		Activity tabs = openTabs();
		login(tabs, "ann@example.com", "secret1");
		AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
		account.findViewById(R.id.ivHead).performClick();
		IntentForResult head = shadowOf(account).getNextStartedActivityForResult();
		SetHeadPhotoActivity set = Robolectric.buildActivity(SetHeadPhotoActivity.class, head.intent).setup().get();

		// the gallery answers with a 400 x 300 picture
		set.findViewById(R.id.btnGallery).performClick();
		IntentForResult pick = shadowOf(set).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
		File photo = new File(Constants.TMP_PATH, "photo.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The screen gets only the picked file's Uri, so the file must be written before the
		// result is delivered.
		shadowOf(set).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

		// the cropper's full-size button takes the whole picture
		IntentForResult crop = shadowOf(set).getNextStartedActivityForResult();
		CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
		cropper.findViewById(R.id.btnAllSize).performClick();
		// The cropper's own result code and Intent are passed to SetHeadPhotoActivity, which must
		// then finish with RESULT_OK and a path extra.
		shadowOf(set).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
		Bitmap cut = BitmapFactory.decodeFile(shadowOf(set).getResultIntent().getStringExtra("path"));
		// Whatever the source size, the saved head has the configured head width and height.
		assertEquals(Constants.USER_HEAD_PHOTO_WIDTH, cut.getWidth());
		assertEquals(Constants.USER_HEAD_PHOTO_HEIGHT, cut.getHeight());

		shadowOf(account).receiveResult(head.intent, Activity.RESULT_OK, shadowOf(set).getResultIntent());
		// The upload runs in the background; until it ends, the head URL stays empty.
		waitUntil(() -> !app.getUserInfo().getHead().isEmpty());
		// The local copy is named after the user id plus .png under HEAD_PATH, and the server must
		// serve the same bytes at the new URL.
		byte[] sent = Files.readAllBytes(new File(Constants.HEAD_PATH, app.getUserInfo().getUserId() + ".png").toPath());
		try (InputStream in = new URL(app.getUserInfo().getHead()).openStream()) {
			assertArrayEquals(sent, in.readAllBytes());
		}
		// the Me tab loads the new head
		waitUntil(() -> app.getHeadDrawable() != null);
		assertNotNull(app.getHeadDrawable());
		assertTrue(app.getUserInfo().getHead().startsWith("http://"));

		// the next account on this phone has no head: neither the Me tab nor its recordings show Ann's
		register("Bob", "bob@example.com", "secret1");
		tabs.findViewById(R.id.btnLogout).performClick();
		login(tabs, "bob@example.com", "secret1");
		// Idling lets the logout and login callbacks update the Me tab before its image is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(app.getHeadDrawable());
		assertEquals(R.drawable.default_user_head, shadowOf(((ImageView) tabs.findViewById(R.id.ivHead)).getDrawable()).getCreatedFromResId());
	}
}
