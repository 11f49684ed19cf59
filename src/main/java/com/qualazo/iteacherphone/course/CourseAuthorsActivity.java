/*
 * Shows a course's team members in a dialog-styled grid; the course arrives as the "course"
 * parcelable. onCreate builds the grid around mAuthorList, then queryData shows a progress dialog
 * and starts GetAuthorsAsynTask, which posts the course id to the server off the UI thread. Back
 * on the UI thread, processData parses the JSON array reply into mAuthorList and the adapter is
 * refreshed. Tapping a member opens their profile.
 */
package com.qualazo.iteacherphone.course;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.UserInfoActivity;
import com.qualazo.iteacherphone.adapter.AuthorGridViewAdapter;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.model.bean.UserInfo;
import com.qualazo.iteacherphone.model.bean.course.CourseInfo;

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

public class CourseAuthorsActivity extends Activity implements AdapterView.OnItemClickListener {
	public static final int REQUEST_CODE_ADD_AUTHOR = 1001;

	private ProgressDialog dialog;
	private GridView mGridView;
	/**
	 * Passed to AuthorGridViewAdapter when it is built; processData appends to it and
	 * onPostExecute then calls notifyDataSetChanged.
	 */
	private List<UserInfo> mAuthorList = new ArrayList<UserInfo>();
	private AuthorGridViewAdapter mAdapter;
	private BaseApplication myApp;
	private CourseInfo mCourseInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_course_authors);

		mCourseInfo = getIntent().getExtras().getParcelable("course");
		myApp = (BaseApplication) getApplication();
		initView();
		// initView has to run first because queryData shows the dialog it creates.
		queryData();
	}
	
	public void initView() {
		mGridView = findViewById(R.id.gridView1);
		mAdapter = new AuthorGridViewAdapter(this, mAuthorList);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(this);
		
		dialog = new ProgressDialog(this);
		dialog.setIndeterminate(true);
		dialog.setMessage("请稍候...");
	}

	@Override
	public void onDestroy() {
		// The null and isShowing checks let the activity be destroyed whether or not the query has
		// finished.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onDestroy();
	}

	private void queryData() {
		dialog.show();
		GetAuthorsAsynTask getAuthorsAsynTask = new GetAuthorsAsynTask();
		getAuthorsAsynTask.execute();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		
		return(super.onOptionsItemSelected(item));
	}
	
	// Any touch that reaches the activity closes the dialog.
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		setResult(RESULT_CANCELED);
		finish();
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes mAuthorList directly, in the order processData appended the entries.
		// The profile screen is opened with type 1.
		UserInfo item = mAuthorList.get(position);
		Bundle bundle = new Bundle();
		bundle.putInt("type", 1);
		bundle.putParcelable("userInfo", item);
		Intent intent = new Intent(this, UserInfoActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Adds one UserInfo per array element. userid, nickname, head and intro are required: if one
	 * is missing its getter throws, the error is rethrown as RuntimeException, and onPostExecute
	 * reports it as 102. Other fields are copied only when present, and isvip counts as true only
	 * for the value 1. Entries parsed before a failing one stay in the list.
	 */
	void processData(JSONArray jsonArray) {
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject json = jsonArray.getJSONObject(i);
				UserInfo user = new UserInfo();
				user.setUserId(json.getLong("userid"));
				user.setNickname(json.getString("nickname"));
				user.setHead(json.getString("head"));
				user.setDescr(json.getString("intro"));
				if (json.has("mobile")) {
					user.setMobile(json.getString("mobile"));
				}
				if (json.has("realname")) {
					user.setRealname(json.getString("realname"));
				}
				if (json.has("city")) {
					user.setCity(json.getString("city"));
				}
				if (json.has("username")) {
					user.setUsername(json.getString("username"));
				}
				if (json.has("email")) {
					user.setEmail(json.getString("email"));
				}
				if (json.has("city")) {
					user.setCity(json.getString("city"));
				}
				if (json.has("fans")) {
					user.setFans(json.getInt("fans"));
				}
				if (json.has("videos")) {
					user.setVideos(json.getInt("videos"));
				}
				if (json.has("likes")) {
					user.setLikes(json.getInt("likes"));
				}
				if (json.has("follows")) {
					user.setFollows(json.getInt("follows"));
				}
				if (json.has("isvip")) {
					user.setIsVip(json.getInt("isvip") == 1);
				}

				mAuthorList.add(user);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	class GetAuthorsAsynTask extends AsyncTask<Void, Void, String> {
		/**
		 * 0 means success; 101 is a non-200 status, 102 an unparsable or incomplete reply, 103 any
		 * exception during the request.
		 */
		private int errCode = 0;

		@Override
		protected String doInBackground(Void... params) {
			DefaultHttpClient httpclient = null;
			try {
				// 获取团队成员
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", "UTF-8");
				// 设置连接超时和 Socket 超时
				HttpConnectionParams.setConnectionTimeout(parms, 5000);
				HttpConnectionParams.setSoTimeout(parms, 30000);

				httpclient = new DefaultHttpClient(parms);

				HttpPost httppost = new HttpPost("https://www.courses.example/api/column/columnTeachers");
				// The session cookie from BaseApplication identifies the user; the course id goes
				// out as columnid inside a form field named columnTeachers.
				httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());

				JSONObject json = new JSONObject();
				json.put("columnid", mCourseInfo.getCourseId());

				// 添加参数
				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				paramList.add(new BasicNameValuePair("columnTeachers", json.toString()));
				httppost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));

				HttpResponse response = httpclient.execute(httppost);

				if (response.getStatusLine().getStatusCode() == 200) {
					String retSrc = EntityUtils.toString(response.getEntity()).trim();

					return retSrc;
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
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
			// A null result means doInBackground has already set errCode, so only the error
			// message follows.
			if (result != null) {
				try {
					JSONArray jsonArray = new JSONArray(result);

					processData(jsonArray);

					// Example: one author gives a single column, while three authors give two
					// columns.
					if (mAuthorList.size() < 2) {
						mGridView.setNumColumns(1);
					} else {
						mGridView.setNumColumns(2);
					}
					mAdapter.notifyDataSetChanged();
				} catch (Exception e) {
					// The adapter is refreshed even when parsing fails, so authors added before
					// the failure appear alongside the error toast.
					mAdapter.notifyDataSetChanged();
					errCode = 102;
				}
			}

			if (errCode != 0) {
				String errMsg = "未知错误";
				switch(errCode) {
				case 101: {
					errMsg = "网络错误";
					break;
				}
				case 102: {
					errMsg = "数据格式错误";
					break;
				}
				case 103: {
					errMsg = "网络连接超时";
					break;
				}
				}
				Toast.makeText(CourseAuthorsActivity.this, "很抱歉，获得团队成员列表失败: " + errMsg, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
