/*
 * Shows one school's mobile portal page in a WebView and builds a toolbar menu for sharing,
 * settings (for the school's creator only), the school's top videos and teachers, a QR-code info
 * screen and joining the school. Joining runs from doJoin's dialog through joinSchool into
 * JoinSchoolAsynTask, which posts the request off the UI thread; its onPostExecute then updates
 * mIsJoined, hides the join item, reloads the page and may continue to the screen the user first
 * asked for. Script in the page calls back through the js2java bridge methods, and each of them
 * moves its UI work onto the main thread. mIsJoined is the shared state that decides whether the
 * video and teacher items open their lists or ask the user to join first.
 */
package com.qualazo.iteacherphone.school;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.UserInfoActivity;
import com.qualazo.iteacherphone.VideoDetailActivity;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.common.NetworkDetector;
import com.qualazo.iteacherphone.model.bean.SchoolInfo;
import com.qualazo.iteacherphone.model.bean.UserInfo;
import com.qualazo.iteacherphone.model.bean.VideoInfo;
import com.qualazo.iteacherphone.utils.ParseUtil;
import com.qualazo.iteacherphone.utils.ShareTo;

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

public class SchoolDetailActivity extends AppCompatActivity {
	/**
	 * Used as item ids when the menu is built and matched again in onOptionsItemSelected, so they
	 * must differ from each other and from android.R.id.home.
	 */
	public final static int MENUITEM_ID_SHARE = 1;
	public final static int MENUITEM_ID_SETTINGS = 2;
	public final static int MENUITEM_ID_VIDEO = 3;
	public final static int MENUITEM_ID_TEACHER = 4;
	public final static int MENUITEM_ID_JOIN = 5;
	public final static int MENUITEM_ID_QRCODE = 6;
	
	private BaseApplication myApp; // 全局变量
    private WebView mWvActivity;
    private RelativeLayout bar;
    private SchoolInfo mSchoolInfo;
    /**
     * Starts from the "isJoined" extra and becomes true after onJoin or a successful join request;
     * the menu and the video and teacher items read it.
     */
    private boolean mIsJoined;
    /**
     * Kept so onPostExecute can hide the join item without rebuilding the menu; it is null until
     * onCreateOptionsMenu has run.
     */
    private MenuItem mnuJoin;
	private Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_activity);
		
		// Assumes the launching intent carries a "schoolInfo" parcelable, because the title lines
		// below dereference it straight away.
		Bundle b = getIntent().getExtras();
		mSchoolInfo = b.getParcelable("schoolInfo");
		mIsJoined = b.getBoolean("isJoined");

		//取得ToolBar
		toolbar = findViewById(R.id.toolbar);
		// A null or empty short name falls back to the full school name for the title.
		if (mSchoolInfo.getSimpleName()==null || mSchoolInfo.getSimpleName().equals("")){
			toolbar.setTitle(mSchoolInfo.getSchoolName());
		} else {
			toolbar.setTitle(mSchoolInfo.getSimpleName());
		}
		setSupportActionBar(toolbar);//用Toolbar取代ActionBar
		// The up arrow arrives in onOptionsItemSelected as android.R.id.home.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);

        myApp=(BaseApplication)getApplication();//全局变量
        bar=findViewById(R.id.outframe);
        mWvActivity=findViewById(R.id.wvActivity);
        // Settings, clients and the script bridge are set up before loadUrl so that they apply to
        // the first page load.
        initWvActivity();
        // The page is chosen by school id, for example id 42 gives ...school.jsp?schoolid=42; the
        // share item builds the same URL.
        String strUrl = "https://www.school-portal.example/mobile/school.jsp?schoolid=" + String.valueOf(mSchoolInfo.getSchoolId());
		mWvActivity.loadUrl(strUrl);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		String strText = getResources().getString(R.string.share);
		MenuItem mnuShare = menu.add(Menu.NONE, MENUITEM_ID_SHARE, Menu.NONE, strText);
		mnuShare.setTitle(strText);
		mnuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		mnuShare.setIcon(R.drawable.abc_ic_menu_share_mtrl_alpha);
		
		// The settings item appears only for a logged-in user whose id equals the school's creator
		// id; a logged-in state is assumed to come with non-null user info.
		if(myApp.getIsLoggedin() && myApp.getUserInfo().getUserId()==mSchoolInfo.getCreatorId()){
			strText = getResources().getString(R.string.settings);
			MenuItem mnuSettings = menu.add(Menu.NONE, MENUITEM_ID_SETTINGS, Menu.NONE, strText);
			mnuSettings.setTitle(strText);
			mnuSettings.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			mnuSettings.setIcon(R.drawable.settings_white_48);
		}

		strText = getResources().getString(R.string.join_school);
		mnuJoin = menu.add(Menu.NONE, MENUITEM_ID_JOIN, Menu.NONE, strText);
		mnuJoin.setTitle(strText);
		mnuJoin.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		mnuJoin.setIcon(R.drawable.join_white_64);

		strText = getResources().getString(R.string.top_videos);
		MenuItem mnuVideo = menu.add(Menu.NONE, MENUITEM_ID_VIDEO, Menu.NONE, strText);
		mnuVideo.setTitle(strText);
		// With only the collapse flag and no always or if-room flag, this item stays in the
		// overflow menu, as do the teacher and QR-code items.
		mnuVideo.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		strText = getResources().getString(R.string.top_teachers);
		MenuItem mnuTeacher = menu.add(Menu.NONE, MENUITEM_ID_TEACHER, Menu.NONE, strText);
		mnuTeacher.setTitle(strText);
		mnuTeacher.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		strText = getResources().getString(R.string.qr_code);
		MenuItem mnuQRCode = menu.add(Menu.NONE, MENUITEM_ID_QRCODE, Menu.NONE, strText);
		mnuQRCode.setTitle(strText);
		mnuQRCode.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        // The join item shows only for a logged-in user who has not joined;
        // supportInvalidateOptionsMenu in onJoin reruns this method to re-evaluate it.
        if (myApp.getIsLoggedin() && !mIsJoined){
            mnuJoin.setVisible(true);
        }else{
            mnuJoin.setVisible(false);
        }

		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENUITEM_ID_SHARE: { //分享
				String strUrl = "https://www.school-portal.example/mobile/school.jsp?schoolid=" + String.valueOf(mSchoolInfo.getSchoolId());
				String bmpUrl = mSchoolInfo.getSchoolLogo();
				// Shares the school name, its logo URL and the same page URL that the WebView
				// loads.
				ShareTo.shareSchool(mSchoolInfo.getSchoolName(), bmpUrl, strUrl, SchoolDetailActivity.this);
			}
			break;
	    	case MENUITEM_ID_SETTINGS: {
				Intent intent = new Intent();
				intent.setClass(SchoolDetailActivity.this, SchoolSettingsActivity.class);
				Bundle b = new Bundle();
				b.putParcelable("schoolInfo", mSchoolInfo);
				b.putBoolean("isJoined", mIsJoined);
				intent.putExtras(b);
				startActivity(intent);
			}
	    	break;
			case MENUITEM_ID_VIDEO: {
				// A member goes straight to the list; anyone else gets the join dialog, tagged
				// "video" so that onPostExecute opens this list after a successful join.
				if (mIsJoined) {
					Intent i = new Intent(SchoolDetailActivity.this, SchoolVideoActivity.class);
					Bundle b = new Bundle();
					b.putLong("schoolId", mSchoolInfo.getSchoolId());
					i.putExtras(b);
					startActivity(i);
				} else {
					this.doJoin("video");
				}
			}
	    	break;
			case MENUITEM_ID_TEACHER: {
				if (mIsJoined) {
					Intent i = new Intent(SchoolDetailActivity.this, SchoolTeacherActivity.class);
					Bundle b = new Bundle();
					b.putLong("schoolId", mSchoolInfo.getSchoolId());
					i.putExtras(b);
					startActivity(i);
				} else {
					this.doJoin("teacher");
				}
			}
	    	break;
			case MENUITEM_ID_JOIN: {
				// A null action gives the dialog its personal-info title and opens no follow-up
				// screen after joining.
				doJoin(null);
			}
			break;
			case MENUITEM_ID_QRCODE: {
				Intent intent = new Intent();
				intent.setClass(SchoolDetailActivity.this , SchoolInfoActivity.class);
				Bundle b = new Bundle();
				b.putParcelable("schoolInfo", mSchoolInfo);
				b.putBoolean("isJoined", mIsJoined);
				intent.putExtras(b);
				startActivity(intent);
			}
			break;
			// Every case breaks out to the super call below, so the result of that call is what
			// gets returned.
			case android.R.id.home:
				this.finish();
				break;

	    	default: break;
		}
		return super.onOptionsItemSelected(item);
	}


	private void doJoin(final String action) {
		// A user who is not logged in gets a toast and no dialog.
		if (!myApp.getIsLoggedin()) {
			Toast.makeText(this, getResources().getString(R.string.tip_login_please), Toast.LENGTH_SHORT).show();
			return;
		}
		LayoutInflater factory = LayoutInflater.from(SchoolDetailActivity.this);
		final View dv = factory.inflate(R.layout.dialog_join_school, null);
		final EditText etName = dv.findViewById(R.id.etName);
		// The name field is prefilled with the user's real name and then selected below, so typing
		// replaces it.
		etName.setText(myApp.getUserInfo().getRealname());
		final RadioButton radioStudent = dv.findViewById(R.id.radio1);
		String title;
		if (action==null){
			title = getResources().getString(R.string.title_dialog_input_person_info);
		}else{
			title = getResources().getString(R.string.title_dialog_join_school);
		}
		
		new AlertDialog.Builder(SchoolDetailActivity.this)
			.setTitle(title)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setView(dv)
			.setPositiveButton(
				getResources().getString(R.string.button_join), 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String realname = etName.getText().toString();
						// The user type is 0 unless radio1 is checked, in which case it is 1.
						int userType = 0;
						if(radioStudent.isChecked()){
							userType=1;
						}
						try {
							// This only starts the background task; the network result is handled
							// in onPostExecute, not here.
							joinSchool(mSchoolInfo.getSchoolId(), realname, userType, action);
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}
			)
			.setNegativeButton(getResources().getString(R.string.button_CANCEL), null)
			.show();
		// Selection and focus are set after show() on the inflated field, which the dialog is now
		// displaying.
		etName.selectAll(); 
		etName.requestFocus(); 
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override  
    protected void onPause() {  
        super. onPause();
    }  
  
    @Override  
    protected void onResume() {  
        super.onResume();  
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The WebView is detached from its parent before its children are cleared and destroy() is
		// called; the code assumes it still has a parent here.
		ViewGroup vg = (ViewGroup) (mWvActivity.getParent());
		vg.removeView(mWvActivity);
		mWvActivity.removeAllViews();
		mWvActivity.destroy();
	}
	
	/**
     * 设定WebView
     */
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private void initWvActivity(){
		mWvActivity.setVerticalScrollbarOverlay(true);

        WebSettings ws = mWvActivity.getSettings();
        // Script must run for the page to reach the js2java bridge added at the end of this
        // method.
        ws.setJavaScriptEnabled(true);
        ws.setAllowFileAccess(false);
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        ws.setSavePassword(false);
        // When online, normal cache rules apply; when offline, a cached copy is used even if it is
        // stale, and the network only when there is none.
        if(NetworkDetector.detect(this)){
        	ws.setCacheMode(WebSettings.LOAD_DEFAULT);
        }else{
        	ws.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
 
        ws.setDomStorageEnabled(true);
        //启用数据库存储
        ws.setDatabaseEnabled(true);
        //设置数据库路径
        String cacheDirPath = getFilesDir().getAbsolutePath()+"/webcache";
        Log.i("SetupFragment", "cacheDirPath=" + cacheDirPath);
        ws.setDatabasePath(cacheDirPath); 
        // 开启 Application Cache 功能 
        ws.setAppCachePath(cacheDirPath);
        ws.setAppCacheEnabled(true);

        mWvActivity.setWebViewClient(new WebViewClient(){

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Portal links stay inside this WebView; any other URL is handed to an external
				// app, and if no app can open it the exception is printed and the link is ignored.
				// Returning true marks both cases as handled.
				Uri uri = Uri.parse(url);
				if (isPortalUrl(uri)) {
					view.loadUrl(url);
				} else {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, uri));
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
				return true;
			}
        	
        });
	    mWvActivity.setWebChromeClient(new WebChromeClient(){
 
        //WebView加载网页进度
        @Override
        public void onProgressChanged(WebView view, int progress) {
            // The progress frame is shown on every update and hidden at 100, so it ends up hidden
            // once a load completes.
            bar.setVisibility(View.VISIBLE);
            if(progress == 100) {
                bar.setVisibility(View.GONE);
            }
        }
        });
	    
	    // The page sees this activity as js2java, and only its @JavascriptInterface methods can be
	    // called; those calls arrive off the main thread, which is why each method below posts its
	    // UI work with runOnUiThread.
	    mWvActivity.addJavascriptInterface(this, "js2java");
	}

	private static boolean isPortalUrl(Uri uri) {
		String scheme = uri.getScheme();
		return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
				&& "www.school-portal.example".equalsIgnoreCase(uri.getHost());
	}

    @JavascriptInterface
    public void onJoin() {
    	// The flag is set on the bridge thread, and the menu is then rebuilt on the UI thread so
    	// that the join item disappears.
    	this.mIsJoined=true;
    	runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			supportInvalidateOptionsMenu();
    		}
    	});
    }

    @JavascriptInterface
    public void showVideo(String jsonString){
        try {
            // Unparsable input, or a null result from the parser, opens nothing; exceptions are
            // only printed.
            final VideoInfo videoInfo = ParseUtil.parseVideoInfo(jsonString);
            if (videoInfo == null) {
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Bundle b = new Bundle();
                    b.putParcelable("videoInfo", videoInfo);
                    Intent i = new Intent(SchoolDetailActivity.this, VideoDetailActivity.class);
                    i.putExtras(b);
                    startActivity(i);
                }
            });

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void showSchoolTeachers(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(SchoolDetailActivity.this, SchoolTeacherActivity.class);
                Bundle b = new Bundle();
                b.putLong("schoolId", mSchoolInfo.getSchoolId());
                i.putExtras(b);
                startActivity(i);
            }
        });
    }

    @JavascriptInterface
    public void showSchoolVideos(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(SchoolDetailActivity.this, SchoolVideoActivity.class);
                Bundle b = new Bundle();
                b.putLong("schoolId", mSchoolInfo.getSchoolId());
                i.putExtras(b);
                startActivity(i);
            }
        });
    }

    @JavascriptInterface
    public void showUser(String jsonString) {
        final UserInfo user = ParseUtil.parseUserInfo(jsonString);
        if (user == null) {
            return;
        }

        // When nobody is logged in, getUserInfo() is null and the profile always opens; the user's
        // own id gives a toast instead.
        if (this.myApp.getUserInfo() != null && user.getUserId() == this.myApp.getUserInfo().getUserId()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String strText = getResources().getString(R.string.tip_is_myself);
                    Toast toast = Toast.makeText(SchoolDetailActivity.this, strText, Toast.LENGTH_SHORT);
                    toast.show();
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Bundle b = new Bundle();
                    // Type 1 is passed to UserInfoActivity together with the parsed user.
                    b.putInt("type", 1);
                    b.putParcelable("userInfo", user);
                    Intent i = new Intent(SchoolDetailActivity.this, UserInfoActivity.class);
                    i.putExtras(b);
                    startActivity(i);
                }
            });
        }
    }

    public void joinSchool(long schoolId, String realname, int userType, String action) {
		JoinSchoolAsynTask joinSchoolAsynTask = new JoinSchoolAsynTask();
		// The parameter order (id, name, type, action) must match the indexes that doInBackground
		// reads; action may be null.
		joinSchoolAsynTask.execute(new String[]{String.valueOf(schoolId), realname, String.valueOf(userType), action});
	}
	/**
	 * 加入学校
	 */
	class JoinSchoolAsynTask extends AsyncTask<String, Void, Void> {
		/**
		 * The result is 0 or the server's err value on a 200 reply, 101 for any other status, 102
		 * for unparsable JSON and 103 for any other failure.
		 */
		private int errCode=0;
		private String action;
		@Override
		protected Void doInBackground(String... params) {
			Long schoolId=Long.valueOf(params[0]);
			String realname=params[1];
			int userType=Integer.valueOf(params[2]);
			// Stored in a field so that onPostExecute, which receives no result value, can pick
			// the follow-up screen.
			action = params[3];
			
	    	DefaultHttpClient httpclient = null;
	    	try{
		        HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", "UTF-8");
				// Connecting gives up after 5 seconds, and waiting for data after 30 seconds.
				HttpConnectionParams.setConnectionTimeout(parms, 5000);
		        HttpConnectionParams.setSoTimeout(parms, 30000);
		        
		        /* 建立HTTP Post连线 */
		        httpclient = new DefaultHttpClient(parms);
		        HttpPost httppost = new HttpPost("https://www.school-portal.example/api/school/joinSchool");

		        String sessionId=myApp.getSessionId();
		        // The app's session id is sent as the JSESSIONID cookie so the server can identify
		        // the user.
		        httppost.setHeader("Cookie","JSESSIONID="+sessionId);

				JSONObject json = new JSONObject();
				json.put("schoolid", schoolId);
				json.put("realname", realname);
				json.put("usertype", userType);

		        List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		        // The JSON is sent as a single url-encoded form field, for example
		        // joinSchool={"schoolid":42,"realname":"...","usertype":1}.
		        paramList.add(new BasicNameValuePair("joinSchool", json.toString()));
		        /* 发出HTTP request */
		        httppost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));
		        /* 取得HTTP response */
		        HttpResponse httpresponse = httpclient.execute(httppost);

		        /* 若状态码为200 ok */
		        if(httpresponse.getStatusLine().getStatusCode() == 200){
		            /* 取出应答字符串 */
		            String strResult = EntityUtils.toString(httpresponse.getEntity());
		            strResult=strResult.trim();
		            JSONObject jsonRoot = new JSONObject(strResult);
		            
		            // A body without an integer "err" field throws JSONException and gives 102.
		            errCode=jsonRoot.getInt("err");
		        }else{
		        	errCode=101;
		        }
			}catch(JSONException e){
				errCode=102;
			}catch(Exception e){
				errCode=103;
			}finally{
				if (httpclient != null) {
					// This runs on success and on every failure path, releasing the client's
					// connections.
					httpclient.getConnectionManager().shutdown();
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result){
			bar.setVisibility(View.GONE);
			if(errCode==0){
				// 刷新加入列表
				mIsJoined = true;
				String info=getResources().getString(R.string.tip_join_school_successed);
				Toast.makeText(SchoolDetailActivity.this, info, Toast.LENGTH_LONG).show();

				// mIsJoined was just set to true, so this always takes the hiding branch.
				if (myApp.getIsLoggedin() && !mIsJoined){
					mnuJoin.setVisible(true);
				}else{
					mnuJoin.setVisible(false);
				}

				// The page is reloaded so that it reflects the new membership.
				mWvActivity.reload();

				// Continues to the list the user chose before being asked to join; a null action
				// stops here.
				if (action!=null) {
					if (action.equals("video")){
						Intent i = new Intent(SchoolDetailActivity.this, SchoolVideoActivity.class);
						Bundle b=new Bundle();
						b.putLong("schoolId", mSchoolInfo.getSchoolId());
						i.putExtras(b);
						startActivity(i);
					} else if (action.equals("teacher")){
						Intent i = new Intent(SchoolDetailActivity.this, SchoolTeacherActivity.class);
						Bundle b=new Bundle();
						b.putLong("schoolId", mSchoolInfo.getSchoolId());
						i.putExtras(b);
						startActivity(i);
					}
				}
			}else{
				String text=getResources().getString(R.string.error_unknow);
				// Codes 102, 103 and any unlisted server code keep the unknown-error text.
				switch (errCode){
					case 1: // 请先登录
						text=getResources().getString(R.string.error_unloggedin);
						break;
					case 2:
						text=getResources().getString(R.string.error_schoool_not_existed); // 学校不存在
						break;
					case 3:
						text=getResources().getString(R.string.error_schooolname_is_null);
						break;
					case 101:
						text=getResources().getString(R.string.error_network);
						break;
					default: break;
				}
				Toast.makeText(SchoolDetailActivity.this, text, Toast.LENGTH_LONG).show();
			}
		}

	}

}
