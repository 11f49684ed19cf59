/*
 * Hosts the app's main four-tab screen and coordinates its startup and session work. onCreate
 * starts MainService and the splash activity, builds the tabs and toolbar, and may look up the
 * user's city, check for an update, prompt for an email address and schedule a notification count.
 * Login state drives most paths: the session id is copied into WebView cookies, and a missing city
 * is filled by a location fix, a reverse geocode and an upload in EditUserCityAsynTask. Network,
 * login and notification-count events come back through the OnSystemEventListener callbacks, and
 * LoginAsynTask retries a login with stored credentials when the network returns. onDestroy
 * releases the timer, location listener, geocoder, service, setup file and cookies.
 */
package com.qualazo.iteacherphone;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.Toast;

import com.baidu.autoupdatesdk.AppUpdateInfo;
import com.baidu.autoupdatesdk.AppUpdateInfoForInstall;
import com.baidu.autoupdatesdk.BDAutoUpdateSDK;
import com.baidu.autoupdatesdk.CPCheckUpdateCallback;
import com.baidu.autoupdatesdk.CPUpdateDownloadCallback;
import com.baidu.autoupdatesdk.UICheckUpdateCallback;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mobstat.StatService;
import com.qualazo.ffmpeg.FFmpegJNI;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.common.Constants;
import com.qualazo.iteacherphone.common.NetworkDetector;
import com.qualazo.iteacherphone.db.RecordVideoService;
import com.qualazo.iteacherphone.interfaces.OnSystemEventListener;
import com.qualazo.iteacherphone.manager.MapManager;
import com.qualazo.iteacherphone.manager.SystemEventManager;
import com.qualazo.iteacherphone.model.bean.UserInfo;
import com.qualazo.iteacherphone.service.MainService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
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

public class TabsActivity extends AppCompatActivity implements OnSystemEventListener, LocationListener, OnGetGeoCoderResultListener {
	/**
	 * Request code that pairs the splash launch in onCreate with the check in onActivityResult.
	 * Both places must use the same value.
	 */
	private static final int REQUEST_CODE_WELCOME = 7001;
	/**
	 * Static loader shared across the app. onCreate initialises it with the default configuration
	 * before any image can load.
	 */
	public static ImageLoader imageLoader = ImageLoader.getInstance();
	private BaseApplication myApp;
	private CookieSyncManager syncManager;
	/**
	 * One timer for the delayed notification-count broadcasts. Being final, it cannot be replaced
	 * once cancelled in onDestroy or in the task scheduled by onActivityResult.
	 */
	private final Timer timer = new Timer();
	private TimerTask task;
	/**
	 * Tag of the visible tab. It starts as "tabHome" in initView, the tab listener updates it, and
	 * onKeyDown reads it.
	 */
	private String selectedTabId;
	private Toolbar toolbar;
	private MenuItem mnuSearch;
	private MenuItem mnuRefresh;
	private MenuItem mnuCatalog;
	/**
	 * Item ids for the three toolbar actions added in onCreateOptionsMenu. Each must be distinct
	 * so a selection can tell them apart.
	 */
	public static final int MENUITEM_ID_RECOMMEND_SEARCH = 0x01;
	public static final int MENUITEM_ID_RECOMMEND_CATALOG = 0x02;
	public static final int MENUITEM_ID_RECOMMEND_REFRESH = 0x03;
	private ImageView mIvReddot;
	private LocationManager locationManager;
	private String provider;
	private Handler mMainHandler;
	/**
	 * True while this activity is registered with the LocationManager. onLoginStateChanged checks
	 * it so that one listener is never registered twice.
	 */
	private boolean bLocationRequestRegisted;
	private GeoCoder mSearch = null;
	/**
	 * City name from the last successful reverse geocode. It is null until one succeeds.
	 */
	private String mCityName;

	/**
	 * Set when the activity object is built, so the first back press is measured from creation. A
	 * press less than 3000 ms after creation finishes the activity at once.
	 */
	private long prevBackTimestamp = System.currentTimeMillis();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Steps run in a fixed order. Directories come first, then the service and splash, then
		// the geocoder, which the location code below uses. The layout is set before any view
		// lookup, and initView runs before the extras block that shows or hides the red dot.
		super.onCreate(savedInstanceState);

		// 确保目录存在
		initFilePath();

		// 启动主服务
		Intent intent = new Intent(this, MainService.class);
		// The service keeps running until onDestroy stops it.
		startService(intent);

		// 显示欢迎页面
		Intent welcomeIntent = new Intent(this, SplanshActivity.class);
		// onCreate does not wait for the splash. Its login result arrives later in
		// onActivityResult.
		startActivityForResult(welcomeIntent, REQUEST_CODE_WELCOME);

		// 启动地理编码搜索单元
		mSearch = GeoCoder.newInstance();
		// Reverse-geocode results come back to onGetReverseGeoCodeResult on this activity.
		mSearch.setOnGetGeoCodeResultListener(this);

        FFmpegJNI.nativeInit();
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
        myApp = (BaseApplication) getApplication();

		if (syncManager == null) {
			syncManager = CookieSyncManager.createInstance(getApplicationContext());
		}

		// 注册数据库服务
		RecordVideoService rsvSvc = new RecordVideoService(this);
		rsvSvc.doNothing();

		// Must precede findViewById for the toolbar and for the views in initView, which would
		// otherwise return null.
		setContentView(R.layout.activity_tabs);

		// 设置工具栏
        toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("首页");
        setSupportActionBar(toolbar);

        // 从资源文件初始化页面控件
        initView();

		// =============================
		// 初始化位置服务
		// =============================
		mCityName = null;
		String serviceName = Context.LOCATION_SERVICE;
		locationManager = (LocationManager)this.getSystemService(serviceName);
		// Only the network provider is used, which is why coarse location permission is the one
		// checked below.
		provider = LocationManager.NETWORK_PROVIDER;
		bLocationRequestRegisted = false;

		// 如果该用户尚未设置所在城市，并且处于已登录状态，则启动地址采集代码
		if (myApp.getIsLoggedin()) {
			// A city that is null, empty or "未知" counts as unset. The lookup runs only then, and
			// only with coarse location granted. Without the permission, no location is requested.
			String tmpCity = myApp.getUserInfo().getCity();
			if ((tmpCity == null || tmpCity.equals("") || tmpCity.equals("未知"))
					&& ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				// A cached fix is geocoded at once. With none, updates are requested at most every
				// 1000 ms or 50 m, and onLocationChanged takes the first one.
				Location location = locationManager.getLastKnownLocation(provider);
				if (location == null) {
					// 设置程序要求当前处于打开状态的位置监听。
					locationManager.requestLocationUpdates(provider, 1000, 50, this);
					bLocationRequestRegisted = true;
				} else {
					// 构建查找地址的数据对象
					LatLng ptCenter = new LatLng(location.getLatitude(), location.getLongitude());
					// 反Geo查询地址
					mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(ptCenter));
				}
			}
		}

		// =============================
		// 检测 APP 升级
		// =============================
		if (NetworkDetector.detect(this)) {
			// The check is skipped when no network is detected. Its answer arrives in
			// MyCPCheckUpdateCallback.
			BDAutoUpdateSDK.cpUpdateCheck(this, new MyCPCheckUpdateCallback());
		}

		// =============================
		// 如果电子邮箱为空显示提示对话框
		// =============================
		if (myApp.getIsLoggedin()) {
			if ((myApp.getUserInfo().getEmail() == null) || (myApp.getUserInfo().getEmail().equals(""))) {
				toSetEmail();
			}
		}

		// =============================
		// 处理输入参数
		// =============================
		Bundle bundle = getIntent().getExtras();
		// Extras of the launching intent may carry an unread count. When the key is absent, the
		// red dot keeps its layout state.
		if (bundle != null) {
			// 处理消息提醒标志
			if (bundle.containsKey("notifyCount")) {
				final int count = bundle.getInt("notifyCount");
				if (count > 0) {
					mIvReddot.setVisibility(View.VISIBLE);
					// Runs once on the timer's own thread 3000 ms later and hands the count to
					// SystemEventManager. Cancelling the task and purging afterwards drops it from
					// the timer queue while the timer stays usable.
					task = new TimerTask() {
						@Override
						public void run() {
							SystemEventManager.getManager().notifyCountChanged(count);
							task.cancel();
							timer.purge();
						}
					};
					timer.schedule(task, 3000);
				} else {
					mIvReddot.setVisibility(View.INVISIBLE);
				}
			}
		}

		// Copies the session id into the WebView cookie store. sync then flushes it so pages
		// loaded next carry it.
		if (myApp.getIsLoggedin()) {
			setSessionCookie();
			syncManager.sync();
		}

        // 注册系统事件的监听程序
        SystemEventManager.getManager().registerListener(this);
	}

	/**
	 * Creates each app directory only when it is missing. mkdir makes only the last path element,
	 * and its boolean result is not checked.
	 */
	private void initFilePath() {
		File dir = null;
		dir = new File(Constants.ITEACHER_PATH);
		if (!dir.exists()) dir.mkdir();

		dir = new File(Constants.RECORD_PATH);
		if (!dir.exists()) dir.mkdir();

		dir = new File(Constants.TMP_PATH);
		if (!dir.exists()) dir.mkdir();

		dir = new File(Constants.PHOTO_PATH);
		if (!dir.exists()) dir.mkdir();

		dir = new File(Constants.THUMB_PATH);
		if (!dir.exists()) dir.mkdir();

		dir = new File(Constants.HEAD_PATH);
		if (!dir.exists()) dir.mkdir();
	}

	/**
	 * Builds four tabs from the same indicator layout. They differ only in tag, icon and content
	 * view id, and the tags are the strings the change listener and selectedTabId compare against.
	 */
	private void initView() {
        // =============================
        // Tab 控件
        // =============================
		selectedTabId = "tabHome";
        TabHost tabhost = this.findViewById(android.R.id.tabhost);
        tabhost.setup();
        TabHost.TabSpec spec;
        View tabIndicator;
        ImageView icon;

        //Do the first tab
        spec = tabhost.newTabSpec("tabHome");
        tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, null);
        icon = tabIndicator.findViewById(R.id.icon);
        icon.setImageResource(R.drawable.tabinfo_home);
        spec.setIndicator(tabIndicator);
        spec.setContent(R.id.tabHome);
        tabhost.addTab(spec);

        // Do the second tab
        spec = tabhost.newTabSpec("tabCreate");
        tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, null);
        icon = tabIndicator.findViewById(R.id.icon);
        icon.setImageResource(R.drawable.tabinfo_create);
        spec.setIndicator(tabIndicator);
        spec.setContent(R.id.tabCreate);
        tabhost.addTab(spec);

        //Do the third tab
        spec = tabhost.newTabSpec("tabExplore");
        tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, null);
        icon = tabIndicator.findViewById(R.id.icon);
        icon.setImageResource(R.drawable.tabinfo_explore);
        spec.setIndicator(tabIndicator);
        spec.setContent(R.id.tabExplore);
        tabhost.addTab(spec);

        //Do the fourth tab
        spec = tabhost.newTabSpec("tabMines");
        tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, null);
        icon = tabIndicator.findViewById(R.id.icon);
        icon.setImageResource(R.drawable.tabinfo_mine);
        spec.setIndicator(tabIndicator);
        spec.setContent(R.id.tabMines);
        tabhost.addTab(spec);

        // 不显示 tab 指示条下方的横线
        tabhost.getTabWidget().setStripEnabled(false);

		// Sets the toolbar title and the visibility of the three menu items for each tab, so it
		// relies on the items created in onCreateOptionsMenu. On "tabMines" the toolbar is hidden
		// rather than retitled.
		tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				selectedTabId = tabId;
				if (tabId.equals("tabHome")) {
					toolbar.setVisibility(View.VISIBLE);
					toolbar.setTitle("首页");
					mnuSearch.setVisible(true);
					mnuCatalog.setVisible(true);
					mnuRefresh.setVisible(true);
				} else if (tabId.equals("tabCreate")) {
					toolbar.setVisibility(View.VISIBLE);
					toolbar.setTitle("作者专区");
					mnuSearch.setVisible(false);
					mnuCatalog.setVisible(false);
					mnuRefresh.setVisible(false);
				} else if (tabId.equals("tabExplore")) {
					toolbar.setVisibility(View.VISIBLE);
					toolbar.setTitle("发现");
					mnuSearch.setVisible(false);
					mnuRefresh.setVisible(false);
					mnuCatalog.setVisible(false);
				} else if (tabId.equals("tabMines")) {
					toolbar.setVisibility(View.GONE);
					mnuSearch.setVisible(false);
					mnuCatalog.setVisible(false);
					mnuRefresh.setVisible(false);
				}
			}
		});

        // The red dot marks unread messages. onCreate, onActivityResult, onNotifyCountChanged and
        // hideReddot all toggle it.
        mIvReddot = this.findViewById(R.id.ivReddot);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// When the activity is relaunched with a new intent, the session cookie is rebuilt for a
		// logged-in user.
		if (myApp.getIsLoggedin()) {
			setSessionCookie();
			syncManager.sync();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Adds search, refresh and catalog as always-shown actions. All three end visible, which
        // matches the home tab selected at start.
        super.onCreateOptionsMenu(menu);

		// 添加搜索图标按钮
		mnuSearch = menu.add(Menu.NONE, MENUITEM_ID_RECOMMEND_SEARCH, Menu.NONE, "搜索");
		mnuSearch.setIcon(R.drawable.search_white);
		mnuSearch.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		mnuSearch.setVisible(false);

		// 添加刷新图标按钮
		mnuRefresh = menu.add(Menu.NONE, MENUITEM_ID_RECOMMEND_REFRESH, Menu.NONE, "刷新");
		mnuRefresh.setTitle("刷新");
		mnuRefresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		mnuRefresh.setIcon(R.drawable.refresh_white);
		mnuRefresh.setVisible(true);

		// 添加目录图标
		mnuCatalog = menu.add(Menu.NONE, MENUITEM_ID_RECOMMEND_CATALOG, Menu.NONE, "类别");
		mnuCatalog.setTitle("类别");
		mnuCatalog.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		mnuCatalog.setIcon(R.drawable.catalog_white_64);
		mnuCatalog.setVisible(true);

		mnuSearch.setVisible(true);
		mnuCatalog.setVisible(true);
		mnuRefresh.setVisible(true);

		return true;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Statistics calls are paired: onResume opens a page session and onPause closes it.
		StatService.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();

		StatService.onPause(this);
	}

	@Override
	public void onDestroy() {
		// Releases everything onCreate acquired.
		super.onDestroy();

		// 取消定时器
		timer.cancel();

		// 位置服务需要释放
		locationManager.removeUpdates(this);
		// removeUpdates is called whether or not a listener was registered, and the flag is reset
		// to match.
		bLocationRequestRegisted = false;

		// 销毁地理编码搜索单元
		mSearch.destroy();

        // 取消系统事件监听
		SystemEventManager.getManager().removeListener(this);

		// 关闭主服务
		Intent intent = new Intent(this, MainService.class);
		stopService(intent);

		// 保存系统配置文件
		BaseApplication myApp = (BaseApplication) getApplication();
		// Writes the app configuration before the screen goes away.
		myApp.writeSetup();

		// 退出时清理所有 Cookie
		CookieManager.getInstance().removeSessionCookie();
		CookieManager.getInstance().removeAllCookie();

		// 清理 map 相关单元占用的资源
		MapManager.getInstance().clear();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// For every tab tag set in initView, the comparison below is true, so back presses go
		// through the double-press timer.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) //监控/拦截/屏蔽返回键
		{
			// 三秒内连按两次返回键将退出应用程序
			if (!selectedTabId.equals("tabRecommend")) {
				long currentTimestamp = System.currentTimeMillis();

				// For example, with the previous press at 10000 ms, a press at 11500 gives 1500 <
				// 3000 and finishes. A press at 14000 gives 4000, so it shows the toast, stores
				// 14000 and consumes the event.
				if ((currentTimestamp - prevBackTimestamp) < 3000) {
					finish();
				} else {
					prevBackTimestamp = currentTimestamp;
					Toast.makeText(this, "再按一次返回健退出", Toast.LENGTH_SHORT).show();
					return true;
				}
			}
		}
		// Other keys, and the back press that finishes, fall through to the default handling.
		return super.onKeyDown(keyCode, event);
	}

    //=================================================================
    // 系统位置服务需要的接口函数
    //=================================================================

	@Override
	public void onLocationChanged(Location location) {
		// Acts as a one-shot request. The first non-null fix is geocoded and the listener is
		// removed.
		if (location != null) {
			// 构建查找地址的数据对象
			LatLng ptCenter = new LatLng(location.getLatitude(), location.getLongitude());

            // 反Geo查询地址
			mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(ptCenter));

        	// 关闭监听程序
			locationManager.removeUpdates(this);
			bLocationRequestRegisted = false;
		} else {
			// A null location only shows a toast, and the listener stays registered.
			Toast.makeText(this, "Location is null", Toast.LENGTH_LONG).show();
		}
	}

	//当位置提供者禁用时触发
	@Override
	public void onProviderDisabled(String provider){
	}

	//当位置提供者开启时触发
	@Override
	public void onProviderEnabled(String provider){
	}

	//当位置提供者状态改变时触发
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras){

	}

    //=================================================================
    // 地理编码查询回调函数
    //=================================================================

	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
		// 无需实现代码
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		// Results with any error are ignored, and mCityName keeps its old value.
		if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
			// 更新当前地址信息
            mCityName = result.getAddressDetail().city;

			// The upload runs only for a logged-in user whose city is still unset and when the
			// geocoder returned a non-empty city. The city is stored locally only after the server
			// accepts it.
			if (myApp.getIsLoggedin()) {
				String tmpCity = myApp.getUserInfo().getCity();
				if (tmpCity == null || tmpCity.equals("") || tmpCity.equals("未知")) {
					// 如果该用户没有设置所在城市则启动 http 服务自动保存进服务器，否则不需要执行任何动作
					if (mCityName != null && !mCityName.equals("")) {
						if ((myApp.getUserInfo().getCity() == null) || (myApp.getUserInfo().getCity().equals("")) || (myApp.getUserInfo().getCity().equals("未知"))) {
							EditUserCityAsynTask task = new EditUserCityAsynTask();
							task.execute(mCityName);
						}
					}
				}
			}
		}
	}

    //=================================================================
    // 系统用户事件回调函数
    //=================================================================

    @Override
    public void onUserInfoUpdate() {
    }

    @Override
    public void onLoginStateChanged(int state) {
        // On login, the session cookie is applied and the city lookup and email prompt from
        // onCreate are repeated. Any other state removes only the session cookies.
        if (myApp.getIsLoggedin()) {
			setSessionCookie();
			syncManager.sync();

			// 登录成功之后获得定位信息（如果已设置所在城市不再启动）
			String tmpCity = myApp.getUserInfo().getCity();
			if ((tmpCity == null || tmpCity.equals("") || tmpCity.equals("未知"))
					&& ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				Location location = locationManager.getLastKnownLocation(provider);
				if (location == null) {
					// 设置程序要求当前处于打开状态的位置监听。
					if (!bLocationRequestRegisted) {
						locationManager.requestLocationUpdates(provider, 1000, 50, this);
						bLocationRequestRegisted = true;
					}
				} else {
					// 构建查找地址的数据对象
					LatLng ptCenter = new LatLng(location.getLatitude(), location.getLongitude());

					// 反Geo查询地址
					mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(ptCenter));
				}
			}

			// 如果电子邮箱为空显示提示对话框
			if ((myApp.getUserInfo().getEmail() == null) || (myApp.getUserInfo().getEmail().equals(""))) {
				toSetEmail();
			}
		} else {
    		CookieManager.getInstance().removeSessionCookie();
    	}
    }

	//=================================================================
    // 设置电子邮箱地址
    //=================================================================

	private void toSetEmail() {
		// Shows a reminder with a button that opens SetEmailActivity. The negative button only
		// closes the dialog, so the prompt comes back on each later check.
		new AlertDialog.Builder(this)
				.setTitle("提醒")
				.setMessage("您尚未设置电子邮箱，为方便您忘记密码后找回，请设置您的常用电子邮箱。")
				.setIcon(R.drawable.ic_launcher)
				.setPositiveButton("立即设置", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// 转到设置电子邮箱页面
						Intent i = new Intent(TabsActivity.this, SetEmailActivity.class);
						startActivity(i);
					}
				})
				.setNegativeButton("以后再说", null)
				.show();
	}

    //================================================================================
	// 启动欢迎页返回的消息捕获
	//================================================================================

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a RESULT_OK return from the splash is handled. Its extras are read without a null
        // check, and the count is used only when "loggedin" is true.
        if (requestCode == REQUEST_CODE_WELCOME && resultCode == RESULT_OK) {
        	// 处理输入信息
			Bundle bundle = intent.getExtras();
			if (bundle.getBoolean("loggedin")) {
				// 处理消息提醒标志
				if (bundle.containsKey("notifyCount")) {
					final int count = bundle.getInt("notifyCount");
					if (count > 0) {
						mIvReddot.setVisibility(View.VISIBLE);
						// Same delayed broadcast as in onCreate. Here the whole timer is cancelled
						// after the task runs.
						task = new TimerTask() {
							@Override
							public void run() {
								SystemEventManager.getManager().notifyCountChanged(count);
								task.cancel();
								timer.cancel();
							}
						};
						timer.schedule(task, 3000);
					} else {
						mIvReddot.setVisibility(View.INVISIBLE);
					}
				}
			}
        }
    }

    //=================================================================
    // 网络变化的事件
    //=================================================================

	@Override
	public void onNetworkChanged(NetworkInfo info) {
    	// Finds the home fragment by its container id so its cache mode can follow connectivity.
    	HomeFragment fgmHome = (HomeFragment)getSupportFragmentManager().findFragmentById(R.id.tabHome);
		// A null NetworkInfo is treated as no connection.
		if (info != null) {
			fgmHome.resetCacheMode(true);

			// 重新登录系统
			String username = myApp.getUsername();
			String password = myApp.getPassword();
			// Logs in again only when the user is logged out and has a stored username and a
			// non-empty password.
			if (!myApp.getIsLoggedin() && (username != null) && (password != null) && (!password.equals(""))) {
				// 登录系统账号
				LoginAsynTask loginTask = new LoginAsynTask();
				loginTask.execute();
			}
		} else {
			// 重置公用的页面
			fgmHome.resetCacheMode(false);
			// 清除状态信息
			myApp.setIsLoggedin(false);
			// Losing the network marks the user logged out locally and broadcasts the logout.
			SystemEventManager.getManager().loginStateChanged(SystemEventManager.STATE_LOGOUT);
		}
	}

	/**
	 * Performs the HTTP login in doInBackground and reports in onPostExecute on the UI thread.
	 * errCode 0 means success. A non-zero value comes either from the server's "err" field or from
	 * the local codes 101 (non-200 status), 102 (bad or incomplete JSON) and 103 (I/O failure).
	 */
	class LoginAsynTask extends AsyncTask<Void, Void, Void> {
		private int errCode = 0;
		private int notifyCount = 0;

		public LoginAsynTask() {
			super();
		}

		@Override
		protected Void doInBackground(Void... unused) {
			String username = myApp.getUsername();
			String password = myApp.getPassword();
			DefaultHttpClient httpclient = null;
			try {
				// 设置超时时间
				HttpParams httpParameters = new BasicHttpParams();
				httpParameters.setParameter("charset", "UTF-8");
				// The connection timeout is 5 s and the read timeout 30 s.
				HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
				HttpConnectionParams.setSoTimeout(httpParameters, 30000);

				// 配置 HTTP 对象
				httpclient = new DefaultHttpClient(httpParameters);
				HttpPost httppost = new HttpPost("https://www.videoapp.example/api/user/login");

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				JSONObject json = new JSONObject();
				json.put("username", username);
				json.put("password", password);
				// Both credentials travel as one JSON string in the form field "login".
				params.add(new BasicNameValuePair("login", json.toString()));

				// 执行 HTTP Post 请求
				httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				HttpResponse response = httpclient.execute(httppost);
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == 200) {
					String strResult = EntityUtils.toString(response.getEntity()).trim();
					Log.d("SplanshActivity", "login response received, length: " + strResult.length());
					JSONObject jsonObj = new JSONObject(strResult);
					// The server's error code decides the branch. Only 0 is accepted as a login.
					errCode = jsonObj.getInt("err");
					if (errCode == 0) {
						// 如果登录成功就保存当前用户信息
						myApp.setUsername(username);
						myApp.setPassword(password);
						String nickname = jsonObj.getString("nickname");
						Long userid = jsonObj.getLong("userid");
						String sessionid = jsonObj.getString("sessionid");
						myApp.setSessionId(sessionid);
						myApp.setLoginTimestamp(System.currentTimeMillis());
						// 创建用户对象
						UserInfo userInfo = new UserInfo();
						userInfo.setNickname(nickname);
						userInfo.setUserId(userid);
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
						// 权限信息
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
						// 积分
						if (jsonObj.has("point")) {
							userInfo.setPoints(jsonObj.getLong("point"));
						}
						// 认证作者相关信息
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
							// Unlike the other flags, VIP status is true only for exactly 1.
							userInfo.setIsVip(jsonObj.getInt("isvip") == 1);
						}
						// 保存用户对象
						myApp.setIsLoggedin(true);
						myApp.setLastLoginName(username);
						myApp.setUserInfo(userInfo);

						if (jsonObj.has("notifynum")) {
							notifyCount = jsonObj.getInt("notifynum");
						}
					} else {
						// A rejection by the server clears the stored credentials, so
						// onNetworkChanged will not retry them.
						myApp.setIsLoggedin(false);
						myApp.setUsername(null);
						myApp.setPassword(null);
					}
				} else {
					// 保存状态
					myApp.setIsLoggedin(false);
					// On transport failures the stored credentials are kept, so a later network
					// change can retry.
					errCode = 101;
				}
			} catch (IOException e) {
				// 保存状态
				myApp.setIsLoggedin(false);
				errCode = 103;
			} catch (JSONException e) {
				// 保存状态
				myApp.setIsLoggedin(false);
				errCode = 102;
			} finally {
				if (httpclient != null) {
					// Shutting down the connection manager in finally releases connections on
					// every path, including exceptions.
					httpclient.getConnectionManager().shutdown();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			// A successful login applies the cookie before broadcasting, so listeners see a
			// session that is already set. The count from "notifynum" is broadcast as 0 when
			// absent.
			if (errCode == 0) {
				// 如果登录成功就加载 cookies
				setSessionCookie();
				syncManager.sync();
				// 广播登录状态变化的消息
				SystemEventManager.getManager().loginStateChanged(SystemEventManager.STATE_LOGIN);
				// 广播需要的原始的消息通知数量
				SystemEventManager.getManager().notifyCountChanged(notifyCount);
			} else {
				// 广播登录状态变化的消息
				SystemEventManager.getManager().loginStateChanged(SystemEventManager.STATE_LOGOUT);
			}
		}
	}

	/**
	 * Its View parameter fits a layout onClick handler. It opens RecordActivity with a fixed
	 * catalog code and folder id.
	 */
	public void clickCreateNew(View v) {
		final String catalogCode = "000000";
		final long customFolderId = 0;

		// 直接进入视频录制界面
		// 设置参数，进入录像画面
		Intent i = new Intent(this, RecordActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("catalogCode", catalogCode);
		bundle.putLong("customFolderId", customFolderId);
		i.putExtras(bundle);
		startActivity(i);

		return;
	}

	public void hideReddot() {
		mIvReddot.setVisibility(View.INVISIBLE);
	}

	/**
	 * Uploads the geocoded city in doInBackground and stores it locally in onPostExecute. It uses
	 * the same error codes as LoginAsynTask.
	 */
	class EditUserCityAsynTask extends AsyncTask<String, Void, Void> {
		private int errCode = 0;
		private String city;

		public EditUserCityAsynTask() {
			super();
		}

		@Override
		protected Void doInBackground(String... cityname) {
			city = cityname[0];
			DefaultHttpClient httpclient = null;
			try {
				JSONObject json = new JSONObject();
				// The request carries an edit type and the new value in "info".
				json.put("type", 8);
				json.put("info", city);

				HttpParams httpParameters = new BasicHttpParams();
				httpParameters.setParameter("charset", "UTF-8");
				HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
				HttpConnectionParams.setSoTimeout(httpParameters, 30000);

				httpclient = new DefaultHttpClient(httpParameters);

				HttpPost httppost = new HttpPost("https://www.videoapp.example/api/user/editUserInfo");
				// This HTTP client has its own cookie store, so the session id is sent in an
				// explicit Cookie header.
				httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("editUserInfo", json.toString()));

				// 执行 HTTP Post 请求
				httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				HttpResponse response = httpclient.execute(httppost);
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == 200) {
					String strResult = EntityUtils.toString(response.getEntity()).trim();
					JSONObject jsonObj = new JSONObject(strResult);
					errCode = jsonObj.getInt("err");
				} else {
					errCode = 101;
				}
			} catch (IOException e) {
				errCode = 103;
			} catch (JSONException e) {
				errCode = 102;
			} finally {
				if (httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			// On failure the local city stays unset, so a later geocode result can try the upload
			// again.
			if (errCode == 0) {
				myApp.getUserInfo().setCity(city);
			}
		}
	}

	@Override
	public void onNotifyCountChanged(int newCount) {
		// 更新“我”页面的显示
		MinesFragment fgmMine = (MinesFragment)getSupportFragmentManager().findFragmentById(R.id.tabMines);
		fgmMine.onNotifyCountChanged(newCount);

		// 显示或隐藏需要处理的消息提醒标志
		if (newCount > 0) {
			mIvReddot.setVisibility(View.VISIBLE);
		} else {
			mIvReddot.setVisibility(View.INVISIBLE);
		}

		// 如果有新的消息需要处理就显示提醒
		if (newCount > myApp.getNotifyCount()) {
			// 弹出对话框提醒
			String message = "您有新的需要处理的消息，请从 '我' - '消息' 界面进行查看和处理。";
			new AlertDialog.Builder(this)
					.setTitle("提醒")
					.setMessage(message)
					.setIcon(R.drawable.ic_launcher)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// The positive button only sets this activity's result, and the dialog
							// closes after the click.
							setResult(RESULT_OK);
						}
					})
					.show();
		}

		// 记录消息数量
		myApp.setNotifyCount(newCount);
	}

	@Override
	public void onPointsChanged(long newPoints) {

	}

	/**
	 * Does nothing when logged out. Otherwise it writes the current session id as a cookie for
	 * each of fifteen hosts.
	 */
	public void setSessionCookie() {
		if (myApp.getIsLoggedin()) {
			final CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			// Old session cookies are removed first so a stale session id does not linger.
			cookieManager.removeSessionCookie();

			// 构造发送的 Cookie 信息：应用加载网页的每个主机
			for (final String host : new String[] {"www.edu-portal.example", "www.app-host.example", "www.lessons.example",
					"www.lessonhub.example", "www.video-site.example", "www.learning-portal.example", "www.courses-portal.example",
					"www.school-portal.example", "www.portal.example", "www.app-server.example", "www.groupsite.example",
					"www.host.example", "www.edu-video.example", "www.service.example", "www.courses.example"}) {
			// Max-Age=65535 keeps the cookie for about 18.2 hours (65535 s / 3600).
			String cookieStr = "JSESSIONID=" + myApp.getSessionId() + ";Max-Age=65535;" + "Domain=" + host;

			// 本地保存
			cookieManager.setCookie(host, cookieStr);

			Log.i("TabsActivity", "setCookie for host: " + host);
			}
		}
	}

	//================================================================================
	// 检测升级相关
	//================================================================================

	/**
	 * 检测升级结果的回调函数 <br>
	 * 有新版本时提示用户是否立即更新
	 */
	private class MyCPCheckUpdateCallback implements CPCheckUpdateCallback {
		@Override
		public void onCheckUpdateCallback(AppUpdateInfo info, AppUpdateInfoForInstall infoForInstall) {
			// Either update info being non-null counts as an available update and brings up the
			// prompt. Declining does nothing further.
			if ((info != null) || (infoForInstall != null)) {
				new AlertDialog.Builder(TabsActivity.this)
						.setTitle("提醒")
						.setMessage("更新的快讲版本已上线，是否立即更新？")
						.setIcon(R.drawable.ic_launcher)
						.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// 进行升级动作
								BDAutoUpdateSDK.uiUpdateAction(TabsActivity.this, new MyUICheckUpdateCallback());
							}
						})
						.setNegativeButton("暂不更新", null)
						.show();
			}
		}
	}

	/**
	 * 升级界面操作结束的回调函数
	 */
	private class MyUICheckUpdateCallback implements UICheckUpdateCallback {
		@Override
		public void onCheckComplete() {
		}
	}

	/**
	 * 安装包下载状态回调函数 [显示下载进度]
	 */
	private class UpdateDownloadCallback implements CPUpdateDownloadCallback {
		/**
		 * Shows the saved APK path and hands it to the SDK for installation.
		 */
		@Override
		public void onDownloadComplete(String apkPath) {
			// 下载成功，根据 APK 路径 apkPath 执行升级操作。
			Toast toast = Toast.makeText(TabsActivity.this, "下载完成：" + apkPath, Toast.LENGTH_SHORT);
			toast.show();
			BDAutoUpdateSDK.cpUpdateInstall(getApplicationContext(), apkPath);
		}

		@Override
		public void onStart() {
			Toast toast = Toast.makeText(TabsActivity.this, "开始下载新版本", Toast.LENGTH_SHORT);
			toast.show();
		}

		@Override
		public void onPercent(int percent, long rcvLen, long fileSize) {
			// Progress is only logged, for example "Download onPercent: 40%".
			Log.d("AboutActivity", "Download onPercent: " + percent + "%");
		}

		@Override
		public void onFail(Throwable error, String content) {
			Toast toast = Toast.makeText(TabsActivity.this, "下载失败：" + content, Toast.LENGTH_SHORT);
			toast.show();
		}

		@Override
		public void onStop() {
			Toast toast = Toast.makeText(TabsActivity.this, "下载停止", Toast.LENGTH_SHORT);
			toast.show();
		}
	}
}
