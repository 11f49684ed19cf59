/*
 * Opens the URL given in the "urlString" extra inside a WebView with JavaScript and DOM storage
 * on. A view is shown while the page loads, and the toolbar's up arrow closes the screen.
 */
package com.qualazo.iteacherphone.magazine;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.qualazo.iteacherphone.R;

/**
 * 期刊页面：WebView 打开 urlString，页面内的链接在本页打开
 */
public class MagazineActivity extends AppCompatActivity {
	private View bar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_magazine_list);
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("微课期刊");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);

		// This view is visible while loading is in progress and is hidden when progress reaches
		// 100.
		bar = findViewById(R.id.outframe);
		WebView wv = findViewById(R.id.wvMagazine);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setDomStorageEnabled(true);
		// Setting a WebViewClient keeps navigations inside this WebView and stops them going to an
		// outside browser.
		wv.setWebViewClient(new WebViewClient());
		wv.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// This fires repeatedly during loading, and only a progress value of exactly 100
				// hides the view.
				bar.setVisibility(progress == 100 ? View.GONE : View.VISIBLE);
			}
		});
		wv.loadUrl(getIntent().getStringExtra("urlString"));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// The up arrow finishes the activity, and the base class still sees the item.
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
