/*
 * Shows a full-screen menu of four image buttons: homework, question, discussion and share. A
 * click on any button, or a touch that reaches the activity itself because no view consumed it,
 * calls finish, so each of these interactions closes the screen and returns to the previous one.
 */
package com.qualazo.iteacherphone.group;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.qualazo.iteacherphone.R;

public class MissionMenuActivity extends Activity implements View.OnClickListener {

    private ImageButton mIbHomework;
    private ImageButton mIbQuestion;
    private ImageButton mIbDiscussion;
    private ImageButton mIbShare;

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

        setContentView(R.layout.activity_mission_menu);
        initView();
    }

    protected void initView() {
        mIbHomework = findViewById(R.id.ib_menu_homework);
        mIbQuestion = findViewById(R.id.ib_menu_question);
        mIbDiscussion = findViewById(R.id.ib_menu_discussion);
        mIbShare = findViewById(R.id.ib_menu_share);
        mIbHomework.setOnClickListener(this);
        mIbQuestion.setOnClickListener(this);
        mIbDiscussion.setOnClickListener(this);
        mIbShare.setOnClickListener(this);
    }

    /**
     * Every touch event passed to the activity finishes it, including the first down event, and
     * reports it as consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        finish();
        return true;
    }

    /**
     * Clicks on views other than the four buttons match no case and do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_menu_homework:
                toHomework();
                break;

            case R.id.ib_menu_question:
                toQuestion();
                break;

            case R.id.ib_menu_discussion:
                toDiscussion();
                break;

            case R.id.ib_menu_share:
                toShare();
                break;
        }
    }

    /**
     * Each of the four handlers only calls finish.
     */
    private void toHomework(){
        finish();
    }

    private void toQuestion(){
        finish();
    }

    private void toDiscussion(){
        finish();
    }

    private void toShare(){
        finish();
    }
}
