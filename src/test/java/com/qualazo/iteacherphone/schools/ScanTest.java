/*
 * Drives the QR flow end to end: a card screen draws a school's code, scan turns that bitmap into
 * a camera preview frame for the capture screen, and the capture result goes back to the Explore
 * tab, whose next started activity is returned. The card must be built and its bitmap read before
 * scan runs, since scan only consumes pixels.
 */
package com.qualazo.iteacherphone.schools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.qualazo.iteacherphone.ExploreFragment;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.model.bean.SchoolInfo;
import com.qualazo.iteacherphone.school.SchoolDetailActivity;
import com.qualazo.iteacherphone.school.SchoolInfoActivity;
import com.qualazo.zxing.CaptureActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class ScanTest extends SchoolTest {
	/** The Explore tab's scan button, the camera showing the picture, and where the Explore tab goes with what was read. */
	static Intent scan(Bitmap code) throws Exception {
		ExploreFragment f = new ExploreFragment();
		AppCompatActivity host = host(f);
		f.getView().findViewById(R.id.vScan).performClick();
		Intent i = awaitStarted(host, CaptureActivity.class);
		// The camera permission is granted before the capture screen is built and set up, so its
		// setup already sees it.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		CaptureActivity c = Robolectric.buildActivity(CaptureActivity.class, i).setup().get();
		// The capture screen's camera is read from its private field mCamera by reflection, so
		// renaming that field breaks this helper.
		Camera camera = ReflectionHelpers.getField(c, "mCamera");
		Camera.Parameters p = camera.getParameters();
		int w = code.getWidth(), h = code.getHeight();
		// The preview size is set to the bitmap's size so the frame below is read with matching
		// width and height.
		p.setPreviewSize(w, h);
		camera.setParameters(p);
		// The buffer has the size of a YUV 4:2:0 frame: w*h luma bytes then w*h/2 chroma bytes, so
		// a 100x100 code takes 15000 bytes. Only the first w*h bytes are filled, each with the
		// mean of the pixel's RGB channels; white gives (255+255+255)/3 = 255, stored as byte -1.
		byte[] frame = new byte[w * h * 3 / 2];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int px = code.getPixel(x, y);
				frame[y * w + x] = (byte) ((Color.red(px) + Color.green(px) + Color.blue(px)) / 3);
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
		// Hands the capture result to the host as if the capture screen had returned to it; the
		// host may start the next screen later, hence the poll.
		shadowOf(host).receiveResult(i, Activity.RESULT_OK, shadowOf(c).getResultIntent());
		waitUntil(() -> shadowOf(host).peekNextStartedActivity() != null);
		return shadowOf(host).getNextStartedActivity();
	}

	/** The QR code a card screen shows once it has made it. */
	static Bitmap code(Activity card) throws Exception {
		ImageView qr = card.findViewById(R.id.ivQRCode);
		waitUntil(() -> qr.getDrawable() != null);
		return ((BitmapDrawable) qr.getDrawable()).getBitmap();
	}

	@Test
	public void scanningASchoolCardOpensIt() throws Exception {
		String sid = login("张老师", "zhang@school.example");
		SchoolInfo s = new SchoolInfo();
		s.setSchoolId(createSchool(sid, "第一中学"));
		// The card gets a SchoolInfo holding only the id, so the school name found in the detail
		// intent must have come from the server's record.
		Intent i = scan(code(Robolectric.buildActivity(SchoolInfoActivity.class, new Intent().putExtra("schoolInfo", s)).setup().get()));
		assertEquals(SchoolDetailActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("第一中学", i.<SchoolInfo>getParcelableExtra("schoolInfo").getSchoolName());
	}
}
