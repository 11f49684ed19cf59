/*
 * Stores user-defined folders in the custom_folder table and maps each row to a CustomFolderInfo.
 * Every method gets a database from its own DBOpenHelper, runs its statements, then closes the
 * cursor and the database before returning, so nothing stays open between calls. addFolder calls
 * findById twice: first to skip a folder_id that is already stored, then to read back the row it
 * just inserted. syncFolders writes a whole server list under one timestamp and then deletes that
 * user's rows which do not carry it.
 */
package com.qualazo.iteacherphone.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.qualazo.iteacherphone.model.bean.CustomFolderInfo;

import java.util.ArrayList;
import java.util.List;

public class CustomFolderService {
	
	/**
	 * Table Name
	 * */
	private static final String TABLE_NAME = "custom_folder";
	
	/**
	 * db handler
	 * */
	private DBOpenHelper dbOpenHelper;
	
	private Context mCtx = null;
	
	public CustomFolderService(Context ctx) {
		this.dbOpenHelper = new DBOpenHelper(ctx);
		this.mCtx = ctx;
	}
	
	/**
	 * Returns null when no row has this folder_id. The unique index on folder_id allows at most
	 * one match, and the id is copied from the argument rather than read from the cursor.
	 */
	public CustomFolderInfo findById(long folderId) {
		SQLiteDatabase db = this.dbOpenHelper.getReadableDatabase();
		String sql = "select * from " + TABLE_NAME + " where folder_id=" + String.valueOf(folderId);
		Cursor cursor = db.rawQuery(sql, null);
		CustomFolderInfo cfi = null;
		if(cursor.moveToFirst()) {
			cfi = new CustomFolderInfo();
			cfi.setFolderId(folderId);
			cfi.setFolderName(cursor.getString(cursor.getColumnIndex("folder_name")));
			cfi.setCatalogCode(cursor.getString(cursor.getColumnIndex("catalog_code")));
		}
		cursor.close();
		db.close();
		return cfi;
	}
	
	public List<CustomFolderInfo> findAll(long userId) {
		List<CustomFolderInfo> list = new ArrayList<CustomFolderInfo>();
		SQLiteDatabase db = this.dbOpenHelper.getReadableDatabase();
		Cursor cursor;
		// A userId of 0 turns off the filter, so folders of every user are returned.
		if(userId != 0) {
			String sql = "select * from " + TABLE_NAME + " where user_id=" + String.valueOf(userId);
			cursor = db.rawQuery(sql, null);
		}else {
			String sql = "select * from " + TABLE_NAME;
			cursor = db.rawQuery(sql, null);
		}
		// On an empty result moveToFirst fails and isAfterLast is already true, so the loop is
		// skipped and an empty list is returned.
		cursor.moveToFirst();
		while(!cursor.isAfterLast())
		{
			CustomFolderInfo cfi = new CustomFolderInfo();
			cfi.setFolderId(cursor.getLong(cursor.getColumnIndex("folder_id")));
			cfi.setFolderName(cursor.getString(cursor.getColumnIndex("folder_name")));
			cfi.setCatalogCode(cursor.getString(cursor.getColumnIndex("catalog_code")));
			list.add(cfi);
			cursor.moveToNext();
		}	
		cursor.close();
		db.close();
		return list;
	}
	
	public List<CustomFolderInfo> findByCatalog(long userId, String catalogCode) {
		List<CustomFolderInfo> list = new ArrayList<CustomFolderInfo>();
		SQLiteDatabase db = this.dbOpenHelper.getReadableDatabase();
		Cursor cursor;
		if(userId != 0) {
			String sql = "select * from " + TABLE_NAME + " where user_id=" + String.valueOf(userId) + 
					" and catalog_code=?";
			// String.valueOf on a null catalogCode yields the text "null", so a null argument
			// matches rows whose code is that literal text, not rows holding SQL NULL.
			cursor = db.rawQuery(sql, new String[]{String.valueOf(catalogCode)});
		}else {
			String sql = "select * from " + TABLE_NAME + " where catalog_code=?";
			cursor = db.rawQuery(sql, new String[]{String.valueOf(catalogCode)});
		}
		cursor.moveToFirst();
		while(!cursor.isAfterLast())
		{
			CustomFolderInfo cfi = new CustomFolderInfo();
			cfi.setFolderId(cursor.getLong(cursor.getColumnIndex("folder_id")));
			cfi.setFolderName(cursor.getString(cursor.getColumnIndex("folder_name")));
			cfi.setCatalogCode(cursor.getString(cursor.getColumnIndex("catalog_code")));
			list.add(cfi);
			cursor.moveToNext();
		}	
		cursor.close();
		db.close();
		return list;
	}
	
	/**
	 * An existing folder_id is returned as stored, and differing name, catalog or user arguments
	 * are ignored. Otherwise the row is inserted with sync_timestamp set to now and then re-read,
	 * so the result reflects what the table holds.
	 */
	public CustomFolderInfo addFolder(long userId, 
			long folderId, String folderName, String catalogCode) {
		
		CustomFolderInfo cfi = this.findById(folderId);
		if(cfi == null) {
			SQLiteDatabase db = this.dbOpenHelper.getWritableDatabase();
			String sql = "insert into " + TABLE_NAME + 
					"(folder_id, folder_name, catalog_code, user_id, sync_timestamp) values(?,?,?,?,?)";
	        db.execSQL(sql, new Object[]{folderId, folderName, catalogCode, userId, System.currentTimeMillis()});  
	        db.close();
	        
	        cfi = this.findById(folderId);
		}
		return cfi;
	}
	
	public void delFolder(long folderId) {
		SQLiteDatabase db = this.dbOpenHelper.getWritableDatabase();
		String sql = "delete from " + TABLE_NAME + " where folder_id=?";
        // Deleting an absent folder_id changes nothing and raises no error.
        db.execSQL(sql, new Object[]{folderId});
        db.close();
	}
	
	public void renameFolder(long folderId, String newName) {
		SQLiteDatabase db = this.dbOpenHelper.getWritableDatabase();
		String sql = "update " + TABLE_NAME + " set folder_name=?, sync_timestamp=? where folder_id=?";
        // The rename also refreshes sync_timestamp to the current time.
        db.execSQL(sql, new Object[]{newName, System.currentTimeMillis(), folderId});
        db.close();
	}
	
	/**
	 * 同步文件夹信息到本地数据库
	 * 
	 * @param userId 用户ID
	 * @param list 文件夹列表
	 */
	public void syncFolders(long userId, List<CustomFolderInfo> list) {
		// One timestamp marks every row of this batch. Example: user 3 has folders 5, 7 and 9
		// stored and the list holds 5 and 7; both are rewritten with timestamp T, and 9 is deleted
		// because its timestamp is not T.
		long timestamp = System.currentTimeMillis();
		SQLiteDatabase db = this.dbOpenHelper.getWritableDatabase();
		// REPLACE depends on unique_index_folder: a row with the same folder_id is removed and
		// inserted again, taking a new _id and moving to this userId even if another user owned
		// it.
		String sql = "replace into " + TABLE_NAME + " (folder_id, folder_name, catalog_code, user_id, sync_timestamp) values (?,?,?,?,?)";
		CustomFolderInfo cfi;
		for(int i=0; i<list.size(); i++) {
			cfi = list.get(i);
			db.execSQL(sql, new Object[]{cfi.getFolderId(), cfi.getFolderName(), cfi.getCatalogCode(), userId, timestamp});
		}
		// Only this user's rows are pruned. An empty list therefore removes all of that user's
		// folders, and other users' rows are untouched.
		String deleteSql = "delete from " + TABLE_NAME + " where user_id=? and sync_timestamp<>?";
		db.execSQL(deleteSql, new Object[]{userId, timestamp});
		db.close();
	}
}
