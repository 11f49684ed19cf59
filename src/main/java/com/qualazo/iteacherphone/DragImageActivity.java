/*
 * Lets the user position an image over a background and returns where it was placed. The
 * background is the static RecordActivity.slateBitmapFull when it is set. The movable image is
 * loaded from the "dest" extra into DragImageView. OK returns that view's last x and y and its
 * capture width and height as extras, and cancel returns RESULT_CANCELED.
 */
package com.qualazo.iteacherphone;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.qualazo.iteacherphone.components.DragImageView;

public class DragImageActivity extends AppCompatActivity {

	private ImageView mIvBackground; // 背景图
	private DragImageView mDragImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_drag_image);

		ViewGroup root = findViewById(R.id.root);
		Bundle bundle = getIntent().getExtras();

		// 背景图
		mIvBackground = findViewById(R.id.background_image);
		// When no background is set, the image view keeps whatever the layout gives it.
		if (RecordActivity.slateBitmapFull != null) {
			Bitmap bgBitmap = RecordActivity.slateBitmapFull;
			mIvBackground.setImageBitmap(bgBitmap);
		}

		mDragImageView = findViewById(R.id.dragImage);
		String destFile = getIntent().getExtras().getString("dest");
		mDragImageView.setImageSrc(destFile);

		Button btnOK = findViewById(R.id.paster_ok);
		Button btnCancel = findViewById(R.id.paster_cancel);

		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Read when OK is tapped, so the values reflect the final drag.
				intent.putExtra("x", mDragImageView.getLastX());
				intent.putExtra("y", mDragImageView.getLastY());
				intent.putExtra("width", mDragImageView.getCaptureWidth());
				intent.putExtra("height", mDragImageView.getCaptureHeight());
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		return true;
	}

	protected void onDestroy() {
		super.onDestroy();
	}

}
