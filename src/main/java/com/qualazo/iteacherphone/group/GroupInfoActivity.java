/*
 * Shows one group's details: the group is read from the launching intent's "group" extra, text
 * fields and the owner and manager avatars are filled in, and the group head image is downloaded
 * and then used as the logo of a QR code. Two background tasks talk to the server: one asks
 * whether the current user is a member, setting the shared isMember flag and the action button
 * label, and the other submits a join application. The action button either opens the group page
 * or applies to join, depending on that flag. The activity registers with SystemEventManager in
 * onCreate and unregisters in onDestroy, and re-checks membership when the login state changes.
 */
package com.qualazo.iteacherphone.group;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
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

import com.baidu.mobstat.StatService;
import com.qualazo.iteacherphone.LoginActivity;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.TabsActivity;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.interfaces.OnGroupEventListener;
import com.qualazo.iteacherphone.interfaces.OnSystemEventListener;
import com.qualazo.iteacherphone.manager.CatalogManager;
import com.qualazo.iteacherphone.manager.SystemEventManager;
import com.qualazo.iteacherphone.model.bean.CommentInfo;
import com.qualazo.iteacherphone.model.bean.GroupInfo;
import com.qualazo.iteacherphone.model.bean.GroupMemberInfo;
import com.qualazo.iteacherphone.model.bean.MissionInfo;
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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupInfoActivity extends AppCompatActivity implements			
		OnSystemEventListener, OnGroupEventListener {
	private Toolbar toolbar;
	
	/**
	 * Comes from the intent extra in onCreate. onGroupInfoChanged updates it in place, and it is
	 * passed on unchanged to GroupActivity or GroupSettingsActivity.
	 */
	private GroupInfo groupInfo;
	/**
	 * Stays false until IsGroupMemberAsynTask reads an "isMember" value above zero, so a click
	 * made before that check finishes applies to join. It is written on the background thread and
	 * read by the click handler.
	 */
	private boolean isMember = false;
	private ImageView ivGroupHead;
	private ImageView ivQRCode;
	private Button btnAction;
	/**
	 * Matched in onOptionsItemSelected to open the settings screen.
	 */
	private static final int MENUITEM_ID_SETUP = Menu.FIRST;
	
	private BaseApplication myApp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_info);
		// The cast requires the application class to be BaseApplication; login state, user id and
		// session id are all read through it.
		myApp = (BaseApplication)getApplication();
		// Paired with removeListener in onDestroy, so login and network callbacks stop once the
		// activity is destroyed.
		SystemEventManager.getManager().registerListener(this);
		// Requires the launching intent to carry extras with a "group" parcelable; without it the
		// title line below throws a NullPointerException.
		groupInfo = getIntent().getExtras().getParcelable("group");
		
		toolbar = findViewById(R.id.toolbar);  
        toolbar.setTitle("群信息" + " - " + groupInfo.getGroupName());
		this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowHomeEnabled(false);
        this.getSupportActionBar().setDisplayShowTitleEnabled(true);
		btnAction = findViewById(R.id.btnAction);
		btnAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A member goes straight to the group page and this screen closes. A non-member
				// either applies to join or, when not logged in, is sent to log in first.
				if(isMember) {
					//如果已加入该群，进入该群消息页面
					Bundle b = new Bundle();
					b.putParcelable("group", groupInfo);
					Intent i = new Intent(GroupInfoActivity.this, GroupActivity.class);
					i.putExtras(b);
					startActivity(i);
					finish();
				} else {
					if(myApp.getIsLoggedin()) {
						ApplyJoinGroupAsynTask applyJoinGroupAsynTask = new ApplyJoinGroupAsynTask();
					    applyJoinGroupAsynTask.execute(groupInfo.getId());
					} else {
						Intent i = new Intent(GroupInfoActivity.this, LoginActivity.class);
						startActivity(i);
					}
				}
			}
		});
		// Fills the views before the membership request starts; the button label is only set when
		// that request finishes.
		initGroupInfo();
		
		//获取该群是否被当前用户加入
		IsGroupMemberAsynTask isGroupMemberAsynTask = new IsGroupMemberAsynTask();
		isGroupMemberAsynTask.execute(groupInfo.getId());
			
	}
	
	@Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The settings item is added only when the logged-in user's id equals the group's owner id
		// or manager id; everyone else gets an empty menu.
		if( myApp.getIsLoggedin() && (groupInfo.getOwnerId() == myApp.getUserInfo().getUserId() || groupInfo.getManagerId() == myApp.getUserInfo().getUserId())) {
			//本用户为群主或管理者
			MenuItem add = menu.add(Menu.NONE, MENUITEM_ID_SETUP, Menu.NONE, "群设置");
			add.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			add.setIcon(R.drawable.settings_white_48);
		}
		
		return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen. Settings hands the current groupInfo to GroupSettingsActivity
        // and closes this screen, so returning does not come back here. Both cases still fall
        // through to the superclass result.
        switch (item.getItemId()) {
          case android.R.id.home:
            this.finish();
            break;
      	  case MENUITEM_ID_SETUP:
      		Bundle bundle = new Bundle();
      		bundle.putParcelable("group", groupInfo);
  			Intent intent = new Intent(this, GroupSettingsActivity.class);
  			intent.putExtras(bundle);
             startActivity(intent);			
             this.finish();
          	break;
        }
        return super.onOptionsItemSelected(item);
    }
	 
	@Override
	protected void onDestroy() {
		super.onDestroy();
		SystemEventManager.getManager().removeListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(this);
	}
	
	@Override
	public void onPause() {
		 super.onPause();
		 StatService.onPause(this);
	}
	
	/**
	 * Starts the same join request as the button, but skips the login check the click handler
	 * does.
	 */
	public void joinGroup(long groupId) {
		ApplyJoinGroupAsynTask applyJoinGroupAsynTask = new ApplyJoinGroupAsynTask();
		applyJoinGroupAsynTask.execute(groupId);
	}
	
	/**
	 * Called from onCreate and again from onGroupInfoChanged. Each call looks up the views again,
	 * rewrites every field from groupInfo, and starts a fresh head download, which in turn
	 * regenerates the QR code.
	 */
	private void initGroupInfo() {
		ivGroupHead = findViewById(R.id.ivGroupHead);
		TextView tvCreateDate = findViewById(R.id.tvCreateDate);
		tvCreateDate.setText(FormatUtils.timestampToString(groupInfo.getCreateDate(), "yyyy-MM-dd"));
		TextView tvOwner = findViewById(R.id.tvOwner);
		tvOwner.setText(groupInfo.getOwnerNickname());
		TextView tvManager = findViewById(R.id.tvManager);
		tvManager.setText(groupInfo.getManagerNickname());
		TextView tvMemberCount = findViewById(R.id.tvMemberCount);
		tvMemberCount.setText(String.valueOf(groupInfo.getMemberCount()));
		TextView tvCatalog = findViewById(R.id.tvCatalog);
		// The catalog code is turned into a display name through CatalogManager rather than shown
		// raw.
		String strTopic = CatalogManager.getInstance(this).getNameByCode(groupInfo.getCatalogCode());
		tvCatalog.setText(strTopic);
		TextView tvDescr = findViewById(R.id.tvDescr);
		// A null or empty description both end up as empty text, so the view never shows the word
		// null.
		if(groupInfo.getDescr() != null && groupInfo.getDescr().equals("") == false) {
			tvDescr.setText(groupInfo.getDescr());
		} else {
			tvDescr.setText("");
		}
		ImageView ivOwnerHead = findViewById(R.id.imageView1);
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.default_user_head) //加载开始默认的图片
		.showImageForEmptyUri(R.drawable.default_user_head) //url爲空會显示该图片，自己放在drawable里面的
		.showImageOnFail(R.drawable.ic_error) //加载图片出现问题，会显示该图片
		.cacheInMemory(true) //缓存用
		.cacheOnDisc(false)
		.displayer(new RoundedBitmapDisplayer(5)) //图片圆角显示，值为整数
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build(); //创建配置过得DisplayImageOption对象
		// Uses the image loader held statically by TabsActivity. The options above show a default
		// head while loading or when the URL is empty, and an error icon when loading fails.
		TabsActivity.imageLoader.displayImage(groupInfo.getOwnerHead(), ivOwnerHead, options);
		ImageView ivManagerHead = findViewById(R.id.imageView2);
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.default_user_head) //加载开始默认的图片
		.showImageForEmptyUri(R.drawable.default_user_head) //url爲空會显示该图片，自己放在drawable里面的
		.showImageOnFail(R.drawable.ic_error) //加载图片出现问题，会显示该图片
		.cacheInMemory(true) //缓存用
		.cacheOnDisc(false)
		.displayer(new RoundedBitmapDisplayer(5)) //图片圆角显示，值为整数
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build(); //创建配置过得DisplayImageOption对象
		
		TabsActivity.imageLoader.displayImage(groupInfo.getManagerHead(), ivManagerHead, options);
		ivQRCode = findViewById(R.id.ivQRCode);
		
		// The downloaded bitmap drives two views: the group head itself and the logo embedded in
		// the QR code.
		String head_url = groupInfo.getGroupHead();
		DownLoadImage downLoadImage = new DownLoadImage();
			downLoadImage.execute(head_url);		
	}

	@Override
	public void onNetworkChanged(NetworkInfo info) {
		
	}

	@Override
	public void onLoginStateChanged(int state) {
		// Only a change that leaves the user logged in triggers a re-check. Nothing here resets
		// isMember when the user logs out.
		if(myApp.getIsLoggedin()) {
			IsGroupMemberAsynTask isGroupMemberAsynTask = new IsGroupMemberAsynTask();
			isGroupMemberAsynTask.execute(groupInfo.getId());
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

	/*
	 *  用于接受群信息变化后回调：群名称、群描述
	 */
	@Override
	public void onGroupInfoChanged(GroupInfo info) {
		// Collects whether any tracked field differs, so the screen is redrawn at most once per
		// callback.
		boolean toRefresh = false;
	    if(info.getId() == groupInfo.getId()) { //确定为当前群变化
	    	// A new name also updates the toolbar title right away, because initGroupInfo does not
	    	// set the title.
	    	if(groupInfo.getGroupName().equals(info.getGroupName()) == false) {
	    		toolbar.setTitle("群信息" + " - " + info.getGroupName());
	        	groupInfo.setGroupName(info.getGroupName()); 
	        	toRefresh = true;
	        }
	    	// These three branches cover: both descriptions set but different, the old one set and
	    	// the new one null, and the old one null and the new one set. When both are null
	    	// nothing changes.
	    	if(groupInfo.getDescr() != null && info.getDescr() != null && groupInfo.getDescr().equals(info.getDescr()) == false) {
	        	groupInfo.setDescr(info.getDescr());
	        	toRefresh = true;
	        } else if(groupInfo.getDescr() != null && info.getDescr() == null) {
	        	groupInfo.setDescr(info.getDescr());
	        	toRefresh = true;
	        } else if(groupInfo.getDescr() == null && info.getDescr() != null) {
	        	groupInfo.setDescr(info.getDescr());
	        	toRefresh = true;
	        } 
	    	
	    	if(groupInfo.getGroupHead().equals(info.getGroupHead()) == false) {
	    		groupInfo.setGroupHead(info.getGroupHead());
	    		toRefresh = true;
	    	}
	    	// The closed flag is not shown by initGroupInfo, but a change to it still triggers a
	    	// redraw.
	    	if(groupInfo.getIsClosed() != info.getIsClosed()) {
	    		groupInfo.setIsClosed(info.getIsClosed());
	    		toRefresh = true;
	    	}
	    	if(groupInfo.getGroupHead().equals(info.getGroupHead()) == false) {
	    		groupInfo.setGroupHead(info.getGroupHead());
	    		toRefresh = true;
	    	}
	    	if(groupInfo.getCatalogCode().equals(info.getCatalogCode()) == false) {
	    		groupInfo.setCatalogCode(info.getCatalogCode());
	    		toRefresh = true;
	    	}
	    	// A single redraw after all field comparisons. When nothing differed, no download and
	    	// no QR regeneration happen.
	    	if(toRefresh) {
	    		initGroupInfo();
	    	}
	    }
	    	
	}
	   
	/**
	 * Sends one join application and maps the outcome to a toast. The server's "err" value is used
	 * as the code when the reply is HTTP 200, and codes 101 and 102 are set locally on failures.
	 */
	class ApplyJoinGroupAsynTask extends AsyncTask<Long, Void, Void> {
		//http响应的错误代码
		//0:成功，1：已是成员，2：群不存在，101：网络连接错误，102：服务器接口返回异常，103：网络超时
		private int errCode = 0;

	    @Override
	    protected Void doInBackground(Long... ids) {
	       Long groupId = ids[0];
	       DefaultHttpClient httpclient = null;
	       try {
	    	   HttpParams parms = new BasicHttpParams();  
	   	       parms.setParameter("charset", HTTP.UTF_8);        
	   	       //设置网络连接超时5秒  
	   	       HttpConnectionParams.setConnectionTimeout(parms, 5000);                     
	   	       HttpConnectionParams.setSoTimeout(parms, 30000); //读取时间为30s
	   	           
	   	       httpclient = new DefaultHttpClient(parms); 
	   	      
	   	       HttpPost httppost = new HttpPost("https://www.school-app.example/api/user/applyJoinGroup");

	   	       // The session is passed as the JSESSIONID cookie taken from the application object;
	   	       // the request has no other credentials.
	   	       httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
	   	       // The group id and user id go into a JSON object, which is sent as the single form
	   	       // field "applyJoinGroup".
	   	       JSONObject json = new JSONObject();
				json.put("groupid", groupId);
				json.put("userid", myApp.getUserInfo().getUserId());
	   	            
	   	       List <NameValuePair> params = new ArrayList <NameValuePair>();
	   	       params.add(new BasicNameValuePair("applyJoinGroup", json.toString()));
	   	       httppost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8)); 

	   	       HttpResponse response = httpclient.execute(httppost);
	   	       // Any non-200 status is reported as a network error (101), the same as a connection
	   	       // failure.
	   	       if (response.getStatusLine().getStatusCode() == 200) {
	   	       	   String strResult = EntityUtils.toString(response.getEntity());
	   	       	   strResult = strResult.trim(); 	       	   
	   	           JSONObject jsonObj = new JSONObject(strResult);
	   	           this.errCode = jsonObj.getInt("err");
	   	       } else {
	   	    	   this.errCode = 101;
	   	       }
	   	   } catch (JSONException e) {		   
			   this.errCode = 102;
		   } catch (Exception e) {
			   this.errCode = 101;
		   } finally {
			   // The finally block shuts the client down whether the request succeeded, failed or
			   // threw, releasing its connections.
			   if (httpclient != null) {
				   httpclient.getConnectionManager().shutdown();
			   }
		   } 
	       return null;
	    }
	    
	    @Override
	    protected void onPostExecute(Void result) {
	    	 // Example: a server reply of {"err":2} produces the "group does not exist" toast, and
	    	 // any code not listed (such as 102) falls to the default.
	    	 if(errCode == 0) {
	        	 Toast.makeText(GroupInfoActivity.this, "申请加入群组我完成,请等待群主批准!", Toast.LENGTH_LONG).show();
	        	 
	    	 } else {
	    		 switch(this.errCode) {
	    		 case 1:
		        	 Toast.makeText(GroupInfoActivity.this, "申请加入群组我失败：您已是该群组成员!", Toast.LENGTH_LONG).show();
		        	 break;
	    		 case 2:
		        	 Toast.makeText(GroupInfoActivity.this, "申请加入群组我失败：群组不存在!", Toast.LENGTH_LONG).show();
		        	 break; 
		         case 101:
		        	 Toast.makeText(GroupInfoActivity.this, "申请加入群组我失败：请检查网络连接!", Toast.LENGTH_LONG).show();
		        	 break;
		         case 103:
		        	 Toast.makeText(GroupInfoActivity.this, "申请加入群组我失败：网络连接超时!", Toast.LENGTH_LONG).show();
		        	 break;
		         default:
		        	 Toast.makeText(GroupInfoActivity.this, "申请加入群组我失败：未知错误!", Toast.LENGTH_LONG).show();
	    	 	}
	    	 
	    	 }
	    }
	}
	
	/**
	 * Downloads the group head on a background thread, then on the UI thread shows it and builds
	 * the QR code that uses it as a logo.
	 */
	private class DownLoadImage extends AsyncTask<String, Integer, Bitmap>{

		@Override
		protected Bitmap doInBackground(String... params) {
			String url = params[0];
			Bitmap tmpBitmap = null;
			System.out.println(url);
			
			// Any failure, such as a bad URL, a read error or undecodable data, is printed and
			// yields a null bitmap rather than an exception.
			try {
				URL imgUrl = new URL(url);
				InputStream is = imgUrl.openStream();
								
				tmpBitmap = BitmapFactory.decodeStream(is);
				is.close();	
			}catch(Exception e) {				
				e.printStackTrace();
			}
			
			return tmpBitmap;
		}
		@Override
		protected void onProgressUpdate(Integer...values){
			super.onProgressUpdate(values);
		}
		@Override
		protected void onPostExecute(Bitmap result){
				Resources res= GroupInfoActivity.this.getResources();
				
				// The drawable is built and set even when the download returned null.
				Drawable bd = new BitmapDrawable(res, result);
				ivGroupHead.setImageDrawable(bd);
				
				// The QR code encodes a view URL ending in the group id; for example, id 42 gives
				// "...viewGroup?id=42".
				String codeString = "http://www.classvideo.example/api/web/viewGroup?id=" + groupInfo.getId();
				// The logo is taken from the head view's drawing cache, not from the downloaded
				// bitmap, so it reflects the view as drawn.
				ivGroupHead.setDrawingCacheEnabled(true);
				Bitmap logoBm = ivGroupHead.getDrawingCache();
				// Produces a 320 by 320 bitmap.
				Bitmap bmp = QREncodeUtil.createQRImage(codeString, 320, 320, logoBm);
				ivQRCode.setImageBitmap(bmp); //设置二维图标	
			}
		}
	

	/**
	 * Asks the server whether the current session belongs to a group member and updates isMember.
	 * A non-200 reply, a reply without "isMember", or any exception leaves the flag at its
	 * previous value.
	 */
	class IsGroupMemberAsynTask extends AsyncTask<Long, Void, Void> {
		private int errCode = 0;

	    @Override
	    protected Void doInBackground(Long... ids) {
	       Long groupId = ids[0];
	       
	       DefaultHttpClient httpclient = null;
	       try {
	    	   HttpParams parms = new BasicHttpParams();  
	   	       parms.setParameter("charset", HTTP.UTF_8);        
	   	       //设置网络连接超时5秒  
	   	       HttpConnectionParams.setConnectionTimeout(parms, 5000);                     
	   	       HttpConnectionParams.setSoTimeout(parms, 30000); //读取时间为30s
	   	           
	   	       httpclient = new DefaultHttpClient(parms); 
	   	      
	   	       HttpPost httppost = new HttpPost("https://www.school-app.example/api/web/isGroupMember");

	   	       httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
	   	            
	   	       List <NameValuePair> params = new ArrayList <NameValuePair>();
	   	       // The group id is sent as a plain form field here, unlike the JSON body used by the
	   	       // join request.
	   	       params.add(new BasicNameValuePair("groupId", String.valueOf(groupId)));
	   	       httppost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8)); 

	   	       HttpResponse response = httpclient.execute(httppost);
	   	       if (response.getStatusLine().getStatusCode() == 200) {
	   	       	   String strResult = EntityUtils.toString(response.getEntity());
	   	       	   strResult = strResult.trim(); 	       	   
	   	           JSONObject jsonObj = new JSONObject(strResult);
	   	           if (jsonObj.has("isMember"))  {
	   	        	   // Any positive value counts as a member; zero or a negative value counts as
	   	        	   // not a member.
	   	        	   isMember  = jsonObj.getInt("isMember") > 0 ? true : false;
	   	           }
	   	       }
	   	   } catch (Exception e) { 
			   e.printStackTrace();
			} finally {
				if (httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			} 
	       return null;
	    }
	    
	    @Override
	    protected void onPostExecute(Void result) {
	    	// Sets the label to match what the click handler will do: enter the group, or apply to
	    	// join.
	    	if(isMember) {
				btnAction.setText("进群");
			} else {
				btnAction.setText("+申请加入");
			}
	   }
	}

	@Override
	public void onGroupAdd(GroupInfo info) {
		
	}

	@Override
	public void onGroupMemberAdd(long groupId, GroupMemberInfo member) {
		
	}

	@Override
	public void onGroupMemberDel(long groupId, long userId) {
		
	}

	@Override
	public void onGroupVideoCommentAdd(long groupVideoId, CommentInfo commentInfo) {
		
	}

	@Override
	public void onGroupNewMission(long groupId, MissionInfo item) {
		
	}
}
