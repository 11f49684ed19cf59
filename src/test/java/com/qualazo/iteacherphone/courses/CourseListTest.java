/*
 * Drives the course list screen against the backend stub. It seeds twelve on-sale courses and one
 * course that is added but never sold, then checks the first page, a word search, a catalog chosen
 * from the drawer, and opening a course from the list. Loads finish off the test thread, so each
 * check polls with waitUntil instead of asserting at once.
 */
package com.qualazo.iteacherphone.courses;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.components.PullToRefreshListView;
import com.qualazo.iteacherphone.course.CourseActivity;
import com.qualazo.iteacherphone.course.CourseListActivity;
import com.qualazo.iteacherphone.model.bean.CatalogInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 2: search courses on sale by words and catalog, 10 a page. */
public class CourseListTest extends CourseTestBase {
	@Test
	public void searchesByWordsAndCatalogPageByPage() throws Exception {
		// Eleven courses in catalog 010100 plus one in 020200 make twelve on sale, two more than
		// the ten rows a page holds.
		for (int i = 1; i <= 11; i++) {
			course("语文第" + i + "课", "010100", 0);
		}
		course("几何入门", "020200", 0);
		// Only addColumn runs here, with no apply-to-sell call and no status 2 set in the store,
		// so this course must never be counted or found.
		manage("addColumn", "title", "未上架的几何", "intro", "", "catalog", "020200");
		CourseListActivity a = Robolectric.buildActivity(CourseListActivity.class).setup().get();
		ListView list = ((PullToRefreshListView) a.findViewById(R.id.lvCourses)).getRefreshableView();
		// The adapter also counts the pull-to-refresh header, so a full first page is 10 rows + 1
		// = 11.
		waitUntil(() -> list.getAdapter().getCount() == 11);
		// The total covers every on-sale course across pages: 12, not the 13 that were added.
		assertEquals(a.getString(R.string.label_course_count) + 12, text(a, R.id.tvTotalCount));

		SearchView search = (SearchView) ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().getItem(0).getActionView();
		// Submitting the query starts the search; only the on-sale course matches, not the unsold
		// one with the same word in its title.
		search.setQuery("几何", true);
		waitUntil(() -> text(a, R.id.tvTotalCount).equals(a.getString(R.string.label_course_count) + 1));

		// The words are cleared without submitting, so the catalog filter below runs with no
		// search words.
		search.setQuery("", false);
		DrawerLayout drawer = a.findViewById(R.id.drawer);
		drawer.openDrawer(GravityCompat.START, false);
		ViewGroup menus = a.findViewById(R.id.catalogMenus);
		for (int i = 0; i < menus.getChildCount(); i++) {
			View row = menus.getChildAt(i);
			// Each drawer row carries its CatalogInfo as its tag; the row for 010000 is clicked,
			// and the expected total of 11 shows it takes in the eleven 010100 courses.
			if (((CatalogInfo) row.getTag()).getCode().equals("010000")) {
				row.performClick();
			}
		}
		drawer.closeDrawer(GravityCompat.START, false); // the closing slide ends (Robolectric draws no frames)
		// Both numbers are 11 for different reasons: the total is the eleven language courses, and
		// the adapter holds ten rows plus the header.
		waitUntil(() -> text(a, R.id.tvTotalCount).equals(a.getString(R.string.label_course_count) + 11) && list.getAdapter().getCount() == 11);
		assertEquals(a.getString(R.string.label_current_catalog) + "语文", text(a, R.id.tvCurrentCatalog));

		// Position 0 is the pull header, so position 1 is the first course row.
		list.performItemClick(null, 1, 0);
		assertEquals("语文第1课", text(mapLoaded(started(app, CourseActivity.class)), R.id.tvCourseName));
	}
}
