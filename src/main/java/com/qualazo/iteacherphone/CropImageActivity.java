/*
 * Shows an image scaled to the screen under a movable capture frame and, when crop is pressed,
 * cuts the framed region out of the loaded bitmap on a background task and saves it. onCreate
 * measures the screen, then initView reads the intent extras and wires the buttons, and loadImage
 * decodes the input into target_bitmap. startCrop shows a progress dialog and runs CropAsynTask,
 * which calls cropImage to map the frame from view coordinates to bitmap pixels. The resulting
 * bitmap is posted to mHandler, which writes it on the main thread and finishes only if the write
 * succeeds. A crop needs target_bitmap to be loaded and target_image to be laid out.
 */
package com.qualazo.iteacherphone;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.qualazo.iteacherphone.components.CaptureView;
import com.qualazo.iteacherphone.utils.ImageUtil;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crops the image given by the "inputUri" extra and writes the selected region as a PNG to the
 * "outFilePath" extra. The result is RESULT_OK with that path as "outputPath" after a successful
 * write, 257 (use the uncropped original) on the full-size button, and RESULT_CANCELED on cancel.
 */
public class CropImageActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView target_image;
    private Button btnAllSize, btnCrop, btnCancel;
    private CaptureView mCaptureView;

    private ImageButton ibRotateLeft, ibRotateRight;

    private Bitmap target_bitmap;
    private Bitmap bitmap;

    /**
     * Filled in onCreate before initView runs, because initView uses them as the defaults for the
     * aspect extras.
     */
    private int mScreenWidth, mScreenHeight;

    private int mCropType = CROP_TYPE_FIX_SIZE;
    private int mAspectX, mAspectY;
    private Uri mInputUri;
    private String mOutputFile;
    private boolean mFullScreenEnabled = true;

    public static final int CROP_TYPE_FIX_SIZE = 0;
    public static final int CROP_TYPE_FIX_PROPORTION = 1;
    public static final int CROP_TYPE_DISPLAY_SIZE = 3;
    public static final int CROP_TYPE_ANY_SIZE = 4;

    /**
     * Offsets of the scaled image inside target_image, recomputed by each crop.
     */
    private int rx = 0, ry = 0;

    /**
     * Created by startCrop, and dismissed by mHandler or, if still showing, by onDestroy.
     */
    ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;

        // initView must follow the screen measurement, and loadImage needs the URI and image view
        // that initView sets up.
        initView();
        loadImage();
    }

    public void onDestroy() {
        // Dismisses a dialog still showing when the activity goes away, for example while a crop
        // is running.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        super.onDestroy();
    }

    private void initView() {
        mCropType = getIntent().getIntExtra("cropType", CROP_TYPE_FIX_SIZE);
        mInputUri = (Uri) getIntent().getParcelableExtra("inputUri");
        mOutputFile = getIntent().getStringExtra("outFilePath");
        mFullScreenEnabled = getIntent().getBooleanExtra("fullScreenEnabled", true);
        // When the caller passes no aspect extras, the defaults are half the screen, for example
        // 540 and 960 on a 1080 by 1920 display.
        mAspectX = getIntent().getIntExtra("aspectX", mScreenWidth / 2);
        mAspectY = getIntent().getIntExtra("aspectY", mScreenHeight / 2);

        target_image = findViewById(R.id.target_image);
        btnAllSize = findViewById(R.id.btnAllSize);
        btnCrop = findViewById(R.id.btnCrop);
        btnCancel = findViewById(R.id.btnCancel);
        mCaptureView = findViewById(R.id.capture);
        // When full screen is disabled, the button is hidden and has no listener, so the 257
        // result cannot be produced.
        if (mFullScreenEnabled) {
            btnAllSize.setOnClickListener(this);
        } else {
            btnAllSize.setVisibility(View.GONE);
        }

        btnCrop.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
    }

    private void loadImage() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        // Any decoding failure is only printed and leaves target_bitmap null. A later crop then
        // throws inside the background task, whose catch sends an empty message.
        try {
            target_bitmap = ImageUtil.GetFitImage(this, mInputUri, screenWidth, screenHeight);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (target_bitmap != null) {
            target_image.setImageBitmap(target_bitmap);
        }

        if (mCropType == CROP_TYPE_FIX_SIZE || mCropType == CROP_TYPE_FIX_PROPORTION) {
        } else if (mCropType == CROP_TYPE_DISPLAY_SIZE) {
        } else if (mCropType == CROP_TYPE_ANY_SIZE) {
        }
    }

    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            // Closes the dialog first, so it goes away whether or not the save succeeds.
            if (dialog != null)
                if (dialog.isShowing())
                    dialog.dismiss();
            bitmap = (Bitmap) msg.obj;
            // A null bitmap comes from the empty message sent after a failed crop. The activity
            // stays open and no result is set.
            if (bitmap == null)
                return;
            FileOutputStream fout = null;
            try {
                fout = new FileOutputStream(mOutputFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return;
            }

            // PNG is lossless, so the quality value of 100 is ignored. When compress returns
            // false, the stream is still closed but the activity stays open.
            boolean saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
            try {
                fout.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (saved) {
                setResult(RESULT_OK, new Intent().putExtra("outputPath", mOutputFile));
                finish();
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Buttons are told apart by comparing view references.
        if (v == btnCancel) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (v == btnCrop) {
            startCrop("截图", "正在保存");
        } else if (v == btnAllSize) {
            setResult(257);
            finish();
        }
    }

    /**
     * Converts the capture frame from view pixels to bitmap pixels by assuming the bitmap is
     * scaled uniformly to fit the view and centred. Example: view 1000x1500 and bitmap 2000x1000
     * give a ratio of 0.5, a scaled size of 1000x500 and offsets rx 0 and ry 500. A frame at (100,
     * 550) sized 400x200 then maps to left 200, top 100, size 800x400.
     */
    private Bitmap cropImage() {
        Rect rect = mCaptureView.getCaptureRect();
        int rec_width = rect.width();
        int rec_height = rect.height();
        float sourceWidth = target_bitmap.getWidth();
        float sourceHeight = target_bitmap.getHeight();
        float width = target_image.getWidth();
        float height = target_image.getHeight();
        float ratio_x = 0, ratio_y = 0, ratio = 0;
        // The side that fills the view decides the ratio: height when the view is relatively wider
        // than the bitmap, width otherwise.
        if ((width / height) > (sourceWidth / sourceHeight))
            ratio = ratio_x = ratio_y = height / sourceHeight;
        else
            ratio = ratio_x = ratio_y = width / sourceWidth;

        rx = (int) ((width - sourceWidth * ratio) / 2.0f);
        ry = (int) ((height - sourceHeight * ratio) / 2.0f);
        int left = (int) ((rect.left - rx) / ratio_x);
        int top = (int) ((rect.top - ry) / ratio_y);
        rec_width = (int) (rec_width / ratio_x);
        rec_height = (int) (rec_height / ratio_y);

        // A frame reaching into the margin outside the image gives a negative origin, so the
        // origin is clamped to the bitmap edge.
        if (left < 0)
            left = 0;
        if (top < 0)
            top = 0;

        // Trims the region so it ends inside the bitmap, since createBitmap throws for a region
        // that goes past the source or has a width or height of zero or less.
        if ((left + rec_width) > (int) sourceWidth)
            rec_width = (int) sourceWidth - left;

        if ((top + rec_height) > (int) sourceHeight)
            rec_height = (int) sourceHeight - top;

        // On OutOfMemoryError the code requests garbage collection and finalization, then retries
        // createBitmap until it returns a bitmap.
        try {
            bitmap = Bitmap.createBitmap(target_bitmap, left, top, rec_width, rec_height);
        } catch (OutOfMemoryError e) {
            bitmap = null;
            while (bitmap == null) {
                System.gc();
                System.runFinalization();
                bitmap = Bitmap.createBitmap(target_bitmap, left, top, rec_width, rec_height);
            }
        }

        return bitmap;
    }

    public void startCrop(String title, String message) {
        // Shows an indeterminate dialog that the user cannot cancel, so the screen is blocked
        // until mHandler dismisses it.
        dialog = ProgressDialog.show(this, title, message, true, false);
        CropAsynTask cropAsynTask = new CropAsynTask();
        cropAsynTask.execute();
    }

    /**
     * Returns nothing through AsyncTask itself, because the crop result travels only through
     * mHandler.
     */
    class CropAsynTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The message is bound to mHandler, so sendToTarget hands the bitmap back to the
                // UI thread. If cropImage fails, an empty message is sent instead.
                Message msg = Message.obtain(mHandler);
                msg.obj = (Object) cropImage();
                msg.sendToTarget();
            } catch (Throwable e) {
                e.printStackTrace();
                mHandler.sendEmptyMessage(0);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 现在是横屏
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 现在是竖屏
        }
    }
}
