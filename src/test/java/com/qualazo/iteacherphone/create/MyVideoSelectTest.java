/*
 * Opens MyVideoSelectActivity with multi-select on and checks two things: the action button's
 * label for each select type from 0 to 3, and, after a sync, which videos the first catalog lists
 * and what comes back when rows are picked. A local draft saved as the newest video must not
 * appear among the listed rows, and two picked rows must come back as the selectVideos result with
 * RESULT_OK.
 */
package com.qualazo.iteacherphone.create;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;

import com.qualazo.iteacherphone.MyVideoSelectActivity;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.components.PullToRefreshListView;
import com.qualazo.iteacherphone.db.RecordVideoService;
import com.qualazo.iteacherphone.manager.SyncManager;
import com.qualazo.iteacherphone.model.bean.VideoFolderInfo;
import com.qualazo.iteacherphone.model.bean.VideoInfo;
import com.qualazo.iteacherphone.videos.VideoSearchTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Picking my uploaded videos for another feature (MyVideoSelectActivity, as the cart, magazines and courses open it). */
public class MyVideoSelectTest extends CreateTestBase {

	/**
	 * A fresh activity is built for each call, since selectType travels only in the starting
	 * Intent.
	 */
	private static MyVideoSelectActivity select(int type) {
		Intent i = new Intent(app, MyVideoSelectActivity.class).putExtra("multiSelectEnabled", true).putExtra("selectType", type);
		return Robolectric.buildActivity(MyVideoSelectActivity.class, i).setup().get();
	}

	@Test
	public void labelsFollowTheSelectType() {
		String[] labels = {"选择", "投稿", "分享到群组", "添加到课程"};
		for (int type = 0; type < labels.length; type++) {
			assertEquals(labels[type], ((Button) select(type).findViewById(R.id.btnAddInto)).getText().toString());
		}
	}

	@Test
	public void pickedVideosAreReturned() throws Exception {
		String session = login("teacher");
		uploadElsewhere(session, "勾股定理", 0);
		uploadElsewhere(session, "分数", 0);
		SyncManager.getManager().syncRemoteVideo();
		List<VideoFolderInfo> uploaded = new ArrayList<VideoFolderInfo>();
		// The sync runs in the background, so the local folder list is re-read until exactly one
		// folder is found before the screen is opened.
		waitUntil(() -> {
			uploaded.clear();
			new RecordVideoService(app).findFolderList(uploaded, true, app.getUserInfo().getUserId());
			return uploaded.size() == 1;
		});
		new RecordVideoService(app).newCreateEx("draft.mp4", "", 5000, 4, System.currentTimeMillis(), "020100", "草稿", "", app.getUserInfo().getUserId(), false, 0); // newest, never uploaded
		MyVideoSelectActivity s = select(MyVideoSelectActivity.SELECT_TYPE_SHARE);
		GridView catalogs = (GridView) s.findViewById(R.id.gridView1);
		catalogs.performItemClick(catalogs.getAdapter().getView(0, null, catalogs), 0, 0);
		ListView rows = ((PullToRefreshListView) s.findViewById(R.id.prListView)).getRefreshableView();
		// The adapter count includes the pull-to-refresh header, hence the minus one; two rows
		// means the draft saved above is left out.
		assertEquals(2, rows.getAdapter().getCount() - 1);
		VideoSearchTest.pullUp((PullToRefreshListView) s.findViewById(R.id.prListView)); // no further uploaded videos
		assertEquals(2, rows.getAdapter().getCount() - 1);
		s.findViewById(R.id.btnAddInto).performClick();
		assertEquals("未选中任何微课!", toast());
		// Positions start at 1 because position 0 is the header row.
		for (int p = 1; p <= 2; p++) {
			rows.performItemClick(rows.getAdapter().getView(p, null, rows), p, p);
		}
		assertEquals(View.VISIBLE, s.findViewById(R.id.vAddInto).getVisibility());
		// With rows ticked, the same button now returns the selection instead of the
		// empty-selection toast seen above.
		s.findViewById(R.id.btnAddInto).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		ArrayList<VideoInfo> picked = shadowOf(s).getResultIntent().getParcelableArrayListExtra("selectVideos");
		assertEquals(2, picked.size());
	}
}
