/*
 * Shows a web image library for the signed-in user and returns a downloaded copy of the image the
 * page picks. The page calls js2java.selectImage with the image URL, and only http and https URLs
 * start a DownloadAsynTask. The task copies the bytes into PHOTO_PATH off the UI thread. Back on
 * the UI thread, it returns the file path and closes the screen, or shows a failure toast.
 */
package com.qualazo.iteacherphone;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.common.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * 图片库：网页列出服务器上的图片，点一张时网页调 js2java.selectImage(图片地址)；图片下载到 PHOTO_PATH 后
 * 返回其路径 file。
 */
public class LibraryActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_library);
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("图片库");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);

		WebView wv = findViewById(R.id.webView1);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.addJavascriptInterface(this, "js2java");
		BaseApplication myApp = (BaseApplication) getApplication();
		// Requires a signed-in user, because getUserInfo() is dereferenced for the id in the
		// query.
		wv.loadUrl("https://www.service.example/mobile/imagelib.jsp?userid=" + myApp.getUserInfo().getUserId());
	}

	@JavascriptInterface
	public void selectImage(String url) {
		try {
			URL u = new URL(url);
			// A malformed URL throws and is dropped in the catch, as is any other scheme such as
			// file:.
			if (!"http".equalsIgnoreCase(u.getProtocol()) && !"https".equalsIgnoreCase(u.getProtocol())) {
				return;
			}
		} catch (Exception e) {
			return;
		}
		new DownloadAsynTask().execute(url);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	class DownloadAsynTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			String url = params[0];
			// Keeps only the source extension and prefixes the current milliseconds. For example,
			// .../a.jpg becomes <millis>.jpg, and a last segment without a dot gets .png.
			String name = url.substring(url.lastIndexOf('/') + 1);
			File file = new File(Constants.PHOTO_PATH, System.currentTimeMillis() + (name.contains(".") ? name.substring(name.lastIndexOf('.')) : ".png"));
			try {
				InputStream in = new URL(url).openStream();
				OutputStream out = new FileOutputStream(file);
				byte[] b = new byte[8192];
				// Copies in 8 KB chunks until read returns -1 at the end of the stream.
				for (int n; (n = in.read(b)) > 0;) {
					out.write(b, 0, n);
				}
				out.close();
				in.close();
				return file.getPath();
			} catch (Exception e) {
				// Removes any partly written file; null tells onPostExecute that the download
				// failed.
				file.delete();
				return null;
			}
		}

		@Override
		protected void onPostExecute(String path) {
			if (path == null) {
				Toast.makeText(LibraryActivity.this, "下载图片失败!", Toast.LENGTH_SHORT).show();
			} else {
				// The caller reads the saved path from the file extra.
				setResult(RESULT_OK, new Intent().putExtra("file", path));
				finish();
			}
		}
	}
}
