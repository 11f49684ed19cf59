/*
 * Long-running service that sets up event-manager handlers, then every two minutes, while a
 * network is available, posts a keep-alive request and syncs the logged-in user's profile from the
 * reply. onStartCommand creates each manager's handlers and schedules runnable on handler. Each
 * run starts ActiveTestAsynTask, which on a worker thread passes the response body or a failure to
 * taskHandler. taskHandler compares the returned fields with the shared UserInfo in
 * BaseApplication, updates the ones that differ and raises events. A failed request instead clears
 * the WebView caches and marks the user logged out. onDestroy cancels the schedule, unregisters
 * the connectivity receiver and destroys the managers.
 */
package com.qualazo.iteacherphone.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.common.NetworkDetector;
import com.qualazo.iteacherphone.manager.CourseEventManager;
import com.qualazo.iteacherphone.manager.GroupEventManager;
import com.qualazo.iteacherphone.manager.KnowledgeMapEventManager;
import com.qualazo.iteacherphone.manager.PayEventManager;
import com.qualazo.iteacherphone.manager.SyncManager;
import com.qualazo.iteacherphone.manager.SystemEventManager;
import com.qualazo.iteacherphone.manager.UploadManager;
import com.qualazo.iteacherphone.manager.VideoEventManager;

import java.io.File;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class MainService extends Service {
    private static final String TAG = "MainService";
    /**
     * Message codes for taskHandler. Success carries the response body in the "data" bundle entry;
     * failure carries nothing.
     */
    private static final int WHAT_ACTIVETEST_SUCCESSED = 0x01;
    private static final int WHAT_ACTIVETEST_FAILED = 0x02;
    private BaseApplication myApp;
    /**
     * Becomes true once onCreate runs.
     */
    public boolean theServiceIsStart = false;
    private IBinder binder = new LocalBinder();
    /**
     * Drives only the two-minute schedule. Results go through taskHandler instead.
     */
    private final Handler handler = new Handler();
    private SystemEventManager systemEventManager;
    private VideoEventManager videoEventManager;
    private GroupEventManager groupEventManager;
    private SyncManager syncManager;
    private UploadManager uploadManager;
    private PayEventManager payEventManager;

    private BroadcastReceiver mReceiver;

	/**
	 * Created while the service object is constructed, so its messages run on the service's main
	 * thread rather than on the AsyncTask worker. That is why UserInfo updates and manager events
	 * happen here.
	 */
	private Handler taskHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case WHAT_ACTIVETEST_SUCCESSED:
                try {
                    JSONObject jsonObj = new JSONObject(msg.getData().getString("data"));
                    int nResult = jsonObj.getInt("err");
                    // A nonzero "err" or a logged-out state ignores the reply. Fields read with
                    // getString or getInt without a has() check are required: if one is missing,
                    // the exception is caught below. Fields already updated before that point keep
                    // their new values, but no userInfoChanged event is raised.
                    if (nResult == 0 && myApp.getIsLoggedin()) {
                        boolean isChanged = false;
                        String nickname = jsonObj.getString("nickname");
                        if (!nickname.equals(myApp.getUserInfo().getNickname())) {
                            myApp.getUserInfo().setNickname(nickname);
                            isChanged = true;
                        }
                        
                        String email = jsonObj.getString("email");
                        if (!email.equals(myApp.getUserInfo().getEmail())){
                        	myApp.getUserInfo().setEmail(email);
                        	isChanged = true;
                        }
                        
                        String mobile = jsonObj.getString("mobile");
                        if (!mobile.equals(myApp.getUserInfo().getMobile())){
                        	myApp.getUserInfo().setMobile(mobile);
                        	isChanged = true;
                        }
                        
                        String head = jsonObj.getString("head");
                        if (!head.equals(myApp.getUserInfo().getHead())) {
                            myApp.getUserInfo().setHead(head);
                            isChanged = true;
                        }            
                        
                        int follows = jsonObj.getInt("follows");
                        if(follows != myApp.getUserInfo().getFollows()){
                        	myApp.getUserInfo().setFollows(follows);
                        	isChanged = true;
                        }
                        
                        int fans = jsonObj.getInt("fans");
                        if(fans != myApp.getUserInfo().getFans()){
                        	myApp.getUserInfo().setFans(fans);
                        	isChanged = true;
                        }
                        
                        int videos = jsonObj.getInt("videos");
                        if(videos != myApp.getUserInfo().getVideos()){
                        	myApp.getUserInfo().setVideos(videos);
                        	isChanged = true;
                        }
                        
                        int likes = jsonObj.getInt("likes");
                        if(likes != myApp.getUserInfo().getLikes()){
                        	myApp.getUserInfo().setLikes(likes);
                        	isChanged = true;
                        }
                        
                        String birthday = jsonObj.getString("birthday");
                        if(!birthday.equals(myApp.getUserInfo().getBirthday())){
                        	myApp.getUserInfo().setBirthday(birthday);
                        	isChanged = true;
                        }
                        // "city", "sex" and "point" are optional and are compared only when
                        // present.
                        if(jsonObj.has("city")){
                        	String city = jsonObj.getString("city");
                        	if(!city.equals(myApp.getUserInfo().getCity())){
                        		myApp.getUserInfo().setCity(city);
                        		isChanged = true;
                        	}
                        }
                        
                        String intro = jsonObj.getString("intro");
                        if(!intro.equals(myApp.getUserInfo().getDescr())){
                        	myApp.getUserInfo().setDescr(intro);
                        	isChanged = true;
                        }    
                        
                        String realname = jsonObj.getString("realname");
                        if(!realname.equals(myApp.getUserInfo().getRealname())){
                        	myApp.getUserInfo().setRealname(realname);
                        	isChanged = true;
                        }  
                        
                        if(jsonObj.has("sex")){
                        	int sex = jsonObj.getInt("sex");
                        	if(sex != myApp.getUserInfo().getSex()){
                        		myApp.getUserInfo().setSex(sex);
                        		isChanged = true;
                        	}
                        }
                        
                        if(jsonObj.has("point")){
                        	int points = jsonObj.getInt("point");
                        	if(points != myApp.getUserInfo().getPoints()){
                        		myApp.getUserInfo().setPoints(points);
                        		isChanged = true;
                        	}
                        }
                        
                        // One event covers any number of changes. For example, if both nickname
                        // and fans differ, userInfoChanged is called once.
                        if(isChanged){
                        	SystemEventManager.getManager().userInfoChanged();
                        }

                        // Only the event is raised here; this method does not store the new count
                        // in myApp.
                        int notifyCount = jsonObj.getInt("notifynum");
                        if(myApp.getNotifyCount() != notifyCount){
                        	SystemEventManager.getManager().notifyCountChanged(notifyCount);
                        }
                        
                        
                    }                         
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case WHAT_ACTIVETEST_FAILED:

                // Reached on any non-200 status or any exception during the request, including
                // timeouts. In each case the WebView caches are wiped and the user is logged out.
                clearWebViewCache();
                
                myApp.setIsLoggedin(false);
                SystemEventManager.getManager().loginStateChanged(SystemEventManager.STATE_LOGOUT);
                break;
            default:
                break;
            }
        }
    };

    /**
     * Sends a single keep-alive POST. It reports only through taskHandler messages, which is why
     * onPostExecute does nothing.
     */
    class ActiveTestAsynTask extends AsyncTask<Void, Void, Void>{
		@Override
		protected Void doInBackground(Void... params) {
			DefaultHttpClient httpclient = null;
			try{
				HttpParams parms = new BasicHttpParams();
                parms.setParameter("charset", "UTF-8");
                HttpConnectionParams.setConnectionTimeout(parms, 5000); 
                HttpConnectionParams.setSoTimeout(parms, 30000); 
                httpclient = new DefaultHttpClient(parms);

				HttpPost httppost = new HttpPost("https://www.server.example/api/user/keepAlive");
                // Reads the same BaseApplication singleton that the field holds, since onCreate
                // fills the field from getInstance().
                BaseApplication myApp = BaseApplication.getInstance();
                // When no user is logged in, the request goes out without a session cookie.
                if (myApp.getIsLoggedin()) {
                    httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
                }
                HttpResponse response = httpclient.execute(httppost);
                if (response.getStatusLine().getStatusCode() == 200) {
                    String strResult = EntityUtils.toString(response.getEntity());
                    strResult = strResult.trim();
                    
                    Message msg = new Message();
                    Bundle b = new Bundle();
                    b.putString("data", strResult);
                    msg.setData(b);
                    msg.what = WHAT_ACTIVETEST_SUCCESSED;
                    // Hands the trimmed body across threads. JSON parsing happens later on
                    // taskHandler's thread.
                    taskHandler.sendMessage(msg);
                } else {
                	taskHandler.sendEmptyMessage(WHAT_ACTIVETEST_FAILED);
        		}
			}catch(Exception e){
				taskHandler.sendEmptyMessage(WHAT_ACTIVETEST_FAILED);
			}finally{
				if (httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
		}
		
	}

    /**
     * Deletes the WebView databases by name, then the two cache directories under the files and
     * cache dirs, each only if it exists.
     */
    public void clearWebViewCache() {

        //清理Webview缓存数据库
        try {
            deleteDatabase("webview.db");
            deleteDatabase("webviewCache.db");
        } catch (Exception e) {
            e.printStackTrace();
        }

        //WebView 缓存文件
        File appCacheDir = new File(getFilesDir().getAbsolutePath() + "/webcache");
        Log.e(TAG, "appCacheDir path="+appCacheDir.getAbsolutePath());

        File webviewCacheDir = new File(getCacheDir().getAbsolutePath() + "/webviewCache");
        Log.e(TAG, "webviewCacheDir path=" + webviewCacheDir.getAbsolutePath());

        //删除webview 缓存目录
        if(webviewCacheDir.exists()) {
            deleteFile(webviewCacheDir);
        }
        //删除webview 缓存缓存目录
        if(appCacheDir.exists()) {
            deleteFile(appCacheDir);
        }
    }

    /**
     * 递归删除 文件/文件夹
     */
    private void deleteFile(File file) {

        // Children are deleted first, because File.delete does not remove a non-empty directory.
        // The directory itself is deleted last, at the end of this branch.
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                File files[] = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    deleteFile(files[i]);
                }
            }
            file.delete();
        } else {

            Log.e(TAG, "delete file no exists " + file.getAbsolutePath());
        }
    }
    /**
     * Reschedules itself after every run, whether or not a request was sent, so the check repeats
     * every two minutes until removeCallbacks stops it.
     */
    private Runnable runnable = new Runnable() {

        @Override
        public void run() {
            // Being offline at a tick skips the request entirely, so it never reaches the failure
            // path that logs the user out.
            if (NetworkDetector.detect(MainService.this)) {
            	ActiveTestAsynTask activeTestAsynTask = new ActiveTestAsynTask();
            	activeTestAsynTask.execute();
            }
            handler.postDelayed(this, 2 * 60 * 1000);// 间隔2分钟
        }

    };

    @Override
    public void onCreate() {
        super.onCreate();
        myApp = BaseApplication.getInstance();
        theServiceIsStart = true;
        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        mReceiver = new NetworkChangedReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mReceiver, mFilter);  
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        systemEventManager = SystemEventManager.getManager();
        videoEventManager = VideoEventManager.getManager();
        groupEventManager = GroupEventManager.getManager();
        syncManager = SyncManager.getManager();
        uploadManager = UploadManager.getManager();
        payEventManager = PayEventManager.getManager();
        
        videoEventManager.createHandler();

        systemEventManager.createHandler();
        
        groupEventManager.createHandler();
        
        payEventManager.createHandler();
        
        syncManager.createHandler();
        
        uploadManager.createErrorHandler();
        
        uploadManager.createProgressHandler();
        
        uploadManager.createSuccessHandler();
        
        CourseEventManager.getManager().createHandler();
        
        KnowledgeMapEventManager.getManager().createHandler();

        // Removing before posting leaves a single pending run even when onStartCommand is called
        // repeatedly. The first check happens two minutes after start, not immediately.
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, 2 * 60 * 1000);// 间隔2分钟

        super.onStartCommand(intent,flags,startId);
        // START_STICKY asks the system to recreate the service after it is killed. The intent may
        // then be null, which this method never reads.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
    	// Stops the schedule first, so no new keep-alive starts while the managers are being
    	// destroyed.
    	handler.removeCallbacks(runnable);
    	unregisterReceiver(mReceiver);
        systemEventManager.destroy();
        syncManager.destroy();
        groupEventManager.destroy();
        videoEventManager.destroy();
        uploadManager.destroy();
        payEventManager.destroy();
        super.onDestroy();
    }

    public void stop(){
       stopSelf();       
    }
            
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
       
    /**
     * Hands bound clients in the same process the service instance itself.
     */
    public class LocalBinder extends Binder {
        public MainService getService(){
            return MainService.this;
        }
    }
    
    /**
     * getRunningTasks(1) returns at most the top task. The result is true when there is no task or
     * the top activity belongs to another package.
     */
    private boolean isInBackground(){  
    	ActivityManager activeManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasksInfo= activeManager.getRunningTasks(1);
        
        return !(tasksInfo.size() > 0 && getPackageName().equals(tasksInfo.get(0).topActivity.getPackageName()) );  
    }  
    
    /**
     * True only when the top activity's class name equals the argument exactly, as a fully
     * qualified name.
     */
    private boolean isOnForeground(String activityName){
    	ActivityManager activeManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasksInfo= activeManager.getRunningTasks(1);
        
        return tasksInfo.size() > 0 && tasksInfo.get(0).topActivity.getClassName().equals(activityName);
    }
}
