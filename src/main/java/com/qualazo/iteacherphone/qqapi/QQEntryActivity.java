/*
 * Runs QQ quick login and hands the resulting profile to GetUserInfoManager. onCreate builds the
 * screen and calls login, which either starts an SDK login or, when a session is still valid, asks
 * straight away for the user's profile. The SDK answers through this activity's listener methods.
 * onComplete is reached twice on a fresh login: first with the token, which it stores on the
 * shared mTencent before requesting the profile, and then with the profile itself, which becomes a
 * QuickLoginInfo. onDestroy logs the session out again.
 */
package com.qualazo.iteacherphone.qqapi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.manager.GetUserInfoManager;
import com.qualazo.iteacherphone.model.bean.QuickLoginInfo;
import com.qualazo.iteacherphone.utils.FormatUtils;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

/**
 * Serves as both the screen and the QQ SDK listener. The login and the later user info request
 * report back through onComplete, onError and onCancel, and each outcome, including a thrown
 * exception, is forwarded to GetUserInfoManager before the screen finishes.
 */
public class QQEntryActivity extends AppCompatActivity implements IUiListener
{
	private Toolbar toolbar;
	private BaseApplication myApp;
	private Tencent mTencent;
	private TextView mTvInfo;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_wxentry);
		myApp = (BaseApplication) this.getApplication();
		
		toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("QQ快捷登录");
		setSupportActionBar(toolbar);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		
		initView();
		
		// Runs after initView because the callbacks write progress text into mTvInfo.
		login();
	}
	
	private void initView()
	{
		mTvInfo = findViewById(R.id.tvInfo);
		mTvInfo.setText("正在验证QQ授权...");
	}
	
	public void login()
	{		
		// mTencent is shared by onComplete, which stores the token on it, and by onDestroy, which
		// logs it out.
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
		
		// Login is requested only when no valid session exists. Otherwise the user info is
		// requested directly with the existing session.
		if(!mTencent.isSessionValid())
		{
			mTencent.login(this, "get_simple_userinfo", this);
		}
		else
		{
			new UserInfo(this, mTencent.getQQToken()).getUserInfo(this);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			// Pressing Up reports the same code and message as onCancel, so the manager cannot
			// tell the two apart.
			GetUserInfoManager.getManager().notifyGetUserInfoError(1, "用户取消");
			finish();
			break;
		}
		return super.onOptionsItemSelected( item );
	}
	
	@Override
	public void onDestroy()
	{	
		// Clears the session that onComplete stored on mTencent.
		mTencent.logout(this);
		
		super.onDestroy();
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    // Hands the login screen's result to the SDK, which then calls onComplete, onError or
	    // onCancel on this activity.
	    Tencent.onActivityResultData(requestCode, resultCode, data, this);
	}
	
	@Override
	public void onCancel() 
	{
		GetUserInfoManager.getManager().notifyGetUserInfoError(1, "用户取消");
		finish();
	}

	@Override
	public void onComplete(Object response)
	{
		JSONObject json = (JSONObject) response;

		try
    	{
    		// First callback carries the auth token, the second one the user info
    		if(json.has("access_token"))
    		{
    			
    			mTvInfo.setText("QQ授权验证完成, 正在请求用户信息...");
    			
    	        // Storing the token, expiry and openid makes getQQToken carry these credentials
    	        // for the profile request that follows.
    	        mTencent.setAccessToken(json.getString("access_token"),
    	        		json.getString("expires_in"));

    	        if(json.has("openid"))
    	        	mTencent.setOpenId(json.getString("openid"));

    			UserInfo userInfo = new UserInfo(this, mTencent.getQQToken()); 
    			
    			userInfo.getUserInfo(this);
    		}
    		else
    		{
    			mTvInfo.setText("获得用户信息...");
				
    			String nickname = json.getString("nickname");
    			String head = json.getString("figureurl_qq_2");
    			// Removes every backslash from the avatar URL, so "a\b" becomes "ab".
    			head = head.replace("\\", "");
    			String province = json.getString("province");
    			String city = json.getString("city");
    			String sexName = json.getString("gender");
    			
    			// An empty city is passed on unchanged; only a non-empty one is formatted together
    			// with its province.
    			if(city != null && !city.equals(""))
    			{
    				city = FormatUtils.formatCityName(province, city);
    			}
    			
    			QuickLoginInfo info = new QuickLoginInfo();
    			info.setType(1);
    			info.setCity(city);
    			info.setHead(head);
    			// The openid is the one stored in the token step, or the one already held by a
    			// session that was still valid.
    			info.setId(mTencent.getOpenId());
    			info.setNickname(nickname);
    			// "男" maps to 0; any other value, including an empty one, maps to 1.
    			info.setSex(sexName.equals("男") ? 0 : 1);
    			
    			GetUserInfoManager.getManager().notifyGetUserInfoSuccess(info);
    			
    			finish();
    		}
    		
    	} 
    	catch(Exception e)
    	{
    		// A missing key, such as no "nickname", makes getString throw and lands here. The
    		// message is logged with String.valueOf because getMessage may be null.
    		String err = e.getMessage();
    		Log.e("QQEntryActivity", String.valueOf(err));
    		GetUserInfoManager.getManager().notifyGetUserInfoError(1, "获取用户信息失败");
    		finish();
    	}
	}

	@Override
	public void onError(UiError error) 
	{
		// SDK errors use the same code 1 as a cancel, with the SDK's own message.
		GetUserInfoManager.getManager().notifyGetUserInfoError(1, error.errorMessage);
		finish();
	}
}
