/*
 * Stores favourite videos in fav_video, keyed by the server-side sdb_id, and reads them back as
 * per-catalog counts or as pages of VideoInfo. syncRecord upserts by first checking for the sdb_id
 * and then inserting or updating; isFav and delete use the same key. findFolderList and
 * findByCatalogCode append to a list the caller passes in without clearing it. Each method opens
 * its own database and closes it before returning.
 */
package com.qualazo.iteacherphone.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.qualazo.iteacherphone.model.bean.VideoFolderInfo;
import com.qualazo.iteacherphone.model.bean.VideoInfo;

import java.util.List;

public class FavVideoService {
	
	/**
	 * Table Name
	 * */
	private static final String TABLE_NAME = "fav_video";
	
	/**
	 * db handler
	 * */
	private DBOpenHelper dbOpenHelper;
	
	private Context mCtx = null;
	
	public FavVideoService(Context ctx) {
		this.dbOpenHelper = new DBOpenHelper(ctx);
		this.mCtx = ctx;
	}
	
	/**
	 * Adds one VideoFolderInfo per distinct catalog_code, in ascending code order, with the count
	 * of rows under that code. A table with codes A, A and B yields A=2 and B=1. An empty table
	 * adds nothing.
	 */
	public void findFolderList(List<VideoFolderInfo> list) {
		SQLiteDatabase db = this.dbOpenHelper.getReadableDatabase();
		String sql = "select catalog_code, count(_id) as sub_count from " + TABLE_NAME + 
				" group by catalog_code order by catalog_code";
		Cursor cursor = db.rawQuery(sql, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			VideoFolderInfo item = new VideoFolderInfo();
			item.setCatalogCode(cursor.getString(cursor.getColumnIndex("catalog_code")));
			item.setCount(cursor.getInt(cursor.getColumnIndex("sub_count")));
			list.add(item);
			cursor.moveToNext();
		}
		cursor.close();
		db.close();
	}
	
	/**
	 * Returns true when a new row was inserted and false when an existing row was updated.
	 * timestamp goes into create_time and lastDate into insert_time. The update leaves duration,
	 * filesize and create_time as they were first inserted.
	 */
	public boolean syncRecord(long sdbId, 
			String remoteUrl, 
			String title, 
			String descr, 
			String thumbUrl, 
			int playCount, 
			int likeCount, 
			String catalogCode,
			long userId,
			long duration,
			long filesize,
			long timestamp,
			boolean isPrivate,
			int shareCount,
			String userHead,
			String userNickname,
			long lastDate) {
		boolean isNew = false;
		SQLiteDatabase db = this.dbOpenHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from " + TABLE_NAME + " where sdb_id=" + String.valueOf(sdbId), null);
		// The boolean is stored as the integer 1 or 0; findByCatalogCode maps any non-zero value
		// back to true.
		int is_private = 0;
		if(isPrivate) {
			is_private = 1;
		}
		// A fresh cursor is positioned before the first row, so isAfterLast is true only when the
		// query found no row. The cursor is closed before the write runs.
		if(cursor.isAfterLast()) {
			cursor.close();
			String sql = "insert into " + TABLE_NAME + 
					"(sdb_id,title,description,thumb_url,remote_url,duration,filesize,like_count,play_count,catalog_code,create_time,user_id,is_private,share_count,user_head,user_nickname,insert_time) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			db.execSQL(sql, new Object[]{sdbId, title, descr, thumbUrl, remoteUrl, duration, filesize, likeCount, playCount, catalogCode, timestamp, userId, is_private,shareCount,userHead,userNickname,lastDate});
			isNew = true;
		}else {
			cursor.close();
			String sql = "update " + TABLE_NAME + " set remote_url=?,title=?,description=?,thumb_url=?, play_count=?,like_count=?,catalog_code=?,user_id=?,is_private=?,share_count=?,user_head=?,user_nickname=?,insert_time=? where sdb_id=?";
			db.execSQL(sql, new Object[]{remoteUrl, title, descr, thumbUrl, playCount, likeCount, catalogCode, userId, is_private,shareCount,userHead,userNickname, lastDate, sdbId});
		}
		
		db.close();
		return isNew;
	}
	
	public void delete(long sdbId) {
		SQLiteDatabase db = this.dbOpenHelper.getWritableDatabase();
		String sql = "delete from " + TABLE_NAME + " where sdb_id=?";
        db.execSQL(sql, new Object[]{sdbId});
        db.close();
	}
	
	/**
	 * Uses the same empty-cursor test as syncRecord: any row with this sdb_id means the video is a
	 * favourite.
	 */
	public boolean isFav(long sdbId) {
		boolean bFav = false;
		
		SQLiteDatabase db = this.dbOpenHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from " + TABLE_NAME + " where sdb_id=" + String.valueOf(sdbId), null);
		if(cursor.isAfterLast()) {
			bFav = false;
		}else {
			bFav = true;
		}
		cursor.close();
		
		db.close();
		
		return bFav;
	}
	
	public int getRecordCount() {
		SQLiteDatabase db = this.dbOpenHelper.getReadableDatabase();
		String sql = "select count(_id) as total_count from " + TABLE_NAME;
		Cursor cursor = db.rawQuery(sql, null);
		// An aggregate count always returns one row, even on an empty table, so moveToFirst
		// succeeds and the result is 0 when nothing is stored.
		cursor.moveToFirst();
		int count = cursor.getInt(cursor.getColumnIndex("total_count"));
		cursor.close();
		db.close();
		
		return count;
	}
	
	/**
	 * Returns how many rows were appended. A non-empty keyword is trimmed and bound to three LIKE
	 * patterns without added wildcards, so it must match the whole title, description or nickname
	 * (ASCII case ignored) unless the caller includes % or _ itself.
	 */
	public int findByCatalogCode(List<VideoInfo> list, String catalogCode, int start, int maxRows, String keyString) {
		SQLiteDatabase db = this.dbOpenHelper.getReadableDatabase();
		int count = 0;
		String sql = "select * from " + TABLE_NAME + " where catalog_code=?";
		if(keyString != null && !keyString.equals("")) {
			keyString = keyString.trim();
			sql += " and ( title like ? or description like ? or user_nickname like ? )";
		}
		// Sorting on _id descending lists the most recently inserted rows first.
		sql += " order by _id desc";
		if(maxRows > 0) {
			// Paging applies only when maxRows is positive. For example, start 20 and maxRows 10
			// returns the 21st to 30th newest rows. With maxRows 0 or less every row is returned
			// and start is ignored.
			sql += (" limit " + maxRows + " offset " + start);
		}
		
		Cursor cursor;
		if(keyString != null && !keyString.equals("")) {
			cursor = db.rawQuery(sql, new String[]{catalogCode, keyString, keyString, keyString});
		}else {
			cursor = db.rawQuery(sql, new String[]{catalogCode});
		}
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			VideoInfo videoInfo = new VideoInfo();
			// This is the local row id, not the server id, which is set separately from sdb_id.
			videoInfo.setId(cursor.getInt(cursor.getColumnIndex("_id")));
			videoInfo.setCreateTime(cursor.getLong(cursor.getColumnIndex("create_time")));
			videoInfo.setDuration(cursor.getLong(cursor.getColumnIndex("duration")));
			videoInfo.setFilesize(cursor.getLong(cursor.getColumnIndex("filesize")));
			videoInfo.setTitle(cursor.getString(cursor.getColumnIndex("title")));
			videoInfo.setDescription(cursor.getString(cursor.getColumnIndex("description")));
			// Fixed values: fav_video has no columns for upload state.
			videoInfo.setIsUpload(true);
			videoInfo.setLikeCount(cursor.getInt(cursor.getColumnIndex("like_count")));
			videoInfo.setPlayCount(cursor.getInt(cursor.getColumnIndex("play_count")));
			videoInfo.setRemoteUrl(cursor.getString(cursor.getColumnIndex("remote_url")));
			videoInfo.setSdbId(cursor.getLong(cursor.getColumnIndex("sdb_id")));
			videoInfo.setThumbUrl(cursor.getString(cursor.getColumnIndex("thumb_url")));
			// Taken from the argument, which equals the column value because the query filters on
			// catalog_code equality.
			videoInfo.setCatalogCode(catalogCode);
			int is_private = cursor.getInt(cursor.getColumnIndex("is_private"));
			if(is_private == 0) {
				videoInfo.setIsPrivate(false);
			}else {
				videoInfo.setIsPrivate(true);
			}
			videoInfo.setUserId(cursor.getLong(cursor.getColumnIndex("user_id")));
			videoInfo.setShareCount(cursor.getInt(cursor.getColumnIndex("share_count")));
			videoInfo.setNeedReupload(false);
			videoInfo.setUserHead(cursor.getString(cursor.getColumnIndex("user_head")));
			videoInfo.setNickname(cursor.getString(cursor.getColumnIndex("user_nickname")));
			list.add(videoInfo);
			count++;
			cursor.moveToNext();
		}
		cursor.close();
		db.close();
		return count;
	}
}
