/*
 * Lists music from the external media store in title order, builds a MusicInfo per row and shows
 * them through MusicAdapter. Tapping a row returns its file path in the result extra path, while
 * the up button finishes without setting a result, which leaves RESULT_CANCELED for the caller.
 */
package com.qualazo.iteacherphone.videoEditor;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.adapter.MusicAdapter;
import com.qualazo.iteacherphone.model.bean.MusicInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 本机媒体库里的音乐，点一首即选中，返回它的文件路径 path。
 */
public class MusicListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
	private List<MusicInfo> mList = new ArrayList<MusicInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_music_list);
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("选择背景音乐");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);

		// Column indexes 0 to 5 below follow this projection's order; the selection keeps only
		// rows flagged as music.
		Cursor c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
						MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATA },
				MediaStore.Audio.Media.IS_MUSIC + "!=0", null, MediaStore.Audio.Media.TITLE);
		// A null cursor leaves the list empty, and the tvEmpty view is shown instead.
		while (c != null && c.moveToNext()) {
			MusicInfo m = new MusicInfo();
			// One-based position in the sorted list.
			m.setMusicIndex(mList.size() + 1);
			m.setMusicId(c.getLong(0));
			m.setMusicName(c.getString(1));
			// Null artists are shown as <unknown>.
			m.setMusicSinger(c.getString(2) == null ? "<unknown>" : c.getString(2));
			m.setAlubmId(c.getLong(3));
			m.setDuration(c.getLong(4));
			m.setMusicPath(c.getString(5));
			mList.add(m);
		}
		if (c != null) {
			c.close();
		}
		ListView lv = findViewById(R.id.listView1);
		lv.setAdapter(new MusicAdapter(this, mList));
		lv.setOnItemClickListener(this);
		lv.setEmptyView(findViewById(R.id.tvEmpty));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes mList directly because the adapter is built on the same list in the
		// same order.
		setResult(RESULT_OK, new Intent().putExtra("path", mList.get(position).getMusicPath()));
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
