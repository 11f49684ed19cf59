/*
 * Collects images with per-image captions, an optional background track and a title into the
 * shared Images2VideoData singleton, then starts BuildingActivity and closes itself. Images come
 * from the system gallery picker and music from MusicListActivity, both through onActivityResult.
 * The grid adapter reads straight from the singleton, so every change there is followed by
 * notifyDataSetChanged.
 */
package com.qualazo.iteacherphone.images2video.pick;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.images2video.BuildingActivity;
import com.qualazo.iteacherphone.images2video.Images2VideoData;
import com.qualazo.iteacherphone.model.bean.MusicInfo;
import com.qualazo.iteacherphone.utils.ImageUtil;
import com.qualazo.iteacherphone.videoEditor.MusicListActivity;

import java.io.File;
import java.io.IOException;

/**
 * 图片生成视频的准备：添加图片（点一张图片给它配一行字幕）、选背景音乐、写标题，然后交给 BuildingActivity
 * 生成（带着调用者给的 catalogCode、customFolderId）。所选内容放在 Images2VideoData 里。
 */
public class StepsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
	/**
	 * These request codes tell the two picker results apart in onActivityResult.
	 */
	private static final int PICK_IMAGE = 101;
	private static final int PICK_MUSIC = 102;

	private Images2VideoData mData;
	private ImagesAdapter mAdapter;
	private EditText mEtTitle;
	private Button mBtnMusic;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_steps);
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("图片生成视频");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);

		// The same data object is read later by BuildingActivity.
		mData = Images2VideoData.getInstance();
		// Data is cleared only on a fresh start, so a restored activity keeps the images it had
		// already picked.
		if (savedInstanceState == null) {
			mData.clear();
		}
		mAdapter = new ImagesAdapter();
		GridView gv = findViewById(R.id.gvImages);
		gv.setAdapter(mAdapter);
		gv.setOnItemClickListener(this);
		mEtTitle = findViewById(R.id.etTitle);
		mBtnMusic = findViewById(R.id.btnMusic);
		mBtnMusic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(StepsActivity.this, MusicListActivity.class), PICK_MUSIC);
			}
		});
		findViewById(R.id.btnAddImage).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_IMAGE);
			}
		});
		findViewById(R.id.btnBuild).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				build();
			}
		});
	}

	private void build() {
		// Building needs at least one image. Music and title are optional.
		if (mData.getGalleryList().isEmpty()) {
			Toast.makeText(this, "请先添加图片!", Toast.LENGTH_SHORT).show();
			return;
		}
		// The title is copied from the text box only at build time.
		mData.setTitle(mEtTitle.getText().toString());
		Intent intent = new Intent(this, BuildingActivity.class);
		// The caller's extras are passed through unchanged to the builder.
		intent.putExtras(getIntent().getExtras());
		startActivity(intent);
		// Finishing here means Back from the builder does not return to this screen.
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick leaves the data unchanged.
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == PICK_IMAGE) {
			// The content URI from the gallery is turned into a file path, and that file must
			// exist before it is accepted.
			String path = ImageUtil.getImagePathFromUri(this, data.getData());
			if (path == null || !new File(path).exists()) {
				Toast.makeText(this, "图片文件不存在!", Toast.LENGTH_SHORT).show();
				return;
			}
			CustomGallery item = new CustomGallery();
			item.setFilePath(path);
			// The pick time is recorded on the item.
			item.setTimestamp(System.currentTimeMillis());
			mData.addImage(item);
			mAdapter.notifyDataSetChanged();
		} else if (requestCode == PICK_MUSIC) {
			MusicInfo music = new MusicInfo();
			// The track path comes from the "path" extra, and its file name is used as the display
			// name.
			music.setMusicPath(data.getStringExtra("path"));
			music.setMusicName(new File(music.getMusicPath()).getName());
			mData.setMusicInfo(music);
			mBtnMusic.setText("背景音乐：" + music.getMusicName());
		}
	}

	/** 给图片配字幕 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// In a plain GridView the click position is the index into the gallery list.
		final CustomGallery item = mData.getGalleryList().get(position);
		final EditText et = new EditText(this);
		// The dialog is pre-filled with the current caption so that it can be edited.
		et.setText(item.getText());
		new AlertDialog.Builder(this).setTitle("图片字幕").setView(et)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						item.setText(et.getText().toString());
						// The grid is refreshed so that the new caption appears under its image.
						mAdapter.notifyDataSetChanged();
					}
				}).setNegativeButton("取消", null).show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	private class ImagesAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mData.getGalleryList().size();
		}

		@Override
		public Object getItem(int position) {
			return mData.getGalleryList().get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions serve as ids, so ids change when the list order changes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled cells are reused, and both the image and the text are set again for each
			// position.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.steps_image_item, parent, false);
			}
			CustomGallery item = mData.getGalleryList().get(position);
			try {
				((ImageView) convertView.findViewById(R.id.ivImage))
						.setImageBitmap(ImageUtil.getThumbnail(StepsActivity.this, Uri.fromFile(new File(item.getFilePath())), 160, 120));
			} catch (IOException e) {
				e.printStackTrace();
			}
			((TextView) convertView.findViewById(R.id.tvText)).setText(item.getText());
			return convertView;
		}
	}
}
