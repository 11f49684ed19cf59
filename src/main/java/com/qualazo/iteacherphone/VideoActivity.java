/*
 * Plays one video described by a parcelled VideoInfo, from either a local recording or a remote
 * URL, with a media controller and a like/share panel that hide themselves after three seconds. A
 * polling runnable on the main Handler reads the playback position every 1.5 seconds. When the
 * position stalls it shows a buffering dialog, and when the position advances it adds the
 * wall-clock time between polls to mTotalPlayDuration. The lifecycle callbacks restart or end that
 * poll and clear mPrevTimestamp, so paused or stopped time is not counted. Four AsyncTasks post
 * form-encoded JSON with the session cookie: a play count at creation for uploaded videos, a like,
 * a share notice, and the total watched seconds from onDestroy.
 */
package com.qualazo.iteacherphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.baidu.mobstat.StatService;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.common.Constants;
import com.qualazo.iteacherphone.model.bean.VideoInfo;
import com.qualazo.iteacherphone.utils.ShareTo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/** 
 * 微课视频播放
 *
 */

public class VideoActivity extends Activity { 
	private VideoView videoView;
	private String videoUrl;
	private final Handler handler = new Handler();
	/**
	 * Last playback position seen by the poll. onCreate sets it to -1, so the first advance never
	 * dismisses the dialog through the old_position > -1 test.
	 */
	private int old_position = 0; 	
	/**
	 * Set by the error listener and cleared in onCreate. While it is true, the poll stops
	 * rescheduling itself.
	 */
	private boolean isError = false;
	/**
	 * Set in onStop, onDestroy and on a confirmed exit, and cleared in onStart. While it is true,
	 * the poll ends at its next run.
	 */
	private boolean isStop = false;
	/**
	 * Buffering ProgressDialog. It is created in the first onStart, then reused and shown again by
	 * later onStart calls and by the poll.
	 */
	private Dialog dialog;
	/**
	 * Stall flag. The first poll with an unchanged position sets it, and the next such poll shows
	 * the dialog. Every dismissal clears it, so a stall must be seen on two polls in a row again.
	 */
	private boolean maybe;
	
	private BaseApplication myApp;
	
	private VideoInfo mVideoInfo;
	
	private View mActionPanel;
	private TextView tvTitle;
	private TextView tvLikeCount;
	private FrameLayout mcDiv;		
	private Button mBtnLikeit;
	private Button mBtnShareit;
	
	/**
	 * Sent as "topicid" in the duration report. It stays 0 when the intent has no missionId extra.
	 */
	private long mMissionId = 0;
	private long mTotalPlayDuration = 0;	// 观看总时长
	/**
	 * Zero means there is no baseline, and every accumulation skips a zero baseline, so the first
	 * interval after a reset is never counted.
	 */
	private long mPrevTimestamp = 0;	// 上次记录播放进度的时间

	/**
	 * The intent extras must contain a "videoInfo" parcelable, while "missionId" is optional. All
	 * listeners are wired before setVideoURI, so preparation and errors are caught from the start.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);
		myApp = (BaseApplication)this.getApplication();
		
		Bundle b = getIntent().getExtras();        
        mVideoInfo = b.getParcelable("videoInfo");
        if (b.containsKey("missionId"))
        	mMissionId = b.getLong("missionId");
		
		mActionPanel = findViewById(R.id.actionPanel);
		mcDiv = findViewById(R.id.mcDiv);
		mBtnLikeit = findViewById(R.id.btnLikeit);
		mBtnShareit = findViewById(R.id.btnShareit);  
		
		// Uploaded videos with a filename use the copy under RECORD_PATH when that file exists,
		// and otherwise the remote URL. For example, a missing "a.mp4" falls back to
		// getRemoteUrl(). Videos that are not uploaded always use the local path.
		if (mVideoInfo.getIsUpload()) {
			if (mVideoInfo.getFilename() != null) {               	
	        	// 这是本地未删除文件是优先考试播放
	        	videoUrl = Constants.RECORD_PATH + "/" + mVideoInfo.getFilename();
	        	File f = new File(videoUrl);
	        	if (!f.exists())
	        		videoUrl = mVideoInfo.getRemoteUrl();
			}
	        else 
	        	videoUrl = mVideoInfo.getRemoteUrl();
		}
		else 
			videoUrl = Constants.RECORD_PATH + "/" + mVideoInfo.getFilename();		
		
		tvTitle = findViewById(R.id.tvTitle);
		tvTitle.setText(mVideoInfo.getTitle());
		
		tvLikeCount = findViewById(R.id.tvLikeCount);
		tvLikeCount.setText(String.valueOf(mVideoInfo.getLikeCount()));
		
		// The like button is visible only to a logged-in user who is watching another user's
		// video.
		if (myApp.getIsLoggedin()) {
			if (mVideoInfo.getUserId() == myApp.getUserInfo().getUserId()) {
				mBtnLikeit.setVisibility(View.GONE);
			}
			else {
				mBtnLikeit.setVisibility(View.VISIBLE);
			}
		}
		else {
			mBtnLikeit.setVisibility(View.GONE);
		}
		
		videoView = this.findViewById(R.id.videoView1); 
		
		MediaController mc = new MediaController(this);
		
		// The controller is docked at the bottom of mcDiv instead of floating over the video, so
		// showController can hide it together with the action panel.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.BOTTOM;
		mc.setLayoutParams(lp);
		// addView throws if the view already has a parent, so any parent is detached first.
		if (mc.getParent() != null) ((ViewGroup)mc.getParent()).removeView(mc);		
		mcDiv = findViewById(R.id.mcDiv);
		mcDiv.addView(mc);
		
		videoView.setMediaController(mc); 
		
		// Returning false leaves the touch unconsumed, so VideoView's own touch handling still
		// runs after the panel toggles.
		videoView.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				showController();
				return false;
			}			
		});
		
		mBtnLikeit.setOnClickListener(new View.OnClickListener() {      
            @Override
            public void onClick(View v) {
            	// 检查是否已经登录
        		if (!myApp.getIsLoggedin()) {
        			// 跳转到登录窗体..
        			Intent newIntent = new Intent(VideoActivity.this, LoginActivity.class);
            		startActivity(newIntent);
        		}
        		else {
        			// A like is sent only when getSdbId() is non-zero. With zero, a logged-in
        			// click does nothing.
        			if (mVideoInfo.getSdbId() != 0) {
        				LikeAsynTask likeAsynTask = new LikeAsynTask();
	           	    	likeAsynTask.execute(mVideoInfo.getSdbId());
        			}
        		}
            }
        });        
		
		mBtnShareit.setOnClickListener(new View.OnClickListener() {      
            @Override
            public void onClick(View v) {
            	if (!myApp.getIsLoggedin()) {
            		// Playback is paused before leaving for the login screen.
            		videoView.pause();
        			// 跳转到登录窗体..
        			Intent newIntent = new Intent(VideoActivity.this, LoginActivity.class);
            		startActivity(newIntent);
        		}
            	else {            		
            		// With getSdbId() equal to 0, a hint is shown only when the video exists as a
            		// local file. Otherwise the click is silent.
            		if (mVideoInfo.getSdbId() == 0) {
            			File file = new File(videoUrl);
                    	if (file.exists()) {
                    		Toast toast = Toast.makeText(VideoActivity.this, "请将微课视频上传到云端后再尝试分享!", Toast.LENGTH_SHORT);
    		    			toast.show();
                    	}
            		}
            		else {
            			videoView.pause();
            			
            			// The owner may share a private video, but other users get a refusal
            			// toast.
            			if (mVideoInfo.getIsPrivate() && mVideoInfo.getUserId() != myApp.getUserInfo().getUserId()) {
                			Toast toast = Toast.makeText(VideoActivity.this, "私有视频，不能分享!", Toast.LENGTH_SHORT);
		    				toast.show();
                		} else {                		
                			// 分享后调用远程API通知服务器
                			String playUrl = "http://www.service.example/mobile/video.jsp?id=" + mVideoInfo.getSdbId();
    	    				// The share sheet opens first, and the server notice runs in the
    	    				// background without waiting for the share result.
    	    				ShareTo.shareRemoteVideo(VideoActivity.this, mVideoInfo, playUrl);
    	    				
    	    				NotifyShareAsynTask shareAsynTask = new NotifyShareAsynTask();
    	    				shareAsynTask.execute(mVideoInfo.getSdbId());
                		}
            		}
                }
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
            @Override
            public void onPrepared(MediaPlayer mp) {
            	// The first frame is ready, so the buffering dialog shown by onStart is closed and
            	// the stall flag is reset.
            	if (dialog != null){
            		dialog.dismiss();
                    maybe = false;
            	}            	
            }            	
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
            @Override
            public void onCompletion(MediaPlayer mp) {
            	if (dialog != null) {
            		dialog.dismiss();
                    maybe = false;
            	}            	
            	
            	// Adds the interval since the last advancing poll, then starts a new baseline. The
            	// poll clears that baseline once it sees isPlaying() false.
            	if (mPrevTimestamp != 0)
            		mTotalPlayDuration += System.currentTimeMillis() - mPrevTimestamp;

    			mPrevTimestamp = System.currentTimeMillis();
            	
                Toast.makeText(VideoActivity.this, "亲,视频已经结束了!", Toast.LENGTH_LONG).show();
            }
        });       
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener(){
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {  
            	isError = true;
            	// Removing the callbacks stops the progress poll. Returning true marks the error
            	// as handled, so the MediaPlayer does not go on to call the completion listener.
            	handler.removeCallbacks(runnable);
            	if (dialog != null) {
            		dialog.dismiss();
                    maybe = false;
            	}
            	Toast.makeText(VideoActivity.this, "视频加载失败，请稍候重试!", Toast.LENGTH_LONG).show();
                return true;
            }
        });        
        
        Uri uri=Uri.parse(videoUrl);
        videoView.setVideoURI(uri);        
        videoView.requestFocus();
      	
      	// 准备播放参数
		old_position = -1;
		isError = false;
        
        // The panel starts visible and hides itself after 3 seconds unless a touch toggles it
        // first.
        hideControllerHandler.postDelayed(hideControllerRunnable, 3 * 1000);
        
        // 增加播放次数
		if (mVideoInfo.getIsUpload()) {
			// The play count is posted only for uploaded videos, once per onCreate.
			AddPlayVideoCountAsynTask addPlayVideoCountAsynTask = new AddPlayVideoCountAsynTask();
			addPlayVideoCountAsynTask.execute(mVideoInfo.getSdbId());
		}
    }
	
	Handler hideControllerHandler = new Handler();
	/**
	 * Hides the controller and the action panel together, only if they are still visible when the
	 * delay ends.
	 */
	Runnable hideControllerRunnable = new Runnable() {
        public void run() {
        	if (mcDiv.getVisibility() == View.VISIBLE) {
        		mcDiv.setVisibility(View.INVISIBLE);
        		mActionPanel.setVisibility(View.INVISIBLE);
        	}
        }
    };
	
    /**
     * Toggles both views. Showing them restarts the 3-second hide timer, and hiding them cancels
     * any pending timer so it cannot fire later.
     */
    public void showController() {
    	if (mcDiv.getVisibility() == View.INVISIBLE) {
			mcDiv.setVisibility(View.VISIBLE);
			mActionPanel.setVisibility(View.VISIBLE);
			hideControllerHandler.removeCallbacks(hideControllerRunnable);
        	hideControllerHandler.postDelayed(hideControllerRunnable, 3 * 1000);
		}
		else {
			hideControllerHandler.removeCallbacks(hideControllerRunnable);
			mcDiv.setVisibility(View.INVISIBLE);
			mActionPanel.setVisibility(View.INVISIBLE);
		}
    }
    
    // 定时检查播放进度，卡住时显示缓冲对话框并累计观看时长
    private Runnable runnable = new Runnable() {
		// Worked example: a poll at t sees position 1000, old_position is -1, and mPrevTimestamp
		// is 0, so nothing is added and the baseline becomes t. At t+1500 the position is 2500, so
		// 1500 ms is added. At t+3000 it is still 2500, so maybe is set and the baseline moves to
		// now. At t+4500 it is still 2500, so the dialog shows.
		public void run() {
			if (videoView != null) {
				// Neither branch reschedules, so the poll stays stopped until onStart posts it
				// again.
				if (isError || isStop) {
					if (dialog != null && !dialog.isShowing()) 
		            	dialog.show();
					mPrevTimestamp = 0;
				}
				else {
					// While paused or still loading, the poll keeps running but clears the
					// baseline, so paused time is never added.
					if (videoView.isPlaying() == false) {
						handler.postDelayed(runnable, 1500);
						mPrevTimestamp = 0;
					}
					else{
						int position = videoView.getCurrentPosition();
						if (old_position != position){
							// The dismissal needs a previous real position, so the first reading
							// after the -1 reset leaves the dialog to onPrepared.
							if (old_position > -1 && dialog != null && dialog.isShowing()){
								dialog.dismiss();
								maybe = false;
							}
							old_position = position;
							
			            	if (mPrevTimestamp != 0)
			            		mTotalPlayDuration += System.currentTimeMillis() - mPrevTimestamp;		
			            	
			            	mPrevTimestamp = System.currentTimeMillis();
			            	
						} else {
							// One unchanged reading only arms the flag, and the second one in a
							// row shows the dialog.
							if (maybe){								 								
								if (dialog != null && !dialog.isShowing())
									dialog.show();
							} else
								maybe = true;	
							
			            	// Moving the baseline to now drops the stalled interval, so stall time
			            	// is not counted as watching.
			            	mPrevTimestamp = System.currentTimeMillis();
						}
						// Reschedules the poll every 1.5 seconds while playback is running.
						handler.postDelayed(runnable, 1500);	
					}
				}
			}
		}		
	};
		
	/**
	 * Restarts playback and the poll on every return to the foreground. removeCallbacks comes
	 * before the zero-delay post, so only one poll chain runs.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		videoView.start();
		maybe = false;
		isStop = false;
		handler.removeCallbacks(runnable);
		handler.postDelayed(runnable, 0);
		if (dialog != null) {
    		dialog.show();
		} else {
			// The dialog is created here only on the first onStart. Later calls reuse it through
			// show().
			dialog = ProgressDialog.show(VideoActivity.this, "加载中...", "正在缓冲......请稍候！");
		}
		
		// Back closes the buffering dialog and clears the stall flag without reaching the
		// activity. The listener is set again on each onStart.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {   
			@Override
            public boolean onKey(DialogInterface dialog, int keyCode,  
                    KeyEvent event) {   
                boolean consumed = false;   
                if (keyCode == KeyEvent.KEYCODE_BACK) {   
                    dialog.dismiss();
                    maybe = false;
                    consumed = true;   
                }   
                return consumed;   
            }   
        });   
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Keeps the screen awake only while the activity is in the foreground. onPause turns this
		// off again.
		getWindow().getDecorView().setKeepScreenOn(true);
		if (videoView != null) {
			videoView.resume();
		}
		// Pairs with StatService.onPause in onPause for the statistics library's page timing.
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getWindow().getDecorView().setKeepScreenOn(false);
		if (videoView != null) {
			videoView.pause();
		}
		
		// Time spent paused must not be added when playback resumes, so the baseline is dropped.
		mPrevTimestamp = 0;
		
		StatService.onPause(this);
	}

    @Override
    protected void onStop() {
    	// stopPlayback releases the player, and isStop makes the pending poll exit on its next run
    	// instead of rescheduling.
    	if (dialog != null) {
    		dialog.dismiss();
    	}
    	if (videoView != null) {
    		videoView.stopPlayback();
    	}    	
        isStop = true;
        mPrevTimestamp = 0;        
    	super.onStop();
    }

    @Override
	protected void onDestroy() {
    	// isStop is set before stopPlayback so that any queued poll exits.
    	isStop = true;    	    	
		if (dialog != null) {
    		dialog.dismiss();
    	}
		dialog = null;
    	if (videoView != null) {
    		videoView.stopPlayback();
    	}    	
    	videoView = null;
		
		// Duration is reported only when some watching was measured and getSdbId() is positive.
		// The task reads mTotalPlayDuration from this activity when it runs.
		if (mTotalPlayDuration > 0 && mVideoInfo.getSdbId() > 0) {
			ReportPlayDurationAsynTask reportPlayDurationAsynTask = new ReportPlayDurationAsynTask();
			reportPlayDurationAsynTask.execute(mVideoInfo.getSdbId());
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
    		int ro = this.getResources().getConfiguration().orientation;
    	} else {
    		int ro = this.getResources().getConfiguration().orientation;
    	}
		if (newConfig.hardKeyboardHidden == Configuration.KEYBOARDHIDDEN_YES) {
            int keyb = newConfig.hardKeyboardHidden;
        } else {
            int keyb = newConfig.hardKeyboardHidden;
        }
	}

    /**
     * Back hides the buffering dialog and asks for confirmation. Confirming sets isStop and
     * finishes the activity, and cancelling leaves playback as it was. Other keys get the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
    	boolean consumed = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	
        	if (dialog != null && dialog.isShowing()) {
    			dialog.dismiss();
    		}
        	
        	new AlertDialog.Builder(this)
        	.setTitle("提示").setMessage("确定终止播放吗?")
			.setPositiveButton("确认", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					isStop = true;
					finish();
				}				
			})
			.setNegativeButton("取消", null)
			.create().show();			
        	
        	consumed =  false;
        }
        else {
        	consumed = super.onKeyDown(keyCode, event);
        }
        
        return consumed;
    }
    
    /**
     * Posts a "watchVideo" form field holding JSON. For example, id 42 sends
     * {"videoid":42,"columnid":0}. It returns the trimmed body on HTTP 200, and null on other
     * codes, an empty entity or an exception. onPostExecute only logs the result.
     */
    class AddPlayVideoCountAsynTask extends AsyncTask<Long, Void, String> {    	    	
        @Override
        protected String doInBackground(Long... params) {
            long videoId = params[0];
            String strResult = null; 
            
            DefaultHttpClient httpclient = null;
            try 
            {
            	HttpParams parms = new BasicHttpParams();
		        parms.setParameter("charset", "UTF-8");
		   		// Allows 5 seconds to connect and 30 seconds of socket inactivity before the
		   		// request fails into the catch block.
		   		HttpConnectionParams.setConnectionTimeout(parms, 5000);
		   		HttpConnectionParams.setSoTimeout(parms, 30000);	   		              
		        
	            httpclient = new DefaultHttpClient(parms);
	       		HttpPost httppost = new HttpPost("https://www.service.example/api/web/watchVideo");	       		
	       		
	       		// The server session is carried as a JSESSIONID cookie taken from the application
	       		// object.
	       		httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
	       		
	    		// 组建JSON参数
	            JSONObject json = new JSONObject();	            	            
	            
	            json.put("videoid", videoId);
	            json.put("columnid", 0);	            
	            
	            List<NameValuePair> paramList = new ArrayList<NameValuePair>();	           
	            paramList.add(new BasicNameValuePair("watchVideo", json.toString()));	            
	            
	            httppost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));
	            
	            //执行POST请求
	            HttpResponse response = httpclient.execute(httppost);
	            
	            // 判断服务器返回码
	            int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode != 200) {
					return null;
				}
				
	            // 处理请求结果
	            HttpEntity en = response.getEntity();		                               
	                
	            // With no entity, control falls through to the final return, which yields the
	            // still-null strResult.
	            if (en != null) {
	                try
	                {
	                	strResult = EntityUtils.toString(en);
	                } 
	                catch (Exception ex) {
	                	ex.printStackTrace(); 
	                }
	                
	                if (strResult != null) {
	                	strResult = strResult.trim();
	                	return strResult;
	                } 
	                else {
	                	return null;
	                }
	            }	            	
            }
            catch (Exception e)
			{
				e.printStackTrace();
			}
            finally
			{
				if (httpclient != null) {
					// Shutting down the connection manager in finally releases the connection on
					// every path, including the early returns.
					httpclient.getConnectionManager().shutdown();
				}
			}
            
            return strResult; 
        }

        @Override
        protected void onPostExecute(String result) {
        	if (result != null) {
        		Log.d("CourseVideoPlayerActivity", "增加播放次数返回: " + result);
             }
        }
    }
    
    /**
     * Fire-and-forget share notice that sends {"videoid":id} in a "shareVideo" field. The response
     * body is consumed and discarded, and failures are only printed.
     */
    class NotifyShareAsynTask extends AsyncTask<Long, Void, Void> {    	    	
        @Override
        protected Void doInBackground(Long... params) {
            long videoId = params[0];
            
            try 
            {
            	HttpParams parms = new BasicHttpParams();
		        parms.setParameter("charset", "UTF-8");
		   		HttpConnectionParams.setConnectionTimeout(parms, 5000);
		   		HttpConnectionParams.setSoTimeout(parms, 30000);	   		              
		        
	            DefaultHttpClient httpclient = new DefaultHttpClient(parms);
	       		HttpPost httppost = new HttpPost("https://www.service.example/api/user/shareVideo");	       		
	       		
	       		httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
	       		
	    		// 组建JSON参数
	            JSONObject json = new JSONObject();	            	            
	            
	            json.put("videoid", videoId);	            
	            
	            List<NameValuePair> paramList = new ArrayList<NameValuePair>();	           
	            paramList.add(new BasicNameValuePair("shareVideo", json.toString()));	            
	            
	            httppost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));
	            
	            //执行POST请求
	            try {
	            	HttpResponse response = httpclient.execute(httppost);
	            	HttpEntity en = response.getEntity();
	            	if (en != null)
	            		en.consumeContent();
	            } finally {
	            	// The inner finally shuts the client down even when execute or consumeContent
	            	// throws. The outer catch then prints the exception.
	            	httpclient.getConnectionManager().shutdown();
	            }
            }
            catch (Exception e)
			{
				e.printStackTrace();
			}
            
            return null; 
        }

        @Override
        protected void onPostExecute(Void result) {

        }
    }
    
    class LikeAsynTask extends AsyncTask<Long, Void, Void> {
    	/**
    	 * Result code for onPostExecute. 0 is the server's "err" value on success, 101 means a
    	 * non-200 status, 102 means a JSON error, and 103 means any other exception.
    	 */
    	private int errCode = 0;
    	
        @Override
        protected Void doInBackground(Long... params) {
            Long videoId = params[0];
            
            DefaultHttpClient httpclient = null;
            try 
            {
            	HttpParams parms = new BasicHttpParams();
		        parms.setParameter("charset", "UTF-8");
		   		HttpConnectionParams.setConnectionTimeout(parms, 5000);
		   		HttpConnectionParams.setSoTimeout(parms, 30000);	   		              
		        
	            httpclient = new DefaultHttpClient(parms);
	       		HttpPost httppost = new HttpPost("https://www.service.example/api/user/followAndLike");	       		
	       		
	       		httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
	       		
	    		// 组建JSON参数
	            JSONObject json = new JSONObject();	            	            
	            
	            // The request body is {"type":1,"id":videoId} in a "followAndLike" form field.
	            json.put("type", 1);
	            json.put("id", videoId);	            
	            
	            List<NameValuePair> param = new ArrayList<NameValuePair>();	           
	            param.add(new BasicNameValuePair("followAndLike", json.toString()));	            
	            
	            httppost.setEntity(new UrlEncodedFormEntity(param, "UTF-8"));
	            
	            //执行POST请求
	            HttpResponse response = httpclient.execute(httppost);	            
	            
	            int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == 200) {
					// The body must be a JSON object with an integer "err" field. A missing field
					// or unparsable text throws JSONException and gives 102.
					String strResult = EntityUtils.toString(response.getEntity()).trim();
					JSONObject jsonCode = new JSONObject(strResult);							
					errCode = jsonCode.getInt("err");
				}
				else {
					errCode = 101;
	            }
            }
            catch (JSONException e) {
            	errCode = 102;
	        } 
            catch (Exception ex) {
	        	errCode = 103;
	        }
            finally {
	        	if (httpclient != null) {
	        		httpclient.getConnectionManager().shutdown();
	        	}
	        }
            
            return null; 
        }

        @Override
        protected void onPostExecute(Void result) {
        	// Only an "err" value of 0 counts as success. Every other code, server or local, shows
        	// the same failure toast.
        	if (errCode == 0) {
        		Toast.makeText(VideoActivity.this, "点赞成功!", Toast.LENGTH_LONG).show();
        		// The displayed count is raised locally by one instead of being fetched again from
        		// the server.
        		mVideoInfo.setLikeCount(mVideoInfo.getLikeCount() + 1);
        		tvLikeCount.setText(String.valueOf(mVideoInfo.getLikeCount()));
        	}
        	else {
        		Toast.makeText(VideoActivity.this, "点赞失败，可能网络繁忙，请稍候重试!", Toast.LENGTH_LONG).show();
        	}            
        }
    }
    
    /**
     * Sends the watched seconds, the video id and mMissionId as "topicid" in a "viewDuration"
     * field. It runs after onDestroy, so the result is only logged.
     */
    class ReportPlayDurationAsynTask extends AsyncTask<Long, Void, String> {    	    	
        @Override
        protected String doInBackground(Long... params) {
            long videoId = params[0];
            String strResult = null; 
            
            DefaultHttpClient httpclient = null;
            try 
            {
            	HttpParams parms = new BasicHttpParams();
		        parms.setParameter("charset", "UTF-8");
		   		HttpConnectionParams.setConnectionTimeout(parms, 5000);
		   		HttpConnectionParams.setSoTimeout(parms, 30000);	   		              
		        
	            httpclient = new DefaultHttpClient(parms);
	       		HttpPost httppost = new HttpPost("https://www.service.example/api/user/viewDuration");	       		
	       		
	       		httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
	       		
	    		// 组建JSON参数
	            JSONObject json = new JSONObject();
	            
	            json.put("videoid", videoId);
	            
	            // Milliseconds are truncated to whole seconds, so 95800 ms is sent as 95.
	            int duration = (int)(mTotalPlayDuration / 1000);
	            
	            json.put("duration", duration);
	            json.put("topicid", mMissionId);
	            
	            List<NameValuePair> paramList = new ArrayList<NameValuePair>();	           
	            paramList.add(new BasicNameValuePair("viewDuration", json.toString()));	            
	            
	            httppost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));
	            
	            //执行POST请求
	            HttpResponse response = httpclient.execute(httppost);
	            
	            // 判断服务器返回码
	            int statusCode = response.getStatusLine().getStatusCode();
				// A non-200 status returns null without reading the body. The finally block still
				// shuts the client down.
				if (statusCode != 200) {
					return null;
				}
				
	            // 处理请求结果
	            HttpEntity en = response.getEntity();		                               
	                
	            if (en != null) {
	                try
	                {
	                	strResult = EntityUtils.toString(en);
	                } 
	                catch (Exception ex) {
	                	ex.printStackTrace(); 
	                }
	                
	                if (strResult != null) {
	                	strResult = strResult.trim();
	                	return strResult;
	                } 
	                else {
	                	return null;
	                }
	            }	            	
            }
            catch (Exception e)
			{
				e.printStackTrace();
			}
            finally
			{
				if (httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}
            
            return strResult; 
        }

        @Override
        protected void onPostExecute(String result) {
        	if (result != null) {
        		Log.d("VideoActivity", "报告观看时长返回: " + result);
             }
        }
    }
    
}
