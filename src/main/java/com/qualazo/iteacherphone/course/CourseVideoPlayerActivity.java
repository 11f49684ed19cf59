/*
 * Plays one course video in a VideoView, with like and share actions, and reports a play count,
 * likes, shares and the total watched time to the server. onCreate picks a local file or a remote
 * URL, wires the buttons and player listeners, and starts the play-count request; onStart starts
 * playback and a polling Runnable. Every 1.5 s the poller compares the playback position with the
 * last one, shows or hides a buffering dialog, and adds wall-clock time to mTotalPlayDuration only
 * while the position advances. isError and isStop stop the poller, and onDestroy sends the
 * accumulated duration in a background task.
 */
package com.qualazo.iteacherphone.course;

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
import com.qualazo.iteacherphone.LoginActivity;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.common.Constants;
import com.qualazo.iteacherphone.model.bean.course.CourseVideoItem;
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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseVideoPlayerActivity extends Activity {
	private String videoUrl;
	private Dialog dialog;
	private final Handler handler = new Handler();
	/**
	 * Last position seen by the poller; -1 means none yet, so the first advance after onCreate
	 * does not dismiss the dialog here.
	 */
	private int old_position = 0;
	/**
	 * Set by one poll that finds the position unchanged; a later unchanged poll with this already
	 * set shows the buffering dialog.
	 */
	private boolean maybe;
	private boolean isError = false; // 控制异常
	/**
	 * Set by onStop, onDestroy or a confirmed back press; with isError it makes the poller stop
	 * rescheduling itself.
	 */
	private boolean isStop = false;
	private BaseApplication myApp;
	private CourseVideoItem mVideoItem;
	private View mActionPanel;
	private Button mBtnLikeit;
	private Button mBtnShareit;
	private FrameLayout mcDiv;
	private TextView tvTitle;
	private TextView tvLikeCount;
	private VideoView videoView;
	private long mCourseId = 0;
	private long mTotalPlayDuration = 0; // 记录本次观看视频的总时长，单位ms
	/**
	 * Wall-clock ms of the last poll used as a reference for watched time; 0 means no reference,
	 * so the next advance only sets one and adds nothing.
	 */
	private long mPrevTimestamp = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);

		this.myApp = (BaseApplication) this.getApplication();
		Bundle bundle = this.getIntent().getExtras();
		this.mVideoItem = bundle.getParcelable("video");
		this.mCourseId = bundle.getLong("courseId");
		
		mActionPanel = findViewById(R.id.actionPanel);
		mcDiv = findViewById(R.id.mcDiv);
		mBtnLikeit = findViewById(R.id.btnLikeit);
		mBtnShareit = findViewById(R.id.btnShareit);
		// The share button is shown only for free videos; the like button's visibility is decided
		// further down.
		if (this.mVideoItem.getIsFree()) {
			mBtnShareit.setVisibility(View.VISIBLE);
		} else {
			mBtnShareit.setVisibility(View.GONE);
		}
		
		// 获取视频地址
		if (mVideoItem.getVideoInfo().getIsUpload()) {
			if (mVideoItem.getVideoInfo().getFilename() != null) {
				videoUrl = Constants.RECORD_PATH + "/" + mVideoItem.getVideoInfo().getFilename();
				File f = new File(videoUrl);
				if (!f.exists())
					videoUrl = mVideoItem.getVideoInfo().getRemoteUrl();
			} else {
				videoUrl = mVideoItem.getVideoInfo().getRemoteUrl();
			}
		} else {
			// A video that is not uploaded always uses the local path, with no existence check.
			videoUrl = Constants.RECORD_PATH + "/" + mVideoItem.getVideoInfo().getFilename();
		}
		
		tvTitle = findViewById(R.id.tvTitle);
		tvTitle.setText(mVideoItem.getVideoInfo().getTitle());
		
		tvLikeCount = findViewById(R.id.tvLikeCount);
		tvLikeCount.setText(String.valueOf(mVideoItem.getVideoInfo()
				.getLikeCount()));
		
		// The like button appears only for a logged-in user who does not own the video.
		if (myApp.getIsLoggedin()) {
			// 如果当前视频是登录账号本人的，不显示点赞按钮
			if (mVideoItem.getVideoInfo().getUserId() == myApp.getUserInfo()
					.getUserId()) {
				mBtnLikeit.setVisibility(View.GONE);
			} else {
				mBtnLikeit.setVisibility(View.VISIBLE);
			}
		} else {
			mBtnLikeit.setVisibility(View.GONE);
		}

		videoView = findViewById(R.id.videoView1);

		// 自定义MediaController使得隐藏进度条
		MediaController mc = new MediaController(this);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM;
        mc.setLayoutParams(lp);
        
		// 解决Remove parent issue
		((ViewGroup) mc.getParent()).removeView(mc);
		mcDiv = findViewById(R.id.mcDiv);
		mcDiv.addView(mc);
		videoView.setMediaController(mc);
			
		// 不拦截点击事件
		videoView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Each touch toggles the overlay, and returning false lets the VideoView still
				// handle the event.
				showController();
				return false;
			}

		});
		
		mBtnLikeit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (myApp.getIsLoggedin()) {
					// A like is sent only for a video that has a server id; a zero id does
					// nothing.
					if (mVideoItem.getVideoInfo().getSdbId() != 0) {
						LikeAsynTask likeAsynTask = new LikeAsynTask();
						likeAsynTask.execute(mVideoItem.getVideoInfo().getSdbId());
					}
				} else {
					Intent intent = new Intent(CourseVideoPlayerActivity.this,
							LoginActivity.class);
					CourseVideoPlayerActivity.this.startActivity(intent);
				}
			}
		});
		
		mBtnShareit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (myApp.getIsLoggedin()) {
					// A zero server id means the video is only local; the hint to upload first is
					// shown only when the local file exists.
					if (mVideoItem.getVideoInfo().getSdbId() == 0) {
						File f = new File(videoUrl);
						if (f.exists()) {
							Toast toast = Toast.makeText(CourseVideoPlayerActivity.this,
									"请将微课视频上传到云端后再尝试分享!", Toast.LENGTH_SHORT);
							toast.show();
						}
					} else {
						// Playback is paused before the share UI or the private-video message
						// appears.
						videoView.pause();
						
						// 如果是私有视频，只能自己被分享
						if (mVideoItem.getVideoInfo().getIsPrivate() &&
								mVideoItem.getVideoInfo().getUserId() != myApp.getUserInfo().getUserId()) {
							Toast toast = Toast.makeText(CourseVideoPlayerActivity.this,
									"私有视频，不能分享!", Toast.LENGTH_SHORT);
							toast.show();
						} else {							
							// The public play link is built from the server id of the video.
							String playUrl = "http://www.teachsite.example/mobile/video.jsp?id="
									+ mVideoItem.getVideoInfo().getSdbId();
									ShareTo.shareRemoteVideo(CourseVideoPlayerActivity.this, mVideoItem.getVideoInfo(), playUrl);
							
							// 同步通知服务器
							NotifyShareAsynTask notifyShareAsynTask = new NotifyShareAsynTask();
							// Sent after the share UI has been started; the task ignores the
							// reply.
							notifyShareAsynTask.execute(mVideoItem.getVideoInfo().getSdbId());
						}
					}
				} else {
					videoView.pause();
					Intent intent = new Intent(CourseVideoPlayerActivity.this,
							LoginActivity.class);
					CourseVideoPlayerActivity.this.startActivity(intent);
				}
			}
		});

		// 设置准备完成监听
		videoView
				.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						// Preparation closes the buffering dialog and clears the stall flag so the
						// next stall starts counting from zero.
						if (dialog != null) {
							dialog.dismiss();
							maybe = false;
						}
					}
				});

		// 设置结束监听
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						if (dialog != null) {
							dialog.dismiss();
							maybe = false;
						}
						// The time since the last poll reference counts as watched time, and the
						// reference is reset to now.
						if (mPrevTimestamp != 0)
							mTotalPlayDuration += (System.currentTimeMillis() - mPrevTimestamp);
						mPrevTimestamp = System.currentTimeMillis();
						Toast.makeText(CourseVideoPlayerActivity.this, "亲,视频已经结束了!",
								Toast.LENGTH_LONG).show();
					}
		});
		
		// 设置错误监听
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						// Setting isError and removing the pending poll stops progress checks
						// after a failure.
						isError = true;
						handler.removeCallbacks(runnable);
						if (dialog != null) {
							dialog.dismiss();
							maybe = false;
						}
						Toast.makeText(CourseVideoPlayerActivity.this, "视频播放失败!",
								Toast.LENGTH_LONG).show();
						// Returning true marks the error as handled, so MediaPlayer does not also
						// call the completion listener.
						return true;
					}
		});

		Uri uri = Uri.parse(videoUrl);
		videoView.setVideoURI(uri);
		videoView.requestFocus();

		// Resets poller state for a fresh session before any playback starts.
		old_position = -1;
		isError = false;
		// The overlay hides itself 3 s after the activity is created unless a touch reschedules or
		// cancels this.
		hideControllerHandler.postDelayed(hideControllerRunnable, 3000);
		
		AddPlayVideoCountAsynTask addPlayVideoCountAsynTask = new AddPlayVideoCountAsynTask();
		// The play count is reported once per creation, using whatever server id the item has.
		addPlayVideoCountAsynTask.execute(mVideoItem.getVideoInfo().getSdbId());
	}

	Handler hideControllerHandler = new Handler();
	Runnable hideControllerRunnable = new Runnable() {
		public void run() {
			// Hides the controller area and the action panel together, and only if they are still
			// visible.
			if (mcDiv.getVisibility() == View.VISIBLE) {
				mcDiv.setVisibility(View.INVISIBLE);
				mActionPanel.setVisibility(View.INVISIBLE);
			}
		}
	};

	/**
	 * Toggles the overlay: showing it restarts the 3 s auto-hide timer, and hiding it cancels any
	 * pending hide.
	 */
	public void showController() {
		if (mcDiv.getVisibility() == View.INVISIBLE) {
			mcDiv.setVisibility(View.VISIBLE);
			mActionPanel.setVisibility(View.VISIBLE);
			hideControllerHandler.removeCallbacks(hideControllerRunnable);
			hideControllerHandler.postDelayed(hideControllerRunnable, 3000);
		} else {
			hideControllerHandler.removeCallbacks(hideControllerRunnable);
			mcDiv.setVisibility(View.INVISIBLE);
			mActionPanel.setVisibility(View.INVISIBLE);
		}
	}

	// 每1.5秒检查播放进度，控制缓冲对话框并累计观看时长
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			if (videoView != null) {
				// 当播放失败或主动停止播放时执行
				if (isError || isStop) {
					if (dialog != null && !dialog.isShowing()) {
						dialog.show();
					}
					mPrevTimestamp = 0;
				} else {
					if (videoView.isPlaying()) {
						int position = videoView.getCurrentPosition();
						// A changed position means playback really advanced since the last poll.
						if (old_position != position) {
							if (old_position > -1) {
								if (dialog != null && dialog.isShowing()) {
									dialog.dismiss();
									maybe = false;
								}
							}
							old_position = position;
							// Example: references at 0 ms and then 1500 ms with the position
							// moving adds 1500 ms to the total.
							if (mPrevTimestamp != 0)
								mTotalPlayDuration += (System.currentTimeMillis() - mPrevTimestamp);
							mPrevTimestamp = System.currentTimeMillis();
						} else{
							// The first unchanged poll only arms the flag; an unchanged poll after
							// it shows the buffering dialog, about 3 s into a stall.
							if (maybe) {
								if (dialog != null && !dialog.isShowing()) {
									dialog.show();
								}
							} else {
								maybe = true;
							}
							// Moving the reference forward without adding anything leaves stalled
							// time out of the total.
							mPrevTimestamp = System.currentTimeMillis();
						}
						// Polling continues every 1.5 s while the video plays.
						handler.postDelayed(runnable, 1500);
					} else {
						// While not playing, polling continues, but the cleared reference keeps
						// paused time out of the total.
						handler.postDelayed(runnable, 1500);
						mPrevTimestamp = 0;
					}
				}
			}
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		isStop = false;
		// Playback starts, and a poll is posted at once each time the activity starts.
		videoView.start();
		maybe = false;
		handler.postDelayed(runnable, 0);

		if (dialog != null) {
			// The existing buffering dialog is reused; it is created and shown only the first
			// time.
			dialog.show();
		} else {
			dialog = ProgressDialog.show(CourseVideoPlayerActivity.this, "加载中...", "正在缓冲......请稍候！");
		}

		this.dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Back while the buffering dialog is up only closes it and clears the stall flag;
				// the key is consumed.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
					maybe = false;
					return true;
				}
				return false;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The screen stays on only while the activity is in the foreground.
		getWindow().getDecorView().setKeepScreenOn(true);
		if (videoView != null)
			videoView.resume();
		
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getWindow().getDecorView().setKeepScreenOn(false);
		if (videoView != null) 
			videoView.pause();
		// Clearing the reference keeps the time spent paused out of the total.
		mPrevTimestamp = 0;
		
		StatService.onPause(this);
	}

	@Override
	protected void onStop() {
		if (dialog != null) 
			dialog.dismiss();
		if (videoView != null) 
			videoView.stopPlayback();
		// isStop makes the next poll stop rescheduling.
		isStop = true;
			
		mPrevTimestamp = 0;
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		isStop = true;
		if (dialog != null) 
			dialog.dismiss();
		// The dialog and view are dropped so later polls find a null view and do nothing.
		dialog = null;
		if (videoView != null) 
			videoView.stopPlayback();
		videoView = null;
		
		// The duration is reported only if some time was counted and the video has a positive
		// server id.
		if (mTotalPlayDuration > 0 && mVideoItem.getVideoInfo().getSdbId() > 0) {
			ReportPlayDurationAsynTask reportPlayDurationAsynTask = new ReportPlayDurationAsynTask();
			reportPlayDurationAsynTask.execute(mVideoItem.getVideoInfo().getSdbId());
		}
		
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
		}
		int orientation = this.getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
		}
		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
		} else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
		}
	}

	// 点击back键后的动作
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the buffering dialog and asks for confirmation; the activity finishes only
		// when the user confirms.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			new AlertDialog.Builder(this).setTitle("提示")
					.setMessage("确定终止播放吗?")
					.setPositiveButton("确认", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									// isStop is set before finishing so the poller stops
									// rescheduling.
									isStop = true;
									finish();
								}
							})
					.setNegativeButton("取消", null).create().show();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	// 使用异步任务给视频点赞
	class LikeAsynTask extends AsyncTask<Long, Void, Void> {
		/**
		 * 0 means the server accepted the like; 101, 102 and 103 mark a non-200 status, a JSON
		 * parse failure and any other exception.
		 */
		private int errCode = 0;
		
		@Override
		protected Void doInBackground(Long... args) {
			HttpResponse response;
			HttpEntity en;
			Long videoId = args[0];
			DefaultHttpClient httpclient = null;

			try {
				// 超时设置
				HttpParams parms = new BasicHttpParams();
				// Each request uses a 5 s connect timeout and a 30 s socket read timeout.
				parms.setParameter("charset", HTTP.UTF_8);
				final int CONNECTION_TIMEOUT = 5000;// 5s
				final int SO_TIMEOUT = 30000;
				HttpConnectionParams.setConnectionTimeout(parms, CONNECTION_TIMEOUT);
				HttpConnectionParams.setSoTimeout(parms, SO_TIMEOUT);

				httpclient = new DefaultHttpClient(parms);
				HttpPost httppost = new HttpPost(
						"https://www.teachsite.example/api/user/followAndLike");
				String jsessionId = myApp.getSessionId();
				// Requests are authenticated with the app's stored session id sent as a cookie.
				httppost.setHeader("Cookie", "JSESSIONID=" + jsessionId);

				// json for upload
				JSONObject json = new JSONObject();
				json.put("type", 1);
				json.put("id", videoId);

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("followAndLike", json
						.toString()));
				// The JSON is sent as the value of a single URL-encoded form field.
				httppost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
				response = httpclient.execute(httppost);

				int code = response.getStatusLine().getStatusCode();
				if (code == 200) {
					en = response.getEntity();
					String strResult = EntityUtils.toString(en);
					strResult = strResult.trim();
					JSONObject jsonResult = new JSONObject(strResult);
					// The server's "err" value becomes the result; a missing field throws
					// JSONException and gives 102.
					errCode = jsonResult.getInt("err");
				} else {
					errCode = 101;
					// On a non-200 status the body is consumed so the connection is released.
					if (response.getEntity() != null)
						response.getEntity().consumeContent();
				}
			} catch (JSONException e) {
				errCode = 102;
			} catch (Exception e) {
				errCode = 103;
			} finally {
				// The client is shut down on every path, including failures.
				if (httpclient != null)
					httpclient.getConnectionManager().shutdown();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// On success the like count is raised by one locally, with no refetch from the server.
			if (errCode == 0) {
				mVideoItem.getVideoInfo().setLikeCount(
						mVideoItem.getVideoInfo().getLikeCount() + 1);
				tvLikeCount.setText(String.valueOf(mVideoItem.getVideoInfo()
						.getLikeCount()));
				Toast.makeText(CourseVideoPlayerActivity.this, "点赞成功!",
						Toast.LENGTH_LONG).show();
			} else { 
				Toast.makeText(CourseVideoPlayerActivity.this,
						"点赞失败，可能网络繁忙，请稍候重试!", Toast.LENGTH_LONG)
						.show();
			}
		}

	}
	
	/**
	 * Posts the video and course ids to record one view; the trimmed reply is only logged.
	 */
	class AddPlayVideoCountAsynTask extends AsyncTask<Long, Void, String> {

		@Override
		protected String doInBackground(Long... args) {
			HttpResponse response;
			HttpEntity en;
			long videoId = args[0];

			DefaultHttpClient httpclient = null;
			try {
				// 超时设置
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", HTTP.UTF_8);
				final int CONNECTION_TIMEOUT = 5000;// 5s
				final int SO_TIMEOUT = 30000;
				HttpConnectionParams.setConnectionTimeout(parms, CONNECTION_TIMEOUT);
				HttpConnectionParams.setSoTimeout(parms, SO_TIMEOUT);

				httpclient = new DefaultHttpClient(parms);
				HttpPost httppost = new HttpPost(
						"https://www.teachsite.example/api/web/watchVideo");
				String jsessionId = myApp.getSessionId();
				httppost.setHeader("Cookie", "JSESSIONID=" + jsessionId);

				// json for upload
				JSONObject json = new JSONObject();
				json.put("videoid", videoId);
				json.put("columnid", mCourseId);

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("watchVideo", json.toString()));
				httppost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
				response = httpclient.execute(httppost);

				int code = response.getStatusLine().getStatusCode();
				if (code == 200) {
					en = response.getEntity();

					// A body that cannot be read is logged, and the task returns null.
					if (en != null) {
						String strResult = null;
						try {
							strResult = EntityUtils.toString(en);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (strResult != null)
							return strResult.trim();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}
			// Any failure or non-200 status yields null, and onPostExecute then logs nothing.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {   
			if (result != null) {
				Log.d("CourseVideoPlayerActivity", "增加播放次数返回: " + result);
			}
		}

	}
	

	/**
	 * Sends the watched time in whole seconds with the video and course ids, run from onDestroy.
	 */
	class ReportPlayDurationAsynTask extends AsyncTask<Long, Void, String> {

		@Override
		protected String doInBackground(Long... args) {
			HttpResponse response;
			HttpEntity en;
			long videoId = args[0];

			DefaultHttpClient httpclient = null;
			try {
				// 超时设置
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", HTTP.UTF_8);
				final int CONNECTION_TIMEOUT = 5000;// 5s
				final int SO_TIMEOUT = 30000;
				HttpConnectionParams.setConnectionTimeout(parms, CONNECTION_TIMEOUT);
				HttpConnectionParams.setSoTimeout(parms, SO_TIMEOUT);

				httpclient = new DefaultHttpClient(parms);
				HttpPost httppost = new HttpPost(
						"https://www.teachsite.example/api/user/viewDuration");
				String jsessionId = myApp.getSessionId();
				httppost.setHeader("Cookie", "JSESSIONID=" + jsessionId);

				// json for upload
				JSONObject json = new JSONObject();
				json.put("videoid", videoId);
				// Milliseconds are truncated to seconds, e.g. 65400 ms becomes 65.
				int duration = (int) (mTotalPlayDuration / 1000);
				json.put("duration", duration);
				json.put("columnid", mCourseId);

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("viewDuration", json.toString()));
				httppost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
				response = httpclient.execute(httppost);

				int code = response.getStatusLine().getStatusCode();
				if (code == 200) {
					en = response.getEntity();

					if (en != null) {
						String strResult = null;
						try {
							strResult = EntityUtils.toString(en);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (strResult != null)
							return strResult.trim();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {   
			if (result != null) {
				Log.d("CourseVideoPlayerActivity", "报告观看时长返回: " + result);
			}
		}

	}
	
	// 使用异步任务通知服务器上的视频分享次数
	class NotifyShareAsynTask extends AsyncTask<Long, Void, Void> {
		
		/**
		 * Posts the video id to record a share; the response is neither read nor checked.
		 */
		@Override
		protected Void doInBackground(Long... args) {
			long videoId = args[0];
			DefaultHttpClient httpclient = null;

			try {
				// 超时设置
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", HTTP.UTF_8);
				final int CONNECTION_TIMEOUT = 5000;// 5s
				final int SO_TIMEOUT = 30000;
				HttpConnectionParams.setConnectionTimeout(parms, CONNECTION_TIMEOUT);
				HttpConnectionParams.setSoTimeout(parms, SO_TIMEOUT);

				httpclient = new DefaultHttpClient(parms);
				HttpPost httppost = new HttpPost(
						"https://www.teachsite.example/api/user/shareVideo");
				String jsessionId = myApp.getSessionId();
				httppost.setHeader("Cookie", "JSESSIONID=" + jsessionId);

				// json for upload
				JSONObject json = new JSONObject();
				json.put("videoid", videoId);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("shareVideo", json.toString()));
				httppost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
				// Exceptions are only printed, so a failed notification is silent to the user.
				httpclient.execute(httppost);

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (httpclient != null)
					httpclient.getConnectionManager().shutdown();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

		}

	}
}
