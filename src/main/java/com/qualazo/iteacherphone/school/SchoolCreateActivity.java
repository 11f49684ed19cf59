/*
 * Two-page form that creates a school on the server. The first page collects the name, short name
 * and description. The second page collects the creator's contact details and role, prefilled from
 * the logged-in user. Both pages are inflated once in onCreate and swapped inside mViewGroup, and
 * each page is wired only the first time it is shown, so text typed on one page stays when the
 * user goes back and forth. Completing page two copies the inputs into fields and starts
 * CreateSchoolAsynTask. On success the returned SchoolInfo becomes the activity result; on any
 * failure a message is shown and the screen closes.
 */
package com.qualazo.iteacherphone.school;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.model.bean.SchoolInfo;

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
import org.json.JSONException;
import org.json.JSONObject;

public class SchoolCreateActivity extends AppCompatActivity 
{
	private Toolbar toolbar;
	private BaseApplication myApp;
	private ViewGroup mViewGroup;
	private ImageView mIvLogo;
	/**
	 * Inflated without a parent and kept for the activity's lifetime, so their EditText contents
	 * survive page swaps.
	 */
	private View layout1, layout2;
	/**
	 * The button handlers fill these on the UI thread before the task starts, and doInBackground
	 * reads them on its worker thread.
	 */
	private String mName, mRealName, mDescr;
	private String mEmail, mMobile, mPosition;
	private String mSimpleName;
	/**
	 * 0 when the teacher radio button is checked and 1 otherwise; sent as "usertype".
	 */
	private int mUserType;
	private ProgressDialog dialog;
	/**
	 * Set in onDestroy so that onPostExecute stops before it touches the dialog or the activity.
	 */
	private boolean mDestroyed;
	/**
	 * Guard flags that keep find1 and find2 from adding listeners and resetting focus each time a
	 * page is shown again.
	 */
	boolean view1Loaded = false, view2Loaded = false;
	private int selectedViewIndex = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		mUserType = 0;
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_group);
		
		toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle(getResources().getString(R.string.title_activity_school_create));
		setSupportActionBar(toolbar);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);

		myApp = (BaseApplication) this.getApplication();
		
		mViewGroup = findViewById(R.id.viewGroup);
		LayoutInflater factory = LayoutInflater.from(this);
		layout1 = factory.inflate(R.layout.view_create_school_x1, null);
		layout2 = factory.inflate(R.layout.view_create_school_x2, null);

		setView1();

		dialog = new ProgressDialog(this);
        // Indeterminate spinner shown while the request runs; onPostExecute or onDestroy dismisses
        // it.
        dialog.setIndeterminate( true );
	}
	
	private void setView1()
	{
		selectedViewIndex = 1;
		
		// Detaching the current page first is required, because a view that still has a parent
		// cannot be added again.
		mViewGroup.removeAllViews();
		mViewGroup.addView(layout1);
		
		find1();
	}
	
	private void setView2()
	{
		selectedViewIndex = 2;
		
		mViewGroup.removeAllViews();
		mViewGroup.addView(layout2);
		
		find2();
	}
	
	private void find1()
	{
		if(view1Loaded == false)
		{
			Button btnNext = layout1.findViewById(R.id.btnNext);
			final EditText etName = layout1.findViewById(R.id.etName);
			final EditText etSimpleName = layout1.findViewById(R.id.etSimpleName);
			final EditText etDescr = layout1.findViewById(R.id.etDescription);
			
			btnNext.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view)
				{
					// Fields are checked in order, and only the first empty one gets a toast. Only
					// length is tested, so a single space counts as filled.
					if(etName.getText().length() < 1)
					{
						Toast toast = Toast.makeText(SchoolCreateActivity.this, "学校名称不能为空", Toast.LENGTH_LONG);
						toast.show();
					}
					else if(etSimpleName.getText().length() < 1)
					{
						Toast toast = Toast.makeText(SchoolCreateActivity.this, "学校简称不能为空", Toast.LENGTH_LONG);
						toast.show();
					}
					else if(etDescr.getText().length() < 1)
					{
						Toast toast = Toast.makeText(SchoolCreateActivity.this, "学校介绍不能为空", Toast.LENGTH_LONG);
						toast.show();
					}
					else
					{
						mName = etName.getText().toString();
						mSimpleName = etSimpleName.getText().toString();
						mDescr = etDescr.getText().toString();

						setView2();
					}
				}
            });
			
			etName.selectAll();
			etName.requestFocus();
			
			view1Loaded = true;
		}
	}
	
	private void find2()
	{
		if(view2Loaded == false)
		{
			Button btnPrev = layout2.findViewById(R.id.btnPrev);
			Button btnComplete = layout2.findViewById(R.id.btnComplete);
			final EditText etRealname = layout2.findViewById(R.id.etRealname);
			final EditText etMobile = layout2.findViewById(R.id.etMobile);
			final EditText etEmail = layout2.findViewById(R.id.etEmail);
			final EditText etPosition = layout2.findViewById(R.id.etPosition);
			final RadioButton radioTeacher = layout2.findViewById(R.id.radioTeacher);
			
			// The prefill happens only on the first visit, so later edits are not overwritten when
			// the user returns from page one.
			etRealname.setText(myApp.getUserInfo().getRealname());
			etMobile.setText(myApp.getUserInfo().getMobile());
			etEmail.setText(myApp.getUserInfo().getEmail());
			
			btnPrev.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view)
				{
					setView1();
				}
            });
			
			btnComplete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view)
				{
					mRealName = etRealname.getText().toString();
					if(mRealName == null || mRealName.equals(""))
					{
						Toast toast = Toast.makeText(SchoolCreateActivity.this, "真实姓名不能为空!", Toast.LENGTH_SHORT);
						toast.show();
					}
					else
					{
						mMobile = etMobile.getText().toString();
						if(mMobile == null || mMobile.equals(""))
						{
							Toast toast = Toast.makeText(SchoolCreateActivity.this, "手机号不能为空!", Toast.LENGTH_SHORT);
							toast.show();
						}
						else
						{
							mEmail = etEmail.getText().toString();
							if(mEmail == null || mEmail.equals(""))
							{
								Toast toast = Toast.makeText(SchoolCreateActivity.this, "email不能为空!", Toast.LENGTH_SHORT);
								toast.show();
							}
							else
							{
								mPosition = etPosition.getText().toString();
								if(mPosition == null || mPosition.equals(""))
								{
									// An empty position is replaced with a placeholder, so the
									// request never sends an empty value.
									mPosition = "无";
								}
								
								if(radioTeacher.isChecked())
								{
									mUserType = 0;
								}
								else
								{
									mUserType = 1;
								}
								
					    		dialog.show();
					    		
					    		// A new task is created for each submit because an AsyncTask
					    		// instance can be executed only once.
					    		CreateSchoolAsynTask schoolTask = new CreateSchoolAsynTask();
					    		schoolTask.execute();
							}
						}
					}
				}
            });
			
			etRealname.selectAll();
			etRealname.requestFocus();
			
			view2Loaded = true;
		}
	}
	
	/**
	 * Up closes the screen without setting a result.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			this.finish();
			break;
		}
		return super.onOptionsItemSelected( item );
	}
	
	public void onStart()
	{
		super.onStart();
	}
	
	 protected void onPause()
	 {	
		 super.onPause();
	 }

	 @Override
	 protected void onResume()
	 {	
		 super.onResume();
	 }
	 
	 @Override
	 protected void onDestroy()
	 {
		 mDestroyed = true;
		 dialog.dismiss();
		 super.onDestroy();
	 }

	 class CreateSchoolAsynTask extends AsyncTask<Void, Void, SchoolInfo>
	 {	
		/**
		 * Holds the server's "err" value, or 101 for a non-200 status, 102 for a JSON failure and
		 * 103 for any other exception. onPostExecute turns it into a message.
		 */
		private int errCode = 0;
		
		@Override
		protected SchoolInfo doInBackground(Void... notUsed)
		{
			DefaultHttpClient httpclient = null;
			try
			{
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", "UTF-8");
				// Allows 5 seconds to connect and 30 seconds to wait for data.
				HttpConnectionParams.setConnectionTimeout(parms, 5000);
				HttpConnectionParams.setSoTimeout(parms, 30000);
				
				httpclient = new DefaultHttpClient( parms );
				HttpPost httppost = new HttpPost("https://www.service.example/api/school/createSchool");
				
				// The session id from the application authenticates the request; server code 1
				// maps to the not-logged-in message.
				httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
				
				JSONObject json = new JSONObject();
				json.put("realname", mRealName);
				json.put("email", mEmail);
				json.put("mobile", mMobile);
				json.put("position", mPosition);
				json.put("usertype", mUserType);
				json.put("title", mName);
				json.put("simpletitle", mSimpleName);
				json.put("content", mDescr);

				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
	            // The whole JSON object travels as a single URL-encoded form field named
	            // "createSchool".
	            paramList.add( new BasicNameValuePair( "createSchool", json.toString() ) );
	            
				httppost.setEntity(new UrlEncodedFormEntity(paramList, HTTP.UTF_8));

				HttpResponse response = httpclient.execute(httppost);
				
				if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				{
					String strResult = EntityUtils.toString( response.getEntity() );
					strResult = strResult.trim();
					
					JSONObject jsonObj = new JSONObject(strResult);
					
					// A missing "err" key throws JSONException and gives 102. A nonzero value
					// skips the block below and ends in the final return null, keeping the
					// server's code.
					errCode = jsonObj.getInt("err");
					
					if(errCode == 0)
					{
						SchoolInfo schoolInfo = new SchoolInfo();
						schoolInfo.setSchoolId(jsonObj.getLong("schoolid"));
						schoolInfo.setSchoolName(jsonObj.getString("title"));
						schoolInfo.setSimpleName(jsonObj.getString("simpletitle"));
						schoolInfo.setDescr(jsonObj.getString("content"));
						schoolInfo.setSchoolLogo(jsonObj.getString("head"));
						schoolInfo.setUserCount(jsonObj.getInt("usernum"));
						schoolInfo.setTeacherCount(jsonObj.getInt("teachernum"));
						schoolInfo.setVideoCount(jsonObj.getInt("videonum"));
						schoolInfo.setAuthStatus(jsonObj.getInt("authstatus"));
						// "isclose" 0 means open; any other value means closed.
						schoolInfo.setIsClosed(jsonObj.getInt("isclose") == 0 ? false : true);
						schoolInfo.setCreateDate(jsonObj.getLong("createdate"));
						// The creator fields come from the local user, not from the response.
						schoolInfo.setCreatorId(myApp.getUserInfo().getUserId());
						schoolInfo.setCreatorNickname(myApp.getUserInfo().getNickname());
						schoolInfo.setCreatorHead(myApp.getUserInfo().getHead());
						
						return schoolInfo;
					}
				}
				else
				{
					errCode = 101; //连接错误
				}
			}
			catch(JSONException e)
			{
				errCode = 102; //解析错误
			}
			catch(Exception e)
			{
				errCode = 103; //未知错误
			}
			finally
			{
				// Runs on every path, including the successful return, so the client's connections
				// are always shut down.
				if(httpclient != null)
				{
					httpclient.getConnectionManager().shutdown();
				}
			}

			return null;
		}
		
		@Override
		protected void onPostExecute(SchoolInfo schoolInfo)
		{
			// After onDestroy the dialog is already dismissed and the activity gone, so nothing is
			// shown.
			if(mDestroyed)
				return;
			dialog.dismiss();
	
			if(schoolInfo != null)
			{
				String text = getResources().getString(R.string.create_schoool_successed);
				Toast toast = Toast.makeText(SchoolCreateActivity.this, text, Toast.LENGTH_SHORT);
				toast.show();
				
				Intent i = new Intent();
				Bundle b = new Bundle();
				// The new school goes back as a Parcelable under "schoolInfo" with RESULT_OK, for
				// the activity that started this one.
				b.putParcelable("schoolInfo", schoolInfo);
				i.putExtras(b);
				setResult(Activity.RESULT_OK, i);
				
				SchoolCreateActivity.this.finish();
			}
			else
			{
				// Fallback text for codes without a case, such as 101, 102, 103 or an unlisted
				// server code. For example, errCode 102 shows this text.
				String strErr = "未知错误";
				switch(errCode)
				{
				case 1:
					strErr = getResources().getString(R.string.error_unloggedin);
					break;
				case 2:
					strErr = getResources().getString(R.string.error_realname_is_null);
					break;
				case 3:
					strErr = getResources().getString(R.string.error_email_is_null);
					break;
				case 4:
					strErr = getResources().getString(R.string.error_email_format);
					break;
				case 5:
					strErr = getResources().getString(R.string.error_email_is_existed);
					break;
				case 6:
					strErr = getResources().getString(R.string.error_mobile_is_null);
					break;
				case 7:
					strErr = getResources().getString(R.string.error_mobile_format);
					break;
				case 8:
					strErr = getResources().getString(R.string.error_position_is_null);
					break;
				case 9:
					strErr = getResources().getString(R.string.error_schooolname_is_null);
					break;
				case 10:
					strErr = getResources().getString(R.string.error_schooolname_is_existed);
					break;
				}

				Toast toast = Toast.makeText(SchoolCreateActivity.this, strErr, Toast.LENGTH_SHORT);
				toast.show();
			
				// Finishing without setResult leaves the default cancelled result, so the starting
				// activity receives no schoolInfo.
				SchoolCreateActivity.this.finish();
			}
		}
	};
}
