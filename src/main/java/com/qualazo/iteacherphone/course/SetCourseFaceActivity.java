/*
 * Lets the user pick a new course cover through SetHeadPhotoActivity, previews it, and uploads it
 * for the current course. The picked file path (mFaceFile) is stored in onActivityResult and read
 * when OK is tapped. The OK tap then starts UploadFaceAsynTask behind a progress dialog. The task
 * posts the image with the course id and session cookie and writes the returned cover URLs into
 * mCourseInfo. onPostExecute either returns that course to the caller with RESULT_OK or shows a
 * failure toast and keeps the screen open.
 */
package com.qualazo.iteacherphone.course;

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
import com.qualazo.iteacherphone.TabsActivity;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.common.Constants;
import com.qualazo.iteacherphone.model.bean.course.CourseInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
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

public class SetCourseFaceActivity extends AppCompatActivity {
	private Toolbar toolbar;
	private final static int REQUEST_CODE_MODIFY_FACE = 1001;
	private ImageView mIvFace;
	/**
	 * Path of the image returned by the picker; stays null until a pick succeeds.
	 */
	private String mFaceFile;
	/**
	 * Course received under the "course" extra; the upload task overwrites its face URLs and the
	 * same object is sent back as the result.
	 */
	private CourseInfo mCourseInfo;
	private ProgressDialog dialog;
	private BaseApplication myApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_course_face);

		// Toolbar
		toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("设置课程封面");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);

		myApp = (BaseApplication) getApplication();
		// The starting intent must carry extras with a "course" parcelable, otherwise getExtras()
		// or the later getFaceUrl() call throws.
		mCourseInfo = getIntent().getExtras().getParcelable("course");
		initView();
		// One shared indeterminate dialog, shown just before the upload starts and dismissed in
		// onPostExecute.
		dialog = new ProgressDialog(this);
		dialog.setIndeterminate(true);
	}
	private void initView(){
		Button btnOK = findViewById(R.id.btnOK);
		Button btnCancel = findViewById(R.id.btnCancel);
		mIvFace = findViewById(R.id.ivFace);
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Before any picture has been chosen, tapping OK does nothing at all.
				if(mFaceFile != null){
					dialog.show();
					UploadFaceAsynTask uploadAsynTask = new UploadFaceAsynTask();
					uploadAsynTask.execute(mFaceFile);
				}
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SetCourseFaceActivity.this.setResult(RESULT_CANCELED);
				SetCourseFaceActivity.this.finish();
			}
		});
		mIvFace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// The cover's target width and height from Constants reach the picker as the
				// outWidth and outHeight extras.
				bundle.putInt("outWidth",Constants.COURSE_FACE_WIDTH);
				bundle.putInt("outHeight",Constants.COURSE_FACE_HEIGHT);
				intent.putExtras(bundle);
				intent.setClass(SetCourseFaceActivity.this, SetHeadPhotoActivity.class);
				SetCourseFaceActivity.this.startActivityForResult(intent, REQUEST_CODE_MODIFY_FACE);
			}
		});
		// Stub and empty-URI images are both the default cover, so a course without a face URL
		// shows the default; images are cached in memory only, drawn with 5px rounded corners and
		// decoded as RGB_565 to use half the memory of ARGB_8888.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.default_course_face)
			.showImageForEmptyUri(R.drawable.default_course_face)
			.showImageOnFail(R.drawable.ic_error)
			.cacheInMemory(true)
			.cacheOnDisc(false)
			.displayer(new RoundedBitmapDisplayer(5))
			.bitmapConfig( Bitmap.Config.RGB_565 )
			.imageScaleType(ImageScaleType.EXACTLY)
			.build();
		TabsActivity.imageLoader.displayImage(mCourseInfo.getFaceUrl(), mIvFace, options);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause(){
		super.onPause();
	}

	@Override
	protected void onResume(){
		super.onResume();
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		Bitmap bmp = null;
		switch (requestCode) {
		case REQUEST_CODE_MODIFY_FACE:
			// Only a successful pick changes state; a cancelled pick keeps the earlier file and
			// preview.
			if(resultCode == RESULT_OK){
				mFaceFile = intent.getExtras().getString("path");
				// decodeFile returns null when the file cannot be decoded, which leaves the image
				// view empty while mFaceFile still points at the file.
				bmp = BitmapFactory.decodeFile(mFaceFile);
				if(mIvFace != null)
					mIvFace.setImageBitmap(bmp);
			}
			break;

		default:
			break;

		}
	}
	/**
	 * Runs the upload off the UI thread; errCode is written in doInBackground and read in
	 * onPostExecute after the task completes.
	 */
	class UploadFaceAsynTask extends AsyncTask<String, Void, Void> {
		/**
		 * 0 means success, 101 a non-200 status, 102 a missing or unparsable JSON field, and 103
		 * any other exception; a nonzero server "err" value is kept as it is.
		 */
		private int errCode = 0;
		@Override
		protected Void doInBackground(String ... params) {
			String thumbFilePath = params[0];
			FileBody cbfile = null;
			HttpParams parms = null;
			HttpResponse response = null;
			String strResult = "";
			DefaultHttpClient httpclient = null;
			try{
				cbfile = new FileBody(new File(thumbFilePath));
				parms = new BasicHttpParams();
				parms.setParameter("charset","UTF-8");
				// Gives up after 5 s when connecting and after 30 s with no data while reading.
				HttpConnectionParams.setConnectionTimeout(parms, 5000);
				HttpConnectionParams.setSoTimeout(parms, 30000);
				httpclient = new DefaultHttpClient(parms);
				HttpPost httppost = new HttpPost("https://www.school.example/api/column/uploadColumnThumb");
				// The request is authenticated with the application's session id sent as the
				// JSESSIONID cookie.
				httppost.setHeader("Cookie","JSESSIONID=" + myApp.getSessionId());
				MultipartEntity reqEntity = new MultipartEntity();
				// The course id travels as the UTF-8 text field "columnid", next to the image in
				// "cbfile".
				StringBody courseId = new StringBody(String.valueOf(mCourseInfo.getCourseId()), Charset.forName("UTF-8"));
				reqEntity.addPart("columnid", courseId);
				reqEntity.addPart("cbfile",cbfile);
				httppost.setEntity(reqEntity);
				response = httpclient.execute(httppost);
				if (response.getStatusLine().getStatusCode() == 200) {
					strResult = EntityUtils.toString(response.getEntity()).trim();
					JSONObject jsonObj = new JSONObject(strResult);
					// If "err" is absent, getInt throws JSONException, which maps to 102.
					errCode = jsonObj.getInt("err");
					// The course URLs change only when err is 0; the full-size URL becomes the
					// face URL and the small one the thumbnail.
					if(errCode == 0){
						mCourseInfo.setFaceUrl(jsonObj.getString("bigthumb"));
						mCourseInfo.setFaceThumbUrl(jsonObj.getString("thumb"));
					}
				}
				else{
					errCode = 101;
				}
			}
			catch(JSONException e){
				errCode = 102;
			}
			catch(Exception e){
				errCode = 103;
			}
			finally{
				// Runs on every path, including exceptions, so the client's connections are
				// released each time.
				if(httpclient != null)
					httpclient.getConnectionManager().shutdown();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dialog.dismiss();
			// On success the updated course goes back under the same "course" key this activity
			// was started with, so the caller can refresh its copy.
			if(errCode == 0){
				Intent i = new Intent();
				Bundle b = new Bundle();
				b.putParcelable("course", mCourseInfo);
				i.putExtras(b);
				SetCourseFaceActivity.this.setResult(RESULT_OK, i);
				SetCourseFaceActivity.this.finish();
			}
			else{
				dialog.dismiss();
				// On failure the activity stays open with mFaceFile still set, so tapping OK again
				// retries the upload.
				Toast toast = Toast.makeText(SetCourseFaceActivity.this, "上传封面图片失败!", Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	}

}
