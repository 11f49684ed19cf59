/*
 * Shows one exercise from a course and what relates to it: its paper title, a label for its
 * question type, HTML content with remote images, and an answer button, plus a grid of
 * explanations and three tabs for related videos, related exercises and a knowledge map. On
 * creation it renders the content on a worker thread and hands the result to the UI through
 * MyHandler. It also starts a chain of requests: the explanations request first, then the
 * related-videos request. Related exercises and the map page load only the first time their tab is
 * chosen. The map page calls back into onNodeClick through the JavaScript bridge. Each list is
 * filled by its process method and shown through its adapter.
 */
package com.qualazo.iteacherphone.course;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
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
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.adapter.ExerciseListViewAdapter;
import com.qualazo.iteacherphone.adapter.SimpleCourseVideoListViewAdapter;
import com.qualazo.iteacherphone.adapter.ThinkGridViewAdapter;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.manager.MapManager;
import com.qualazo.iteacherphone.model.bean.VideoInfo;
import com.qualazo.iteacherphone.model.bean.course.CourseInfo;
import com.qualazo.iteacherphone.model.bean.course.CourseVideoItem;
import com.qualazo.iteacherphone.model.bean.course.ExerciseInfo;
import com.qualazo.iteacherphone.model.bean.course.ThinkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExerciseDetailActivity extends AppCompatActivity implements AdapterView.OnItemClickListener,
			View.OnClickListener {

	/**
	 * Set only when the map page reports finished. A second visit to the map tab before that
	 * happens sets up the WebView again and reloads the asset page.
	 */
	private boolean mMapHtmlLoaded = false;
	/**
	 * Set when the exercises request starts, not when it succeeds. The failure path clears it so
	 * that choosing the tab again retries the request.
	 */
	private boolean mExercisesLoaded = false;

	private BaseApplication myApp;

	private CourseInfo mCourseInfo;
	private ExerciseInfo mExercise;

	/**
	 * Each list is backing data for the adapter built on it in initView, so it is filled in place
	 * and never reassigned. The adapters then only need notifyDataSetChanged.
	 */
	private List<ExerciseInfo> mExerciseList = new ArrayList<ExerciseInfo>();
	private List<CourseVideoItem> mVideoList = new ArrayList<CourseVideoItem>();
	/**
	 * Filled by processThinksData, which clears it first. Read by position in onItemClick.
	 */
	private List<ThinkInfo> mThinkList = new ArrayList<ThinkInfo>();

	private Toolbar toolbar;

	/**
	 * Kept in step with the current tab by the tab-change listener. It starts as "tabVideos"
	 * because the first tab added is shown without a change event.
	 */
	private String selectedTabId;

	private WebView mWvMap;
	private ListView mLvExercises;
	private ListView mLvVideos;

	/**
	 * Shared loading indicator. Each request task shows it before running and hides it in
	 * onPostExecute, and the map WebView hides it when progress reaches 100. Overlapping loads can
	 * therefore hide it while another load is still running.
	 */
	private RelativeLayout bar;
	
	private ExerciseListViewAdapter mExerciseAdapter;
	private SimpleCourseVideoListViewAdapter mVideoAdapter;

	private GridView mGvThink;
	private ThinkGridViewAdapter mThinkAdapter;
	
	/**
	 * Written only by MyHandler on the UI thread, once showContent has turned the exercise HTML
	 * into styled text.
	 */
	public TextView mTvContent;
	
	private MyHandler myHandler;
	
	/**
	 * Time of the previous onNodeClick call, in epoch milliseconds. Zero lets the first click
	 * through.
	 */
	private long prevStamp = 0L;


	/**
	 * Reads the "course" and "exercise" parcelables from the launching intent's extras; both must
	 * be present because initView dereferences the exercise at once. It then builds the views and
	 * starts the explanations request, whose completion starts the related-videos request.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exercise_detail);

		myApp = (BaseApplication)getApplication();

		Bundle bundle = getIntent().getExtras();
		mCourseInfo = bundle.getParcelable("course");
		mExercise = bundle.getParcelable("exercise");

		toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("习题信息");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(true);

		initView();

		//fetch data
		bar.setVisibility(View.VISIBLE);
		// Only this request starts here. GetRelatedVideosAsynTask is started from its
		// onPostExecute so the two do not run at the same time.
		GetThinksAsynTask getThinksAsynTask = new GetThinksAsynTask();
		getThinksAsynTask.execute();
	}

	/**
	 * Wires every view to this activity, as item-click listener for the video list, exercise list
	 * and explanation grid, and as click listener for the content text and answer button. It also
	 * creates the handler before showContent runs.
	 */
	private void initView() {
		initTabHost();

		mWvMap = findViewById(R.id.wvMap);
		mLvExercises = findViewById(R.id.lvExercises);
		mLvVideos = findViewById(R.id.lvVideos);

		bar = findViewById(R.id.outframe);

		TextView tvPaperTitle = findViewById(R.id.tvPaperTitle);
		tvPaperTitle.setText("题集：" + mExercise.getPaperTitle());

		TextView tvType = findViewById(R.id.tvType);
		// Type codes 0 to 3 each get a label. Any other code leaves the view's layout text
		// unchanged.
		switch (mExercise.getType()) {
			case 0:
				tvType.setText("题型：主观题");
				break;
			case 1:
				tvType.setText("题型：单选题");
				break;
			case 2:
				tvType.setText("题型：判断题");
				break;
			case 3:
				tvType.setText("题型：多选题");
				break;
			default:
				break;
		}

		mGvThink = findViewById(R.id.gvThink);
		// The boolean passed to the adapter is false here. What it changes inside
		// ThinkGridViewAdapter is not visible from this activity.
		mThinkAdapter = new ThinkGridViewAdapter(this, mThinkList, false);
		mGvThink.setAdapter(mThinkAdapter);
		mGvThink.setOnItemClickListener(this);

		Button btnAnswer = findViewById(R.id.btnAnswer);
		btnAnswer.setOnClickListener(this);

		mVideoAdapter = new SimpleCourseVideoListViewAdapter(this, mVideoList);
		mLvVideos.setAdapter(mVideoAdapter);
		mLvVideos.setOnItemClickListener(this);
		
		mExerciseAdapter = new ExerciseListViewAdapter(this, mExerciseList);
		mLvExercises.setAdapter(mExerciseAdapter);
		mLvExercises.setOnItemClickListener(this);

		mTvContent = findViewById(R.id.tvContent);
		mTvContent.setMovementMethod(ScrollingMovementMethod.getInstance());
		
		// Must be assigned before showContent below, because the worker thread posts to this
		// handler. Created on the UI thread, so the handler delivers messages there.
		myHandler = new MyHandler(this);
		
		// The code 257 is the only value MyHandler acts on. A different code would render the
		// content but never display it.
		showContent(mExercise.getContent(), 257);

		mTvContent.setOnClickListener(this);
	}
	
	/**
	 * Converts HTML to styled text off the UI thread, because the image getter opens each img
	 * source URL and reads it synchronously. The result goes back through myHandler with the given
	 * what code. A new thread is started on every call.
	 */
	private void showContent(final String html, final int msgCode)
	{
		Thread t1 = new Thread(new Runnable()
		{
			// Obtained when the Runnable is built on the calling thread, and sent once from run.
			// The Runnable is single-use.
			Message msg = Message.obtain();
			
			@Override
			public void run()
			{
				// Returns null when the URL is malformed or the stream fails, so that image is
				// simply left without a loaded drawable and the rest of the HTML still renders.
				Html.ImageGetter imageGetter = new Html.ImageGetter()
				{
					
					@Override
					public Drawable getDrawable(String source)
					{
						Drawable drawable = null;
						URL url;
						
						try
						{
							url = new URL(source);
							InputStream is = url.openStream();
							try {
								drawable = Drawable.createFromStream(is, null);
							} finally {
								is.close();
							}
							// Setting bounds to the intrinsic size gives the image span its
							// natural pixel size. A drawable with no bounds would take up no
							// space.
							if (drawable != null)
								drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
						}
						catch (MalformedURLException e)
						{
							e.printStackTrace();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
						return drawable;
					}
				};
				
				// The last argument is a null tag handler, so tags that Html does not know are
				// dropped.
				CharSequence text = Html.fromHtml(html, imageGetter, null);
				
				msg.what = msgCode;
				msg.obj = text;
				
				// The TextView is not touched here, because views may only be changed on the UI
				// thread.
				myHandler.sendMessage(msg);
			}}
		);
		
		t1.start();
	}


	/**
	 * Appends to mVideoList without clearing it, and adds each entry as soon as it is parsed. If a
	 * required key is missing, getX throws, the earlier items stay, and the caller reports a
	 * format error. "commentNum", "sort" and "knowledges" are optional; the other keys are
	 * required.
	 */
	private void processVideosData(String data) throws Exception  {
		JSONArray array = new JSONArray(data);
		
		int length = array.length();
		for (int i=0; i<length; i++) {
			JSONObject obj = array.getJSONObject(i);
			VideoInfo info = new VideoInfo();
			info.setSdbId(obj.getLong("videoid"));
			info.setTitle(obj.getString("title"));
			info.setCatalogCode(obj.getString("catalog"));
			info.setDescription(obj.getString("descr"));

			info.setThumbUrl(obj.getString("thumburl"));
			info.setRemoteUrl(obj.getString("playurl"));
			info.setDuration(obj.getLong("duration"));
			info.setFilesize(obj.getLong("filesize"));
			
			info.setPlayCount(obj.getInt("views"));
			// Without "commentNum" the comment count keeps whatever VideoInfo sets by default.
			if (obj.has("commentNum"))
			    info.setCommentCount(obj.getInt("commentNum"));
			info.setLikeCount(obj.getInt("likes"));
			info.setIsPrivate(true);

			info.setCreateTime(obj.getLong("createdate"));
			info.setIsUpload(true);

			info.setUserId(obj.getLong("userid"));
			info.setUserHead(obj.getString("head"));
			info.setNickname(obj.getString("nickname"));

			CourseVideoItem item = new CourseVideoItem(info);
			// Without "sort" the item is ranked by arrival. For example, with three videos already
			// in the list, the next unsorted one gets sort 3.
			if (obj.has("sort"))
				item.setSort(obj.getInt("sort"));
			else {
				item.setSort(mVideoList.size());
			}
			
			item.setViewDur(obj.getLong("viewdur"));
			
			// Only the value 1 marks the video as free. Values such as 0 or 2 leave it paid, which
			// onItemClick then checks against login and subscription.
			int isfree = obj.getInt("isfree");
			if (isfree == 1) {
				item.setIsFree(true);
			}
			else
				item.setIsFree(false);

			// The knowledge point ids are copied in array order. A missing array leaves the item
			// with none.
			if (obj.has("knowledges")) {
				JSONArray knowledges = obj.getJSONArray("knowledges");
				for (int j=0; j<knowledges.length(); j++) {
					long pointId = knowledges.getLong(j);
					item.addKnowledgePointId(pointId);
				}
			}

			mVideoList.add(item);
		}
	}
	
	/**
	 * Copies the exercise's knowledge point ids into a primitive array for MapManager. It then
	 * passes the resulting JSON to the page's loadData function. It must run only after the page
	 * has finished loading, which is why onPageFinished calls it.
	 */
	private void loadMapData() {

		int len = mExercise.getKnowledgePointIdList().size();
		long[] idArray = new long[len];

		for (int i=0; i<len; i++) {
			idArray[i] = mExercise.getKnowledgePointIdList().get(i);
		}

		// With no knowledge points, an empty array is passed and whatever MapManager builds for it
		// is sent.
		JSONObject json = MapManager.getInstance().buildByPointArray(idArray);

		// JSONObject.quote turns the JSON text into a quoted, escaped JavaScript string literal,
		// so quotes inside the data cannot break the call. The page therefore receives a string,
		// not an object.
		String call = "javascript:loadData(" + JSONObject.quote(json.toString()) + ");";
		mWvMap.loadUrl(call);
	}
	
	/**
	 * Builds three tabs from the same indicator layout, each with its own icon and label. The
	 * chosen tab's label is shown in the accent colour 0xFFCE3B4D and the others in white, and the
	 * first selection of two tabs triggers lazy loading.
	 */
	private void initTabHost() {
		TabHost tabHost = findViewById(android.R.id.tabhost);
		// setup is required before addTab when the TabHost is not hosted by a TabActivity.
		tabHost.setup();

		final TextView videoText, testText, kpText;

		// 微课Tab
		TabHost.TabSpec spec = tabHost.newTabSpec("tabVideos");

		View tabIndicator = LayoutInflater.from(this).inflate(
				R.layout.tab_indicator_kp, null);
		ImageView imgView = tabIndicator
				.findViewById(R.id.icon);
		imgView.setImageResource(R.drawable.tabinfo_videos);
		videoText = tabIndicator.findViewById(R.id.textView1);
		videoText.setText("更多微课");
		videoText.setTextColor(0xFFCE3B4D);

		spec.setIndicator(tabIndicator);
		spec.setContent(R.id.tabVideos);
		tabHost.addTab(spec);

		// 习题Tab
		spec = tabHost.newTabSpec("tabExercises");

		tabIndicator = LayoutInflater.from(this).inflate(
				R.layout.tab_indicator_kp, null);
		imgView = tabIndicator.findViewById(R.id.icon);
		imgView.setImageResource(R.drawable.tabinfo_tests);
		testText = tabIndicator.findViewById(R.id.textView1);
		testText.setText("习题");
		testText.setTextColor(Color.WHITE
);
		spec.setIndicator(tabIndicator);
		spec.setContent(R.id.tabExercises);
		tabHost.addTab(spec);

		// 地图Tab
		spec = tabHost.newTabSpec("tabKnowledgePoints");

		tabIndicator = LayoutInflater.from(this).inflate(
				R.layout.tab_indicator_kp, null);
		imgView = tabIndicator.findViewById(R.id.icon);
		imgView.setImageResource(R.drawable.tabinfo_knowledge_points);
		kpText = tabIndicator.findViewById(R.id.textView1);
		kpText.setText("知识地图");
		kpText.setTextColor(Color.WHITE
);
		spec.setIndicator(tabIndicator);
		spec.setContent(R.id.tabKnowledgePoints);
		tabHost.addTab(spec);

		tabHost.getTabWidget().setStripEnabled(false);

		// Runs on every tab switch. It repaints all three labels, so exactly one label carries the
		// accent colour.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				selectedTabId = tabId;
				if (selectedTabId.equals("tabVideos")) {
					videoText.setTextColor(0xFFCE3B4D);
					kpText.setTextColor(Color.WHITE
);
					testText.setTextColor(Color.WHITE
);
				} else if (selectedTabId.equals("tabExercises")) {
					videoText.setTextColor(Color.WHITE
);
					kpText.setTextColor(Color.WHITE
);
					testText.setTextColor(0xFFCE3B4D);
					
					// The flag is set before the request finishes, so quick switching back and
					// forth cannot start a second request while one is in flight.
					if (!mExercisesLoaded) {
						bar.setVisibility(View.VISIBLE);
						mExercisesLoaded = true;

						GetRelatedExercisesAsynTask getRelatedExercisesAsynTask = new GetRelatedExercisesAsynTask();
						getRelatedExercisesAsynTask.execute();
					}
				} else if (selectedTabId.equals("tabKnowledgePoints")) {
					videoText.setTextColor(Color.WHITE
);
					kpText.setTextColor(0xFFCE3B4D);
					testText.setTextColor(Color.WHITE
);
					
					// The WebView is set up here rather than in initView, so a user who never
					// opens the map never loads the page.
					if (!mMapHtmlLoaded) {
						initWebView();
						String url = "file:///android_asset/knowledgemap.html";
						mWvMap.loadUrl(url);
					}
				}
			}
		});

		// Matches the first tab added, which TabHost shows by default.
		selectedTabId = "tabVideos";
	}

	/**
	 * Turns on JavaScript and file access for the asset page and registers this activity as
	 * "js2java". Calling it more than once adds the same clients and interface again.
	 */
	private void initWebView() {
		mWvMap.setVerticalScrollbarOverlay(true);
		mWvMap.getSettings().setJavaScriptEnabled(true);
		mWvMap.getSettings().setAllowFileAccess(true);
		mWvMap.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWvMap.getSettings().setSavePassword(false);
		mWvMap.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		mWvMap.getSettings().setDomStorageEnabled(true);
		mWvMap.getSettings().setAppCacheEnabled(true);

		// Every link is loaded inside this WebView instead of an external browser.
		mWvMap.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			// Every finished page, including pages opened through links, sets the flag and pushes
			// the map data again.
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				mMapHtmlLoaded = true;
				loadMapData();
			}
		});

		// The indicator stays visible while progress is below 100 and is hidden at 100.
		mWvMap.setWebChromeClient(new WebChromeClient() {

			public void onProgressChanged(WebView view, int progress) {
				bar.setVisibility(View.VISIBLE);

				if (progress == 100) {
					bar.setVisibility(View.GONE);
				}
			}
		});

		// Exposes only the methods annotated with JavascriptInterface, here onNodeClick, to the
		// page as js2java.
		mWvMap.addJavascriptInterface(this, "js2java");
	}

	/**
	 * Called by the map page on a WebView background thread, so the activity start is moved to the
	 * UI thread. A call is ignored unless more than 2000 ms have passed since the previous call,
	 * and every call resets the timer. For example, calls at 0, 1500 and 3000 ms open only the
	 * first, because 3000 − 1500 is not over 2000.
	 */
	@JavascriptInterface
	public void onNodeClick(final long nodeId, final String nodeName) {
		long nowStamp = System.currentTimeMillis();
		
		// The current time is read again here instead of using nowStamp, so the two readings can
		// differ by a few milliseconds.
		if ( (System.currentTimeMillis() - prevStamp) > 2000L) {	
			final long pointId = nodeId;
			final String pointName = nodeName;
			
			runOnUiThread(new Runnable() {
				public void run() {
					Intent i = new Intent(ExerciseDetailActivity.this, 
							KnowledgePointActivity.class);
					Bundle bundle = new Bundle();
					bundle.putParcelable("course", mCourseInfo);
					bundle.putLong("knowledgePointId", pointId);
					bundle.putString("knowledgePointName", pointName);
					i.putExtras(bundle);
					startActivity(i);
				}
			});
		}

        // Updated even for ignored calls, so steady tapping keeps every tap suppressed.
        prevStamp = nowStamp;
	}

	/**
	 * No menu is inflated. Returning true still gives the toolbar a menu, which here is empty.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	/**
	 * The toolbar's up arrow comes in as android.R.id.home and closes this screen, returning to
	 * whatever launched it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * These lifecycle methods only delegate to the superclass.
	 */
	protected void onStart() {
		super.onStart();
	}

	protected void onResume() {
		super.onResume();
	}

	protected void onPause() {
		super.onPause();
	}

	protected void onStop() {
		super.onStop();
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * True when the top activity of the most recent running task is this class, by class name.
	 * getRunningTasks(1) asks for just that one task.
	 */
	private boolean isOnForeground() {
		ActivityManager activeManager = (ActivityManager) this
				.getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasksInfo = activeManager.getRunningTasks(1);
		if (tasksInfo.size() > 0) {
			String className = ExerciseDetailActivity.class.getName();
			if (tasksInfo.get(0).topActivity.getClassName().equals(className))
				return true;
		}
		return false;
	}

	/**
	 * Only writes debug log entries when the orientation changes between landscape and portrait.
	 * The keyboard branches take no action.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				Log.d("VideoDetailActivity", "横屏转竖屏");
			}

		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				Log.d("VideoDetailActivity", "竖屏转横屏");
			}

		}

		// Both hard-keyboard states are accepted with no effect.
		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
			// hidden
		} else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
			// visibility
		}
	}

	/**
	 * One handler serves all three adapters and tells them apart by the parent view's id. position
	 * indexes the matching backing list.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent.getId() == mLvVideos.getId()) {
			CourseVideoItem item = mVideoList.get(position);
			if (myApp.getIsLoggedin()) {
				// A logged-in user may play a video if the course is joined or subscribed, or if
				// the video is free. A guest may play only free videos.
				if (!mCourseInfo.getJoined() && !mCourseInfo.getSubscribed() && !item.getIsFree()) {
					Toast.makeText(ExerciseDetailActivity.this, "亲，您尚未订阅本课程哦?! ", Toast.LENGTH_SHORT).show();
					return;
				}
			}
			else {
				if (!item.getIsFree()) {
					Toast.makeText(ExerciseDetailActivity.this, "亲， 如果您已订阅，请登录后观看。", Toast.LENGTH_SHORT).show();
					return;
				}
			}

			// A video id of 0 is treated as having no playable video, and a toast is shown
			// instead.
			if (item.getVideoInfo().getSdbId() != 0) {
				Bundle bundle = new Bundle();
				bundle.putParcelable("courseVideo", item);
				bundle.putParcelable("course", mCourseInfo);
				Intent intent = new Intent(ExerciseDetailActivity.this, CourseVideoDetailActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else {
				Toast.makeText(ExerciseDetailActivity.this, "亲，点了这里也没用啊?! ", Toast.LENGTH_SHORT).show();
			}
		}
		else if (parent.getId() == mLvExercises.getId()) {
			ExerciseInfo item = mExerciseList.get(position);
			
			Bundle bundle = new Bundle();
			bundle.putParcelable("course", mCourseInfo);
			bundle.putParcelable("exercise", item);
			// Opens a new instance of this same activity for the chosen exercise, stacked on top
			// of the current one.
			Intent intent = new Intent(ExerciseDetailActivity.this, ExerciseDetailActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}
		else if (parent.getId() == mGvThink.getId()) {
			// Shows the chosen explanation's raw content string in the content screen.
			ThinkInfo think = mThinkList.get(position);
			Intent intent = new Intent(this, ExerciseContentActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("content", think.getContent());
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}
	
	/**
	 * Both targets pass a raw HTML string to ExerciseContentActivity, either the exercise content
	 * or its answer.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tvContent) {
			Intent intent = new Intent(this, ExerciseContentActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("content", mExercise.getContent());
			intent.putExtras(bundle);
			startActivity(intent);
		}
		else if (v.getId() == R.id.btnAnswer) {
			// A null or empty answer shows a toast instead of opening the screen.
			if (mExercise.getAnswer() != null && mExercise.getAnswer().length() > 0) {
				Intent intent = new Intent(this, ExerciseContentActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("content", mExercise.getAnswer());
				intent.putExtras(bundle);
				startActivity(intent);
			}
			else {
				Toast.makeText(this, "本习题未设置答案!", Toast.LENGTH_LONG).show();
			}
		}
	}
	

	/**
	 * Fetches the explanations for mExercise and fills mThinkList. Whether it succeeds or fails,
	 * it then starts the related-videos request. errCode 101 means a non-200 status, 102 a body
	 * that will not parse, and 103 any exception while building or sending the request.
	 */
	class GetThinksAsynTask extends AsyncTask<Void, Void, String> {
		private int errCode = 0;
		private DefaultHttpClient httpclient;
		
		@Override
		protected String doInBackground(Void... params) {
			
			try {
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", "UTF-8");
				HttpConnectionParams.setConnectionTimeout(parms, 5000); // 连接超时5秒
				HttpConnectionParams.setSoTimeout(parms, 30000); //传输超时30秒
				httpclient = new DefaultHttpClient(parms);
				HttpPost httppost = new HttpPost("https://www.edu-service.example/api/column/thinks");
				httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());

				List <NameValuePair> paramList = new ArrayList <NameValuePair>();
				
				// The request body is one form field named after the endpoint, whose value is the
				// JSON text {"examid": id}. The session cookie comes from the application object.
				JSONObject json = new JSONObject();
				json.put("examid", mExercise.getId());
				paramList.add(new BasicNameValuePair("thinks", json.toString()));
				
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(paramList, HTTP.UTF_8);
				httppost.setEntity(entity);
				
				HttpResponse response = httpclient.execute(httppost);
				
				// Only status 200 returns a body. Any other status leaves errCode at 101 and
				// returns null.
				if (response.getStatusLine().getStatusCode()==200) {
			         return EntityUtils.toString(response.getEntity()).trim();   
			    }
				else {
					errCode = 101;
				}
			} catch (Exception e) {
				// This catch includes timeouts and JSON building errors, all reported the same
				// way.
				errCode = 103;
			} finally {
				if (httpclient != null)
					httpclient.getConnectionManager().shutdown();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// An empty but valid JSON array gives an empty grid and no error.
			bar.setVisibility(View.GONE);

			if (result != null) {
				try {
					processThinksData(result);
					mThinkAdapter.notifyDataSetChanged();
				} catch (Exception e) {
					errCode = 102;
				}
			}

			// The videos request starts even after an explanations failure, so the video tab can
			// still fill.
			bar.setVisibility(View.VISIBLE);
			GetRelatedVideosAsynTask getRelatedVideosAsynTask = new GetRelatedVideosAsynTask();
			getRelatedVideosAsynTask.execute();

			// Any error code outside 101 to 103 would show a generic message.
			if (errCode != 0) {
				String errMsg = "未知错误";
				switch(errCode) {
				case 101:
					errMsg = "网络错误";
					break;
				case 102:
					errMsg = "数据格式错误";
					break;
				case 103:
					errMsg = "网络连接超时";
				default:
					break;
				}

				Toast.makeText(ExerciseDetailActivity.this, "很抱歉，获得习题解析列表失败: " + errMsg, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Clears the list before parsing, so a parse failure part-way through leaves only the items
	 * read before it. "thinkid" and "content" are required on every element.
	 */
	private void processThinksData(String strResult) throws JSONException {
		mThinkList.clear();

		JSONArray array = new JSONArray(strResult);

		for (int i=0; i<array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);

			ThinkInfo item = new ThinkInfo();
			item.setId(obj.getLong("thinkid"));
			item.setContent(obj.getString("content"));

			mThinkList.add(item);
		} 
	}
	

	/**
	 * Loads the exercises related to mExercise for the exercises tab, using the same request
	 * pattern and error codes as GetThinksAsynTask.
	 */
	class GetRelatedExercisesAsynTask extends AsyncTask<Void, Void, String> {
		private int errCode = 0;

		@Override
		protected String doInBackground(Void... params) {
			DefaultHttpClient httpclient = null;
			try {
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", "UTF-8");
				HttpConnectionParams.setConnectionTimeout(parms, 5000); // 连接超时5秒
				HttpConnectionParams.setSoTimeout(parms, 30000); //传输超时30秒
				httpclient = new DefaultHttpClient(parms);
				HttpPost httppost = new HttpPost("https://www.edu-service.example/api/column/relatedExams");
				httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());

				JSONObject json = new JSONObject();
				json.put("examid", mExercise.getId());
				
				List <NameValuePair> paramList = new ArrayList <NameValuePair>();
				paramList.add(new BasicNameValuePair("relatedExams", json.toString()));
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(paramList, HTTP.UTF_8);
				httppost.setEntity(entity);

				HttpResponse response = httpclient.execute(httppost);
				if (response.getStatusLine().getStatusCode()==200) {
					return EntityUtils.toString(response.getEntity()).trim();
				}
				else {
					errCode = 101;
				}
			} catch (Exception e) {
				errCode = 103;
			} finally {
				if (httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			bar.setVisibility(View.GONE);

			if (result != null) {
				try {
					processExercisesData(result);
					mExerciseAdapter.notifyDataSetChanged();
				} 
				catch (Exception e) {
					errCode = 102;
				}
			}

			// Clearing the flag lets the next selection of the exercises tab try again.
			if (errCode != 0) {
				mExercisesLoaded = false;
				String errMsg = "未知错误";
				switch(errCode) {
				case 101:
					errMsg = "网络错误";
					break;
				case 102:
					errMsg = "数据格式错误";
					break;
				case 103:
					errMsg = "网络连接超时";
				default:
					break;
				}

				Toast.makeText(ExerciseDetailActivity.this, "获得相关习题列表失败:" + errMsg, Toast.LENGTH_LONG).show();
			}
		}
	}


	/**
	 * Clears mExerciseList and rebuilds it from a JSON array. "userid" and "knowledges" are
	 * optional; every other key must be present or the method throws. The items built here can be
	 * opened by onItemClick as a new exercise screen, so they need the same fields initView reads.
	 */
	private void processExercisesData(String data) 
				throws Exception  {

		mExerciseList.clear();

		JSONArray array = new JSONArray(data);

		for (int i=0; i<array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);

			ExerciseInfo info = new ExerciseInfo();
			info.setId(obj.getLong("examid"));
			info.setPaperId(obj.getLong("paperid"));
			info.setPaperTitle(obj.getString("title"));

			if (obj.has("userid"))
				info.setUserId(obj.getLong("userid"));
			info.setQNum1(obj.getInt("qnum1"));
			info.setQNum2(obj.getInt("qnum2"));

			info.setContent(obj.getString("content"));
			info.setAnswer(obj.getString("answer"));
			info.setType(obj.getInt("type"));
			info.setViewCount(obj.getInt("viewnum"));
			info.setCreateTimestamp(obj.getLong("createdate"));

			if (obj.has("knowledges")) {
				JSONArray knowledges = obj.getJSONArray("knowledges");
				for (int j=0; j<knowledges.length(); j++) {
					long pointId = knowledges.getLong(j);
					info.addKnowledgePointId(pointId);
				}
			}
			mExerciseList.add(info);
		}
	}
	
	/**
	 * Loads the related videos after the explanations request finishes. It parses them into
	 * mVideoList and shows one generic toast for any error.
	 */
	class GetRelatedVideosAsynTask extends AsyncTask<Void, Void, String> {
			private int errCode = 0;

			@Override
			protected String doInBackground(Void... params) {
				DefaultHttpClient httpclient = null;
				try {
				    HttpParams parms = new BasicHttpParams();
				    parms.setParameter("charset", "UTF-8"); 
				    HttpConnectionParams.setConnectionTimeout(parms, 5000); // 连接超时5秒
				    HttpConnectionParams.setSoTimeout(parms, 30000); //传输超时30秒
				    httpclient = new DefaultHttpClient(parms);
					HttpPost httppost = new HttpPost("https://www.edu-service.example/api/column/relatedVideosByExam");
					httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());

					JSONObject json = new JSONObject();
					json.put("examid", mExercise.getId());

					List <NameValuePair> paramList = new ArrayList <NameValuePair>();
					paramList.add(new BasicNameValuePair("relatedVideosByExam", json.toString()));
					UrlEncodedFormEntity entity = new UrlEncodedFormEntity(paramList, HTTP.UTF_8);
					httppost.setEntity(entity);

					HttpResponse response = httpclient.execute(httppost);
					if (response.getStatusLine().getStatusCode()==200) {
				         return EntityUtils.toString(response.getEntity()).trim();   
				    }
					else 
						errCode = 101;	
		    	} catch (Exception e) {
		    		errCode = 103;
				} finally {
					if (httpclient != null) {
						httpclient.getConnectionManager().shutdown();
					}
				}

				return null;
			}

			@Override
			protected void onPostExecute(String result) {
			   bar.setVisibility(View.GONE);

				if (result != null) {
			        try {
						processVideosData(result);
						mVideoAdapter.notifyDataSetChanged();
			        } 
			        catch (Exception e) {
			        	errCode = 102;
			        }
				}

				// Error codes are set but not turned into separate messages here.
				if (errCode != 0) 
		        	Toast.makeText(ExerciseDetailActivity.this, "获得相关微课列表失败!", Toast.LENGTH_LONG).show();
			}
		}
	
	 /**
	  * Posts a single video id, taken from params[0], to the share endpoint. The response is
	  * ignored and failures are only printed.
	  */
	 class NotifyShareAsynTask extends AsyncTask<Long, Void, Void>
	 {
		@Override
		protected Void doInBackground(Long... params) {
			long videoId = params[0];
			
			DefaultHttpClient httpclient = null;
			try {
			    HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", "UTF-8");
				HttpConnectionParams.setConnectionTimeout(parms, 5000); // 连接超时5秒
				HttpConnectionParams.setSoTimeout(parms, 30000); //传输超时30秒
				httpclient = new DefaultHttpClient(parms);
				HttpPost httppost = new HttpPost("https://www.edu-service.example/api/user/shareVideo");
				httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
				
				JSONObject json = new JSONObject();
				json.put("videoid", videoId);
				
				List <NameValuePair> paramList = new ArrayList <NameValuePair>();
				paramList.add(new BasicNameValuePair("shareVideo", json.toString()));
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(paramList, HTTP.UTF_8);
				httppost.setEntity(entity);

				httpclient.execute(httppost);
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
		protected void onPostExecute(Void result) {
			
		}
	 }
	
	/**
	 * Holds the activity weakly, so a pending message from the render thread does not keep a
	 * finished activity in memory.
	 */
	private static class MyHandler extends Handler
	{
		WeakReference<ExerciseDetailActivity> mActivity;
		
		public MyHandler(ExerciseDetailActivity activity)
		{
			mActivity = new WeakReference<ExerciseDetailActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			ExerciseDetailActivity theActivity = mActivity.get();
			
			// Only code 257 is handled, and its obj must be the CharSequence built by showContent.
			if (msg.what == 257)
			{
				theActivity.mTvContent.setText((CharSequence)msg.obj);
			}
			
			super.handleMessage(msg);
		}
	}
}
