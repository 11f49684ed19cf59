/*
 * Lets the user pick a new school logo, previews it and uploads it with the school id as a
 * multipart POST. Tapping the image opens SetHeadPhotoActivity for a result, and onActivityResult
 * stores the returned file path in mLogoFile and shows the picture. Tapping OK, once a path is
 * set, shows the progress dialog and runs UploadLogoAsynTask off the main thread. On success the
 * server's logo value is written into mSchoolInfo and returned to the caller as the activity
 * result. On any failure a toast is shown and the activity closes without setting a result.
 */
package com.qualazo.iteacherphone.school;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.SetHeadPhotoActivity;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.common.Constants;
import com.qualazo.iteacherphone.model.bean.SchoolInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadSchoolLogoActivity extends AppCompatActivity {
	private Toolbar toolbar;
	private BaseApplication myApp;
	private SchoolInfo mSchoolInfo;
	
	/**
	 * Path of the cropped logo file. It stays null until the picker returns RESULT_OK, and the OK
	 * button does nothing while it is null.
	 */
	private String mLogoFile;
	private ImageView mIvLogo;
	private ProgressDialog dialog;

	private static final int REQUEST_CODE_MODIFY_LOGO = 1001;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload_school_logo);
		toolbar = findViewById(R.id.toolbar);

		toolbar.setTitle(getResources().getString(R.string.title_activity_upload_school_logo));
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);

		myApp = (BaseApplication) getApplication();
		// The caller must pass a SchoolInfo under the "schoolInfo" extra. Without extras,
		// getExtras() returns null and this line throws.
		mSchoolInfo = getIntent().getExtras().getParcelable("schoolInfo");
		
		initView();
		// Created once and reused: it is shown before each upload and dismissed in onPostExecute.
		dialog = new ProgressDialog(this);
		dialog.setIndeterminate(true);
	}

	private void initView(){
		Button btnOK = findViewById(R.id.btnOK);
		mIvLogo = findViewById(R.id.ivLogo);
		
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mLogoFile != null){
					dialog.show();
					UploadLogoAsynTask uploadLogoAsynTask = new UploadLogoAsynTask();
					uploadLogoAsynTask.execute(mLogoFile);
				}
			}
		});
		
		mIvLogo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // The picker gets the target logo size through the "outWidth" and "outHeight"
                // extras.
                bundle.putInt("outWidth", Constants.SCHOOL_LOGO_WIDTH);
                bundle.putInt("outHeight", Constants.SCHOOL_LOGO_HEIGHT);
                intent.putExtras(bundle);
				intent.setClass(UploadSchoolLogoActivity.this, SetHeadPhotoActivity.class);
				startActivityForResult(intent, REQUEST_CODE_MODIFY_LOGO);
			}
		});
	}
	

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
        case android.R.id.home:
        	// The Up arrow closes the screen without setting a result.
        	finish();
        	break;
        
        default:
        	break;
        }
        return super.onOptionsItemSelected(item);
    }

	@Override
	public void onStart(){
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case REQUEST_CODE_MODIFY_LOGO:
			if (resultCode == RESULT_OK) {
				// The picker returns the saved file path under "path". The file is decoded here
				// only for the preview; the upload reads it again from this path.
				mLogoFile = intent.getExtras().getString("path");
				Bitmap bmp = BitmapFactory.decodeFile(mLogoFile);
				if (mIvLogo != null)
					mIvLogo.setImageBitmap(bmp);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Runs the upload on a worker thread and records the outcome in errCode, which onPostExecute
	 * reads on the main thread. The value is 0 or the server's own "err" value when a 200 reply
	 * parses, 101 for any other status, 102 when the body is not valid JSON, and 103 for an I/O
	 * failure.
	 */
	class UploadLogoAsynTask extends AsyncTask<String, Void, Void>{
		private int errCode = 0;
		@Override
		protected Void doInBackground(String... params) {
			String thumbFilePath = params[0];
			
			DefaultHttpClient httpclient = null;
			try{
				FileBody cbfile = new FileBody(new File(thumbFilePath));
				 
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", "UTF-8");
				// Allows 5 s to connect and 30 s per read. A timeout surfaces as an IOException
				// and so becomes errCode 103.
				HttpConnectionParams.setConnectionTimeout(parms, 5000); 
				HttpConnectionParams.setSoTimeout(parms, 30000); 
				httpclient = new DefaultHttpClient(parms);
				HttpPost httppost = new HttpPost("https://www.server.example/api/school/uploadSchoolLogo");
				// The session id kept by the application goes in as a cookie to authenticate the
				// upload.
				httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
	
				MultipartEntity reqEntity = new MultipartEntity();
				
				StringBody schoolId = new StringBody(String.valueOf(mSchoolInfo.getSchoolId()), Charset.forName("UTF-8"));
				reqEntity.addPart("schoolid", schoolId);
				
				reqEntity.addPart("cbfile", cbfile);
				httppost.setEntity(reqEntity);
				
				HttpResponse response = httpclient.execute(httppost);
				// Only a 200 reply is parsed. Its "err" field then decides success, and on success
				// "head" carries the new logo value that is stored in mSchoolInfo.
				if(response.getStatusLine().getStatusCode() == 200){
					String strResult = EntityUtils.toString(response.getEntity());
					strResult = strResult.trim();
					//parse json data
					JSONObject jsonObj = new JSONObject(strResult);
					errCode = jsonObj.getInt("err");
					if(errCode == 0){
	                    mSchoolInfo.setSchoolLogo(jsonObj.getString("head"));
					}
				}else{
					errCode = 101;
				}
			}catch(JSONException e){
				errCode = 102;
			}catch(IOException e){
				errCode = 103;
			}finally{
				// Releases the client's connections whether the request completed or threw.
				if (httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			dialog.dismiss();
			// On success the updated SchoolInfo goes back under the key exactly as spelled here,
			// so the caller must read it with that same key.
			if(errCode == 0){
				Intent i = new Intent();
		        Bundle b = new Bundle();
				b.putParcelable("shcool", mSchoolInfo);
	            i.putExtras(b);
	            setResult(RESULT_OK, i);
	            finish();
			}else{
				String text = getResources().getString(R.string.error_upload_school_info);
				Toast toast = Toast.makeText(UploadSchoolLogoActivity.this, text, Toast.LENGTH_SHORT);
				toast.show();
				// The activity also closes on failure, so a retry means opening the screen again.
				finish();
			}
		}
	}
}
