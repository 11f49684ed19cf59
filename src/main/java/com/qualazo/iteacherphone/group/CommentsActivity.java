/*
 * Shows the comments on one group video in a pull-to-refresh list and lets the user post a new
 * one. GetCommentsAsynTask requests a page of up to ten comments starting after mLastCommentId.
 * updateList clears the list when that cursor is 0 and appends otherwise, then moves the cursor to
 * the last comment received. Pull-down and onStart reset the cursor to 0; pull-up keeps it and
 * loads the next page. CommentGroupVideoAsynTask posts the text, puts the returned comment at the
 * top, raises the count and notifies GroupEventManager.
 */
package com.qualazo.iteacherphone.group;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.adapter.VideoCommentListViewAdapter;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.components.PullToRefreshBase;
import com.qualazo.iteacherphone.components.PullToRefreshListView;
import com.qualazo.iteacherphone.manager.GroupEventManager;
import com.qualazo.iteacherphone.model.bean.CommentInfo;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentsActivity extends AppCompatActivity {

	private VideoCommentListViewAdapter mCommentAdapter;
	private List<CommentInfo> mCommentList = new ArrayList<>();
	private BaseApplication myApp;
	private long mGroupVideoId;
	/**
	 * Starts from the launching extra and changes only when a post succeeds here; reloading the
	 * list never recounts it.
	 */
	private int mCommentCount = 0;
	private PullToRefreshListView mCommentListView;
	private View mNoCommentView;
	private Toolbar toolbar;
	/**
	 * Paging cursor: 0 means first page, otherwise the id of the last comment loaded. Example: a
	 * first page with ids 90 down to 81 leaves 81, so the next pull-up sends startid 81.
	 */
	private long mLastCommentId = 0;
	private static final int MAX_COMMENT_COUNT_PER_PAGE = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comments);
		
		myApp = (BaseApplication) getApplication();
		
		// get group video id and comment count
		Bundle bundle = getIntent().getExtras();
		mGroupVideoId = bundle.getLong("groupVideoId");
		mCommentCount = bundle.getInt("commentCount");
		
		toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("评论数：" + String.valueOf(mCommentCount));
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		
		mNoCommentView = findViewById(R.id.vNoComment);
		
		// layout listview
		mCommentListView = findViewById(R.id.comments_pull_refresh_view);

		mCommentAdapter = new VideoCommentListViewAdapter(this, mCommentList);
		mCommentListView.setAdapter(mCommentAdapter);
		mCommentListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Resetting the cursor makes updateList replace the list with the first page
				// instead of appending.
				mLastCommentId = 0;
				GetCommentsAsynTask getCommentsAsynTask = new GetCommentsAsynTask();
				getCommentsAsynTask.execute();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// The cursor is kept, so the next page is appended after what is already shown.
				GetCommentsAsynTask getCommentsAsynTask = new GetCommentsAsynTask();
				getCommentsAsynTask.execute();
			}
		});
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		final MenuItem comment = menu.add(Menu.NONE, 1, Menu.NONE, "评论");
		comment.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		comment.setIcon(R.drawable.add_comment_small);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case 1:
			this.clickComment(null);
			break;
		case android.R.id.home:
			this.finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs each time the screen becomes visible, including returns from other screens;
		// resetting the cursor keeps the reload from duplicating entries.
		mLastCommentId = 0;
		GetCommentsAsynTask getCommentsAsynTask = new GetCommentsAsynTask();
		getCommentsAsynTask.execute();
	}

	public void clickComment(View v) {

		// Reuses the nickname dialog layout and relabels its text field as the comment body.
		LayoutInflater factory = LayoutInflater.from(this); // 提示框
		final View dv = factory.inflate(R.layout.dialog_nickname_reset, null);
		final EditText etContent = dv.findViewById(R.id.etNickname);
		etContent.setHint("评论正文");
		
		new AlertDialog.Builder(this).setTitle("请输入您的评论")
				.setIcon(android.R.drawable.ic_dialog_info).setView(dv)
				.setPositiveButton("提交", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The text is posted as typed, including an empty string; the server's err value
				// decides the outcome.
				String contentText = etContent.getText().toString();
				CommentGroupVideoAsynTask commentGroupVideoAsynTask = new CommentGroupVideoAsynTask();
				commentGroupVideoAsynTask.execute(contentText);
			}
		}).setNegativeButton("取消", null).show();
	}

	class CommentGroupVideoAsynTask extends
			AsyncTask<String, Void, String> {
		/**
		 * 0 means success; otherwise it holds the server's own err value, 101 for a non-200
		 * status, 102 for a JSON error or 103 for an I/O error. It is set in the background and
		 * read in onPostExecute.
		 */
		private int errCode = 0;

		@Override
		protected String doInBackground(String... args) {
			String contentText = args[0];
			DefaultHttpClient httpclient = null;
			try {
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", "UTF-8");
				// Waits 5 seconds to connect and 30 seconds for data.
				HttpConnectionParams.setConnectionTimeout(parms, 5000);
				HttpConnectionParams.setSoTimeout(parms, 30000);
				httpclient = new DefaultHttpClient(parms);

				HttpPost httppost = new HttpPost("https://www.app-server.example/api/user/groupVideo");
				// The session id from the application object authenticates the request.
				httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				JSONObject json = new JSONObject();
				json.put("type", 2);
				json.put("groupvideoid", mGroupVideoId);
				json.put("content", contentText);
				// The whole request is one form field, "groupVideo", holding a JSON object with
				// type 2.
				params.add(new BasicNameValuePair("groupVideo", json.toString()));

				httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

				// 发送POST请求
				HttpResponse response = httpclient.execute(httppost);
				if (response.getStatusLine().getStatusCode() == 200) {
					String responseText = EntityUtils
							.toString(response.getEntity()).trim();

					JSONObject resultJson = new JSONObject(responseText);
					errCode = resultJson.getInt("err");
					if (errCode == 0) {
						// The raw text is returned only when err is 0; onPostExecute parses it
						// again to build the comment.
						return responseText;
					}
				} else {
					errCode = 101;
				}

			} catch (IOException e) {
				errCode = 103;
			} catch (JSONException e) {
				errCode = 102;
			} finally {
				if (httpclient != null) {
					// Runs on every path, so connections are released after success and after each
					// error.
					httpclient.getConnectionManager().shutdown();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// A non-null result implies errCode 0. If the returned comment lacks a field, errCode
			// becomes 102, and the failure toast follows the success toast.
			if(result != null) {
				Toast toast = Toast.makeText(CommentsActivity.this, "发布评论成功!", Toast.LENGTH_SHORT);
				toast.show();
				
				try {
					// 更新列表
					JSONObject json = new JSONObject(result);
					CommentInfo info = new CommentInfo();
					info.setCommentId(json.getLong("commentid"));
					info.setContent(json.getString("content"));
					info.setCreateDate(json.getLong("createdate"));
					info.setHead(json.getString("head"));
					info.setNickname(json.getString("nickname"));
					info.setUserId(json.getLong("userid"));
					
					++ mCommentCount;
					toolbar.setTitle("评论数：" + String.valueOf(mCommentCount));
					if (mNoCommentView.getVisibility() == View.VISIBLE)
						mNoCommentView.setVisibility(View.INVISIBLE);
					
					// New comments go to the top; the paging cursor is untouched, so later
					// pull-ups still continue from the last loaded page.
					mCommentList.add(0, info);
					mCommentAdapter.notifyDataSetChanged();
					
					// Trigger event
					GroupEventManager.getManager().groupVideoCommentAdded(mGroupVideoId, info);
					
				} catch (Exception e) {
					errCode = 102;
				}
				
			}
			
			if(errCode != 0) {
				Toast toast = Toast.makeText(CommentsActivity.this, "发布评论失败!", Toast.LENGTH_SHORT);
				toast.show();
			}
		}

	}

	class GetCommentsAsynTask extends AsyncTask<Void, Void, JSONObject> {
		private int errCode = 0;

		@Override
		protected JSONObject doInBackground(Void... args) {
			DefaultHttpClient httpclient = null;
			try {
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", "UTF-8");
				HttpConnectionParams.setConnectionTimeout(parms, 5000);
				HttpConnectionParams.setSoTimeout(parms, 30000);
				httpclient = new DefaultHttpClient(parms);

				HttpPost httppost = new HttpPost("https://www.app-server.example/api/user/getList");
				httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());

				JSONObject json = new JSONObject();
				// Type 6 requests the comment list for this video, starting after the cursor, with
				// at most MAX_COMMENT_COUNT_PER_PAGE rows.
				json.put("type", 6);
				json.put("groupvideoid", mGroupVideoId);
				json.put("startid", mLastCommentId);
				json.put("rows", MAX_COMMENT_COUNT_PER_PAGE);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("getList",
						json.toString()));
				httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

				// 发送POST请求
				HttpResponse response = httpclient.execute(httppost);
				if (response.getStatusLine().getStatusCode() == 200) {
					String strResult = EntityUtils
							.toString(response.getEntity()).trim();

					JSONObject resultJson = new JSONObject(strResult);
					errCode = resultJson.getInt("err");
					if (errCode == 0) {
						return resultJson;
					}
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
		protected void onPostExecute(JSONObject result) {
			if (result != null) {
				Message msg = new Message();
				updateList(result);
				
				// The pull indicator is stopped on success here and on failure below, so it never
				// keeps spinning.
				mCommentListView.onRefreshComplete();
				// An empty list after loading shows the "no comments" view; any entries hide it.
				if (mCommentList.size() > 0) {
					if (mNoCommentView.getVisibility() == View.VISIBLE)
						mNoCommentView.setVisibility(View.INVISIBLE);
					mCommentAdapter.notifyDataSetChanged();
				} else {
					if (mNoCommentView.getVisibility() == View.INVISIBLE)
						mNoCommentView.setVisibility(View.VISIBLE);
					mCommentAdapter.notifyDataSetChanged();
				}
			}

			if (errCode != 0) {
				Toast toast = Toast.makeText(CommentsActivity.this, "获得评论失败!",
						Toast.LENGTH_SHORT);
				toast.show();
				mCommentListView.onRefreshComplete();
			}
		}
	}
	
	private void updateList(JSONObject json) {
		// A zero cursor marks a fresh load, so old entries are dropped before the page is added.
		if (mLastCommentId == 0)
			mCommentList.clear();
		
		try {
			// If an entry is bad, the entries before it stay in the list, the cursor stays at the
			// last good one and a failure toast appears.
			JSONArray array = json.getJSONArray("list");
			int len = array.length();
			for (int i=0; i<len; i++) {
				JSONObject o = array.getJSONObject(i);
				CommentInfo info = new CommentInfo();
				info.setCommentId(o.getLong("commentid"));
				info.setContent(o.getString("content"));
				info.setCreateDate(o.getLong("createdate"));
				info.setHead(o.getString("head"));
				info.setNickname(o.getString("nickname"));
				info.setUserId(o.getLong("userid"));
				
				mCommentList.add(info);
				// After the loop the cursor equals the last comment's id. An empty page leaves the
				// cursor unchanged, so the next pull-up repeats the same request.
				mLastCommentId = info.getCommentId();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "获得评论失败!", Toast.LENGTH_SHORT).show();
		}
	}
	
}
