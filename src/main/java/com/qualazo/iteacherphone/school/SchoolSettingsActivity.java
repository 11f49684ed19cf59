/*
 * Shows a school's settings (full name, short name, description, logo and open/closed status) from
 * the SchoolInfo passed in the launching intent, and lets the user change each one. A click on a
 * row opens an input dialog or the photo picker. The result is sent to the server by an AsyncTask
 * that carries the session cookie. When the server replies with err 0, the task updates the shared
 * mSchoolInfo in doInBackground, and onPostExecute refreshes the matching view on the UI thread.
 * Text and status edits post a JSON form field to one endpoint, with a numeric "type" from 0 to 3
 * choosing the field. The logo goes as a multipart upload. Failures set errCode to 101 (non-200
 * status), 102 (bad JSON) or 103 (I/O error), or to the server's own nonzero err.
 */
package com.qualazo.iteacherphone.school;

import android.app.AlertDialog;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.SetHeadPhotoActivity;
import com.qualazo.iteacherphone.TabsActivity;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.common.Constants;
import com.qualazo.iteacherphone.model.bean.SchoolInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so a single onClick dispatches taps from the four edit rows and
 * the status button by view id.
 */
public class SchoolSettingsActivity extends AppCompatActivity implements View.OnClickListener{
	
	
	private View vModifySchoolName, vModifySimpleName, vModifyLogo, vModifyDescr;
	private TextView tvStatus, tvSchoolName, tvSimpleName, tvDescr;
	private ImageView ivStatus, ivLogo;
	private Button btnModifyStatus;//开放或关闭社区
	private Toolbar toolbar;
	private RelativeLayout bar;
	/**
	 * The one in-memory copy of the school's data for this screen. Background tasks write it only
	 * after the server confirms a change, and onPostExecute reads it back to redraw, so the views
	 * never show an unconfirmed value.
	 */
	private SchoolInfo mSchoolInfo;

	private BaseApplication myApp;
	
	/**
	 * Borrows the static loader held by TabsActivity. It must already be initialised when this
	 * activity starts, or displayImage in initView throws a NullPointerException.
	 */
	private ImageLoader imageLoader = TabsActivity.imageLoader;
	/**
	 * Matched in onActivityResult to recognise the reply from SetHeadPhotoActivity.
	 */
	private static final int REQUEST_CODE_MODIFY_HEAD = 1001;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_school_settings);
		
		myApp = (BaseApplication)getApplication();
		// Requires the intent to carry extras holding a "schoolInfo" parcelable. getExtras()
		// returns null when there are none, and this line would then throw.
		mSchoolInfo = getIntent().getExtras().getParcelable("schoolInfo");
		
		toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle(getResources().getString(R.string.title_activity_school_settings));
		setSupportActionBar(toolbar);
		// The up arrow is shown and the home icon hidden. Tapping the arrow reaches
		// onOptionsItemSelected as android.R.id.home.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
		
		initView();		
	}
	
	private void initView(){
		tvStatus = findViewById(R.id.tvStatus);
		ivStatus = findViewById(R.id.ivStatus);
		vModifyLogo = findViewById(R.id.vModifyLogo);
		vModifyLogo.setOnClickListener(this);
		vModifySchoolName = findViewById(R.id.vModifySchoolName);
		vModifySchoolName.setOnClickListener(this);
		vModifyDescr = findViewById(R.id.vModifyDescr);
		vModifyDescr.setOnClickListener(this);
		vModifySimpleName = findViewById(R.id.vModifySimpleName);
		vModifySimpleName.setOnClickListener(this);
		btnModifyStatus = findViewById(R.id.btnModifyStatus);
		btnModifyStatus.setOnClickListener(this);
		ivLogo = findViewById(R.id.ivLogo);
		tvSchoolName = findViewById(R.id.tvSchoolName);
		tvSchoolName.setText(mSchoolInfo.getSchoolName());
		tvDescr = findViewById(R.id.tvDescr);
		tvDescr.setText(mSchoolInfo.getDescr());
		tvSimpleName = findViewById(R.id.tvSimpleName);
		tvSimpleName.setText(mSchoolInfo.getSimpleName());
		
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.school_128)          // 设置图片下载期间显示的图片
		.showImageForEmptyUri(R.drawable.school_128)  // 设置图片Uri为空或是错误的时候显示的图片
		.showImageOnFail(R.drawable.school_128)       // 设置图片加载或解码过程中发生错误显示的图片	
		.cacheInMemory(true)                        // 设置下载的图片是否缓存在内存中
		.cacheOnDisc(false)                          // 设置下载的图片是否缓存在SD卡中
		.displayer(new RoundedBitmapDisplayer(5))  // 设置成圆角图片
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		
		// A null or empty logo URI shows the school_128 placeholder, as configured in the options
		// above.
		imageLoader.displayImage(mSchoolInfo.getSchoolLogo(), ivLogo, options);
		
		// Only the closed state is written here; when the school is open the views keep their
		// inflated content. ModifyStateAsynTask later sets both states explicitly after a toggle.
		if (mSchoolInfo.getIsClosed()) {
			tvStatus.setText(getResources().getString(R.string.status_closeded));
			ivStatus.setImageResource(R.drawable.group_closed_48);
			btnModifyStatus.setText(getResources().getString(R.string.action_open));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//执行动作
		switch(id)
		{
		//返回上一层
		case android.R.id.home:
			// Closes the screen. The case then falls through to the superclass handler, whose
			// return value is passed back.
			finish();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
    public void onResume() {
	    super.onResume();
	    // Paired with StatService.onPause below so the statistics SDK can time how long this page
	    // stays visible. Both calls are needed for a page to be counted.
	    StatService.onResume(this);
	}
	   
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	
	/**
	 * Asks SetHeadPhotoActivity for an image cropped or scaled to the school-logo size from
	 * Constants. A successful reply is expected to carry the file path under the "path" extra.
	 */
	public void modifyLogo(){
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putInt("outWidth", Constants.SCHOOL_LOGO_WIDTH);
		bundle.putInt("outHeight",Constants.SCHOOL_LOGO_HEIGHT);
		intent.putExtras(bundle);
		intent.setClass(this, SetHeadPhotoActivity.class);
		startActivityForResult(intent, REQUEST_CODE_MODIFY_HEAD);
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		case REQUEST_CODE_MODIFY_HEAD:
			// Cancelling the picker (any result other than RESULT_OK) does nothing. On success the
			// data intent must hold extras with "path", or getExtras() yields null and this
			// throws.
			if(resultCode == RESULT_OK){
				String thumbFilePath = data.getExtras().getString("path");

				//提交到远程服务器
				Toast.makeText(this, getResources().getString(R.string.tip_uploading_logo),
						Toast.LENGTH_SHORT).show();
				UploadLogoAsynTask uploadLogoAsynTask = new UploadLogoAsynTask();
				// The path becomes params[0] in doInBackground. The upload runs off the UI thread,
				// and the toast above is the only feedback until it ends.
				uploadLogoAsynTask.execute(thumbFilePath);
			}
			break;
		}
	}
	
	/**
	 * Reuses the nickname dialog layout and its etNickname field for the school's full name,
	 * prefilled with the current value.
	 */
	public void modifySchoolName(){
		LayoutInflater inflater = LayoutInflater.from(this);
		final View dv = inflater.inflate(R.layout.dialog_nickname_reset, null);
		final EditText etName = dv.findViewById(R.id.etNickname);
		etName.setText(mSchoolInfo.getSchoolName());
		etName.setHint(getResources().getString(R.string.school_fullname));
		
		new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.title_dialog_input_schoolname))
		.setIcon(android.R.drawable.ic_dialog_info)
		.setView(dv)
		.setPositiveButton(getResources().getString(R.string.button_OK), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//获取输入的内容，开始连接服务器进行响应操作
				String newName = etName.getText().toString();
				// An empty entry is dropped without a request or message. A whitespace-only name
				// is not empty and is still sent.
				if(!newName.isEmpty()){
					ModifySchoolNameAsynTask modifySchoolNameAsynTask = new ModifySchoolNameAsynTask();
					modifySchoolNameAsynTask.execute(newName);
				}
			}
		})
		.setNegativeButton(getResources().getString(R.string.button_CANCEL), null)
		.show();
		// Selects the prefilled text so the first keystroke replaces the old name instead of
		// appending to it.
		etName.selectAll();
	}
	
	/**
	 * Same flow as modifySchoolName but for the short name, which ModifySimpleNameAsynTask sends
	 * as type 1.
	 */
	public void modifySimpleName(){
		LayoutInflater inflater = LayoutInflater.from(this);
		final View dv = inflater.inflate(R.layout.dialog_nickname_reset, null);
		final EditText etName = dv.findViewById(R.id.etNickname);
		etName.setText(mSchoolInfo.getSimpleName());
		etName.setHint(getResources().getString(R.string.school_simplename));
		
		new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.title_dialog_input_simplename))
		.setIcon(android.R.drawable.ic_dialog_info)
		.setView(dv)
		.setPositiveButton(getResources().getString(R.string.button_OK), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//获取输入的内容，开始连接服务器进行响应操作
				String newName = etName.getText().toString();
				if(!newName.isEmpty()){
					ModifySimpleNameAsynTask modifySimpleNameAsynTask = new ModifySimpleNameAsynTask();
					modifySimpleNameAsynTask.execute(newName);
				}
			}
		})
		.setNegativeButton(getResources().getString(R.string.button_CANCEL), null)
		.show();
		etName.selectAll();
	}
	
	/**
	 * Description editor built on the intro dialog layout. getText().toString() never returns
	 * null, so the check below always passes and an empty description is also submitted.
	 */
	public void modifyDescr(){
		LayoutInflater inflater = LayoutInflater.from(this);
		final View dv = inflater.inflate(R.layout.dialog_intro_reset, null);
		final EditText etIntro = dv.findViewById(R.id.etIntro);
		etIntro.setText(mSchoolInfo.getDescr());
		etIntro.setHint(getResources().getString(R.string.school_description));
		
		new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.title_dialog_input_description))
		.setIcon(android.R.drawable.ic_dialog_info)
		.setView(dv)
		.setPositiveButton(getResources().getString(R.string.button_OK), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//获取输入的内容，开始连接服务器进行响应操作
				String intro = etIntro.getText().toString();
				if(intro != null){
					ModifyDescrAsynTask modifyDescrAsynTask = new ModifyDescrAsynTask();
					modifyDescrAsynTask.execute(intro);
				}
			}
		})
		.setNegativeButton(getResources().getString(R.string.button_CANCEL), null)
		.show();
		etIntro.selectAll();
	}
	
	/**
	 * Asks the server for the opposite of the current state: info 0 reopens a closed school, 1
	 * closes an open one. For example, with getIsClosed() true, execute(0) is sent, and on err 0
	 * the task sets isClosed to false and onPostExecute shows the opened status and the "close"
	 * action. The local flag is not flipped before the reply.
	 */
	public void modifyStatus(){
		ModifyStateAsynTask modifyStateAsynTask = new ModifyStateAsynTask();
		if(mSchoolInfo.getIsClosed()){
			modifyStateAsynTask.execute(0);
		} else {
			modifyStateAsynTask.execute(1);
		}
	}
	
	/**
	 * Uploads the chosen logo file. errCode starts at 0 and stays 0 only if the server answers 200
	 * with err 0 and a "head" field.
	 */
	class UploadLogoAsynTask extends AsyncTask<String, Void, Void>{
		private int errCode=0;
		@Override
		protected Void doInBackground(String... params) {
			String thumbFilePath = params[0];
			DefaultHttpClient httpclient = null;
			try{
				FileBody cbfile = new FileBody(new File(thumbFilePath));
				
		    	//创建一个HTTP客户端，连接超时为5秒
			    HttpParams mHttpParams = new BasicHttpParams();  
		        mHttpParams.setParameter("charset", HTTP.UTF_8);    
		        // Gives up after 5 s when connecting and after 30 s of socket silence while
		        // waiting for the reply.
		        HttpConnectionParams.setConnectionTimeout(mHttpParams, 5000);  
		        HttpConnectionParams.setSoTimeout(mHttpParams, 30000);
			    // Each task builds its own client and shuts it down in finally, so no connection
			    // is shared between concurrent tasks.
			    httpclient = new DefaultHttpClient(mHttpParams);
			    //发送数据到服务器的URL
		        HttpPost httppost = new HttpPost("https://www.school-service.example/api/school/uploadSchoolLogo");
		        // Reuses the login session from the application object so the server links the
		        // request to the signed-in user. A null session id would be sent as the literal
		        // text "JSESSIONID=null".
		        httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
		          
		        MultipartEntity reqEntity =new MultipartEntity();
		        //设置提交的学校id
		        StringBody schoolId=new StringBody(String.valueOf(mSchoolInfo.getSchoolId()),Charset.forName("UTF-8"));
		        reqEntity.addPart("schoolid", schoolId);
		        //设置提交的文件
		        reqEntity.addPart("cbfile", cbfile);
		        httppost.setEntity(reqEntity);        
		        
		        //执行提交
		        HttpResponse response = null;                
		        response = httpclient.execute(httppost);
		        
		        //判断状态码
		        if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
		        	String strResult = EntityUtils.toString(response.getEntity()).trim();
		        	//取得JSON对象
		        	JSONObject jsonObj = new JSONObject(strResult);
		        	// A reply without an integer "err" throws JSONException and becomes 102. If
		        	// err is 0 but "head" is missing, getString throws too, so errCode is
		        	// overwritten from 0 to 102 and the logo is left unchanged.
		        	errCode = jsonObj.getInt("err");
		        	if(errCode == 0){
		        		//logo上传成功，更新学校信息
		        		mSchoolInfo.setSchoolLogo(jsonObj.getString("head"));
		        	}
		        } else {
		        	this.errCode = 101;
		        }
			}catch(JSONException e){ 
		    	this.errCode=102;       
		    }catch(IOException e){
		    	this.errCode=103;
				// Returns early, but the finally block still shuts down the client first. The
				// result is the same as reaching the final return.
				return null;
		    }finally{
		    	if (httpclient != null) {
		    		httpclient.getConnectionManager().shutdown();
		    	}
		    }
			return null;
		}
		
		 /**
		  * Runs on the UI thread after doInBackground, so the views and mSchoolInfo written in the
		  * background can be read here.
		  */
		 protected void onPostExecute(Void result){
	    	if(bar != null) bar.setVisibility(View.GONE);
	    	if(errCode == 0){
	    		Toast toast = Toast.makeText(SchoolSettingsActivity.this, 
	    				getResources().getString(R.string.tip_upload_schoollogo_successed), Toast.LENGTH_SHORT);
				toast.show();
				//清空内存缓存后重新显示logo
				imageLoader.clearMemoryCache();
				DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.school_128)          // 设置图片下载期间显示的图片
				.showImageForEmptyUri(R.drawable.school_128)  // 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.school_128)       // 设置图片加载或解码过程中发生错误显示的图片	
				.cacheInMemory(true)                        // 设置下载的图片是否缓存在内存中
				.cacheOnDisc(false)                          // 设置下载的图片是否缓存在SD卡中
				.displayer(new RoundedBitmapDisplayer(5))  // 设置成圆角图片
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
				// Redraws with the same options as initView, now pointing at the URI stored from
				// the "head" field.
				imageLoader.displayImage(mSchoolInfo.getSchoolLogo(), ivLogo, options);
	    	} else {
	    		Toast toast = Toast.makeText(SchoolSettingsActivity.this, 
	    				getResources().getString(R.string.tip_upload_schoollogo_failed), Toast.LENGTH_SHORT);
				toast.show();
	    	}
	    }
	}
	
	/**
	 * Sends the new full name as one URL-encoded form field "editSchool" holding a JSON object.
	 * For name "X" and school id 7, the field value is {"type":0,"schoolid":7,"info":"X"}, encoded
	 * as UTF-8.
	 */
	class ModifySchoolNameAsynTask extends AsyncTask<String, Void, Void>{
		private int errCode=0;
	    @Override
	    protected Void doInBackground(String... params) {
	    	String newName = params[0];

		    DefaultHttpClient httpclient = null;
		    try{
		    	//创建一个HTTP客户端，连接超时为5秒
			    HttpParams mHttpParams = new BasicHttpParams();  
		        mHttpParams.setParameter("charset", HTTP.UTF_8);    
		        HttpConnectionParams.setConnectionTimeout(mHttpParams, 5000);  
		        HttpConnectionParams.setSoTimeout(mHttpParams, 30000);
			    httpclient = new DefaultHttpClient(mHttpParams);
			    //发送数据到服务器的URL
		        HttpPost httppost = new HttpPost("https://www.school-service.example/api/school/editSchool");
		        httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
		      //将要传输的数据封装为NameValuePair对象放入List中
		        List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		        
		        //封装请求的json数据
		        JSONObject json = new JSONObject();
		        json.put("type", 0);  //type=0 更改校名
		        json.put("schoolid", mSchoolInfo.getSchoolId());
		        json.put("info", newName);
		        
		        // The server reads a single parameter named "editSchool"; the type, id and value
		        // travel inside its JSON text, not as separate form fields.
		        paramList.add(new BasicNameValuePair("editSchool",json.toString()));
		        httppost.setEntity(new UrlEncodedFormEntity(paramList, HTTP.UTF_8));
		        HttpResponse response = httpclient.execute(httppost);
		        //判断状态码
		        if(response.getStatusLine().getStatusCode()==200){
		        	String strResult = EntityUtils.toString(response.getEntity()).trim();
		        	JSONObject jsonObj = new JSONObject(strResult);
		        	errCode = jsonObj.getInt("err");
		        	if(this.errCode==0){
		        		// Changed only after the server reports err 0. Any other err value leaves
		        		// the old name in place and leads to the failure toast.
		        		mSchoolInfo.setSchoolName(newName);
		        	}
		        } else {
		        	this.errCode=101;
		        }
		    }catch(IOException e1){   
		    	// Network errors, timeouts and failures reading the response body all land here as
		    	// 103.
		    	this.errCode=103;
		    }catch(JSONException e2){   
		    	this.errCode=102;
		    }finally{
		    	if (httpclient != null) {
		    		httpclient.getConnectionManager().shutdown();
		    	}
		    }
	    	return null;
	    }
	    
	    protected void onPostExecute(Void result){
	    	if(bar != null) bar.setVisibility(View.GONE);
	    	if(this.errCode==0){
	    		Toast toast = Toast.makeText(SchoolSettingsActivity.this, 
	    				getResources().getString(R.string.tip_modify_schoolname_successed), Toast.LENGTH_SHORT);
				toast.show();
	    		// Reads the name back from mSchoolInfo, so the label shows exactly what the server
	    		// accepted.
	    		tvSchoolName.setText(mSchoolInfo.getSchoolName());
	    	} else {
	    		Toast toast = Toast.makeText(SchoolSettingsActivity.this, 
	    				getResources().getString(R.string.tip_modify_schoolname_failed), Toast.LENGTH_SHORT);
				toast.show();
	    	}
	    }
	}
	
	/**
	 * Identical request shape to the full-name task except for "type" 1, and on success it updates
	 * the short name.
	 */
	class ModifySimpleNameAsynTask extends AsyncTask<String, Void, Void>{
		private int errCode=0;
	    @Override
	    protected Void doInBackground(String... params) {
	    	String newName = params[0];

		    DefaultHttpClient httpclient = null;
		    try{
		    	//创建一个HTTP客户端，连接超时为5秒
			    HttpParams mHttpParams = new BasicHttpParams();  
		        mHttpParams.setParameter("charset", HTTP.UTF_8);    
		        HttpConnectionParams.setConnectionTimeout(mHttpParams, 5000);  
		        HttpConnectionParams.setSoTimeout(mHttpParams, 30000);
			    httpclient = new DefaultHttpClient(mHttpParams);
			    //发送数据到服务器的URL
		        HttpPost httppost = new HttpPost("https://www.school-service.example/api/school/editSchool");
		        httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
		      //将要传输的数据封装为NameValuePair对象放入List中
		        List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		        
		        //封装请求的json数据
		        JSONObject json = new JSONObject();
		        json.put("type", 1);  //type=1 更改校园简称
		        json.put("schoolid", mSchoolInfo.getSchoolId());
		        json.put("info", newName);
		        
		        paramList.add(new BasicNameValuePair("editSchool",json.toString()));
		        httppost.setEntity(new UrlEncodedFormEntity(paramList, HTTP.UTF_8));
		        HttpResponse response = httpclient.execute(httppost);
		        //判断状态码
		        if(response.getStatusLine().getStatusCode()==200){
		        	String strResult = EntityUtils.toString(response.getEntity()).trim();
		        	JSONObject jsonObj = new JSONObject(strResult);
		        	errCode = jsonObj.getInt("err");
		        	if(this.errCode==0){
		        		// Stored only after the server confirms, then copied to tvSimpleName in
		        		// onPostExecute.
		        		mSchoolInfo.setSimpleName(newName);
		        	}
		        } else {
		        	this.errCode=101;
		        }
		    }catch(IOException e1){   
		    	this.errCode=103;
		    }catch(JSONException e2){   
		    	this.errCode=102;
		    }finally{
		    	if (httpclient != null) {
		    		httpclient.getConnectionManager().shutdown();
		    	}
		    }
	    	return null;
	    }
	    
	    protected void onPostExecute(Void result){
	    	if(bar != null) bar.setVisibility(View.GONE);
	    	if(this.errCode==0){
	    		Toast toast = Toast.makeText(SchoolSettingsActivity.this, 
	    				getResources().getString(R.string.tip_modify_simplename_successed), Toast.LENGTH_SHORT);
				toast.show();
	    		tvSimpleName.setText(mSchoolInfo.getSimpleName());
	    	} else {
	    		Toast toast = Toast.makeText(SchoolSettingsActivity.this, 
	    				getResources().getString(R.string.tip_modify_simplename_failed), Toast.LENGTH_SHORT);
				toast.show();
	    	}
	    }
	}
	
	/**
	 * Same request shape with "type" 2 for the description. On success it only updates the text,
	 * with no toast, while failures still show one.
	 */
	class ModifyDescrAsynTask extends AsyncTask<String, Void, Void>{
		private int errCode=0;
	    @Override
	    protected Void doInBackground(String... params) {
	    	String newDescr = params[0];

		    DefaultHttpClient httpclient = null;
		    try{
		    	//创建一个HTTP客户端，连接超时为5秒
			    HttpParams mHttpParams = new BasicHttpParams();  
		        mHttpParams.setParameter("charset", HTTP.UTF_8);    
		        HttpConnectionParams.setConnectionTimeout(mHttpParams, 5000);  
		        HttpConnectionParams.setSoTimeout(mHttpParams, 30000);
			    httpclient = new DefaultHttpClient(mHttpParams);
			    //发送数据到服务器的URL
		        HttpPost httppost = new HttpPost("https://www.school-service.example/api/school/editSchool");
		        httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
		      //将要传输的数据封装为NameValuePair对象放入List中
		        List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		        
		        //封装请求的json数据
		        JSONObject json = new JSONObject();
		        json.put("type", 2);  //type=2 编辑校园描述
		        json.put("schoolid", mSchoolInfo.getSchoolId());
		        json.put("info", newDescr);
		        
		        paramList.add(new BasicNameValuePair("editSchool",json.toString()));
		        httppost.setEntity(new UrlEncodedFormEntity(paramList, HTTP.UTF_8));
		        HttpResponse response = httpclient.execute(httppost);
		        //判断状态码
		        if(response.getStatusLine().getStatusCode()==200){
		        	String strResult = EntityUtils.toString(response.getEntity()).trim();
		        	JSONObject jsonObj = new JSONObject(strResult);
		        	errCode = jsonObj.getInt("err");
		        	if(this.errCode==0){
		        		mSchoolInfo.setDescr(newDescr);
		        	}
		        } else {
		        	this.errCode=101;
		        }
		    }catch(IOException e1){   
		    	this.errCode=103;
		    }catch(JSONException e2){   
		    	this.errCode=102;
		    }finally{
		    	if (httpclient != null) {
		    		httpclient.getConnectionManager().shutdown();
		    	}
		    }
	    	return null;
	    }
	    
	    protected void onPostExecute(Void result){
	    	if(bar != null) bar.setVisibility(View.GONE);
	    	if(this.errCode==0){
	    		// The view is refreshed from mSchoolInfo rather than the dialog text, so a failed
	    		// request leaves the old description visible.
	    		tvDescr.setText(mSchoolInfo.getDescr());
	    	} else {
	    		Toast toast = Toast.makeText(SchoolSettingsActivity.this, 
	    				getResources().getString(R.string.tip_modify_description_failed), Toast.LENGTH_SHORT);
				toast.show();
	    	}
	    }
	}
	
	/**
	 * Takes 0 (open) or 1 (close) as an Integer and sends it as a JSON number in "info", where the
	 * other edit tasks send strings.
	 */
	class ModifyStateAsynTask extends AsyncTask<Integer, Void, Void>{
		private int errCode=0;
	    @Override
	    protected Void doInBackground(Integer... params) {
	    	int isClose = params[0];

		    DefaultHttpClient httpclient = null;
		    try{
		    	//创建一个HTTP客户端，连接超时为5秒
			    HttpParams mHttpParams = new BasicHttpParams();  
		        mHttpParams.setParameter("charset", HTTP.UTF_8);    
		        HttpConnectionParams.setConnectionTimeout(mHttpParams, 5000);  
		        HttpConnectionParams.setSoTimeout(mHttpParams, 30000);
			    httpclient = new DefaultHttpClient(mHttpParams);
			    //发送数据到服务器的URL
		        HttpPost httppost = new HttpPost("https://www.school-service.example/api/school/editSchool");
		        httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
		      //将要传输的数据封装为NameValuePair对象放入List中
		        List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		        
		        //封装请求的json数据
		        JSONObject json = new JSONObject();
		        json.put("type", 3);  //type=3 更改校园开放/关闭状态
		        json.put("schoolid", mSchoolInfo.getSchoolId());
		        json.put("info", isClose);
		        
		        paramList.add(new BasicNameValuePair("editSchool",json.toString()));
		        httppost.setEntity(new UrlEncodedFormEntity(paramList, HTTP.UTF_8));
		        HttpResponse response = httpclient.execute(httppost);
		        //判断状态码
		        if(response.getStatusLine().getStatusCode()==200){
		        	String strResult = EntityUtils.toString(response.getEntity()).trim();
		        	JSONObject jsonObj = new JSONObject(strResult);
		        	errCode = jsonObj.getInt("err");
		        	if(this.errCode==0){
		        		// Any nonzero value is treated as closed. This matches modifyStatus, which
		        		// only passes 0 or 1.
		        		if(isClose==0){
		        			mSchoolInfo.setIsClosed(false);
		        		} else {
		        			mSchoolInfo.setIsClosed(true);
		        		}	
		        	}
		        } else {
		        	this.errCode=101;
		        }
		    }catch(IOException e1){   
		    	this.errCode=103;
		    }catch(JSONException e2){   
		    	this.errCode=102;
		    }finally{
		    	if (httpclient != null) {
		    		httpclient.getConnectionManager().shutdown();
		    	}
		    }
	    	return null;
	    }
	    
	    protected void onPostExecute(Void result){
	    	if(bar != null) bar.setVisibility(View.GONE);
	    	if(this.errCode==0){
	    		// Sets the status text, icon and button label for both states. The button always
	    		// offers the opposite action: "open" when closed, "close" when open.
	    		if(mSchoolInfo.getIsClosed()){
	    			tvStatus.setText(getResources().getString(R.string.status_closeded));
	    			ivStatus.setImageResource(R.drawable.group_closed_48);
	    			btnModifyStatus.setText(getResources().getString(R.string.action_open));
	    		} else {
	    			tvStatus.setText(getResources().getString(R.string.status_opened));
	    			ivStatus.setImageResource(R.drawable.group_opened_48);
	    			btnModifyStatus.setText(getResources().getString(R.string.action_close));
	    		}
	    	} else {
	    		Toast toast = Toast.makeText(SchoolSettingsActivity.this, 
	    				getResources().getString(R.string.tip_modify_status_failed), Toast.LENGTH_SHORT);
				toast.show();
	    	}
	    }
	}

	/**
	 * Dispatches by view id. Clicks from views without a matching id are ignored.
	 */
	@Override
	public void onClick(View v) {
		
		if(v.getId() == R.id.vModifySchoolName){
			modifySchoolName();
		} else if(v.getId() == R.id.vModifySimpleName){
			modifySimpleName();
		} else if(v.getId() == R.id.vModifyLogo){
			modifyLogo();
		} else if(v.getId() == R.id.vModifyDescr){
			modifyDescr();
		}  else if(v.getId() == R.id.btnModifyStatus){
			modifyStatus();
		}
		
	}

}
