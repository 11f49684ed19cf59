/*
 * Stores and queries the record_video table that tracks recorded videos: rows for local files,
 * their upload state and the copies known from the server. Writers insert or update rows keyed by
 * _id, filename or sdb_id. Readers map cursor rows onto VideoInfo, MyWorkItem or VideoFolderInfo
 * objects appended to caller lists. Each public method takes a database from the shared helper and
 * closes it at its end. The sync methods match a server video first by sdb_id, then by the local
 * filename sourceId + ".mp4", and insert a server-only row otherwise.
 */
package com.qualazo.iteacherphone.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.qualazo.iteacherphone.model.bean.MyWorkItem;
import com.qualazo.iteacherphone.model.bean.VideoFolderInfo;
import com.qualazo.iteacherphone.model.bean.VideoInfo;

import java.util.List;

public class RecordVideoService {
    /**
     * Name of the table that every statement in this class reads or writes.
     */
    private static final String TABLE_NAME = "record_video";
    /**
     * Shared source of connections: each public method opens a readable or writable database from
     * it and closes that database before returning, so no connection is held between calls.
     */
    private DBOpenHelper dbOpenHelper;
    private Context mCtx;

    public RecordVideoService(Context context) {
        this.dbOpenHelper = new DBOpenHelper(context);
        this.mCtx = context;
    }

    /**
     * Returns the row for filename, inserting it only if findByFilename finds none, so two calls
     * with the same filename still leave one row. A new row starts with zero counts, not uploaded,
     * catalog '000000', public, no reupload flag and user 0.
     */
    public VideoInfo newCreate(String filename, String thumb, long duration, long filesize, long timestamp) {
        VideoInfo vInfo = findByFilename(filename);
        if (vInfo == null) {
            SQLiteDatabase db = this.dbOpenHelper.getWritableDatabase();
            db.execSQL("insert into record_video(filename, thumb, duration, filesize, create_time, like_count, play_count, is_upload, catalog_code, is_private, need_reupload, user_id) values(?,?,?,?,?,0,0,0,'000000',0,0,0)", new Object[]{filename, thumb, Long.valueOf(duration), Long.valueOf(filesize), Long.valueOf(timestamp)});
            db.close();
            // Read back after db.close() so that the returned object carries the _id SQLite
            // assigned to the new row.
            vInfo = findByFilename(filename);
        }
        return vInfo;
    }

    /**
     * Like newCreate, but the new row gets title, description, catalog, owner, privacy and custom
     * folder from the start. Columns left out of this insert, such as the counts, is_upload and
     * need_reupload, take whatever defaults the table defines. An existing row with the same
     * filename is returned unchanged, and the final findByFilename supplies the result in both
     * cases.
     */
    public VideoInfo newCreateEx(String filename, String thumb, long duration, long filesize, long timestamp, String catalogCode, String title, String description, long userId, boolean isPrivate, long customFolderId) {
        VideoInfo vInfo = findByFilename(filename);
        if (vInfo == null) {
            // Booleans are stored as the integers 1 or 0, the form every reader in this class
            // tests with == 0.
            int privateFlag;
            if (isPrivate) {
                privateFlag = 1;
            } else {
                privateFlag = 0;
            }
            SQLiteDatabase db = this.dbOpenHelper.getWritableDatabase();
            db.execSQL("insert into record_video(filename, thumb, duration, filesize, create_time, title, description, catalog_code, is_private, user_id, custom_folder_id) values(?,?,?,?,?,?,?,?,?,?,?)", new Object[]{filename, thumb, Long.valueOf(duration), Long.valueOf(filesize), Long.valueOf(timestamp), title, description, catalogCode, Integer.valueOf(privateFlag), Long.valueOf(userId), Long.valueOf(customFolderId)});
            db.close();
            findByFilename(filename);
        }
        return findByFilename(filename);
    }

    /**
     * Overwrites catalog, title and description of the row whose _id is vid; when no row has that
     * id the statement changes nothing.
     */
    public void updateProperty(int vid, String catalogCode, String title, String description) {
        SQLiteDatabase db = this.dbOpenHelper.getWritableDatabase();
        db.execSQL("update record_video set catalog_code=?, title=?, description=? where _id=" + vid, new Object[]{catalogCode, title, description});
        db.close();
    }

    /**
     * A negative duration means keep the stored duration. For example, (7, -1, 2048) writes only
     * filesize=2048 to row 7, while (7, 30000, 2048) writes both values.
     */
    public void updateDurationAndFilesize(int id, long duration, long filesize) {
        SQLiteDatabase db = this.dbOpenHelper.getWritableDatabase();
        if (duration >= 0) {
            db.execSQL("update record_video set duration=?,filesize=? where _id=" + String.valueOf(id), new Object[]{Long.valueOf(duration), Long.valueOf(filesize)});
        } else {
            db.execSQL("update record_video set filesize=? where _id=" + String.valueOf(id), new Object[]{Long.valueOf(filesize)});
        }
        db.close();
    }

    /**
     * Records the result of an upload on row id: filename, server id, URLs, catalog, owner and
     * privacy are all overwritten, and is_upload is written as a literal 1 or 0 picked by
     * isUpload. need_reupload keeps its stored value.
     */
    public void updateUpload(int id, String filename, String remoteUrl, long sdb_id, String catalogCode, String thumbUrl, boolean isUpload, long userId, boolean isPrivate) {
        int privateFlag;
        SQLiteDatabase db = this.dbOpenHelper.getWritableDatabase();
        if (isPrivate) {
            privateFlag = 1;
        } else {
            privateFlag = 0;
        }
        if (isUpload) {
            db.execSQL("update record_video set filename=?,remote_url=?,sdb_id=?,catalog_code=?,thumb_url=?,user_id=?,is_private=?,is_upload=1 where _id=" + id, new Object[]{filename, remoteUrl, Long.valueOf(sdb_id), catalogCode, thumbUrl, Long.valueOf(userId), Integer.valueOf(privateFlag)});
        } else {
            db.execSQL("update record_video set filename=?,remote_url=?,sdb_id=?,catalog_code=?,thumb_url=?,user_id=?,is_private=?,is_upload=0 where _id=" + id, new Object[]{filename, remoteUrl, Long.valueOf(sdb_id), catalogCode, thumbUrl, Long.valueOf(userId), Integer.valueOf(privateFlag)});
        }
        db.close();
    }

    /**
     * After a re-upload, replaces filename and remote_url and clears need_reupload, the flag that
     * updateAsNeedReupload sets.
     */
    public void updateReupload(int id, String filename, String remoteUrl) {
        SQLiteDatabase db = this.dbOpenHelper.getWritableDatabase();
        db.execSQL("update record_video set filename=?,remote_url=?,need_reupload=0 where _id=" + id, new Object[]{filename, remoteUrl});
        db.close();
    }

    public void delete(int id) {
        SQLiteDatabase db = this.dbOpenHelper.getWritableDatabase();
        db.execSQL("delete from record_video where _id=?", new Object[]{Integer.valueOf(id)});
        db.close();
    }

    /**
     * Detaches every row from the server in one statement: sdb_id becomes null, and owner,
     * is_upload and need_reupload become 0. Rows without a local file then show up in findAll only
     * when it is called logged in with userId 0, because its filter needs a filename or a matching
     * user_id.
     */
    public void setUnuploadForAll() {
        SQLiteDatabase db = this.dbOpenHelper.getWritableDatabase();
        db.execSQL("update record_video set sdb_id=null,is_upload=0,user_id=0,need_reupload=0");
        db.close();
    }

    /**
     * Same reset as setUnuploadForAll, limited to the row with this _id.
     */
    public void setUnupload(int id) {
        SQLiteDatabase db = this.dbOpenHelper.getWritableDatabase();
        db.execSQL("update record_video set sdb_id=null,is_upload=0,user_id=0,need_reupload=0 where _id=?", new Object[]{Integer.valueOf(id)});
        db.close();
    }

    /**
     * Both branches differ only in the literal written to need_reupload; the finders turn it back
     * into a boolean.
     */
    public void updateAsNeedReupload(int id, boolean value) {
        SQLiteDatabase db = this.dbOpenHelper.getWritableDatabase();
        if (value) {
            db.execSQL("update record_video set need_reupload=1 where _id=?", new Object[]{Integer.valueOf(id)});
        } else {
            db.execSQL("update record_video set need_reupload=0 where _id=?", new Object[]{Integer.valueOf(id)});
        }
        db.close();
    }

    public void updateRemoteUrl(int id, String remoteUrl) {
        SQLiteDatabase db = this.dbOpenHelper.getWritableDatabase();
        db.execSQL("update record_video set remote_url=? where _id=?", new Object[]{remoteUrl, Integer.valueOf(id)});
        db.close();
    }

    /**
     * Drops the local filename and thumb so that the row stands for a server-only video:
     * findByFilename can no longer reach it, and findAll lists it only when logged in as its
     * user_id.
     */
    public void setAsRemote(int id) {
        SQLiteDatabase db = this.dbOpenHelper.getWritableDatabase();
        db.execSQL("update record_video set filename=null,thumb=null,need_reupload=0 where _id=?", new Object[]{Integer.valueOf(id)});
        db.close();
    }

    /**
     * Keyed by sdb_id rather than _id, so it edits every local row linked to that server video and
     * does nothing when none is linked.
     */
    public void ModifyRemoteInfo(long sdbId, String title, String descr, boolean isPrivate) {
        SQLiteDatabase db = this.dbOpenHelper.getWritableDatabase();
        int privateFlag = !isPrivate ? 0 : 1;
        db.execSQL("update record_video set title=?,description=?,is_private=? where sdb_id=?", new Object[]{title, descr, Integer.valueOf(privateFlag), Long.valueOf(sdbId)});
        db.close();
    }

    /**
     * Edits the user-editable fields of one row by _id; unlike ModifyRemoteInfo it also moves the
     * row to catalogCode and customFolderId.
     */
    public void ModifyProperty(int videoId, String title, String descr, boolean isPrivate, String catalogCode, long customFolderId) {
        SQLiteDatabase db = this.dbOpenHelper.getWritableDatabase();
        int privateFlag = !isPrivate ? 0 : 1;
        db.execSQL("update record_video set title=?,description=?,is_private=?,catalog_code=?,custom_folder_id=? where _id=?", new Object[]{title, descr, Integer.valueOf(privateFlag), catalogCode, Long.valueOf(customFolderId), Integer.valueOf(videoId)});
        db.close();
    }

    /**
     * Copies server state onto the row whose filename matches and marks it uploaded. create_time,
     * duration, filesize and need_reupload keep their stored values. If no row has that filename,
     * nothing is written.
     */
    public void updateRecordFromServer(String filename, long sdbId, String remoteUrl, String title, String description, String thumbUrl, int playCount, int likeCount, String catalogCode, long userId, boolean isPrivate, long customFolderId) {
        SQLiteDatabase db = this.dbOpenHelper.getWritableDatabase();
        int privateFlag = !isPrivate ? 0 : 1;
        db.execSQL("update record_video set sdb_id=?,remote_url=?,title=?,description=?,thumb_url=?, play_count=?,like_count=?,catalog_code=?,user_id=?,is_private=?,is_upload=1,custom_folder_id=? where filename=?", new Object[]{Long.valueOf(sdbId), remoteUrl, title, description, thumbUrl, Integer.valueOf(playCount), Integer.valueOf(likeCount), catalogCode, Long.valueOf(userId), Integer.valueOf(privateFlag), Long.valueOf(customFolderId), filename});
        db.close();
    }

    /**
     * Inserts a video known from the server unless a matching row already exists. Returns -1 in
     * that case and the new row's _id otherwise.
     */
    public int insertRecordFromServer(String filename, long sdbId, String title, String descr, String thumbUrl, String remoteUrl, long duration, long filesize, int playCount, int likeCount, String catalogCode, long timestamp, long userId, boolean isPrivate, long customFolderId) {
        VideoInfo vInfo;
        // Without a filename the only key to check is sdbId. For example, filename "" with sdbId
        // 88 checks findBySdbId(88), while "a.mp4" checks the filename alone, even if another row
        // already holds sdbId 88.
        if (filename == null || filename.equals("")) {
            vInfo = findBySdbId(sdbId);
        } else {
            vInfo = findByFilename(filename);
        }
        if (vInfo != null) {
            return -1;
        }
        int privateFlag;
        if (isPrivate) {
            privateFlag = 1;
        } else {
            privateFlag = 0;
        }
        SQLiteDatabase db = this.dbOpenHelper.getWritableDatabase();
        // The new row is marked uploaded with no reupload pending; create_time comes from
        // timestamp.
        String sql = "insert into record_video(filename,sdb_id,title,description,thumb_url,remote_url,duration,filesize,like_count,play_count,catalog_code,create_time,user_id,is_private,is_upload,need_reupload,custom_folder_id) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,1,0,?)";
        db.execSQL(sql, new Object[]{filename, Long.valueOf(sdbId), title, descr, thumbUrl, remoteUrl, Long.valueOf(duration), Long.valueOf(filesize), Integer.valueOf(likeCount), Integer.valueOf(playCount), catalogCode, Long.valueOf(timestamp), Long.valueOf(userId), Integer.valueOf(privateFlag), Long.valueOf(customFolderId)});
        db.close();
        // The id is read back through sdbId after the write connection is closed; findBySdbId
        // returns the first row it meets with that sdb_id.
        return findBySdbId(sdbId).getId();
    }

    /**
     * Opens the readable database and closes it at once, returning nothing; any effect comes from
     * what the helper does when a database is opened.
     */
    public void doNothing() {
        this.dbOpenHelper.getReadableDatabase().close();
    }

    /**
     * Appends to list, without clearing it, every row that has a local file and, when isLoggedin,
     * also rows owned by userId that have no file, newest create_time first. For example, with
     * userId 42 a local recording of user 0 and a server-only row of user 42 are both listed,
     * while a server-only row of user 7 is not.
     */
    public void findAll(List<VideoInfo> list, boolean isLoggedin, long userId) {
        SQLiteDatabase db = this.dbOpenHelper.getReadableDatabase();
        Cursor cursor;
        if (isLoggedin) {
            cursor = db.rawQuery("select * from record_video where filename is not null or user_id=" + String.valueOf(userId) + " order by create_time desc", null);
        } else {
            cursor = db.rawQuery("select * from record_video where filename is not null order by create_time desc", null);
        }
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop body
        // never runs and list is unchanged.
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            VideoInfo videoInfo = new VideoInfo();
            videoInfo.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            videoInfo.setFilename(cursor.getString(cursor.getColumnIndex("filename")));
            videoInfo.setThumb(cursor.getString(cursor.getColumnIndex("thumb")));
            videoInfo.setCreateTime(cursor.getLong(cursor.getColumnIndex("create_time")));
            videoInfo.setDuration(cursor.getLong(cursor.getColumnIndex("duration")));
            videoInfo.setFilesize(cursor.getLong(cursor.getColumnIndex("filesize")));
            videoInfo.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            videoInfo.setDescription(cursor.getString(cursor.getColumnIndex("description")));
            videoInfo.setCatalogCode(cursor.getString(cursor.getColumnIndex("catalog_code")));
            // Server fields are copied only for uploaded rows; for is_upload=0 the counts, URLs
            // and sdbId keep whatever a new VideoInfo starts with.
            int is_upload = cursor.getInt(cursor.getColumnIndex("is_upload"));
            if (is_upload == 0) {
                videoInfo.setIsUpload(false);
            } else {
                videoInfo.setIsUpload(true);
                videoInfo.setLikeCount(cursor.getInt(cursor.getColumnIndex("like_count")));
                videoInfo.setPlayCount(cursor.getInt(cursor.getColumnIndex("play_count")));
                videoInfo.setRemoteUrl(cursor.getString(cursor.getColumnIndex("remote_url")));
                // If sdb_id cannot be read as a long, the item gets 0, the value findByCatalogCode
                // treats as not on the server.
                try {
                    videoInfo.setSdbId(cursor.getLong(cursor.getColumnIndex("sdb_id")));
                } catch (Exception e) {
                    videoInfo.setSdbId(0);
                }
                videoInfo.setThumbUrl(cursor.getString(cursor.getColumnIndex("thumb_url")));
            }
            if (cursor.getInt(cursor.getColumnIndex("is_private")) == 0) {
                videoInfo.setIsPrivate(false);
            } else {
                videoInfo.setIsPrivate(true);
            }
            videoInfo.setCustomFolderId(cursor.getLong(cursor.getColumnIndex("custom_folder_id")));
            // The owner comes from the userId argument, not from the row's user_id column, so
            // every item from one call carries the same id.
            videoInfo.setUserId(userId);
            videoInfo.setShareCount(cursor.getInt(cursor.getColumnIndex("share_count")));
            if (cursor.getInt(cursor.getColumnIndex("need_reupload")) == 0) {
                videoInfo.setNeedReupload(false);
            } else {
                videoInfo.setNeedReupload(true);
            }
            list.add(videoInfo);
        }
        cursor.close();
        db.close();
    }

    /**
     * Returns the first row with exactly this filename, or null when there is none. newCreate,
     * newCreateEx and insertRecordFromServer use that null to decide whether to insert.
     */
    public VideoInfo findByFilename(String filename) {
        SQLiteDatabase db = this.dbOpenHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from record_video where filename=?", new String[]{filename});
        VideoInfo videoInfo = null;
        if (cursor.moveToFirst()) {
            videoInfo = new VideoInfo();
            // Taken from the argument, which equals the column because the query matched on it.
            videoInfo.setFilename(filename);
            videoInfo.setThumb(cursor.getString(cursor.getColumnIndex("thumb")));
            videoInfo.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            videoInfo.setCreateTime(cursor.getLong(cursor.getColumnIndex("create_time")));
            videoInfo.setDuration(cursor.getLong(cursor.getColumnIndex("duration")));
            videoInfo.setFilesize(cursor.getLong(cursor.getColumnIndex("filesize")));
            videoInfo.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            videoInfo.setDescription(cursor.getString(cursor.getColumnIndex("description")));
            int is_upload = cursor.getInt(cursor.getColumnIndex("is_upload"));
            videoInfo.setCatalogCode(cursor.getString(cursor.getColumnIndex("catalog_code")));
            if (is_upload == 0) {
                videoInfo.setIsUpload(false);
            } else {
                videoInfo.setIsUpload(true);
                videoInfo.setLikeCount(cursor.getInt(cursor.getColumnIndex("like_count")));
                videoInfo.setPlayCount(cursor.getInt(cursor.getColumnIndex("play_count")));
                videoInfo.setRemoteUrl(cursor.getString(cursor.getColumnIndex("remote_url")));
                try {
                    videoInfo.setSdbId(cursor.getLong(cursor.getColumnIndex("sdb_id")));
                } catch (Exception e) {
                    videoInfo.setSdbId(0);
                }
                videoInfo.setThumbUrl(cursor.getString(cursor.getColumnIndex("thumb_url")));
            }
            if (cursor.getInt(cursor.getColumnIndex("is_private")) == 0) {
                videoInfo.setIsPrivate(false);
            } else {
                videoInfo.setIsPrivate(true);
            }
            videoInfo.setCustomFolderId(cursor.getLong(cursor.getColumnIndex("custom_folder_id")));
            videoInfo.setUserId(cursor.getLong(cursor.getColumnIndex("user_id")));
            videoInfo.setShareCount(cursor.getInt(cursor.getColumnIndex("share_count")));
            if (cursor.getInt(cursor.getColumnIndex("need_reupload")) == 0) {
                videoInfo.setNeedReupload(false);
            } else {
                videoInfo.setNeedReupload(true);
            }
        }
        cursor.close();
        db.close();
        return videoInfo;
    }

    /**
     * Looks up one row by primary key and maps it the same way as findByFilename; returns null
     * when vid matches no row.
     */
    public VideoInfo findById(int vid) {
        SQLiteDatabase db = this.dbOpenHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from record_video where _id=" + String.valueOf(vid), null);
        VideoInfo videoInfo = null;
        if (cursor.moveToFirst()) {
            videoInfo = new VideoInfo();
            videoInfo.setFilename(cursor.getString(cursor.getColumnIndex("filename")));
            videoInfo.setThumb(cursor.getString(cursor.getColumnIndex("thumb")));
            videoInfo.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            videoInfo.setCreateTime(cursor.getLong(cursor.getColumnIndex("create_time")));
            videoInfo.setDuration(cursor.getLong(cursor.getColumnIndex("duration")));
            videoInfo.setFilesize(cursor.getLong(cursor.getColumnIndex("filesize")));
            videoInfo.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            videoInfo.setDescription(cursor.getString(cursor.getColumnIndex("description")));
            videoInfo.setCatalogCode(cursor.getString(cursor.getColumnIndex("catalog_code")));
            int is_upload = cursor.getInt(cursor.getColumnIndex("is_upload"));
            if (is_upload == 0) {
                videoInfo.setIsUpload(false);
            } else {
                videoInfo.setIsUpload(true);
                videoInfo.setLikeCount(cursor.getInt(cursor.getColumnIndex("like_count")));
                videoInfo.setPlayCount(cursor.getInt(cursor.getColumnIndex("play_count")));
                videoInfo.setRemoteUrl(cursor.getString(cursor.getColumnIndex("remote_url")));
                try {
                    videoInfo.setSdbId(cursor.getLong(cursor.getColumnIndex("sdb_id")));
                } catch (Exception e) {
                    videoInfo.setSdbId(0);
                }
                videoInfo.setThumbUrl(cursor.getString(cursor.getColumnIndex("thumb_url")));
            }
            if (cursor.getInt(cursor.getColumnIndex("is_private")) == 0) {
                videoInfo.setIsPrivate(false);
            } else {
                videoInfo.setIsPrivate(true);
            }
            videoInfo.setCustomFolderId(cursor.getLong(cursor.getColumnIndex("custom_folder_id")));
            videoInfo.setUserId(cursor.getLong(cursor.getColumnIndex("user_id")));
            videoInfo.setShareCount(cursor.getInt(cursor.getColumnIndex("share_count")));
            if (cursor.getInt(cursor.getColumnIndex("need_reupload")) == 0) {
                videoInfo.setNeedReupload(false);
            } else {
                videoInfo.setNeedReupload(true);
            }
        }
        cursor.close();
        db.close();
        return videoInfo;
    }

    /**
     * Returns the first row linked to server id sdbId, or null. sdbId is set from the argument, so
     * this method never reads the sdb_id column.
     */
    public VideoInfo findBySdbId(long sdbId) {
        SQLiteDatabase db = this.dbOpenHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from record_video where sdb_id=" + String.valueOf(sdbId), null);
        VideoInfo videoInfo = null;
        if (cursor.moveToFirst()) {
            videoInfo = new VideoInfo();
            videoInfo.setSdbId(sdbId);
            videoInfo.setFilename(cursor.getString(cursor.getColumnIndex("filename")));
            videoInfo.setThumb(cursor.getString(cursor.getColumnIndex("thumb")));
            videoInfo.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            videoInfo.setCreateTime(cursor.getLong(cursor.getColumnIndex("create_time")));
            videoInfo.setDuration(cursor.getLong(cursor.getColumnIndex("duration")));
            videoInfo.setFilesize(cursor.getLong(cursor.getColumnIndex("filesize")));
            videoInfo.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            videoInfo.setDescription(cursor.getString(cursor.getColumnIndex("description")));
            videoInfo.setCatalogCode(cursor.getString(cursor.getColumnIndex("catalog_code")));
            int is_upload = cursor.getInt(cursor.getColumnIndex("is_upload"));
            if (is_upload == 0) {
                videoInfo.setIsUpload(false);
            } else {
                videoInfo.setIsUpload(true);
                videoInfo.setLikeCount(cursor.getInt(cursor.getColumnIndex("like_count")));
                videoInfo.setPlayCount(cursor.getInt(cursor.getColumnIndex("play_count")));
                videoInfo.setRemoteUrl(cursor.getString(cursor.getColumnIndex("remote_url")));
                videoInfo.setSdbId(sdbId);
                videoInfo.setThumbUrl(cursor.getString(cursor.getColumnIndex("thumb_url")));
            }
            if (cursor.getInt(cursor.getColumnIndex("is_private")) == 0) {
                videoInfo.setIsPrivate(false);
            } else {
                videoInfo.setIsPrivate(true);
            }
            videoInfo.setCustomFolderId(cursor.getLong(cursor.getColumnIndex("custom_folder_id")));
            videoInfo.setUserId(cursor.getLong(cursor.getColumnIndex("user_id")));
            videoInfo.setShareCount(cursor.getInt(cursor.getColumnIndex("share_count")));
            if (cursor.getInt(cursor.getColumnIndex("need_reupload")) == 0) {
                videoInfo.setNeedReupload(false);
            } else {
                videoInfo.setNeedReupload(true);
            }
        }
        cursor.close();
        db.close();
        return videoInfo;
    }

    /**
     * Appends rows of userId that are marked uploaded, newest first; a non-empty searchKey narrows
     * them to rows whose title or description contains it.
     */
    public void findUploaded(List<VideoInfo> list, long userId, String searchKey) {
        SQLiteDatabase db = this.dbOpenHelper.getReadableDatabase();
        String sql = "select * from record_video where is_upload=1 and user_id=" + String.valueOf(userId);
        String[] selectionArgs = null;
        if (searchKey == null || searchKey.equals("")) {
            sql = sql + " order by create_time desc";
        } else {
            // The key is bound as %key% for a substring match. SQLite's LIKE ignores ASCII case,
            // and any % or _ in the key also acts as a wildcard. For example, "math" matches the
            // title "Maths 2".
            sql = sql + " and (title like ? or description like ?) order by create_time desc";
            selectionArgs = new String[]{"%" + searchKey + "%", "%" + searchKey + "%"};
        }
        Cursor cursor = db.rawQuery(sql, selectionArgs);
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            VideoInfo videoInfo = new VideoInfo();
            videoInfo.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            videoInfo.setFilename(cursor.getString(cursor.getColumnIndex("filename")));
            videoInfo.setThumb(cursor.getString(cursor.getColumnIndex("thumb")));
            videoInfo.setCreateTime(cursor.getLong(cursor.getColumnIndex("create_time")));
            videoInfo.setDuration(cursor.getLong(cursor.getColumnIndex("duration")));
            videoInfo.setFilesize(cursor.getLong(cursor.getColumnIndex("filesize")));
            videoInfo.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            videoInfo.setDescription(cursor.getString(cursor.getColumnIndex("description")));
            videoInfo.setCatalogCode(cursor.getString(cursor.getColumnIndex("catalog_code")));
            // The query already requires is_upload=1, so the flag is set without reading the
            // column.
            videoInfo.setIsUpload(true);
            videoInfo.setLikeCount(cursor.getInt(cursor.getColumnIndex("like_count")));
            videoInfo.setPlayCount(cursor.getInt(cursor.getColumnIndex("play_count")));
            videoInfo.setRemoteUrl(cursor.getString(cursor.getColumnIndex("remote_url")));
            try {
                videoInfo.setSdbId(cursor.getLong(cursor.getColumnIndex("sdb_id")));
            } catch (Exception e) {
                videoInfo.setSdbId(0);
            }
            videoInfo.setThumbUrl(cursor.getString(cursor.getColumnIndex("thumb_url")));
            if (cursor.getInt(cursor.getColumnIndex("is_private")) == 0) {
                videoInfo.setIsPrivate(false);
            } else {
                videoInfo.setIsPrivate(true);
            }
            videoInfo.setCustomFolderId(cursor.getLong(cursor.getColumnIndex("custom_folder_id")));
            videoInfo.setUserId(cursor.getLong(cursor.getColumnIndex("user_id")));
            videoInfo.setShareCount(cursor.getInt(cursor.getColumnIndex("share_count")));
            if (cursor.getInt(cursor.getColumnIndex("need_reupload")) == 0) {
                videoInfo.setNeedReupload(false);
            } else {
                videoInfo.setNeedReupload(true);
            }
            list.add(videoInfo);
        }
        cursor.close();
        db.close();
    }

    /**
     * Pages the rows of one catalog code, newest first, and returns how many it appended. With
     * userId > 0 it includes rows owned by that user or by nobody (user_id 0 or null); with userId
     * <= 0 it includes rows of all owners.
     */
    public int findByCatalogCode(List<VideoInfo> list, String catalogCode, int start, int maxRows, boolean isOnlyUploaded, long userId) {
        SQLiteDatabase db = this.dbOpenHelper.getReadableDatabase();
        int count = 0;
        String sql = "select * from record_video where catalog_code=?";
        if (userId > 0) {
            sql = sql + " and (user_id=" + String.valueOf(userId) + " or user_id=0 or user_id is null)";
        }
        sql = sql + " order by create_time desc";
        // maxRows <= 0 turns paging off, and start is then ignored. Otherwise start is a row
        // offset: start 20 with maxRows 10 gives the third page of ten.
        if (maxRows > 0) {
            sql = sql + " limit " + maxRows + " offset " + start;
        }
        Cursor cursor = db.rawQuery(sql, new String[]{catalogCode});
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            // sdbId stays 0 if the column can't be read as a long; the filter below treats 0 as
            // not uploaded.
            long sdbId = 0;
            try {
                sdbId = cursor.getLong(cursor.getColumnIndex("sdb_id"));
            } catch (Exception e) {
            }
            int is_upload = cursor.getInt(cursor.getColumnIndex("is_upload"));
            // isOnlyUploaded is applied here, after limit and offset, so a page holds only the
            // uploaded rows among its maxRows rows. If 3 of the 10 are local only, 7 items are
            // appended and 7 is returned.
            if (!isOnlyUploaded || (is_upload != 0 && sdbId != 0)) {
                VideoInfo videoInfo = new VideoInfo();
                videoInfo.setSdbId(sdbId);
                videoInfo.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                videoInfo.setFilename(cursor.getString(cursor.getColumnIndex("filename")));
                videoInfo.setThumb(cursor.getString(cursor.getColumnIndex("thumb")));
                videoInfo.setCreateTime(cursor.getLong(cursor.getColumnIndex("create_time")));
                videoInfo.setDuration(cursor.getLong(cursor.getColumnIndex("duration")));
                videoInfo.setFilesize(cursor.getLong(cursor.getColumnIndex("filesize")));
                videoInfo.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                videoInfo.setDescription(cursor.getString(cursor.getColumnIndex("description")));
                if (is_upload == 0) {
                    videoInfo.setIsUpload(false);
                } else {
                    videoInfo.setIsUpload(true);
                }
                videoInfo.setLikeCount(cursor.getInt(cursor.getColumnIndex("like_count")));
                videoInfo.setPlayCount(cursor.getInt(cursor.getColumnIndex("play_count")));
                videoInfo.setRemoteUrl(cursor.getString(cursor.getColumnIndex("remote_url")));
                videoInfo.setThumbUrl(cursor.getString(cursor.getColumnIndex("thumb_url")));
                videoInfo.setCatalogCode(catalogCode);
                videoInfo.setCustomFolderId(cursor.getLong(cursor.getColumnIndex("custom_folder_id")));
                if (cursor.getInt(cursor.getColumnIndex("is_private")) == 0) {
                    videoInfo.setIsPrivate(false);
                } else {
                    videoInfo.setIsPrivate(true);
                }
                videoInfo.setUserId(cursor.getLong(cursor.getColumnIndex("user_id")));
                videoInfo.setShareCount(cursor.getInt(cursor.getColumnIndex("share_count")));
                if (cursor.getInt(cursor.getColumnIndex("need_reupload")) == 0) {
                    videoInfo.setNeedReupload(false);
                } else {
                    videoInfo.setNeedReupload(true);
                }
                list.add(videoInfo);
                count++;
            }
        }
        cursor.close();
        db.close();
        return count;
    }

    /**
     * Same rules as findByCatalogCode, narrowed to one custom folder. Only uploaded rows are
     * paged when isOnlyUploaded, and the return value is the number of items added.
     */
    public int findByCustomFolderId(List<MyWorkItem> list, String catalogCode, long customFolderId, int start, int maxRows, boolean isOnlyUploaded, long userId) {
        SQLiteDatabase db = this.dbOpenHelper.getReadableDatabase();
        int count = 0;
        // customFolderId is written into the SQL text. catalogCode is bound through
        // String.valueOf, so a null code is sent as the text "null".
        String sql = "SELECT * FROM record_video WHERE catalog_code=? AND custom_folder_id=" + String.valueOf(customFolderId);
        if (userId > 0) {
            sql = sql + " AND (user_id=" + String.valueOf(userId) + " OR user_id=0 or user_id is null)";
        }
        // Here the upload filter is part of the SQL, so limit and offset count only matching rows.
        // Rows with a null sdb_id also drop out, since null<>0 is not true. The Java check below
        // then passes every row the cursor returns.
        if (isOnlyUploaded) {
            sql = sql + " AND is_upload<>0 AND sdb_id<>0";
        }
        sql = sql + " order by create_time desc";
        if (maxRows > 0) {
            sql = sql + " limit " + maxRows + " offset " + start;
        }
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(catalogCode)});
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            long sdbId = 0;
            try {
                sdbId = cursor.getLong(cursor.getColumnIndex("sdb_id"));
            } catch (Exception e) {
            }
            int is_upload = cursor.getInt(cursor.getColumnIndex("is_upload"));
            if (!isOnlyUploaded || (is_upload != 0 && sdbId != 0)) {
                VideoInfo videoInfo = new VideoInfo();
                videoInfo.setSdbId(sdbId);
                videoInfo.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                videoInfo.setFilename(cursor.getString(cursor.getColumnIndex("filename")));
                videoInfo.setThumb(cursor.getString(cursor.getColumnIndex("thumb")));
                videoInfo.setCreateTime(cursor.getLong(cursor.getColumnIndex("create_time")));
                videoInfo.setDuration(cursor.getLong(cursor.getColumnIndex("duration")));
                videoInfo.setFilesize(cursor.getLong(cursor.getColumnIndex("filesize")));
                videoInfo.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                videoInfo.setDescription(cursor.getString(cursor.getColumnIndex("description")));
                if (is_upload == 0) {
                    videoInfo.setIsUpload(false);
                } else {
                    videoInfo.setIsUpload(true);
                }
                videoInfo.setLikeCount(cursor.getInt(cursor.getColumnIndex("like_count")));
                videoInfo.setPlayCount(cursor.getInt(cursor.getColumnIndex("play_count")));
                videoInfo.setRemoteUrl(cursor.getString(cursor.getColumnIndex("remote_url")));
                videoInfo.setThumbUrl(cursor.getString(cursor.getColumnIndex("thumb_url")));
                videoInfo.setCustomFolderId(customFolderId);
                videoInfo.setCatalogCode(cursor.getString(cursor.getColumnIndex("catalog_code")));
                if (cursor.getInt(cursor.getColumnIndex("is_private")) == 0) {
                    videoInfo.setIsPrivate(false);
                } else {
                    videoInfo.setIsPrivate(true);
                }
                videoInfo.setUserId(cursor.getLong(cursor.getColumnIndex("user_id")));
                videoInfo.setShareCount(cursor.getInt(cursor.getColumnIndex("share_count")));
                if (cursor.getInt(cursor.getColumnIndex("need_reupload")) == 0) {
                    videoInfo.setNeedReupload(false);
                } else {
                    videoInfo.setNeedReupload(true);
                }
                // Each video is wrapped in a MyWorkItem, with 0 as the first constructor argument,
                // before it is added.
                MyWorkItem videoItem = new MyWorkItem(0, videoInfo);
                list.add(videoItem);
                count++;
            }
        }
        cursor.close();
        db.close();
        return count;
    }

    /**
     * Appends one VideoFolderInfo per distinct catalog_code, holding the number of its rows,
     * sorted by code. For example, userId 42 with isOnlyUploaded builds "... where (user_id=42 or
     * user_id=0 or user_id is null) and sdb_id>0 and is_upload>0 group by catalog_code order by
     * catalog_code".
     */
    public void findFolderList(List<VideoFolderInfo> list, boolean isOnlyUploaded, long userId) {
        SQLiteDatabase db = this.dbOpenHelper.getReadableDatabase();
        String sql = "select catalog_code, count(_id) as sub_count from record_video";
        if (userId > 0) {
            sql = sql + " where (user_id=" + String.valueOf(userId) + " or user_id=0 or user_id is null)";
            if (isOnlyUploaded) {
                sql = sql + " and sdb_id>0 and is_upload>0";
            }
        } else if (isOnlyUploaded) {
            sql = sql + " where sdb_id>0 and is_upload>0";
        }
        sql = sql + " group by catalog_code order by catalog_code";
        Cursor cursor = db.rawQuery(sql, null);
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            VideoFolderInfo folder = new VideoFolderInfo();
            folder.setCatalogCode(cursor.getString(cursor.getColumnIndex("catalog_code")));
            folder.setCount(cursor.getInt(cursor.getColumnIndex("sub_count")));
            list.add(folder);
        }
        cursor.close();
        db.close();
    }

    /**
     * Counts rows under the same owner rule as findByCatalogCode, or all rows when userId <= 0. An
     * aggregate without group by always yields exactly one row, so moveToFirst needs no check, and
     * an empty table gives 0.
     */
    public int getRecordCount(long userId) {
        SQLiteDatabase db = this.dbOpenHelper.getReadableDatabase();
        String sql = "select count(_id) as total_count from record_video";
        if (userId > 0) {
            sql = sql + " where (user_id=" + String.valueOf(userId) + " or user_id=0 or user_id is null)";
        }
        Cursor cursor = db.rawQuery(sql, null);
        cursor.moveToFirst();
        int count = cursor.getInt(cursor.getColumnIndex("total_count"));
        cursor.close();
        db.close();
        return count;
    }

    /**
     * Merges one server video into the table in three cases. It updates the row already linked by
     * sdbId. Failing that, it adopts the local row whose filename is sourceId + ".mp4". Otherwise
     * it inserts a server-only row with no filename. For example, sourceId "abc" with no linked
     * row but a local "abc.mp4" updates that file's row and links it to sdbId.
     */
    public void syncRecord(long sdbId, String sourceId, String remoteUrl, String title, String descr, String thumbUrl, int playCount, int likeCount, String catalogCode, long userId, long duration, long filesize, long timestamp, boolean isPrivate, long customFolderId) {
        int privateFlag;
        if (isPrivate) {
            privateFlag = 1;
        } else {
            privateFlag = 0;
        }
        SQLiteDatabase db = this.dbOpenHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from record_video where sdb_id=" + String.valueOf(sdbId), null);
        // A fresh cursor reports isAfterLast only when its result has no rows, so this checks for
        // emptiness without moving the cursor.
        if (cursor.isAfterLast()) {
            cursor.close();
            cursor = db.rawQuery("select * from record_video where filename=?", new String[]{sourceId + ".mp4"});
            boolean noLocalFile = cursor.isAfterLast();
            cursor.close();
            if (noLocalFile) {
                // The inserted row has no filename, so it can be reached only by sdb_id, by _id,
                // or in findAll through its user_id.
                String sql = "insert into record_video(sdb_id,title,description,thumb_url,remote_url,duration,filesize,like_count,play_count,catalog_code,create_time,user_id,is_private,is_upload,need_reupload,custom_folder_id) values(?,?,?,?,?,?,?,?,?,?,?,?,?,1,0,?)";
                db.execSQL(sql, new Object[]{Long.valueOf(sdbId), title, descr, thumbUrl, remoteUrl, Long.valueOf(duration), Long.valueOf(filesize), Integer.valueOf(likeCount), Integer.valueOf(playCount), catalogCode, Long.valueOf(timestamp), Long.valueOf(userId), Integer.valueOf(privateFlag), Long.valueOf(customFolderId)});
            } else {
                // The local row keeps its filename, duration, filesize and create_time, and gains
                // the server link and metadata.
                db.execSQL("update record_video set sdb_id=?, remote_url=?,title=?,description=?,thumb_url=?, play_count=?,like_count=?,catalog_code=?,user_id=?,is_private=?,is_upload=1,custom_folder_id=? where filename=?", new Object[]{Long.valueOf(sdbId), remoteUrl, title, descr, thumbUrl, Integer.valueOf(playCount), Integer.valueOf(likeCount), catalogCode, Long.valueOf(userId), Integer.valueOf(privateFlag), Long.valueOf(customFolderId), sourceId + ".mp4"});
            }
        } else {
            cursor.close();
            // For a linked row the server fields and owner are refreshed, while filename,
            // duration, filesize and create_time stay as stored.
            db.execSQL("update record_video set remote_url=?,title=?,description=?,thumb_url=?, play_count=?,like_count=?,catalog_code=?,user_id=?,is_private=?,is_upload=1,custom_folder_id=? where sdb_id=" + String.valueOf(sdbId), new Object[]{remoteUrl, title, descr, thumbUrl, Integer.valueOf(playCount), Integer.valueOf(likeCount), catalogCode, Long.valueOf(userId), Integer.valueOf(privateFlag), Long.valueOf(customFolderId)});
        }
        db.close();
    }

    /**
     * Reports whether record_video has a column named columnName. LIMIT 0 returns no rows, but the
     * cursor still lists the table's columns, and getColumnIndex gives -1 for an unknown name. Any
     * exception is logged and reported as false.
     */
    private boolean checkColumnExist(String columnName) {
        SQLiteDatabase db = this.dbOpenHelper.getReadableDatabase();
        boolean result = false;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM record_video LIMIT 0", null);
            if (cursor == null || cursor.getColumnIndex(columnName) == -1) {
                result = false;
            } else {
                result = true;
            }
        } catch (Exception e) {
            Log.e("RecordVideoService", "checkColumnExists..." + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        db.close();
        return result;
    }

    /**
     * Mirrors the server list for userId onto the table over one connection. Each video is merged
     * as in syncRecord, and every row the loop touches gets sync_timestamp set. Afterwards,
     * uploaded rows of userId carrying a different stamp are deleted. For example, with uploaded
     * rows for sdb_id 5, 7 and 9 and a list of 5 and 7, rows 5 and 7 get the new stamp and row 9
     * is removed if it carries an older one.
     */
    public void syncVideos(long userId, List<VideoInfo> list) {
        int privateFlag;
        // One time value for the whole batch lets the final delete tell rows touched in this call
        // from all others.
        long timestamp = System.currentTimeMillis();
        SQLiteDatabase db = this.dbOpenHelper.getWritableDatabase();
        for (int i = 0; i < list.size(); i++) {
            VideoInfo video = list.get(i);
            privateFlag = !video.getIsPrivate() ? 0 : 1;
            Cursor cursor = db.rawQuery("select * from record_video where sdb_id=" + video.getSdbId(), null);
            if (cursor.isAfterLast()) {
                cursor.close();
                cursor = db.rawQuery("select * from record_video where filename=?", new String[]{video.getSourceId() + ".mp4"});
                boolean noLocalFile = cursor.isAfterLast();
                cursor.close();
                if (noLocalFile) {
                    // Unlike syncRecord, a new row takes create_time from the video itself and is
                    // stamped with the batch time.
                    String sql = "insert into record_video(sdb_id,title,description,thumb_url,remote_url,duration,filesize,like_count,play_count,catalog_code,custom_folder_id, create_time,user_id,is_private,is_upload,need_reupload, sync_timestamp) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,1,0,?)";
                    db.execSQL(sql, new Object[]{video.getSdbId(), video.getTitle(), video.getDescription(), video.getThumbUrl(), video.getRemoteUrl(), Long.valueOf(video.getDuration()), Long.valueOf(video.getFilesize()), Integer.valueOf(video.getLikeCount()), Integer.valueOf(video.getPlayCount()), video.getCatalogCode(), Long.valueOf(video.getCustomFolderId()), Long.valueOf(video.getCreateTime()), Long.valueOf(userId), Integer.valueOf(privateFlag), Long.valueOf(timestamp)});
                } else {
                    db.execSQL("update record_video set sdb_id=?, remote_url=?,title=?,description=?,thumb_url=?, play_count=?,like_count=?,catalog_code=?,custom_folder_id=?,user_id=?,is_private=?,is_upload=1,sync_timestamp=? where filename=?", new Object[]{video.getSdbId(), video.getRemoteUrl(), video.getTitle(), video.getDescription(), video.getThumbUrl(), Integer.valueOf(video.getPlayCount()), Integer.valueOf(video.getLikeCount()), video.getCatalogCode(), Long.valueOf(video.getCustomFolderId()), Long.valueOf(userId), Integer.valueOf(privateFlag), Long.valueOf(timestamp), video.getSourceId() + ".mp4"});
                }
            } else {
                cursor.close();
                db.execSQL("update record_video set remote_url=?,title=?,description=?,thumb_url=?, play_count=?,like_count=?,catalog_code=?,custom_folder_id=?,user_id=?,is_private=?,is_upload=1,sync_timestamp=? where sdb_id=" + video.getSdbId(), new Object[]{video.getRemoteUrl(), video.getTitle(), video.getDescription(), video.getThumbUrl(), Integer.valueOf(video.getPlayCount()), Integer.valueOf(video.getLikeCount()), video.getCatalogCode(), Long.valueOf(video.getCustomFolderId()), Long.valueOf(userId), Integer.valueOf(privateFlag), Long.valueOf(timestamp)});
            }
        }
        // Runs after the loop so that every row from list is already stamped. Rows whose
        // sync_timestamp is null are kept, since null<>timestamp is not true. With an empty list,
        // every uploaded row of userId with a non-null stamp is deleted.
        db.execSQL("delete from record_video where is_upload=1 and user_id=? and sync_timestamp<>?", new Object[]{Long.valueOf(userId), Long.valueOf(timestamp)});
        db.close();
    }

    /**
     * Moves every row in folder oldCustomFolderId to newCustomFolderId. For example, (3, 0) puts
     * all videos of folder 3 into folder 0, and rows in other folders are untouched.
     */
    public void resetCustomFolderId(long oldCustomFolderId, long newCustomFolderId) {
        SQLiteDatabase db = this.dbOpenHelper.getWritableDatabase();
        db.execSQL("UPDATE record_video SET custom_folder_id=? where custom_folder_id=?", new Object[]{Long.valueOf(newCustomFolderId), Long.valueOf(oldCustomFolderId)});
        db.close();
    }
}
