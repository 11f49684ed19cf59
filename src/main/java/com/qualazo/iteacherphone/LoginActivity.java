/*
 * Runs a sign-in screen that sends either the typed username and password, or a third-party
 * identity delivered through GetUserInfoManager callbacks, to a server. It stores the outcome in
 * the shared BaseApplication object. onCreate registers the activity with GetUserInfoManager and
 * SystemEventManager, and onDestroy removes it from both. The login button leads to doLogin, which
 * checks connectivity and starts LoginAsynTask, while onWXGetUserInfo and onQQGetUserInfo start
 * QuickLoginAsynTask. Each task posts and parses JSON in doInBackground and records an error code;
 * onPostExecute then hides the progress frame, broadcasts the login or logout state, and closes
 * the screen, calls toResetAccount, or shows an error dialog.
 */
package com.qualazo.iteacherphone;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.common.NetworkDetector;
import com.qualazo.iteacherphone.interfaces.OnGetUserInfoListener;
import com.qualazo.iteacherphone.interfaces.OnSystemEventListener;
import com.qualazo.iteacherphone.manager.GetUserInfoManager;
import com.qualazo.iteacherphone.manager.SystemEventManager;
import com.qualazo.iteacherphone.model.bean.QuickLoginInfo;
import com.qualazo.iteacherphone.model.bean.UserInfo;
import com.qualazo.iteacherphone.qqapi.QQEntryActivity;
import com.qualazo.iteacherphone.wxapi.WXEntryActivity;

import java.io.IOException;
import java.util.ArrayList;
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
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener, OnSystemEventListener, OnGetUserInfoListener{
	public static final int REQUEST_CODE_WX = 101;
	public static final int REQUEST_CODE_QQ = 102;
	private Toolbar toolbar;
	private EditText usernameEdit;
	private EditText passwordEdit;
	private Button loginButton;
	/**
	 * Holds the most recently started password-login task; each tap on the login button replaces
	 * it with a new instance.
	 */
	private LoginAsynTask loginAsynTask;
	private BaseApplication myApp;
	/**
	 * Progress frame that is made visible before either task starts and hidden again at the start
	 * of each task's onPostExecute.
	 */
	private RelativeLayout bar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login); 	
		// While registered, the manager can call onWXGetUserInfo and onQQGetUserInfo, which start
		// the quick login; the matching removal is in onDestroy.
		GetUserInfoManager.getManager().registerListener(this);
		toolbar = findViewById(R.id.toolbar);
	    toolbar.setTitle("登录");
	    setSupportActionBar(toolbar); 
	    // The up arrow is shown and the home icon hidden; a tap on the arrow arrives as
	    // android.R.id.home in onOptionsItemSelected.
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    getSupportActionBar().setDisplayShowHomeEnabled(false);

		myApp = (BaseApplication) getApplication();
		bar = findViewById(R.id.outframe);
		
		SystemEventManager.getManager().registerListener(this);
		initViews();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// The item id Menu.FIRST+0 is the value matched by the first case in
		// onOptionsItemSelected.
		MenuItem  mnuRegister = menu.add(Menu.NONE, Menu.FIRST+0,Menu.NONE,"注册");
	    mnuRegister.setTitle("注册");
	    mnuRegister.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    mnuRegister.setVisible(true);
	    
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    int id = item.getItemId();
	    
	    switch(id)
	    {
	    	// Opening registration also finishes this screen, so Back from registration does not
	    	// return to the login form.
	    	case (Menu.FIRST+0) :
	    		Intent intent = new Intent(this,RegisterActivity.class);
	    		startActivity(intent);
	    		finish();
	    	    break;
	    	case android.R.id.home:
				finish();
				break;
	    }	    
		// Handled items still fall through to the superclass, whose result is returned.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
    public void onDestroy() {		
		// Removing both listeners keeps the managers from calling back into a destroyed activity
		// and from holding a reference to it.
		SystemEventManager.getManager().removeListener(this);
		GetUserInfoManager.getManager().removeListener(this);
		super.onDestroy();
	}

	private void initViews() {
		usernameEdit = findViewById(R.id.username);
		passwordEdit = findViewById(R.id.password);
		loginButton = findViewById(R.id.login);
		loginButton.setOnClickListener(this);	
		
		ImageButton ibQQ = findViewById(R.id.ibQQ);
		ImageButton ibWX = findViewById(R.id.ibWX);
		TextView tvRemeberPassword = findViewById(R.id.tvRemeberPassword);
		TextView tvRegister = findViewById(R.id.tvRegister);
		
		ibQQ.setOnClickListener(this);
		ibWX.setOnClickListener(this);
		tvRemeberPassword.setOnClickListener(this);
		tvRegister.setOnClickListener(this);
		
	    // Prefills the form from the previous login; after a quick login that was not the first,
	    // the stored password was set to null, so only the username may show.
	    if (myApp.getLastLoginName() != null) {
	    	usernameEdit.setText(myApp.getLastLoginName());
	    	passwordEdit.setText(myApp.getPassword());
	    }
		
		// Handles the Done action on the password field by hiding the keyboard only, without
		// starting a login; returning true consumes every editor action, including ones other than
		// Done.
		passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener(){

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				switch(actionId){ 
					case EditorInfo.IME_ACTION_DONE: 
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
						if (imm != null) { 
							imm.hideSoftInputFromWindow(v.getWindowToken(), 0); 
						}
						break;
					}
				return true;
			}});
	}
	
    private void doLogin() {
		// With no connection a dialog is shown and no task starts; its OK button only sets
		// RESULT_OK.
		if(!NetworkDetector.detect(LoginActivity.this)) {
			new AlertDialog.Builder(LoginActivity.this).setTitle("提醒").setMessage("网络连接不可用，请打开网络连接后再尝试。").setIcon(R.drawable.ic_launcher)
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					setResult(RESULT_OK);			
				}
			})
			.show();	
		}
		else
		{
			String username = usernameEdit.getText().toString();
			// An empty username ends the method with no message; the password is not checked, so
			// an empty password is still sent.
			if(username==null||username.equals("")) {
				return;
			}
			// The frame is shown before the task starts; both the success and failure branches of
			// onPostExecute hide it.
			bar.setVisibility(View.VISIBLE);
			// A fresh task is created because an AsyncTask instance can be executed only once.
			loginAsynTask = new LoginAsynTask();
			loginAsynTask.execute();
		}
    }
    
    
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.login:	
			doLogin();
			break;
		case R.id.tvRemeberPassword:
 			// The remember screen is opened without finishing this one, so Back returns to the
 			// login form.
 			Intent intent = new Intent(this,RememberActivity.class);
    		startActivity(intent);
			break;
			
		case R.id.tvRegister:
 			// Same as the register menu item: this screen is closed once registration opens.
 			intent = new Intent(this,RegisterActivity.class);
    		startActivity(intent);
    		finish();			
			break;
			
		case R.id.ibQQ: {
 			// This screen stays open while the QQ entry activity runs, so the onQQGetUserInfo
 			// callback can still reach it.
 			intent = new Intent(this,QQEntryActivity.class);
    		startActivity(intent);
			}
			break;
			
		case R.id.ibWX: {
			intent = new Intent(this,WXEntryActivity.class);
			// The "action" extra carries the string "LoginActivity" to the WX entry activity; this
			// screen also stays open for the onWXGetUserInfo callback.
			Bundle b = new Bundle();
			b.putString("action","LoginActivity");
			intent.putExtras(b);
			startActivity(intent);

			}
			break;
		default:
			break;
		}
	}
	
    @Override
    public void onBackPressed(){       	
    	// Back only finishes the screen and sets no result.
    	finish();
    }
    
    /**
     * Called after a successful quick login. When isFirst is true, the only button leads to
     * SetAccountActivity. Otherwise the user can reset or skip. Every button path finishes this
     * screen.
     */
    public void toResetAccount(boolean isFirst) {
		if (isFinishing()) {
			return; // left while waiting: no window for the dialog
		}
 	    if (isFirst) {
   			new AlertDialog.Builder(this).setTitle("提醒").setMessage("您已经一键登录到快讲，请立即重置系统为您随机生成的用户名和密码!")
				.setIcon(R.drawable.ic_launcher)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent i = new Intent(LoginActivity.this, SetAccountActivity.class);
						startActivity(i);
						finish();
					}
				}).show(); 		  	
 	    }
 	    else {
 	   		new AlertDialog.Builder(this).setTitle("提醒").setMessage("您已经一键登录到快讲，如果您从未重置过您的用户名，为了您的帐号安全，请选择立即重置")
				.setIcon(R.drawable.ic_launcher)
				.setPositiveButton("立即重置", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent i = new Intent(LoginActivity.this, SetAccountActivity.class);
						startActivity(i);
						finish();					
					}
				})
				.setNegativeButton("跳过", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				})
				.show(); 		  		
 	    }
    }
    
	@Override
	public void onResume() {		
		super.onResume();
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
	@Override
	public void onLoginStateChanged(int state) {
		
	}

	@Override
	public void onNetworkChanged(NetworkInfo networkState) {
		// A null NetworkInfo is treated as a lost connection and shows a toast; any non-null state
		// is ignored.
		if (networkState == null)
		{
			Toast.makeText(this, "网络连接中断，请连网后再尝试登录！", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Left empty, like the two callbacks after it, because the interface requires it but this
	 * screen does not react to it.
	 */
	@Override
	public void onUserInfoUpdate() {
		
	}
	
	@Override
	public void onNotifyCountChanged(int count) {
		
	}	
	
	@Override
	public void onPointsChanged(long newPoints) {
		
	}

	@Override
	public void onWXGetUserInfo(QuickLoginInfo qi) {
		// Fills the form with the credentials already held in myApp, which are those of an earlier
		// login and may be null, before the quick login overwrites them in the background.
		usernameEdit.setText(myApp.getUsername());
		passwordEdit.setText(myApp.getPassword());
		bar.setVisibility(View.VISIBLE);	
		
		// A new quick-login task per callback; the QuickLoginInfo is passed as its single
		// parameter.
		QuickLoginAsynTask quickLoginAsynTask = new QuickLoginAsynTask();
		quickLoginAsynTask.execute(qi);	
	}

	@Override
	public void onWXGetUserInfoError(String errmsg) {
		// Only a toast is shown; the progress frame was not shown on this path, so nothing is
		// hidden.
		Toast.makeText(this, "获得微信用户信息失败: " + errmsg, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onQQGetUserInfo(QuickLoginInfo qi) {
		usernameEdit.setText(myApp.getUsername());
		passwordEdit.setText(myApp.getPassword());
		bar.setVisibility(View.VISIBLE);	
		
		QuickLoginAsynTask quickLoginAsynTask = new QuickLoginAsynTask();
		quickLoginAsynTask.execute(qi);	
	}

	@Override
	public void onQQGetUserInfoError(String errmsg) {
		Toast.makeText(this, "获得QQ用户信息失败: " + errmsg, Toast.LENGTH_LONG).show();
	}

	////////////// 登录
	class LoginAsynTask extends AsyncTask<Void, Void, Void> 
	{
		/**
		 * Outcome code read by onPostExecute: 0 means success, other values come from the server's
		 * "err" field, 101 means a non-200 HTTP status, 102 means a JSON parse failure and 103
		 * means an IOException.
		 */
		private int errCode = 0;
		/**
		 * Unread notification count passed to SystemEventManager on success; it stays 0 when the
		 * response has no "notifynum".
		 */
		private int notifyCount = 0;
		 
		@Override
		protected Void doInBackground(Void... params) {
			DefaultHttpClient httpclient = null;
			try {
				
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", "UTF-8");
				// Allows 5 s to connect and 30 s between reads; a timeout surfaces as an
				// IOException and so becomes errCode 103.
				HttpConnectionParams.setConnectionTimeout(parms, 5000);
				HttpConnectionParams.setSoTimeout(parms, 30000);
			    httpclient = new DefaultHttpClient(parms);  
			    
			    HttpPost httppost = new HttpPost ("https://www.service.example/api/user/login");   
			    JSONObject json = new JSONObject(); 
			    // Both values are trimmed, and the trimmed values are what get sent and stored, so
			    // a typed "bob " is saved as "bob".
			    String username = usernameEdit.getText().toString().trim();
			    String password = passwordEdit.getText().toString().trim();
			    json.put("username", username);
			    json.put("password", password);	  

			    List<NameValuePair> paramList = new ArrayList<NameValuePair>();  
			    // The JSON travels as one URL-encoded form field named "login", for example
			    // login={"username":"bob","password":"x"} with the JSON encoded.
			    paramList.add(new BasicNameValuePair("login", json.toString()));
			    httppost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8")); 
			    HttpResponse response = httpclient.execute(httppost); 
			    int code = response.getStatusLine().getStatusCode(); 
			    // Any status other than 200 skips the body entirely and maps to errCode 101.
			    if (code == HttpStatus.SC_OK) {
			    	String strResult = EntityUtils.toString(response.getEntity());   
			    	strResult = strResult.trim();
			    	
			    	JSONObject jsonObj = new JSONObject(strResult);
			    	// A body without an integer "err" throws JSONException, which becomes errCode
			    	// 102.
			    	errCode = jsonObj.getInt("err");
			    	if (errCode == 0) {
			    	    // The credentials and session are stored before the remaining fields are
			    	    // parsed. If a later required field is missing, the JSONException path
			    	    // only clears the logged-in flag, and these values stay in myApp without
			    	    // writeSetup being called.
			    	    myApp.setUsername(username);
			    	    myApp.setPassword(password);
			    	    
			    	    String sessionId = jsonObj.getString("sessionid");
			    	    myApp.setSessionId(sessionId);
			    	    myApp.setLoginTimestamp(System.currentTimeMillis());
			    	     
					    // Fields read with get* are required and throw JSONException when absent;
					    // the has()-guarded fields further down are optional.
					    UserInfo userInfo = new UserInfo();
					    String nickname = jsonObj.getString("nickname");
					    Long userId = jsonObj.getLong("userid");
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
					    userInfo.setDescr(jsonObj.getString("intro"));
					    
					    // Each of the four notify flags is true for any nonzero value, so 2 also
					    // enables it.
					    if (jsonObj.getInt("notifyfollow") == 0) {
				             userInfo.setNotifyfollow(false);
				        }
				        else {
				        	userInfo.setNotifyfollow(true);
				        }
				        
				        if (jsonObj.getInt("notifylike") == 0) {
				        	userInfo.setNotifylike(false);
				        }
				        else {
				        	userInfo.setNotifylike(true);
				        }
				        
				        if (jsonObj.getInt("notifypost") == 0) {
				        	userInfo.setNotifypost(false);
				        }
				        else {
				        	userInfo.setNotifypost(true);
				        }
				        
				        if (jsonObj.getInt("notifynews") == 0) {
				        	userInfo.setNotifynews(false);
				        }
				        else {
				        	userInfo.setNotifynews(true);
				        }				        
					    					    
					    // For the optional fields, "issign" counts any nonzero value as signed,
					    // but "isvip" is true only for exactly 1, so 2 gives false.
					    if (jsonObj.has("point"))
					    	userInfo.setPoints(jsonObj.getLong("point"));
					    if (jsonObj.has("issign"))
					    	userInfo.setIsSignedAuthor(jsonObj.getInt("issign") != 0);
					    if (jsonObj.has("realname"))
					    	userInfo.setRealname(jsonObj.getString("realname"));	
					    if (jsonObj.has("sex"))
					    	userInfo.setSex(jsonObj.getInt("sex"));
					    if (jsonObj.has("isvip"))
					    	userInfo.setIsVip(jsonObj.getInt("isvip") == 1);					    	
					    					    
					    // The logged-in flag and last login name are set only after every required
					    // field has parsed.
					    myApp.setUserInfo(userInfo); 
					    myApp.setIsLoggedin(true);
					    myApp.setLastLoginName(username);    
					    
					    if (jsonObj.has("notifynum"))
					    	notifyCount = jsonObj.getInt("notifynum");
			    	    
			    	    // Settings are persisted on both server-answered paths, success and server
			    	    // error, but not on HTTP-status or exception failures.
			    	    myApp.writeSetup(); 
			    	}
			    	else {
			    		// A server-side rejection clears the stored credentials so the next screen
			    		// does not prefill them.
			    		myApp.setIsLoggedin(false);
		    		    myApp.setUsername(null);
		    		    myApp.setPassword(null);
		    		    myApp.writeSetup();	
			    	}		    	
				}
			    else {
			    	myApp.setIsLoggedin(false);
			    	errCode = 101;
			    }
			} 
			catch (IOException e) {
				myApp.setIsLoggedin(false);
				errCode = 103;
			}
			catch (JSONException e) {
				myApp.setIsLoggedin(false);
				errCode = 102;
			}
			finally {
				// The connection manager is shut down on every path; the client is null only if
				// setup failed before it was assigned.
				if (httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}
			
			return null;
		}
	 
		@Override
		protected void onPostExecute(Void result) {
			// The frame is hidden first so it disappears on both success and failure.
			bar.setVisibility(View.GONE);		
			if (errCode == 0) {
				// The login state is broadcast before the notification count, which is 0 when the
				// server sent none.
				SystemEventManager.getManager().loginStateChanged(SystemEventManager.STATE_LOGIN);
				SystemEventManager.getManager().notifyCountChanged(notifyCount);
				// The nickname read here was stored by doInBackground just before
				// setIsLoggedin(true).
				Toast.makeText(LoginActivity.this, "欢迎回来，" + myApp.getUserInfo().getNickname()+"！",Toast.LENGTH_LONG).show();
				finish();
			}
			else {
				SystemEventManager.getManager().loginStateChanged(SystemEventManager.STATE_LOGOUT);
				String info = "未知错误";
				// Only server code 1 has its own message; any other server value, such as 5, keeps
				// the generic unknown-error text.
				if (errCode == 1)
					info = "用户名或密码错误";
				else if (errCode == 101)
					info = "网络错误!";
				else if (errCode == 102)
					info = "返回的数据格式错误!";
				else if (errCode == 103)
					info = "网络超时,请检查是否联网!";
				
				if (isFinishing()) {
					return; // left while waiting: no window for the dialog
				}
				new AlertDialog.Builder(LoginActivity.this).setTitle("提示").setMessage(info).setIcon(R.drawable.ic_launcher)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// RESULT_OK is set even though the login failed; the username field then
						// regains focus for a retry.
						setResult(RESULT_OK);
						usernameEdit.setFocusable(true);   
						usernameEdit.setFocusableInTouchMode(true);
						usernameEdit.requestFocus();
						usernameEdit.requestFocusFromTouch();						
					}
				})
				.show();					
			}
		}
	} 
    ///////////////////////////////////////////////////////////////////////////	
	
	/////// 一键登录
	class QuickLoginAsynTask extends AsyncTask<QuickLoginInfo, Void, Void> 
	{
		/**
		 * Same code scheme as LoginAsynTask: 0 success, server "err" values, 101 HTTP status, 102
		 * JSON, 103 IOException.
		 */
		private int errCode = 0;
		private int notifyCount = 0;
		/**
		 * Set only on success, from the server's "isFirst" field; onPostExecute passes it to
		 * toResetAccount.
		 */
		private boolean isFirst = false;
		 
		@Override
		protected Void doInBackground(QuickLoginInfo... params) {
			// Only the first argument is used; both callers pass exactly one QuickLoginInfo.
			QuickLoginInfo qi = params[0];
			
			DefaultHttpClient httpclient = null;
			try {
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", "UTF-8");
				HttpConnectionParams.setConnectionTimeout(parms, 5000);
				HttpConnectionParams.setSoTimeout(parms, 30000);
			    httpclient = new DefaultHttpClient(parms);  
			    
			    HttpPost httppost = new HttpPost ("https://www.service.example/api/user/loginForOpenId");   
			    JSONObject json = new JSONObject();  
			    json.put("openid", qi.getId());
			    // Maps the info's type to the server's "site" value: type 1 sends 0, and any other
			    // type sends 1.
			    if (qi.getType() == 1)  
			        json.put("site", 0);
			    else 
			    	json.put("site", 1);
			    json.put("nickname", qi.getNickname());
			    json.put("sex", qi.getSex());
			    json.put("head", qi.getHead());
			    json.put("city", qi.getCity());
			    

			    List<NameValuePair> paramList = new ArrayList<NameValuePair>();  
			    // The JSON is sent as one URL-encoded form field named "loginForOpenId".
			    paramList.add(new BasicNameValuePair("loginForOpenId", json.toString()));
			    httppost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8")); 
			    HttpResponse response = httpclient.execute(httppost); 
			    int code = response.getStatusLine().getStatusCode(); 
			    if (code == HttpStatus.SC_OK) {
			    	String strResult = EntityUtils.toString(response.getEntity());   
			    	strResult = strResult.trim();
			    	
			    	JSONObject jsonObj = new JSONObject(strResult);
			    	errCode = jsonObj.getInt("err");
			    	if (errCode == 0) {
			    	    // The username comes from the server here rather than from the form.
			    	    String username = jsonObj.getString("username");
			    	    myApp.setUsername(username);
			    	    
			    	    // When isFirst is 1 the server also returns a password, which is stored;
			    	    // otherwise the stored password becomes null, so a later form shows only
			    	    // the username.
			    	    int nIsFirst = jsonObj.getInt("isFirst");
			    	    if (nIsFirst == 1) {
			    	    	String password = jsonObj.getString("password");
			    	    	myApp.setPassword(password);
			    	    } else {
			    	    	myApp.setPassword(null);
			    	    }
			    	    
			    	    String sessionId = jsonObj.getString("sessionid");
			    	    myApp.setSessionId(sessionId);
			    	    myApp.setLoginTimestamp(System.currentTimeMillis());
			    	                     
					    // Required and optional fields follow the same rules as the password
					    // login: a missing required key throws JSONException and gives errCode
					    // 102.
					    UserInfo userInfo = new UserInfo();
					    String nickname = jsonObj.getString("nickname");
					    Long userId = jsonObj.getLong("userid");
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
					    userInfo.setDescr(jsonObj.getString("intro"));
					    
					    if (jsonObj.getInt("notifyfollow") == 0){
				             userInfo.setNotifyfollow(false);
				        }
				        else{
				        	userInfo.setNotifyfollow(true);
				        }
				        
				        if (jsonObj.getInt("notifylike") == 0) {
				        	userInfo.setNotifylike(false);
				        }
				        else{
				        	userInfo.setNotifylike(true);
				        }
				        
				        if (jsonObj.getInt("notifypost") == 0){
				        	userInfo.setNotifypost(false);
				        }
				        else{
				        	userInfo.setNotifypost(true);
				        }
				        
				        if (jsonObj.getInt("notifynews") == 0){
				        	userInfo.setNotifynews(false);
				        }
				        else{
				        	userInfo.setNotifynews(true);
				        }				        
				        
					    if (jsonObj.has("point"))
					    	userInfo.setPoints(jsonObj.getLong("point"));					    
					    if (jsonObj.has("issign"))
					    	userInfo.setIsSignedAuthor(jsonObj.getInt("issign") != 0);
					    if (jsonObj.has("realname"))
					    	userInfo.setRealname(jsonObj.getString("realname"));
					    if (jsonObj.has("sex"))
					    	userInfo.setSex(jsonObj.getInt("sex"));	
					    if (jsonObj.has("isvip"))
					    	userInfo.setIsVip(jsonObj.getInt("isvip") == 1);					    	
					    
					    // The logged-in flag and last login name are set only after all required
					    // fields have parsed.
					    myApp.setUserInfo(userInfo); 
					    myApp.setIsLoggedin(true);
					    myApp.setLastLoginName(username);  
					    
					    if (jsonObj.has("notifynum"))
					    	notifyCount = jsonObj.getInt("notifynum");
			    	    
			    	    myApp.writeSetup(); 
			    	    
			    	    // The flag is decided after persisting; any value other than 1 counts as
			    	    // not first.
			    	    if (nIsFirst == 1)
			    	    	isFirst = true;
			    	    else
			    	    	isFirst = false;
			    	}
			    	else {
			    		// A server-side rejection clears the stored credentials and persists that.
			    		myApp.setIsLoggedin(false);
		    		    myApp.setUsername(null);
		    		    myApp.setPassword(null);
		    		    myApp.writeSetup();	
			    	}		    	
				}
			    else {
			    	// A non-200 status leaves isFirst false and maps to errCode 101.
			    	myApp.setIsLoggedin(false);
			    	errCode = 101;
			    }
			} 
			catch (IOException e) {
				myApp.setIsLoggedin(false);
				errCode = 103;
			}
			catch (JSONException e) {
				myApp.setIsLoggedin(false);
				errCode = 102;
			}
			finally {
				// The connection manager is released on every path, as in LoginAsynTask.
				if (httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}
			
			return null;
		}
	 
		@Override
		protected void onPostExecute(Void result) {
			bar.setVisibility(View.GONE);		
			if (errCode == 0) {
				// The login and count broadcasts match the password path; toResetAccount then
				// decides how the screen closes instead of finishing here.
				SystemEventManager.getManager().loginStateChanged(SystemEventManager.STATE_LOGIN);
				SystemEventManager.getManager().notifyCountChanged(notifyCount);
				toResetAccount(isFirst);
			}
			else {
				SystemEventManager.getManager().loginStateChanged(SystemEventManager.STATE_LOGOUT);
				String info = "未知错误";
				// Same mapping as the password login: only server code 1 has its own message, and
				// other server values show the generic text.
				if (errCode == 1)
					info = "用户名或密码错误";
				else if (errCode == 101)
					info = "网络错误!";
				else if (errCode == 102)
					info = "返回的数据格式错误!";
				else if (errCode == 103)
					info = "网络超时,请检查是否联网!";
				
				if (isFinishing()) {
					return; // left while waiting: no window for the dialog
				}
				new AlertDialog.Builder(LoginActivity.this).setTitle("提示").setMessage(info).setIcon(R.drawable.ic_launcher)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// As in the password login, the OK button sets RESULT_OK and refocuses the
						// username field.
						setResult(RESULT_OK);
						usernameEdit.setFocusable(true);   
						usernameEdit.setFocusableInTouchMode(true);
						usernameEdit.requestFocus();
						usernameEdit.requestFocusFromTouch();						
					}
				})
				.show();						
			}
		}
	} 
    ///////////////////////////////////////////////////////////////////////////		
	
}
