/*
 * Hosts the portal's home page in a WebView and links its JavaScript to native screens.
 * onCreateView sets up the WebView through initWvExplore and then loads the home page. The
 * WebViewClient keeps portal links and bundled asset links inside the view and hands any other
 * link to an ACTION_VIEW intent. Load errors go through the handler, which shows a local 404 page.
 * Page scripts call the @JavascriptInterface methods on the "js2java" object with JSON strings;
 * each method parses its input on the calling thread, then opens an activity or shows a toast
 * through runOnUiThread. A catalog pick, made from the menu or from the page, returns through
 * onActivityResult and opens a video search, and sharing a video also posts a share notice from
 * NotifyShareAsynTask.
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
import com.qualazo.iteacherphone.course.CoursesActivity;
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

/**
 * This fragment will serve as the main explore page.
 * 
 */
public class HomeFragment extends Fragment {

	/**
	 * Assigned in onCreateView and read by showSchool's closed-school check and by
	 * NotifyShareAsynTask for the session id, so both depend on onCreateView having run first.
	 */
	private BaseApplication myApp;
	private WebView mWvExplore;
	/**
	 * Progress overlay: the WebChromeClient shows it while a page loads and hides it when progress
	 * reaches 100.
	 */
	private RelativeLayout bar;

	/**
	 * Request code shared by menu item 2 and showMore type 6; onActivityResult matches it to start
	 * a catalog-filtered search.
	 */
	private static final int REQUEST_CODE_CATALOG = 103;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Set here rather than in onAttach, so myApp stays null until the view is created.
		myApp = (BaseApplication) getActivity().getApplication();

		View rootView = inflater.inflate(R.layout.fragment_recommend, container,
				false);

		mWvExplore = rootView.findViewById(R.id.wvExplore);
		bar = rootView.findViewById(R.id.outframe);

		// Settings and clients are installed before loadUrl so the first load already uses the
		// chosen cache mode and link routing.
		initWvExplore();

		String url = "https://www.edu-portal.example/mobile/appHome.jsp";
		mWvExplore.loadUrl(url);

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

		// Lets this fragment receive onOptionsItemSelected calls for items in the host activity's
		// menu.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Item ids are matched as raw numbers, so any menu item with id 1, 2 or 3 triggers these
		// actions.
		switch (item.getItemId()) {
		case 1: // search
			Intent i = new Intent(getActivity(), VideoSearchActivity.class);
			Bundle b = new Bundle();
			// Opens the search screen with an empty keyword, the fixed catalog code and selection
			// disabled; onActivityResult uses the same extras keys with the chosen catalog code.
			b.putBoolean("selectEnabled", false);
			b.putString("keyString", "");
			b.putString("catalogCode", "000000");
			i.putExtras(b);
			startActivity(i);
			break;
		case 2: // select catalog
			Intent intent = new Intent(getActivity(), CatalogActivity.class);
			startActivityForResult(intent, REQUEST_CODE_CATALOG);
			break;
		case 3: // reload page
			// Menu selections go to every fragment that has an options menu, so the reload is
			// skipped while this fragment is not shown.
			if (isVisible()) {
				String url = "https://www.edu-portal.example/mobile/appHome.jsp";
				mWvExplore.loadUrl(url);
			}
			break;
		default:
			break;
		}

		// Returns the default result, which is false for the base Fragment, so the selection is
		// not reported as consumed.
		return super.onOptionsItemSelected(item);
	}

	private void initWvExplore() {
		mWvExplore.setVerticalScrollbarOverlay(true);
		// JavaScript must be on for page scripts to reach the js2java methods registered at the
		// end of this method.
		mWvExplore.getSettings().setJavaScriptEnabled(true);
		mWvExplore.getSettings().setAllowFileAccess(true);
		mWvExplore.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWvExplore.getSettings().setSavePassword(false);
		// The cache mode is chosen once from connectivity: with a network, pages load normally;
		// without one, only cached copies are used. resetCacheMode applies the same rule later.
		if (NetworkDetector.detect(getActivity())) {
			mWvExplore.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

		} else {
			mWvExplore.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
		}
		mWvExplore.getSettings().setDomStorageEnabled(true);

		mWvExplore.getSettings().setDatabaseEnabled(true);
		// The database and the app cache share one "webcache" folder under the app's private files
		// directory.
		String cacheDirPath = getActivity().getFilesDir().getAbsolutePath()
				+ "/webcache";
		Log.i("SetupFragment", "cacheDirPath=" + cacheDirPath);
		mWvExplore.getSettings().setDatabasePath(cacheDirPath);
		mWvExplore.getSettings().setAppCachePath(cacheDirPath);
		mWvExplore.getSettings().setAppCacheEnabled(true);


		mWvExplore.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Portal and asset links load in this same WebView. Every other link is offered to
				// other apps through ACTION_VIEW, and a failure there, such as no app handling the
				// scheme, is only logged.
				if (isPortalUrl(url)) {
					view.loadUrl(url);
				} else {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Returns true in both branches, because the portal branch has already called
				// loadUrl itself.
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Stops the failed load and blanks the view, then sends message 104, which the
				// handler matches to load the bundled 404 page.
				view.stopLoading();
				view.clearView();

				Message msg = handler.obtainMessage();
				msg.what = 104;
				handler.sendMessage(msg);
			}

		});
		mWvExplore.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Set visible on every progress update and hidden only at 100, so the overlay
				// stays up until the page finishes.
				bar.setVisibility(View.VISIBLE);
				if (newProgress == 100)
					bar.setVisibility(View.GONE);

			}

		});

		// Exposes the @JavascriptInterface methods to page scripts as js2java; for example,
		// js2java.showMore('{"type":3}') opens the schools list.
		mWvExplore.addJavascriptInterface(this, "js2java");
	}

	private static boolean isPortalUrl(String url) {
		if (url == null) {
			return false;
		}
		if (url.startsWith("file:///android_asset/")) {
			// Any asset URL containing ".." is rejected outright, so relative segments cannot step
			// outside the asset prefix.
			return !url.contains("..");
		}
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
				&& "www.edu-portal.example".equalsIgnoreCase(uri.getHost());
	}

	/**
	 * Applies the same connectivity-to-cache-mode rule as initWvExplore; the change only affects
	 * loads that happen afterwards.
	 */
	public void resetCacheMode(boolean networkEnabled) {
		if (networkEnabled) {
			mWvExplore.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		} else {
			mWvExplore.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
		}
	}

	/**
	 * js call this function to show video detail.
	 * 
	 * @param jsonString
	 *            VideoInfo with videoid and title.
	 */
	@JavascriptInterface
	public void showVideo(String jsonString) {

		// JavaScript bridge calls arrive on a WebView background thread, so parsing happens here
		// and the activity start is posted to the UI thread.
		VideoInfo videoInfo = ParseUtil.parseVideoInfo(jsonString);
		// If parsing yields null, the call is dropped without any message.
		if (videoInfo != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {

						Bundle b = new Bundle();
						b.putParcelable("videoInfo", videoInfo);

						Intent intent = new Intent(getActivity(),
								VideoDetailActivity.class);
						intent.putExtras(b);
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		};

	}

	/**
	 * js call this function to show user info profile
	 * 
	 * @param jsonString
	 *            The user info with userid and nickname.
	 */
	@JavascriptInterface
	public void showUser(String jsonString) {
		final UserInfo user = ParseUtil.parseUserInfo(jsonString);

		if (user != null) {
			// Reads the application object again into a local variable that shadows the field.
			BaseApplication myApp = (BaseApplication) getActivity()
					.getApplication();
			// If the tapped user is the logged-in user, a toast is shown instead of the profile.
			// When no user info is stored, the profile always opens.
			if (myApp.getUserInfo() != null
					&& user.getUserId() == myApp.getUserInfo().getUserId()) {
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						String toastText = getResources().getString(
								R.string.tip_is_myself);

						Toast toast = Toast.makeText(getActivity(), toastText,
								Toast.LENGTH_SHORT);
						toast.show();
					}

				});
			} else {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {

						Bundle b = new Bundle();
						// The profile screen receives type 1 together with the parsed user.
						b.putInt("type", 1);
						b.putParcelable("userInfo", user);

						Intent intent = new Intent(getActivity(),
								UserInfoActivity.class);
						intent.putExtras(b);
						startActivity(intent);
					}
				});

			}
		}
	}

	/**
	 * js call this function to share a video
	 * 
	 * @param jsonString
	 *            videoid, title and optional descr
	 */
	@JavascriptInterface
	public void shareVideo(String jsonString) {
		try {
			// "videoid" and "title" are required; if either is missing, a JSONException goes to
			// the catch below and nothing is shared. "descr" is optional and stays null when
			// absent.
			JSONObject json = new JSONObject(jsonString);
			long sdbId = json.getLong("videoid");
			String title = json.getString("title");
			String descr = null;
			if (json.has("descr"))
				descr = json.getString("descr");

			// Builds the play link from the id; for example, videoid 42 gives
			// "...video.jsp?id=42".
			final String playUrl = "http://www.edu-portal.example/mobile/video.jsp?id=" + String.valueOf(sdbId);

			final VideoInfo item = new VideoInfo();
			item.setSdbId(sdbId);
			item.setDescription(descr);
			item.setTitle(title);

			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Once the share call returns, the share notice is posted on a background
					// AsyncTask.
					ShareTo.shareRemoteVideo(getActivity(), item, playUrl);

					NotifyShareAsynTask notifyShare = new NotifyShareAsynTask();
					notifyShare.execute(new Long[] { item.getSdbId() });
				}

			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * js call this function to show course detail
	 * 
	 * @param jsonString
	 */
	@JavascriptInterface
	public void showColumn(String jsonString) {
		try {
			// Every key read with get* is required, and any one that is missing drops the whole
			// call without opening the course. Only likeCount and commentCount are optional.
			JSONObject jsonObj = new JSONObject(jsonString);

			final CourseInfo item = new CourseInfo();
			item.setCourseId(jsonObj.getLong("columnid"));
			item.setName(jsonObj.getString("title"));
			item.setCatalogCode(jsonObj.getString("catalog"));
			item.setAuthor(jsonObj.getString("author"));
			item.setDescr(jsonObj.getString("intro"));
			item.setExerciseCount(jsonObj.getInt("exercisenum"));
			item.setVideoCount(jsonObj.getInt("videonum"));
			item.setSubscribeCount(jsonObj.getInt("subscribenum"));
			if (jsonObj.has("likeCount"))
				item.setLikeCount(jsonObj.getInt("likeCount"));
			if (jsonObj.has("commentCount"))
				item.setCommentCount(jsonObj.getInt("commentCount"));
			item.setFaceUrl(jsonObj.getString("bigthumb"));
			item.setFaceThumbUrl(jsonObj.getString("thumb"));
			item.setAuthorCount(jsonObj.getInt("teachernum"));
			item.setPrice(jsonObj.getInt("fee"));
			item.setPublisherId(jsonObj.getLong("userid"));
			item.setSaleTimestamp(jsonObj.getLong("saledate"));
			item.setAuditTimestamp(jsonObj.getLong("auditdate"));
			item.setApplyTimestamp(jsonObj.getLong("applydate"));
			item.setCreateTimestamp(jsonObj.getLong("createdate"));
			item.setAuditMessage(jsonObj.getString("reason"));
			item.setStatus(jsonObj.getInt("status"));
			// Any nonzero value counts as true, for both issubscribe and isjoin.
			item.setSubscribed(jsonObj.getInt("issubscribe") == 0 ? false
					: true);
			item.setJoined(jsonObj.getInt("isjoin") == 0 ? false : true);

			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Bundle b = new Bundle();
					b.putParcelable("course", item);

					Intent intent = new Intent(getActivity(),
							CourseActivity.class);
					intent.putExtras(b);
					startActivity(intent);
				}

			});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * js call this function to show school detail
	 * 
	 * @param jsonString
	 */
	@JavascriptInterface
	public void showSchool(String jsonString) {
		try {

			// Like showColumn, every key and the nested "manager" object are required; one missing
			// field aborts the call in the catch below.
			JSONObject jsonObj = new JSONObject(jsonString);

			final SchoolInfo schoolInfo = new SchoolInfo();
			schoolInfo.setSchoolId(jsonObj.getLong("schoolid"));
			schoolInfo.setSchoolName(jsonObj.getString("title"));
			schoolInfo.setSimpleName(jsonObj.getString("simpletitle"));
			schoolInfo.setDescr(jsonObj.getString("content"));
			schoolInfo.setSchoolLogo(jsonObj.getString("head"));
			schoolInfo.setUserCount(jsonObj.getInt("usernum"));
			schoolInfo.setTeacherCount(jsonObj.getInt("teachernum"));
			schoolInfo.setVideoCount(jsonObj.getInt("videonum"));
			schoolInfo.setAuthStatus(jsonObj.getInt("authstatus"));
			boolean isClosed = (jsonObj.getInt("isclose")==0?false:true);
			schoolInfo.setIsClosed(isClosed);
			
			// The joined flag is not stored on SchoolInfo; it is passed to the detail screen as a
			// separate extra.
			final boolean isJoined = (jsonObj.getInt("join")==0?false:true);
			schoolInfo.setCreateDate(jsonObj.getLong("createdate"));
			
			JSONObject managerObj = jsonObj.getJSONObject("manager");
			schoolInfo.setCreatorId(managerObj.getLong("userid"));
			schoolInfo.setCreatorNickname(managerObj.getString("nickname"));
			schoolInfo.setCreatorHead(managerObj.getString("head"));
			

			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {

						// An open school always opens its detail page. A closed one opens only for
						// a logged-in user whose id equals the manager's userid; everyone else
						// gets a toast.
						if(schoolInfo.getIsClosed() == false) {
							Bundle b = new Bundle();
							b.putParcelable("schoolInfo", schoolInfo);
							b.putBoolean("isJoined", isJoined);
								
							Intent intent = new Intent(getActivity(),
									SchoolDetailActivity.class);
							intent.putExtras(b);
							startActivity(intent);
						} else if(myApp.getIsLoggedin() && myApp.getUserInfo().getUserId() == schoolInfo.getCreatorId()) { //school is closed, but I am the creator
							Bundle b = new Bundle();
							b.putParcelable("schoolInfo", schoolInfo);
							b.putBoolean("isJoined", isJoined);
								
							Intent intent = new Intent(getActivity(),
									SchoolDetailActivity.class);
							intent.putExtras(b);
							startActivity(intent);
							
						} else {
							String toastText = getResources().getString(R.string.tip_school_is_closed);

							Toast toast = Toast.makeText(getActivity(), toastText,
									Toast.LENGTH_SHORT);
							toast.show();
						}
						
				}

			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * js call this function to go to some kind new page
	 * 
	 * @param jsonString
	 */
	@JavascriptInterface
	public void showMore(String jsonString) {
		try {
			JSONObject jsonObj = new JSONObject(jsonString);

			// Types 0 to 7 each map to one screen, and any other type is ignored. A missing or
			// non-integer "type" is caught below.
			int type = jsonObj.getInt("type");
			switch (type) {
			case 0:
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Intent intent = new Intent(getActivity(),
								CoursesActivity.class);
						startActivity(intent);
					}

				});
				break;
			case 1:
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Intent intent = new Intent(getActivity(),
								MagazineListActivity.class);
						startActivity(intent);
					}

				});
				break;
			case 2:
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Intent intent = new Intent(getActivity(),
								GoodTeacherActivity.class);
						startActivity(intent);
					}

				});
				break;
			case 3:
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Intent intent = new Intent(getActivity(),
								SchoolsActivity.class);
						startActivity(intent);
					}

				});
				break;
			case 4:
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Intent intent = new Intent(getActivity(),
								HotVideosActivity.class);
						startActivity(intent);
					}

				});
				break;
			case 5:
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Intent intent = new Intent(getActivity(),
								NewVideosActivity.class);
						startActivity(intent);
					}

				});
				break;
			case 6:
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Intent intent = new Intent(getActivity(),
								CatalogActivity.class);
						// Started from the fragment with the catalog request code, so the pick
						// returns to onActivityResult here and leads to a search, just as menu
						// item 2 does.
						startActivityForResult(intent, REQUEST_CODE_CATALOG);
					}

				});
				break;
			case 7:
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Intent intent = new Intent(getActivity(),
								HelpActivity.class);
						startActivity(intent);
					}

				});
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 *	js call this function to show magazine page
	 * 
	 * @param jsonString url
	 */
	 @JavascriptInterface
	 public void showMagazinePage(String jsonString){
		 try {
			 JSONObject jsonObj = new JSONObject(jsonString);
			 // "url" is required and is passed to MagazineActivity as "urlString" without
			 // checking.
			 final String urlString = jsonObj.getString("url");
			 
			  getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Intent i = new Intent(getActivity(), MagazineActivity.class);
					Bundle b = new Bundle();
					b.putString("urlString", urlString);
					i.putExtras(b);
					startActivity(i);
				}
			  
		  });
		 }catch (Exception e) {
				e.printStackTrace();
		 }
		 
	 }

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent returnedIntent) {
		super.onActivityResult(requestCode, resultCode, returnedIntent);
		// Only the catalog request is handled; other request codes, and cancelled results, do
		// nothing.
		switch (requestCode) {
		case REQUEST_CODE_CATALOG: {
			if (resultCode == Activity.RESULT_OK) {
				// A RESULT_OK reply is expected to carry extras holding "catalogCode".
				String catalogCode = returnedIntent.getExtras().getString(
						"catalogCode");

				Intent i = new Intent(getActivity(), VideoSearchActivity.class);
				Bundle b = new Bundle();
				b.putString("keyString", "");
				b.putString("catalogCode", catalogCode);
				b.putBoolean("selectEnabled", false);
				i.putExtras(b);

				// Started through the host activity, so no result comes back to this fragment.
				getActivity().startActivity(i);
			}
			break;
		}
		default:
			break;
		}

	}

	/**
	 * Inner, non-static class, so it can read myApp for the session cookie. It posts one form
	 * field, "shareVideo", whose value is JSON; id 42 is sent as
	 * shareVideo=%7B%22videoid%22%3A42%7D. The response is ignored.
	 */
	class NotifyShareAsynTask extends AsyncTask<Long, Void, Void> {

		@Override
		protected Void doInBackground(Long... params) {

			// Only the first argument is used; shareVideo passes exactly one id.
			long videoId = params[0];

			DefaultHttpClient httpclient = null;
			try {
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", "UTF-8");
				// Waits up to 5 seconds to connect and up to 30 seconds between reads; a timeout
				// or any other error is only logged.
				HttpConnectionParams.setConnectionTimeout(parms, 5000);
				HttpConnectionParams.setSoTimeout(parms, 30000);

				httpclient = new DefaultHttpClient(parms);

				HttpPost httppost = new HttpPost("https://www.edu-portal.example/api/user/shareVideo");

				// Sends the application's session id as a JSESSIONID cookie so the server can link
				// the share to the session.
				httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());

				JSONObject json = new JSONObject();
				json.put("videoid", videoId);

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("shareVideo", json
						.toString()));

				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						"UTF-8"));
				/* Execute HTTP Post Request */
				httpclient.execute(httppost);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Shuts the connection manager down in finally, whether the request succeeded or
				// failed.
				if (httpclient != null)
					httpclient.getConnectionManager().shutdown();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

		}

	}

	/**
	 * Created without a Looper, so it runs on the thread that builds the fragment, the main thread
	 * here; the error page is therefore loaded on the UI thread.
	 */
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 104:
				// Loads a bundled asset URL, which isPortalUrl accepts, so links from the error
				// page stay inside this view.
				mWvExplore.loadUrl("file:///android_asset/404.html");
				break;
			default:
				break;
			}
		}
	};
}
