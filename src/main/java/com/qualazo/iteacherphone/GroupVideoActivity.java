/*
 * Shows one video shared into a group, with its details, the creator and sharer heads, and the
 * newest comment, and lets the user play it, like it, post a comment or open the full comment
 * list. Input arrives through the launching Intent's extras in onCreate. Three AsyncTask
 * subclasses send HTTP posts on background threads and report back only through the shared
 * handler, which updates fields and views on the UI thread. The newest comment sits in
 * mLastComment and the total in mCommentCount; both the handler and onGroupVideoCommentAdd change
 * them, and displayLastComment redraws from them. The activity registers with EventManager in
 * onCreate, unregisters in onDestroy, and refetches the newest comment in every onStart.
 */
package com.qualazo.iteacherphone;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.interfaces.OnEventListener;
import com.qualazo.iteacherphone.model.bean.CommentInfo;
import com.qualazo.iteacherphone.model.bean.GroupInfo;
import com.qualazo.iteacherphone.model.bean.GroupMemberInfo;
import com.qualazo.iteacherphone.model.bean.UserInfo;
import com.qualazo.iteacherphone.model.bean.VideoInfo;
import com.qualazo.iteacherphone.utils.FormatUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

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

/**
 * Of the OnEventListener callbacks, only onGroupVideoCommentAdd does any work; every other
 * override has an empty body.
 */
public class GroupVideoActivity extends Activity implements OnEventListener
{

	/**
	 * Supplies the login flag, the current user id and the session id that each request sends as
	 * its JSESSIONID cookie.
	 */
	private BaseApplication myApp;
	
	/**
	 * Sent in both the comment post and the newest-comment fetch, and used to ignore comment
	 * events that belong to other group videos.
	 */
	private long mGroupVideoId;
	/**
	 * Starts from the "commentCount" extra and goes up by one for each successful post or matching
	 * event. clickViewComments passes it on to CommentsActivity.
	 */
	private int mCommentCount = 0;
	private VideoInfo mVideoInfo;
	private UserInfo mCreator;
	private GroupMemberInfo mSharer;

	private View mNoCommentView;
	private View mLastCommentView;
	private TextView tvCommentCount;

	private ImageView mIvCommentorHead;
	private TextView mTvCommentorNickname;
	private TextView mTvCommentTime;
	private TextView mTvCommentContent;
	private ImageView mIvThumb;
	
	/**
	 * Stays null until a comment is known; while it is null, displayLastComment shows the
	 * no-comment view instead of the comment row.
	 */
	private CommentInfo mLastComment = null;

	/**
	 * The background tasks send these codes as msg.what, and handleMessage branches on them.
	 */
	private static final int WHAT_GET_LAST_COMMENT_SUCCESSED = 1;
	private static final int WHAT_GET_LAST_COMMENT_FAILED = 2;
	
	private static final int WHAT_COMMENT_GROUPVIDEO_SUCCESSED = 3;
	private static final int WHAT_COMMENT_GROUPVIDEO_FAILED = 4;
	
	private static final int WHAT_SET_LIKE_SUCCESSED = 5;
	private static final int WHAT_SET_LIKE_FAILED = 6;
	
	/**
	 * The Handler is created while the activity is constructed on the main thread, so it binds to
	 * the main Looper. handleMessage therefore runs on the UI thread, which is why all view
	 * updates happen here and none happen in doInBackground.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Codes 1, 2, 5 and 6 go through this chain, and codes 3 and 4 go through the separate
			// chain below. Because msg.what holds a single value, at most one branch runs per
			// message.
			if (msg.what == WHAT_GET_LAST_COMMENT_SUCCESSED)
            {
				// If the returned list is empty or malformed, parseLastComment leaves mLastComment
				// unchanged, so the display shows either the previous comment or the no-comment
				// view.
				parseLastComment((JSONObject)msg.obj);
				displayLastComment();
            }
			else if (msg.what == WHAT_GET_LAST_COMMENT_FAILED)
			{
                Toast toast = Toast.makeText(GroupVideoActivity.this, "获得评论失败!", Toast.LENGTH_SHORT);
                toast.show();
            }
			else if (msg.what == WHAT_SET_LIKE_SUCCESSED)
			{
				Toast.makeText(GroupVideoActivity.this, "点赞成功!", Toast.LENGTH_LONG).show();
			}
			else if (msg.what == WHAT_SET_LIKE_FAILED)
			{
				// Bundle.getInt returns 0 when the key is absent, which falls to the default
				// branch. Server codes 1 to 3 get specific messages, while LikeAsynTask's own 101
				// (non-200 status) and 103 (exception) also reach the default.
				int err = msg.getData().getInt("err");
				switch (err)
				{
				case 1:
					Toast.makeText(GroupVideoActivity.this, "您尚未登录，请登录后重试!", Toast.LENGTH_LONG).show();
					break;
				case 2:
					Toast.makeText(GroupVideoActivity.this, "对象（视频、用户）不存在!", Toast.LENGTH_LONG).show();
					break;
				case 3:
					Toast.makeText(GroupVideoActivity.this, "您自己的作品，就不要王婆卖瓜了吧! :)", Toast.LENGTH_LONG).show();
					break;
					default:
						Toast.makeText(GroupVideoActivity.this, "点赞失败，可能网络繁忙，请稍候重试!", Toast.LENGTH_LONG).show();
						break;
				}
			}
			
			if (msg.what == WHAT_COMMENT_GROUPVIDEO_SUCCESSED)
			{
				Toast toast = Toast.makeText(GroupVideoActivity.this, "发布评论成功!", Toast.LENGTH_SHORT);
                toast.show();
                
                // CommentGroupVideoAsynTask stored the whole response text under "comment", so the
                // new comment's fields are read from the top level of the response object, next to
                // its "err".
                String jsonString = msg.getData().getString("comment");
                try
                {
					JSONObject json = new JSONObject(jsonString);
					
					// The existing object is overwritten field by field, and a new one is created
					// only when no comment was known yet.
					if (mLastComment == null)
	    			{
	    				mLastComment = new CommentInfo();
	    			}
					mLastComment.setCommentId(json.getLong("commentid"));
	    			mLastComment.setContent(json.getString("content"));
	    			mLastComment.setCreateDate(json.getLong("createdate"));
	    			mLastComment.setHead(json.getString("head"));
	    			mLastComment.setNickname(json.getString("nickname"));
	    			mLastComment.setUserId(json.getLong("userid"));
	    			
	    			// A missing key throws before this line, so the count and the views stay
	    			// unchanged. Setters that ran before the failing key may still have changed
	    			// mLastComment.
	    			mCommentCount++;
	    			tvCommentCount.setText(String.valueOf(mCommentCount));
					
	    			displayLastComment();
				}
                catch (Exception e)
                {
					e.printStackTrace();
				}
			}
			else if (msg.what == WHAT_COMMENT_GROUPVIDEO_FAILED)
			{
				// The same message is shown whatever "err" code the task put in the bundle.
				Toast toast = Toast.makeText(GroupVideoActivity.this, "发布评论失败!", Toast.LENGTH_SHORT);
                toast.show();
			}
		}
	};
	
	/**
	 * Requires the extras groupVideoId, commentCount, shareComment, shareTime, videoInfo, creator
	 * and sharer. The three parcelables are dereferenced below without null checks.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_video);
		
		// The cast requires the application class to be BaseApplication.
		myApp = (BaseApplication)getApplication();

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		setTitle("群视频");
		
		Bundle bundle = getIntent().getExtras();
		// A missing long or int extra reads as 0.
		mGroupVideoId = bundle.getLong("groupVideoId");
		
		//获取跳转来的数据
		mCommentCount = bundle.getInt("commentCount");
		String shareComment = bundle.getString("shareComment");
		long shareTime = bundle.getLong("shareTime");
		String strShareTime = "分享时间：" + FormatUtils.timestampToString(shareTime, "yyyy-MM-dd HH:mm:ss");
		mVideoInfo = (VideoInfo)bundle.getParcelable("videoInfo");
		mCreator = (UserInfo)bundle.getParcelable("creator");
		mSharer = (GroupMemberInfo)bundle.getParcelable("sharer");
		
		mNoCommentView = findViewById(R.id.vNoComment);
		mLastCommentView = findViewById(R.id.vLastComment);

		tvCommentCount = (TextView)findViewById(R.id.tvCommentCount);
		tvCommentCount.setText(String.valueOf(mCommentCount));
		
		TextView tvShareComment = (TextView)findViewById(R.id.tvShareComment);
		tvShareComment.setText("推荐语：" + shareComment);
		
		TextView tvShareTime = (TextView)findViewById(R.id.tvShareTime);
		tvShareTime.setText(String.valueOf(strShareTime));
		
		TextView tvVideoName = (TextView)findViewById(R.id.tvVideoName);
		tvVideoName.setText(mVideoInfo.getTitle());
		
		TextView tvVideoDescr = (TextView)findViewById(R.id.tvVideoDescr);
		tvVideoDescr.setText(mVideoInfo.getDescription());
		
		TextView tvCreator = (TextView)findViewById(R.id.tvCreator);
		tvCreator.setText("作者：" + mCreator.getNickname());
		
		TextView tvLikeCount = (TextView)findViewById(R.id.tvLikeCount);
		tvLikeCount.setText(String.valueOf(mVideoInfo.getLikeCount()));
		
		TextView tvPlayCount = (TextView)findViewById(R.id.tvPlayCount);
		tvPlayCount.setText(String.valueOf(mVideoInfo.getPlayCount()));
		
		TextView tvShareCount = (TextView)findViewById(R.id.tvShareCount);
		tvShareCount.setText(String.valueOf(mVideoInfo.getShareCount()));
		
		TextView tvDuration = (TextView)findViewById(R.id.tvDuration);
		String duration = FormatUtils.formatTimeDuration(mVideoInfo.getDuration());
		tvDuration.setText(duration);
		
		TextView tvCreatorDescr = (TextView)findViewById(R.id.tvCreatorDescr);
		tvCreatorDescr.setText(mCreator.getDescr());
		
		long createTime = mVideoInfo.getCreateTime();
		String strCreateTime = FormatUtils.timestampToString(createTime, "yyyy-MM-dd HH:mm:ss");
		TextView tvCreateTime = (TextView)findViewById(R.id.tvCreateTime);
		tvCreateTime.setText(strCreateTime);
		
		TextView tvSharer = (TextView)findViewById(R.id.tvSharer);
		tvSharer.setText(mSharer.getNickame());
		
		ImageView ivCreatorHead = (ImageView)findViewById(R.id.ivCreatorHead);
		ImageView ivSharerHead = (ImageView)findViewById(R.id.ivSharerHead);
		
		// The stub, empty-URI and failure cases all show head_default. Images are cached neither
		// in memory nor on disc and get rounded corners of radius 5. RGB_565 uses 2 bytes per
		// pixel instead of ARGB_8888's 4.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		 	.showStubImage(R.drawable.head_default)
			.showImageForEmptyUri(R.drawable.head_default)
			.showImageOnFail(R.drawable.head_default)
			.cacheInMemory(false)
			.cacheOnDisc(false)
			.displayer(new RoundedBitmapDisplayer(5))
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
		
		// Relies on the static image loader held by TabsActivity.
		TabsActivity.imageLoader.displayImage(mCreator.getHead(), ivCreatorHead, options);
		TabsActivity.imageLoader.displayImage(mSharer.getHead(), ivSharerHead, options);
		
		ivCreatorHead.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				// Matching ids mean the user tapped their own head. For example, a logged-in user
				// 42 tapping creator 42 sees a toast instead of opening a profile.
				if(myApp.getUserId_2() == mCreator.getUserId())
				{
	                Toast toast = Toast.makeText(GroupVideoActivity.this, "亲，那是你自己哦!", Toast.LENGTH_SHORT);
	                toast.show();
				}
				else
				{
					// OthersActivity receives the profile to show as "type" 0 plus the target
					// "userId".
					Bundle bundle=new Bundle();
					bundle.putInt("type", 0);
					bundle.putLong("userId", mCreator.getUserId());
					
					Intent intent=new Intent(GroupVideoActivity.this, OthersActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});
		
		ivSharerHead.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				// The sharer's user id comes from GroupMemberInfo.getId, while the creator's comes
				// from UserInfo.getUserId.
				if(myApp.getUserId_2() == mSharer.getId())
				{
	                Toast toast = Toast.makeText(GroupVideoActivity.this, "亲，那是你自己哦!", Toast.LENGTH_SHORT);
	                toast.show();
				}
				else
				{
					Bundle bundle=new Bundle();
					bundle.putInt("type", 0);
					bundle.putLong("userId", mSharer.getId());
					
					Intent intent=new Intent(GroupVideoActivity.this, OthersActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});
		
		// These views are kept in fields because displayLastComment refills them every time the
		// newest comment changes.
		mIvCommentorHead = (ImageView)findViewById(R.id.ivMemberHead);
		mTvCommentorNickname = (TextView)findViewById(R.id.tvMemberNickname);
		mTvCommentTime = (TextView)findViewById(R.id.tvCommentTime);
		mTvCommentContent = (TextView)findViewById(R.id.tvCommentContent);
		mIvThumb = (ImageView)findViewById(R.id.ivThumb);
		
		//视频封面图设置
			options = new DisplayImageOptions.Builder()
			 	.showStubImage(R.drawable.head_default)
				.showImageForEmptyUri(R.drawable.head_default)
				.showImageOnFail(R.drawable.head_default)
				.cacheInMemory(false)
				.cacheOnDisc(false)
				.displayer(new RoundedBitmapDisplayer(5))
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		
		TabsActivity.imageLoader.displayImage(mVideoInfo.getThumbUrl(), mIvThumb, options);
		
		// Registration lets onGroupVideoCommentAdd receive comments added elsewhere; onDestroy
		// removes this listener again.
		EventManager eventManager = EventManager.getManager(this);
        eventManager.registerListener(this);
	}
	
	/**
	 * The same VideoInfo parcelable received from the extras is handed on to VideoActivity.
	 */
	public void clickPlay(View v)
	{
		Bundle bundle = new Bundle();
		bundle.putParcelable("videoInfo", mVideoInfo);
    	Intent intent = new Intent(this, VideoActivity.class);
    	intent.putExtras(bundle);
        startActivity(intent);
	}

	/**
	 * Reuses the nickname-reset dialog layout, and its etNickname field holds the comment text.
	 * The text is posted as typed, empty or not, when the user presses submit.
	 */
	public void clickComment(View v)
	{
		LayoutInflater factory = LayoutInflater.from(this);
        View dv = factory.inflate(R.layout.dialog_nickname_reset, null);
        final EditText etContent = (EditText)dv.findViewById(R.id.etNickname);
        
        new AlertDialog.Builder(this)
        	.setTitle("请输入您的评论")
        	.setIcon(android.R.drawable.ic_dialog_info)
        	.setView(dv)
        	.setPositiveButton("提交", new DialogInterface.OnClickListener()
            {
            	public void onClick(DialogInterface dialog, int which)
            	{
            		String contentText = etContent.getText().toString();
            		
            		// A new task is created for each submit because an AsyncTask instance can be
            		// executed only once.
            		CommentGroupVideoAsynTask commentTask = new CommentGroupVideoAsynTask();
    	            commentTask.execute(contentText);
                }  
            })  
            .setNegativeButton("取消", null)
            .show();
	}
	
	/**
	 * Passes the id and the current local count, so CommentsActivity starts with any comments
	 * posted here already counted.
	 */
	public void clickViewComments(View v)
	{
		Bundle bundle = new Bundle();
		bundle.putLong("groupVideoId", mGroupVideoId);
		bundle.putInt("commentCount", mCommentCount);
		Intent intent = new Intent(this, CommentsActivity.class);
    	intent.putExtras(bundle);
        startActivity(intent);
	}
	
	/**
	 * A logged-out user is sent to LoginActivity. A logged-in user whose video has an sdbId of 0
	 * gets no request and no message.
	 */
	public void clickLike(View v)
	{
		if(myApp.getIsLoggedin())
    	{
			if(mVideoInfo.getSdbId() != 0)
			{
				LikeAsynTask likeAsynTask = new LikeAsynTask();
	            likeAsynTask.execute(mVideoInfo.getSdbId());
			}
    	}
		else
    	{
			Intent intent = new Intent(this, LoginActivity.class);
	        startActivity(intent);
    	}
	}
	
	/**
	 * The item ids 1, 2 and 3 given here are the ones onOptionsItemSelected switches on.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		           
    	MenuItem mnuLike = menu.add(0, 1, 0, "点赞");
        mnuLike.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mnuLike.setIcon(R.drawable.likeit);
        
        MenuItem add = menu.add(0, 2, 0, "评论");
        add.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        add.setIcon(R.drawable.add_comment_small);
        
        MenuItem comments = menu.add(0, 3, 0, "查看评论");
        comments.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        comments.setIcon(R.drawable.comments);
        
        return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The click methods receive null here, which works because none of them reads its View
		// argument.
		switch (item.getItemId())
		{
		case 1:		//点赞
			clickLike(null);
			break;
				
		case 2:		//评论
			clickComment(null);
			break;
			
		case 3:		//查看评论
			clickViewComments(null);
			break;
					
		// The up arrow enabled in onCreate closes this screen.
		case android.R.id.home:
			finish();
			break;
		}
		
		// Every id, including the handled ones, is also passed to the superclass, whose return
		// value is used.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onNewVideo(String filename)
	{
	}

	@Override
	public void onVideoTitleUpdate(String filename, String title,
			String description)
	{
	}

	@Override
	public void onVideoPropertyEditMenuClick(int id)
	{
	}

	@Override
	public void onVideoShareMenuClick(int id)
	{
	}

	@Override
	public void onVideoDeleteMenuClick(int id)
	{
	}

	@Override
	public void onLoginStateChanged(int logged)
	{
	}

	@Override
	public void onUserInfoUpdate()
	{
	}
	
	@Override
	public void onGroupInfoChanged(GroupInfo group)
	{
	}
	
	@Override
	public void onGroupMemberAdd(long groupId, GroupMemberInfo member)
	{
	}

	@Override
	public void onGroupMemberDel(long groupId, long userId)
	{
	}
	
	@Override
	public void onGroupAdd(GroupInfo group)
	{
	}
	
	@Override
	public void onVideoFileModified(int id, long duration, long fsize)
	{
	}
	
	@Override
	public void onVideoUpload(String id, int result, boolean publish)
	{
	}
	
	@Override
	public void onNotifyCountChanged(int mode)
	{
	}
	
	@Override
	public void onNetworkChanged(NetworkInfo networkInfo)
	{
	}
	
	@Override
	public void onGroupVideoAdd(long sharerId, long[] groupIds)
	{
	}
	
	/**
	 * The event's CommentInfo object replaces mLastComment directly, rather than being copied
	 * field by field as the handler does.
	 */
	@Override
	public void onGroupVideoCommentAdd(long groupVideoId, CommentInfo comment)
	{
		if (groupVideoId == mGroupVideoId)
		{
			mLastComment = comment;
			mCommentCount++;
			tvCommentCount.setText(String.valueOf(mCommentCount));
			
			displayLastComment();
		}
	}
	
	/**
	 * Swaps between the comment row and the no-comment placeholder and refills the row from
	 * mLastComment. It must run after every change to mLastComment.
	 */
	private void displayLastComment()
	{
		if (mLastComment != null)
		{
			mNoCommentView.setVisibility(View.INVISIBLE);
			mLastCommentView.setVisibility(View.VISIBLE);

			mTvCommentorNickname.setText(mLastComment.getNickname());
			mTvCommentTime.setText(FormatUtils.timestampToString(mLastComment.getCreateDate(), "yyyy-MM-dd HH:mm:ss"));
			mTvCommentContent.setText(mLastComment.getContent());

			DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.head_default)
				.showImageForEmptyUri(R.drawable.head_default)
				.showImageOnFail(R.drawable.head_default)
				.cacheInMemory(false)
				.cacheOnDisc(false)
				.displayer(new RoundedBitmapDisplayer(5))
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
				TabsActivity.imageLoader.displayImage(mLastComment.getHead(), mIvCommentorHead, options);
		}
		else
		{
			mLastCommentView.setVisibility(View.INVISIBLE);
			mNoCommentView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Expects a "list" array and uses only element 0, matching the single row that
	 * GetLastCommentAsynTask asks for. Any exception is printed and leaves mLastComment unchanged.
	 */
	private void parseLastComment(JSONObject json)
	{
		try
		{
			JSONArray commentArray = json.getJSONArray("list");
			int size = commentArray.length();
	    	if (size > 0)
	    	{
	    		JSONObject obj = commentArray.getJSONObject(0);
	    		mLastComment = new CommentInfo();
	    		mLastComment.setCommentId(obj.getLong("commentid"));
				mLastComment.setContent(obj.getString("content"));
				mLastComment.setCreateDate(obj.getLong("createdate"));
				mLastComment.setHead(obj.getString("head"));
				mLastComment.setNickname(obj.getString("nickname"));
				mLastComment.setUserId(obj.getLong("userid"));
	    	}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	//发布评论异步任务*********************************************************************
    class CommentGroupVideoAsynTask extends AsyncTask<String, Void, Void>
    {  	
    	
		@Override  
        protected Void doInBackground(String... params) 
		{
			// Only the first argument is read; it is the dialog text passed to execute.
			String contentText = params[0];
			
			try
			{
				// Both the connect and the read timeouts are 8000 ms.
				HttpParams httpParameters = new BasicHttpParams();
				httpParameters.setParameter("charset", "UTF-8");
				HttpConnectionParams.setConnectionTimeout(httpParameters, 8000);
				HttpConnectionParams.setSoTimeout(httpParameters, 8000);
				DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
				HttpPost httppost = new HttpPost("https://www.service.example/api/user/groupVideo");
				
	            httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
				
				// The form has one field, "groupVideo", whose value is JSON text. For example,
				// video 15 with the text hi sends
				// groupVideo={"type":2,"groupvideoid":15,"content":"hi"}, URL-encoded as UTF-8.
				List<NameValuePair> params1 = new ArrayList<NameValuePair>();
		        JSONObject json = new JSONObject();
		        json.put("type", 2);
    			json.put("groupvideoid", mGroupVideoId);
    			json.put("content", contentText);
		        params1.add(new BasicNameValuePair("groupVideo", json.toString()));
		        
		        httppost.setEntity(new UrlEncodedFormEntity(params1, "UTF-8"));
				HttpResponse response = httpclient.execute(httppost);
				int code = response.getStatusLine().getStatusCode();
				// Outcomes: status 200 with err 0 succeeds; a non-zero server err is passed on as
				// is; a non-200 status gives 101, an IOException 103 and a JSONException 102.
				if (code == 200)
				{
					String strResult = EntityUtils.toString(response.getEntity()).trim();
					JSONObject jsonObj = new JSONObject(strResult);
					int nResult = jsonObj.getInt("err");
					if (nResult == 0)
					{
						Message msg = new Message();
						Bundle b = new Bundle();
						b.putString("comment", strResult);
    	        		msg.setData(b);
    	        		msg.what = WHAT_COMMENT_GROUPVIDEO_SUCCESSED;
						handler.sendMessage(msg);
					}
					else
					{
						Message msg = new Message();
						Bundle b = new Bundle();
						b.putInt("err", nResult);
    	        		msg.setData(b);
    	        		msg.what = WHAT_COMMENT_GROUPVIDEO_FAILED;
						handler.sendMessage(msg);
					}
				}
				else
				{
					Message msg = new Message();
					Bundle b = new Bundle();
					b.putInt("err", 101);
	        		msg.setData(b);
	        		msg.what = WHAT_COMMENT_GROUPVIDEO_FAILED;
					handler.sendMessage(msg);
				}
			}
			catch (IOException e)
			{
				Message msg = new Message();
				Bundle b = new Bundle();
				b.putInt("err", 103);
        		msg.setData(b);
        		msg.what = WHAT_COMMENT_GROUPVIDEO_FAILED;
				handler.sendMessage(msg);
			}
			catch (JSONException e)
			{
				Message msg = new Message();
				Bundle b = new Bundle();
				b.putInt("err", 102);
        		msg.setData(b);
        		msg.what = WHAT_COMMENT_GROUPVIDEO_FAILED;
				handler.sendMessage(msg);
			}
			
			return null;
        }  
        
        /**
         * Left empty because all results already reach the UI thread through handler messages.
         */
        @Override  
        protected void onPostExecute(Void result)
        {
        }  
        
    }
	
    //获取最新的评论异步任务*****************************************************************
    class GetLastCommentAsynTask extends AsyncTask<Void, Void, Void>
    {      	
    	
		@Override  
        protected Void doInBackground(Void... params) 
		{
			try
			{
				HttpParams httpParameters = new BasicHttpParams();
				httpParameters.setParameter("charset", "UTF-8");
				// This fetch waits up to 60 seconds for connect and read, longer than the 8-second
				// post and like requests.
				HttpConnectionParams.setConnectionTimeout(httpParameters, 60000);
				HttpConnectionParams.setSoTimeout(httpParameters, 60000);
				DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
				HttpPost httppost = new HttpPost("https://www.service.example/api/user/getList");
				
	            httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
				
				// Type 6 with startid 0 and rows 1 asks for a single comment, which
				// parseLastComment takes from list[0].
				JSONObject json = new JSONObject();
				json.put("type", 6);
				json.put("groupvideoid", mGroupVideoId);
				json.put("startid", 0);
				json.put("rows", 1);
				
				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		        paramList.add(new BasicNameValuePair("getList", json.toString()));

		        httppost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));
		        
		        HttpResponse response = httpclient.execute(httppost);
				if (response.getStatusLine().getStatusCode() == 200)
				{
					String strResult = EntityUtils.toString(response.getEntity()).trim();
					JSONObject jsonObj = new JSONObject(strResult);
					int nResult = jsonObj.getInt("err");
					if (nResult == 0)
					{
						Message msg = new Message();
						// The parsed JSONObject itself travels in msg.obj, so the handler does not
						// parse the text again.
						msg.obj = jsonObj;
						msg.what = WHAT_GET_LAST_COMMENT_SUCCESSED;
						handler.sendMessage(msg);
					}
					else
					{
						Message msg = new Message();
						msg.getData().putInt("err", nResult);
						msg.what = WHAT_GET_LAST_COMMENT_FAILED;
						handler.sendMessage(msg);
					}
				}
				else
				{
					Message msg = new Message();
					msg.getData().putInt("err", 101);
					msg.what = WHAT_GET_LAST_COMMENT_FAILED;
					handler.sendMessage(msg);
				}
				// The connection manager is shut down only on paths that finish without an
				// exception.
				httpclient.getConnectionManager().shutdown();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// Every exception, including JSON errors, becomes an empty failure message with no
				// err code.
				handler.sendEmptyMessage(WHAT_GET_LAST_COMMENT_FAILED);
			}
			
			return null;		
        }  
        
        @Override  
        protected void onPostExecute(Void result)
        {
        } 
        
    }
  
	//“赞”的异步任务****************************************************************************
	class LikeAsynTask extends AsyncTask<Long, Void, Void>
	{      	
    	
		@Override  
        protected Void doInBackground(Long... params) 
		{
			// Receives the sdbId that clickLike checked to be non-zero.
			Long videoId = params[0];
			
			try
			{
				HttpParams httpParameters = new BasicHttpParams();
				httpParameters.setParameter("charset", "UTF-8");
				HttpConnectionParams.setConnectionTimeout(httpParameters, 8000);
				HttpConnectionParams.setSoTimeout(httpParameters, 8000);
				DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
				HttpPost httppost = new HttpPost("https://www.service.example/api/user/followAndLike");
				
	            httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
				
				JSONObject json = new JSONObject();
	    		// The form field "followAndLike" carries type 1 and the video id.
	    		json.put("type", 1);
	    		json.put("id", videoId);

			    List<NameValuePair> params1 = new ArrayList<NameValuePair>();
		        params1.add(new BasicNameValuePair("followAndLike", json.toString()));  

				httppost.setEntity(new UrlEncodedFormEntity(params1, "UTF-8"));
				HttpResponse response = httpclient.execute(httppost);
				if (response.getStatusLine().getStatusCode() == 200)
				{
					String strResult = EntityUtils.toString(response.getEntity()).trim();
					JSONObject jsonObj = new JSONObject(strResult);
					int nResult = jsonObj.getInt("err");
					if (nResult == 0)
					{
						handler.sendEmptyMessage(WHAT_SET_LIKE_SUCCESSED);
					}
					else
					{
						Message msg = new Message();
						msg.getData().putInt("err", nResult);
						msg.what = WHAT_SET_LIKE_FAILED;
						handler.sendMessage(msg);
					}
				}
				else
				{
					Message msg = new Message();
					msg.getData().putInt("err", 101);
					msg.what = WHAT_SET_LIKE_FAILED;
					handler.sendMessage(msg);
				}
			}
			catch (Exception e)
			{
				// Every exception, including JSON errors, is reported as 103, which the handler
				// shows with the default failure message.
				Message msg = new Message();
				msg.getData().putInt("err", 103);
				msg.what = WHAT_SET_LIKE_FAILED;
				handler.sendMessage(msg);
			}
			
			return null;
        }  
        
        @Override  
        protected void onPostExecute(Void result)
        {
        	 
        } 
        
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
	
		// The fetch runs on every onStart, including returns from CommentsActivity or
		// VideoActivity, so the newest comment is refreshed each time the screen becomes visible
		// again.
		GetLastCommentAsynTask getLastCommentsAsynTask = new GetLastCommentAsynTask();
		getLastCommentsAsynTask.execute();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	@Override
	protected void onDestroy()
	{
		// The listener is removed before super.onDestroy so that no comment event reaches views of
		// a finished activity.
		EventManager eventManager = EventManager.getManager(this);
		eventManager.removeListener(this);
		
		super.onDestroy();
	}
	
	/**
	 * Reads the most recent task through getRunningTasks(1) and returns true only when that task's
	 * top activity is this class. An empty task list gives false.
	 */
	private boolean isOnForeground()
	{
		boolean ret = false;
						
		ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasksInfo = am.getRunningTasks(1);
		if(tasksInfo.size() > 0)
		{
			String className = GroupVideoActivity.class.getName();
			if(tasksInfo.get(0).topActivity.getClassName().equals(className))
			{
				ret = true;
			}
		}
		
		return ret;
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig)
    {     
        super.onConfigurationChanged(newConfig);
        
        // Compares the current resource orientation with the incoming one and only logs the
        // transition; the keyboard branches below take no action.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
	    {
        	if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        	{
        		//横屏转竖屏
        		Log.d("GRoupVideoActivity", "横屏转竖屏");
        	}
        }
        else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
	    {
        	if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        	{
        		//竖屏转横屏
        		Log.d("GRoupVideoActivity", "竖屏转横屏");
        	}
        }
        
        //键盘隐藏或显示
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES)
        {
        	
        }
        else
        {
        	if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO)
        	{
        		
            }
        }
    }    
	
}
