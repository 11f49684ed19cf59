/*
 * Lets the user pick replacement content for an exercise item, with contentType 0, 1 or 2 choosing
 * the toolbar title; only type 1 also offers typed text. The existing HTML content is turned into
 * styled text on a background thread, with images fetched from their URLs, and posted back through
 * a Handler that holds only a weak reference to the activity. A new image comes from the camera or
 * the gallery and always passes through EditImageActivity, which is given mImgPath as its output
 * file, before it is previewed. The OK button returns contentType, type (0 for image, 1 for text)
 * and value to the caller.
 */
package com.qualazo.iteacherphone.course;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualazo.iteacherphone.EditImageActivity;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.common.Constants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;

public class ExerciseContentResetActivity extends AppCompatActivity implements View.OnClickListener {

	private Button mButton1, mButton2, mButton3;
	private String mContent;
	private ImageView mIvPhoto;
	private TextView mTvContent;
	BaseApplication myApp;
	private Toolbar toolbar;
	/**
	 * Must be created before showContent starts its thread, because that thread sends its result
	 * through this handler.
	 */
	private MyHandler myHandler;
	private final static int REQUEST_CODE_IMAGE_FROM_LOCAL = 1002;
	private final static int REQUEST_CODE_IMAGE_FROM_CAMERA = 1003;
	private final static int REQUEST_CODE_CROP_IMAGE = 1004;

	/**
	 * Decides which value OK returns: the text dialog sets it to 1, and a successful image edit
	 * sets it back to 0.
	 */
	private int mInputType = 0; // Default image 0, text 1
	/**
	 * Assigned before the camera or editor is launched and read when the result comes back, so it
	 * is saved in onSaveInstanceState and restored in onCreate.
	 */
	private String mImgPath = null;
	private String mInputText = null;
	private int mContentType = 0; // Default 0, answer 1

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exercise_content_reset);
		myApp = (BaseApplication) getApplication();
		// Restores the pending image path if the activity was recreated while the camera or editor
		// was open.
		if (savedInstanceState != null) {
			mImgPath = savedInstanceState.getString("imgPath");
		}
		Bundle bundle = getIntent().getExtras();
		mContent = bundle.getString("content");
		mContentType = bundle.getInt("contentType");
		toolbar = findViewById(R.id.toolbar);

		// A contentType other than 0, 1 or 2 leaves the toolbar title unset.
		if (mContentType == 0) {
			toolbar.setTitle("习题图片设置");
		} else if (mContentType == 1) {
			toolbar.setTitle("答案图片设置");
		} else if (mContentType == 2) {
			toolbar.setTitle("解析图片设置");
		}
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		initView();
	}

	/**
	 * Html.fromHtml runs on a new thread because the ImageGetter opens each image URL and reads it
	 * synchronously. The resulting CharSequence is sent as message 0x101, and MyHandler sets it on
	 * mTvContent on the handler's thread.
	 */
	private void showContent(final String html, int msgCode) {
		Thread t1 = new Thread(new Runnable() {
			// The Message is obtained when the Runnable is built and is sent once from run().
			Message msg = Message.obtain();

			public void run() {
				Html.ImageGetter imgGetter = new Html.ImageGetter() {
					@Override
					public Drawable getDrawable(String source) {
						Drawable drawable = null;
						URL url;
						try {
							url = new URL(source);
							InputStream is = url.openStream();
							try {
								drawable = Drawable.createFromStream(is, null); // 获取网路图片
							} finally {
								is.close();
							}
							if (drawable != null) {
								// Giving the drawable its intrinsic size as bounds lets the text
								// layout reserve room for the image.
								drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
							}
						} catch (MalformedURLException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						// A malformed URL or a read error leaves drawable null, and that image is
						// returned as null.
						return drawable;
					}
				};
				CharSequence text = Html.fromHtml(html, imgGetter, null);
				msg.what = 0x101;
				msg.obj = text;
				myHandler.sendMessage(msg);
			}
		});
		t1.start();
	}

	public void initView() {
		Button btnCancel = this.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);
		Button btnOK = this.findViewById(R.id.btnOK);
		btnOK.setOnClickListener(this);
		mButton1 = findViewById(R.id.button1);
		mButton1.setOnClickListener(this);
		mButton2 = findViewById(R.id.button2);
		mButton2.setOnClickListener(this);
		mButton3 = findViewById(R.id.button3);
		// Only answers (contentType 1) get the third button, which opens the text-entry dialog.
		if (mContentType == 1) {
			mButton3.setVisibility(View.VISIBLE);
			mButton3.setOnClickListener(this);
		} else {
			mButton3.setVisibility(View.GONE);
		}
		mIvPhoto = this.findViewById(R.id.ivPhoto);
		mTvContent = this.findViewById(R.id.tvContent);
		mTvContent.setOnClickListener(this);
		mTvContent.setMovementMethod(ScrollingMovementMethod.getInstance());

		// Created before showContent so the background thread finds a non-null handler.
		myHandler = new MyHandler(this);
		if (mContent != null) {
			showContent(mContent, 0x101);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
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
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("imgPath", mImgPath);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void clickClose(View v) {
		finish();
	}

	/**
	 * Opens a dialog with an empty text field. On confirm, the preview switches from the image to
	 * the typed text and mInputType becomes 1. An image chosen earlier stays in mImgPath but is no
	 * longer returned.
	 */
	private void setAsText() {

		LayoutInflater factory = LayoutInflater.from(this);
		// 得到自定义对话框
		final View dv = factory.inflate(R.layout.dialog_intro_reset, null);
		final EditText etIntro = dv.findViewById(R.id.etIntro);
		etIntro.setText("");
		etIntro.setHint("答案的文本");

		// 创建对话框
		new AlertDialog.Builder(this)
				// 设置标题
				.setTitle("请输入答案").setIcon(android.R.drawable.ic_dialog_info).setView(dv)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String intro = etIntro.getText().toString();
						if (intro != null) {
							mTvContent.setVisibility(View.VISIBLE);
							mIvPhoto.setVisibility(View.INVISIBLE);
							mInputType = 1; // Text
							mInputText = intro;
							mTvContent.setText(intro);
						}

					}
				}).setNegativeButton("取消", null).show();
	}

	public void onClick(View v) {
		if (v.getId() == R.id.button1) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
			// The path is fixed before launching, and EXTRA_OUTPUT asks the camera app to write
			// the photo there; onActivityResult then checks that the file exists.
			mImgPath = Constants.PHOTO_PATH + "/" + getPhotoName();
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mImgPath)));
			intent.putExtra("return-data", true);
			startActivityForResult(intent, REQUEST_CODE_IMAGE_FROM_CAMERA);
		} else if (v.getId() == R.id.button2) {
			// For a gallery pick, the output path is chosen only once a picture comes back.
			Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(i, REQUEST_CODE_IMAGE_FROM_LOCAL);
		} else if (v.getId() == R.id.button3) {
			this.setAsText();
		} else if (v.getId() == R.id.tvContent) {
			// Tapping the preview opens the original mContent in ExerciseContentActivity, not the
			// newly chosen value.
			Intent intent = new Intent(this, ExerciseContentActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("content", mContent);
			intent.putExtras(bundle);
			startActivity(intent);
		} else if (v.getId() == R.id.btnCancel) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		} else if (v.getId() == R.id.btnOK) {
			// Example: an answer image saved at PHOTO_PATH/IMG_x.png returns contentType 1, type 0
			// and that path. With no image chosen, the result is RESULT_CANCELED.
			if (mInputType == 0) {
				if (mImgPath != null) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putInt("contentType", mContentType);
					bundle.putInt("type", 0); // Image File
					bundle.putString("value", mImgPath);
					intent.putExtras(bundle);
					setResult(Activity.RESULT_OK, intent);
				} else {
					setResult(Activity.RESULT_CANCELED);
				}

			} else {
				if (mInputText != null) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putInt("contentType", mContentType);
					bundle.putInt("type", 1); // Text
					bundle.putString("value", mInputText);
					intent.putExtras(bundle);
					setResult(Activity.RESULT_OK, intent);
				} else {
					setResult(Activity.RESULT_CANCELED);
				}
			}
			finish();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
		super.onActivityResult(requestCode, resultCode, returnedIntent);
		switch (requestCode) {
		case REQUEST_CODE_IMAGE_FROM_LOCAL:
			if (resultCode == Activity.RESULT_OK) {
				// Each gallery pick gets a new timestamped output file, which is handed to the
				// editor with the picked URI.
				mImgPath = Constants.PHOTO_PATH + "/" + getPhotoName();
				Uri uri = returnedIntent.getData();
				startEditImage(uri, mImgPath);
			}
			break;
		case REQUEST_CODE_IMAGE_FROM_CAMERA:
			if (resultCode == Activity.RESULT_OK) {
				if (mImgPath != null) {
					String filePath = mImgPath;
					File file = new File(filePath);
					// The camera can report success without a file at the path, so that case shows
					// a toast and clears the path.
					if (file.exists()) {
						startEditImage(Uri.fromFile(file), filePath);
					} else {
						Toast.makeText(this, "拍照失败!", Toast.LENGTH_SHORT).show();
						mImgPath = null;
					}
				}
			} else {
				mImgPath = null;
			}
			break;
		case REQUEST_CODE_CROP_IMAGE:
			if (resultCode == Activity.RESULT_OK) {
				// Decodes the file at mImgPath, the path passed to the editor as outFilePath, and
				// switches the preview back to image mode.
				Bitmap bmp = BitmapFactory.decodeFile(mImgPath);
				mTvContent.setVisibility(View.INVISIBLE);
				mIvPhoto.setVisibility(View.VISIBLE);
				mIvPhoto.setImageBitmap(bmp);
				mInputType = 0;
			} else {
				// A cancelled edit clears the path, so OK in image mode then returns
				// RESULT_CANCELED.
				mImgPath = null;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 根据系统时间生成图片文件名
	 */
	protected String getPhotoName() {
		Calendar c = Calendar.getInstance();
		// Calendar.MONTH starts at zero, so 1 is added: month 2 prints as 03. Two photos taken in
		// the same second get the same name.
		String photoName = String.format("IMG_%04d%02d%02d_%02d%02d%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
				c.get(Calendar.DATE), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
		return photoName + ".png";
	}

	// 打开图片编辑
	private void startEditImage(Uri uri, String outFilePath) {
		Intent intent = new Intent(this, EditImageActivity.class);
		intent.putExtra("outFilePath", outFilePath);
		intent.putExtra("inUri", uri);
		intent.putExtra("fullScreenEnabled", false);
		startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
	}

	private static class MyHandler extends Handler {
		/**
		 * The weak reference keeps a pending message from holding the activity. If the activity is
		 * gone, the message is ignored.
		 */
		WeakReference<ExerciseContentResetActivity> mActivity;

		public MyHandler(ExerciseContentResetActivity activity) {
			mActivity = new WeakReference<ExerciseContentResetActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ExerciseContentResetActivity theActivity = mActivity.get();
			// Only message code 0x101 updates the view; any other code is passed on to the default
			// handling.
			if (theActivity != null && msg.what == 0x101) {
				theActivity.mTvContent.setText((CharSequence) msg.obj);
			}
			super.handleMessage(msg);
		}
	}

}
