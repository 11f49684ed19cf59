/*
 * Shows one course's management screen: its counts, price and sale or review status, with entries
 * that open the course's settings, team, knowledge map, video and exercise screens, each handed
 * the same CourseInfo. Price edits and status requests are posted to the server by
 * ModifyCourseAsynTask, which on success updates mCourseInfo, redraws and broadcasts it through
 * CourseEventManager. This activity also listens to that broadcast, so it redraws again from the
 * same object. It registers with CourseEventManager and KnowledgeMapEventManager in onCreate and
 * removes itself in onDestroy. One progress dialog covers both a knowledge-map load through
 * MapManager and a price submission.
 */
package com.qualazo.iteacherphone.course;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.interfaces.OnCourseEventListener;
import com.qualazo.iteacherphone.interfaces.OnKnowledgeMapEventListener;
import com.qualazo.iteacherphone.manager.CourseEventManager;
import com.qualazo.iteacherphone.manager.KnowledgeMapEventManager;
import com.qualazo.iteacherphone.manager.MapManager;
import com.qualazo.iteacherphone.model.bean.course.CourseInfo;
import com.qualazo.iteacherphone.utils.FormatUtils;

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

/**
 * Plays three listener roles: view clicks, course-change broadcasts and knowledge-map load
 * results.
 */
public class CourseManagerActivity extends AppCompatActivity implements View.OnClickListener,
				OnCourseEventListener, OnKnowledgeMapEventListener {
	/**
	 * Menu item ids that onOptionsItemSelected uses to tell these items apart from the toolbar's
	 * home arrow.
	 */
	private final static int MENUITEM_CODE_PREVIEW = 1;
	private final static int MENUITEM_CODE_STATISTICS = 2;

	private BaseApplication myApp;

	private Toolbar toolbar;

	/**
	 * The course on screen. onCourseInfoChanged replaces it, and the task's onPostExecute changes
	 * it in place before broadcasting it. Every handler reads it, so it must be set in onCreate.
	 */
	private CourseInfo mCourseInfo;
	
	private TextView mTvCreateDate;
	private TextView mTvPrice;
	private Button mBtnStatus;
	private TextView mTvStatus;
	/**
	 * Captured in initView, before any state can turn the label red. The non-rejected states
	 * restore the colour from it.
	 */
	private ColorStateList mStatusDefaultColors;
	private TextView mTvDate;

	private ImageView mIvStatus;
	private TextView mTvAuthorCount;
	private TextView mTvVideoCount;
	private TextView mTvExerciseCount;

    /**
     * Shared by the map load and the price submission. Each path dismisses it when it finishes,
     * and onDestroy dismisses it too.
     */
    private ProgressDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_course_manager);
		
		myApp = (BaseApplication)getApplication();
		
		toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("课程/专辑管理");
		setSupportActionBar(toolbar);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		
		//接收参数
		mCourseInfo = getIntent().getExtras().getParcelable("course");
		
		// Must run before loadMapData, because loadMapData shows the dialog that initView creates.
		initView();

		// Registering before loadMapData means the load's done or failed callback, which dismisses
		// the dialog, reaches this screen.
		KnowledgeMapEventManager.getManager().registerListener(this);
		CourseEventManager.getManager().registerListener(this);

		loadMapData();
	}
	
	public void initView() {
		View vCourseSettings = findViewById(R.id.vCourseSettings);
		mTvCreateDate = findViewById(R.id.tvCreateDate);
		vCourseSettings.setOnClickListener(this);
		
		View vKnowledgeMapManager = findViewById(R.id.vKnowledgeMapManager);
		vKnowledgeMapManager.setOnClickListener(this);
		
		View vTeamManager = findViewById(R.id.vTeamManager);
		vTeamManager.setOnClickListener(this);
		
		View vVideoLibManager = findViewById(R.id.vVideoLibManager);
		vVideoLibManager.setOnClickListener(this);
		mTvVideoCount = findViewById(R.id.tvVideoCount);
		
		View vExerciseLibManager = findViewById(R.id.vExerciseLibManager);
		vExerciseLibManager.setOnClickListener(this);
		mTvExerciseCount = findViewById(R.id.tvExerciseCount);
		
		View vPriceManager = findViewById(R.id.vPriceManager);
		vPriceManager.setOnClickListener(this);
		mTvPrice = findViewById(R.id.tvPrice);
		mBtnStatus = findViewById(R.id.btnStatus);
		mBtnStatus.setOnClickListener(this);

		mIvStatus = findViewById(R.id.ivStatus);
		mTvStatus = findViewById(R.id.tvStatus);
		// Read before any setTextColor call, so it holds the layout's original colours.
		mStatusDefaultColors = mTvStatus.getTextColors();
		mTvDate = findViewById(R.id.tvDate);
		mTvAuthorCount = findViewById(R.id.tvAuthorCount);
		
		dialog = new ProgressDialog(this);
		dialog.setIndeterminate(true);
	}

	private void loadMapData() {
		// MapManager holds one course's map at a time. If it already holds course 7 and this
		// screen shows course 7, nothing is shown or loaded. For course 9 the dialog appears and
		// the load starts.
		if (MapManager.getInstance().getCourseId() != mCourseInfo.getCourseId()) {
			dialog.show();
			MapManager.getInstance().loadMapData(mCourseInfo.getCourseId(), mCourseInfo.getName());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws on every return to the front, so the labels reflect the latest mCourseInfo.
		showInfo();
	}
	
	private void showInfo() {
		String sDate = FormatUtils.timestampToString(mCourseInfo.getCreateTimestamp(), "yy-MM-dd");
		mTvCreateDate.setText("创建日期："+sDate);
		
		mTvAuthorCount.setText("团队人数："+String.valueOf(mCourseInfo.getAuthorCount()));
		mTvVideoCount.setText("微课数："+String.valueOf(mCourseInfo.getVideoCount()));
		mTvExerciseCount.setText("习题数："+String.valueOf(mCourseInfo.getExerciseCount()));

		mTvPrice.setText(FormatUtils.moneyFormatWithSymbol(mCourseInfo.getPrice()));
		// Status 3 (review rejected) shows the audit message in red, the audit time and a button
		// to apply again. Status 2 (on sale) shows the sale date and a take-off button. Status 1
		// (under review) hides the button. Status 0 (off sale) hides the date. Any other value
		// leaves the status views as they were.
		if (mCourseInfo.getStatus() == 3) {
			mTvStatus.setText("审核未通过，原因：" + mCourseInfo.getAuditMessage());
			mTvStatus.setTextColor(Color.RED);
			mIvStatus.setImageResource(R.drawable.closed_grey_128);
			sDate = FormatUtils.timestampToString(mCourseInfo.getAuditTimestamp(), "yy-MM-dd HH:mm");
			mTvDate.setVisibility(View.VISIBLE);
			mTvDate.setText("审核时间：" + sDate);
			mBtnStatus.setVisibility(View.VISIBLE);
			mBtnStatus.setText("申请上架");
		} else if (mCourseInfo.getStatus() == 2) {
			mTvStatus.setText("已上架");
			// Resets the colour, since an earlier rejected state may have left the label red.
			mTvStatus.setTextColor(mStatusDefaultColors);
			mIvStatus.setImageResource(R.drawable.opened_red_128);
			sDate = FormatUtils.timestampToString(mCourseInfo.getSaleTimestamp(), "yy-MM-dd");
			mTvDate.setVisibility(View.VISIBLE);
			mTvDate.setText(getResources().getString(R.string.label_on_date) + sDate);
			mBtnStatus.setVisibility(View.VISIBLE);
			mBtnStatus.setText("下架");
		} else if (mCourseInfo.getStatus() == 1) {
			mTvStatus.setText("上架审核中...");
			mTvStatus.setTextColor(mStatusDefaultColors);
			mIvStatus.setImageResource(R.drawable.closed_grey_128);
			sDate = FormatUtils.timestampToString(mCourseInfo.getApplyTimestamp(), "yy-MM-dd HH:mm");
			mTvDate.setVisibility(View.VISIBLE);
			mTvDate.setText("申请审核时间：" + sDate);
			// While a review is pending the status button is hidden, so modifyStatus cannot be
			// reached from it.
			mBtnStatus.setVisibility(View.GONE);
		} else if (mCourseInfo.getStatus() == 0) {
			mTvStatus.setText("下架中");
			mTvStatus.setTextColor(mStatusDefaultColors);
			mIvStatus.setImageResource(R.drawable.closed_grey_128);
			mTvDate.setVisibility(View.GONE);
			mBtnStatus.setVisibility(View.VISIBLE);
			mBtnStatus.setText("申请上架");
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// menu.add already sets the title. Both items are pinned to the action bar and shown by
		// their icons.
		MenuItem mnuPreview = menu.add(Menu.NONE,MENUITEM_CODE_PREVIEW,Menu.NONE,"预览");
		mnuPreview.setTitle("预览");
		mnuPreview.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		mnuPreview.setIcon(R.drawable.preview_white_64);
		mnuPreview.setVisible(true);
		
		MenuItem mnuStatistics = menu.add(Menu.NONE, MENUITEM_CODE_STATISTICS, Menu.NONE, "统计");
		mnuStatistics.setTitle("统计");
		mnuStatistics.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		mnuStatistics.setIcon(R.drawable.statistics_white_64);
		mnuStatistics.setVisible(true);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every case falls through to the superclass call. The home arrow just finishes the
		// activity.
		switch (item.getItemId()) {
		case MENUITEM_CODE_PREVIEW:
			Intent intent = new Intent(this, CourseActivity.class);
			Bundle bundle = new Bundle();
			bundle.putParcelable("course", mCourseInfo);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case MENUITEM_CODE_STATISTICS:
			// Unlike the preview, the statistics screen is started without the course in its
			// extras.
			Intent i = new Intent(this, CourseStatActivity.class);
			startActivity(i);
			break;
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		// Dismisses the dialog before the window goes away, and unregisters so the managers no
		// longer call back into a finished activity.
		dialog.dismiss();
		CourseEventManager.getManager().removeListener(this);
		KnowledgeMapEventManager.getManager().removeListener(this);
		super.onDestroy();
	}

	private void modifyPrice() {
		LayoutInflater inflater = LayoutInflater.from(this);
		// Built from the money-reset layout. The positive button checks the text and starts the
		// task with type "2" and the price as an integer string.
		final View dv = inflater.inflate(R.layout.dialog_money_reset, null);
		final EditText editText = dv.findViewById(R.id.editText);
		// The edit box is prefilled in yuan, as the price label shows it (1250 -> "12.50").
		editText.setText(FormatUtils.moneyFormat(mCourseInfo.getPrice()));
		editText.setHint("金额");
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
								.setTitle("输入订阅价格（价格0表示免费）")
								.setIcon(android.R.drawable.ic_dialog_info)
								.setView(dv)
								.setPositiveButton("提交",
									new DialogInterface.OnClickListener() {			
					@Override
					public void onClick(DialogInterface dlg, int which) {
						// An empty box only shows a toast. The dialog still closes, as AlertDialog
						// buttons dismiss by default.
						if (editText.getText().length()<1) {
							Toast toast = Toast.makeText(CourseManagerActivity.this, "定价不能为空! ", Toast.LENGTH_SHORT);
							toast.show();
						}
						else {
							String contentText = editText.getText().toString().trim();
							// Entered in currency units, sent in hundredths rounded to the nearest,
							// e.g. "12.5" becomes 1250. A price of 0 means free.
							int price;
							try {
								// Text that is not a number, such as "abc", throws here. It is
								// caught with a toast and nothing is sent. "0" gives 0, which sets
								// the course free.
								price = Math.round(Float.parseFloat(contentText)*100);
							} catch (NumberFormatException e) {
								Toast.makeText(CourseManagerActivity.this, "定价格式错误! ", Toast.LENGTH_SHORT).show();
								return;
							}
							// Shown before the task starts. onPostExecute dismisses it whether the
							// request worked or not.
							dialog.show();
							ModifyCourseAsynTask modifyAsynTask = new ModifyCourseAsynTask();
							modifyAsynTask.execute("2", String.valueOf(price));
						}
					}
				})
				.setNegativeButton("取消", null);			
		builder.show();
		// Called after show(), so the whole prefilled price is selected and typing replaces it.
		editText.selectAll();
	}
	
	/**
	 * From on sale (status 2) it confirms taking the course off sale and sends status 0. From any
	 * other status it confirms a review request and sends status 1. The button is hidden under
	 * review, so the else branch is reached from states 0 or 3.
	 */
	private void modifyStatus () {
		if (mCourseInfo.getStatus()==2) {
			new AlertDialog.Builder(this)
			.setTitle("提醒")
			.setMessage("课程下架后，用户将不能再订阅本课程，但已订阅用户仍然可以正常使用本课程。"
						+ "您确认将本课程下架吗？")
			.setIcon(R.drawable.ic_launcher)
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int whichButton){
					ModifyCourseAsynTask modifyAsynTask = new ModifyCourseAsynTask();
					// Type "3" means a status change, here to 0.
					modifyAsynTask.execute("3", "0");
				    setResult(RESULT_OK);//告知前一个Activity数据有变化
				}
			})
			.setNegativeButton("取消", null)
			.show();
		}
		else {
			new AlertDialog.Builder(this)
			.setTitle("提醒")
			.setMessage("上架申请被通过将自动上架，请确定您的课程的所有信息和数据都已经准备完毕，一旦课程上架，将不允许删除本课程内的微课、习题和其它重要数据。"
						+ "您确认立即申请上架吗？")
			.setIcon(R.drawable.ic_launcher)
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int whichButton){
					ModifyCourseAsynTask modifyAsynTask = new ModifyCourseAsynTask();
					modifyAsynTask.execute("3", "1");
				    setResult(RESULT_OK);//告知前一个Activity数据有变化
				}
			})
			.setNegativeButton("取消", null)
			.show();
		}		
	} 

	@Override
	public void onClick(View v) {
		if (v.getId()==R.id.vCourseSettings) {
			Intent intent = new Intent(this, CourseSettingsActivity.class);
			Bundle bundle = new Bundle();
			bundle.putParcelable("course", mCourseInfo);
			intent.putExtras(bundle);
			startActivity(intent);
		}
		else if (v.getId()==R.id.vTeamManager) {
			
			Intent intent = new Intent(this, AuthorManagerActivity.class);
			Bundle bundle = new Bundle();
			bundle.putParcelable("course", mCourseInfo);
			intent.putExtras(bundle);
			startActivity(intent);			
		}
		else if (v.getId()==R.id.vKnowledgeMapManager) {
			Intent intent = new Intent(this, SubjectManagerActivity.class);
			Bundle bundle = new Bundle();
			bundle.putParcelable("course", mCourseInfo);
			intent.putExtras(bundle);
			startActivity(intent);			
		}
		else if (v.getId()==R.id.vVideoLibManager) {
			Intent intent = new Intent(this, CourseVideosManagerActivity.class);
			Bundle bundle = new Bundle();
			bundle.putParcelable("course", mCourseInfo);
			intent.putExtras(bundle);
			startActivity(intent);			
		}
		else if (v.getId()==R.id.vExerciseLibManager) {
			Intent intent = new Intent(this, PaperManagerActivity.class);
			Bundle bundle = new Bundle();
			bundle.putParcelable("course", mCourseInfo);
			intent.putExtras(bundle);
			startActivity(intent);			
		}
		else if (v.getId()==R.id.vPriceManager) {
			// Price editing is refused on the device while the course is on sale (2) or under
			// review (1). The server reports the on-sale case as err 6.
			if (mCourseInfo.getStatus()==2||
				mCourseInfo.getStatus()==1)
			{
				Toast toast = Toast.makeText(this, "上架或审核期间不能修改定价!", Toast.LENGTH_SHORT);
				toast.show();
			}
			else {
				modifyPrice();
			}
		}
		else if (v.getId()==R.id.btnStatus) {
			modifyStatus();
		}
	}

	@Override
	public void onCourseInfoChanged(CourseInfo course) {
		// Every change of this course is shown again, the screen's own broadcasts too. Updates for
		// other courses are ignored.
		if (course.getCourseId()==mCourseInfo.getCourseId()) {
			// Takes the broadcast instance as the new state rather than copying its fields.
			mCourseInfo = course;
			showInfo();
		}
	}

	@Override
	public void onMapDataLoaded(long courseId) {
		// Dismisses for any course id. A failed load also only dismisses, with no message.
		dialog.dismiss();
	}

	@Override
	public void onLoadMapDataFailed(long courseId, String info) {
		dialog.dismiss();	
	}

	/**
	 * Call with args {type, value}: type "2" for price, value in hundredths, or type "3" for
	 * status, value being the target status. doInBackground runs on a worker thread and stores
	 * errCode, type and info. onPostExecute reads them on the UI thread.
	 */
	class ModifyCourseAsynTask extends AsyncTask<String,Void,Void> {
		/**
		 * 0 means success. 1 to 9 are the server's "err" codes, 101 a non-200 reply, 102 a reply
		 * that is not the expected JSON, and 103 an I/O failure.
		 */
		private int errCode = 0;
		private int type;
		private String info;
		@Override
		protected Void doInBackground(String... args) {
			type = Integer.valueOf(args[0]);
			info = args[1];
			
			DefaultHttpClient httpclient = null;
			try
			{
				// Connecting may take 5 s and each read 30 s. A timeout surfaces as an IOException
				// and ends as 103.
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", "UTF-8");
				HttpConnectionParams.setConnectionTimeout(parms, 5000);
				HttpConnectionParams.setSoTimeout(parms, 30000);
				httpclient = new DefaultHttpClient(parms);
				HttpPost httppost = new HttpPost("https://api.host.example/api/column/editColumn");
				// The server ties the edit to the login session held in BaseApplication.
				httppost.setHeader("Cookie","JSESSIONID="+myApp.getSessionId());
				List<NameValuePair> params1 = new ArrayList<NameValuePair>();

				JSONObject json;
				// The payload is one JSON object with type, columnid and info, sent as the single
				// form field "editColumn" encoded in UTF-8.
				json = new JSONObject();
				json.put("type", type);
				json.put("columnid", mCourseInfo.getCourseId());
				
				switch (type) {
				case 2:     //price
					json.put("info", Float.valueOf(info));
				case 3:     //status
					json.put("info", Integer.valueOf(info));
					break;
				}		
				params1.add(new BasicNameValuePair("editColumn",json.toString()));
				httppost.setEntity(new UrlEncodedFormEntity(params1, "UTF-8"));
				HttpResponse response = httpclient.execute(httppost);
				// The body must be a JSON object with an integer "err". A missing key or malformed
				// text throws JSONException, which becomes 102.
				if(response.getStatusLine().getStatusCode() == 200){//正常连接
					String strResult = EntityUtils.toString(response.getEntity()).trim();
					JSONObject jsonObj = new JSONObject(strResult);
					errCode = jsonObj.getInt("err");
				}
				else {  //网络错误
					errCode = 101;
				}
			}
			catch (IOException e){
				errCode = 103;
			}
			catch (JSONException e) {
				errCode = 102;
			}
			finally {
				// Runs on every path, including exceptions, so the client's connections are
				// released.
				if (httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Dismissed first for both outcomes. For status changes it was never shown, and
			// dismissing it is harmless.
			dialog.dismiss();
			if (errCode==0) {
				switch (type) {
				case 2:
					// The price stays in hundredths, so "1250" is stored as 1250 and shown through
					// moneyFormatWithSymbol.
					int price = Integer.valueOf(info);
					mCourseInfo.setPrice(price);
					mTvPrice.setText(FormatUtils.moneyFormatWithSymbol(mCourseInfo.getPrice()));					
					CourseEventManager.getManager().notifyCourseInfoChanged(mCourseInfo);
					break;
				case 3:
					int status = Integer.valueOf(info);
					// Only the status changes locally. Dates shown below come from the timestamps
					// already in mCourseInfo, so after a review request the apply time is the old
					// one.
					mCourseInfo.setStatus(status);
					
					// Same status-to-view mapping as showInfo.
					if (mCourseInfo.getStatus() == 3) {
						mTvStatus.setText("审核未通过，原因：" + mCourseInfo.getAuditMessage());
						mTvStatus.setTextColor(Color.RED);
						mIvStatus.setImageResource(R.drawable.closed_grey_128);
						String sDate = FormatUtils.timestampToString(mCourseInfo.getAuditTimestamp(), "yy-MM-dd HH:mm");
						mTvDate.setVisibility(View.VISIBLE);
						mTvDate.setText("审核时间：" + sDate);
						mBtnStatus.setVisibility(View.VISIBLE);
						mBtnStatus.setText("申请上架");
					} else if (mCourseInfo.getStatus() == 2) {
						mTvStatus.setText("已上架");
						mTvStatus.setTextColor(mStatusDefaultColors);
						mIvStatus.setImageResource(R.drawable.opened_red_128);
						String sDate = FormatUtils.timestampToString(mCourseInfo.getSaleTimestamp(), "yy-MM-dd");
						mTvDate.setVisibility(View.VISIBLE);
						mTvDate.setText(getResources().getString(R.string.label_on_date) + sDate);
						mBtnStatus.setVisibility(View.VISIBLE);
						mBtnStatus.setText("下架");
					} else if (mCourseInfo.getStatus() == 1) {
						mTvStatus.setText("上架审核中...");
						mTvStatus.setTextColor(mStatusDefaultColors);
						mIvStatus.setImageResource(R.drawable.closed_grey_128);
						String sDate = FormatUtils.timestampToString(mCourseInfo.getApplyTimestamp(), "yy-MM-dd HH:mm");
						mTvDate.setVisibility(View.VISIBLE);
						mTvDate.setText("申请审核时间：" + sDate);
						mBtnStatus.setVisibility(View.GONE);
					} else if (mCourseInfo.getStatus() == 0) {
						mTvStatus.setText("下架中");
						mTvStatus.setTextColor(mStatusDefaultColors);
						mIvStatus.setImageResource(R.drawable.closed_grey_128);
						mTvDate.setVisibility(View.GONE);
						mBtnStatus.setVisibility(View.VISIBLE);
						mBtnStatus.setText("申请上架");
					}					
					// The broadcast also reaches this activity's onCourseInfoChanged, which
					// redraws via showInfo.
					CourseEventManager.getManager().notifyCourseInfoChanged(mCourseInfo);
					break;
				}
			}
			else {
				// Any code not listed below keeps this default text.
				String err = "未知错误";
				switch (errCode) {
				case 1:
					err = "您尚未登录";
					break;
				case 2:
					err = "课程不存在";
					break;
				case 3:
					err = "没有权限（不是课程创建人）";
					break;
				case 4:
					err = "type错误";
					break;
				case 5:
					err = "内容不能是空";
					break;
				case 6:
					err = "课程上架期间不能修改价格";
					break;
				case 7:
					err = "状态值错误";
					break;
				case 8:
					err = "课程已上架，不能设置申请上架";
					break;
				case 9:
					err = "类别错误";
					break;
				case 101:
					err = "网络错误";
					break;
				case 102:
					err = "数据格式错误";
					break;
				case 103:
					err = "网络超时";
					break;
				}
				Toast toast = Toast.makeText(CourseManagerActivity.this, "操作失败!原因: " + err, Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	}
}
