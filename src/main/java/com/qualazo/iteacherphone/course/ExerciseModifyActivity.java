/*
 * Lets the user edit one exercise passed in the "exercise" extra: its two question numbers, its
 * type (chosen with four radio buttons), and an optional new photo. The exercise HTML, including
 * its inline images downloaded from the network, is parsed on a worker thread, and the result
 * reaches the UI through MyHandler. A photo comes from the camera or the gallery, always passes
 * through EditImageActivity, and is shown only after that editor returns OK. On OK the activity
 * returns RESULT_OK with the edited exercise, "imgPath", or both when something changed, and
 * RESULT_CANCELED otherwise.
 */
package com.qualazo.iteacherphone.course;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.qualazo.iteacherphone.EditImageActivity;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.common.Constants;
import com.qualazo.iteacherphone.model.bean.course.ExerciseInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;

public class ExerciseModifyActivity extends AppCompatActivity implements
		View.OnClickListener {

	BaseApplication myApp;
	private Toolbar toolbar;
	private ExerciseInfo mExercise;
	/**
	 * Set by the OK handler when any field differs from the stored exercise; it decides whether
	 * "exercise" goes into the result.
	 */
	private boolean mChanged = false;
		
	private ImageView mIvPhoto;
	private TextView mTvContent;
	private EditText mEtQNum1;
	private EditText mEtQNum2;
	private RadioButton mRadioButton1;
	private RadioButton mRadioButton2;
	private RadioButton mRadioButton3;
	private RadioButton mRadioButton4;
	private Button mButton1;
	private Button mButton2;
	
	private static final int REQUEST_CODE_IMAGE_FROM_LOCAL = 1002;
	private static final int REQUEST_CODE_IMAGE_FROM_CAMERA = 1003;
	private static final int REQUEST_CODE_CROP_IMAGE = 1004;

	/**
	 * Output path of the photo in progress, chosen before the camera or editor starts; any
	 * non-null value makes OK report it as "imgPath".
	 */
	private String mImgPath;
	/**
	 * Path of the last photo the editor saved. mImgPath falls back to it when a capture or edit is
	 * cancelled or fails, so a discarded attempt is not reported.
	 */
	private String mSavedImgPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exercise_modify);

		myApp = (BaseApplication) getApplication();
		toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("习题设置");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true); //设置返回键可用 
		getSupportActionBar().setDisplayShowHomeEnabled(false); 
		
		// The caller must supply a Parcelable "exercise" extra; this object is edited in place and
		// returned on OK.
		mExercise = (ExerciseInfo)getIntent().getExtras().getParcelable("exercise");
		
		initView();
	}

	public void initView() {

		Button btnCancel = findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);

		Button btnOK = findViewById(R.id.btnOK);
		btnOK.setOnClickListener(this);

		mEtQNum1 = findViewById(R.id.etQNum1);
		mEtQNum1.setText(String.valueOf(mExercise.getQNum1()));

		mEtQNum2 = findViewById(R.id.etQNum2);
		// A second question number of zero means there is none, so the field stays empty; OK turns
		// an empty field back into zero.
		if (mExercise.getQNum2() > 0) {
			mEtQNum2.setText(String.valueOf(mExercise.getQNum2()));
		}
		
		mRadioButton1 = findViewById(R.id.radioButton1);
		mRadioButton2 = findViewById(R.id.radioButton2);
		mRadioButton3 = findViewById(R.id.radioButton3);
		mRadioButton4 = findViewById(R.id.radioButton4);
		
		// Types 1 to 3 map to radio buttons 2 to 4, and any other value, including 0, checks the
		// first button, which OK saves as type 0. Example: a stored type 7 shows button 1, so
		// saving without touching it sets the type to 0 and marks the exercise changed.
		switch (mExercise.getType()) {
		case 1:
			mRadioButton2.setChecked(true);
			break;
		case 2:
			mRadioButton3.setChecked(true);
			break;
		case 3:
			mRadioButton4.setChecked(true);
			break;
		default:
			mRadioButton1.setChecked(true);
			break;
		}
		
		mButton1 = findViewById(R.id.button1);
		mButton1.setOnClickListener(this);

		mButton2 = findViewById(R.id.button2);
		mButton2.setOnClickListener(this);
		
		mIvPhoto = findViewById(R.id.ivPhoto);
		
		mTvContent = findViewById(R.id.tvContent);
		mTvContent.setOnClickListener(this);
		mTvContent.setMovementMethod(ScrollingMovementMethod.getInstance());
		
		// Created on the UI thread, so its messages are handled there; this lets the worker below
		// hand back the parsed text.
		MyHandler myHandler = new MyHandler(this);
		
		// Parse the exercise HTML (downloading its images) off the UI thread
		Thread t1 = new Thread(new Runnable() {
			Message msg = Message.obtain();
			
			public void run() {
				// Html.fromHtml calls this synchronously for every img tag, so each image is
				// fetched over the network on the worker thread. A bad URL or a read failure is
				// only logged, and the getter yields null.
				Html.ImageGetter imageGetter = new Html.ImageGetter() {
			
					public Drawable getDrawable(String source) {
						Drawable drawable = null;
						try {
							URL url = new URL(source);
							InputStream is = url.openStream();
							try {
								drawable = Drawable.createFromStream(is, null); // 获取网路图片
							} finally {
								is.close();
							}
							if (drawable != null) {
								// A drawable's default bounds are empty, so without this the image
								// would draw nothing; it is sized to its own intrinsic width and
								// height.
								drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
										drawable.getIntrinsicHeight());
							}
						} catch (MalformedURLException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
		
						return drawable;
					}
				};
				
				CharSequence text = Html.fromHtml(mExercise.getContent(),imageGetter,null);

				// 0x0101 is the only message code MyHandler acts on.
				msg.what = 0x0101;
				msg.obj = text;

				myHandler.sendMessage(msg);
			}
		});
		
		t1.start();
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		case	android.R.id.home:
			finish();
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void clickClose(View v) {
		finish();
	}
	
	public void onClick(View v) {
		if (v.getId() == R.id.button1) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
	        
			// The path is fixed before the camera starts because the camera writes straight to
			// EXTRA_OUTPUT and the result handler reads that file back.
			mImgPath = Constants.PHOTO_PATH + "/" + getPhotoName();

			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mImgPath)));
			intent.putExtra("return-data", true);
			startActivityForResult(intent, REQUEST_CODE_IMAGE_FROM_CAMERA);

		} else if (v.getId() == R.id.button2) {
			Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(i, REQUEST_CODE_IMAGE_FROM_LOCAL);

		} else if (v.getId() == R.id.tvContent) {
			// Opens the full exercise text in its own screen; tapping the content area does not
			// edit it.
			Intent intent = new Intent(this, ExerciseContentActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("content", mExercise.getContent());
			intent.putExtras(bundle);
			startActivity(intent);

		} else if (v.getId() == R.id.btnCancel) {
			setResult(RESULT_CANCELED);
			finish();

		} else if (v.getId() == R.id.btnOK) {
			// The first question number is required; if the field is empty, a toast appears and
			// the screen stays open.
			if (mEtQNum1.length() > 0) {
				int qnum1 = Integer.parseInt(mEtQNum1.getText().toString().trim());
				if (qnum1 != mExercise.getQNum1()) {
					mChanged = true;
					mExercise.setQNum1(qnum1);
				}
				
				if (mEtQNum2.length() > 0) {
					int qnum2 = Integer.parseInt(mEtQNum2.getText().toString().trim());
					if (qnum2 != mExercise.getQNum2()) {
						mChanged = true;
						mExercise.setQNum2(qnum2);
					}
				} else {
					if (mExercise.getQNum2() != 0) {
						mChanged = true;
						mExercise.setQNum2(0);
					}
				}
				
				// Only the checked button's branch can apply, and it changes the type only when
				// the type differs from the stored one.
				if ((mRadioButton1.isChecked()) && (mExercise.getType() != 0)) {
					mChanged = true;
					mExercise.setType(0);
				} else if (mRadioButton2.isChecked()&& (mExercise.getType() != 1)) {
					mChanged = true;
					mExercise.setType(1);
				} else if (mRadioButton3.isChecked()&& (mExercise.getType() != 2)) {
					mChanged = true;
					mExercise.setType(2);
				} else if (mRadioButton4.isChecked()&& (mExercise.getType() != 3)) {
					mChanged = true;
					mExercise.setType(3);
				}
				
				// Nothing is returned when no field changed and no photo was saved. Otherwise the
				// bundle carries only the parts that changed, either or both.
				if (!mChanged && mImgPath == null) {
					setResult(RESULT_CANCELED);
				} else {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
 					if (mChanged) {
 						bundle.putParcelable("exercise", mExercise);
					}
					if (mImgPath != null) {
						bundle.putString("imgPath", mImgPath);
					}
					intent.putExtras(bundle);
					setResult(RESULT_OK, intent);
				}
				finish();
			} else {
				Toast toast = Toast.makeText(this, "大题号不能为空", Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	}
	
	@Override  
	public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {  
	    super.onActivityResult(requestCode, resultCode, returnedIntent);
	    
	    switch (requestCode) {  
	    case REQUEST_CODE_IMAGE_FROM_LOCAL:
	    	if (resultCode == RESULT_OK) {
	    		// A gallery pick is not used directly: the editor reads the picked URI and writes
	    		// a fresh file at this new path.
	    		mImgPath = Constants.PHOTO_PATH + "/" + getPhotoName();
				Uri uri = returnedIntent.getData();
				startEditImage(uri, mImgPath);
	    	}
			break;
	    case REQUEST_CODE_IMAGE_FROM_CAMERA:
			if (resultCode == RESULT_OK) {
				if (mImgPath != null) {
					String filePath = mImgPath;
					File file = new File(filePath);
					// If the file is missing after RESULT_OK, the camera saved nothing, so the
					// previous saved path is restored.
					if (file.exists()) {
						startEditImage(Uri.fromFile(file), filePath);
					} else {
						Toast.makeText(this, "拍照失败!", Toast.LENGTH_SHORT).show();
						mImgPath = mSavedImgPath;
					}
				}
			} else {
				mImgPath = mSavedImgPath;
			}
			break;
		case REQUEST_CODE_CROP_IMAGE:
			if (resultCode == RESULT_OK) {
				// Only here does a new photo become the saved one; the image then replaces the
				// content text on screen.
				mSavedImgPath = mImgPath;
				Bitmap bmp = BitmapFactory.decodeFile(mImgPath);
				mTvContent.setVisibility(ImageView.INVISIBLE);
				mIvPhoto.setVisibility(ImageView.VISIBLE);
				mIvPhoto.setImageBitmap(bmp);
			} else {
				// Restoring the last saved path stops OK from reporting an image the editor did not save.
				mImgPath = mSavedImgPath;
			}
			break;
		}
	}

	/**
	 * Builds a name from the local time to the second, adding one to Calendar.MONTH because it
	 * counts from zero. Two calls within the same second give the same name.
	 */
	protected String getPhotoName() {
				
		Calendar c = Calendar.getInstance();
		String photoName = String.format("IMG_%04d%02d%02d_%02d%02d%02d", 
				c.get(Calendar.YEAR),c.get(Calendar.MONTH) + 1,c.get(Calendar.DAY_OF_MONTH),
				c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE),c.get(Calendar.SECOND));
			
		photoName += ".png";
		
		return photoName;
	}
	
    /**
     * Every new photo, from the camera or the gallery, goes through here. The editor reads uri and
     * writes its result to outFilePath, and its answer arrives as REQUEST_CODE_CROP_IMAGE.
     */
    private void startEditImage(Uri uri, String outFilePath) {
        Intent intent = new Intent(this, EditImageActivity.class);
        intent.putExtra("inUri", uri);
        intent.putExtra("outFilePath", outFilePath);
        intent.putExtra("fullScreenEnabled", false);        
        startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
    }
    
    /**
     * Holds the activity weakly so a pending parse result does not keep a finished activity alive;
     * if the activity has been collected, the message is dropped.
     */
    private static class MyHandler extends Handler {
    	WeakReference<ExerciseModifyActivity> mActivity; 
    	
    	public MyHandler(ExerciseModifyActivity activity){
    		mActivity = new WeakReference<ExerciseModifyActivity>(activity); 
    	}
 
    	public void handleMessage(Message msg){
    		ExerciseModifyActivity theActivity = mActivity.get();
    		
    		if (theActivity != null && msg.what == 0x0101) {
    			theActivity.mTvContent.setText((CharSequence) msg.obj);
    		}    		
    		
    		super.handleMessage(msg);
    	}
    }
}
