/*
 * Shows the logged-in teacher's students as a web page in a WebView and lets the teacher create
 * student accounts. The list URL carries the user id and is reloaded on every onStart. The add
 * menu item opens a name dialog, and a background task posts the name with the session cookie. On
 * success the task shows the returned username and password and reloads the list; on failure it
 * shows a toast. mDestroyed stops the task from touching the UI after the activity is gone.
 */
package com.qualazo.iteacherphone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.common.NetworkDetector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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

public class StudentsActivity extends AppCompatActivity {

    /**
     * Menu.FIRST keeps this id apart from android.R.id.home in onOptionsItemSelected.
     */
    private final static int MENUITEM_ID_ADD = Menu.FIRST;
	private WebView mWvStudents;
    private BaseApplication myApp;
	private Toolbar toolbar;
	private RelativeLayout bar;
	/**
	 * Set in onDestroy and read by the task's onPostExecute, which runs on the main thread.
	 */
	private boolean mDestroyed = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_students);
        myApp = (BaseApplication)getApplication();
        
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("我的学生");
        setSupportActionBar(toolbar);
        // The up arrow arrives as android.R.id.home and simply finishes the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        mWvStudents = findViewById(R.id.wvStudents);
		bar = findViewById(R.id.outframe);
        // Must run after bar is assigned, because the chrome client set up there shows and hides
        // it.
        initWebview();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
						
		MenuItem add = menu.add(Menu.NONE, MENUITEM_ID_ADD, Menu.NONE, "添加群成员");
		add.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		add.setIcon(R.drawable.add_member_small);
		add.setVisible(true);

		return true;
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

    	switch(item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case MENUITEM_ID_ADD:
				addStudent();
				break;
			default:
				break;
    	}

    	// Handled items still fall through to the superclass, whose return value is passed back.
    	return super.onOptionsItemSelected(item);
    } 

    @Override
    public void onStart(){
    	super.onStart();
    	// Reloading in onStart refreshes the list each time the screen becomes visible again.
    	loadStudents();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    }

    @Override
    protected void onResume() {
    	super.onResume();
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Set before tearing down the WebView so a create task finishing later skips its dialog.
		mDestroyed = true;
		// The WebView is detached from its parent and emptied before destroy() is called.
		ViewGroup vg = (ViewGroup)mWvStudents.getParent();
		vg.removeView(mWvStudents);
		mWvStudents.removeAllViews();
		mWvStudents.destroy();
	}
	
    public void addStudent() {
		LayoutInflater	factory = LayoutInflater.from(this);
		// Reuses the nickname-reset dialog layout; its EditText becomes the student-name field.
		final View dv = factory.inflate(R.layout.dialog_nickname_reset, null);
		final EditText etNickname = dv.findViewById(R.id.etNickname);
		etNickname.setHint("请输入学生姓名");
		new AlertDialog.Builder(this).setTitle("请输入学生姓名").setIcon(
				android.R.drawable.ic_dialog_info).setView(dv)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The name is sent exactly as typed, including an empty string.
						String studentName = etNickname.getText().toString();
						new JSONObject();
						try {
							CreateStudentAccountAsynTask createStudentAccountAsynTask = new CreateStudentAccountAsynTask();
							createStudentAccountAsynTask.execute(studentName);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).setNegativeButton("取消", null).show();
		etNickname.selectAll();
    }
    
    public void loadStudents() {
    	// Skipped when logged out, leaving the WebView unchanged; the user id comes from the
    	// UserInfo stored at login.
    	if (myApp.getIsLoggedin()) {
    		String url = "https://www.school-portal.example/mobile/students.jsp?userid=" + String.valueOf(myApp.getUserInfo().getUserId());
    		mWvStudents.loadUrl(url);
    	}
    }
    
    private void initWebview() {
		mWvStudents.setVerticalScrollbarOverlay(true);
		mWvStudents.getSettings().setJavaScriptEnabled(true);
		mWvStudents.getSettings().setAllowFileAccess(true);
		mWvStudents.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWvStudents.getSettings().setSavePassword(false);
		// Online, caching follows the normal HTTP rules; offline, cached pages are used even when
		// expired, falling back to the network.
		if(NetworkDetector.detect(this))
		{
			mWvStudents.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		}
		else
		{
			mWvStudents.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}


		mWvStudents.getSettings().setDomStorageEnabled(true);
		mWvStudents.getSettings().setDatabaseEnabled(true);
		// The database and app caches share one "webcache" directory under the app's private
		// files.
		String cacheDirPath = getFilesDir().getAbsolutePath()+"/webcache";
		Log.i("SetupFragment", "cacheDirPath="+cacheDirPath);
		mWvStudents.getSettings().setDatabasePath(cacheDirPath);//设置数据库缓存路径  
		mWvStudents.getSettings().setAppCachePath(cacheDirPath);//设置APP缓存文件路径  
		mWvStudents.getSettings().setAppCacheEnabled(true);//设置webview使用缓存 

		// Links are loaded inside this WebView instead of being handed to another app.
		mWvStudents.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		
		mWvStudents.setWebChromeClient(new WebChromeClient() {

			// The loading frame becomes visible on every progress update and is hidden once
			// progress reaches 100.
			public void onProgressChanged(WebView view, int progress) {
				bar.setVisibility(View.VISIBLE);
				if (progress == 100) {
					bar.setVisibility(View.GONE);
				}
			}

		});
	}

    class CreateStudentAccountAsynTask extends AsyncTask<String,Void,Void>{
        /**
         * 0 means success, 101 a non-200 status, 102 a JSON error, 103 an I/O error; any other
         * value is the server's own "err".
         */
        private int errCode = 0;
        private String password;
        private String username;
        private String nickname;
    	
        @Override
        protected Void doInBackground(String... aParams) {
  
        	nickname = aParams[0];
        	DefaultHttpClient httpclient = null;
        	try
            {
            	HttpParams parms = new BasicHttpParams();  
            	parms.setParameter("charset", "UTF-8");
            	HttpConnectionParams.setConnectionTimeout(parms, 5000);  
            	HttpConnectionParams.setSoTimeout(parms, 30000); 
            	httpclient = new DefaultHttpClient(parms);
            	HttpPost httppost = new HttpPost("https://www.school-portal.example/api/user/createStudent");
       	  
            	// The request is tied to the login session through the JSESSIONID cookie holding
            	// the stored session id.
            	httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
            	List<NameValuePair> params1 = new ArrayList<NameValuePair>();
            	JSONObject json = new JSONObject();		    
            	json.put("nickname", nickname);
            	// The body is one form field, "createStudent", whose value is a JSON object with
            	// the nickname.
            	params1.add(new BasicNameValuePair("createStudent",  json.toString()));		 
            	httppost.setEntity(new UrlEncodedFormEntity(params1, "UTF-8")); 
			 
			 
            	//请求httppost
            	HttpResponse response = httpclient.execute(httppost);
			 			 
            	int code = response.getStatusLine().getStatusCode();
                if (code == 200) {
                	String strResult = EntityUtils.toString(response.getEntity()).trim();
            		JSONObject jsonObj = new JSONObject(strResult);
            		errCode = jsonObj.getInt("err");
            		if (errCode == 0) {         			 
            			// username and password are filled only on success and stay null
            			// otherwise.
            			password = jsonObj.getString("password");
            			username = jsonObj.getString("username");
            		}
            	} else {
            		errCode = 101;
            	}
            	
            }
            catch(IOException e) {    
            	errCode = 103;
            }
            catch(JSONException e) {            
            	errCode = 102;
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
        	// The activity may have been destroyed while the request ran; showing a dialog then
        	// would need a live window.
        	if (mDestroyed) {
        		return;
        	}

        	if (errCode == 0) {
        		String info = "您已成功为 " + nickname+" 创建了一个学生账号，"+ " 用户名：" + username +
        				"，密码：" + password + "。";
        		info += "本信息将发送的您的电子邮箱，请注意查收。";
        		new AlertDialog.Builder(StudentsActivity.this).setTitle("信息").setMessage(info).setIcon(
        				R.drawable.ic_launcher).setPositiveButton("确定",
        				new DialogInterface.OnClickListener() {
        					@Override
        					public void onClick(DialogInterface dialog, int whichButton) {
        						// The result is set only when the teacher confirms the dialog.
        						setResult(RESULT_OK);;
        					}
        				}).show();
        		// Runs immediately, without waiting for the dialog, so the new student appears in
        		// the list behind it.
        		loadStudents();
        	} else {

        		Toast toast = Toast.makeText(StudentsActivity.this, "创建学生帐号失败!", Toast.LENGTH_SHORT);
        		toast.show();
        	}
        }
    }	

}
