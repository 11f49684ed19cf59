/*
 * Shows one course's details, passed in as the "course" parcelable, and sends the user on to its
 * knowledge map, video list, exercise list, authors, QR code or subscription. The map, video and
 * exercise entries first go through loadMapData. If the shared MapManager holds another course's
 * map, loadMapData starts loading this course's map, keeps the clicked view id in mPendingClick,
 * and onMapDataLoaded later replays that click. Subscribing runs BuildOrderAsynTask against the
 * server. A paid order then opens PayActivity for a result, while a free one is marked subscribed
 * at once, and both paths update the same count label and buttons. The listener is registered in
 * onCreate and removed in onDestroy so map-load events arrive only while the activity lives.
 */
package com.qualazo.iteacherphone.course;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.TabsActivity;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.common.Constants;
import com.qualazo.iteacherphone.interfaces.OnKnowledgeMapEventListener;
import com.qualazo.iteacherphone.manager.KnowledgeMapEventManager;
import com.qualazo.iteacherphone.manager.MapManager;
import com.qualazo.iteacherphone.model.bean.OrderInfo;
import com.qualazo.iteacherphone.model.bean.UserInfo;
import com.qualazo.iteacherphone.model.bean.course.CourseInfo;
import com.qualazo.iteacherphone.pay.PayActivity;
import com.qualazo.iteacherphone.utils.FormatUtils;
import com.qualazo.iteacherphone.utils.ShareTo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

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

public class CourseActivity extends AppCompatActivity implements View.OnClickListener, OnKnowledgeMapEventListener {
	/**
	 * Request code for PayActivity; onActivityResult acts only on results that carry this code.
	 */
	private static final int REQUEST_CODE_PAY = 1001;
	
	private Toolbar toolbar;
	private BaseApplication myApp;
	private ProgressDialog dialog;
	
	private CourseInfo mCourseInfo;
	/**
	 * Trade number from the last successful buildOrder reply. A payment result counts only when
	 * its outTradeNo equals this value, so a result for another order does not mark the course
	 * subscribed.
	 */
	private String mOutTradeNo = null;
	/**
	 * 0 means nothing is pending; any other value is a view id that onMapDataLoaded looks up and
	 * passes to onClick.
	 */
	private int mPendingClick = 0;	// 本课程的知识地图加载完成后继续的点击
	
	private TextView mTvSubscribedCount;
	private Button mBtnSubscribe;
	private Button mBtnPreview;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_course);
		myApp = (BaseApplication) getApplication();
		
		toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle(getResources().getString(R.string.title_activity_course));
		
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		
		// The launching intent must carry a CourseInfo under "course"; initView and the click
		// handlers read mCourseInfo without a null check.
		mCourseInfo = getIntent().getExtras().getParcelable("course");
		initView();
		// Registering before loadMapData(0) lets the load-complete event reach onMapDataLoaded. A
		// pending click of 0 means this call only preloads the map and replays nothing.
		KnowledgeMapEventManager.getManager().registerListener(this);
		loadMapData(0);
	}
	
	public void initView() {
		TextView tvCourseName = findViewById(R.id.tvCourseName);
		tvCourseName.setText(mCourseInfo.getName());
		TextView tvAuthor = findViewById(R.id.tvAuthor);
		tvAuthor.setText(mCourseInfo.getAuthor());
		tvAuthor.setOnClickListener(this);
		TextView tvDescr = findViewById(R.id.tvDescr);
		tvDescr.setText(mCourseInfo.getDescr());
		TextView tvKnowledgeMap = findViewById(R.id.tvKnowledgeMap);
		tvKnowledgeMap.setOnClickListener(this);
		TextView tvVideoLib = findViewById(R.id.tvVideoLib);
		tvVideoLib.setText("微课（" + mCourseInfo.getVideoCount() + "）");
		tvVideoLib.setOnClickListener(this);
		TextView tvExerciseLib = findViewById(R.id.tvExerciseLib);
		tvExerciseLib.setText("习题（" + mCourseInfo.getExerciseCount() + "）");
		tvExerciseLib.setOnClickListener(this);

		mTvSubscribedCount = findViewById(R.id.tvSubscribedCount);
		mTvSubscribedCount.setText(String.valueOf(mCourseInfo.getSubscribeCount()) + " 人订阅");

		TextView tvPrice = findViewById(R.id.tvPrice);
		// A price of 0 is shown as a free subscription instead of a formatted amount; the same
		// zero test later decides whether an order goes to PayActivity.
		if (mCourseInfo.getPrice() == 0) {
			tvPrice.setText("免费订阅");
		} else {
			String price = FormatUtils.moneyFormatWithSymbol(mCourseInfo.getPrice());
			tvPrice.setText(price);
		}
		
		TextView tvStatus = findViewById(R.id.tvStatus);
		// Status codes map to labels: 0 delisted, 1 awaiting listing review, 2 on sale since the
		// sale date formatted as yy-MM-dd, 3 review rejected. Any other value leaves the label as
		// laid out.
		if (mCourseInfo.getStatus() == 0) {
			tvStatus.setText("状态：已下架");
		} else if (mCourseInfo.getStatus() == 1) {
			tvStatus.setText("状态：上架审核中");
		} else if (mCourseInfo.getStatus() == 2) {
			String sDate = FormatUtils.timestampToString(mCourseInfo.getSaleTimestamp(), "yy-MM-dd");
			tvStatus.setText(getResources().getString(R.string.label_on_date) + sDate);
		} else if (mCourseInfo.getStatus() == 3) {
			tvStatus.setText("状态：审核驳回");
		}

        ImageView ivQrCode = findViewById(R.id.ivQRCode);
        ivQrCode.setOnClickListener(this);
        
        mBtnSubscribe = findViewById(R.id.btnSubscribe);
        mBtnSubscribe.setOnClickListener(this);
		mBtnPreview = findViewById(R.id.btnPreview);
		mBtnPreview.setOnClickListener(this);
		
		// For a course already subscribed, preview is hidden and the subscribe button becomes an
		// enter button. The same UI update is repeated after a paid or free subscription succeeds.
		if (mCourseInfo.getSubscribed()) {
			mBtnPreview.setVisibility(View.GONE);
			mBtnSubscribe.setText("进入");
		}

        ImageView ivFace = findViewById(R.id.ivFace);
		// The cover uses 5 px rounded corners, memory-only caching and RGB_565 bitmaps. The small
		// default cover shows while loading or for an empty URL, and an error icon shows on
		// failure.
		DisplayImageOptions options = new DisplayImageOptions.Builder().showStubImage(R.drawable.default_course_face_small)
				.showImageForEmptyUri(R.drawable.default_course_face_small)
				.showImageOnFail(R.drawable.ic_error).cacheInMemory(true).cacheOnDisc(false)
				.displayer(new RoundedBitmapDisplayer(5))
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		TabsActivity.imageLoader.displayImage(mCourseInfo.getFaceUrl(), ivFace, options);
		
		// One indeterminate progress dialog serves both map loading and order building; onDestroy
		// dismisses it.
		dialog = new ProgressDialog(this);
		dialog.setIndeterminate(true);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The share item is added only for courses on sale (status 2), under id Menu.FIRST + 1,
		// which onOptionsItemSelected matches.
		if (mCourseInfo.getStatus() == 2) {
		    String ms = getResources().getString(R.string.share);
		    final MenuItem mnuShare = menu.add(Menu.NONE, Menu.FIRST + 1, Menu.NONE, ms);
		    mnuShare.setTitle(ms);
		    mnuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		    mnuShare.setIcon(R.drawable.abc_ic_menu_share_mtrl_alpha);
		}
		return true;
	}
	
    @Override  
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home: {
            finish();
            break;
        }
        case Menu.FIRST+1: {
        	ShareTo.shareCourse(mCourseInfo, this);
        	break;
        }
        default:
        }
    	
        // Both handled cases still reach the superclass call, and its return value is passed back.
        return super.onOptionsItemSelected(item);
    }

	@Override
	public void onDestroy() {
		// Removing the listener stops KnowledgeMapEventManager from delivering map-load events to
		// this destroyed activity.
		dialog.dismiss();
		KnowledgeMapEventManager.getManager().removeListener(this);
		super.onDestroy();
	}

	public void clickClose(View v) {
		finish();
	}

	// true：缓存的是别的课程的知识地图，先加载本课程的，加载完成后(onMapDataLoaded)再继续这次点击
	private boolean loadMapData(int pendingClick) {
		//检查是不是当前知识树加载完成
		if(MapManager.getInstance().getCourseId()!=mCourseInfo.getCourseId()){
			// Example: MapManager holds course 7 and the user taps the video entry of course 9.
			// The tap's id is stored, the dialog shows, loading of 9 starts and true makes the
			// caller stop; onMapDataLoaded(9) later replays the tap. When the ids match, false
			// lets the caller go on at once.
			mPendingClick = pendingClick;
			dialog.show();
			MapManager.getInstance().loadMapData(mCourseInfo.getCourseId(), mCourseInfo.getName());
			return true;
		}
		return false;
	}
	
	private void enterMap() {
		// The knowledge map's id is stored even when the click came from the subscribe or preview
		// button, so the replay always acts as a knowledge map tap.
		if (loadMapData(R.id.tvKnowledgeMap)) {
			return;
		}
		// With more than one subject the user first picks a subject. With one or none the map
		// opens directly, using subjectId 0 and the course name as the subject name.
		if (MapManager.getInstance().getSubjectList().size() > 1) {
			Intent i = new Intent(CourseActivity.this, SubjectActivity.class);
			Bundle bundle = new Bundle();
			bundle.putParcelable("course", mCourseInfo);
			i.putExtras(bundle);
			startActivity(i);
		} else {
			Intent i = new Intent(CourseActivity.this, KnowledgeMapActivity.class);
			Bundle bundle = new Bundle();
			bundle.putParcelable("course", mCourseInfo);
			bundle.putLong("subjectId", 0);
			bundle.putString("subjectName", mCourseInfo.getName());
			i.putExtras(bundle);
			startActivity(i);
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tvKnowledgeMap) {
			enterMap();
		} else if (v.getId() == R.id.tvVideoLib) {
			// The video and exercise lists also need this course's map; if it is not loaded yet
			// the tap is deferred and replayed later.
			if (loadMapData(v.getId())) {
				return;
			}

			Intent i = new Intent(CourseActivity.this, CourseVideoListActivity.class);
			Bundle bundle = new Bundle();
			bundle.putParcelable("course", mCourseInfo);
			i.putExtras(bundle);
			startActivity(i);
		} else if (v.getId() == R.id.tvExerciseLib) {
			if (loadMapData(v.getId())) {
				return;
			}
			Intent i = new Intent(CourseActivity.this, ExerciseListActivity.class);
			Bundle bundle = new Bundle();
			bundle.putParcelable("course", mCourseInfo);
			i.putExtras(bundle);
			startActivity(i);
		} else if (v.getId() == R.id.ivQRCode) {
			// 课程二维码：课程创建人的主页，头像处显示课程封面
			UserInfo user = new UserInfo();
			user.setUserId(mCourseInfo.getPublisherId());
			user.setNickname(mCourseInfo.getAuthor());
			user.setHead(mCourseInfo.getFaceUrl());
			Intent i = new Intent(CourseActivity.this, CourseQRCodeDialogActivity.class);
			Bundle bundle = new Bundle();
			bundle.putParcelable("userInfo", user);
			i.putExtras(bundle);
			startActivity(i);
		} else if (v.getId() == R.id.btnSubscribe) {
			// The checks run in this order: a logged-out user gets a login prompt; team members
			// (getJoined) are told they need not subscribe and go to the map; users not yet
			// subscribed build an order; subscribed users enter the map.
			if (!myApp.getIsLoggedin()) {
				Toast.makeText(this, "亲，请先登录哦！", Toast.LENGTH_SHORT).show();
			} else if (mCourseInfo.getJoined()) {
				Toast.makeText(this, "您是创作团队成员,无需订阅", Toast.LENGTH_SHORT).show();
				enterMap();
			} else if (!mCourseInfo.getSubscribed()) {
				// BuildOrderAsynTask.onPostExecute dismisses this dialog on every outcome.
				dialog.show();
				BuildOrderAsynTask buildOrderAsynTask = new BuildOrderAsynTask();
				buildOrderAsynTask.execute();
			} else {
				enterMap();
			}
		} else if (v.getId() == R.id.btnPreview) {
			enterMap();
		} else if (v.getId() == R.id.tvAuthor) {
			Intent i = new Intent(this, CourseAuthorsActivity.class);
			Bundle bundle = new Bundle();
			bundle.putParcelable("course", mCourseInfo);
			i.putExtras(bundle);
			startActivity(i);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
		super.onActivityResult(requestCode, resultCode, returnedIntent);
		switch (requestCode) {
		case REQUEST_CODE_PAY: {
			if (resultCode == RESULT_OK) {
				// Reading through getExtras assumes PayActivity returns an intent with an
				// outTradeNo extra whenever it reports RESULT_OK.
				String outTradeNo = returnedIntent.getExtras().getString("outTradeNo");
				// A match confirms the payment belongs to the order built on this screen. The
				// subscriber count is then raised by one locally rather than fetched again.
				if (outTradeNo.equals(mOutTradeNo)) {
					mCourseInfo.setSubscribed(true);
					mCourseInfo.setSubscribeCount(mCourseInfo.getSubscribeCount() + 1);
					mTvSubscribedCount.setText(String.valueOf(mCourseInfo.getSubscribeCount()) + " 人订阅");
					mBtnPreview.setVisibility(View.GONE);
					mBtnSubscribe.setText("进入");
				}
			}
			break;
		}
		}
	}

	@Override
	public void onMapDataLoaded(long courseId) {
		dialog.dismiss();
		// A click is replayed only when one is pending and the loaded course is this one.
		// mPendingClick is cleared before onClick so the pending click is used once.
		if (mPendingClick != 0 && courseId == mCourseInfo.getCourseId()) {
			View v = findViewById(mPendingClick);
			mPendingClick = 0;
			onClick(v);
		}
	}

	@Override
	public void onLoadMapDataFailed(long courseId, String info) {
		// On failure the pending click is dropped, so the user has to tap again.
		dialog.dismiss();
		mPendingClick = 0;
	}

	/**
	 * Sends the order request off the UI thread and handles the reply on it. err holds the failure
	 * code: the reply's own "err" field, or locally 101 for a non-200 status, 102 for an
	 * unparsable reply and 103 for any exception during the request.
	 */
	class BuildOrderAsynTask extends AsyncTask<Void, Void, String> {
		private int err = 0;

		@Override
		protected String doInBackground(Void... params) {
			DefaultHttpClient httpclient = null;
			try {
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", "UTF-8");
				// 设置连接超时和 Socket 超时
				HttpConnectionParams.setConnectionTimeout(parms, 5000);
				HttpConnectionParams.setSoTimeout(parms, 30000);

				httpclient = new DefaultHttpClient(parms);

				HttpPost httppost = new HttpPost("https://www.courses.example/api/pay/buildOrder");
				// The session id from BaseApplication goes out as the JSESSIONID cookie so the
				// server can link the order to the logged-in user.
				httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());

				JSONObject json = new JSONObject();
				json.put("producttype", Constants.PRODUCT_TYPE_COURSE);
				json.put("productid", mCourseInfo.getCourseId());
				json.put("amout", mCourseInfo.getPrice());

				// 添加参数
				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				// The JSON order is sent as one form field named buildOrder, URL-encoded as UTF-8.
				paramList.add(new BasicNameValuePair("buildOrder", json.toString()));
				httppost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));

				HttpResponse response = httpclient.execute(httppost);

				if (response.getStatusLine().getStatusCode() == 200) {
					String retSrc = EntityUtils.toString(response.getEntity()).trim();

					return retSrc;
				} else {
					err = 101;
				}
			} catch (Exception e) {
				err = 103;
			} finally {
				if (httpclient != null) {
					// Shutting down the connection manager in finally releases the client's
					// connections on success, on an error status and on an exception.
					httpclient.getConnectionManager().shutdown();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();

			if (result != null) {
				try {
					JSONObject jsonObj = new JSONObject(result);
					// A missing "err" field throws JSONException and becomes 102. On success (0),
					// outtradeno, subject, detail, amount and timestamp must all be present, or
					// the result is also 102.
					err = jsonObj.getInt("err");
					
					if (err == 0) {	// 成功
						OrderInfo order = new OrderInfo();
						order.setOutTradeNo(jsonObj.getString("outtradeno"));
						order.setSubject(jsonObj.getString("subject"));
						order.setDetail(jsonObj.getString("detail"));
						order.setAmount(jsonObj.getInt("amount"));
						order.setTimestamp(jsonObj.getLong("timestamp"));
						
						mOutTradeNo = order.getOutTradeNo();

						// The course price, not the order amount, picks the path: a price above
						// zero opens PayActivity for a result, and zero subscribes at once.
						if (mCourseInfo.getPrice() > 0) {
							Intent intent = new Intent(CourseActivity.this, PayActivity.class);
							Bundle bundle = new Bundle();
							bundle.putParcelable("order", order);
							intent.putExtras(bundle);
							startActivityForResult(intent, REQUEST_CODE_PAY);
						} else {	// 0-免费
							mCourseInfo.setSubscribed(true);
							mCourseInfo.setSubscribeCount(mCourseInfo.getSubscribeCount() + 1);
							mTvSubscribedCount.setText(String.valueOf(mCourseInfo.getSubscribeCount()) + " 人订阅");
							mBtnPreview.setVisibility(View.GONE);
							mBtnSubscribe.setText("进入");
						}
					}
				} catch (JSONException e) {
					err = 102;
				}
			}
			
			// Any positive code shows a toast. Codes 1 to 3 come from the server (login required,
			// already bought, product missing or delisted), and codes without a case get a generic
			// message.
			if (err > 0) {
				String errMsg = "未知错误";
				switch(err) {
				case 1: {
					errMsg = "请先登录";
					break;
				}
				case 2: {
					errMsg = "重复购买";
					break;
				}
				case 3: {
					errMsg = "商品不存在或已下架";
					break;
				}
				case 101: {
					errMsg = "网络错误";
					break;
				}
				case 102: {
					errMsg = "数据格式错误";
					break;
				}
				case 103: {
					errMsg = "连接超时";
					break;
				}
				}
				Toast.makeText(CourseActivity.this, "生成订单失败：" + errMsg, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
