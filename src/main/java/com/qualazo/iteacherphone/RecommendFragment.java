/*
 * Hosts a WebView that loads the mobile home page and turns its link clicks and script calls into
 * native screens. onCreateView inflates the layout, configures the WebView through initWvExplore
 * and then loads the home URL; the options menu can open search or the catalog picker, or reload
 * the page. Page script reaches the @JavascriptInterface methods under the name "js2java". Each of
 * these parses its JSON argument on the bridge thread, then posts a Runnable with runOnUiThread to
 * start an activity. Load errors go through handler to show a bundled 404 page, and
 * NotifyShareAsynTask reports shares to the server in the background.
 */
package com.qualazo.iteacherphone;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.common.NetworkDetector;
import com.qualazo.iteacherphone.course.CourseActivity;
import com.qualazo.iteacherphone.course.CoursesHomeActivity;
import com.qualazo.iteacherphone.magazine.MagazineActivity;
import com.qualazo.iteacherphone.magazine.MagazineListActivity;
import com.qualazo.iteacherphone.model.bean.SchoolInfo;
import com.qualazo.iteacherphone.model.bean.UserInfo;
import com.qualazo.iteacherphone.model.bean.VideoInfo;
import com.qualazo.iteacherphone.model.bean.course.CourseInfo;
import com.qualazo.iteacherphone.school.SchoolDetailActivity;
import com.qualazo.iteacherphone.school.SchoolsActivity;
import com.qualazo.iteacherphone.utils.ParseUtil;
import com.qualazo.iteacherphone.utils.ShareTo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class RecommendFragment extends Fragment {

	/**
	 * Application object, assigned in onCreateView; showSchool reads login state from it and
	 * NotifyShareAsynTask reads the session id.
	 */
	private BaseApplication myApp;
	/**
	 * Shared by the catalog menu item and showMore type 6, so onActivityResult handles both picks
	 * the same way.
	 */
	private final static int REQUEST_CODE_CATALOG = 103;
	// Handler message sent when the web page fails to load
	private final static int MSG_LOAD_WEB_FAIL = 104;
	// Host whose pages are shown inside the fragment
	private final static String HOME_HOST = "www.videoschool.example";
	
	/**
	 * Set in onCreateView, so every method that touches it assumes the view has already been
	 * created.
	 */
	private WebView mWvExplore;
	/**
	 * Loading overlay that onProgressChanged shows and hides.
	 */
	private RelativeLayout bar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		myApp = (BaseApplication) getActivity().getApplication();

		// Inflate the layout for this fragment
		View rootView = inflater
				.inflate(R.layout.fragment_recommend, container, false);

		// initWvExplore must run before loadUrl so that the settings, clients and script bridge
		// are in place for the first page.
		mWvExplore = rootView.findViewById(R.id.wvExplore);
		bar = rootView.findViewById(R.id.outframe);
		initWvExplore();

		String urlString = "https://www.videoschool.example/mobile/appHome.jsp";

		mWvExplore.loadUrl(urlString);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, the fragment's onOptionsItemSelected is not called for menu items.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {

		// Opens search with an empty keyword, catalog code "000000" and selection off, using the
		// same bundle keys that onActivityResult uses.
		case TabsActivity.MENUITEM_ID_RECOMMEND_SEARCH:
			Intent i1 = new Intent(getActivity(), VideoSearchActivity.class);
			Bundle b1 = new Bundle();
			b1.putBoolean("selectEnabled", false);
			b1.putString("keyString", "");
			b1.putString("catalogCode", "000000");
			i1.putExtras(b1);
			startActivity(i1);
			break;

		case TabsActivity.MENUITEM_ID_RECOMMEND_CATALOG:
			Intent i2 = new Intent(getActivity(), CatalogActivity.class);
			// The chosen catalog comes back through onActivityResult under REQUEST_CODE_CATALOG.
			startActivityForResult(i2, REQUEST_CODE_CATALOG);
			break;
		case TabsActivity.MENUITEM_ID_RECOMMEND_REFRESH:
			// Reloads only while this fragment is visible, so a hidden instance ignores the
			// refresh item.
			if(isVisible()){
				String urlString = "https://www.videoschool.example/mobile/appHome.jsp";
				mWvExplore.loadUrl(urlString);				
			}

			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void initWvExplore() {
		mWvExplore.setVerticalScrollbarOverlay(true);

		mWvExplore.getSettings().setJavaScriptEnabled(true);
		mWvExplore.getSettings().setAllowFileAccess(true);
		mWvExplore.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWvExplore.getSettings().setSavePassword(false);

		// Cache mode is chosen once, from connectivity at setup: online uses LOAD_DEFAULT, offline
		// serves a cached copy even if it is stale and goes to the network only when nothing is
		// cached. resetCacheMode applies the same mapping later.
		boolean networkStatus = NetworkDetector.detect(getActivity());
		if (networkStatus) {
			mWvExplore.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		} else {
			mWvExplore.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}

		mWvExplore.getSettings().setDomStorageEnabled(true);
		mWvExplore.getSettings().setDatabaseEnabled(true);

		// The database and app cache share one directory under the app's private files dir, for
		// example <filesDir>/webcache.
		String cacheDirPath = getActivity().getFilesDir().getAbsolutePath()
				+ "/webcache";
		Log.i("SetupFragment", "cacheDirPath=" + cacheDirPath);

		mWvExplore.getSettings().setDatabasePath(cacheDirPath);
		mWvExplore.getSettings().setAppCachePath(cacheDirPath);
		mWvExplore.getSettings().setAppCacheEnabled(true);

		mWvExplore.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				String scheme = uri.getScheme();
				boolean isHomePage = HOME_HOST.equalsIgnoreCase(uri.getHost())
						&& ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme));
				if (isHomePage) {
					view.loadUrl(url);
				} else {
					try {
						// If no activity can handle the URI, the exception is caught and the tap
						// does nothing.
						startActivity(new Intent(Intent.ACTION_VIEW, uri));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Returning true in both branches tells the WebView that the app has dealt with
				// the URL.
				return true;
			}

			@Override
			public void onReceivedError(WebView view,
					int errorCode, String description, String failingUrl) {
				// Stops and blanks the failed page first; the 404 page is then loaded from handler
				// as a later message instead of inside this callback.
				view.stopLoading();
				view.clearView();
				Message msg = handler.obtainMessage();
				msg.what = MSG_LOAD_WEB_FAIL;
				handler.sendMessage(msg);
			}
		});
		mWvExplore.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {

				// The overlay is made visible on every progress update and hidden only when
				// progress reaches 100.
				bar.setVisibility(View.VISIBLE);
				if (progress == 100) {
					bar.setVisibility(View.GONE);
				}
			}
		});

		// Exposes this fragment to page script as window.js2java; the methods marked
		// @JavascriptInterface are the entry points the page calls.
		mWvExplore.addJavascriptInterface(this, "js2java");
	}

	/**
	 * Public so that a caller can update caching when connectivity changes after setup; the
	 * mapping matches initWvExplore.
	 */
	public void resetCacheMode(boolean networkEnabled) {
		if (networkEnabled) {
			mWvExplore.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		} else {
			mWvExplore.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}

	}

	@JavascriptInterface
	public void showVideo(String infoJson) {
		// If the JSON cannot be parsed into a VideoInfo, the call is dropped silently.
		final VideoInfo videoInfo = ParseUtil.parseVideoInfo(infoJson);
		if (videoInfo == null) {
			return;
		}

		// Bridge calls arrive off the main thread, so the activity is started from a Runnable
		// posted to the UI thread.
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					Bundle b = new Bundle();
					b.putParcelable("videoInfo", videoInfo);
					Intent i = new Intent(getActivity(),
							VideoDetailActivity.class);

					i.putExtras(b);

					startActivity(i);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@JavascriptInterface
	public void showUser(String userInfo) {
		final UserInfo user = ParseUtil.parseUserInfo(userInfo);
		if(user==null) return;

		BaseApplication myApp = (BaseApplication) getActivity().getApplication();

		// If the tapped user has the logged-in user's id, a toast is shown instead of a profile.
		// With no stored user info, every profile opens.
		if(myApp.getUserInfo()!=null&&user.getUserId()==myApp.getUserInfo().getUserId()){

			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String message = getResources().getString(R.string.tip_is_myself);
					Toast xToast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
					xToast.show();
				}
			});

		}else{

			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Bundle b = new Bundle();
					b.putInt("type", 1);
					b.putParcelable("userInfo", user);
					Intent i = new Intent(getActivity(),
							UserInfoActivity.class);
					i.putExtras(b);
					startActivity(i);
				}
			});
		}

	}

	@JavascriptInterface
	public void shareVideo(String videoInfo) {
		try {
			JSONObject jobj = new JSONObject(videoInfo);
			// "videoid" and "title" are required; if either is missing a JSONException is thrown,
			// caught at the bottom, and nothing is shared. "descr" is optional and stays null.
			long videoId = jobj.getLong("videoid");;
			String videoTitle = jobj.getString("title");
			String videoDescr = null;
			if(jobj.has("descr")){
				videoDescr = jobj.getString("descr");
			}
			
			// The share link is built from the id; for example videoid 42 gives
			// ...video.jsp?id=42.
			final String videoUrl = "http://www.videoschool.example/mobile/video.jsp?id="+String.valueOf(videoId);
			final VideoInfo videoItem = new VideoInfo();
			videoItem.setSdbId(videoId);
			videoItem.setDescription(videoDescr);
			videoItem.setTitle(videoTitle);
			
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					ShareTo.shareRemoteVideo(getActivity(), videoItem, videoUrl);
					// The server is notified as soon as shareRemoteVideo returns, on a background
					// task keyed by the video id.
					NotifyShareAsynTask task = new NotifyShareAsynTask();
					task.execute(videoItem.getSdbId());
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	@JavascriptInterface
	public void showColumn(String columnInfo) {
		try {
			JSONObject jobj = new JSONObject(columnInfo);
			final CourseInfo courseInfo = new CourseInfo();
			// Every key except likeCount and commentCount is required; one missing key throws, and
			// the course screen never opens.
			courseInfo.setCourseId(jobj.getLong("columnid"));
			courseInfo.setName(jobj.getString("title"));
			courseInfo.setCatalogCode(jobj.getString("catalog"));
			courseInfo.setAuthor(jobj.getString("author"));
			courseInfo.setDescr(jobj.getString("intro"));
			courseInfo.setExerciseCount(jobj.getInt("exercisenum"));
			courseInfo.setVideoCount(jobj.getInt("videonum"));
			courseInfo.setSubscribeCount(jobj.getInt("subscribenum"));
			if(jobj.has("likeCount"))
				courseInfo.setLikeCount(jobj.getInt("likeCount"));
			if(jobj.has("commentCount"))
				courseInfo.setCommentCount(jobj.getInt("commentCount"));
			courseInfo.setFaceUrl(jobj.getString("bigthumb"));
			courseInfo.setFaceThumbUrl(jobj.getString("thumb"));
			courseInfo.setAuthorCount(jobj.getInt("teachernum"));
			courseInfo.setPrice(jobj.getInt("fee"));
			courseInfo.setPublisherId(jobj.getLong("userid"));
			courseInfo.setSaleTimestamp(jobj.getLong("saledate"));
			courseInfo.setAuditTimestamp(jobj.getLong("auditdate"));
			courseInfo.setApplyTimestamp(jobj.getLong("applydate"));
			courseInfo.setCreateTimestamp(jobj.getLong("createdate"));
			courseInfo.setAuditMessage(jobj.getString("reason"));
			courseInfo.setStatus(jobj.getInt("status"));
			
			boolean isSubscribed = false;
			// Flags arrive as ints, and any nonzero value counts as true, for example 2 means
			// subscribed.
			if(jobj.getInt("issubscribe")!=0) {
				isSubscribed = true;
			}
			courseInfo.setSubscribed(isSubscribed);
			
			boolean isJoined = false;
			if(jobj.getInt("isjoin")!=0) {
				isJoined = true;
			}
			courseInfo.setJoined(isJoined);
			
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Bundle b = new Bundle();
					b.putParcelable("course", courseInfo);
					Intent i = new Intent(getActivity(),
							CourseActivity.class);
					i.putExtras(b);
					startActivity(i);
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@JavascriptInterface
	public void showSchool(String infoString) {
		try{
			JSONObject jobj = new JSONObject(infoString);
			final SchoolInfo schoolInfo = new SchoolInfo();
			schoolInfo.setSchoolId(jobj.getLong("schoolid"));
			schoolInfo.setSchoolName(jobj.getString("title"));
			schoolInfo.setSimpleName(jobj.getString("simpletitle"));
			schoolInfo.setDescr(jobj.getString("content"));
			schoolInfo.setSchoolLogo(jobj.getString("head"));
			schoolInfo.setUserCount(jobj.getInt("usernum"));
			schoolInfo.setTeacherCount(jobj.getInt("teachernum"));
			schoolInfo.setVideoCount(jobj.getInt("videonum"));
			schoolInfo.setAuthStatus(jobj.getInt("authstatus"));
			boolean isClosed = false;
			if(jobj.getInt("isclose")!=0){
				isClosed = true;
			}
			schoolInfo.setIsClosed(isClosed);
			// The join flag is not stored on SchoolInfo; it travels separately as the "isJoined"
			// extra.
			final boolean isJoined = jobj.getInt("join")!=0;
			schoolInfo.setCreateDate(jobj.getLong("createdate"));
			// Creator fields come from the nested "manager" object, which must be present.
			JSONObject managerInfo = jobj.getJSONObject("manager");
			schoolInfo.setCreatorId(managerInfo.getLong("userid"));
			schoolInfo.setCreatorNickname(managerInfo.getString("nickname"));
			schoolInfo.setCreatorHead(managerInfo.getString("head"));
			
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Any user can open an open school's detail screen; a closed one opens only
					// for its creator, and everyone else gets a toast.
					if(!schoolInfo.getIsClosed()){
						Bundle b = new Bundle();
						b.putParcelable("schoolInfo", schoolInfo);
						b.putBoolean("isJoined", isJoined);
						Intent i = new Intent(getActivity(),
								SchoolDetailActivity.class);
						i.putExtras(b);
						startActivity(i);
					}else{
						// A closed school is still shown to its creator
						if(myApp.getIsLoggedin()&&myApp.getUserInfo().getUserId()==schoolInfo.getCreatorId()){
							Bundle b = new Bundle();
							b.putParcelable("schoolInfo", schoolInfo);
							b.putBoolean("isJoined", isJoined);
							Intent i = new Intent(getActivity(),
									SchoolDetailActivity.class);
							i.putExtras(b);
							startActivity(i);
						}else{
							String message = getResources().getString(R.string.tip_school_is_closed);
							Toast xToast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
							xToast.show();
						}
					}
				}
			});

			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@JavascriptInterface
	public void showMore(String infoString) {
		try {
			JSONObject jobj = new JSONObject(infoString);
			// Type codes 0 to 7 each open one native screen; any other value matches no case and
			// does nothing.
			int type = jobj.getInt("type");
			
			switch(type){
			case 0: //course list
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Intent i = new Intent(getActivity(),
								CoursesHomeActivity.class);
						startActivity(i);
					}
				});
				
				break;
			case 1: //magazine list
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Intent i = new Intent(getActivity(),
								MagazineListActivity.class);
						startActivity(i);
					}
				});
				
				break;
			case 2: //good teacher 
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Intent i = new Intent(getActivity(),
								GoodTeacherActivity.class);
						startActivity(i);
					}
				});
				
				break;
			case 3:  //schools
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Intent i = new Intent(getActivity(),
								SchoolsActivity.class);
						startActivity(i);
					}
				});
				break;
			case 4:  //hot videos
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Intent i = new Intent(getActivity(),
								HotVideosActivity.class);
						startActivity(i);
					}
				});
				break;
			case 5: //new videos
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Intent i = new Intent(getActivity(),
								NewVideosActivity.class);
						startActivity(i);
					}
				});
				break;
				
			// Catalog picker started for a result, so the choice leads into search through
			// onActivityResult.
			case 6:
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Intent i = new Intent(getActivity(),
								CatalogActivity.class);
						startActivityForResult(i, REQUEST_CODE_CATALOG);
					}
				});
				
				break;
			// Opens the help screen.
			case 7:
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Intent i = new Intent(getActivity(),
								HelpActivity.class);
						startActivity(i);
					}
				});
				break;
			
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@JavascriptInterface
	public void showMagazinePage(final String infoString) {
		try {
			JSONObject jobj = new JSONObject(infoString);
			// "url" is required; MagazineActivity receives it as the "urlString" extra.
			final String urlString = jobj.getString("url");
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Intent i = new Intent(getActivity(),
							MagazineActivity.class);
					Bundle b = new Bundle();
					b.putString("urlString", urlString);
					i.putExtras(b);
					startActivity(i);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	/**
	 * A no-argument Handler binds to the Looper of the thread that constructs the fragment, so
	 * handleMessage runs there and can safely touch the WebView.
	 */
	protected Handler handler = new Handler() {

		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case MSG_LOAD_WEB_FAIL:
				// Replaces the failed content with a page bundled in the app's assets, so it shows
				// without a network connection.
				mWvExplore.loadUrl("file:///android_asset/404.html");
				break;
			}
		};
	};

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent returnedIntent) {
		super.onActivityResult(requestCode, resultCode, returnedIntent);

		// Only catalog requests are handled; a cancelled pick, whose resultCode is not RESULT_OK,
		// does nothing.
		switch (requestCode) {
		case REQUEST_CODE_CATALOG:
			if (resultCode == Activity.RESULT_OK) {
				// Builds the same search bundle as the menu search item, except that catalogCode
				// is the code returned by the picker rather than "000000".
				String catalogCode = returnedIntent.getExtras().getString("catalogCode");

				Intent i = new Intent(getActivity(), VideoSearchActivity.class);
				Bundle b = new Bundle();

				b.putString("keyString", "");

				b.putString("catalogCode", catalogCode);
				b.putBoolean("selectEnabled", false);

				i.putExtras(b);

				getActivity().startActivity(i);
			}

			break;
		default:
			break;

		}

	}
	
	
	/**
	 * Inner class so it can read myApp for the session; params[0] is the shared video's id.
	 */
	class NotifyShareAsynTask extends AsyncTask<Long, Void , Void> {


		@Override
		protected Void doInBackground(Long... params) {
			long videoId = params[0];
			DefaultHttpClient httpclient = null;
			try {

				HttpParams httpParameters = new BasicHttpParams();
				// Connection timeout is 5,000 ms and read timeout is 30,000 ms, so a stalled
				// server holds this background thread for about 35 s at most.
				httpParameters.setParameter("charset", "UTF-8");
				// Set the timeout in milliseconds until a connection is established.
				int timeoutConnection = 5000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				// Set the default socket timeout (SO_TIMEOUT)
				// in milliseconds which is the timeout for waiting for data.
				int timeoutSocket = 30000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

				httpclient = new DefaultHttpClient(httpParameters);

				HttpPost httppost = new HttpPost("https://www.videoschool.example/api/user/shareVideo");
				// Sends the app's stored session id as JSESSIONID so the server links the share to
				// the logged-in session.
				httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());

				JSONObject obj = new JSONObject();

				// The body is one form field, shareVideo, holding JSON such as {"videoid":42},
				// URL-encoded as UTF-8.
				obj.put("videoid", videoId);

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

				nameValuePairs.add(new BasicNameValuePair("shareVideo", obj.toString()));

				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

				// The response is not read; any failure is only printed to the log, and the user
				// is not told.
				httpclient.execute(httppost);

			} catch (Exception e) {

				e.printStackTrace();
			} finally {
				if (httpclient != null) {
					// Shutting down the connection manager in finally releases the connection
					// whether the post succeeded or threw.
					httpclient.getConnectionManager().shutdown();
				}
			}
			return null;		
		}

		/**
		 * Nothing to do after the post; its outcome is not reported to the UI.
		 */
		@Override
		protected void onPostExecute(Void result) {		
		}

	}
}
