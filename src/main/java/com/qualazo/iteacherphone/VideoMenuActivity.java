/*
 * Shows a full-screen menu of video actions and reports the chosen action to the calling activity
 * as a result code before closing. The caller is expected to start it for a result and switch on
 * these codes.
 */
package com.qualazo.iteacherphone;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

public class VideoMenuActivity extends Activity implements View.OnClickListener {
    /**
     * Result codes for setResult. They start at 1000, above the platform's RESULT_OK and
     * RESULT_CANCELED.
     */
    public static final int RESULT_CLICK_MENU_EDIT = 1000;
    public static final int RESULT_CLICK_MENU_PLAY = 1001;
    public static final int RESULT_CLICK_MENU_DELETE = 1002;
    public static final int RESULT_CLICK_MENU_UPLOAD = 1003;
    public static final int RESULT_CLICK_MENU_SHARE = 1004;
    public static final int RESULT_CLICK_MENU_GROUP = 1005;
    public static final int RESULT_CLICK_MENU_PROPERTY = 1006;
    private ImageButton mIbVideoEdit, mIbPlay, mIbDelete, mIbUpload, mIbShareTo, mIbEditProperty;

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
        setContentView(R.layout.activity_video_menu_layout);

        initView();
    }

    protected void initView() {
        mIbVideoEdit = findViewById(R.id.ib_video_editor_edit);
        mIbPlay = findViewById(R.id.ib_video_editor_play);
        mIbDelete = findViewById(R.id.ib_video_editor_delete);
        mIbUpload = findViewById(R.id.ib_video_editor_upload);
        mIbShareTo = findViewById(R.id.ib_video_share_to);
        mIbEditProperty = findViewById(R.id.ib_video_edit_property);

        // All six buttons share onClick, which tells them apart by view id.
        mIbVideoEdit.setOnClickListener(this);
        mIbPlay.setOnClickListener(this);
        mIbDelete.setOnClickListener(this);
        mIbUpload.setOnClickListener(this);
        mIbShareTo.setOnClickListener(this);
        mIbEditProperty.setOnClickListener(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch that is not consumed by a button reaches this method and closes the menu as
        // cancelled.
        setResult(Activity.RESULT_CANCELED);
        finish();

        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.ib_video_editor_play:
            setResult(RESULT_CLICK_MENU_PLAY);
            break;
        case R.id.ib_video_editor_upload:
            setResult(RESULT_CLICK_MENU_UPLOAD);
            break;
        case R.id.ib_video_share_to:
            setResult(RESULT_CLICK_MENU_SHARE);
            break;
        case R.id.ib_video_edit_property:
            setResult(RESULT_CLICK_MENU_PROPERTY);
            break;
        case R.id.ib_video_editor_edit:
            setResult(RESULT_CLICK_MENU_EDIT);
            break;
        case R.id.ib_video_editor_delete:
            setResult(RESULT_CLICK_MENU_DELETE);
            break;
        }
        finish();
    }
}
