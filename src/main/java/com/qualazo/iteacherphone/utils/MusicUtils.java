/*
 * Loads album art from the media store as a Bitmap, first by album id and optionally by song id,
 * turning every failure into null.
 */
package com.qualazo.iteacherphone.utils;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.InputStream;

public class MusicUtils {

	private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

	/**
	 * 专辑封面（媒体库按专辑 ID 给出）；allowDefault 时专辑没有封面就取歌曲自带的封面。都没有返回 null。
	 */
	public static Bitmap getArtwork(Context context, long songId, long albumId, boolean allowDefault) {
		// A negative albumId skips the album lookup, and a negative songId skips the fallback to
		// the per-song albumart entry under that song's media Uri.
		Bitmap bm = albumId < 0 ? null : decode(context, ContentUris.withAppendedId(ALBUM_ART_URI, albumId));
		if (bm == null && allowDefault && songId >= 0) {
			bm = decode(context, Uri.parse("content://media/external/audio/media/" + songId + "/albumart"));
		}
		return bm;
	}

	private static Bitmap decode(Context context, Uri uri) {
		try {
			InputStream is = context.getContentResolver().openInputStream(uri);
			try {
				return BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}
		} catch (Exception e) {
			// 没有封面
			return null;
		}
	}
}
