/*
 * Shows the signed-in user's managed courses in a grid whose first cell is a fixed "create new"
 * entry. onCreate builds the views and, when logged in, calls loadManagedDatas, which resets the
 * list to that single entry and starts GetManagedCoursesAsynTask; its onPostExecute appends the
 * parsed courses through parseCoursesList and switches between the grid and an empty-state panel.
 * mManagedList is shared by the adapter, both background tasks' UI callbacks, activity results and
 * course-change events, and every index loop over it starts at 1 to skip the entry. Deleting goes
 * through a confirmation dialog and DeleteCourseAsynTask. Listeners registered with the two event
 * managers in onCreate are removed in onDestroy.
 */
package com.qualazo.iteacherphone.course;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qualazo.iteacherphone.LoginActivity;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.adapter.MyCourseGridViewAdapter;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.components.LineGridView;
import com.qualazo.iteacherphone.interfaces.OnCourseEventListener;
import com.qualazo.iteacherphone.interfaces.OnSystemEventListener;
import com.qualazo.iteacherphone.manager.CourseEventManager;
import com.qualazo.iteacherphone.manager.SystemEventManager;
import com.qualazo.iteacherphone.model.bean.course.CourseInfo;
import com.qualazo.iteacherphone.model.bean.course.CourseItem;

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

public class CoursesManagerActivity extends AppCompatActivity implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		View.OnClickListener, 
		OnSystemEventListener, OnCourseEventListener {

	/**
	 * Request code that ties a CreateCourseActivity launch to its result in onActivityResult.
	 */
	public static final int REQUEST_CODE_CREATE_COURSE = 1001;
	/**
	 * Sent as the "rows" form value with page 1, so one request asks for up to 1000 courses at
	 * once.
	 */
	public static final int MAX_ROWS_PER_PAGE = 1000;

	private Toolbar toolbar;
	private BaseApplication myApp;

	private RelativeLayout bar;

	private LineGridView mGvManaged;
	private MyCourseGridViewAdapter mManagedAdapter;
	/**
	 * Backing list of the grid adapter; once loaded, index 0 holds the placeholder item with
	 * course id 0 and real courses follow from index 1.
	 */
	private List<CourseItem> mManagedList = new ArrayList<CourseItem>();
	private TextView mTvManaged;
	private View mViewManaged;
	private Button mBtnManaged;
	
	/**
	 * Single indeterminate progress dialog, shown before each background request and dismissed in
	 * that task's onPostExecute and in onDestroy.
	 */
	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_courses_manager);

		myApp = (BaseApplication) getApplication();

		toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("课程/专辑");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		
		dialog = new ProgressDialog(this);
		dialog.setIndeterminate(true);

		initView();
		
		// Logged-out users get no request; the empty panel's button is relabelled as a login
		// prompt, and onClick sends it to LoginActivity.
		if (myApp.getIsLoggedin()) {
			loadManagedDatas();
		} else {
			mTvManaged.setText("登录后才能显示创建或参与创作的课程/专辑");
			mBtnManaged.setText("立即登录");
			mBtnManaged.setVisibility(View.VISIBLE);
		}

		// Registration lets onCourseInfoChanged and onLoginStateChanged update this screen.
		CourseEventManager.getManager().registerListener(this);
		SystemEventManager.getManager().registerListener(this);
	}

	/**
	 * Binds the grid to mManagedList through the adapter, so later list changes only need
	 * notifyDataSetChanged to show up.
	 */
	public void initView() {
		bar = this.findViewById(R.id.outframe);
		bar.setVisibility(View.GONE);

		mGvManaged = findViewById(R.id.gvManaged);
		mTvManaged = findViewById(R.id.tvManaged);
		mViewManaged = findViewById(R.id.vManaged);
		mBtnManaged = findViewById(R.id.btnLogin2);
		mBtnManaged.setOnClickListener(this);

		mManagedAdapter = new MyCourseGridViewAdapter(this, mManagedList);
		mGvManaged.setAdapter(mManagedAdapter);

		mGvManaged.setOnItemClickListener(this);
		mGvManaged.setOnItemLongClickListener(this);
	}
	
	/**
	 * Clears any earlier contents before adding the placeholder, so a reload after login does not
	 * duplicate courses; the fetched courses are appended after it on the UI thread.
	 */
	private void loadManagedDatas() {
		mManagedList.clear();
		CourseInfo addNew = new CourseInfo();
		addNew.setCourseId(0L);
		mManagedList.add(new CourseItem(addNew));
		mManagedAdapter.notifyDataSetChanged();

		dialog.show();
		
		GetManagedCoursesAsynTask t = new GetManagedCoursesAsynTask();
		t.execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		return true;
	}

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

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Dismissing here keeps the dialog from outliving its window if a task is still running;
		// removing the listeners pairs with the registration in onCreate.
		dialog.dismiss();
		CourseEventManager.getManager().removeListener(this);
		SystemEventManager.getManager().removeListener(this);
	}

	public void clickClose(View v) {
		finish();
	}

	@Override
	public void onClick(View v) {
		// The same button opens course creation when logged in and the login screen otherwise,
		// matching the label set for each state.
		if (v.getId() == R.id.btnLogin2) {
			if (myApp.getIsLoggedin()) {
				Intent intent = new Intent(this, CreateCourseActivity.class);
				startActivityForResult(intent, REQUEST_CODE_CREATE_COURSE);
			} else {
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (parent.getId() == mGvManaged.getId()) {
			// Position 0 is always the placeholder, so any other position maps directly to a real
			// course in mManagedList.
			if (position == 0) { // 发布课程
				Intent intent = new Intent(this, CreateCourseActivity.class);
				startActivityForResult(intent, REQUEST_CODE_CREATE_COURSE);
			} else {
				CourseInfo course = mManagedList.get(position).getCourseInfo();

				Intent intent = new Intent(this, CourseManagerActivity.class);
				Bundle b = new Bundle();
				b.putParcelable("course", course);
				intent.putExtras(b);

				startActivity(intent);
			}
		} 
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		if (parent.getId() == mGvManaged.getId()) {
			// Returning false leaves the long press on the placeholder unhandled, so only real
			// courses toggle selection.
			if (position == 0)
				return false;

			mManagedAdapter.changeSelection(view, position);
		} 

		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent returnedIntent) {
		super.onActivityResult(requestCode, resultCode, returnedIntent);
		switch (requestCode) {
		case REQUEST_CODE_CREATE_COURSE:
			if (resultCode == Activity.RESULT_OK) {
				// A successful creation returns the new course as a parcelable under "course"; it
				// is inserted at index 1 so it appears first, right after the placeholder.
				CourseInfo newCourse = returnedIntent.getExtras()
						.getParcelable("course");

				// If the empty-state panel was showing because no courses existed, the grid is
				// revealed and the panel and button hidden.
				if (mGvManaged.getVisibility() != View.VISIBLE) {
					mGvManaged.setVisibility(View.VISIBLE);
					mViewManaged.setVisibility(View.GONE);
					mBtnManaged.setVisibility(View.GONE);
				}
				mManagedList.add(1, new CourseItem(newCourse));
				mManagedAdapter.notifyDataSetChanged();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onNetworkChanged(NetworkInfo info) {
	}

	@Override
	public void onLoginStateChanged(int logged) {
		// Reads the current login state from the application rather than the passed value, and
		// reloads only when logged in.
		if (myApp.getIsLoggedin()) {
			mBtnManaged.setVisibility(View.GONE);
			loadManagedDatas();
		}
	}

	@Override
	public void onUserInfoUpdate() {
	}

	@Override
	public void onNotifyCountChanged(int count) {
	}

	@Override
	public void onPointsChanged(long newPoints) {
	}

	/**
	 * Items whose course id is 0, such as the placeholder, are ignored; a real course is deleted
	 * only after the user confirms the dialog.
	 */
	public void onClickDeleteCourse(int position) {
		final CourseItem item = mManagedList.get(position);
		if (item != null) {
			if (item.getCourseInfo().getCourseId() != 0) {
				new AlertDialog.Builder(this).setTitle("提醒").setMessage(
						"课程删除后相关信息（如创作团队、知识地图等）将同时被删除，您确定要删除该课程吗？")
						.setIcon(R.drawable.ic_launcher).setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dlg,
											int whichButton) {
										dialog.show();
										
										DeleteCourseAsynTask t = new DeleteCourseAsynTask();
										t.execute(item.getCourseInfo().getCourseId());
										
										// Marks this activity's result as OK once the user
										// confirms, so the caller is told that the course set may
										// have changed.
										setResult(Activity.RESULT_OK);
									}
								}).setNegativeButton("取消", null).show();
			}
		}
	}

	@Override
	public void onCourseInfoChanged(CourseInfo course) {
		// Swaps in a new CourseItem for the matching id while carrying over its checked state, and
		// refreshes the grid only when a match was found.
		boolean bFound = false;
		for (int i = 1; i < mManagedList.size(); i++) {
			CourseItem ei = mManagedList.get(i);
			if (course.getCourseId() == ei.getCourseInfo().getCourseId()) {
				mManagedList.remove(i);
				mManagedList.add(i, new CourseItem(course, ei.getChecked()));
				bFound = true;
				break;
			}
		}

		if (bFound) {
			mManagedAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Fetches the user's courses over HTTP off the UI thread and reports back through errCode and
	 * coursesJson, which onPostExecute reads on the UI thread.
	 */
	class GetManagedCoursesAsynTask extends AsyncTask<Void, Void, Void> {

		private int errCode = 0;
		private JSONObject coursesJson;
		
		@Override
		protected Void doInBackground(Void... params) {
			DefaultHttpClient httpclient = null;
			try {

				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", "UTF-8");
				// Connecting may take up to 5000 ms and waiting for data up to 30000 ms before an
				// exception ends up as errCode 103.
				HttpConnectionParams.setConnectionTimeout(parms, 5000);
				HttpConnectionParams.setSoTimeout(parms, 30000);
				
				httpclient = new DefaultHttpClient(parms);
				HttpPost httppost = new HttpPost(
						"https://www.service.example/api/column/columns");

				// The session id is sent as a JSESSIONID cookie so the server answers for the
				// logged-in user.
				httppost.setHeader("Cookie", "JSESSIONID="
						+ myApp.getSessionId());

				List<NameValuePair> params1 = new ArrayList<NameValuePair>();
				params1.add(new BasicNameValuePair("page", "1"));
				params1.add(new BasicNameValuePair("rows",
						String.valueOf(MAX_ROWS_PER_PAGE)));
				params1.add(new BasicNameValuePair("type", "1"));

				httppost.setEntity(new UrlEncodedFormEntity(params1, HTTP.UTF_8));

				HttpResponse response = httpclient.execute(httppost);

				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String strResult = EntityUtils
							.toString(response.getEntity());
					strResult = strResult.trim();
					JSONObject jsonObj = new JSONObject(strResult);

					// When "count" is zero coursesJson stays null, so onPostExecute finds only the
					// placeholder and shows the empty state instead of an error.
					int count = jsonObj.getInt("count"); 
					if (count > 0) { 
						coursesJson = jsonObj;
					} 
				} else {
					errCode = 101;  /*网络错误*/
				}
			} catch (JSONException e) {
				errCode = 102;  /*JSON解析错误*/
			} catch (Exception e) {
				errCode = 103;  /*网络超时*/
			} finally {
				// The connection manager is shut down on every path, including failures.
				if (httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			
			dialog.dismiss();
			
			// A parsing failure is rethrown by parseCoursesList as a RuntimeException and turned
			// into errCode 102 here, so the user sees the failure toast.
			if (errCode == 0 && coursesJson != null) {
				try {
					parseCoursesList(1, coursesJson);
				} catch (RuntimeException e) {
					errCode = 102;
				}
			}
			if (errCode == 0) {
				// Size greater than 1 means at least one course beyond the placeholder was added.
				if (mManagedList.size() > 1) {
					mGvManaged.setVisibility(View.VISIBLE);
					mViewManaged.setVisibility(View.GONE);
					
					mManagedAdapter.notifyDataSetChanged();
					
					mBtnManaged.setVisibility(View.GONE);
				} else {
					mGvManaged.setVisibility(View.INVISIBLE);
					mViewManaged.setVisibility(View.VISIBLE);
					
					mTvManaged.setText("您尚未创建或参与创作任何课程/专辑。");
					mBtnManaged.setVisibility(View.VISIBLE);
					mBtnManaged.setText("立即创建");
				}
			} else {
				Toast toast = Toast.makeText(CoursesManagerActivity.this, "获得我的课程列表失败!",
						Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	}
	
	/**
	 * Asks the server to delete one course and, on success, removes it from the grid; the course
	 * id comes as the single execute argument.
	 */
	class DeleteCourseAsynTask extends AsyncTask<Long, Void, Void> {

		private long courseId;
		private int errCode = 0;
		
		@Override
		protected Void doInBackground(Long... params) {
			courseId = params[0];
			
			DefaultHttpClient httpclient = null;
			try {

				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", "UTF-8");
				HttpConnectionParams.setConnectionTimeout(parms, 10000);
				HttpConnectionParams.setSoTimeout(parms, 30000);
				
				httpclient = new DefaultHttpClient(parms);
				HttpPost httppost = new HttpPost(
						"https://www.service.example/api/column/delColumn");

				httppost.setHeader("Cookie", "JSESSIONID="
						+ myApp.getSessionId());

				JSONObject json = new JSONObject();
				// The id goes inside a JSON object that is itself sent as the form value
				// "delColumn".
				json.put("columnid", courseId);

				List<NameValuePair> params1 = new ArrayList<NameValuePair>();
				params1.add(new BasicNameValuePair("delColumn",
						json.toString()));

				httppost.setEntity(new UrlEncodedFormEntity(params1, HTTP.UTF_8));

				HttpResponse response = httpclient.execute(httppost);

				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String strResult = EntityUtils.toString(response.getEntity());
					strResult = strResult.trim();
					JSONObject jsonObj = new JSONObject(strResult);

					// Success depends on the server's "err" field being 0; nonzero values such as
					// 1, 2 or 3 are shown as reasons in onPostExecute.
					errCode = jsonObj.getInt("err"); 
				} else {
					errCode = 101;
				}
			} catch (JSONException e) {
				errCode = 102;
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
		protected void onPostExecute(final Void result) {
			
			dialog.dismiss();
			
			if (errCode == 0) {
				// Removes only the first item with the deleted id, starting at index 1 so the
				// placeholder is never touched.
				for (int i = 1; i < mManagedList.size(); i++) {
					CourseItem ei = mManagedList.get(i);
					if (ei.getCourseInfo().getCourseId() == courseId) {
						mManagedList.remove(i);
						break;
					}
				}
				
				mManagedAdapter.notifyDataSetChanged();
				Toast toast = Toast.makeText(CoursesManagerActivity.this, "课程已删除!",
						Toast.LENGTH_SHORT);
				toast.show();
			} else {
				String err = "未知错误";
				// Codes without a case here, including the local 102 for bad JSON, keep the
				// generic unknown-error text.
				switch(errCode) {
				case 101:
					err = "网络错误";
					break;
				case 103:
					err = "网络超时";
					break;
				case 1:
					err = "您尚未登录";
					break;
				case 2:
					err = "您不是本课程的创建人，没有删除本课程的权限";
					break;
				case 3:
					err = "本课程已有用户订阅，不允许被删除！";
					break;
				}
				Toast toast = Toast.makeText(CoursesManagerActivity.this, "删除课程失败!原因: " + err,
						Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	}
	
	/**
	 * Builds every course into a separate list and appends it to mManagedList only after all
	 * entries parse, so a bad entry leaves the grid unchanged; the type argument is not used.
	 */
	private void parseCoursesList(int type, JSONObject json) {
		try {
			JSONArray list = json.getJSONArray("list");
			List<CourseItem> parsed = new ArrayList<CourseItem>();
			int count = list.length();
			for (int i = 0; i < count; i++) {
				JSONObject jo = list.getJSONObject(i);
				CourseInfo item = new CourseInfo();
				item.setCourseId(jo.getLong("columnid"));
				item.setName(jo.getString("title"));
				item.setCatalogCode(jo.getString("catalog"));
				item.setAuthor(jo.getString("author"));
				item.setDescr(jo.getString("intro"));
				item.setExerciseCount(jo.getInt("exercisenum"));
				item.setVideoCount(jo.getInt("videonum"));
				item.setSubscribeCount(jo.getInt("subscribenum"));
				// "likeCount" and "commentCount" are optional and skipped when absent, while every
				// other key is required and a missing one fails the whole parse.
				if ( jo.has("likeCount") )
					item.setLikeCount(jo.getInt("likeCount"));
				if ( jo.has("commentCount") )
					item.setCommentCount(jo.getInt("commentCount"));
				item.setFaceUrl(jo.getString("bigthumb"));
				item.setFaceThumbUrl(jo.getString("thumb"));
				item.setAuthorCount(jo.getInt("teachernum"));
				item.setPrice(jo.getInt("fee"));
				item.setPublisherId(jo.getLong("userid"));
				item.setSaleTimestamp(jo.getLong("saledate"));
				item.setAuditTimestamp(jo.getLong("auditdate"));
				item.setApplyTimestamp(jo.getLong("applydate"));
				item.setCreateTimestamp(jo.getLong("createdate"));
				item.setAuditMessage(jo.getString("reason"));
				item.setStatus(jo.getInt("status"));
				// The server sends these flags as integers; any nonzero value counts as true.
				item.setSubscribed((jo.getInt("issubscribe") != 0) ? true : false);
				item.setJoined((jo.getInt("isjoin") != 0) ? true : false);

				parsed.add(new CourseItem(item));
			}
			mManagedList.addAll(parsed);
		} 
		catch (Exception e) {
			e.printStackTrace();
			// Wrapping as a RuntimeException lets the caller catch one unchecked type.
			throw new RuntimeException(e);
		}	
	}
}
