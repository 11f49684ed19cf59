/*
 * Full-screen image viewer. It reads an image URL and an optional fallback URL from the intent
 * extras, then downloads and decodes the image on a background AsyncTask and puts the bitmap into
 * the ExtImageView. On the first layout the view is given the usable screen size, which is the
 * display height minus the status bar height.
 */
package com.qualazo.iteacherphone;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;

import com.qualazo.iteacherphone.components.ExtImageView;

import java.io.InputStream;
import java.net.URL;

public class ImageActivity extends Activity {

	private String mImageUrl;
	private String mDefaultUrl;
	private ExtImageView dragImageView;// 自定义控件
	private int window_width, window_height;// 窗口宽度和高度
	private int state_height;// 状态栏的高度
	private ViewTreeObserver viewTreeObserver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		setContentView(R.layout.activity_image);

		WindowManager manager = getWindowManager();
		// The display size is read before layout; only the height minus the status bar is passed
		// on later.
		window_width = manager.getDefaultDisplay().getWidth();
		window_height = manager.getDefaultDisplay().getHeight();

		dragImageView = findViewById(R.id.div_main);

		Bundle bundle = getIntent().getExtras();
		// The launching intent must carry extras with "imageUrl"; "defaultUrl" is optional.
		mImageUrl = bundle.getString("imageUrl");
		if (bundle.containsKey("defaultUrl")) {
			mDefaultUrl = bundle.getString("defaultUrl");
		}

		dragImageView.setmActivity(this);

		viewTreeObserver = dragImageView.getViewTreeObserver();
		viewTreeObserver.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// state_height starts at 0, so sizes are sent on the first layout that reports a
				// nonzero frame top. If the top stays 0, this runs again on each layout. Example:
				// a display height of 1920 and a top of 72 give a screen height of 1848.
				if (state_height == 0) {
					// 获取状况栏高度
					Rect frame = new Rect();
					getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
					state_height = frame.top;
					dragImageView.setScreen_H(window_height - state_height);
					dragImageView.setScreen_W(window_width);
				}
			}
		});

		DownLoadImage downLoadImage = new DownLoadImage();
		downLoadImage.execute();

	}

	private class DownLoadImage extends AsyncTask<Void, Integer, Bitmap> {

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap tmpBitmap = null;
			try {
				URL url = new URL(mImageUrl);
				InputStream is = url.openStream();
				tmpBitmap = BitmapFactory.decodeStream(is);
				is.close();

			} catch (Exception e) {
				// Any exception on the main URL, such as a malformed URL or a network error,
				// triggers one attempt with the fallback. If decodeStream returns null without
				// throwing, the fallback is not tried.
				if (mDefaultUrl!=null){
					try {
						URL url = new URL(mDefaultUrl);
						InputStream is = url.openStream();
						tmpBitmap = BitmapFactory.decodeStream(is);
						is.close();
					} catch (Exception e1) {
						e1.printStackTrace();
						
					}
				}else{
					e.printStackTrace();
				}
				
			}
			return tmpBitmap;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);

		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// A null bitmap leaves the view unchanged.
			if (result != null) {
				dragImageView.setImageBitmap(result);
			}
		}
	}
}
