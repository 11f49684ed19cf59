/*
 * Defines the schema of the SQLite file iteacher.db, which the service classes reach through their
 * own instances of this helper: five tables plus unique indexes on custom_folder.folder_id and on
 * sdb_id in both video tables. SQLiteOpenHelper calls onCreate when the file is first opened
 * without a schema, and onUpgrade when the stored version is below DATABASE_VERSION. An upgrade
 * drops everything and rebuilds it, so all local data is lost on any version bump.
 */
package com.qualazo.iteacherphone.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBOpenHelper extends SQLiteOpenHelper {
	 
    /**
     * 数据库名
     */
    private static final String DATABASE_NAME = "iteacher.db";
 
    /**
     * 数据库版本号
     */
    private static final int DATABASE_VERSION = 9;
 
    /**
     * 构造方法
     */
    public DBOpenHelper(Context context) {
        // The version passed here is stored in the database file. Raising it makes the next open
        // run onUpgrade.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
 
    /**
     * 创建数据表
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
    	// Under SQLite's affinity rules, "long" columns get NUMERIC affinity and varchar columns
    	// get TEXT affinity. Declared lengths such as 64 are not enforced. folder_id is the
    	// folder's own id, kept apart from the local autoincrement _id.
    	String sql = "CREATE TABLE custom_folder" + 
    			"(" + 
    			"_id integer primary key autoincrement, " + 
    			"folder_id long, " + 
    			"folder_name varchar(64), " +
    			"catalog_code varchar(32), " + 
    			"user_id long default 0, " + 
    			"sync_timestamp long default 0" +
    			")";
        db.execSQL(sql);
        
        // sdb_id defaults to NULL here. A SQLite unique index treats NULLs as distinct, so many
        // rows may share a NULL sdb_id.
        sql = "CREATE TABLE record_video" + 
    			"(" + 
    			"_id integer primary key autoincrement, " + 
    			"remote_url varchar(128), " + 
    			"filename varchar(32), " + 
    			"thumb varchar(32), " + 
    			"thumb_url varchar(128), " + 
    			"title varchar(64), " + 
    			"description varchar(256), " + 
    			"duration long, " + 
    			"filesize long, " + 
    			"sdb_id long default null, " + 
    			"like_count int, " + 
    			"play_count int, " + 
    			"is_upload int, " + 
    			"create_time long, " + 
    			"user_id long, " + 
    			"is_private int, " + 
    			"share_count int, " + 
    			"need_reupload int, " + 
    			"catalog_code varchar(32) default '000000', " + 
    			"custom_folder_id long default 0, " +
    			"sync_timestamp long default 0" +
    			")";
        db.execSQL(sql);
        
        // Unlike record_video, this table has no is_upload or need_reupload columns;
        // FavVideoService fills those VideoInfo fields with fixed values.
        sql = "CREATE TABLE fav_video" + 
    			"(" + 
    			"_id integer primary key autoincrement, " + 
    			"remote_url varchar(128), " + 
    			"thumb_url varchar(128), " + 
    			"title varchar(64), " + 
    			"description varchar(256), " + 
    			"duration long, " + 
    			"filesize long, " + 
    			"sdb_id long, " + 
    			"like_count int, " + 
    			"play_count int, " + 
    			"create_time long, " + 
    			"user_id long, " + 
    			"is_private int, " + 
    			"share_count int, " + 
    			"user_head varchar(128), " + 
    			"user_nickname varchar(32), " +
    			"insert_time long, " +
    			"catalog_code varchar(32) default '000000', " + 
    			"sync_timestamp long default 0" +
    			")";
        db.execSQL(sql);
        
        sql = "CREATE TABLE uploadlog " +
				"(" +
				"_id integer primary key autoincrement, " +
				"uploadfilepath varchar(100), " +
				"sourceid varchar(10))";
		db.execSQL(sql);
		
		// key_string has no unique index. SearchHistoryService keeps one row per keyword by
		// looking it up before inserting.
		sql = "CREATE TABLE search_history(_id integer primary key autoincrement, key_string varchar(32), create_time long)";
		db.execSQL(sql);
		
		// The indexes are created after the tables they cover. REPLACE in
		// CustomFolderService.syncFolders needs unique_index_folder to overwrite rather than
		// duplicate folders.
		sql = "CREATE UNIQUE INDEX unique_index_folder ON custom_folder (folder_id)";
		db.execSQL(sql);
		sql = "CREATE UNIQUE INDEX unique_index_record ON record_video (sdb_id)";
		db.execSQL(sql);
		sql = "CREATE UNIQUE INDEX unique_index_fav ON fav_video (sdb_id)";
		db.execSQL(sql);
    }
 
    /**
     * 数据库版本升级
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// IF EXISTS lets the same drop sequence run from any older version, whichever objects it
    	// had. oldVersion is not consulted, so every table is cleared.
    	db.execSQL("DROP INDEX IF EXISTS unique_index_folder");
    	db.execSQL("DROP INDEX IF EXISTS unique_index_fav");
    	db.execSQL("DROP INDEX IF EXISTS unique_index_record");
    	db.execSQL("DROP TABLE IF EXISTS custom_folder");
    	db.execSQL("DROP TABLE IF EXISTS uploadlog");
    	db.execSQL("DROP TABLE IF EXISTS record_video");
    	db.execSQL("DROP TABLE IF EXISTS fav_video");
    	db.execSQL("DROP TABLE IF EXISTS search_history");
        // 创建新版数据表
        onCreate(db);
	}
}
