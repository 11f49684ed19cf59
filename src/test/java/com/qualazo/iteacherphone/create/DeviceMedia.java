package com.qualazo.iteacherphone.create;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in (in tests) for the device's media store, which Robolectric lacks: the scan that a camera
 * Intent's output file goes through answers the file itself, and the audio table holds the songs a
 * test puts there (as MusicListActivity reads them).
 */
public class DeviceMedia extends ContentProvider {
	static final List<Object[]> songs = new ArrayList<Object[]>();

	/** A song on the device: id, title, artist, album id, duration (ms), path. */
	static void addSong(String title, String artist, long ms, String path) {
		songs.add(new Object[] {songs.size() + 1L, title, artist, 0L, ms, path});
	}

	@Override
	public boolean onCreate() {
		songs.clear();
		return true;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle b = new Bundle();
		b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
		return b;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		MatrixCursor c = new MatrixCursor(projection);
		if (uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)) {
			for (Object[] s : songs) {
				c.addRow(s);
			}
		}
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
