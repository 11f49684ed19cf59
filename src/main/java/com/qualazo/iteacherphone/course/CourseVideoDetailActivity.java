/*
 * Shows one course video, passed in through the "course" and "courseVideo" extras, and fills the
 * header views from it. On start it posts to the server for related videos, which are parsed into
 * one flat list with a title row before each non-empty group. The exercise tab loads lazily the
 * first time it is selected, using a second POST. The knowledge-map tab loads a local HTML page
 * into a WebView on selection and, once the page finishes, pushes point data into its JavaScript.
 * Each request runs in an AsyncTask that shows the shared overlay bar and hides it in
 * onPostExecute, while clicks open the player, comments, login, user info, exercise, knowledge
 * point or another copy of this screen.
 */
package com.qualazo.iteacherphone.course;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.qualazo.iteacherphone.LoginActivity;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.TabsActivity;
import com.qualazo.iteacherphone.UserInfoActivity;
import com.qualazo.iteacherphone.adapter.ExerciseListViewAdapter;
import com.qualazo.iteacherphone.adapter.SimpleCourseVideoListViewAdapter;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.manager.CatalogManager;
import com.qualazo.iteacherphone.manager.MapManager;
import com.qualazo.iteacherphone.model.bean.VideoInfo;
import com.qualazo.iteacherphone.model.bean.course.CourseInfo;
import com.qualazo.iteacherphone.model.bean.course.CourseVideoItem;
import com.qualazo.iteacherphone.model.bean.course.ExerciseInfo;
import com.qualazo.iteacherphone.utils.FormatUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 课程微课详情界面
 *
 */
public class CourseVideoDetailActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Item IDs for the options menu, counted up from Menu.FIRST; onOptionsItemSelected switches on
     * these values together with android.R.id.home.
     */
    private final static int MENUITEM_LIKE = Menu.FIRST;  // 点赞
    private final static int MENUITEM_COMMENT = Menu.FIRST + 1; // 评论
    private final static int MENUITEM_STATISTICS = Menu.FIRST + 4; // 学生学习统计

    /**
     * Application object used for login state, the session id sent as the JSESSIONID cookie on
     * every request, and the current user's info.
     */
    private BaseApplication myApp;

    private Toolbar toolbar;

    /**
     * Progress overlay shared by the requests and the web view: it is made visible before each
     * request or page load, and hidden in each task's onPostExecute or when WebView progress
     * reaches 100.
     */
    private RelativeLayout bar;

    /**
     * Set only in onPageFinished, so each time the map tab is selected before a page load
     * finishes, the WebView is set up again and the HTML requested again.
     */
    private boolean mMapHtmlLoaded = false;
    /**
     * Set to true when the exercise request starts rather than when it ends, so reselecting the
     * tab while the request runs does not start a second one; a failed request sets it back to
     * false so the next selection retries.
     */
    private boolean mExercisesLoaded = false;

    private ListView mLvExercises;
    private ListView mLvVideos;

    private ExerciseListViewAdapter mExerciseAdapter;
    private SimpleCourseVideoListViewAdapter mVideoAdapter;

    /**
     * Backing lists handed to the adapters in initView; processExercisesData and processData clear
     * and refill them on the UI thread, and notifyDataSetChanged follows each refill.
     */
    private List<ExerciseInfo> mExerciseList = new ArrayList<ExerciseInfo>();
    private List<CourseVideoItem> mVideoList = new ArrayList<CourseVideoItem>();

    private WebView mWvMap;

    private ImageView mIvThumb;
    private TextView tvLikeCount;
    private Button btnLike;
    private Button btnComment;

    /**
     * The video this screen shows; its VideoInfo fills the header, its sdbId is sent with both
     * related-data requests, and its knowledge point ids feed the map.
     */
    private CourseVideoItem mVideo;
    /**
     * Course the video belongs to; its id goes into both related-data requests, and its joined and
     * subscribed flags gate access to paid related videos in onItemClick.
     */
    private CourseInfo mCourseInfo;

    /**
     * Tag of the currently selected tab; it is written by the tab listener and set to the first
     * tab at the end of initTabHost.
     */
    private String selectedTabId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_video);

        myApp = (BaseApplication) getApplication();

        // Both parcelables must be present: if the intent carries no extras, getExtras returns
        // null and this line throws, and without "courseVideo", initView fails when it reads the
        // title.
        Bundle bundle = getIntent().getExtras();
        mCourseInfo = bundle.getParcelable("course");
        mVideo = bundle.getParcelable("courseVideo");

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("微课信息");
        setSupportActionBar(toolbar);
        // The Up arrow arrives in onOptionsItemSelected as android.R.id.home and finishes this
        // activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        //获取所有组件和注册事件
        initView();

        //用于获取视频信息
        bar.setVisibility(RelativeLayout.VISIBLE);
        // Related videos are fetched at once because the first tab shows them; the overlay shown
        // just above is hidden by this task's onPostExecute.
        GetRelatedVideosAsynTask getRelatedVideosAsynTask = new GetRelatedVideosAsynTask();
        getRelatedVideosAsynTask.execute();
    }


    /**
     * Must run after mVideo is read from the extras, since every header field comes from
     * mVideo.getVideoInfo(). The tab listener set up first uses bar and mWvMap, which are found
     * further down; it only runs on a later tab change.
     */
    private void initView() {
        //选项卡
        initTabHost();

        mWvMap = findViewById(R.id.wvMap);
        mLvExercises = findViewById(R.id.lvExercises);
        mLvVideos = findViewById(R.id.lvVideos);


        bar = findViewById(R.id.outframe);

        TextView tvVideoName = findViewById(R.id.tvVideoName);
        tvVideoName.setText(mVideo.getVideoInfo().getTitle());

        TextView tvTopicName = findViewById(R.id.tvTopicName);
        // The topic label is looked up from the video's catalog code through CatalogManager rather
        // than taken from the video itself.
        String topicName = CatalogManager.getInstance(this).getNameByCode(mVideo.getVideoInfo().getCatalogCode());
        tvTopicName.setText(topicName);

        TextView tvVideoDescr = findViewById(R.id.tvVideoDescr);
        tvVideoDescr.setText(mVideo.getVideoInfo().getDescription());

        TextView tvCreator = findViewById(R.id.tvCreator);
        tvCreator.setText("作者：" + mVideo.getVideoInfo().getUserNickname());

        tvLikeCount = findViewById(R.id.tvLikeCount);
        tvLikeCount.setText(String.valueOf(mVideo.getVideoInfo().getLikeCount()));

        TextView tvPlayCount = findViewById(R.id.tvPlayCount);
        tvPlayCount.setText("播放次数：" + String.valueOf(mVideo.getVideoInfo().getPlayCount()));

        TextView tvDuration = findViewById(R.id.tvDuration);
        // The raw duration value is formatted by FormatUtils.formatTimeDuration for display.
        String duration = FormatUtils.formatTimeDuration(mVideo.getVideoInfo().getDuration());
        tvDuration.setText(duration);

        long timestamp = mVideo.getVideoInfo().getCreateTime();
        // Creation time is stored as a timestamp and shown with the pattern yyyy-MM-dd HH:mm.
        String createTime = FormatUtils.timestampToString(timestamp, "yyyy-MM-dd HH:mm");
        TextView tvCreateTime = findViewById(R.id.tvCreateTime);
        tvCreateTime.setText(createTime);

        ImageView ivCreatorHead = findViewById(R.id.ivCreatorHead);

        // Avatar options: the default head image is used while loading, for an empty URI and on
        // failure; images are cached in memory only and drawn with corner radius 5 in RGB_565.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.default_user_head)          // 设置图片下载期间显示的图片
                .showImageForEmptyUri(R.drawable.default_user_head)  // 设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.drawable.default_user_head)       // 设置图片加载或解码过程中发生错误显示的图片
                .cacheInMemory(true)                        // 设置下载的图片是否缓存在内存中
                .cacheOnDisc(false)                         // 设置下载的图片是否缓存在SD卡中
                .displayer(new RoundedBitmapDisplayer(5))  // 设置成圆角图片
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        //展示图片
        TabsActivity.imageLoader.displayImage(mVideo.getVideoInfo().getUserHead(), ivCreatorHead, options);
        // Avatar taps reach onClick, which opens the author's profile or shows a toast when the
        // author is the logged-in user.
        ivCreatorHead.setOnClickListener(this);

        mIvThumb = findViewById(R.id.ivThumb);
        // Thumbnail options match the avatar ones except that images are also cached on disc.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.default_user_head)          // 设置图片下载期间显示的图片
                .showImageForEmptyUri(R.drawable.default_user_head)  // 设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.drawable.default_user_head)       // 设置图片加载或解码过程中发生错误显示的图片
                .cacheInMemory(true)                        // 设置下载的图片是否缓存在内存中
                .cacheOnDisc(true)                         // 设置下载的图片是否缓存在SD卡中
                .displayer(new RoundedBitmapDisplayer(5))  // 设置成圆角图片
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        //展示图片
        if (mVideo.getVideoInfo().getBigThumbUrl() != null && !mVideo.getVideoInfo().getBigThumbUrl().equals("")) {
            // The big thumbnail is preferred when its URL is non-null and non-empty; otherwise the
            // small thumbnail URL is used.
            TabsActivity.imageLoader.displayImage(mVideo.getVideoInfo().getBigThumbUrl(), mIvThumb, options);
        } else {
            TabsActivity.imageLoader.displayImage(mVideo.getVideoInfo().getThumbUrl(), mIvThumb, options);
        }

        //点赞
        btnLike = findViewById(R.id.btnLike);
        // Like and comment buttons both route through onClick to clickLike and clickComment.
        btnLike.setOnClickListener(this);

        //评论
        btnComment = findViewById(R.id.btnComment);
        btnComment.setOnClickListener(this);

        // Both lists use this activity as their item listener; onItemClick tells them apart by the
        // parent view's id.
        mVideoAdapter = new SimpleCourseVideoListViewAdapter(this, mVideoList);
        mLvVideos.setAdapter(mVideoAdapter);
        mLvVideos.setOnItemClickListener(this);

        mExerciseAdapter = new ExerciseListViewAdapter(this, mExerciseList);
        mLvExercises.setAdapter(mExerciseAdapter);
        mLvExercises.setOnItemClickListener(this);
    }


    /**
     * 处理获取视频信息得到的JSON串
     *
     * @param data
     * @throws Exception
     */
    private void processData(String data) throws Exception {
        // The list is cleared before parsing, so if the JSON is invalid, the list ends up empty or
        // holds the rows added before the failure. Groups are appended in the fixed order related,
        // base, advanced, and missing keys are skipped. Example: two related items, an empty base
        // array and one advanced item give five rows: header, two videos, header, one video.
        mVideoList.clear();
        JSONObject json = new JSONObject(data);

        // 处理关联微课
        if (json.has("related")) {
            JSONArray array = json.getJSONArray("related");
            processVideoData(0, array);
        }

        // 处理上游知识相关微课
        if (json.has("base")) {
            JSONArray array = json.getJSONArray("base");
            processVideoData(1, array);
        }

        // 处理扩展知识相关微课
        if (json.has("advanced")) {
            JSONArray array = json.getJSONArray("advanced");
            processVideoData(2, array);
        }
    }


    /**
     * 处理视频列表JSON串
     *
     * @param array
     * @throws Exception
     */
    private void processVideoData(int type, JSONArray array) throws Exception {
        // The type value picks the header title: 0 related, 1 base, 2 advanced. An empty array
        // returns before any header is added, so no group shows a title without items.
        int length = array.length();
        if (length < 1) return;
        VideoInfo info = new VideoInfo();
        // Header rows carry sdbId 0, which onItemClick uses to tell them from real videos and
        // answer with a toast instead of opening a screen.
        info.setSdbId((long) 0);
        if (type == 0) info.setTitle("关联微课");
        else if (type == 1) info.setTitle("上游知识相关微课");
        else if (type == 2) info.setTitle("扩展知识相关微课");
        CourseVideoItem item = new CourseVideoItem(info);
        mVideoList.add(item);
        for (int i = 0; i < length; i++) {
            JSONObject obj = array.getJSONObject(i);
            info = new VideoInfo();
            // The keys read with getLong, getString or getInt here are required: a missing one
            // throws JSONException, which aborts the whole parse, while rows already added stay in
            // the list. commentNum is the only optional field before the sort key.
            info.setSdbId(obj.getLong("videoid"));
            info.setTitle(obj.getString("title"));
            info.setCatalogCode(obj.getString("catalog"));
            info.setDescription(obj.getString("descr"));
            info.setThumbUrl(obj.getString("thumburl"));
            info.setRemoteUrl(obj.getString("playurl"));
            info.setDuration(obj.getLong("duration"));
            info.setFilesize(obj.getLong("filesize"));
            info.setPlayCount(obj.getInt("views"));
            if (obj.has("commentNum"))
                info.setCommentCount(obj.getInt("commentNum"));
            info.setLikeCount(obj.getInt("likes"));
            // Every parsed video is marked private and uploaded no matter what the JSON holds.
            info.setIsPrivate(true);
            info.setCreateTime(obj.getLong("createdate"));
            info.setIsUpload(true);
            info.setUserId(obj.getLong("userid"));
            info.setUserHead(obj.getString("head"));
            info.setNickname(obj.getString("nickname"));

            item = new CourseVideoItem(info);
            // Without a sort key, the fallback is the current list size, which counts headers and
            // earlier videos. Example: the first video of the first group gets 1, because its
            // header is already in the list.
            if (obj.has("sort"))
                item.setSort(obj.getInt("sort"));
            else
                item.setSort(mVideoList.size());
            item.setViewDur(obj.getLong("viewdur"));
            // Only the value 1 marks a video free; any other value marks it paid, which
            // onItemClick checks before opening it.
            if (obj.getInt("isfree") == 1)
                item.setIsFree(true);
            else
                item.setIsFree(false);

            // The optional knowledge point ids travel with the item; when it is opened in a new
            // copy of this screen, they feed that screen's map.
            if (obj.has("knowledges")) {
                JSONArray knowledges = obj.getJSONArray("knowledges");
                for (int j = 0; j < knowledges.length(); j++) {
                    long pointId = knowledges.getLong(j);
                    item.addKnowledgePointId(pointId);
                }
            }
            mVideoList.add(item);
        }
    }


    /**
     * 加载知识地图数据
     */
    private void loadMapData() {
        // Copies the boxed id list into a long array for MapManager.buildByPointArray; a video
        // with no points gives an empty array. Called from onPageFinished, so the page's script is
        // loaded before loadData is called.
        int len = mVideo.getKnowledgePointIdList().size();
        long[] idArray = new long[len];
        for (int i = 0; i < len; i++) {
            idArray[i] = mVideo.getKnowledgePointIdList().get(i);
        }
        JSONObject json = MapManager.getInstance().buildByPointArray(idArray);
        // 以转义后的JS字符串字面量传入，避免数据中的引号破坏脚本
        String call = "javascript:loadData(" + JSONObject.quote(json.toString()) + ");";
        mWvMap.loadUrl(call);
    }


    /**
     * 初始化选项卡
     */
    private void initTabHost() {
        // setup() is required before addTab when the TabHost is found by id instead of being
        // hosted by a TabActivity.
        TabHost tabHost = findViewById(android.R.id.tabhost);
        tabHost.setup();

        TabHost.TabSpec spec;    // Reusable TabSpec for each tab
        View v;

        // 第一个Tab标签----关联视频信息
        spec = tabHost.newTabSpec("tabVideos");
        // Each indicator is inflated from the same layout; its text view is kept in a final local
        // so the change listener can recolour all three labels.
        v = LayoutInflater.from(this).inflate(R.layout.tab_indicator_kp, null);
        ((ImageView) v.findViewById(R.id.icon)).setImageResource(R.drawable.tabinfo_videos);
        final TextView videoText = v.findViewById(R.id.textView1);
        videoText.setText("更多微课");
        // The first tab starts in the highlight colour because it is selected by default; the
        // other two labels start white.
        videoText.setTextColor(0xFFCE3B4D);
        spec.setIndicator(v);
        spec.setContent(R.id.tabVideos);
        tabHost.addTab(spec);

        // 第二个Tab标签----关联习题信息
        spec = tabHost.newTabSpec("tabExercises");
        v = LayoutInflater.from(this).inflate(R.layout.tab_indicator_kp, null);
        ((ImageView) v.findViewById(R.id.icon)).setImageResource(R.drawable.tabinfo_tests);
        final TextView testText = v.findViewById(R.id.textView1);
        testText.setText("习题");
        testText.setTextColor(Color.WHITE);
        spec.setIndicator(v);
        spec.setContent(R.id.tabExercises);
        tabHost.addTab(spec);

        // 第三个Tab标签----知识地图信息
        spec = tabHost.newTabSpec("tabKnowledgePoints");
        v = LayoutInflater.from(this).inflate(R.layout.tab_indicator_kp, null);
        ((ImageView) v.findViewById(R.id.icon)).setImageResource(R.drawable.tabinfo_knowledge_points);
        final TextView kpText = v.findViewById(R.id.textView1);
        kpText.setText("知识地图");
        kpText.setTextColor(Color.WHITE);
        spec.setIndicator(v);
        spec.setContent(R.id.tabKnowledgePoints);
        tabHost.addTab(spec);

        tabHost.getTabWidget().setStripEnabled(false);

        // On each change, the selected label is highlighted and the other two are set to white;
        // the exercise and map tabs also start their one-time loads here.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
                selectedTabId = tabId;
                if (selectedTabId.equals("tabVideos")) {
                    videoText.setTextColor(0xFFCE3B4D);
                    kpText.setTextColor(Color.WHITE);
                    testText.setTextColor(Color.WHITE);
                } else if (selectedTabId.equals("tabExercises")) {
                    videoText.setTextColor(Color.WHITE);
                    kpText.setTextColor(Color.WHITE);
                    testText.setTextColor(0xFFCE3B4D);
                    // The flag is set before the task starts, so selecting the tab again before
                    // the reply arrives does not start a second request.
                    if (!mExercisesLoaded) {
                        bar.setVisibility(RelativeLayout.VISIBLE);
                        mExercisesLoaded = true;
                        GetRelatedExercisesAsynTask getRelatedExercisesAsynTask = new GetRelatedExercisesAsynTask();
                        getRelatedExercisesAsynTask.execute();
                    }
                } else if (selectedTabId.equals("tabKnowledgePoints")) {
                    videoText.setTextColor(Color.WHITE);
                    kpText.setTextColor(0xFFCE3B4D);
                    testText.setTextColor(Color.WHITE);
                    // Until onPageFinished sets the flag, each selection of this tab runs
                    // initWebView again and reloads the bundled HTML page.
                    if (!mMapHtmlLoaded) {
                        initWebView();
                        String url = "file:///android_asset/knowledgemap.html";

                        mWvMap.loadUrl(url);
                    }
                }
            }

        });
        // Set by hand because the listener is only registered after the tabs are added and does
        // not run for the default tab.
        selectedTabId = "tabVideos";
    }


    /**
     * JavaScript must be enabled both for the loadData call made after the page loads and for the
     * js2java bridge that reports node clicks.
     */
    private void initWebView() {
        mWvMap.setVerticalScrollbarOverlay(true);
        mWvMap.getSettings().setJavaScriptEnabled(true);

        mWvMap.getSettings().setAllowFileAccess(true);
        mWvMap.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        mWvMap.getSettings().setSavePassword(false);
        // Cached content is used whenever it exists, even if stale, and the network is used only
        // when nothing is cached.
        mWvMap.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        mWvMap.getSettings().setDomStorageEnabled(true);
        mWvMap.getSettings().setAppCacheEnabled(true);

        mWvMap.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link is loaded inside this same WebView instead of being handed to another
                // app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs after every finished page load, including pages reached by following links,
                // and pushes the map data each time.
                mMapHtmlLoaded = true;
                loadMapData();
            }

        });

        mWvMap.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // The overlay is made visible on every progress report and hidden once progress
                // reaches 100.
                bar.setVisibility(RelativeLayout.VISIBLE);
                if (progress == 100) {
                    bar.setVisibility(RelativeLayout.GONE);
                }
            }
        });

        // Exposes this activity to page scripts under the name js2java; on API 17 and later, only
        // methods annotated with @JavascriptInterface, here onNodeClick, can be called.
        mWvMap.addJavascriptInterface(this, "js2java");
    }


    private long prevStamp = 0;

    /**
     * 此方法供webview内的js在页面中调用
     *
     * @param nodeName
     */
    @JavascriptInterface
    public void onNodeClick(long nodeId, String nodeName) {
        // Called on the WebView's bridge thread, not the UI thread, so the new activity is started
        // through runOnUiThread. A call within 2000 ms of the previous call is ignored. Example:
        // calls at 0 and 1500 ms open one screen; a call at 3600 ms is 2100 ms after the last, so
        // it opens another.
        long nowStamp = System.currentTimeMillis();
        if ((System.currentTimeMillis() - prevStamp) > 2000) {
            final long pointId = nodeId;
            final String pointName = nodeName;
            this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Intent i = new Intent(CourseVideoDetailActivity.this, KnowledgePointActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("course", mCourseInfo);
                    bundle.putLong("knowledgePointId", pointId);
                    bundle.putString("knowledgePointName", pointName);
                    i.putExtras(bundle);
                    startActivity(i);
                }

            });
        }
        prevStamp = nowStamp;
    }


    /**
     * Takes a View so it has the signature android:onClick handlers need; the view is not read.
     * The player gets the whole course video item and only the course id.
     */
    public void clickPlay(View v) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("video", mVideo);
        bundle.putLong("courseId", mCourseInfo.getCourseId());
        Intent intent = new Intent(this, CourseVideoPlayerActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }


    /**
     * The menu calls this with null, which is fine because the view is not read.
     */
    public void clickComment(View v) {
        Intent intent = new Intent(this, CourseVideoCommentsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("course", mCourseInfo);
        bundle.putParcelable("videoInfo", mVideo.getVideoInfo());
        intent.putExtras(bundle);
        startActivity(intent);
    }


    /**
     * A logged-out user is sent to login and no request is made. A logged-in user with a video
     * whose sdbId is 0 gets no request and no message. Otherwise the overlay is shown, and
     * LikeAsynTask hides it.
     */
    public void clickLike(View v) {
        if (myApp.getIsLoggedin()) {
            if (mVideo.getVideoInfo().getSdbId() != 0) {
                bar.setVisibility(RelativeLayout.VISIBLE);
                LikeAsynTask likeAsynTask = new LikeAsynTask();
                likeAsynTask.execute(mVideo.getVideoInfo().getSdbId());
            }
        } else {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Only the like and comment items are added; both reach the same handlers as the on-screen
        // buttons.
        MenuItem mnuLike = menu.add(Menu.NONE, MENUITEM_LIKE, Menu.NONE, "点赞");
        mnuLike.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        MenuItem mnuComment = menu.add(Menu.NONE, MENUITEM_COMMENT, Menu.NONE, "评论");
        mnuComment.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each case acts and then falls through to the superclass, whose result is returned.
        switch (item.getItemId()) {
            case MENUITEM_LIKE:
                clickLike(null);
                break;
            case MENUITEM_COMMENT:
                clickComment(null);
                break;
            case MENUITEM_STATISTICS:

                break;
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @SuppressWarnings("deprecation")
    private boolean isOnForeground() {
        // Reports whether the top activity of the most recent task is this class; getRunningTasks
        // is deprecated, and on newer platforms it only reports the caller's own tasks.
        ActivityManager activeManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasksInfo = activeManager.getRunningTasks(1);
        if (tasksInfo.size() > 0) {
            String className = CourseVideoDetailActivity.class.getName();
            if (tasksInfo.get(0).topActivity.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }


    /**
     * 处理activity配置变化
     *
     * @param newConfig
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only called when the manifest declares these configuration changes as handled. The
        // current orientation from the resources is compared with the new one, only to log the
        // change; the keyboard checks do nothing.
        super.onConfigurationChanged(newConfig);
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {    // 横屏
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {    // 横屏转竖屏
                Log.d("VideoDetailActivity", "横屏转竖屏");
            }
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                Log.d("VideoDetailActivity", "竖屏转横屏");
            }
        }

        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            // 有键盘
        } else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
            // 无键盘
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The access check runs before the header check. Logged in: a video is blocked only when
        // the course is neither joined nor subscribed and the video is not free. Logged out: every
        // paid video is blocked with a prompt to log in. Free videos always pass.
        if (parent.getId() == mLvVideos.getId()) {
            CourseVideoItem item = mVideoList.get(position);
            if (myApp.getIsLoggedin()) {
                if (!mCourseInfo.getJoined() && !mCourseInfo.getSubscribed() && !item.getIsFree()) {
                    Toast toast = Toast.makeText(this, "亲，您尚未订阅本课程哦?! ", Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }
            } else if (!item.getIsFree()) {
                Toast toast = Toast.makeText(this, "亲， 如果您已订阅，请登录后观看。", Toast.LENGTH_SHORT);
                toast.show();
                return;
            }
            if (item.getVideoInfo().getSdbId() != 0) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("course", mCourseInfo);
                bundle.putParcelable("courseVideo", item);

                // Opens another copy of this same activity for the related video, stacked on top
                // of this one.
                Intent intent2Video = new Intent(this, CourseVideoDetailActivity.class);
                intent2Video.putExtras(bundle);
                startActivity(intent2Video);
            } else {
                Toast toast = Toast.makeText(this, "亲，点了这里也没用啊?! ", Toast.LENGTH_SHORT);
                toast.show();
            }
        } else if (parent.getId() == mLvExercises.getId()) {
            // Exercise rows have no access gate; any row opens the exercise detail with the
            // course.
            ExerciseInfo item = mExerciseList.get(position);
            Bundle bundle = new Bundle();
            bundle.putParcelable("course", mCourseInfo);
            bundle.putParcelable("exercise", item);

            Intent intent2Exercise = new Intent(this, ExerciseDetailActivity.class);
            intent2Exercise.putExtras(bundle);
            startActivity(intent2Exercise);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ivCreatorHead) {
            // A logged-out user always goes to the author profile; a logged-in user viewing their
            // own video gets a toast instead.
            if (myApp.getIsLoggedin() && myApp.getUserInfo().getUserId() == mVideo.getVideoInfo().getUserId()) {
                Toast toast = Toast.makeText(CourseVideoDetailActivity.this, "亲，那是你自己哦!", Toast.LENGTH_SHORT);
                toast.show();
            } else {
                Bundle bundle = new Bundle();
                // The profile screen receives type 0 and the author's user id.
                bundle.putInt("type", 0);
                bundle.putLong("userId", mVideo.getVideoInfo().getUserId());
                Intent intent = new Intent(this, UserInfoActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        } else if (v.getId() == R.id.btnLike) {
            clickLike(v);
        } else if (v.getId() == R.id.btnComment) {
            clickComment(v);
        }
    }


    /**
     * The reply is a top-level JSON array. The list is cleared first, every key is required except
     * userid and knowledges, and a missing required key throws and stops the parse, leaving
     * earlier rows in the list.
     */
    private void processExercisesData(String data) throws Exception {
        mExerciseList.clear();
        JSONArray array = new JSONArray(data);
        for (int i = 0; i < array.length(); i++) {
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
                for (int j = 0; j < knowledges.length(); j++) {
                    long pointId = knowledges.getLong(j);
                    info.addKnowledgePointId(pointId);
                }
            }

            mExerciseList.add(info);
        }
    }


    /**
     * 获得微课所属专辑的相关习题列表
     *
     */
    class GetRelatedExercisesAsynTask extends AsyncTask<Void, Void, String> {
        /**
         * Other codes used: 103 when the request throws, and 102, set in onPostExecute, when the
         * reply cannot be parsed.
         */
        private int errCode = 0;//err状态错误码,此处为0表示正常,101网络错误

        @Override
        protected String doInBackground(Void... args) {
            String result = null;
            DefaultHttpClient httpclient = null;
            try {
                //获取参数
                HttpParams params = new BasicHttpParams();
                params.setParameter("charset", "UTF-8");
                // Connecting may take up to 5 seconds, and waiting for data up to 30 seconds.
                HttpConnectionParams.setConnectionTimeout(params, 5000);
                HttpConnectionParams.setSoTimeout(params, 30000);
                httpclient = new DefaultHttpClient(params);
                //获取习题内容
                HttpPost httppost = new HttpPost("https://api-host.example/api/column/relatedExamsByVideo");
                //加入对应的JSESSIONID=..
                httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
                //参数
                JSONObject json = new JSONObject();
                // The request body is a single form field named relatedExamsByVideo whose value is
                // JSON text holding the course id and the video id.
                json.put("columnid", mCourseInfo.getCourseId());
                json.put("videoid", mVideo.getVideoInfo().getSdbId());
                List<NameValuePair> paramList = new ArrayList<NameValuePair>();
                paramList.add(new BasicNameValuePair("relatedExamsByVideo", json.toString()));
                httppost.setEntity(new UrlEncodedFormEntity(paramList, HTTP.UTF_8));
                HttpResponse httpResponse = httpclient.execute(httppost);
                //1.状态码
                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    // The trimmed body is returned; on a non-200 status or any exception, the
                    // result stays null.
                    result = EntityUtils.toString(httpResponse.getEntity()).trim();
                } else {
                    errCode = 101;
                }
            } catch (Exception e) {
                errCode = 103;
            } finally {
                // The connection manager is shut down on every path, since each request builds its
                // own client.
                if (httpclient != null) httpclient.getConnectionManager().shutdown();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread. The adapter is notified even when parsing fails, because the
            // list may already be cleared or partly refilled.
            bar.setVisibility(RelativeLayout.GONE);
            if (result != null) {
                try {
                    processExercisesData(result);
                    mExerciseAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    mExerciseAdapter.notifyDataSetChanged();
                    errCode = 102;
                }
            }
            if (errCode != 0) {
                // Clearing the flag lets the next selection of the exercise tab retry the request.
                mExercisesLoaded = false;
                Toast toast = Toast.makeText(CourseVideoDetailActivity.this, "获得相关习题列表失败!", Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }


    /**
     * 获得微课所属专辑的相关微课列表（调用服务器端服务）
     *
     */
    class GetRelatedVideosAsynTask extends AsyncTask<Void, Void, String> {
        /**
         * Same request pattern as the exercise task, with the form field relatedVideos; a failure
         * only shows a toast, and no retry is scheduled.
         */
        private int errCode = 0;//err状态错误码,此处为0表示正常,101网络错误

        @Override
        protected String doInBackground(Void... args) {
            String result = null;
            DefaultHttpClient httpclient = null;
            try {
                //获取参数
                HttpParams params = new BasicHttpParams();
                // Timeouts match the exercise request: 5 seconds to connect and 30 seconds to
                // read.
                params.setParameter("charset", "UTF-8");
                HttpConnectionParams.setConnectionTimeout(params, 5000);
                HttpConnectionParams.setSoTimeout(params, 30000);
                httpclient = new DefaultHttpClient(params);
                //获取相关微课
                HttpPost httppost = new HttpPost("https://api-host.example/api/column/relatedVideos");
                //加入对应的JSESSIONID=..
                httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
                //参数
                JSONObject json = new JSONObject();
                json.put("columnid", mCourseInfo.getCourseId());
                json.put("videoid", mVideo.getVideoInfo().getSdbId());
                List<NameValuePair> paramList = new ArrayList<NameValuePair>();
                paramList.add(new BasicNameValuePair("relatedVideos", json.toString()));
                httppost.setEntity(new UrlEncodedFormEntity(paramList, HTTP.UTF_8));
                HttpResponse httpResponse = httpclient.execute(httppost);
                //1.状态码
                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    // The trimmed body goes to onPostExecute; on failure, the result is null and
                    // the error code is already set.
                    result = EntityUtils.toString(httpResponse.getEntity()).trim();
                } else {
                    errCode = 101;
                }
            } catch (Exception e) {
                errCode = 103;
            } finally {
                if (httpclient != null) httpclient.getConnectionManager().shutdown();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // Hides the overlay shown in onCreate before parsing; the adapter is refreshed on both
            // success and parse failure.
            bar.setVisibility(RelativeLayout.GONE);
            if (result != null) {
                try {
                    processData(result);
                    mVideoAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    mVideoAdapter.notifyDataSetChanged();
                    errCode = 102;
                }
            }
            if (errCode != 0) {
                Toast toast = Toast.makeText(CourseVideoDetailActivity.this, "获得相关微课列表失败!", Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }


    /**
     * 点赞
     *
     */
    class LikeAsynTask extends AsyncTask<Long, Void, Void> {
        /**
         * Codes 1 to 3 come from the server's err field in a 200 reply; 103 covers other
         * exceptions, such as timeouts.
         */
        private int errCode = 0;//err状态错误码,此处为0表示正常,101网络错误,102数据格式错误


        @Override
        protected Void doInBackground(Long... args) {
            // The video id comes from clickLike, which only starts this task when the id is not 0.
            Long videoId = args[0];

            DefaultHttpClient httpclient = null;
            try {
                HttpParams params = new BasicHttpParams();
                params.setParameter("charset", "UTF-8");
                HttpConnectionParams.setConnectionTimeout(params, 5000);
                HttpConnectionParams.setSoTimeout(params, 30000);
                httpclient = new DefaultHttpClient(params);
                HttpPost httppost = new HttpPost("https://api-host.example/api/user/followAndLike");
                httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
                //参数
                JSONObject json = new JSONObject();
                // The body is one form field, followAndLike, holding JSON with a type value of 1
                // and the video id.
                json.put("type", 1);
                json.put("id", videoId);
                List<NameValuePair> params1 = new ArrayList<NameValuePair>();
                params1.add(new BasicNameValuePair("followAndLike", json.toString()));
                httppost.setEntity(new UrlEncodedFormEntity(params1, HTTP.UTF_8));
                HttpResponse response = httpclient.execute(httppost);
                String strResult = null;
                //1.状态码  receive
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    strResult = EntityUtils.toString(response.getEntity()).trim();
                    JSONObject jo = new JSONObject(strResult);
                    // A reply without an err key, or one that is not JSON, throws JSONException
                    // and becomes code 102.
                    errCode = jo.getInt("err");
                } else {
                    errCode = 101;
                }
            } catch (JSONException e) {
                errCode = 102;
            } catch (Exception e) {
                errCode = 103;
            } finally {
                if (httpclient != null) httpclient.getConnectionManager().shutdown();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            bar.setVisibility(RelativeLayout.GONE);
            if (errCode == 0) {
                Toast toast = Toast.makeText(CourseVideoDetailActivity.this, "点赞成功!", Toast.LENGTH_LONG);
                toast.show();
                // On success, the count is raised by one locally, not read back from the server;
                // only mVideo's copy and the label change.
                mVideo.getVideoInfo().setLikeCount(mVideo.getVideoInfo().getLikeCount() + 1);
                tvLikeCount.setText(String.valueOf(mVideo.getVideoInfo().getLikeCount()));
            } else {
                String errMsg = "未知错误";
                // Any code not listed here keeps the default unknown-error message.
                switch (errCode) {
                    case 1:
                        errMsg = "您尚未登录，请登录后重试!";
                        break;
                    case 2:
                        errMsg = "对象（视频、用户）不存在!";
                        break;
                    case 3:
                        errMsg = "您自己的作品，就不要王婆卖瓜了吧! :)";
                        break;
                    case 101:
                        errMsg = "网络错误";
                        break;
                    case 102:
                        errMsg = "数据格式错误";
                        break;
                    case 103:
                        errMsg = "网络连接超时";
                        break;
                }
                Toast toast = Toast.makeText(CourseVideoDetailActivity.this, errMsg, Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

}
