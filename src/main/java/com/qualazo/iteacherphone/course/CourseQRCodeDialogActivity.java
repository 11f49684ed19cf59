/*
 * Shows a dialog-style screen with one user's nickname, avatar and a QR code that links to that
 * user's web profile. onCreate reads the user from the launching intent, and initView binds the
 * views and starts a background download of the avatar. When the download finishes, the callback
 * runs on the UI thread. It shows the avatar, then captures the avatar view's rendered image and
 * embeds it as the logo of a 320x320 QR code. Any touch that no child view consumes closes the
 * screen with RESULT_CANCELED.
 */
package com.qualazo.iteacherphone.course;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.model.bean.UserInfo;
import com.qualazo.zxing.QREncodeUtil;

import java.io.InputStream;
import java.net.URL;

public class CourseQRCodeDialogActivity extends Activity {

	private BaseApplication myApp;
	private ImageView ivQRCode;
	private ImageView ivHead;
    private TextView tvNickname;
    private TextView tvUsername;
	/**
	 * Set in onCreate and read both by initView and by the download task's completion callback, so
	 * it must be assigned before initView runs.
	 */
	private UserInfo mUser;

	@Override
	public void onResume() {
	    super.onResume();
	}
	
	@Override  
    public void onPause() {  
        super.onPause();    
    }  

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_user_qrcode);
		
		myApp = (BaseApplication) getApplication(); 
		
		Bundle bundle = getIntent().getExtras();
	    // The launching intent must carry the user as a Parcelable under the key "userInfo",
	    // because initView dereferences it straight away.
	    mUser = (UserInfo) bundle.getParcelable("userInfo");
		 
		initView();
	}

	protected void initView() {
		ivQRCode = findViewById(R.id.ivQRCode);
        ivHead = findViewById(R.id.ivHead);
        tvNickname = findViewById(R.id.tvNickname);
        tvUsername = findViewById(R.id.tvUsername);
        
        tvNickname.setText(mUser.getNickname());
        // The username label is left empty on purpose; only the nickname is shown.
        tvUsername.setText("");
        String head_url=mUser.getHead();
        DownLoadImage downLoadImage=new DownLoadImage();
        downLoadImage.execute(head_url);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
	    this.setResult(RESULT_CANCELED);
	    finish();
	    return true;
	}
	private class DownLoadImage extends AsyncTask<String,Integer,Bitmap> {
		
		@Override
		protected Bitmap doInBackground(String... urls) {
				// Stays null if opening the URL or decoding fails: exceptions are caught and
				// printed, and decodeStream yields null for undecodable data, so onPostExecute can
				// receive null.
				Bitmap tmpBitmap = null;
				String url = urls[0];
				System.out.println(url);
			    try {
			    	InputStream is = new URL(url).openStream();
			    	tmpBitmap = BitmapFactory.decodeStream(is);

			    	is.close();
			    } catch (Exception e) {
			    	e.printStackTrace();
			    }
			return tmpBitmap;
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
		 @Override
		    protected void onPostExecute(Bitmap result) {

				Resources res = getResources();
		        Drawable bd = new BitmapDrawable(res,result);
		        
		        ivHead.setImageDrawable(bd);
		        
		        // The QR payload is the profile URL with the user's numeric id appended, e.g. id
		        // 42 gives "...viewUser?id=42".
		        String codeString = "http://www.classvideo.example/api/web/viewUser?id="+mUser.getUserId();

		        // The drawing cache holds whatever the avatar view currently renders, and that
		        // image is passed as the logo to place inside the QR code.
		        ivHead.setDrawingCacheEnabled(true);
				Bitmap logoBm = ivHead.getDrawingCache();
				Bitmap bmp = QREncodeUtil.createQRImage(codeString, 320, 320, logoBm);
				
				ivQRCode.setImageBitmap(bmp);
		 }
	}
}
