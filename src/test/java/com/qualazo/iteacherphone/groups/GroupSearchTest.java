/*
 * Checks browsing by subject catalog on the search screen opened from the Explore tab. Twelve
 * groups in one catalog are paged ten at a time by pulling up from the list's end, until the
 * screen reports that nothing more is left. A group link handed over from the top-groups web page
 * then opens that group's profile.
 */
package com.qualazo.iteacherphone.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualazo.iteacherphone.ExploreFragment;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.components.PullToRefreshListView;
import com.qualazo.iteacherphone.group.GroupInfoActivity;
import com.qualazo.iteacherphone.group.GroupSearchActivity;
import com.qualazo.iteacherphone.model.bean.GroupInfo;

import org.json.JSONObject;
import org.junit.Test;

/** Job 8: browse groups by catalog, ten a page, and open a group from the top groups page. */
public class GroupSearchTest extends GroupTest {
	@Test
	public void browsesACatalogPageByPageAndOpensATopGroup() throws Exception {
		JSONObject owner = user("li");
		// Twelve groups under GroupTest's single catalog code fill one page of ten and leave two
		// for the second page.
		for (int i = 1; i <= 12; i++) {
			group(owner, "数学" + i);
		}
		// This group uses another catalog code, so it stays out of the catalog results, and its id
		// feeds the viewGroup URL below.
		long chinese = call(owner, "/api/user/addFreeGroup", new JSONObject().put("title", "语文群").put("catalog", "010100")).getLong("groupId");
		login(user("zhao"));
		GroupSearchActivity s = open(GroupSearchActivity.class, tap(new ExploreFragment(), R.id.vSearchGroup, GroupSearchActivity.class)); // as the Explore tab
		assertTrue(shadowOf((WebView) s.findViewById(R.id.webView1)).getLastLoadedUrl().endsWith("/mobile/topGroup.jsp"));

		ExpandableListView catalogs = s.findViewById(R.id.expandableListView1);
		((GridView) catalogs.getExpandableListAdapter().getChildView(1, 0, true, null, catalogs)).performItemClick(null, 0, 0); // 小学数学
		PullToRefreshListView results = s.findViewById(R.id.lvGroups);
		ListView l = results.getRefreshableView();
		waitUntil(() -> l.getAdapter().getCount() == 11); // the pull header and ten groups
		assertEquals("共12条纪录", ((TextView) s.findViewById(R.id.tvTotalCount)).getText().toString());
		// The row of the group made last comes first.
		assertEquals("数学12", text(l.getAdapter(), 1, R.id.tvGroupName));
		pull(results, false);
		// The second pull loads the remaining two rows, so 11 becomes 13.
		waitUntil(() -> l.getAdapter().getCount() == 13);
		pull(results, false);
		// A third page would be empty, so a further pull only shows the no-more-results toast.
		assertEquals("很抱歉，没有更多的搜索结果了!", toast());

		// The argument is a JSON string whose url ends in the group's id, and the screen starts
		// the profile with the GroupInfo parcelable for that id.
		s.showGroupPage(new JSONObject().put("url", "http://www.classvideo.example/api/web/viewGroup?id=" + chinese).toString());
		assertEquals("语文群", ((GroupInfo) awaitStarted(app, GroupInfoActivity.class).getParcelableExtra("group")).getGroupName());
	}
}
