package com.qualazo.iteacherphone.schools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.qualazo.iteacherphone.ExploreFragment;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.magazine.MagazineActivity;
import com.qualazo.iteacherphone.magazine.MagazineListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MagazineTest extends SchoolTest {
	@Test
	public void listsMagazinesOrFavouritesAndOpensAMagazine() throws Exception {
		MagazineListActivity a = Robolectric.buildActivity(MagazineListActivity.class, tap(new ExploreFragment(), R.id.vMagazine, MagazineListActivity.class)).setup().get();
		WebView wv = a.findViewById(R.id.wvMagazine);
		assertTrue(shadowOf(wv).getLastLoadedUrl().endsWith("/mobile/publications.jsp"));
		shadowOf(a).clickMenuItem(MagazineListActivity.MENUITEM_ID_SWITCH);
		assertTrue(shadowOf(wv).getLastLoadedUrl().endsWith("/mobile/mypublications.jsp"));
		shadowOf(a).clickMenuItem(MagazineListActivity.MENUITEM_ID_SWITCH);
		assertTrue(shadowOf(wv).getLastLoadedUrl().endsWith("/mobile/publications.jsp"));

		((MagazineListActivity) shadowOf(wv).getJavascriptInterface("js2java")).showMagazinePage("{\"url\":\"http://www.portal.example/mobile/publication.jsp?id=3\"}");
		MagazineActivity m = Robolectric.buildActivity(MagazineActivity.class, awaitStarted(a, MagazineActivity.class)).setup().get();
		assertEquals("http://www.portal.example/mobile/publication.jsp?id=3", shadowOf((WebView) m.findViewById(R.id.wvMagazine)).getLastLoadedUrl());
	}
}
