/*
 * Runs a splash screen that logs in automatically with stored credentials and waits at least six
 * seconds before closing. A background login task and a one-shot timer both report through Handler
 * messages. The handler runs on the main thread, so it alone updates the shared flags loggedin,
 * loginFinished and timerFinished, and the count notifyCount. After each message it checks whether
 * to close. Closing needs the timer to have fired, plus either no network, a finished login
 * attempt or an application already marked logged in. endWelcome then may open the disclaimer and
 * returns loggedin and notifyCount as the activity result.
 */
package com.qualazo.iteacherphone;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.baidu.mobstat.SendStrategyEnum;
import com.baidu.mobstat.StatService;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.common.NetworkDetector;
import com.qualazo.iteacherphone.manager.SystemEventManager;
import com.qualazo.iteacherphone.model.bean.UserInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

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

public class SplanshActivity extends AppCompatActivity {

	/**
	 * Message codes exchanged between the background task, the timer thread and the handler; each
	 * must stay distinct because the handler's switch is keyed on them.
	 */
	private static final int MESSAGE_WAHT_NO_ACCOUT = 1;
	private static final int MESSAGE_WHAT_AUTO_LOGIN_FAILED = 2;
	private static final int MESSAGE_WHAT_AUTO_LOGIN_SUCCESS = 3;
	private static final int MESSAGE_WHAT_TIMER_OUT = 4;
	private static final int MESSAGE_WHAT_LANGUAGE_FINISHED = 5;
	
	/**
	 * Shared application object holding the stored credentials, session id, user profile and
	 * logged-in flag that the login task reads and writes.
	 */
	private BaseApplication myApp;;
	private final Timer timer = new Timer();
	private TimerTask task;
	private Handler handler = null;
	
	private boolean loggedin = false;
	private boolean loginFinished = false;
	private boolean timerFinished = false;
	private int notifyCount = 0;
	
	/**
	 * Called only from the handler, so it runs on the main thread after the timer message has set
	 * timerFinished.
	 */
	private void endWelcome() {
        // The timer task has usually cancelled the timer already; cancelling again is harmless,
        // and any exception is swallowed so closing always continues.
        try{
            timer.cancel();
            timer.purge();
        } catch (Exception e) {}
		SharedPreferences pref = getSharedPreferences("iTeacherPhone", MODE_PRIVATE);  
		Boolean bNotDisclaimerNextTime = pref.getBoolean("notDisclaimerNextTime", false);
		// Disclaimer is shown unless the stored preference says to skip it; a missing key reads as
		// false, so first runs show it.
		if (bNotDisclaimerNextTime != true)
		{
			Intent disclaimerIntent = new Intent(SplanshActivity.this, DisclaimerActivity.class); 
			startActivity(disclaimerIntent);
		}
		// The caller reads the login outcome from the result extras "loggedin" and "notifyCount";
		// notifyCount stays 0 unless a successful login set it.
		Bundle b = new Bundle();
		Intent intent = new Intent();
		b.putBoolean("loggedin", loggedin);
		b.putInt("notifyCount", this.notifyCount);
		intent.putExtras(b);
		this.setResult(RESULT_OK,intent);
		this.finish(); 		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splansh);
		// Created before the login task and timer start, because both send to this field from
		// other threads and would fail on null. Built on the main thread, so handleMessage runs
		// there and the flags need no locking.
		this.handler = new Handler() {
			@Override
			public void handleMessage (Message msg)	 {
				super.handleMessage(msg);
				switch(msg.what) {
				case MESSAGE_WAHT_NO_ACCOUT:
					loggedin = false;
					loginFinished = true;
					break;
					
				case MESSAGE_WHAT_AUTO_LOGIN_FAILED:
					SystemEventManager.getManager().loginStateChanged(SystemEventManager.STATE_LOGOUT);
					loggedin = false;
					loginFinished = true;
					break;
					
				case MESSAGE_WHAT_AUTO_LOGIN_SUCCESS:
					
					notifyCount = msg.getData().getInt("notifyCount");
					SystemEventManager.getManager().loginStateChanged(SystemEventManager.STATE_LOGIN);
					loggedin = true;
					loginFinished = true;
					break;
					
				case MESSAGE_WHAT_TIMER_OUT:
					// A timer expiry while still logged out announces the logout state, covering
					// the case where the login never reports back before the deadline.
					if (!loggedin) SystemEventManager.getManager().loginStateChanged(SystemEventManager.STATE_LOGOUT);
					timerFinished = true;
					break;

				// Carries no state change; it only causes the closing condition below to be
				// checked again.
				case MESSAGE_WHAT_LANGUAGE_FINISHED:
				default:
					break;
				}
				
				// Closing is only checked when some message arrives. If login finishes first, the
				// screen waits for the timer message. If the timer fires first while online and
				// the login is pending, the later login message closes it.
				if (timerFinished) {
					if (NetworkDetector.detect(SplanshActivity.this)) {
						if (loginFinished || myApp.getIsLoggedin()) {
							endWelcome();
						}
					} else {
						endWelcome();
					}
				}
			}
		};
		myApp = (BaseApplication) getApplication();
		// Without a network no login is attempted, so loginFinished is set at once and the timer
		// alone decides when to close.
		if (NetworkDetector.detect(this)) {
			LoginAsynTask loginAsynTask = new LoginAsynTask();
			loginAsynTask.execute();
		} else {
			this.loginFinished = true;
		}

		// Fires once after 6000 ms on the Timer thread. It posts the timeout to the handler, then
		// cancels itself and the timer so the timer thread ends.
		this.task = new TimerTask() {
	       public void run () {
	    	   SplanshActivity.this.handler.sendEmptyMessage(MESSAGE_WHAT_TIMER_OUT);
	    	   SplanshActivity.this.task.cancel();
	    	   SplanshActivity.this.timer.cancel();
	       }
	   };
	   timer.schedule(task,6000);
       
       // First View
       ImageView ivLogo = this.findViewById(R.id.ivLogo);
       // Loops the frame animation from the welcome_logo resource; stopping it first, if it is
       // running, makes start() begin again from the first frame.
       ivLogo.setBackgroundResource(R.anim.welcome_logo);
       AnimationDrawable animation = (AnimationDrawable) ivLogo.getBackground();  
       animation.setOneShot(false);  
       if (animation.isRunning()) {  
           animation.stop();  
       }  
  
       // 启动帧动画  
       animation.start();
       
       // Configures the statistics SDK session timeout and sending policy so logs go out at
       // application start without delay.
       StatService.setSessionTimeOut(30);
       StatService.setOn(this, 1);
       StatService.setLogSenderDelayed(0);
       StatService.setSendLogStrategy(this, SendStrategyEnum.APP_START, 0);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the onPause call so the statistics SDK records the interval this screen is
		// visible.
		StatService.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Performs the automatic login off the main thread and reports only through handler messages.
     * Every attempted path sends exactly one of NO_ACCOUNT, AUTO_LOGIN_SUCCESS or
     * AUTO_LOGIN_FAILED.
     */
    class LoginAsynTask extends AsyncTask<Void,Void,Void>{
    	
        @Override
        protected Void doInBackground(Void... params) {

        	
        	String username = myApp.getUsername();
        	String password = myApp.getPassword();
        	// If either stored credential is missing, no request is made and the handler is told
        	// there is no account.
        	if (username == null || password == null) {
        		SplanshActivity.this.handler.sendEmptyMessage(MESSAGE_WAHT_NO_ACCOUT);
        	} else {
            	DefaultHttpClient httpclient = null;
            	try
            	{
	            	HttpParams parms = new BasicHttpParams();  
	            	parms.setParameter("charset", "UTF-8");
	            	// Connecting may take up to 5 seconds and waiting for data up to 30 seconds,
	            	// so a slow server can keep the splash open well past the 6-second timer.
	            	HttpConnectionParams.setConnectionTimeout(parms, 5000);  
	            	HttpConnectionParams.setSoTimeout(parms, 30000); 
	            	httpclient = new DefaultHttpClient(parms);
	            	HttpPost httppost = new HttpPost("https://www.school-portal.example/api/user/login"); 
				 
	            	List<NameValuePair> params1 = new ArrayList<NameValuePair>();
	            	JSONObject json = new JSONObject();
					json.put("username", username);
					json.put("password", password);
					// The credentials travel as one form field named "login" whose value is a JSON
					// object with "username" and "password", URL-encoded as UTF-8.
					params1.add(new BasicNameValuePair("login", json.toString()));
					httppost.setEntity(new UrlEncodedFormEntity(params1, "UTF-8")); 
				 
				 
	            	//请求httppost
	            	HttpResponse response = httpclient.execute(httppost);
				 			 
	            	int code = response.getStatusLine().getStatusCode();
	            	if(code == 200)
	            	{
	            		String strResult = EntityUtils.toString(response.getEntity()).trim();
	            		JSONObject jsonObj = new JSONObject(strResult);
	            		int nResult = jsonObj.getInt("err");
	            		// Server field "err" equal to 0 means success. The session id and
	            		// timestamp are stored before the profile is parsed, so a missing required
	            		// profile field throws JSONException. That path then reports error 102 and
	            		// marks the app logged out, while the session id and timestamp just stored
	            		// remain.
	            		if (nResult == 0) {
	            			myApp.setUsername(username);
	            			myApp.setPassword(password);
	            			String sessionId = jsonObj.getString("sessionid");
	            			myApp.setSessionId(sessionId);
	            			myApp.setLoginTimestamp(System.currentTimeMillis());
	            					            						
	            			UserInfo userInfo = new UserInfo();
	            			Long userId = jsonObj.getLong("userid");
            				userInfo.setUsername(jsonObj.getString("username"));
            				String nickname = jsonObj.getString("nickname");
            				userInfo.setNickname(nickname);
            				
            				userInfo.setUserId(userId);
            				userInfo.setEmail(jsonObj.getString("email"));
            				userInfo.setMobile(jsonObj.getString("mobile"));
            				userInfo.setHead(jsonObj.getString("head"));
            				userInfo.setFollows(jsonObj.getInt("follows"));
            				userInfo.setFans(jsonObj.getInt("fans"));
            				userInfo.setVideos(jsonObj.getInt("videos"));
            				userInfo.setLikes(jsonObj.getInt("likes"));
            				userInfo.setBirthday(jsonObj.getString("birthday"));
            				userInfo.setCity(jsonObj.getString("city"));
            				userInfo.setDescr(jsonObj.getString("intro"));;
          
            				// Any nonzero value enables a notification flag, so 2 gives true,
            				// whereas "isvip" below counts only exactly 1 as true.
            				if (jsonObj.getInt("notifyfollow") == 0) {
            					userInfo.setNotifyfollow(false);
            				} else {
            					userInfo.setNotifyfollow(true);
            				}
            								

            				if (jsonObj.getInt("notifylike") == 0) {
            					userInfo.setNotifylike(false);
            				} else {
            					userInfo.setNotifylike(true);
            				}

            				if (jsonObj.getInt("notifypost") == 0) {
            					userInfo.setNotifypost(false);
            				} else {
            					userInfo.setNotifypost(true);
            				}
                            
            				if (jsonObj.getInt("notifynews") == 0) {
            					userInfo.setNotifynews(false);
            				} else {
            					userInfo.setNotifynews(true);
            				}

            				// Fields guarded by has() are optional; absent ones leave the UserInfo
            				// defaults. The unguarded get calls above throw if their field is
            				// absent.
            				if (jsonObj.has("point")) {
            					userInfo.setPoints(jsonObj.getLong("point"));
            				} 
							
							if (jsonObj.has("issign")) {
                                userInfo.setIsSignedAuthor(jsonObj.getInt("issign") != 0);
							}
							
							if (jsonObj.has("realname")) {
								userInfo.setRealname(jsonObj.getString("realname"));
							}
							
							if (jsonObj.has("sex")) {
								userInfo.setSex(jsonObj.getInt("sex"));
							}
                            
                            if (jsonObj.has("isvip")) {
                                userInfo.setIsVip(jsonObj.getInt("isvip") == 1);
                            }
							
            				myApp.setUserInfo(userInfo);
            				myApp.setIsLoggedin(true);
            				myApp.setLastLoginName(username);
            				// Notification count defaults to 0 when the server omits "notifynum";
            				// it reaches the handler in the message's data bundle.
            				int notifynum = 0;
            				if (jsonObj.has("notifynum")) {
            					notifynum = jsonObj.getInt("notifynum");
            				}     

	            			Message msg = new Message();
	            			// getData() creates the message's bundle on first use, so putting the
	            			// count into it attaches the data without setData.
	            			Bundle data = msg.getData();
	            			data.putInt("notifyCount", notifynum);
	            			msg.what = SplanshActivity.MESSAGE_WHAT_AUTO_LOGIN_SUCCESS;
	            			SplanshActivity.this.handler.sendMessage(msg);		 
	            		} else {
	            			// A rejected login clears the stored credentials, so the next launch
	            			// finds no account instead of retrying them.
	            			myApp.setIsLoggedin(false);
	            			myApp.setUsername(null);
	            			myApp.setPassword(null);
	            			Message msg = new Message();
	            			msg.what = SplanshActivity.MESSAGE_WHAT_AUTO_LOGIN_FAILED;
	            			jsonObj.getString("err");
	            			Bundle b = new Bundle();
	            			b.putInt("err", nResult);
	            			msg.setData(b);
	            			SplanshActivity.this.handler.sendMessage(msg);
	            		}
	            	} else {
	            		// Non-200 HTTP status is reported with error code 101; I/O failures use
	            		// 103 and JSON parsing failures use 102.
	            		myApp.setIsLoggedin(false);
	            		Message msg = new Message();
	            		Bundle b = new Bundle();
	            		b.putInt("err", 101);
	            		msg.what = SplanshActivity.MESSAGE_WHAT_AUTO_LOGIN_FAILED;
	            		msg.setData(b);
	            		SplanshActivity.this.handler.sendMessage(msg);
	            	}            	
            	}
            	catch(IOException e)
            	{
            		myApp.setIsLoggedin(false);
            		Message msg = new Message();
            		Bundle b = new Bundle();
            		b.putInt("err", 103);
            		msg.what = SplanshActivity.MESSAGE_WHAT_AUTO_LOGIN_FAILED;
            		msg.setData(b);
            		SplanshActivity.this.handler.sendMessage(msg);
            	}
            	catch(JSONException e){
            		myApp.setIsLoggedin(false);
            		Message msg = new Message();
            		Bundle b = new Bundle();
            		b.putInt("err", 102);
            		msg.what = SplanshActivity.MESSAGE_WHAT_AUTO_LOGIN_FAILED;
            		msg.setData(b);
            		SplanshActivity.this.handler.sendMessage(msg);
            	} 
            	finally
            	{
            		// Shuts down the client's connection manager on every path, including after
            		// exceptions, releasing its connections.
            		if (httpclient != null) {
            			httpclient.getConnectionManager().shutdown();
            		}
            	}
        	
                
        	}

        	return null;        
        }
 
        /**
         * Results were already delivered through the handler, so nothing is left to do here.
         */
        @Override
        protected void onPostExecute(Void result) {


        }
    }
}
