package com.qualazo.iteacherphone.create;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualazo.iteacherphone.CropImageActivity;
import com.qualazo.iteacherphone.PreviewActivity;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.RecordActivity;
import com.qualazo.iteacherphone.common.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

/** Recording a lesson on the slate (RecordActivity as the Create tab opens it), and exporting the slate. */
public class RecordTest extends CreateTestBase {
	private RecordActivity record;
	private View slate;

	@Before
	public void openSlate() {
		// the microphone gives silence at its real pace (44100 Hz, 16 bit, mono)
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				SystemClock.sleep(size * 1000L / 88200 + 1);
				return size;
			}
		});
		Intent i = new Intent(app, RecordActivity.class).putExtra("catalogCode", "000000").putExtra("customFolderId", 0L);
		record = Robolectric.buildActivity(RecordActivity.class, i).setup().get();
		slate = ((ViewGroup) record.findViewById(R.id.root)).getChildAt(0);
	}

	@After
	public void closeSlate() {
		record.finish();
		ShadowAudioRecord.clearSource();
	}

	/** A stroke across the slate. */
	private void draw() {
		long t = SystemClock.uptimeMillis();
		slate.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		for (int k = 1; k <= 5; k++) {
			slate.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 20, MotionEvent.ACTION_MOVE, 20 + k * 20, 20 + k * 15, 0));
		}
		slate.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 120, 95, 0));
	}

	private boolean paused(boolean expected) {
		try {
			java.lang.reflect.Field f = RecordActivity.class.getDeclaredField("isPaused");
			f.setAccessible(true);
			return f.getBoolean(record) == expected;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static int pictures() {
		String[] l = new File(Constants.PHOTO_PATH).list((d, n) -> n.endsWith(".png"));
		return l.length;
	}

	/** Exports the slate through the menu; answers the exported picture (or null when nothing was written). */
	private Bitmap export() {
		int before = pictures(), toasts = ShadowToast.shownToastCount();
		record.clickExportImg(record.findViewById(R.id.record));
		long end = System.currentTimeMillis() + 2000;
		while (ShadowToast.shownToastCount() == toasts && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			SystemClock.sleep(10);
		}
		File[] l = new File(Constants.PHOTO_PATH).listFiles((d, n) -> n.endsWith(".png"));
		if (l.length == before) {
			return null;
		}
		java.util.Arrays.sort(l);
		return BitmapFactory.decodeFile(l[l.length - 1].getPath());
	}

	@Test
	public void recordingGoesToPreview() {
		draw();
		record.clickRecord(null);
		waitUntil(() -> "00:01".equals(((TextView) record.findViewById(R.id.timerView)).getText().toString()));
		draw();
		record.clickRecord(null);
		waitUntil(() -> paused(true)); // the recording thread has paused
		record.clickRecord(null);
		waitUntil(() -> paused(false));
		waitUntil(() -> "00:02".equals(((TextView) record.findViewById(R.id.timerView)).getText().toString()));
		record.clickClose(null);
		Intent preview = null;
		long end = System.currentTimeMillis() + 20000;
		while (preview == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			preview = shadowOf(record).getNextStartedActivity();
		}
		assertNotNull(preview);
		assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
		assertTrue(preview.getLongExtra("duration", 0) >= 2);
		long[] len = lengths(Constants.RECORD_PATH + "/" + preview.getStringExtra("file"));
		assertTrue(len[0] > 1500 && len[1] > 0);
		assertTrue(new File(Constants.THUMB_PATH, preview.getStringExtra("thumb")).isFile());
	}

	@Test
	public void exportWritesTheSlateAsAPicture() {
		assertEquals(null, export());
		draw();
		assertNotNull(export());
		assertEquals("已导出为图片并保存到媒体库中!", toast());
		record.clickUndo(null);
		assertEquals(null, export());
	}

	@Test
	public void pagesKeepTheirDrawing() {
		draw();
		record.clickNextPage(null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("2", ((TextView) record.findViewById(R.id.pageView)).getText().toString());
		assertEquals(null, export());
		record.clickPrevPage(null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("1", ((TextView) record.findViewById(R.id.pageView)).getText().toString());
		assertNotNull(export());
	}

	@Test
	public void albumPictureBecomesTheBackground() throws Exception {
		File photo = new File(Constants.PHOTO_PATH, "red.png");
		Bitmap red = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		try (FileOutputStream o = new FileOutputStream(photo)) {
			red.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		record.clickAlbumAsBackground(null);
		Intent pick = shadowOf(record).getNextStartedActivity();
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		shadowOf(record).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		Intent crop = next(record, CropImageActivity.class);
		CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
		cropper.findViewById(R.id.btnCrop).performClick();
		shadowOf(record).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		Bitmap exported = export();
		assertEquals(Color.RED, exported.getPixel(exported.getWidth() / 2, exported.getHeight() / 2));
	}
}
