/*
 * Keeps search keywords in search_history with the time each was last used. save refreshes the
 * time of a keyword already present or inserts a new row, which keeps one row per keyword when
 * every write goes through it. findSearchHistory returns keywords newest first, and deleteAll
 * clears the table.
 */
package com.qualazo.iteacherphone.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class SearchHistoryService {
	/**
	 * db handler
	 * */
	private DBOpenHelper dbOpenHelper;

	public SearchHistoryService(Context ctx) {
		this.dbOpenHelper = new DBOpenHelper(ctx);
	}
	
	/**
	 * Returns true when the keyword already existed. The match uses = and is therefore exact and
	 * case-sensitive.
	 */
	public boolean save(String key_string) {
		boolean bFound = false;
		SQLiteDatabase db = this.dbOpenHelper.getWritableDatabase();
		Cursor cursor = db.rawQuery("select * from search_history where key_string=?", new String[]{key_string});
		if(cursor.moveToFirst()) {
			bFound = true;
			cursor.close();
			db.execSQL("update search_history set create_time=? where key_string=?", 
					new Object[]{System.currentTimeMillis(), key_string});
		}else {
			cursor.close();
			db.execSQL("insert into search_history(key_string, create_time) values(?,?)", 
					new Object[]{key_string, System.currentTimeMillis()});
		}
		db.close();
		return bFound;
	}
	
	public List<String> findSearchHistory(int maxRows) {
		List<String> ll = new ArrayList<String>();
		SQLiteDatabase db = this.dbOpenHelper.getReadableDatabase();
		String sql = "select * from search_history order by create_time desc";
		// A maxRows of 0 or less returns the whole history.
		if(maxRows > 0) {
			sql += (" limit " + maxRows);
		}
		Cursor cursor = db.rawQuery(sql, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String keyString = cursor.getString(cursor.getColumnIndex("key_string"));
			ll.add(keyString);
			cursor.moveToNext();
		}
		cursor.close();
		db.close();
		return ll;
	}
	
	public void deleteAll() {
		SQLiteDatabase db = this.dbOpenHelper.getReadableDatabase();
		// A null where clause deletes every row.
		db.delete("search_history", null, null);
		db.close();
	}
}
