/*
 * Shows a menu of three image buttons and reports the choice to its caller only as a result code,
 * then closes on any button click or unhandled touch.
 */
package com.qualazo.iteacherphone;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

public class NewVideoMenuActivity extends Activity implements View.OnClickListener{
	public static final int RESULT_CLICK_MENU_WHITEBOARD = 1000;
	public static final int RESULT_CLICK_MENU_IMPORT = 1001;
	public static final int RESULT_CLICK_MENU_MAGIC = 1002;
	
	private ImageButton mIbWhiteboard;
	private ImageButton mIbImport;
	private ImageButton mIbMagic;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_video_menu);
		initView();
	}
	
	protected void initView() {
		mIbWhiteboard	=findViewById(R.id.ib_whiteboard);
		mIbImport	=findViewById(R.id.ib_import);
		mIbMagic	=findViewById(R.id.ib_magic);
		
		mIbWhiteboard.setOnClickListener(this);
		mIbImport.setOnClickListener(this);
		mIbMagic.setOnClickListener(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch that reaches the activity instead of a button closes the menu with
		// RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		finish();
		return true;
	}
	@Override
	public void onClick(View v) {
		// No data intent is returned, so the caller tells the choices apart only by the codes 1000
		// to 1002; an unknown id finishes without setting a result.
		switch (v.getId()) {
		case R.id.ib_whiteboard:
			setResult(RESULT_CLICK_MENU_WHITEBOARD);
			break;
		case R.id.ib_import:
			setResult(RESULT_CLICK_MENU_IMPORT);
			break;
		case R.id.ib_magic:
			setResult(RESULT_CLICK_MENU_MAGIC);
			break;
		default:
			break;
		}
		finish();
	}
	
}
