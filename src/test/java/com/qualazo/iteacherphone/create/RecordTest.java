/*
 * Runs RecordActivity's slate through Robolectric: strokes arrive as touch events, recording is
 * started, paused and resumed with clickRecord, and the slate is exported as a PNG. The count of
 * PNGs in the photo folder tells whether an export wrote anything. Before every test a DeviceMedia
 * provider is registered for the media store and ShadowAudioRecord is given timed silence, so
 * recording and camera flows can run. Other tests follow pictures from the album, camera and
 * library through the crop, edit and placing screens, feeding each screen's result back into the
 * recorder by hand.
 */
package com.qualazo.iteacherphone.create;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import com.qualazo.iteacherphone.DragImageActivity;
import com.qualazo.iteacherphone.EditImageActivity;
import com.qualazo.iteacherphone.LibraryActivity;
import com.qualazo.iteacherphone.LoginActivity;
import com.qualazo.iteacherphone.PreviewActivity;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.RecordActivity;
import com.qualazo.iteacherphone.common.Constants;
import com.qualazo.markers.SlateEx;
import com.qualazo.opencv.BwImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import stub.server.Store;

/** Recording a lesson on the slate (RecordActivity as the Create tab opens it), its pictures, and exporting the slate. */
public class RecordTest extends CreateTestBase {
	/**
	 * Rebuilt for each test in openSlate; the slate is taken as the first child of the root
	 * layout.
	 */
	private RecordActivity record;
	private SlateEx slate;

	@Before
	public void openSlate() {
		// Registers DeviceMedia under the media store authority, so the app's media store queries
		// and calls reach it.
		Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
		// the microphone gives silence at its real pace (44100 Hz, 16 bit, mono)
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// 88200 bytes is one second of 16-bit mono at 44100 Hz, so a 4410-byte read sleeps
				// 50 ms plus 1, which keeps the recording timer tied to real time.
				SystemClock.sleep(size * 1000L / 88200 + 1);
				return size;
			}
		});
		Intent i = new Intent(app, RecordActivity.class).putExtra("catalogCode", "000000").putExtra("customFolderId", 0L);
		record = Robolectric.buildActivity(RecordActivity.class, i).setup().get();
		slate = (SlateEx) ((ViewGroup) record.findViewById(R.id.root)).getChildAt(0);
	}

	@After
	public void closeSlate() {
		record.finish();
		// The source is cleared after each test so the sleeping reader does not carry over.
		ShadowAudioRecord.clearSource();
	}

	/** A stroke across the slate. */
	private void draw() {
		// All events share one down time, and moves come 20 ms apart, so the slate sees a single
		// stroke from (20,20) to (120,95).
		long t = SystemClock.uptimeMillis();
		slate.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		for (int k = 1; k <= 5; k++) {
			slate.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 20, MotionEvent.ACTION_MOVE, 20 + k * 20, 20 + k * 15, 0));
		}
		slate.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 120, 95, 0));
	}

	private boolean paused(boolean expected) {
		try {
			// isPaused is private to RecordActivity and is read by reflection; answering whether
			// it equals expected lets waitUntil poll it.
			java.lang.reflect.Field f = RecordActivity.class.getDeclaredField("isPaused");
			f.setAccessible(true);
			return f.getBoolean(record) == expected;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static int pictures() {
		// Counts only the PNG files in the photo folder, which is where exports land.
		String[] l = new File(Constants.PHOTO_PATH).list((d, n) -> n.endsWith(".png"));
		return l.length;
	}

	/** Exports the slate through the menu; answers whether a picture was written. */
	private boolean export() {
		// The toast count is taken first; the loop waits until any new toast appears, or two
		// seconds pass, and only then counts pictures again.
		int before = pictures(), toasts = ShadowToast.shownToastCount();
		record.clickExportImg(record.findViewById(R.id.record));
		long end = System.currentTimeMillis() + 2000;
		while (ShadowToast.shownToastCount() == toasts && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10); // in real time: SystemClock.sleep would only move Robolectric's clock, which fires MainService's keep-alive
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		// Comparing counts answers whether this export wrote a file; an empty slate writes none.
		return pictures() > before;
	}

	@Test
	public void recordingGoesToPreview() {
		draw();
		// The first clickRecord starts recording, the second pauses and the third resumes, each
		// step confirmed through isPaused before the timer is read.
		record.clickRecord(null);
		// Waiting on the timer text makes sure at least one second is recorded before the next
		// stroke.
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
		// Closing finishes the recording in the background, so the looper is idled repeatedly, for
		// up to 20 s of real time, until the preview Intent appears.
		while (preview == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			preview = shadowOf(record).getNextStartedActivity();
		}
		assertNotNull(preview);
		assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
		assertTrue(preview.getLongExtra("duration", 0) >= 2);
		long[] len = lengths(Constants.RECORD_PATH + "/" + preview.getStringExtra("file"));
		// About 2 s were recorded, so the first length must exceed 1500 and the second must be
		// non-zero; these bounds allow for timing slack.
		assertTrue(len[0] > 1500 && len[1] > 0);
		assertTrue(new File(Constants.THUMB_PATH, preview.getStringExtra("thumb")).isFile());
	}

	@Test
	public void exportWritesTheSlateAsAPicture() {
		// Export writes nothing on an empty slate, after the only stroke is undone, or after
		// clear; only a drawn slate gives a picture.
		assertFalse(export());
		draw();
		assertTrue(export());
		assertEquals("已导出为图片并保存到媒体库中!", toast());
		record.clickUndo(null);
		assertFalse(export());
		draw();
		record.clickClear(null);
		assertFalse(export());
	}

	@Test
	public void pagesKeepTheirDrawing() {
		draw();
		record.clickNextPage(null);
		// The page number is read only after the looper's clock moves two seconds on, letting
		// posted and delayed work run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("2", ((TextView) record.findViewById(R.id.pageView)).getText().toString());
		// The new page is blank, so its export writes nothing; going back shows that page 1 still
		// holds its stroke.
		assertFalse(export());
		record.clickPrevPage(null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("1", ((TextView) record.findViewById(R.id.pageView)).getText().toString());
		assertTrue(export());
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
		// The picker is asked for the external images table; its result is answered with a file
		// Uri to the red PNG instead.
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		shadowOf(record).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		Intent crop = next(record, CropImageActivity.class);
		CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
		cropper.findViewById(R.id.btnCrop).performClick();
		// The cropper finishes in the background, so the test waits for it before copying its
		// result back.
		waitUntil(cropper::isFinishing);
		shadowOf(record).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		// The slate's background must be exactly the file the cropper reported as outputPath.
		assertEquals(shadowOf(cropper).getResultIntent().getStringExtra("outputPath"), slate.getBgFilePath());
		assertTrue(export());
	}

	/** A picture of that colour in a file. */
	private static void picture(String path, int color) throws Exception {
		Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		try (FileOutputStream o = new FileOutputStream(path)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
	}

	@Test
	public void cameraPictureIsPastedWhereItIsPlaced() throws Exception {
		record.clickCameraAsImage(null);
		Intent camera = shadowOf(record).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// No camera app runs: the test writes the blue picture itself to the output Uri the
		// recorder asked for, then reports RESULT_OK with no data.
		String photo = camera.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath();
		picture(photo, Color.BLUE);
		shadowOf(record).receiveResult(camera, Activity.RESULT_OK, null);
		Intent edit = next(record, EditImageActivity.class);
		EditImageActivity editor = Robolectric.buildActivity(EditImageActivity.class, edit).setup().get();
		editor.findViewById(R.id.btnBlackWhite).performClick();
		// The black-and-white screen goes through its full lifecycle, so its teardown also runs
		// before the file is checked.
		ActivityController<BwImageActivity> bw = Robolectric.buildActivity(BwImageActivity.class, next(editor, BwImageActivity.class)).setup();
		bw.get().findViewById(R.id.btnCancel).performClick();
		bw.pause().stop().destroy();
		assertTrue(new File(photo).exists()); // the black-and-white screen leaves the user's picture
		editor.findViewById(R.id.btnRotateRight).performClick();
		editor.findViewById(R.id.btnAllSize).performClick();
		// The picture was 64 by 48; after a right turn and the full-size crop its width is 48, so
		// the editor rewrote the file in place.
		assertEquals(48, BitmapFactory.decodeFile(photo).getWidth());
		shadowOf(record).receiveResult(edit, shadowOf(editor).getResultCode(), null);
		Intent place = next(record, DragImageActivity.class);
		DragImageActivity drag = Robolectric.buildActivity(DragImageActivity.class, place).setup().get();
		drag.findViewById(R.id.paster_ok).performClick();
		// Pressing OK on the placing screen leaves the slate empty by itself; the paste happens
		// when its result reaches the recorder, and undo removes it again.
		assertTrue(slate.isEmpty());
		shadowOf(record).receiveResult(place, Activity.RESULT_OK, shadowOf(drag).getResultIntent());
		assertFalse(slate.isEmpty());
		record.clickUndo(null);
		assertTrue(slate.isEmpty());
	}

	@Test
	public void libraryPictureBecomesTheBackground() throws Exception {
		record.clickLibAsBackground(null);
		// Without a login, the library button leads to LoginActivity first.
		next(record, LoginActivity.class);
		String session = login("teacher");
		uploadElsewhere(session, "勾股定理", 0);
		String thumbUrl;
		// The lock on Store.class is held while the videos table is read, to get the thumbUrl of
		// the uploaded video.
		synchronized (Store.class) {
			thumbUrl = Store.table("videos").all().get(0).getString("thumbUrl");
		}
		record.clickLibAsBackground(null);
		Intent lib = next(record, LibraryActivity.class);
		LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class, lib).setup().get();
		library.selectImage(thumbUrl); // the library page's call for the picture tapped
		waitUntil(library::isFinishing);
		shadowOf(record).receiveResult(lib, shadowOf(library).getResultCode(), shadowOf(library).getResultIntent());
		Intent crop = next(record, CropImageActivity.class);
		CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
		cropper.findViewById(R.id.btnAllSize).performClick(); // the whole picture
		shadowOf(record).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		// After a whole-picture crop, the slate's background is the very file the library
		// returned.
		assertEquals(shadowOf(library).getResultIntent().getStringExtra("file"), slate.getBgFilePath());
	}
}
