/*
 * Shows one knowledge point of a course in three parts: a WebView with a local HTML knowledge map,
 * a tab that pages through related videos from the server, and a tab that loads related exercises
 * on demand. onCreate loads the asset page, and its onPageFinished calls loadData. loadData either
 * pushes this point's map JSON into the page's loadData script function or, when MapManager holds
 * another course's map, waits for onMapDataLoaded and tries again. Video pages arrive through
 * GetCourseVideosAsynTask and processData into mVideoList, and exercises arrive through
 * GetExercisesAsynTask and processExercisesData into mExerciseList. Taps on map nodes come back
 * through the js2java bridge and reopen this activity for the tapped node.
 */
package com.qualazo.iteacherphone.course;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.adapter.CourseVideoGridViewAdapter;
import com.qualazo.iteacherphone.adapter.ExerciseListViewAdapter;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.components.PullToRefreshBase;
import com.qualazo.iteacherphone.components.PullToRefreshGridView;
import com.qualazo.iteacherphone.interfaces.OnKnowledgeMapEventListener;
import com.qualazo.iteacherphone.manager.KnowledgeMapEventManager;
import com.qualazo.iteacherphone.manager.MapManager;
import com.qualazo.iteacherphone.model.bean.VideoInfo;
import com.qualazo.iteacherphone.model.bean.course.CourseInfo;
import com.qualazo.iteacherphone.model.bean.course.CourseVideoItem;
import com.qualazo.iteacherphone.model.bean.course.ExerciseInfo;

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
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is the item-click listener for both lists and the map event listener; it registers
 * with KnowledgeMapEventManager only when the map still has to load, and unregisters in onDestroy.
 */
public class KnowledgePointActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener, OnKnowledgeMapEventListener {
	private Toolbar toolbar;

	/**
	 * Sent with both server requests, passed to MapManager to build the map JSON, and compared
	 * against tapped node ids in onNodeClick.
	 */
	private long mKnowledgePointId;// 知识点ID
	private String mKnowledgePointName;// 知识点名称

	/**
	 * Holds "tabVideos" or "tabExercises"; the tab listener writes it and initTabHost sets its
	 * starting value.
	 */
	private String selectedTabId;

	private CourseInfo mCourseInfo;
	private WebView mWvMap;// 地图显示区域
	/**
	 * Progress overlay shown while the page loads and during each network request; hidden at
	 * progress 100 and in each task's onPostExecute.
	 */
	private RelativeLayout bar;

	// 相关微课列表
	private List<CourseVideoItem> mVideoList = new ArrayList<CourseVideoItem>();// 微课列表
	private PullToRefreshGridView mVideoGridView;
	private CourseVideoGridViewAdapter mVideoAdapter;
	/**
	 * Taken from the server's "count" field on every page; pull-up compares the loaded size with
	 * it to decide whether another page exists.
	 */
	private int mVideoTotalCount = 0;// 总的微课数量

	// 相关习题列表
	private boolean mExercisesLoaded = false;
	private List<ExerciseInfo> mExerciseList = new ArrayList<ExerciseInfo>(); // 习题列表
	private ListView mLvExercises;
	private ExerciseListViewAdapter mExerciseAdapter;

	/**
	 * Sent as "rows" in the video request and also used to work out the next page number on
	 * pull-up.
	 */
	public static final int MAX_VIDEO_PAGE_ROWS = 6; // 微课列表每页行数

	private BaseApplication myApp;

	/**
	 * Time in milliseconds of the last node tap from the map page; used to drop taps that come
	 * within 2000 ms of the previous one.
	 */
	private long prevStamp = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_knowledge_point);
		myApp = (BaseApplication) getApplication();

		// The starting intent must carry the "course", "knowledgePointId" and "knowledgePointName"
		// extras; onNodeClick builds exactly such an intent.
		Bundle bundle = getIntent().getExtras();
		mCourseInfo = bundle.getParcelable("course");
		mKnowledgePointId = bundle.getLong("knowledgePointId");
		mKnowledgePointName = bundle.getString("knowledgePointName");

		toolbar = findViewById(R.id.toolbar);

		toolbar.setTitle(mKnowledgePointName);
		setSupportActionBar(toolbar);

		// The up arrow arrives as android.R.id.home in onOptionsItemSelected, which finishes the
		// activity.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);

		// Must run before loadUrl and queryData, because both use mWvMap and bar, and initView
		// looks those up.
		initView();
		String URL = "file:///android_asset/knowledgepoint.html";
		// Map data is not pushed here; onPageFinished calls loadData once the page exists, so its
		// script function can be called.
		mWvMap.loadUrl(URL);

		// The first video page is requested at once, while the exercise list waits until its tab
		// is opened.
		queryData(1);
	}

	/**
	 * The adapters hold the same list objects that processData and processExercisesData change in
	 * place, so notifyDataSetChanged is enough to show new data.
	 */
	public void initView() {
		initTabHost();
		mWvMap = findViewById(R.id.wvMap);
		mLvExercises = findViewById(R.id.lvExercises);
		bar = findViewById(R.id.outframe);

		initWebView();

		mVideoGridView = findViewById(R.id.gvVideos);
		mVideoAdapter = new CourseVideoGridViewAdapter(this, mVideoList, false);
		mVideoGridView.setAdapter(mVideoAdapter);
		mVideoGridView.setOnItemClickListener(this);

		// Pull-down reloads page 1, which clears the list; pull-up works out which page comes
		// next.
		mVideoGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
			
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				queryData(1);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				int length = mVideoList.size();
				// Once the loaded count reaches the server total, no request is sent, but
				// onRefreshComplete is still called to end the pull gesture.
				if (length >= mVideoTotalCount) {
					mVideoGridView.onRefreshComplete();
					Toast toast = Toast.makeText(KnowledgePointActivity.this, "很抱歉，没有更多的搜索结果了!", Toast.LENGTH_SHORT);
					toast.show();
				} else if (length > 0) {
					// The page count is the loaded size rounded up to whole pages: 12 items gives
					// mod 0 and page 2, so page 3 is asked for; 13 items gives mod 1 and page
					// (12/6)+1 = 3, so page 4 is asked for.
					int mod = length % MAX_VIDEO_PAGE_ROWS;
					int page;
					if (mod == 0) {
						page = length / MAX_VIDEO_PAGE_ROWS;
					} else {
						page = (length - mod) / MAX_VIDEO_PAGE_ROWS + 1;
					}

					queryData(page + 1);
				} else {
					// With nothing loaded yet, pull-up acts like the first load.
					queryData(1);
				}
			}
		});


		mExerciseAdapter = new ExerciseListViewAdapter(this, mExerciseList);
		mLvExercises.setAdapter(mExerciseAdapter);
		mLvExercises.setOnItemClickListener(this);
	}

	/**
	 * Both tabs inflate the same indicator layout; their labels are kept as finals so the change
	 * listener can swap the two label colors.
	 */
	private void initTabHost() {
		final TabHost tabHost = findViewById(android.R.id.tabhost);
		tabHost.setup();

		TabHost.TabSpec videosSpec = tabHost.newTabSpec("tabVideos");
		View tabIndicatorVideos = LayoutInflater.from(this).inflate(R.layout.tab_indicator_kp, null);
		ImageView videosIcon = tabIndicatorVideos.findViewById(R.id.icon);
		videosIcon.setImageResource(R.drawable.tabinfo_videos);
		final TextView videoText = tabIndicatorVideos.findViewById(R.id.textView1);
		videoText.setText("相关微课");
		videoText.setTextColor(0xFFCE3B4D);
		videosSpec.setIndicator(tabIndicatorVideos);
		videosSpec.setContent(R.id.tabVideos);
		tabHost.addTab(videosSpec);

		TabHost.TabSpec exercisesSpec = tabHost.newTabSpec("tabExercises");
		View tabIndicatorExercises = LayoutInflater.from(this).inflate(R.layout.tab_indicator_kp, null);
		ImageView exercisesIcon = tabIndicatorExercises.findViewById(R.id.icon);
		exercisesIcon.setImageResource(R.drawable.tabinfo_tests);
		final TextView testText = tabIndicatorExercises.findViewById(R.id.textView1);
		testText.setText("相关习题");
		testText.setTextColor(0xFFFFFFFF);
		exercisesSpec.setIndicator(tabIndicatorExercises);
		exercisesSpec.setContent(R.id.tabExercises);
		tabHost.addTab(exercisesSpec);

		tabHost.getTabWidget().setStripEnabled(false);
		// Moves the selected color to the label of the active tab. The first switch to exercises
		// starts the download; the flag is set before the task starts so further switches do not
		// start another, and the task clears it on error so a later switch retries.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				selectedTabId = tabId;
				if (selectedTabId.equals("tabVideos")) {
					videoText.setTextColor(0xFFCE3B4D);
					testText.setTextColor(0xFFFFFFFF);
				} else if (selectedTabId.equals("tabExercises")) {
					videoText.setTextColor(0xFFFFFFFF);
					testText.setTextColor(0xFFCE3B4D);

					if (mExercisesLoaded == false) {
						// 加载习题列表
						bar.setVisibility(View.VISIBLE);
						mExercisesLoaded = true;
						GetExercisesAsynTask getExercisesAsynTask = new GetExercisesAsynTask();
						getExercisesAsynTask.execute();
					}
				}
			}
		});

		// The first added tab is already current before the listener is installed, so the starting
		// id is set by hand.
		selectedTabId = "tabVideos";
	}

	// 加载数据
	public void loadData() {
		// 缓存的是别的课程的知识地图：先加载本课程的，加载完成后(onMapDataLoaded)再显示
		if (MapManager.getInstance().getCourseId() != mCourseInfo.getCourseId()) {
			// Takes the path for a map of another course: register, start loading, and return;
			// onMapDataLoaded then calls loadData again, which continues past this check once
			// MapManager holds this course.
			KnowledgeMapEventManager.getManager().registerListener(this);
			MapManager.getInstance().loadMapData(mCourseInfo.getCourseId(), mCourseInfo.getName());
			return;
		}
		JSONObject jsonRoot = MapManager.getInstance().convertToJSONObject(mKnowledgePointId);

		// 以转义后的JS字符串传入，避免数据中的引号破坏脚本
		String jsMethod = "javascript:loadData(" + JSONObject.quote(jsonRoot.toString()) + ");";
		// The page gets one quoted string rather than an object literal; for example {"a":1} is
		// sent as loadData("{\"a\":1}").
		mWvMap.loadUrl(jsMethod);
	}

	@Override
	public void onMapDataLoaded(long courseId) {
		// Events for other course ids are ignored.
		if (courseId == mCourseInfo.getCourseId()) {
			loadData();
		}
	}

	@Override
	public void onLoadMapDataFailed(long courseId, String errMsg) {
	}

	/**
	 * JavaScript is needed because the map page is driven by loadData calls and reports taps back
	 * through js2java.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		mWvMap.setVerticalScrollbarOverlay(true);
		mWvMap.getSettings().setJavaScriptEnabled(true); // 可用JS
		mWvMap.getSettings().setAllowFileAccess(true);
		mWvMap.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWvMap.getSettings().setSavePassword(false);

		// html5缓存机制
		mWvMap.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		mWvMap.getSettings().setDomStorageEnabled(true);
		mWvMap.getSettings().setAppCacheEnabled(true);

		// Asset URLs without ".." stay in this WebView, and any other non-null URL goes to
		// ACTION_VIEW; returning true in every case means the WebView never follows a link by
		// itself.
		mWvMap.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (isLocalAssetUrl(url)) {
					view.loadUrl(url);
				} else if (url != null) {
					// 非本地页面交给系统浏览器打开
					try {
						// The exception is caught so that a link no installed app can open is just
						// dropped.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (ActivityNotFoundException e) {
						// 无可处理的应用
					}
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Runs after every finished page load, including asset pages opened inside the
				// view, so loadData may run more than once.
				loadData();
			}
		});
		mWvMap.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				bar.setVisibility(View.VISIBLE);
				if (newProgress == 100) {
					bar.setVisibility(View.GONE);
				}
			}
		});

		// Exposes this activity's @JavascriptInterface methods, here only onNodeClick, to the page
		// as the object js2java.
		mWvMap.addJavascriptInterface(this, "js2java");
	}

	private static boolean isLocalAssetUrl(String url) {
		return url != null && url.startsWith("file:///android_asset/") && !url.contains("..");
	}

	@JavascriptInterface
	public void onNodeClick(final long nodeId, final String nodeName) {
		// Bridge calls come in off the UI thread, so every UI action goes through runOnUiThread.
		// prevStamp is updated on every call, dropped ones included, so taps that keep coming less
		// than 2 s apart keep being ignored.
		long nowStamp = System.currentTimeMillis();
		if ((System.currentTimeMillis() - prevStamp) > 2000) {
			// A different node replaces this screen with a new instance for that node, and finish
			// keeps the back stack from growing; tapping the current node only shows a hint.
			if (nodeId != mKnowledgePointId) {
				final long pointId = nodeId;
				final String pointName = nodeName;

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Intent i = new Intent(KnowledgePointActivity.this, KnowledgePointActivity.class);
						Bundle bundle = new Bundle();
						bundle.putParcelable("course", mCourseInfo);
						bundle.putLong("knowledgePointId", pointId);
						bundle.putString("knowledgePointName", pointName);
						i.putExtras(bundle);
						startActivity(i);

						finish();
					}
				});
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(KnowledgePointActivity.this, "点击其它知识点查看详情...", Toast.LENGTH_SHORT).show();
					}
				});
			}
		}

		prevStamp = nowStamp;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds no items; returning true still lets the action bar show the up arrow.
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				this.finish();
				break;
			}
		}

		// The home case finishes the activity and then still hands the item to super.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the manager from calling back into this activity after it is gone.
		KnowledgeMapEventManager.getManager().removeListener(this);
	}

	public void clickClose(View v) {
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			default:
				break;
		}
	}

	/**
	 * 微课或习题放在放在GridView或ListView中时的点击事件
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Both lists report here and are told apart by view id; the grid is matched through
		// getRefreshableView because the pull-to-refresh wrapper holds the inner view that is
		// passed in as parent.
		if (parent.getId() == mVideoGridView.getRefreshableView().getId()) {
			CourseVideoItem item = mVideoList.get(position);

			// A video opens when it is free, or when the course is subscribed or joined; otherwise
			// only a toast is shown.
			if (item.getIsFree() || mCourseInfo.getSubscribed() || mCourseInfo.getJoined()) {
				Bundle bundle = new Bundle();
				bundle.putParcelable("courseVideo", item);
				bundle.putParcelable("course", mCourseInfo);
				Intent intent = new Intent(this, CourseVideoDetailActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else {
				Toast toast = Toast.makeText(this, "订阅后才能点播本微课!", Toast.LENGTH_SHORT);
				toast.show();
			}
		} else if (parent.getId() == mLvExercises.getId()) {
			ExerciseInfo item = mExerciseList.get(position);
			Bundle bundle = new Bundle();
			bundle.putParcelable("exercise", item);
			bundle.putParcelable("course", mCourseInfo);
			Intent intent = new Intent(this, ExerciseDetailActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	/**
	 * 取微课列表
	 */
	private void queryData(int page) {
		// Each call starts a new task with its own page number, so a refresh and a pull-up can be
		// in flight at the same time.
		bar.setVisibility(View.VISIBLE);
		GetCourseVideosAsynTask getVideosAsynTask = new GetCourseVideosAsynTask();
		getVideosAsynTask.execute(page);
	}

	/**
	 * Page 1 clears the list so that a refresh replaces it, and later pages append. Required keys
	 * are read with getX, so one missing field throws and stops the rest of the page; the caller
	 * turns that into error 102. Returns how many items this page held, not the total.
	 */
	private int processData(int page, String result) throws Exception {
		if (page == 1) {
			mVideoList.clear();
		}

		JSONObject jObject = new JSONObject(result);
		// The total is overwritten on every page, so pull-up always compares against the newest
		// count.
		mVideoTotalCount = jObject.getInt("count");
		JSONArray array = jObject.getJSONArray("list");
		int length = array.length();
		for (int i = 0; i < length; i++) {
			JSONObject obj = array.getJSONObject(i);

			VideoInfo videoInfo = new VideoInfo();

			videoInfo.setSdbId(obj.getLong("videoid"));
			videoInfo.setTitle(obj.getString("title"));
			videoInfo.setCatalogCode(obj.getString("catalog"));
			videoInfo.setDescription(obj.getString("descr"));
			videoInfo.setThumbUrl(obj.getString("thumburl"));
			videoInfo.setRemoteUrl(obj.getString("playurl"));
			videoInfo.setDuration(obj.getLong("duration"));
			videoInfo.setFilesize(obj.getLong("filesize"));
			videoInfo.setPlayCount(obj.getInt("views"));
			if (obj.has("commentNum")) {
				videoInfo.setCommentCount(obj.getInt("commentNum"));
			}
			videoInfo.setLikeCount(obj.getInt("likes"));
			videoInfo.setIsPrivate(true);
			videoInfo.setCreateTime(obj.getLong("createdate"));
			videoInfo.setIsUpload(true);

			videoInfo.setUserId(obj.getLong("userid"));
			videoInfo.setUserHead(obj.getString("head"));
			videoInfo.setNickname(obj.getString("nickname"));

			CourseVideoItem item = new CourseVideoItem(videoInfo);
			// Without "sort", an item's position in the combined list is used; the third item of
			// page 2 at 6 rows gets 8.
			if (obj.has("sort")) {
				item.setSort(obj.getInt("sort"));
			} else {
				item.setSort(mVideoList.size());
			}
			item.setViewDur(obj.getLong("viewdur"));
			// Only the value 1 means free; any other number marks the video as paid.
			if (obj.getInt("isfree") == 1) {
				item.setIsFree(true);
			} else {
				item.setIsFree(false);
			}

			if (obj.has("knowledges")) {
				// 添加知识点IDs
				JSONArray knowledges = obj.getJSONArray("knowledges");
				for (int j = 0; j < knowledges.length(); j++) {
					long kid = knowledges.getLong(j);
					item.addKnowledgePointId(kid);
				}
			}

			mVideoList.add(item);
		}

		return length;
	}

	/**
	 * Always replaces the whole list, since the request asks for page 1 with 1000 rows and no
	 * further pages are fetched.
	 */
	private void processExercisesData(String result) throws Exception {
		mExerciseList.clear();

		JSONObject jObject = new JSONObject(result);
		JSONArray array = jObject.getJSONArray("list");
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);

			ExerciseInfo exerciseInfo = new ExerciseInfo();
			exerciseInfo.setId(obj.getLong("examid"));
			exerciseInfo.setPaperId(obj.getLong("paperid"));
			exerciseInfo.setPaperTitle(obj.getString("title"));
			if (obj.has("userid"))
				exerciseInfo.setUserId(obj.getLong("userid"));
			exerciseInfo.setQNum1(obj.getInt("qnum1"));
			exerciseInfo.setQNum2(obj.getInt("qnum2"));
			exerciseInfo.setContent(obj.getString("content"));
			exerciseInfo.setAnswer(obj.getString("answer"));
			exerciseInfo.setType(obj.getInt("type"));
			exerciseInfo.setViewCount(obj.getInt("viewnum"));
			exerciseInfo.setCreateTimestamp(obj.getLong("createdate"));

			if (obj.has("knowledges")) {
				// 添加知识点IDs
				JSONArray knowledges = obj.getJSONArray("knowledges");
				for (int j = 0; j < knowledges.length(); j++) {
					long kid = knowledges.getLong(j);
					exerciseInfo.addKnowledgePointId(kid);
				}
			}

			mExerciseList.add(exerciseInfo);
		}
	}

	/**
	 * The page is stored in doInBackground and read again in onPostExecute. errCode stays 0 on
	 * success; it is 101 for a non-200 status, 103 for any exception during the request, and 102
	 * when parsing fails.
	 */
	class GetCourseVideosAsynTask extends AsyncTask<Integer, Void, String> {
		private int errCode = 0;
		private int page;

		@Override
		protected String doInBackground(Integer... params) {
			page = params[0];

			String result = null;
			DefaultHttpClient httpclient = null;

			try {
				HttpParams httpParams = new BasicHttpParams();
				httpParams.setParameter("charset", "UTF-8");
				HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
				// Five seconds to connect and thirty seconds to wait for data.
				HttpConnectionParams.setSoTimeout(httpParams, 30000);

				httpclient = new DefaultHttpClient(httpParams);
				HttpPost httppost = new HttpPost("https://www.coursehost.example/api/column/columnVideos");
				// Sends the application's session id as the cookie so the server can match the
				// request to the logged-in session.
				httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());

				List<NameValuePair> formparams = new ArrayList<>();
				formparams.add(new BasicNameValuePair("page", String.valueOf(page)));
				formparams.add(new BasicNameValuePair("rows", String.valueOf(MAX_VIDEO_PAGE_ROWS)));
				formparams.add(new BasicNameValuePair("columnid", String.valueOf(mCourseInfo.getCourseId())));
				formparams.add(new BasicNameValuePair("knowledgeid", String.valueOf(mKnowledgePointId)));
				httppost.setEntity(new UrlEncodedFormEntity(formparams, "UTF-8"));

				HttpResponse response = httpclient.execute(httppost);
				if (response.getStatusLine().getStatusCode() == 200) {
					result = EntityUtils.toString(response.getEntity()).trim();
				} else {
					errCode = 101;
				}
			} catch (Exception e) {
				errCode = 103;
			} finally {
				if (httpclient != null) {
					// Shuts the connection manager down on every path, including errors, so the
					// connections are released.
					httpclient.getConnectionManager().shutdown();
				}
			}

			// Stays null whenever errCode was set to 101 or 103.
			return result;
		}

		// 显示搜索结果
		@Override
		protected void onPostExecute(String result) {
			bar.setVisibility(View.GONE);

			if (result != null) {
				try {
					long length = processData(page, result);

					Message message = new Message();

					if (length > 0) {
						mVideoGridView.onRefreshComplete();

						mVideoAdapter.notifyDataSetChanged();
						if (mVideoList.size() < 1) {
							// 暂无该类微课
							Toast toast = Toast.makeText(KnowledgePointActivity.this, "很抱歉，没有更多的搜索结果了!", Toast.LENGTH_SHORT);
							toast.show();
						}
					} else {
						// An empty page ends the refresh; the "no more results" toast is shown
						// only past page 1, so an empty first load shows none.
						mVideoGridView.onRefreshComplete();
						mVideoAdapter.notifyDataSetChanged();
						if (page > 1) {
							Toast toast = Toast.makeText(KnowledgePointActivity.this, "很抱歉，没有更多的搜索结果了!", Toast.LENGTH_SHORT);
							toast.show();
						}
					}
				} catch (Exception e) {
					errCode = 102;
				}
			}

			// Covers request errors and parse errors alike; the refresh gesture is ended here too
			// so it does not hang after a failure.
			if (errCode != 0) {
				mVideoGridView.onRefreshComplete();

				Toast toast = Toast.makeText(KnowledgePointActivity.this, "获取搜索结果失败!", Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	}

	/**
	 * Uses the same request setup as the video task but with the exercises endpoint and a fixed
	 * page 1 of 1000 rows; it sets the same errCode values.
	 */
	class GetExercisesAsynTask extends AsyncTask<Void, Void, String> {
		private int errCode = 0;

		@Override
		protected String doInBackground(Void... params) {
			String result = null;
			DefaultHttpClient httpclient = null;

			try {
				HttpParams httpParams = new BasicHttpParams();
				httpParams.setParameter("charset", "UTF-8");
				HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
				HttpConnectionParams.setSoTimeout(httpParams, 30000);

				httpclient = new DefaultHttpClient(httpParams);
				HttpPost httppost = new HttpPost("https://www.coursehost.example/api/column/exams");
				httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());

				List<NameValuePair> formparams = new ArrayList<>();
				formparams.add(new BasicNameValuePair("page", "1"));
				formparams.add(new BasicNameValuePair("rows", "1000"));
				formparams.add(new BasicNameValuePair("columnid", String.valueOf(mCourseInfo.getCourseId())));
				formparams.add(new BasicNameValuePair("knowledgeid", String.valueOf(mKnowledgePointId)));
				httppost.setEntity(new UrlEncodedFormEntity(formparams, "UTF-8"));

				HttpResponse response = httpclient.execute(httppost);
				if (response.getStatusLine().getStatusCode() == 200) {
					result = EntityUtils.toString(response.getEntity()).trim();
				} else {
					errCode = 101;
				}
			} catch (Exception e) {
				errCode = 103;
			} finally {
				if (httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}

			return result;
		}

		// 拿到相关习题数据
		@Override
		protected void onPostExecute(String result) {
			bar.setVisibility(View.GONE);

			if (result != null) {
				try {
					processExercisesData(result);
					mExerciseAdapter.notifyDataSetChanged();
				} catch (Exception e) {
					errCode = 102;
				}
			}

			// Clears the flag so that the next switch to the exercises tab tries again.
			if (errCode != 0) {
				mExercisesLoaded = false;
				Toast toast = Toast.makeText(KnowledgePointActivity.this, "获得相关习题列表失败!", Toast.LENGTH_LONG);
				toast.show();
			}
		}
	}
}
