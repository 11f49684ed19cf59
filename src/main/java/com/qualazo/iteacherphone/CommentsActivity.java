/*
 * Displays the comments on one group video and lets the user post a new one. Comments are fetched
 * from the server ten at a time by POST requests that carry the session cookie. Background
 * AsyncTasks never touch views; they post Messages to the main-thread handler, which changes
 * mCommentList and tells the adapter. mLastCommentId is the paging cursor shared by these steps:
 * zero means start over and clear the list, and each loaded page moves it to the last comment
 * received. onStart and a header pull reset the cursor, while a footer pull keeps it so the next
 * page is appended.
 */
package com.qualazo.iteacherphone;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.qualazo.iteacherphone.adapter.VideoCommentListViewAdapter;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.components.PullToRefreshView;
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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both pull listeners so that pulling the header or the footer of the refresh view
 * calls back into this activity.
 */
public class CommentsActivity extends Activity implements PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener{
	private PullToRefreshView mPullToRefreshView;
	
	/**
	 * Read from the intent extras; it is sent with every fetch and post and passed on when a new
	 * comment is reported.
	 */
	private long mGroupVideoId;
	/**
	 * The same list instance is given to the adapter, so changes show only after
	 * notifyDataSetChanged; the handler is the only code path that changes it.
	 */
	private List<CommentInfo> mCommentList = new ArrayList<CommentInfo>();
	private ListView mCommentListView;
	
	private VideoCommentListViewAdapter mCommentAdapter;
	private View mNoCommentView;
	/**
	 * Starts from the intent extra and only grows by one per successful post; loading pages never
	 * updates it.
	 */
	private int mCommentCount = 0;
	
	/**
	 * Zero means reload from the first page; updateList clears the list in that case.
	 */
	private long mLastCommentId = 0;
	private final static int MAX_COMMENT_COUNT_PER_PAGE = 10;
	
	private BaseApplication myApp;
	
	/**
	 * Codes for the handler's messages, sent by the two background tasks.
	 */
	private final static int WHAT_GET_COMMENTS_SUCCESSED = 1;
	private final static int WHAT_GET_COMMENTS_FAILED = 2;
	private final static int WHAT_COMMENT_GROUPVIDEO_SUCCESSED = 3;
	private final static int WHAT_COMMENT_GROUPVIDEO_FAILED = 4;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comments);
		myApp = (BaseApplication)getApplication();
		ActionBar actionBar = this.getActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		Bundle bundle = this.getIntent().getExtras();
		// The launching intent must carry extras; a missing key reads as 0 from the Bundle.
		mGroupVideoId = bundle.getLong("groupVideoId");
		mCommentCount = bundle.getInt("commentCount");
		
		mNoCommentView = this.findViewById(R.id.vNoComment);
		
		this.setTitle("评论数："+String.valueOf(mCommentCount));
		
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.comments_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		
		mCommentListView = (ListView)this.findViewById(R.id.lvComments);
		mCommentAdapter = new VideoCommentListViewAdapter(this, mCommentList);
		mCommentListView.setAdapter(mCommentAdapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item id 1 is the value matched in onOptionsItemSelected.
		MenuItem add=menu.add(0,1,0,"评论");     
		add.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);     
		add.setIcon(R.drawable.add_comment_small);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId())
		{
		case 1:
			// clickComment ignores its view argument, so null is enough here.
			clickComment(null);
			break;
		case android.R.id.home: 
			finish();
			break;
		
		}
		return super.onOptionsItemSelected(item);
	}

	


	@Override
	protected void onStart() {
		super.onStart();
		// Runs each time the activity becomes visible, including on return from another screen, so
		// the first page is fetched again and replaces the list.
		mLastCommentId = 0;
		GetCommentsAsynTask getCommentsAsynTask = new GetCommentsAsynTask();
		getCommentsAsynTask.execute();
	}
	

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// The fetch starts after a one second delay, and the footer indicator is cleared as soon
		// as the task is started, not when its data arrives.
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				GetCommentsAsynTask getCommentsAsynTask = new GetCommentsAsynTask();
				getCommentsAsynTask.execute();
				
				mPullToRefreshView.onFooterRefreshComplete();
			}
		}, 1000);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				// A header pull restarts at the first page, so the current list is replaced rather
				// than extended.
				mLastCommentId = 0;
				GetCommentsAsynTask getCommentsAsynTask = new GetCommentsAsynTask();
				getCommentsAsynTask.execute();
				
				mPullToRefreshView.onHeaderRefreshComplete();
			}
		}, 1000);
	}

	/**
	 * Created while the activity is built on the main thread, so handleMessage runs on the UI
	 * thread and may touch views.
	 */
	Handler handler = new Handler(){
		  public void handleMessage(Message msg) {
				
				if (msg.what == WHAT_GET_COMMENTS_SUCCESSED) {
					// updateList runs first so the empty-view choice below sees the list after
					// this page is applied.
					updateList((JSONObject) msg.obj);
					if (mCommentList.size() > 0) {
						if (mNoCommentView.getVisibility() == View.VISIBLE) {
							mNoCommentView.setVisibility(View.INVISIBLE);
						}
						mCommentAdapter.notifyDataSetChanged();
					} else {
						if (mNoCommentView.getVisibility() == View.INVISIBLE) {
							mNoCommentView.setVisibility(View.VISIBLE);
						}
						mCommentAdapter.notifyDataSetChanged();
					}
				} else if (msg.what == WHAT_GET_COMMENTS_FAILED) {
					Toast toast = Toast.makeText(CommentsActivity.this, "获得评论失败!", 0);
					toast.show();
				} else if (msg.what == WHAT_COMMENT_GROUPVIDEO_SUCCESSED) {
					Toast toast = Toast.makeText(CommentsActivity.this, "发布评论成功!", 0);
					toast.show();
					// The whole server response body is parsed here; the new comment's fields are
					// read from its top level with the same keys as list items.
					String jsonString = msg.getData().getString("comment");
					try {
						JSONObject json = new JSONObject(jsonString);
						CommentInfo commentInfo = new CommentInfo();
						commentInfo.setCommentId(json.getLong("commentid"));
						commentInfo.setContent(json.getString("content"));
						commentInfo.setCreateDate(json.getLong("createdate"));
						commentInfo.setHead(json.getString("head"));
						commentInfo.setNickname(json.getString("nickname"));
						commentInfo.setUserId(json.getLong("userid"));
						// Count and title change only after every field parses; a missing field
						// jumps to the catch, leaving the list and title as they were while the
						// success toast has already shown.
						mCommentCount++;
						CommentsActivity.this.setTitle("评论数："+String.valueOf(mCommentCount));
						if (mNoCommentView.getVisibility() == View.VISIBLE) {
							mNoCommentView.setVisibility(View.INVISIBLE);
						}
						// Put at the head of the list; the cursor is left alone, so a later footer
						// pull still continues from the last fetched page.
						mCommentList.add(0, commentInfo);
						mCommentAdapter.notifyDataSetChanged();
						EventManager.getManager(CommentsActivity.this).groupVideoCommentAdded(mGroupVideoId, commentInfo);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				} else if (msg.what == WHAT_COMMENT_GROUPVIDEO_FAILED) {
					Toast toast = Toast.makeText(CommentsActivity.this, "发布评论失败!", 0);
					toast.show();
				}
		  }
	};
	
	public void clickComment(View v) {
		// The dialog layout is inflated only to use its EditText as the comment input.
		View dv = LayoutInflater.from(this).inflate(R.layout.dialog_nickname_reset, null);
		final EditText etContent = (EditText) dv.findViewById(R.id.etNickname);
		new AlertDialog.Builder(this).setTitle("请输入您的评论").setIcon(android.R.drawable.ic_dialog_info).setView(dv)
				.setPositiveButton("提交", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The text is sent exactly as typed; an empty string is not filtered out.
						String contentText = etContent.getText().toString();
						CommentGroupVideoAsynTask CommentGroupVideoAsynTask = new CommentGroupVideoAsynTask();
						CommentGroupVideoAsynTask.execute(contentText);
					}
				}).setNegativeButton("取消", null).show();
	}
			

	/**
	 * Posts one comment; every outcome is reported only through the handler, since onPostExecute
	 * does nothing.
	 */
	class CommentGroupVideoAsynTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			String contentText = params[0];

			DefaultHttpClient httpclient = null;
			try {
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", HTTP.UTF_8);
				HttpConnectionParams.setConnectionTimeout(parms, 8000);
				HttpConnectionParams.setSoTimeout(parms, 8000);

				httpclient = new DefaultHttpClient(parms);
				HttpPost httppost = new HttpPost("https://www.service.example/api/user/groupVideo");
				httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());

				List<NameValuePair> params2 = new ArrayList<NameValuePair>();
				// The request body is a single form field whose value is this JSON object as a
				// string.
				JSONObject json = new JSONObject();
				json.put("type", 2);
				json.put("groupvideoid", mGroupVideoId);
				json.put("content", contentText);
				params2.add(new BasicNameValuePair("groupVideo", json.toString()));
				httppost.setEntity(new UrlEncodedFormEntity(params2, HTTP.UTF_8));
				HttpResponse response = httpclient.execute(httppost);
				int code = response.getStatusLine().getStatusCode();
				// A 200 with err 0 forwards the whole body; a nonzero err, a non-200 status, an
				// IOException or a JSONException each send the failure code with a different
				// number in the bundle, which the handler does not read.
				if (code == 200) {
					String strResult = EntityUtils.toString(response.getEntity()).trim();
					JSONObject jsonObj = new JSONObject(strResult);
					int nResult = jsonObj.getInt("err");

					if (nResult == 0) {
						Message msg = new Message();
						Bundle b = new Bundle();
						b.putString("comment", strResult);
						msg.setData(b);
						msg.what = WHAT_COMMENT_GROUPVIDEO_SUCCESSED;
						handler.sendMessage(msg);
					} else {
						Message msg = new Message();
						Bundle b = new Bundle();
						b.putInt("err", nResult);
						msg.setData(b);
						msg.what = WHAT_COMMENT_GROUPVIDEO_FAILED;
						handler.sendMessage(msg);
					}

				} else {
					Message msg = new Message();
					Bundle b = new Bundle();
					b.putInt("err", 101);
					msg.setData(b);
					msg.what = WHAT_COMMENT_GROUPVIDEO_FAILED;
					handler.sendMessage(msg);
				}

			} catch (IOException e) {
				Message msg = new Message();
				Bundle b = new Bundle();
				b.putInt("err", 103);
				msg.setData(b);
				msg.what = WHAT_COMMENT_GROUPVIDEO_FAILED;
				handler.sendMessage(msg);
			} catch (JSONException e) {
				Message msg = new Message();
				Bundle b = new Bundle();
				b.putInt("err", 102);
				msg.setData(b);
				msg.what = WHAT_COMMENT_GROUPVIDEO_FAILED;
				handler.sendMessage(msg);
			} finally {
				if (httpclient != null) {
					// Runs on every path, closing the connections of this one-use client.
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
	 * Fetches one page of comments starting after mLastCommentId.
	 */
	class GetCommentsAsynTask extends AsyncTask<Void, Void, Void>{

		protected Void doInBackground(Void... params) {
			DefaultHttpClient httpclient = null;
			try {
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", HTTP.UTF_8);
				//设置连接超时和 Socket 超时
				HttpConnectionParams.setConnectionTimeout(parms, 60*1000);
				HttpConnectionParams.setSoTimeout(parms, 60*1000);
				httpclient = new DefaultHttpClient(parms);
				HttpPost httppost = new HttpPost( "https://www.service.example/api/user/getList");
				httppost.setHeader("Cookie", "JSESSIONID="+myApp.getSessionId());
				
				JSONObject json = new JSONObject();
				json.put("type", 6);
				json.put("groupvideoid", mGroupVideoId);
				// The cursor is read here on a background thread while the handler changes it on
				// the main thread.
				json.put("startid", mLastCommentId);
				json.put("rows", MAX_COMMENT_COUNT_PER_PAGE);
				
				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				paramList.add(new BasicNameValuePair("getList", json.toString()));
				httppost.setEntity(new UrlEncodedFormEntity(paramList, HTTP.UTF_8));
				HttpResponse response = httpclient.execute(httppost);
				if (response.getStatusLine().getStatusCode() == 200) {
					
					String strResult = EntityUtils.toString(response.getEntity()).trim();
					JSONObject jsonObj = new JSONObject(strResult);
					int nResult = jsonObj.getInt("err");
					if(nResult == 0){
						Message msg = new Message();
						// The parsed object itself travels in msg.obj, so the list is filled on
						// the main thread.
						msg.obj = jsonObj;
						msg.what = WHAT_GET_COMMENTS_SUCCESSED;
						handler.sendMessage(msg);
					} else {
						Message msg = new Message();
						// getData creates an empty Bundle if the message has none, so the put
						// cannot fail here.
						msg.getData().putInt("err", nResult);
						msg.what = WHAT_GET_COMMENTS_FAILED;
						handler.sendMessage(msg);
					}
				} else {
					Message msg = new Message();
					msg.getData().putInt("err", 101);
					msg.what = WHAT_GET_COMMENTS_FAILED;
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(WHAT_GET_COMMENTS_FAILED);
			} finally {
				if (httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			
		}
	}
	
	private void updateList(JSONObject json) {
		// Example: after onStart the cursor is 0, so the list is cleared; if the page's last
		// comment has id 57, the next footer request sends startid 57 and appends.
		if (mLastCommentId == 0) {
			mCommentList.clear();
		}
		
		try {
			// If one entry fails to parse, the entries before it stay in the list and the cursor
			// stays at the last one added.
			JSONArray commentArray = json.getJSONArray("list");
			int length = commentArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject obj = commentArray.getJSONObject(i);
				CommentInfo commentInfo = new CommentInfo();
				commentInfo.setCommentId(obj.getLong("commentid"));
				commentInfo.setContent(obj.getString("content"));
				commentInfo.setCreateDate(obj.getLong("createdate"));
				commentInfo.setHead(obj.getString("head"));
				commentInfo.setNickname(obj.getString("nickname"));
				commentInfo.setUserId(obj.getLong("userid"));
				
				mCommentList.add(commentInfo);
				
				// The cursor follows the server's order; an empty page leaves it unchanged, so
				// another footer pull repeats the same request.
				mLastCommentId = commentInfo.getCommentId();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
