/*
 * Keeps an SQLite table that maps absolute upload file paths to server source ids so that an
 * interrupted upload can be resumed. Each method opens the database, runs one statement and closes
 * it again.
 */
package com.qualazo.iteacherphone.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * 断点续传日志：上传文件路径与服务器返回的 sourceid 的对应关系（表 uploadlog）。
 */
public class UploadLogService {
	private DBOpenHelper dbOpenHelper;

	public UploadLogService(Context ctx) {
		this.dbOpenHelper = new DBOpenHelper(ctx);
	}

	// 取文件上次上传时绑定的 sourceid，没有则返回 null
	public String getBindId(File uploadFile) {
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select sourceid from uploadlog where uploadfilepath=?",
				new String[]{uploadFile.getAbsolutePath()});
		// Only the first matching row is read. A path that was never saved gives null.
		String sourceid = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		db.close();
		return sourceid;
	}

	public void save(String sourceid, File uploadFile) {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		// Each call inserts a new row and does not replace an existing one.
		db.execSQL("insert into uploadlog(uploadfilepath, sourceid) values(?,?)",
				new Object[]{uploadFile.getAbsolutePath(), sourceid});
		db.close();
	}

	public void delete(String sourceid) {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		// This removes every row that carries the given source id, whatever its file path.
		db.execSQL("delete from uploadlog where sourceid=?", new Object[]{sourceid});
		db.close();
	}
}
