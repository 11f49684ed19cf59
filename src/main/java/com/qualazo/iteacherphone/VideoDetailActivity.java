/*
 * Shows one video's details (title, topic, author, counts, duration, thumbnail), a paged list of
 * its comments, and actions to like, comment on, favorite, share or play it. Every network action
 * runs in its own AsyncTask inner class that posts a form field holding a JSON string, with the
 * session cookie, then updates the UI in onPostExecute. The shared ProgressDialog is shown before
 * each task except the share notification and is dismissed when that task finishes. The comment
 * tasks share the paging cursor mLastCommentId, the comment list and the total count; the favorite
 * task flips mIsFav and the menu item built in onCreateOptionsMenu.
 */
package com.qualazo.iteacherphone;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualazo.iteacherphone.adapter.VideoCommentListViewAdapter;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.components.PullToRefreshBase;
import com.qualazo.iteacherphone.components.PullToRefreshListView;
import com.qualazo.iteacherphone.db.FavVideoService;
import com.qualazo.iteacherphone.group.StatisticsActivity;
import com.qualazo.iteacherphone.manager.CatalogManager;
import com.qualazo.iteacherphone.manager.VideoEventManager;
import com.qualazo.iteacherphone.model.bean.CommentInfo;
import com.qualazo.iteacherphone.model.bean.VideoInfo;
import com.qualazo.iteacherphone.utils.FormatUtils;
import com.qualazo.iteacherphone.utils.ShareTo;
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
 * Registered in onCreate as the item click listener of the comment list, so list taps arrive at
 * onItemClick.
 */
public class VideoDetailActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

	/**
	 * Menu item ids, matched in onOptionsItemSelected; they must stay distinct from each other and
	 * from android.R.id.home.
	 */
	private static final int MENUITEM_LIKE = 1;
	private static final int MENUITEM_COMMENT = 2;
	private static final int MENUITEM_SHARE = 3;
	private static final int MENUITEM_FAV = 4;
	private static final int MENUITEM_STATISTICS = 5;
	
	private Toolbar toolbar;
	private VideoInfo mVideoInfo;
	private BaseApplication myApp;
	private ImageView mIvThumb;

	private TextView tvCommentCount;
	private TextView tvLikeCount;

	/**
	 * Total comment count reported by the server, or raised by one after a local post; pull-up
	 * paging compares the list size against it.
	 */
	private int  mCommentCount = 0;
	/**
	 * Paging cursor holding the id of the last comment loaded; 0 means the next load starts over
	 * and clears the list in updateList.
	 */
	private long mLastCommentId = 0;
	/**
	 * Number of comments asked for per request, sent as "rows".
	 */
	private static final int    MAX_COMMENT_COUNT_PER_PAGE = 10;

	private PullToRefreshListView mListView;
	private VideoCommentListViewAdapter mCommentAdapter;
	private List<CommentInfo> mCommentList = new ArrayList<CommentInfo>();
	private ProgressDialog dialog;
	private boolean dataInited = false;
	private Button btnComment;
	private Button btnLike;
	private EditText etComment;
	private ImageView ivAddComment;
	private View mAddCommentView;
	private View mNoCommentView;
	
	/**
	 * Read from the extras and passed on to VideoActivity only when nonzero.
	 */
	private long mMissionId = 0;
	/**
	 * A nonzero value puts the statistics action in the toolbar and moves share to the overflow
	 * menu.
	 */
	private long mAttachId = 0;
	/**
	 * Mirrors whether the local favorites store holds this video; it decides whether FavAsynTask
	 * sends a favorite or an unfavorite request.
	 */
	private boolean mIsFav;
	/**
	 * Created in onCreateOptionsMenu and retitled by FavAsynTask; the favorite task can only start
	 * from this menu, so the item exists by then.
	 */
	private MenuItem mnuFav;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_detail);
		myApp = (BaseApplication)getApplication();
		
		toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("微课信息");
		setSupportActionBar(toolbar);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
	       
		// The extras must be present and carry a "videoInfo" parcelable; attachId and missionId
		// are optional and stay 0 when absent.
		Bundle bundle = getIntent().getExtras();
		mVideoInfo = bundle.getParcelable("videoInfo");
		if (bundle.containsKey("attachId")) {
			mAttachId = bundle.getLong("attachId");
		}
		if (bundle.containsKey("missionId")) {
			mMissionId = bundle.getLong("missionId");
		}
		
		// 根据videoId，判断是否已经收藏该视频，并进行设置
		long sdbId = mVideoInfo.getSdbId();
		FavVideoService favVideoService = new FavVideoService(this);
		if (favVideoService.isFav(sdbId)) {
			mIsFav = true;
		} else {
			mIsFav = false;
		}
		
		// One indeterminate dialog shared by the like, comment, favorite and comment-loading
		// tasks; each onPostExecute dismisses it.
		dialog = new ProgressDialog(this);
		dialog.setIndeterminate(true);
        dialog.setMessage("正在执行操作，请稍候!");

		mNoCommentView = findViewById(R.id.vNoComment);
		
		tvCommentCount = findViewById(R.id.tvCommentCount);
		// Shows 0 until the first page of comments returns the real total.
		tvCommentCount.setText(String.valueOf(mCommentCount));

		TextView tvVideoName = findViewById(R.id.tvVideoName);
		tvVideoName.setText(mVideoInfo.getTitle());

		TextView tvTopicName = findViewById(R.id.tvTopicName);
		// The topic name is looked up from the video's catalog code rather than carried on
		// VideoInfo.
		String topicName = CatalogManager.getInstance(this).getNameByCode(mVideoInfo.getCatalogCode());
		tvTopicName.setText(topicName);
		
		TextView tvVideoDescr = findViewById(R.id.tvVideoDescr);
		tvVideoDescr.setText(mVideoInfo.getDescription());

		TextView tvCreator = findViewById(R.id.tvCreator);
		tvCreator.setText("作者："+mVideoInfo.getUserNickname());

		tvLikeCount = findViewById(R.id.tvLikeCount);
		tvLikeCount.setText(String.valueOf(mVideoInfo.getLikeCount()));
		
		TextView tvPlayCount = findViewById(R.id.tvPlayCount);
		tvPlayCount.setText(String.valueOf(mVideoInfo.getPlayCount()));
		
		TextView tvDuration = findViewById(R.id.tvDuration);
		String duration = FormatUtils.formatTimeDuration(mVideoInfo.getDuration());
		tvDuration.setText(duration);
		
		long timestamp = mVideoInfo.getCreateTime();
		String createTime = FormatUtils.timestampToString(timestamp, "yyyy-MM-dd HH:mm");
		TextView tvCreateTime = findViewById(R.id.tvCreateTime);
		tvCreateTime.setText(createTime);
		
		ImageView ivCreatorHead = findViewById(R.id.ivCreatorHead);
		// Avatar options cache in memory only, round corners by 5 and fall back to the default
		// head image for a stub, an empty URI or a failed load.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.default_user_head)
		.showImageForEmptyUri(R.drawable.default_user_head)
		.showImageOnFail(R.drawable.default_user_head)
		.cacheInMemory(true)
		.cacheOnDisc(false)
		.displayer(new RoundedBitmapDisplayer(5))
	    .bitmapConfig(Bitmap.Config.RGB_565)
	    .build();
		TabsActivity.imageLoader.displayImage(mVideoInfo.getUserHead(), ivCreatorHead, options);
		// Tapping your own avatar while logged in only shows a toast; otherwise the author's
		// profile opens with type 0 and the author's userId.
		ivCreatorHead.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (myApp.getIsLoggedin() && myApp.getUserInfo().getUserId() == mVideoInfo.getUserId()) {
					Toast toast = Toast.makeText(VideoDetailActivity.this, "亲，那是你自己哦!", Toast.LENGTH_SHORT);
					toast.show();
				} else {
					Bundle bundle = new Bundle();
					bundle.putInt("type", 0);
					bundle.putLong("userId", mVideoInfo.getUserId());
					Intent intent = new Intent(VideoDetailActivity.this, UserInfoActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
			
		});
		mIvThumb = findViewById(R.id.ivThumb);
		// Same look as the avatar options, but thumbnails are also cached on disk.
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.default_user_head)
		.showImageForEmptyUri(R.drawable.default_user_head)
		.showImageOnFail(R.drawable.default_user_head)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.displayer(new RoundedBitmapDisplayer(5))
	    .bitmapConfig(Bitmap.Config.RGB_565)
	    .build();
		// Prefers the large thumbnail and falls back to the normal thumbnail URL when the large
		// one is null or empty.
		if (mVideoInfo.getBigThumbUrl() == null || mVideoInfo.getBigThumbUrl().equals("")) {
			TabsActivity.imageLoader.displayImage(mVideoInfo.getThumbUrl(), mIvThumb, options);
		} else {
			TabsActivity.imageLoader.displayImage(mVideoInfo.getBigThumbUrl(), mIvThumb, options);
		}

		mListView = findViewById(R.id.lvComments);
		mListView.setOnItemClickListener(this);
		
		mCommentAdapter = new VideoCommentListViewAdapter(this, mCommentList);
		mListView.setAdapter(mCommentAdapter);
		
		// Pull down reloads from the start, pull up loads the next page
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Resetting the cursor makes updateList clear the list, so the first page replaces
				// old rows instead of being appended.
				mLastCommentId = 0;
				loadData();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// With a total of 23, pulls load 10, then 20, then 23 rows; at 23 the size is no
				// longer below the total, so only the toast shows and the refresh indicator is
				// released.
				if (mCommentList.size() < mCommentCount) {
					loadData();
				} else {
					mListView.onRefreshComplete();
					Toast.makeText(VideoDetailActivity.this, 
							"很抱歉，没有更多的搜索结果了!", Toast.LENGTH_SHORT).show();
				}
			}
			
		});
		
		btnLike = findViewById(R.id.btnLike);
		btnLike.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				clickLike(v);
			}			
		});
		
		btnComment = findViewById(R.id.btnComment);
		mAddCommentView = findViewById(R.id.vAddComment);
		etComment = findViewById(R.id.etComment);
		ivAddComment = findViewById(R.id.ivAddComment);
		// Toggles the add-comment panel; hiding it also clears the typed text and focus, and
		// showing it forces focus onto the input.
		btnComment.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (mAddCommentView.getVisibility() == View.VISIBLE) {
					mAddCommentView.setVisibility(View.INVISIBLE);
					etComment.setText("");
					etComment.clearFocus();
				} else {
					mAddCommentView.setVisibility(View.VISIBLE);
					etComment.setFocusable(true);
					etComment.setFocusableInTouchMode(true);
					etComment.requestFocus();
					etComment.requestFocusFromTouch();
				}
			}				
		});
		
		// The keyboard is hidden before the login check, so it closes even when the login screen
		// opens instead of posting.
		ivAddComment.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				hideSoftInput();
				if (myApp.getIsLoggedin()) {
					clickComment(v);
				} else {
					Intent intent = new Intent(VideoDetailActivity.this, LoginActivity.class);
					startActivity(intent);
				}
			}			
		});

        // Runs after the adapter and refresh listener are set, with the cursor at 0, so the first
        // page fills an empty list.
        loadData();
	}
	
	/**
	 * Closes the soft keyboard using the comment field's window token; any throwable is only
	 * printed so a failure here never stops the comment flow.
	 */
	private void hideSoftInput() {
		try {
			//隐藏软键盘
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(etComment.getWindowToken(), 0); 
		} catch(Throwable t) {
			t.printStackTrace();
		}
	}
	
    /**
     * Shows the dialog and starts a comment fetch that uses the current mLastCommentId, so the
     * caller picks reload or next page by setting the cursor first.
     */
    public void loadData() {
    	dialog.show();
		GetCommentsAsynTask getCommentsAsynTask = new GetCommentsAsynTask();
		getCommentsAsynTask.execute();
    }
    
    /**
     * Opens the player with the same VideoInfo, adding missionId only when one was passed in.
     */
    public void clickPlay(View v) {
    	Bundle bundle = new Bundle();
    	bundle.putParcelable("videoInfo", mVideoInfo);
    	if (mMissionId != 0) {
    		bundle.putLong("missionId", mMissionId);
    	}
		
		Intent intent = new Intent(this, VideoActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
    }
    
	/**
	 * An empty field only shows a toast and leaves the panel open; otherwise the text is copied,
	 * the panel hidden and the field cleared before the post starts.
	 */
	public void clickComment(View v) {
		if (etComment.getText() == null || etComment.getText().toString().equals("")) {
			Toast toast = Toast.makeText(this, "评论不能为空!", Toast.LENGTH_SHORT);
			toast.show();
			return;
		}
		mAddCommentView.setVisibility(View.INVISIBLE);
		String contentText = etComment.getText().toString();
		etComment.setText("");
		dialog.show();
		CommentVideoAsynTask commentVideoAsynTask = new CommentVideoAsynTask();
		commentVideoAsynTask.execute(contentText);
	}
	
    /**
     * Requires login; a video whose sdbId is 0 is silently ignored, since the like request needs
     * the server id.
     */
    public void clickLike(View v) {
    	if (myApp.getIsLoggedin()) {
    		if (mVideoInfo.getSdbId() != 0) {
		    	dialog.show();
		    	LikeAsynTask likeAsynTask = new LikeAsynTask();
		    	likeAsynTask.execute(new Long[]{mVideoInfo.getSdbId()});
    		}
    	} else {
    		Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
    	}
    }    

    /**
     * Builds the menu on each creation from the current mIsFav, so the favorite icon and title
     * match the stored state.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	mnuFav = menu.add(Menu.NONE, MENUITEM_FAV, Menu.NONE, "收藏");
    	mnuFav.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	if (!mIsFav) {
    		mnuFav.setTitle("收藏");
    		mnuFav.setIcon(R.drawable.star_add_white_48);
    	} else {
    		mnuFav.setTitle("取消收藏");
    		mnuFav.setIcon(R.drawable.star_minus_white_48);
    	}
    	
    	// Without an attachment, share is a toolbar action; with one, statistics takes that place
    	// and share is added to the overflow below.
    	if (mAttachId == 0) {
    		MenuItem mnuShare = menu.add(Menu.NONE, MENUITEM_SHARE, Menu.NONE, "分享");
    		mnuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    		mnuShare.setIcon(R.drawable.abc_ic_menu_share_mtrl_alpha);
    	} else {
    		MenuItem mnuStatistics = menu.add(Menu.NONE, MENUITEM_STATISTICS, Menu.NONE, "统计");
    		mnuStatistics.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    		mnuStatistics.setIcon(R.drawable.statistics_white_48);
    	}

    	MenuItem mnuLike = menu.add(Menu.NONE, MENUITEM_LIKE, Menu.NONE, "点赞");
    	// This flag carries no ALWAYS or IF_ROOM bit, so like and comment are not placed as
    	// toolbar actions.
    	mnuLike.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
    	
        MenuItem mnuComment = menu.add(Menu.NONE, MENUITEM_COMMENT, Menu.NONE, "评论");
        mnuComment.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

    	if (mAttachId != 0) {
        	MenuItem mnuShare = menu.add(Menu.NONE, MENUITEM_SHARE, Menu.NONE, "分享");
        	mnuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);    		
    	}

        return true;
    }
    
	/**
	 * Each branch handles its item and then still falls through to super, whose result is
	 * returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENUITEM_LIKE: 
			clickLike(null); 
			break;
		
		case MENUITEM_COMMENT:
			mAddCommentView.setVisibility(View.VISIBLE);
			etComment.setFocusable(true);
			etComment.setFocusableInTouchMode(true);
			etComment.requestFocus();
			etComment.requestFocusFromTouch();
			break;
		
		case MENUITEM_SHARE: 
			// Builds the play link from the video's server id, hands it to the share helper, then
			// reports the share in the background without waiting for the outcome.
			String playUrl = "http://www.lessonhub.example/mobile/video.jsp?id="+mVideoInfo.getSdbId();
			ShareTo.shareRemoteVideo(this, mVideoInfo, playUrl);
	    	NotifyShareAsynTask notifyShareAsynTask = new NotifyShareAsynTask();
	    	notifyShareAsynTask.execute(new Long[]{mVideoInfo.getSdbId()});
			break;
			
		// Favoriting needs login and a nonzero server id; with id 0 the toast says a video that is
		// not uploaded cannot be favorited.
		case MENUITEM_FAV:
	    	if (myApp.getIsLoggedin()) {
	    		if (mVideoInfo.getSdbId() != 0) {
			    	dialog.show();
			    	FavAsynTask favAsynTask = new FavAsynTask();
			    	favAsynTask.execute(new Long[]{mVideoInfo.getSdbId()});
	    		} else {
	    			Toast.makeText(this, "抱歉，不能收藏未上传的视频!", Toast.LENGTH_SHORT).show();
	    		}
	    	} else {
	    		Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
	    	}
			break;
			
		case MENUITEM_STATISTICS:
	    	Intent intent = new Intent(this, StatisticsActivity.class);
	    	Bundle bundle = new Bundle();
	    	bundle.putLong("attachId", mAttachId);
	    	intent.putExtras(bundle);
	    	startActivity(intent);
			break;
			
		case android.R.id.home:
			finish();
			break;
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {		
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Parses the comment page JSON, clears the list first when the cursor is 0, appends each entry
	 * and returns the server's total "count". Any missing key throws, and the caller turns that
	 * into error 102.
	 */
	private int updateList(String data) throws Exception {
		if (mLastCommentId == 0) {
			mCommentList.clear();
		}
		JSONObject json = new JSONObject(data);
		int totalCount = json.getInt("count");
		JSONArray commentArray = json.getJSONArray("list");
		int length = commentArray.length();
		for (int i=0;i<length;i++) {
			JSONObject obj = commentArray.getJSONObject(i);
			CommentInfo commentInfo = new CommentInfo();
			commentInfo.setCommentId(obj.getLong("commentid"));
			commentInfo.setContent(obj.getString("content"));
			commentInfo.setCreateDate(obj.getLong("createdate"));
			commentInfo.setHead(obj.getString("head"));
			commentInfo.setNickname(obj.getString("nickname"));
			commentInfo.setUserId(obj.getLong("userid"));
			mCommentList.add(commentInfo);
			// The cursor ends on the last entry of the page, which the next request sends as
			// "startid"; an empty page leaves it unchanged.
			mLastCommentId = commentInfo.getCommentId();
		}

		return totalCount;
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
		// Dismisses the dialog so it is not still attached to the window when the activity is
		// destroyed.
		dialog.dismiss();
		super.onDestroy();
	}

	/**
	 * Asks ActivityManager for the single most recent task and returns true only when its top
	 * activity's class name is this class.
	 */
	private boolean isOnForeground() {  
	       ActivityManager activeManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE); //获取activity控制类  
	       List<ActivityManager.RunningTaskInfo> tasksInfo = activeManager.getRunningTasks(1);  
	       //获取系统的前端 activity name如果是本activity 就返回true  
	       if (tasksInfo.size() > 0) {  
	           String className = VideoDetailActivity.class.getName();
	           if (tasksInfo.get(0).topActivity.getClassName().equals(className)) {  
	               return true;  
	           }  
	       }  
	       return false;  
	}  

	/**
	 * Logs a message when the orientation in the current resources and the one in newConfig differ
	 * between landscape and portrait.
	 */
	@Override
    public void onConfigurationChanged(Configuration newConfig) {  
    super.onConfigurationChanged(newConfig);    
    if(this.getResources().getConfiguration().orientation ==  
                    Configuration.ORIENTATION_LANDSCAPE){   
            //横屏转竖屏时记录日志  
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){  
                    Log.d("VideoDetailActivity", "横屏转竖屏");                   
            }           
    }else if(this.getResources().getConfiguration().orientation ==  
                    Configuration.ORIENTATION_PORTRAIT){    
            //竖屏转横屏时记录日志                                                                                    
    	    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){  
    	            Log.d("VideoDetailActivity", "竖屏转横屏");                                   
    	    }                                                                                                                                                    
    }                                                                 
                                                                                                                                             
    //如果硬件键盘没有被隐藏                                                            
    if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {               
    }else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) { 
    }                                                                                                                             
	} 
	
	/**
	 * Posts one new comment; the text arrives as the single execute argument and the parsed
	 * comment is returned only when the server reports success.
	 */
	class CommentVideoAsynTask extends AsyncTask<String, Void, String> {
		/**
		 * 0 on success, otherwise the server's "err" value, 101 for a non-200 status, 102 for bad
		 * JSON or 103 for an I/O failure; onPostExecute reads it on the UI thread.
		 */
		private int errCode = 0;
		
		@Override
		protected String doInBackground(String... params) {
			String contentText = params[0];
			DefaultHttpClient httpclient = null;
			try {
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", "UTF-8");
				//设置连接超时和 Socket 超时
				HttpConnectionParams.setConnectionTimeout(parms, 5000);
				HttpConnectionParams.setSoTimeout(parms, 30000);
				// 5 s to connect and 30 s to wait for data; the same client setup is repeated in
				// every task below.
				httpclient = new DefaultHttpClient(parms);
				HttpPost httppost = new HttpPost("https://www.lessonhub.example/api/user/commentVideo");
				// The server links the request to the logged-in user through the session id sent
				// as a JSESSIONID cookie.
				httppost.setHeader("Cookie", "JSESSIONID="+myApp.getSessionId());
				
			    List<NameValuePair> params1 = new ArrayList<NameValuePair>();
			    JSONObject json = new JSONObject();
			    json.put("videoid", mVideoInfo.getSdbId());
			    json.put("content", contentText);
			    // The body is form-encoded with a single field whose value is the JSON object as a
			    // string.
			    params1.add(new BasicNameValuePair("commentVideo", json.toString()));
			    httppost.setEntity(new UrlEncodedFormEntity(params1, "UTF-8"));
			    
				HttpResponse response = httpclient.execute(httppost);
				if(response.getStatusLine().getStatusCode()==200) {
					String result = EntityUtils.toString(response.getEntity()).trim();
					JSONObject jsonObj = new JSONObject(result);
					errCode = jsonObj.getInt("err");
					// A 200 reply with a nonzero "err" falls through and returns null, with
					// errCode keeping the server's value.
					if (errCode == 0) {
						return result;
					}
				} else {
					errCode = 101;
				}				
			} catch (IOException e) {
				errCode = 103;
			}  catch (JSONException e1) {
				errCode = 102;
			} finally {
				if (httpclient != null) {
					// Shutting down the connection manager in finally releases the connection on
					// every path, including after an exception.
					httpclient.getConnectionManager().shutdown();
				}
			}
			return null;
		}
		

		//该方法在UI线程中执行  
		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
			if (result != null) {
				try {
					// The success reply itself carries the stored comment (id, content, date,
					// head, nickname, user id), so no reload is needed to show it.
					JSONObject json = new JSONObject(result);
					CommentInfo mLastComment = new CommentInfo();
					mLastComment.setCommentId(json.getLong("commentid"));
					mLastComment.setContent(json.getString("content"));
					mLastComment.setCreateDate(json.getLong("createdate"));
					mLastComment.setHead(json.getString("head"));
					mLastComment.setNickname(json.getString("nickname"));
					mLastComment.setUserId(json.getLong("userid"));
					// The new comment goes to the top and the total rises by one, which keeps the
					// pull-up check of size against total consistent.
					mCommentList.add(0, mLastComment);
					mCommentCount++;
					tvCommentCount.setText(String.valueOf(mCommentCount));
					mCommentAdapter.notifyDataSetChanged();
					mNoCommentView.setVisibility(View.INVISIBLE);
					
					//显示Toast消息  
					Toast toast=Toast.makeText(VideoDetailActivity.this, "发布评论成功!", Toast.LENGTH_SHORT);
				    toast.show();
				} catch (Exception e) {
					errCode = 102;
				}
			}
				
			// Covers both failures from the background step and a reply that could not be parsed
			// into a comment.
			if (errCode != 0) {
				//显示Toast消息  
				Toast toast=Toast.makeText(VideoDetailActivity.this, "发布评论失败!", Toast.LENGTH_SHORT);
			    toast.show();
			}
		}
		
	}
	
	/**
	 * Sends a favorite or unfavorite request chosen by mIsFav, then on success mirrors the change
	 * in the local store, in the menu item and through VideoEventManager.
	 */
	class FavAsynTask extends AsyncTask<Long, Void, Void> {
		private int errCode = 0;

		@Override
		protected Void doInBackground(Long... params) {
			Long videoId = params[0];
			DefaultHttpClient httpclient = null;
			try {
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", "UTF-8");
				//设置连接超时和 Socket 超时
				HttpConnectionParams.setConnectionTimeout(parms, 5000);
				HttpConnectionParams.setSoTimeout(parms, 30000);
				httpclient = new DefaultHttpClient(parms);
				HttpPost httppost = new HttpPost("https://www.lessonhub.example/api/user/collectVideo");
				httppost.setHeader("Cookie", "JSESSIONID="+myApp.getSessionId());
				
				JSONObject json = new JSONObject();
				json.put("videoid", videoId);
				// Type 1 removes the favorite and type 0 adds it, so the request always inverts
				// the current state.
				if (mIsFav) {
					json.put("type", 1); //取消收藏
				} else {
					json.put("type", 0); //收藏
				}
			    List<NameValuePair> params1 = new ArrayList<NameValuePair>();
			    params1.add(new BasicNameValuePair("collectVideo", json.toString()));
			    httppost.setEntity(new UrlEncodedFormEntity(params1, "UTF-8"));
			    
				HttpResponse response = httpclient.execute(httppost);
				if(response.getStatusLine().getStatusCode()==200) {
					String result = EntityUtils.toString(response.getEntity()).trim();
					JSONObject jsonObj = new JSONObject(result);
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
		protected void onPostExecute(Void unused) {
			dialog.dismiss();
			
			// mIsFav is flipped only here on success, so a failed request leaves the menu and
			// local store unchanged.
			if (errCode == 0) {
				FavVideoService favVideoService = new FavVideoService(VideoDetailActivity.this);
				if (!mIsFav) {
					Toast.makeText(VideoDetailActivity.this, "收藏成功!", Toast.LENGTH_LONG).show();
					// syncRecord writes the full video row with the current time and returns
					// whether it was new; only a new row triggers the favorite event.
					boolean isNew = favVideoService.syncRecord(mVideoInfo.getSdbId(), mVideoInfo.getRemoteUrl(), mVideoInfo.getTitle(), mVideoInfo.getDescription(), 
							mVideoInfo.getThumbUrl(), mVideoInfo.getPlayCount(), mVideoInfo.getLikeCount(), mVideoInfo.getCatalogCode(), mVideoInfo.getUserId(), mVideoInfo.getDuration(), mVideoInfo.getFilesize(), mVideoInfo.getCreateTime(), mVideoInfo.getIsPrivate(), mVideoInfo.getShareCount(), 
							mVideoInfo.getUserHead(), mVideoInfo.getUserNickname(), System.currentTimeMillis());
					if (isNew) {
						// The last argument is false when adding a favorite and true when removing
						// one.
						VideoEventManager.getManager().notifyVideoFavorite(mVideoInfo.getSdbId(), mVideoInfo.getCatalogCode(), false);
					} else {
						Toast.makeText(VideoDetailActivity.this, "您已收藏过该视频!", Toast.LENGTH_LONG).show();
					}
					mIsFav = true;
					mnuFav.setTitle("取消收藏");
					mnuFav.setIcon(R.drawable.star_minus_white_48);
				} else {
					favVideoService.delete(mVideoInfo.getSdbId());
					VideoEventManager.getManager().notifyVideoFavorite(mVideoInfo.getSdbId(), mVideoInfo.getCatalogCode(), true);
					mIsFav = false;
					mnuFav.setTitle("收藏");
					mnuFav.setIcon(R.drawable.star_add_white_48);
					Toast.makeText(VideoDetailActivity.this, "已取消收藏!", Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(VideoDetailActivity.this, "收藏失败!", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Fetches one page of comments starting after mLastCommentId and returns the raw reply, which
	 * onPostExecute parses through updateList.
	 */
	class GetCommentsAsynTask extends AsyncTask<Void, Void, String> {
		private int errCode = 0;
		
		@Override
		protected String doInBackground(Void... params) {
			DefaultHttpClient httpclient = null;
			try {
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", "UTF-8");
				//设置连接超时和 Socket 超时
				HttpConnectionParams.setConnectionTimeout(parms, 5000);
				HttpConnectionParams.setSoTimeout(parms, 30000);
				httpclient = new DefaultHttpClient(parms);
				HttpPost httppost = new HttpPost("https://www.lessonhub.example/api/user/findVideoComments");
				httppost.setHeader("Cookie", "JSESSIONID="+myApp.getSessionId());
				
				JSONObject json = new JSONObject();
				json.put("videoid", mVideoInfo.getSdbId());
				// "startid" is the paging cursor (0 for the first page) and "rows" is the page
				// size; "dir" is always sent as 0.
				json.put("startid", mLastCommentId);
				json.put("rows", MAX_COMMENT_COUNT_PER_PAGE);
				json.put("dir", 0);
			    List<NameValuePair> params1 = new ArrayList<NameValuePair>();
			    params1.add(new BasicNameValuePair("findVideoComments", json.toString()));
			    httppost.setEntity(new UrlEncodedFormEntity(params1, "UTF-8"));
			    
				HttpResponse response = httpclient.execute(httppost);
				// Unlike the other tasks, the "err" field is not checked here; the body is
				// returned as-is on any 200 reply.
				if(response.getStatusLine().getStatusCode()==200) {
					return EntityUtils.toString(response.getEntity()).trim();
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
		

		//该方法在UI线程中执行  
		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
			if (result != null) {
				try {
					// The refresh indicator is released right after parsing; on a parse failure
					// the error branch below releases it instead.
					int totalLength = updateList(result);
					mListView.onRefreshComplete();
					
					mCommentCount = totalLength;
					tvCommentCount.setText(String.valueOf(mCommentCount));
					
					// The empty-state view shows only when no comments are loaded, and is toggled
					// only when its visibility actually needs to change.
					if (mCommentList.size() > 0) {
						if (mNoCommentView.getVisibility() == View.VISIBLE) {
							mNoCommentView.setVisibility(View.INVISIBLE);
						}
					} else {
						if (mNoCommentView.getVisibility() == View.INVISIBLE) {
							mNoCommentView.setVisibility(View.VISIBLE);
						}
					}

					mCommentAdapter.notifyDataSetChanged();
				} catch (Exception e) {
					errCode = 102;
				}
			}
				
			// A null result always comes with a nonzero errCode, so every path dismisses the
			// dialog and ends the pull-to-refresh state.
			if (errCode != 0) {
				Toast toast=Toast.makeText(VideoDetailActivity.this, "获得评论失败!", Toast.LENGTH_SHORT);
			    toast.show();
			    mListView.onRefreshComplete();
			    mCommentAdapter.notifyDataSetChanged();
			}
		}		
	}
	
    /**
     * Sends a like for the video id passed to execute and raises the shown like count by one when
     * the server reports success.
     */
    class LikeAsynTask extends AsyncTask<Long, Void, Void> {
		private int errCode = 0;
		
		@Override
		protected Void doInBackground(Long... data) {
			Long videoId = data[0];
			DefaultHttpClient httpclient = null;
			try {
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", "UTF-8");
				//设置连接超时和 Socket 超时
				HttpConnectionParams.setConnectionTimeout(parms, 5000);
				HttpConnectionParams.setSoTimeout(parms, 30000);
				httpclient = new DefaultHttpClient(parms);
				HttpPost httppost = new HttpPost("https://www.lessonhub.example/api/user/followAndLike");
				httppost.setHeader("Cookie", "JSESSIONID="+myApp.getSessionId());
				
				JSONObject json = new JSONObject();
				// Type 1 tells the shared follow-and-like endpoint that the id is a video.
				json.put("type", 1);
				json.put("id", videoId);
			    List<NameValuePair> params = new ArrayList<NameValuePair>();
			    params.add(new BasicNameValuePair("followAndLike", json.toString()));
			    httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			    
				HttpResponse response = httpclient.execute(httppost);
				if(response.getStatusLine().getStatusCode()==200) {
					String strResult = EntityUtils.toString(response.getEntity()).trim();
					JSONObject jsonObj = new JSONObject(strResult);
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
		protected void onPostExecute(Void unused) {
			dialog.dismiss();
			
			if (errCode == 0) {
				Toast.makeText(VideoDetailActivity.this, "点赞成功!", Toast.LENGTH_LONG).show();	
				// Only the local count changes, for example 7 becomes 8; nothing is reloaded from
				// the server.
				mVideoInfo.setLikeCount(mVideoInfo.getLikeCount()+1);
				tvLikeCount.setText(String.valueOf(mVideoInfo.getLikeCount()));
			} else {
				// Server codes 1, 2 and 3 map to not-logged-in, missing video or user, and liking
				// your own work; every other code, including 101 to 103, shows the generic
				// busy-network message.
				switch (errCode) {
				case 1: Toast.makeText(VideoDetailActivity.this, "您尚未登录，请登录后重试!", Toast.LENGTH_LONG).show(); break;
				case 2: Toast.makeText(VideoDetailActivity.this, "对象（视频、用户）不存在!", Toast.LENGTH_LONG).show(); break;
				case 3: Toast.makeText(VideoDetailActivity.this, "您自己的作品，就不要王婆卖瓜了吧! :)", Toast.LENGTH_LONG).show(); break;
				default: Toast.makeText(VideoDetailActivity.this, "点赞失败，可能网络繁忙，请稍候重试!", Toast.LENGTH_LONG).show(); break;
				}				
			}
		}
	}
    
	/**
	 * Tells the server the video was shared; the reply is not read and failures are only printed,
	 * so sharing itself never depends on it.
	 */
	class NotifyShareAsynTask extends AsyncTask<Long, Void, Void> {

		@Override
		protected Void doInBackground(Long... params) {
			long videoId = params[0];
			try {
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", "UTF-8");
				//设置连接超时和 Socket 超时
				HttpConnectionParams.setConnectionTimeout(parms, 5000);
				HttpConnectionParams.setSoTimeout(parms, 30000);
				DefaultHttpClient httpclient = new DefaultHttpClient(parms);
				HttpPost httppost = new HttpPost("https://www.lessonhub.example/api/user/shareVideo");
				httppost.setHeader("Cookie", "JSESSIONID="+myApp.getSessionId());
				
				JSONObject json = new JSONObject();
				json.put("videoid", videoId);
				
			    List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			    paramList.add(new BasicNameValuePair("shareVideo", json.toString()));
			    httppost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));
			     
				try {
					// The inner finally shuts the client down whether or not execute throws.
					httpclient.execute(httppost);
				} finally {
					httpclient.getConnectionManager().shutdown();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}

		/**
		 * No dialog is shown for this task, so there is nothing to dismiss or update here.
		 */
		@Override
		protected void onPostExecute(Void unused) {
			
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
	}
}
