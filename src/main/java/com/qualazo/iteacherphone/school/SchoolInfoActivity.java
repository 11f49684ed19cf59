/*
 * Shows the details of one school, taken from the "schoolInfo" parcelable and the "isJoined" flag
 * in the launching intent, and lets a logged-in user apply to join it. onCreate sets the toolbar
 * title. initView then wires the join button, and initSchoolInfo fills the text fields, loads the
 * creator's avatar and starts DownLoadImage for the logo. When the logo arrives it is displayed,
 * then read back from the view's drawing cache and embedded in a QR code for the school page.
 * Joining runs through doJoin's dialog, joinSchool and JoinSchoolAsynTask, whose result code
 * becomes a toast. mIsJoined and btnAction are shared by these steps and by the background tasks.
 */
package com.qualazo.iteacherphone.school;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.TabsActivity;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.model.bean.SchoolInfo;
import com.qualazo.iteacherphone.utils.FormatUtils;
import com.qualazo.zxing.QREncodeUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.InputStream;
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
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SchoolInfoActivity extends AppCompatActivity {

	private Toolbar toolbar;
	/**
	 * Id of the settings menu item; onOptionsItemSelected matches on this same constant.
	 */
	private static final int MENUITEM_ID_SETUP = Menu.FIRST;
	private Button btnAction;

	/**
	 * Starts from the intent extra and becomes true after a successful join; whenever it is true
	 * the join button is hidden.
	 */
	private boolean mIsJoined = false;
	private SchoolInfo mSchoolInfo;
	private ImageView mIvSchoolLogo;
	private ImageView mIvQRCode;

	private BaseApplication myApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_school_info);

		myApp = (BaseApplication) getApplication();

		// 得到传递的Bundle对象
		Bundle bundle = getIntent().getExtras();
		// Precondition: the intent must carry extras with a "schoolInfo" parcelable, since
		// mSchoolInfo is dereferenced without checks from here on; a missing "isJoined" reads as
		// false.
		mSchoolInfo = (SchoolInfo) bundle.getParcelable("schoolInfo");
		mIsJoined = bundle.getBoolean("isJoined");

		toolbar = findViewById(R.id.toolbar);
		// 设置标题
		if (mSchoolInfo.getSimpleName() != null && !mSchoolInfo.getSimpleName().equals("")) {
			toolbar.setTitle(mSchoolInfo.getSimpleName());
		} else {
			toolbar.setTitle(mSchoolInfo.getSchoolName());
		}
		setSupportActionBar(toolbar);
		// ActionBar的设置--返回按钮
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		// ActionBar的标题设置
		// 设置标题要显示,setDisplayShowTitleEnabled(true);不设置不显示
		getSupportActionBar().setDisplayShowTitleEnabled(true);

		// Must run after mSchoolInfo and mIsJoined are read, because both the button visibility
		// and initSchoolInfo depend on them.
		initView();
	}

	private void initView() {
		btnAction = findViewById(R.id.btnAction);
		// For a member the button is hidden, but its listener is still attached below, so making
		// it visible again makes it work.
		if (mIsJoined) {
			btnAction.setVisibility(View.GONE);
		}
		btnAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Joining needs a login; without one only a toast is shown and no dialog opens.
				if (myApp.getIsLoggedin()) {
					doJoin();
				} else {
					String text = getResources().getString(R.string.tip_login_please);
					Toast toast = Toast.makeText(SchoolInfoActivity.this, text, Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		});

		initSchoolInfo();
	}

	/**
	 * Builds a dialog prefilled with the current user's real name; on OK it reads the name and the
	 * role radio and hands them to joinSchool. getUserInfo is only reached after the click handler
	 * has checked the login.
	 */
	private void doJoin() {
		LayoutInflater factory = LayoutInflater.from(this);
		final View dialogView = factory.inflate(R.layout.dialog_join_school, null);
		final EditText etName = dialogView.findViewById(R.id.etName);
		etName.setText(myApp.getUserInfo().getRealname());
		final RadioButton radioStudent = dialogView.findViewById(R.id.radio1);

		new AlertDialog.Builder(SchoolInfoActivity.this)
				.setTitle(getResources().getString(R.string.title_dialog_input_person_info))
				.setIcon(android.R.drawable.ic_dialog_info)
				.setView(dialogView)
				.setPositiveButton(getResources().getString(R.string.button_OK),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String realname = etName.getText().toString();
								// userType is 1 when radioStudent is checked and 0 otherwise, so
								// checking it sends "usertype":1 in the request JSON.
								int userType = 0;
								if (radioStudent.isChecked()) {
									userType = 1;
								}
								// joinSchool only starts an AsyncTask, so network and server
								// failures come back through the task's errCode, not through this
								// catch.
								try {
									joinSchool(mSchoolInfo.getSchoolId(), realname, userType);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
				)
				.setNegativeButton(getResources().getString(R.string.button_CANCEL), null)
				.show();
	}

	/**
	 * mIvQRCode is looked up here before the logo download starts, because
	 * DownLoadImage.onPostExecute writes to both mIvSchoolLogo and mIvQRCode.
	 */
	private void initSchoolInfo() {
		mIvSchoolLogo = findViewById(R.id.ivSchoolLogo);

		TextView tvSchoolName = findViewById(R.id.tvSchoolName);
		tvSchoolName.setText(mSchoolInfo.getSchoolName());

		TextView tvCreateDate = findViewById(R.id.tvCreateDate);
		// The creation timestamp is shown as year-month-day through FormatUtils.
		tvCreateDate.setText(FormatUtils.timestampToString(mSchoolInfo.getCreateDate(), "yyyy-MM-dd"));

		TextView tvCreator = findViewById(R.id.tvCreator);
		tvCreator.setText(mSchoolInfo.getCreatorNickname());

		TextView tvUserCount = findViewById(R.id.tvUserCount);
		tvUserCount.setText(String.valueOf(mSchoolInfo.getUserCount()));

		TextView tvTeacherCount = findViewById(R.id.tvTeacherCount);
		tvTeacherCount.setText(String.valueOf(mSchoolInfo.getTeacherCount()));

		TextView tvVideoCount = findViewById(R.id.tvVideoCount);
		tvVideoCount.setText(String.valueOf(mSchoolInfo.getVideoCount()));

		TextView tvDescr = findViewById(R.id.tvDescr);
		// When the description is null or empty, the layout's own text stays in place.
		if (mSchoolInfo.getDescr() != null && !mSchoolInfo.getDescr().equals("")) {
			tvDescr.setText(mSchoolInfo.getDescr());
		}

		ImageView ivCreatorHead = findViewById(R.id.ivCreatorHead);
		DisplayImageOptions options_2 = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default_user_head)          // 设置图片下载期间显示的图片
				.showImageForEmptyUri(R.drawable.default_user_head)  // 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.ic_error)       // 设置图片加载或解码过程中发生错误显示的图片
				.cacheInMemory(true)                        // 设置下载的图片是否缓存在内存中
				.cacheOnDisc(false)                         // 设置下载的图片是否缓存在SD卡中
				.displayer(new RoundedBitmapDisplayer(5))  // 设置成圆角图片
				.bitmapConfig(Bitmap.Config.RGB_565)        // 设置图片的解码类型
				.build();
		// Relies on the static imageLoader in TabsActivity being initialised before this screen
		// opens; the avatar gets rounded corners and uses the default head image while loading or
		// when the URL is empty.
		TabsActivity.imageLoader.displayImage(mSchoolInfo.getCreatorHead(), ivCreatorHead, options_2);

		View vAuthed = findViewById(R.id.vAuthed);
		// Only auth status 2 shows the authenticated badge; every other value hides it.
		if (mSchoolInfo.getAuthStatus() != 2) {
			vAuthed.setVisibility(View.GONE);
		} else {
			vAuthed.setVisibility(View.VISIBLE);
		}

		mIvQRCode = findViewById(R.id.ivQRCode);

		String head_url = mSchoolInfo.getSchoolLogo();
		DownLoadImage downLoadImage = new DownLoadImage();
		// The logo is fetched off the UI thread, and QR generation waits for it in onPostExecute.
		downLoadImage.execute(head_url);
	}

	/**
	 * Downloads the single URL it is given into a Bitmap; any exception is printed and yields a
	 * null result.
	 */
	private class DownLoadImage extends AsyncTask<String, Integer, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... params) {
			String url = params[0];
			System.out.println(url);
			Bitmap tmpBitmap = null;
			try {
				InputStream is = new URL(url).openStream();
				// decodeStream returns null for data it cannot decode; either way the result is
				// passed to onPostExecute.
				tmpBitmap = BitmapFactory.decodeStream(is);
				is.close();
			} catch (Exception e) {
				e.printStackTrace();

			}
			return tmpBitmap;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			Resources res = getResources();
			Drawable drawable = new BitmapDrawable(res, result);
			mIvSchoolLogo.setImageDrawable(drawable);

			// 生成带学校Logo的二维码
			String codeString = "http://www.classvideo.example/mobile/school.jsp?schoolid="+mSchoolInfo.getSchoolId();
			// The drawing cache captures the logo as rendered in the ImageView, and that bitmap is
			// passed to createQRImage along with a 320 by 320 size.
			mIvSchoolLogo.setDrawingCacheEnabled(true);
			Bitmap logoBm = mIvSchoolLogo.getDrawingCache();
			Bitmap bmp = QREncodeUtil.createQRImage(codeString, 320, 320, logoBm);
			mIvQRCode.setImageBitmap(bmp);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Only the school's creator sees the settings item: the user must be logged in and the
		// creator id must equal the current user id.
		if (myApp.getIsLoggedin() && mSchoolInfo.getCreatorId() == myApp.getUserInfo().getUserId()) {
			MenuItem item = menu.add(Menu.NONE, MENUITEM_ID_SETUP, Menu.NONE, "学校设置");
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			item.setIcon(R.drawable.settings_white_48);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Opens settings with the same SchoolInfo and then finishes, so pressing back from
			// settings does not return to this screen.
			case MENUITEM_ID_SETUP:
				Bundle bundle = new Bundle();
				bundle.putParcelable("schoolInfo", mSchoolInfo); // 传递SchoolInfo对象
				Intent intent = new Intent(SchoolInfoActivity.this, SchoolSettingsActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
				break;

			// The toolbar's up arrow closes the activity.
			case android.R.id.home:
				finish();
				break;

			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// StatService page tracking expects onResume and onPause calls in pairs, so these two
		// overrides belong together.
		StatService.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	/**
	 * 以指定的姓名和用户类型申请加入学校
	 */
	public void joinSchool(long schoolId, String realname, int userType){
		// The task takes String varargs, so the arguments are stringified here and parsed back in
		// doInBackground in the same order: id, name, type.
		JoinSchoolAsynTask joinSchoolAsynTask = new JoinSchoolAsynTask();
		joinSchoolAsynTask.execute(String.valueOf(schoolId), realname, String.valueOf(userType));
	}

	class JoinSchoolAsynTask extends AsyncTask<String, Void, Void> {
		/**
		 * 0 means success; other values come from the server's "err" field or from local codes:
		 * 101 for a non-200 status, 102 for bad JSON, 103 for any other exception.
		 */
		private int errCode = 0;
		@Override
		protected Void doInBackground(String... args) {
			Long schoolId = Long.valueOf(args[0]);
			String realname = args[1];
			int userType = Integer.valueOf(args[2]);
			DefaultHttpClient httpclient = null;
			try {
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", "UTF-8");
				// Connection timeout is 5 seconds and read timeout is 30 seconds.
				HttpConnectionParams.setConnectionTimeout(parms, 5 * 1000);
				HttpConnectionParams.setSoTimeout(parms, 30 * 1000);
				httpclient = new DefaultHttpClient(parms);

				HttpPost httppost = new HttpPost("https://www.edu-portal.example/api/school/joinSchool");
				// The request is tied to the user's session by sending the app's session id as the
				// JSESSIONID cookie.
				httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
				//封装的数据
				JSONObject json = new JSONObject();
				json.put("schoolid", schoolId);
				json.put("realname", realname);
				json.put("usertype", userType);
				List<NameValuePair> postParams = new ArrayList<NameValuePair>();
				// The JSON is sent as one URL-encoded UTF-8 form field named "joinSchool", for
				// example joinSchool={"schoolid":7,"realname":"...","usertype":1}.
				postParams.add(new BasicNameValuePair("joinSchool", json.toString()));
				httppost.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));

				HttpResponse response = httpclient.execute(httppost);
				if (response.getStatusLine().getStatusCode() == 200){
					String strResult = EntityUtils.toString(response.getEntity());
					strResult = strResult.trim();
					JSONObject jsonObj = new JSONObject(strResult);
					// getInt throws JSONException when "err" is absent, which leads to errCode
					// 102.
					errCode = jsonObj.getInt("err");
				} else {
					errCode = 101;// 网络错误
				}
			} catch (JSONException e) {
				errCode = 102;// json格式错误
			} catch (Exception e) {
				errCode = 103;// 其他异常
			} finally {
				if (httpclient != null) {
					// Shutting down in finally releases the connection manager on success and on
					// every error path.
					httpclient.getConnectionManager().shutdown();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// On success the join state is recorded and the button is hidden, so the user cannot
			// submit twice from this screen.
			if(errCode == 0) { // 加入成功
				mIsJoined = true;
				btnAction.setVisibility(View.GONE);
				String info = getResources().getString(R.string.tip_join_school_successed);
				Toast.makeText(SchoolInfoActivity.this, info, Toast.LENGTH_LONG).show();
			} else {
				String text = getResources().getString(R.string.error_unknow);
				// Codes 1, 2, 3 and 101 get specific messages; 102, 103 and any other server value
				// keep the generic unknown-error text.
				switch (errCode) {
					case 1:
						text = getResources().getString(R.string.error_unloggedin);
						break;
					case 2:
						text = getResources().getString(R.string.error_schoool_not_existed);
						break;
					case 3:
						text = getResources().getString(R.string.error_schooolname_is_null);
						break;
					case 101:
						text = getResources().getString(R.string.error_network);
						break;
				}
				Toast.makeText(SchoolInfoActivity.this, text, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Posts a group id to the membership endpoint and, on a 200 reply, sets mIsJoined from the
	 * "join" field; onPostExecute then updates the button.
	 */
	class IsJoinedAsynTask extends AsyncTask<Long, Void, Void> {
		private int errCode = 0;
		@Override
		protected Void doInBackground(Long... ids) {
			Long groupId = ids[0];
			DefaultHttpClient httpclient = null;
			try {
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", "UTF-8");
				HttpConnectionParams.setConnectionTimeout(parms, 5 * 1000);
				HttpConnectionParams.setSoTimeout(parms, 30 * 1000);
				httpclient = new DefaultHttpClient(parms);

				//封装的数据
				HttpPost httppost = new HttpPost("https://www.edu-portal.example/api/web/isGroupMember");
				httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
				List<NameValuePair> postParams = new ArrayList<NameValuePair>();
				postParams.add(new BasicNameValuePair("groupId", String.valueOf(groupId)));
				httppost.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));

				HttpResponse response = httpclient.execute(httppost);
				if (response.getStatusLine().getStatusCode() == 200){
					String strResult = EntityUtils.toString(response.getEntity());
					strResult = strResult.trim();
					JSONObject jsonObj = new JSONObject(strResult);
					// A reply without "join" leaves mIsJoined unchanged; join greater than 0 means
					// member, and 0 or less means not a member.
					if(jsonObj.has("join")) {
						int join = jsonObj.getInt("join");
						if(join > 0) {
							mIsJoined = true;
						} else {
							mIsJoined = false;
						}
					}
				} else {
					errCode = 101;// 网络错误
				}
			} catch (JSONException e) {
				errCode = 102;// json格式错误
			} catch (Exception e) {
				errCode = 103;// 其他异常
			} finally {
				if (httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The button changes only when errCode is still 0; after any error it keeps its
			// current visibility.
			if(errCode == 0) {
				if (mIsJoined) {
					btnAction.setVisibility(View.GONE);
				} else {
					btnAction.setVisibility(View.VISIBLE);
				}
			}
		}
	}
}
