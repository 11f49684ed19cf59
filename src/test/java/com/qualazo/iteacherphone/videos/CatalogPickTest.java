/*
 * Tests the catalog picker dialog. It opens on the catalog code passed in and lists that level's
 * children in gvTopics. On OK it returns the chosen catalogCode; with isLeaf set, it refuses until
 * the pick reaches the last level. open() builds the dialog with both extras, and name() reads a
 * grid item's catalog name.
 */
package com.qualazo.iteacherphone.videos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import com.qualazo.iteacherphone.CatalogPickDialogActivity;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.model.bean.CatalogInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Job 13: CatalogManager's catalog tree in the chip picker that the course settings open (any depth, or down to a leaf). */
public class CatalogPickTest extends VideoTestBase {
	static CatalogPickDialogActivity open(boolean leaf, String selected) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), CatalogPickDialogActivity.class);
		return Robolectric.buildActivity(CatalogPickDialogActivity.class, i.putExtra("isLeaf", leaf).putExtra("selectedCatalogCode", selected))
				.setup().get();
	}

	static String name(GridView g, int i) {
		return ((CatalogInfo) g.getItemAtPosition(i)).getName();
	}

	@Test
	public void picksFromTheCurrentCatalogDown() {
		CatalogPickDialogActivity p = open(false, "020000");
		GridView g = p.findViewById(R.id.gvTopics);
		assertEquals(3, g.getCount());
		assertEquals("初中数学", name(g, 1));
		// Picking the second child under "020000" returns "020200".
		g.performItemClick(null, 1, 1);
		p.findViewById(R.id.btnOK).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		assertEquals("020200", shadowOf(p).getResultIntent().getStringExtra("catalogCode"));
	}

	@Test
	public void leafPickerWantsTheLastLevel() {
		CatalogPickDialogActivity p = open(true, "000000");
		GridView g = p.findViewById(R.id.gvTopics);
		assertEquals("语文", name(g, 0));
		// After this first tap from the root, OK is refused with the last-level toast. Tapping
		// position 0 again selects the deeper "010100", which OK accepts.
		g.performItemClick(null, 0, 0);
		p.findViewById(R.id.btnOK).performClick();
		assertEquals("请选择到最后一层类别!", toast());
		g.performItemClick(null, 0, 0);
		p.findViewById(R.id.btnOK).performClick();
		assertEquals("010100", shadowOf(p).getResultIntent().getStringExtra("catalogCode"));
	}
}
