/*
 * Drives two Create-tab flows end to end through Robolectric: importing a gallery video through
 * VideoConvertActivity, and building a video from album pictures and a song through StepsActivity
 * and BuildingActivity. Each flow ends by checking the Intent started for PreviewActivity: its
 * duration, file and thumb extras, with the file's lengths read back from the record folder. The
 * cancel case holds background work with holdTasks so the cancel lands before the conversion
 * finishes, then releases that work to show that no preview gets started.
 */
package com.qualazo.iteacherphone.create;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.qualazo.iteacherphone.PreviewActivity;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.VideoConvertActivity;
import com.qualazo.iteacherphone.common.Constants;
import com.qualazo.iteacherphone.images2video.BuildingActivity;
import com.qualazo.iteacherphone.images2video.pick.StepsActivity;
import com.qualazo.iteacherphone.videoEditor.MusicListActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** New videos from outside the slate: a gallery video imported (VideoConvertActivity), pictures made into a video. */
public class MakeVideoTest extends CreateTestBase {

	/** Extras as the Create tab gives them. */
	private static Intent fromCreateTab(Class<?> cls) {
		// Every screen here gets the same catalog code and a custom folder id of 0, so the picture
		// flow can check that the catalog code reaches BuildingActivity unchanged.
		return new Intent(app, cls).putExtra("catalogCode", "000000").putExtra("customFolderId", 0L);
	}

	@Test
	public void importedVideoGoesToPreview() throws Exception {
		Intent i = fromCreateTab(VideoConvertActivity.class).putExtra("filePath", galleryVideo("film.mp4", 3000));
		VideoConvertActivity convert = Robolectric.buildActivity(VideoConvertActivity.class, i).setup().get();
		Intent preview = awaitStarted(convert, PreviewActivity.class);
		waitUntil(() -> ((ProgressBar) convert.findViewById(R.id.progressBar1)).getProgress() == 100);
		// A 3000 ms gallery video gives a duration extra of 3, so the extra counts whole seconds,
		// while the file's first length stays in milliseconds.
		assertEquals(3, preview.getLongExtra("duration", 0));
		assertEquals(3000, lengths(Constants.RECORD_PATH + "/" + preview.getStringExtra("file"))[0]);
		assertTrue(new File(Constants.THUMB_PATH, preview.getStringExtra("thumb")).isFile());
	}

	@Test
	public void cancelledImportOpensNoPreview() throws Exception {
		Intent i = fromCreateTab(VideoConvertActivity.class).putExtra("filePath", galleryVideo("film.mp4", 3000));
		// Tasks are held back so the cancel below reaches the activity while its conversion is
		// still pending; running the Runnable afterwards lets the held work finish, and the
		// asserts check that it starts nothing once cancelled.
		Runnable slowConvert = holdTasks();
		VideoConvertActivity convert = Robolectric.buildActivity(VideoConvertActivity.class, i).setup().get();
		cancelBuild(convert);
		slowConvert.run();
		assertTrue(convert.isFinishing());
		assertNull(shadowOf(convert).getNextStartedActivity());
	}

	/**
	 * Writes a solid 160x120 PNG of the given colour into the photo folder, so a pick result can
	 * point at a real file through a file Uri.
	 */
	private static File picture(String name, int color) throws Exception {
		File f = new File(Constants.PHOTO_PATH, name);
		Bitmap b = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		try (FileOutputStream o = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		return f;
	}

	@Test
	public void picturesAndMusicBecomeAVideo() throws Exception {
		ActivityController<StepsActivity> c = Robolectric.buildActivity(StepsActivity.class, fromCreateTab(StepsActivity.class)).setup();
		StepsActivity steps = c.get();
		steps.findViewById(R.id.btnBuild).performClick();
		// Pressing build with an empty picture list gives the toast asking for pictures first.
		assertEquals("请先添加图片!", toast());
		// Each pass answers the ACTION_PICK Intent with a file Uri, as a gallery app would, so two
		// passes leave two pictures in the grid.
		for (File p : new File[] {picture("a.png", 0xffff0000), picture("b.png", 0xff0000ff)}) {
			steps.findViewById(R.id.btnAddImage).performClick();
			Intent pick = shadowOf(steps).getNextStartedActivity();
			assertEquals(Intent.ACTION_PICK, pick.getAction());
			shadowOf(steps).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(p)));
		}
		assertEquals(2, ((GridView) steps.findViewById(R.id.gvImages)).getAdapter().getCount());
		steps = c.recreate().get(); // the screen turned: the pictures stay
		assertEquals(2, ((GridView) steps.findViewById(R.id.gvImages)).getAdapter().getCount());
		steps.findViewById(R.id.btnMusic).performClick();
		// MusicListActivity is not run; its result is faked with the path extra for the 3000 ms
		// file that song returns.
		shadowOf(steps).receiveResult(next(steps, MusicListActivity.class), Activity.RESULT_OK, new Intent().putExtra("path", song("spring.mp3", 3000)));
		((EditText) steps.findViewById(R.id.etTitle)).setText("春天");
		steps.findViewById(R.id.btnBuild).performClick();
		Intent build = next(steps, BuildingActivity.class);
		assertEquals("000000", build.getStringExtra("catalogCode"));
		BuildingActivity building = Robolectric.buildActivity(BuildingActivity.class, build).setup().get();
		Intent preview = awaitStarted(building, PreviewActivity.class);
		long[] len = lengths(Constants.RECORD_PATH + "/" + preview.getStringExtra("file"));
		// Both lengths read from the built file must be positive and exactly equal, which is
		// stricter than the recording test's check.
		assertTrue(len[0] > 0 && len[1] == len[0]);
		assertTrue(new File(Constants.THUMB_PATH, preview.getStringExtra("thumb")).isFile());
	}
}
