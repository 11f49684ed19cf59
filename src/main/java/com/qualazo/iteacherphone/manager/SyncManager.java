/*
 * Pulls the logged-in user's videos, favourites and custom folders from a remote HTTP API into
 * local database services, and tells registered listeners when each kind is done. One shared
 * instance holds the listener list and a Handler. Each syncRemote* call starts its own AsyncTask
 * unless a static flag shows that kind is already running. The video and folder tasks page by
 * last-seen id, gather everything in memory and pass the whole list to the database in
 * onPostExecute; the favourites task pages by page number and writes each page as it arrives.
 * Completion is posted as a coded Message to the Handler, so createHandler must run before any
 * sync finishes.
 */
package com.qualazo.iteacherphone.manager;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.db.CustomFolderService;
import com.qualazo.iteacherphone.db.FavVideoService;
import com.qualazo.iteacherphone.db.RecordVideoService;
import com.qualazo.iteacherphone.interfaces.OnSyncListener;
import com.qualazo.iteacherphone.model.bean.CustomFolderInfo;
import com.qualazo.iteacherphone.model.bean.VideoInfo;
import com.qualazo.iteacherphone.utils.FormatUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 同步管理类
 * 同步远程数据库来更新本地数据库
 * 同步分为： 1.视频表，2.收藏表，3.自定义文件夹
 */

public class SyncManager {
    /**
     * Each code travels in the "code" entry of a Message's Bundle, and handleMessage maps it to
     * exactly one listener callback.
     */
    private static final int CODE_VIDEO_SYNC_FINISHED = 0;      // 视频同步完成
    private static final int CODE_FAV_SYNC_FINISHED = 1;        // 收藏同步完成
    private static final int CODE_FOLDER_SYNC_FINISHED = 2;     // 自定义文件夹同步完成

    /**
     * Built lazily by getManager and cleared by destroy; the next getManager then builds a fresh
     * instance with an empty listener list and no Handler.
     */
    private static SyncManager mManager = null;
    /**
     * Stays null until createHandler runs; the three *SyncFinish methods send through it without a
     * null check.
     */
    private Handler mHandler;
    private List<OnSyncListener> mListenerList;

    /**
     * Static, so they outlive destroy and are shared by every instance; each is set by its
     * syncRemote* method and cleared only in the matching task's onPostExecute.
     */
    private static boolean isVideoSyncing = false;
    private static boolean isFavSyncing = false;
    private static boolean isFolderSyncing = false;

    private SyncManager() {
        mListenerList = new ArrayList<OnSyncListener>();
    }

    public static SyncManager getManager() {
        // The first call creates the instance; later calls return the same one until destroy
        // clears it.
        if (mManager == null) {
            mManager = new SyncManager();
        }
        return mManager;
    }

    public void registerListener(OnSyncListener l) {
        // Duplicates are skipped (by equals), so a listener registered twice still gets each event
        // once.
        if(! mListenerList.contains(l)) {
            mListenerList.add(l);
        }
    }

    /**
     * Removing a listener that was never registered does nothing.
     */
    public void removeListener(OnSyncListener l) {
        if(mListenerList.contains(l)) {
            mListenerList.remove(l);
        }
    }

    public void destroy() {
        mManager = null;
    }

    /**
     * The no-argument Handler binds to the Looper of the calling thread, so listener callbacks run
     * on that thread; later calls keep the first Handler.
     */
    public void createHandler() {
        if (mHandler == null) {
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // Bundle.getInt returns 0 for a missing key, and 0 equals
                    // CODE_VIDEO_SYNC_FINISHED, so a message without a code is handled as a video
                    // finish.
                    int code = msg.getData().getInt("code");
                    if (code == CODE_VIDEO_SYNC_FINISHED) {
                        for(OnSyncListener l : mListenerList) {
                            l.onVideoSyncFinished();
                        }
                    } else if (code == CODE_FAV_SYNC_FINISHED) {
                        for(OnSyncListener l : mListenerList) {
                            l.onFavSyncFinished();
                        }
                    } else if (code == CODE_FOLDER_SYNC_FINISHED) {
                        for(OnSyncListener l : mListenerList) {
                            l.onFolderSyncFinished();
                        }
                    }
                }
            };
        }
    }

    // 视频同步完成通知
    private void videoSyncFinish() {
        // Called from the video task's onPostExecute; sendMessage queues the code, and listeners
        // run later on the Handler's thread.
        Message msg = new Message();
        msg.getData().putInt("code", CODE_VIDEO_SYNC_FINISHED);
        mHandler.sendMessage(msg);
    }

    // 收藏同步完成通知
    private void favSyncFinish() {
        // Called from the favourites task's doInBackground on a worker thread; the Handler moves
        // the callback onto its own thread.
        Message msg = new Message();
        msg.getData().putInt("code", CODE_FAV_SYNC_FINISHED);
        mHandler.sendMessage(msg);
    }

    // 自定义文件夹同步完成通知
    private void folderSyncFinish() {
        // Called from the folder task's onPostExecute, only after the folders were saved.
        Message msg = new Message();
        msg.getData().putInt("code", CODE_FOLDER_SYNC_FINISHED);
        mHandler.sendMessage(msg);
    }

    // 将服务器端用户视频数据同步到本地数据库
    public void syncRemoteVideo() {
        // 远程服务器支持分页，初始化起始ID为0
        if (!isVideoSyncing) {
            // The flag is set before execute, so a second call made before this task's
            // onPostExecute is ignored and does not start a parallel sync.
            isVideoSyncing = true;
            GetMyVideoFromServerAsynTask asynTask = new GetMyVideoFromServerAsynTask();
            // 0 is the first startid; the task then keeps requesting from the last videoid it saw.
            asynTask.execute(0L);
        }
    }

    // 将服务器端用户收藏数据同步到本地数据库
    public void syncRemoteFav() {
        if (!isFavSyncing) {
            isFavSyncing = true;
            GetMyFavFromServerAsynTask getMyFavFromServerAsynTask = new GetMyFavFromServerAsynTask();
            // Favourites page by page number, starting at 1 rather than 0.
            getMyFavFromServerAsynTask.execute(1);
        }
    }

    // 将服务器端用户自定义文件夹同步到本地数据库
    public void syncRemoteFolder() {
        if (!isFolderSyncing) {
            isFolderSyncing = true;
            GetCustomFolderFromServerAsynTask task = new GetCustomFolderFromServerAsynTask();
            // Folders page by id the same way as videos, starting from startid 0.
            task.execute(0L);
        }
    }

    /**
     * 从微视频远程链接（文件名形如 72290.m3u8）中提取sourceId
     */
    private static String getSourceIdFromRemoteUrl(String remoteUrl) {
        // Example: ".../hls/72290.m3u8" splits on "/", and the last element "72290.m3u8" is the
        // file name.
        String []arr = remoteUrl.split("/");
        String fileName = arr[arr.length - 1];
        // Drops the last five characters, the ".m3u8" suffix: "72290.m3u8" becomes "72290". A file
        // name shorter than five characters makes substring throw.
        String sourceId = fileName.substring(0, fileName.length() -5);
        return sourceId;
    }

    /**
     * 将接口得到的count+list字符串同步到本地数据库
     */
    private long syncLocalMine(String remoteData) throws JSONException {
        // Writes each video straight into RecordVideoService under the logged-in user's id, and
        // returns the last item's videoid, or 0 for an empty list.
        long lastId = 0;
        long userId = BaseApplication.getInstance().getUserInfo().getUserId();

        JSONObject jObj = new JSONObject(remoteData);
        // The value is thrown away, but getInt still throws JSONException when "count" is missing
        // or not a number, so the reply must carry it.
        jObj.getInt("count");
        JSONArray videoArray = jObj.getJSONArray("list");
        int videoCount = videoArray.length();
        if (videoCount > 0) {
            // The service is only created when the page has at least one item.
            RecordVideoService videoService = new RecordVideoService(BaseApplication.getContext());
            for (int i = 0; i < videoCount; i++) {
                JSONObject videoObj = videoArray.getJSONObject(i);
                // 视频数据库ID
                long sdbId = videoObj.getLong("videoid");
                // Overwritten on each item, so after the loop it holds the final item's videoid.
                lastId = sdbId;
                // 视频播放地址
                String remoteUrl = videoObj.getString("playUrl");
                // 视频源id
                String sourceId = getSourceIdFromRemoteUrl(remoteUrl);

                // 视频标题
                String title = videoObj.getString("title");
                // 视频介绍
                String descr = videoObj.getString("descr");
                // 缩略图路径
                String thumbUrl = videoObj.getString("thumbUrl");
                // 视频时长
                long duration = videoObj.getLong("duration");
                // 视频大小
                long filesize = videoObj.getLong("filesize");
                // 视频播放次数
                int playCount = videoObj.getInt("views");
                // 视频喜欢次数
                int likeCount = videoObj.getInt("likes");
                // 分类编码
                String catalogCode = videoObj.getString("catalog");
                // 视频上传时间
                String dateString = videoObj.getString("createDate");
                Date createDate = FormatUtils.stringToDate(dateString, "yyyy-MM-dd HH:mm");
                // 是否私有
                int is_private=0;
                // "limits" is optional: missing gives 0 and a public video; any positive value,
                // for example 2, marks it private.
                if (videoObj.has("limits")) {
                    is_private = videoObj.getInt("limits");
                }
                boolean isPrivate=false;
                if (is_private>0) {
                    isPrivate=true;
                }

                // Videos without "videofolderid" are stored with folder id 0.
                long customFolderId = 0;
                if (videoObj.has("videofolderid")) {
                    customFolderId = videoObj.getLong("videofolderid");
                }
                // Each record is written on its own as it is parsed, so a JSONException part way
                // leaves the earlier items of the page already stored.
                videoService.syncRecord(sdbId, sourceId, remoteUrl, title, descr, thumbUrl, playCount, likeCount,
                        catalogCode, userId, duration, filesize, createDate.getTime(), isPrivate, customFolderId);
            }
            return lastId;
        }
        return lastId;
    }

    /**
     * 同步远程收藏到本地数据库，返回本次同步的条数
     */
    private int syncLocalFav(String remoteData) throws Exception {
        // Writes one page of favourites through FavVideoService and returns the page's item count;
        // the favourites task stops paging when this is 0.
        JSONObject jObj = new JSONObject(remoteData);
        // Result unused; the call only makes a reply without an integer "count" throw.
        jObj.getInt("count");
        JSONArray videoArray = jObj.getJSONArray("list");
        int videoCount = videoArray.length();
        if (videoCount > 0) {
            FavVideoService videoService = new FavVideoService(BaseApplication.getContext());
            for (int i=0; i < videoCount; i++) {
                JSONObject videoObj = videoArray.getJSONObject(i);
                // 视频数据库ID
                long sdbId = videoObj.getLong("videoid");
                // 分类编码
                String catalogCode = videoObj.getString("catalog");
                // 视频播放地址
                String remoteUrl = videoObj.getString("playUrl");
                // 视频标题
                String title = videoObj.getString("title");
                // 视频介绍
                String descr = videoObj.getString("descr");
                // 缩略图路径
                String thumbUrl = videoObj.getString("thumbUrl");
                // 视频时长
                long duration = videoObj.getLong("duration");
                // 视频大小
                long filesize = videoObj.getLong("filesize");
                // 视频播放次数
                int playCount = videoObj.getInt("views");
                // 视频喜欢次数
                int likeCount = videoObj.getInt("likes");

                // 视频上传时间
                String dateString = videoObj.getString("createDate");
                Date createDate = FormatUtils.stringToDate(dateString, "yyyy-MM-dd HH:mm");
                // 是否私有
                int is_private=0;
                if (videoObj.has("limits")) {
                    is_private = videoObj.getInt("limits");
                }
                boolean isPrivate=false;
                if (is_private>0) {
                    isPrivate=true;
                }
                // lastDate uses the same "yyyy-MM-dd HH:mm" format as createDate, and both are
                // stored as epoch milliseconds.
                dateString = videoObj.getString("lastDate");
                Date lastDate = FormatUtils.stringToDate(dateString, "yyyy-MM-dd HH:mm");
                // 用户id
                long userId = videoObj.getLong("userid");
                // 用户头像
                String userHead = videoObj.getString("head");
                // 用户昵称
                String userNickname = videoObj.getString("nickname");

                // 分享次数固定为0
                int shareCount = 0;

                // Share count is always 0 here; the owner's head and nickname are stored with the
                // video.
                videoService.syncRecord(sdbId, remoteUrl , title, descr, thumbUrl, playCount, likeCount,
                        catalogCode, userId, duration, filesize, createDate.getTime(), isPrivate,
                        shareCount, userHead, userNickname, lastDate.getTime());
            }
            // Example: a page of 10 items returns 10 and the task asks for the next page; a page
            // with an empty list returns 0 and ends the loop.
            return videoCount;
        }
        return videoCount;
    }



    /**
     * 从服务器端同步数据到本地数据库
     */
    class GetMyVideoFromServerAsynTask extends AsyncTask<Long, Void, Void>{
        // 错误码:101代表网站未响应，102代表JSON解析错误，103连接超时
        private int errCode = 0;

        // 服务器返回的视频列表
        private List<VideoInfo> videoList = new ArrayList<VideoInfo>();

        /**
         * Fetches pages of 10 until a page yields lastId 0; the first non-200 status or exception
         * ends the loop and sets errCode, and videoList keeps whatever was added so far.
         */
        @Override
        protected Void doInBackground(Long... params) {
            // Each request asks for rows after this id; it is replaced by the last videoid of the
            // page just read.
            long minId = params[0];
            DefaultHttpClient httpclient = null;
            try {
                // A new client and parameter set is built for every page because the previous
                // client's connection manager is shut down after its body is read.
                do {
                    HttpParams httpParameters = new BasicHttpParams();
                    httpParameters.setParameter("charset", "UTF-8");
                    // 5 seconds to connect and 30 seconds for the socket to wait for data.
                    HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
                    HttpConnectionParams.setSoTimeout(httpParameters, 30000);
                    httpclient = new DefaultHttpClient(httpParameters);
                    HttpPost httppost = new HttpPost("https://www.lesson-cloud.example/api/user/getVideoListForPage");
                    BaseApplication myApp = BaseApplication.getInstance();
                    // The server identifies the user from the app's session id sent as a
                    // JSESSIONID cookie.
                    httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
                    JSONObject jObject = new JSONObject();
                    jObject.put("userid", myApp.getUserInfo().getUserId());
                    jObject.put("startid", minId);
                    // Example: startid 0, rows 10 returns ids 5..40; the next request sends
                    // startid 40. An empty list returns 0 and stops the loop.
                    jObject.put("rows", 10);

                    // getVideoListForPage={"userid":10400,"startid":100,"rows":3}
                    List<NameValuePair> nvPairs = new ArrayList<NameValuePair>();
                    // The JSON request is sent as the value of a single form field named
                    // getVideoListForPage, form-encoded in UTF-8.
                    nvPairs.add(new BasicNameValuePair("getVideoListForPage", jObject.toString()));
                    httppost.setEntity(new UrlEncodedFormEntity(nvPairs, HTTP.UTF_8));
                    HttpResponse response = httpclient.execute(httppost);

                    int code = response.getStatusLine().getStatusCode();
                    // Any non-200 status sets errCode 101 and leaves the loop, so onPostExecute
                    // saves nothing, even pages already collected.
                    if (code != HttpStatus.SC_OK) {
                        errCode = 101;
                        break;
                    }

                    // 服务器返回的count+list json字符串
                    String strResult = EntityUtils.toString(response.getEntity()).trim();
                    // The body is read completely before shutdown, since the entity stream is
                    // unusable afterwards.
                    httpclient.getConnectionManager().shutdown();

                    // 解析接口返回的数据到私有数组中
                    minId = addIntoList(strResult);
                } while(minId != 0);

            } catch (IOException e) {
                // Every IOException, including connect and read timeouts, is reported as 103.
                errCode = 103;
            } catch (JSONException e) {
                // A reply that is not the expected count+list JSON is reported as 102.
                errCode = 102;
            } finally {
                // Shuts down the last client if the loop left early; when it ended normally the
                // client is already shut down.
                if (httpclient != null) {
                    httpclient.getConnectionManager().shutdown();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void nothing) {
            // Runs on the main thread; the flag is cleared first so the next syncRemoteVideo call
            // can start, whatever the outcome.
            isVideoSyncing = false;
            if (errCode == 0) {
                // 同步所有视频列表到到数据库中
                long userId = BaseApplication.getInstance().getUserInfo().getUserId();
                RecordVideoService recordService = new RecordVideoService(BaseApplication.getContext());
                // The whole collected list is passed to the database in one call, only when every
                // page came back without error.
                recordService.syncVideos(userId, videoList);
                // Listeners hear of the video sync only on success.
                videoSyncFinish();
            } else {
                String err = "未知错误";
                if (errCode == 101) {
                    err = "网站未响应";
                } else if (errCode == 102) {
                    err = "JSON解析错误";
                } else if (errCode == 103) {
                    err = "连接超时";
                }
                // Failures are only logged; no listener callback is sent.
                Log.e("SyncManager", "同步服务器端微课失败:" + err);
            }
        }

        /**
         * 将同步到的服务器微课，加入到私有数组中，返回最后一条的ID
         */
        private long addIntoList(String remoteData) throws JSONException {
            // Parses one page into VideoInfo objects appended to videoList and returns the last
            // videoid, or 0 when the list is empty; paging goes on while this is nonzero.
            long lastId = 0;
            // The return value is not used.
            BaseApplication.getInstance().getUserInfo().getUserId();

            JSONObject jObj = new JSONObject(remoteData);
            // Result unused; it only makes the reply require an integer "count".
            jObj.getInt("count");
            JSONArray videoArray = jObj.getJSONArray("list");
            int videoCount = videoArray.length();
            if (videoCount > 0) {
                for (int i = 0; i < videoCount; i++) {
                    VideoInfo videoInfo = new VideoInfo();
                    JSONObject videoObj = videoArray.getJSONObject(i);
                    // 视频数据库ID
                    long sdbId = videoObj.getLong("videoid");
                    // Overwritten on each item, so the page's final item sets the next startid.
                    lastId = sdbId;
                    videoInfo.setSdbId(sdbId);
                    // 视频播放地址
                    videoInfo.setRemoteUrl(videoObj.getString("playUrl"));
                    // 视频源id
                    String sourceId = getSourceIdFromRemoteUrl(videoInfo.getRemoteUrl());
                    videoInfo.setSourceId(sourceId);
                    // 视频标题
                    videoInfo.setTitle(videoObj.getString("title"));
                    // 视频介绍
                    videoInfo.setDescription(videoObj.getString("descr"));
                    // 缩略图路径
                    videoInfo.setThumbUrl(videoObj.getString("thumbUrl"));
                    // 视频时长
                    videoInfo.setDuration(videoObj.getLong("duration"));
                    // 视频大小
                    videoInfo.setFilesize(videoObj.getLong("filesize"));
                    // 视频播放次数
                    videoInfo.setPlayCount(videoObj.getInt("views"));
                    // 视频喜欢次数
                    videoInfo.setLikeCount(videoObj.getInt("likes"));
                    // 分类编码
                    videoInfo.setCatalogCode(videoObj.getString("catalog"));
                    // 视频上传时间
                    String dateString = videoObj.getString("createDate");
                    Date createDate = FormatUtils.stringToDate(dateString, "yyyy-MM-dd HH:mm");
                    videoInfo.setCreateTime(createDate.getTime());
                    // 是否私有
                    int is_private = 0;
                    if (videoObj.has("limits")) {
                        is_private = videoObj.getInt("limits");
                    }
                    boolean isPrivate = false;
                    if (is_private > 0) {
                        isPrivate = true;
                    }
                    videoInfo.setIsPrivate(isPrivate);
                    // 所属文件夹Id
                    long customFolderId = 0;
                    if (videoObj.has("videofolderid")) {
                        customFolderId = videoObj.getLong("videofolderid");
                    }
                    videoInfo.setCustomFolderId(customFolderId);
                    // videoList belongs to this task instance, so each sync starts from an empty
                    // list.
                    videoList.add(videoInfo);
                }
                return lastId;
            }
            return lastId;
        }
    }

    /**
     * 从服务器端同步用户收藏到本地数据库
     */
    class GetMyFavFromServerAsynTask extends AsyncTask<Integer, Void, Void> {
        /**
         * Walks favourite pages from the given number, writing each page to the database at once,
         * until a page comes back empty; then it posts favSyncFinish from this worker thread.
         */
        @Override
        protected Void doInBackground(Integer... params) {
            int page = params[0];
            DefaultHttpClient httpclient = null;
            try {
                do {
                    HttpParams httpParameters = new BasicHttpParams();
                    httpParameters.setParameter("charset", "UTF-8");
                    HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
                    HttpConnectionParams.setSoTimeout(httpParameters, 30000);
                    httpclient = new DefaultHttpClient(httpParameters);
                    HttpPost httppost = new HttpPost("https://www.lesson-cloud.example/api/web/findCollectVideos");
                    BaseApplication myApp = BaseApplication.getInstance();
                    httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
                    List<NameValuePair> nvPairs = new ArrayList<NameValuePair>();
                    // Page number, starting at 1 and raised by one after each page that had items.
                    nvPairs.add(new BasicNameValuePair("page", String.valueOf(page)));
                    nvPairs.add(new BasicNameValuePair("rows", "10"));    // 每页向服务器请求10条记录
                    // Fixed filter values sent with every request: catalogCode "000000" and an
                    // empty key.
                    nvPairs.add(new BasicNameValuePair("catalogCode", "000000"));
                    nvPairs.add(new BasicNameValuePair("key", ""));
                    httppost.setEntity(new UrlEncodedFormEntity(nvPairs, HTTP.UTF_8));
                    HttpResponse response = httpclient.execute(httppost);

                    int httpState = response.getStatusLine().getStatusCode();
                    // A non-200 status only logs and stops; pages already written stay in the
                    // database and no finish notice is sent.
                    if (httpState != HttpStatus.SC_OK) {
                        Log.e("EventManager", "同步远程数据库失败, status code=" + String.valueOf(httpState));
                        break;
                    }

                    // 服务器返回的count+list json字符串
                    String strResult = EntityUtils.toString(response.getEntity()).trim();
                    httpclient.getConnectionManager().shutdown();
                    try {
                        int syncCount = syncLocalFav(strResult);
                        // An empty page means every favourite has been written, so listeners are
                        // notified before the loop ends.
                        if (syncCount == 0) {
                            // 全部同步完成
                            favSyncFinish();
                            break;
                        }
                    } catch (Exception e) {
                        // A page that fails to parse stops paging without a finish notice; items
                        // already written stay.
                        e.printStackTrace();
                        break;
                    }
                    // Advances to the next page; the loop only ends through one of the breaks
                    // above.
                    page ++;
                } while (true);
            } catch (Exception e) {
                // Catches request and network exceptions, which also end paging without a finish
                // notice.
                e.printStackTrace();
            } finally {
                if (httpclient != null) {
                    httpclient.getConnectionManager().shutdown();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void nothing) {
            // Only clears the flag; on success the finish notice was already sent from
            // doInBackground.
            isFavSyncing = false;
        }
    }

    /**
     * 同步自定义文件夹
     */
    class GetCustomFolderFromServerAsynTask extends AsyncTask<Long, Void, Void> {

        // 错误码:101代表网站未响应，102代表JSON解析错误，103连接超时
        private int errCode = 0;

        // 服务器返回的自定义文件夹列表
        private List<CustomFolderInfo> folderList = new ArrayList<>();

        /**
         * Pages through folders by last folder id, 10 per request, until a page yields 0,
         * collecting them in folderList; errors set errCode as in the video task.
         */
        @Override
        protected Void doInBackground(Long... params) {
            // Replaced by the last videofolderid of each page so the next request continues after
            // it.
            long startId = params[0];     // 起始文件夹ID
            DefaultHttpClient httpclient = null;
            try {
                do {
                    HttpParams httpParameters = new BasicHttpParams();
                    httpParameters.setParameter("charset", "UTF-8");
                    HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
                    HttpConnectionParams.setSoTimeout(httpParameters, 30000);
                    httpclient = new DefaultHttpClient(httpParameters);
                    HttpPost httppost = new HttpPost("https://www.lesson-cloud.example/api/user/videoFolders");
                    BaseApplication myApp = BaseApplication.getInstance();
                    httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());

                    // videoFolders={"startid":0,"rows":3}
                    JSONObject jObject = new JSONObject();
                    // Unlike the video request, no user id is sent; the server relies on the
                    // session cookie alone.
                    jObject.put("startid", startId);
                    jObject.put("rows", 10);
                    List<NameValuePair> nvPairs = new ArrayList<NameValuePair>();
                    nvPairs.add(new BasicNameValuePair("videoFolders", jObject.toString()));
                    httppost.setEntity(new UrlEncodedFormEntity(nvPairs, HTTP.UTF_8));
                    HttpResponse response = httpclient.execute(httppost);

                    int code = response.getStatusLine().getStatusCode();
                    if (code != HttpStatus.SC_OK) {
                        // A non-200 status ends paging with 101, and onPostExecute discards the
                        // partial list.
                        errCode = 101;
                        break;
                    }

                    // 服务器返回的list json字符串
                    String strResult = EntityUtils.toString(response.getEntity()).trim();
                    // Shut down after the body is read; a new client is built for the next page.
                    httpclient.getConnectionManager().shutdown();

                    // 解析接口返回的数据到folderList数组中
                    startId = addIntoCustomFolderList(strResult);
                } while(startId != 0);
            } catch (IOException e) {
                // All IOExceptions, timeouts included, map to 103.
                errCode = 103;
            } catch (JSONException e) {
                errCode = 102;
            } finally {
                if (httpclient != null) {
                    httpclient.getConnectionManager().shutdown();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void nothing) {
            // Cleared on the main thread before anything else, so a failed sync can be retried.
            isFolderSyncing = false;
            if (errCode == 0) {
                long userId = BaseApplication.getInstance().getUserInfo().getUserId();
                CustomFolderService customFolderService = new CustomFolderService(BaseApplication.getContext());
                // The complete folder list goes to the database in one call, only after every page
                // succeeded.
                customFolderService.syncFolders(userId, folderList);

                folderSyncFinish();
            } else {
                String err = "未知错误";
                if (errCode == 101) {
                    err = "网站未响应";
                } else if (errCode == 102) {
                    err = "JSON解析错误";
                } else if (errCode == 103) {
                    err = "连接超时";
                }
                // On failure only a log line is written; listeners get no folder notice.
                Log.e("SyncManager", "同步自定义文件夹失败:" + err);
            }
        }

        // 将同步到的自定义文件夹加入到私有数组中
        private long addIntoCustomFolderList(String remoteData) throws JSONException {
            // Parses one page into CustomFolderInfo objects and returns the last videofolderid, or
            // 0 for an empty list; unlike the video parser it does not read "count".
            long lastId = 0;
            JSONObject fObj = new JSONObject(remoteData);
            JSONArray folderArray = fObj.getJSONArray("list");
            int foldeCount = folderArray.length();
            if (foldeCount > 0) {
                CustomFolderInfo folderInfo;
                for (int i = 0; i < foldeCount; i++) {
                    JSONObject folderObj = folderArray.getJSONObject(i);
                    folderInfo = new CustomFolderInfo();
                    // 自定义目录Id
                    long folderId = folderObj.getLong("videofolderid");
                    folderInfo.setFolderId(folderId);
                    // Overwritten on each item, so the last folder on the page sets the next
                    // startid.
                    lastId = folderId;
                    // 自定义目录名称
                    folderInfo.setFolderName(folderObj.getString("title"));
                    // 分类编码
                    folderInfo.setCatalogCode(folderObj.getString("catalog"));

                    // folderList belongs to this task, so each run starts empty.
                    folderList.add(folderInfo);
                }
                return lastId;
            }
            return lastId;
        }
    }
}
