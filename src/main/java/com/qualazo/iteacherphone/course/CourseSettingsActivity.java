/*
 * Shows a course's face image, name, catalog, description and author, and lets the course
 * publisher edit each one, plus a bank account used for settlement. Name, description, catalog and
 * author edits go through ModifyCourseAsynTask. It posts a numeric type code (0 name, 1
 * description, 4 catalog, 5 author) with the new value, and only after the server accepts does it
 * update mCourseInfo, the matching TextView and CourseEventManager listeners. The face and the
 * catalog are chosen in other activities started for result and handled in onActivityResult. The
 * account is loaded by GetBankAccountAsynTask and saved by SetBankAccountAsynTask; both share the
 * progress dialog and the three cached account fields. The same publisher check (logged in and
 * publisher id equal to the user id) gates the account fetch, the account row's visibility and
 * every edit click.
 */
package com.qualazo.iteacherphone.course;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualazo.iteacherphone.CatalogPickDialogActivity;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.TabsActivity;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.manager.CatalogManager;
import com.qualazo.iteacherphone.manager.CourseEventManager;
import com.qualazo.iteacherphone.model.bean.course.CourseInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.IOException;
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

public class CourseSettingsActivity extends AppCompatActivity implements View.OnClickListener {
	private Toolbar toolbar;
	private BaseApplication myApp;
	/**
	 * Request codes for the two activities started from onClick; onActivityResult switches on them
	 * to tell which result came back.
	 */
	public final static int REQUEST_CODE_CHANGE_CATALOG = 1001;
	public final static int REQUEST_CODE_SET_FACE = 1002;
	/**
	 * Course passed in under the "course" extra; it is changed in place after each successful edit
	 * and then handed to CourseEventManager.
	 */
	private CourseInfo mCourseInfo;
	/**
	 * One progress dialog shared by all three tasks; it is created in initView, dismissed in every
	 * task's onPostExecute and again in onDestroy.
	 */
	private ProgressDialog dialog;
	private ImageView mIvFace;
	private TextView mTvName;
	private TextView mTvCatalogName;
	private TextView mTvDescr;
	private TextView mTvAuthor;
	private TextView mTvBankName;
	private TextView mTvAccountName;
	private TextView mTvAccount;
	/**
	 * Last account values confirmed by the server, filled by either bank task on success; they
	 * prefill the edit dialog and stay null until a fetch or save succeeds.
	 */
	private String mBankName;
	private String mAccountName;
	private String mAccount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_course_settings);
		
		myApp = (BaseApplication)getApplication();

		toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("课程/专辑设置");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
        
		Bundle bex = getIntent().getExtras();
		// The launching intent must carry the course parcelable under "course"; everything below
		// reads from it.
		mCourseInfo = bex.getParcelable("course");
		
		// Must run before the publisher check below, because it creates the dialog that the check
		// shows.
		initView();
		
		//如果当前登录用户是课程发布人，则查询收款银行账户信息
		if (myApp.getIsLoggedin() 
				&& mCourseInfo.getPublisherId().longValue() == myApp.getUserInfo().getUserId()) {
			// The dialog stays up until GetBankAccountAsynTask.onPostExecute dismisses it.
			dialog.show();
			GetBankAccountAsynTask getBankAccountAsynTask = new GetBankAccountAsynTask();
			getBankAccountAsynTask.execute();
		}
	}
	
	
	public void initView() {
		//封面头像
		mIvFace = findViewById(R.id.ivFace);
		// With no thumbnail URL the ImageView keeps whatever the layout gives it; otherwise the
		// default small face is shown while loading, for an empty URI and on failure, cached in
		// memory only and drawn with a corner radius of 5.
		if (mCourseInfo.getFaceThumbUrl() != null) { 
			  DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.default_course_face_small)
					.showImageForEmptyUri(R.drawable.default_course_face_small)
					.showImageOnFail(R.drawable.default_course_face_small)
					.cacheInMemory(true)
					.cacheOnDisc(false)
					.displayer(new RoundedBitmapDisplayer(5))
			        .bitmapConfig(Bitmap.Config.ARGB_8888)
					.build();	
		      TabsActivity.imageLoader.displayImage(mCourseInfo.getFaceThumbUrl(), mIvFace, options);
		}
		//名称
		mTvName = findViewById(R.id.tvName);
		mTvName.setText(mCourseInfo.getName());
		//类别
		mTvCatalogName = findViewById(R.id.tvCatalogName);
		// The stored catalog code is mapped to a display name; ModifyCourseAsynTask repeats this
		// lookup after a catalog change.
		String catalogName = CatalogManager.getInstance(this).getName2ByCode(mCourseInfo.getCatalogCode());
		mTvCatalogName.setText(catalogName);
		//介绍
		mTvDescr = findViewById(R.id.tvDescr);
		mTvDescr.setText(mCourseInfo.getDescr());
		//作者
		mTvAuthor = findViewById(R.id.tvAuthor);
		mTvAuthor.setText(mCourseInfo.getAuthor());
		
		View vModifyFace = findViewById(R.id.vModifyFace);
		vModifyFace.setOnClickListener(this);
		View vModifyName = findViewById(R.id.vModifyName);
		vModifyName.setOnClickListener(this);
		View vModifyCatalog = findViewById(R.id.vModifyCatalog);
		vModifyCatalog.setOnClickListener(this);
		View vModifyDescr = findViewById(R.id.vModifyDescr);
		vModifyDescr.setOnClickListener(this);
		View vModifyAuthor = findViewById(R.id.vModifyAuthor);
		vModifyAuthor.setOnClickListener(this);
		View vModifyAccount = findViewById(R.id.vModifyAccount);
		vModifyAccount.setOnClickListener(this);
		
		// Only the publisher sees the account row; the other rows stay visible to everyone, but
		// onClick ignores their taps unless the same check passes.
		if (myApp.getIsLoggedin() 
				&& mCourseInfo.getPublisherId().longValue() == myApp.getUserInfo().getUserId()) {
			vModifyAccount.setVisibility(View.VISIBLE);
		} else {
			vModifyAccount.setVisibility(View.GONE);
		}
		
		mTvBankName = findViewById(R.id.tvBankName);
        mTvAccountName = findViewById(R.id.tvAccountName);
        mTvAccount = findViewById(R.id.tvAccount);
        
		// Created here and not in onCreate, so any code that shows the dialog must run after
		// initView.
		dialog = new ProgressDialog(this);
		dialog.setIndeterminate(true);
	}
	
	/**
	 * Pushes the cached account fields into the three account TextViews; called only after a bank
	 * task succeeds.
	 */
	private void showAccount() {
		mTvBankName.setText(mBankName);
        mTvAccountName.setText(mAccountName);
        mTvAccount.setText(mAccount);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu items are inflated; the toolbar only carries the up arrow enabled in onCreate.
		super.onCreateOptionsMenu(menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The toolbar's up arrow simply closes this screen; any other item falls through to
			// the superclass.
			case android.R.id.home:
			    finish();
		        break;
	    }
	    

		return super.onOptionsItemSelected(item);
	}
	
	
	@Override
	public void onDestroy() {
		// Dismissed here so a task still running when the activity dies does not leave its window
		// attached to a destroyed activity.
		dialog.dismiss();
		super.onDestroy();
	}
	

	
	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
		super.onActivityResult(requestCode, resultCode, returnedIntent);  
		
		switch(requestCode) {  
		case REQUEST_CODE_CHANGE_CATALOG:  
			if (resultCode == RESULT_OK) {  
				// The picker returns the chosen code under "catalogCode"; a request is sent only
				// when it differs from the current code, so picking the same catalog again does
				// nothing.
				String newCatalogCode = returnedIntent.getExtras().getString("catalogCode");
				if (!mCourseInfo.getCatalogCode().equals(newCatalogCode)) {
					ModifyCourseAsynTask modifyAsynTask = new ModifyCourseAsynTask(); 
					// Type "4" is the catalog edit; the catalog name on screen changes only when
					// the server confirms.
					modifyAsynTask.execute("4", newCatalogCode);
				}
			}  
			break;  
		case REQUEST_CODE_SET_FACE:
			if (resultCode == RESULT_OK) {  
				// The face screen returns its own copy of the course; only the two face URLs are
				// copied back, and no request is sent from here.
				CourseInfo course = returnedIntent.getExtras().getParcelable("course");
				mCourseInfo.setFaceUrl(course.getFaceUrl());
				mCourseInfo.setFaceThumbUrl(course.getFaceThumbUrl());
				if (mCourseInfo.getFaceThumbUrl() != null) { 
					  DisplayImageOptions options = new DisplayImageOptions.Builder()
							.showStubImage(R.drawable.default_course_face_small)
							.showImageForEmptyUri(R.drawable.default_course_face_small)
							.showImageOnFail(R.drawable.default_course_face_small)
							.cacheInMemory(true)
							.cacheOnDisc(false)
							.displayer(new RoundedBitmapDisplayer(5))
					        .bitmapConfig(Bitmap.Config.ARGB_8888)
							.build();	
				      TabsActivity.imageLoader.displayImage(mCourseInfo.getFaceThumbUrl(), mIvFace, options);
					  // Listeners are notified only when a thumbnail URL came back, because the
					  // notify sits inside the null check.
					  CourseEventManager.getManager().notifyCourseInfoChanged(mCourseInfo);
				}
			}  
			break;
		default:  
		    break;
		}  
	}
	
	
	/**
	 * Prefills the current name and sends type "0" with the text exactly as typed, including an
	 * empty string, leaving any rejection to the server's error code.
	 */
	private void modifyName() {
		//动态显示输入框
		View dv = LayoutInflater.from(this).inflate(R.layout.dialog_nickname_reset, null);
		final EditText etContent = dv.findViewById(R.id.etNickname);
		etContent.setText(mCourseInfo.getName());
		etContent.setHint("课程/专辑名称");
        new AlertDialog.Builder(this)
          .setTitle("请输入新的课程/专辑名称")
          .setIcon(android.R.drawable.ic_dialog_info)
          .setView(dv)
          .setPositiveButton("提交", new DialogInterface.OnClickListener() {                
              public void onClick(DialogInterface dialog, int which) {
            	  String contentText = etContent.getText().toString(); 
				  //发起更改名称的异步请求
            	  ModifyCourseAsynTask modifyAsynTask = new ModifyCourseAsynTask();
			      modifyAsynTask.execute("0", contentText);
              }
          })
          .setNegativeButton("取消", null)
          .show();
        // Selecting after the dialog is shown means typing replaces the old value instead of
        // appending to it.
        etContent.selectAll();
	}
	
	/**
	 * Same flow as modifyName but for the author field, sent as type "5".
	 */
	private void modifyAuthor() {
		//动态显示输入框
		View dv = LayoutInflater.from(this).inflate(R.layout.dialog_nickname_reset, null);
		final EditText etContent = dv.findViewById(R.id.etNickname);
		etContent.setHint("作者或创作团队名称");
		etContent.setText(mCourseInfo.getAuthor());
        new AlertDialog.Builder(this)
          .setTitle("请输入作者或创作团队名称")
          .setIcon(android.R.drawable.ic_dialog_info)
          .setView(dv)
          .setPositiveButton("提交", new DialogInterface.OnClickListener() {                
              public void onClick(DialogInterface dialog, int which) {
            	  String contentText = etContent.getText().toString(); 
				  //发起更改作者的异步请求
            	  ModifyCourseAsynTask modifyAsynTask = new ModifyCourseAsynTask();
			      modifyAsynTask.execute("5", contentText);
              }
          })
          .setNegativeButton("取消", null)
          .show();
        etContent.selectAll();
	}
	
	/**
	 * Description edit, sent as type "1"; the intro text comes from toString, so the null check
	 * below always passes.
	 */
	private void modifyDescr() {
		//动态显示输入框
		View dv = LayoutInflater.from(this).inflate(R.layout.dialog_intro_reset, null);
		final EditText etIntro = dv.findViewById(R.id.etIntro);
		etIntro.setText(mCourseInfo.getDescr());
        etIntro.setHint("课程介绍( < 1024 个字)");
        new AlertDialog.Builder(this)
          .setTitle("请输入新的课程介绍")
          .setIcon(android.R.drawable.ic_dialog_info)
          .setView(dv)
          .setPositiveButton("确定", new DialogInterface.OnClickListener() {                
              public void onClick(DialogInterface dialog, int which) {
            	  String intro = etIntro.getText().toString(); 
				  if (intro != null) {
					  //发起更改介绍的异步请求
					  ModifyCourseAsynTask modifyAsynTask = new ModifyCourseAsynTask();
				      modifyAsynTask.execute("1", intro);
				  }
              }
          })
          .setNegativeButton("取消", null)
          .show();
        etIntro.selectAll();
	}
	
	/**
	 * Prefills the account fields from the cached values, which are null if the fetch never
	 * succeeded.
	 */
	private void modifyAccount() {
	    //动态显示输入框
		View dv = LayoutInflater.from(this).inflate(R.layout.dialog_bank_account, null);
		final EditText etBankName = dv.findViewById(R.id.etBankName);
		etBankName.setText(mBankName);
		final EditText etAccountName = dv.findViewById(R.id.etAccountName);
		etAccountName.setText(mAccountName);
		final EditText etAccount = dv.findViewById(R.id.etAccount);
		etAccount.setText(mAccount);
		
        new AlertDialog.Builder(this)
          .setTitle("设置结算帐户：")
          .setIcon(android.R.drawable.ic_dialog_info)
          .setView(dv)
          .setPositiveButton("确定", new DialogInterface.OnClickListener() {                
              // The parameter is named dlg so that dialog still refers to the activity's progress
              // dialog shown below. The fields are checked in order and only the first empty one
              // gets a toast; the AlertDialog closes on the button anyway, so the user has to
              // reopen it to retry.
              public void onClick(DialogInterface dlg, int which) {
            	if (etBankName.getText().length() < 1) {
        			Toast toast = Toast.makeText(CourseSettingsActivity.this, "开户行不能为空", Toast.LENGTH_SHORT);
        			toast.show();
        		} else if (etAccountName.getText().length() < 1) {
        			Toast toast = Toast.makeText(CourseSettingsActivity.this, "开户名不能为空", Toast.LENGTH_SHORT);
        			toast.show();
        		} else if (etAccount.getText().length() < 1) {
        			Toast toast = Toast.makeText(CourseSettingsActivity.this, "帐号不能为空", Toast.LENGTH_SHORT);
        			toast.show();
        		} else {
        			String bankName = etBankName.getText().toString(); 
        			String accountName = etAccountName.getText().toString(); 
        			String account = etAccount.getText().toString(); 
        			//发起更改银行帐户的异步请求
        			dialog.show();
					SetBankAccountAsynTask setBankAccountAsynTask = new SetBankAccountAsynTask();
					setBankAccountAsynTask.execute(bankName, accountName, account);
        		}
              }
          })
          .setNegativeButton("取消", null)
          .show();
        // Applied after show; it only takes effect when the bank name field gains focus.
        etBankName.setSelectAllOnFocus(true);
	}

	/**
	 * All six modify rows are routed here; for anyone but the logged-in publisher every tap is
	 * ignored.
	 */
	@Override
	public void onClick(View v) {
		//课程发布人可修改课程信息
		if (myApp.getIsLoggedin() 
				&& mCourseInfo.getPublisherId().longValue() == myApp.getUserInfo().getUserId()) {
			if (v.getId() == R.id.vModifyFace) {
				Intent intent = new Intent(this, SetCourseFaceActivity.class);
				Bundle bundle = new Bundle();
				bundle.putParcelable("course", mCourseInfo);
				intent.putExtras(bundle);
				// The result arrives in onActivityResult under REQUEST_CODE_SET_FACE.
				startActivityForResult(intent, REQUEST_CODE_SET_FACE);  
			} else if (v.getId() == R.id.vModifyName) {
				modifyName();
			} else if (v.getId() == R.id.vModifyCatalog) {
				//跳转到多级类别选择对话框
	  			Intent intent = new Intent(this, CatalogPickDialogActivity.class);
	  			Bundle bundle = new Bundle();
	  			// The current code is passed under "selectedCatalogCode" along with isLeaf set to
	  			// false.
	  			bundle.putBoolean("isLeaf", false);
	  			bundle.putString("selectedCatalogCode", mCourseInfo.getCatalogCode());
	  			intent.putExtras(bundle);
	  			//设置第二个参数为一个大于等于0的整数,来识别返回的是哪一个组件的数据
	  			startActivityForResult(intent, REQUEST_CODE_CHANGE_CATALOG);  
			} else if (v.getId() == R.id.vModifyDescr) {
				modifyDescr();
			} else if (v.getId() == R.id.vModifyAuthor) {
				modifyAuthor();
			} else if (v.getId() == R.id.vModifyAccount) {
				modifyAccount();
			}
		}
		
	}

	
	/**
	 * Fetches the account for the session user. The results are kept in the task's own fields and
	 * copied into the activity fields only in onPostExecute, on the UI thread. errCode holds the
	 * server's "err" value, 101 for a non-200 status, 102 for unparsable JSON and 103 for an IO
	 * failure.
	 */
	class GetBankAccountAsynTask extends AsyncTask<Void, Void, Void> {
		private int errCode = 0;
		private String bankName = null;
		private String accountName = null;
		private String account = null;
		
		@Override
		protected Void doInBackground(Void... params) {
			DefaultHttpClient client = null;
			 try{ 
				  HttpParams parms = new BasicHttpParams();
			      parms.setParameter("charset", "UTF-8");
				  // The connection must be made within 5 seconds, and each read waits at most 30
				  // seconds; a timeout surfaces as an IOException and becomes 103.
				  HttpConnectionParams.setConnectionTimeout(parms, 5000);
				  HttpConnectionParams.setSoTimeout(parms, 30000);
			      DefaultHttpClient httpclient = new DefaultHttpClient(parms);             
			      HttpPost httppost = new HttpPost("https://www.course-site.example/api/column/getBankInfo");
			      // Kept outside the try so finally can shut the connection manager down on every
			      // path, including exceptions thrown after the client is built.
			      client = httpclient;
			      // The request is authenticated only by the app's session id sent as a JSESSIONID
			      // cookie.
			      httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
			      HttpResponse response = httpclient.execute(httppost);
			      if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					 String strResult = EntityUtils.toString(response.getEntity()).trim(); 
					 JSONObject jsonObj = new JSONObject(strResult);
					 // A reply without "err" makes getInt throw, which is reported as 102.
					 errCode = jsonObj.getInt("err");
					 if (errCode == 0) {
						 // Each key is optional; a missing one leaves that field null, which
						 // onPostExecute treats as incomplete.
						 if (jsonObj.has("bankname")) {
							bankName = jsonObj.getString("bankname");
						 }
	                     if (jsonObj.has("accountname")) {
	                    	accountName = jsonObj.getString("accountname");
	                     }
	                     if (jsonObj.has("account")) {
	                    	account = jsonObj.getString("account");
	                     }
					 }
			      } else {
			    	  errCode = 101;
			      }
			  }
			  catch(IOException e){ 
				  errCode = 103;
			  } catch (JSONException e) {
				errCode = 102;
			  } finally {
				  if (client != null) client.getConnectionManager().shutdown();
			  }
			 return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			dialog.dismiss();
			// Success always shows the values, then warns if any is null or empty. For example, a
			// reply with bankname and account but no accountname fills two fields and shows the
			// incomplete toast. Code 2 gets its own message saying no account has been set yet.
			if (errCode == 0) {
				mBankName = bankName;
				mAccountName = accountName;
				mAccount = account;
				showAccount();	
				
				boolean incomplete = false;
				if (bankName == null || bankName.equals("")) {
					incomplete = true;
				}
				if (mAccountName == null || mAccountName.equals("")) {
					incomplete = true;
				}
				if (mAccount == null || mAccount.equals("")) {
					incomplete = true;
				}
				if (incomplete) {
					Toast toast = Toast.makeText(CourseSettingsActivity.this, "收款银行账户未设置完整，请尽快设置!", Toast.LENGTH_SHORT);
					toast.show();
				}
			} else if (errCode == 2) {
				Toast toast = Toast.makeText(CourseSettingsActivity.this, "尚未设置银行帐号，请尽快设置!", Toast.LENGTH_SHORT);
				toast.show();
			} else {
				Toast toast = Toast.makeText(CourseSettingsActivity.this, "获得银行账户失败!", Toast.LENGTH_SHORT);
				toast.show();
			} 
		}
	}
	
	
	/**
	 * Sends one course edit. params[0] is the type code as a string and params[1] is the new
	 * value. The type and value are kept in fields so onPostExecute knows which view to update.
	 */
	class ModifyCourseAsynTask extends AsyncTask<String, Void, Void> {
		private int errCode = 0;
		private int type;
		private String info;
		
		@Override
		protected Void doInBackground(String... params) {
			// Callers pass only "0", "1", "4" or "5"; the string is parsed into the int used by
			// both switches.
			type = Integer.valueOf(params[0]).intValue();
			info = params[1];
			DefaultHttpClient client = null;
			try{ 
				  HttpParams parms = new BasicHttpParams();
			      parms.setParameter("charset", "UTF-8");
				  HttpConnectionParams.setConnectionTimeout(parms, 5000);
				  HttpConnectionParams.setSoTimeout(parms, 30000);
			      DefaultHttpClient httpclient = new DefaultHttpClient(parms); 
			      HttpPost httppost = new HttpPost("https://www.course-site.example/api/column/editColumn");
			      client = httpclient;
			      httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
			      //转换为json字符串
			      List <NameValuePair> nameValuePairs = new ArrayList <NameValuePair>(); 
			      JSONObject json = new JSONObject();
			      json.put("type", type);
			      json.put("columnid", mCourseInfo.getCourseId());
			      // Only these four types carry an "info" value; any other type would send just
			      // type and columnid.
			      switch (type) {
			      case 0:
			      case 1:
			      case 4:
			      case 5:
			    	  json.put("info", info);
			    	  break;
			      }
			      // The whole JSON object travels as a single URL-encoded form field named
			      // "editColumn", encoded in UTF-8.
			      nameValuePairs.add(new BasicNameValuePair("editColumn", json.toString()));
			      httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
			      HttpResponse response = httpclient.execute(httppost);
			      if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					 String strResult = EntityUtils.toString(response.getEntity()).trim(); 
					 JSONObject jsonObj = new JSONObject(strResult);
				     errCode = jsonObj.getInt("err");
			      } else {
			    	  errCode = 101;
			      }
			  }
			  catch(IOException e){ 
				  errCode = 103;
			  } catch (JSONException e) {
				errCode = 102;
			  } finally {
				  if (client != null) client.getConnectionManager().shutdown();
			  }
			 return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			// Dismissing is harmless here, since no caller of this task shows the dialog first.
			dialog.dismiss();
			
			if (errCode == 0) {
				// The local copy and the screen change only after the server accepts, so a failed
				// edit leaves the old value on display.
				switch (type) {
				case 0:
					mCourseInfo.setName(info);
					mTvName.setText(mCourseInfo.getName());
					break;
				case 1:
					mCourseInfo.setDescr(info);
					mTvDescr.setText(mCourseInfo.getDescr());
					break;
				case 4:
					mCourseInfo.setCatalogCode(info);
					String catalogName = CatalogManager.getInstance(CourseSettingsActivity.this).getName2ByCode(mCourseInfo.getCatalogCode());
					mTvCatalogName.setText(catalogName);
					break;
				case 5:
					mCourseInfo.setAuthor(info);
					mTvAuthor.setText(mCourseInfo.getAuthor());
					break;
				}
				// Listeners get the updated course after any successful edit type.
				CourseEventManager.getManager().notifyCourseInfoChanged(mCourseInfo);
			} else {
				// Server codes 1 to 9 and the local codes 101 to 103 get specific reasons; any
				// other code falls back to the default text.
				String err = "未知错误";
				switch (errCode) {
				case 1:
					err = "您尚未登录";
					break;
				case 2:
					err = "课程不存在";
					break;
				case 3:
					err = "没有权限（不是课程创建人）";
					break;
				case 4:
					err = "type错误";
					break;
				case 5:
					err = "内容不能是空";
					break;
				case 6:
					err = "课程上架期间不能修改价格";
					break;
				case 7:
					err = "状态值错误";
					break;
				case 8:
					err = "课程已上架，不能设置申请上架";
					break;
				case 9:
					err = "类别错误";
					break;	
				case 101:
					err = "网络错误";
					break;
				case 102:
					err = "数据格式错误";
					break;
				case 103:
					err = "网络超时";
					break;
				}
				Toast toast = Toast.makeText(CourseSettingsActivity.this, "修改课程设置失败!原因: " + err, Toast.LENGTH_SHORT);
				toast.show();
			} 
		}
	}
	
	
	/**
	 * Saves the account; params come in the order bank name, account name, account, matching
	 * modifyAccount.
	 */
	class SetBankAccountAsynTask extends AsyncTask<String, Void, Void> {
		private int errCode = 0;
		private String bankName = null;
		private String accountName = null;
		private String account = null;

		@Override
		protected Void doInBackground(String... params) {
			bankName = params[0]; 
			accountName = params[1]; 
			account = params[2]; 
			DefaultHttpClient client = null;

			try{ 
				  HttpParams parms = new BasicHttpParams();
			      parms.setParameter("charset", "UTF-8");
				  HttpConnectionParams.setConnectionTimeout(parms, 5000);
				  HttpConnectionParams.setSoTimeout(parms, 30000);
			      DefaultHttpClient httpclient = new DefaultHttpClient(parms); 
			      HttpPost httppost = new HttpPost("https://www.course-site.example/api/column/saveOrUpdateBankInfo");
			      client = httpclient;
			      httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
			      //转换为json字符串
			      List <NameValuePair> nameValuePairs = new ArrayList <NameValuePair>(); 
			      JSONObject json = new JSONObject();
			      json.put("bankname", bankName);
			      json.put("accountname", accountName);
			      json.put("account", account);
			      nameValuePairs.add(new BasicNameValuePair("saveOrUpdateBankInfo", json.toString()));
			      httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
			      HttpResponse response = httpclient.execute(httppost);
			      if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					 String strResult = EntityUtils.toString(response.getEntity()).trim(); 
					 JSONObject jsonObj = new JSONObject(strResult);
					 errCode = jsonObj.getInt("err");
					 // Values the server echoes back replace the sent ones; any key it omits keeps
					 // the value that was sent.
					 if (errCode == 0) {
						 if (jsonObj.has("bankname")) {
							bankName = jsonObj.getString("bankname");
						 }
	                     if (jsonObj.has("accountname")) {
	                    	accountName = jsonObj.getString("accountname");
	                     }
	                     if (jsonObj.has("account")) {
	                    	account = jsonObj.getString("account");
	                     }
					 }
			      } else {
			    	  errCode = 101;
			      }
			  }
			  catch(IOException e){ 
				  errCode = 103;
			  } catch (JSONException e) {
				errCode = 102;
			  } finally {
				  if (client != null) client.getConnectionManager().shutdown();
			  }
			 return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			dialog.dismiss();
			if (errCode == 0) {
				// The cache is updated only on success, so the next edit dialog prefills with what
				// the server accepted.
				mBankName = bankName;
				mAccountName = accountName;
				mAccount = account;
				showAccount();
				
				Toast toast = Toast.makeText(CourseSettingsActivity.this, "银行账户设置成功!", Toast.LENGTH_SHORT);
				toast.show();
			} else {
				Toast toast = Toast.makeText(CourseSettingsActivity.this, "设置银行账户失败!", Toast.LENGTH_SHORT);
				toast.show();
			} 
		}
	}

}
