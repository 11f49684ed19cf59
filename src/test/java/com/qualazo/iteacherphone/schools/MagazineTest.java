/*
 * Seeds a publication, a video and a contribution linking the two as the logged-in user, then
 * opens the magazine list from the Explore tab. The test switches its WebView between all
 * publications and the user's own and back. It then pulls the showMagazinePage argument out of the
 * fetched list page, calls the page's JavaScript interface with it, and checks that the magazine
 * page links to the video's page.
 */
package com.qualazo.iteacherphone.schools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.qualazo.iteacherphone.ExploreFragment;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.magazine.MagazineActivity;
import com.qualazo.iteacherphone.magazine.MagazineListActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import stub.server.Store;

/**
 * Runs on the school test setup, which provides the login used here.
 */
public class MagazineTest extends SchoolTest {
	/** The page as the WebView gets it. */
	private static String fetch(String url) throws Exception {
		// Reads the body as UTF-8, so the Chinese titles can be matched in the text.
		return EntityUtils.toString(new DefaultHttpClient().execute(new HttpGet(url)).getEntity(), "UTF-8");
	}

	@Test
	public void listsMagazinesOrFavouritesAndOpensAMagazine() throws Exception {
		login("张老师", "zhang@school.example");
		long pub = Store.table("publications").insert(new JSONObject().put("userid", app.getUserInfo().getUserId()).put("title", "微课月刊")).getLong("id");
		long video = Store.table("videos").insert(new JSONObject().put("title", "勾股定理").put("userid", app.getUserInfo().getUserId())).getLong("id");
		// The contribution row ties the video to the publication, and that link is what the
		// magazine page lists.
		Store.table("contributions").insert(new JSONObject().put("videoid", video).put("title", "勾股定理").put("publicationid", pub));
		MagazineListActivity a = Robolectric.buildActivity(MagazineListActivity.class, tap(new ExploreFragment(), R.id.vMagazine, MagazineListActivity.class)).setup().get();
		WebView wv = a.findViewById(R.id.wvMagazine);
		assertTrue(shadowOf(wv).getLastLoadedUrl().equals("https://www.portal.example/mobile/publications.jsp"));
		shadowOf(a).clickMenuItem(MagazineListActivity.MENUITEM_ID_SWITCH);
		assertTrue(shadowOf(wv).getLastLoadedUrl().equals("https://www.portal.example/mobile/mypublications.jsp"));
		// The switch item toggles, so a second click returns to the full list.
		shadowOf(a).clickMenuItem(MagazineListActivity.MENUITEM_ID_SWITCH);
		assertTrue(shadowOf(wv).getLastLoadedUrl().equals("https://www.portal.example/mobile/publications.jsp"));

		// The page escapes quotes in its attributes as &quot;, so they are restored first, and the
		// lazy group captures just the call's argument text.
		Matcher title = Pattern.compile("showMagazinePage\\((.*?)\\);return false").matcher(fetch(shadowOf(wv).getLastLoadedUrl()).replace("&quot;", "\""));
		assertTrue(title.find());
		((MagazineListActivity) shadowOf(wv).getJavascriptInterface("js2java")).showMagazinePage(new JSONArray("[" + title.group(1) + "]").getString(0));
		// The list activity starts the magazine screen, whose Intent is then built into an
		// activity.
		MagazineActivity m = Robolectric.buildActivity(MagazineActivity.class, awaitStarted(a, MagazineActivity.class)).setup().get();
		String page = fetch(shadowOf((WebView) m.findViewById(R.id.wvMagazine)).getLastLoadedUrl());
		assertTrue(page.contains("<title>微课月刊</title>") && page.contains("<a href=\"/mobile/video.jsp?id=" + video + "\">勾股定理</a>"));
		// The video link's target page carries the video's title.
		assertTrue(fetch("http://www.portal.example/mobile/video.jsp?id=" + video).contains("<title>勾股定理</title>"));
	}
}
