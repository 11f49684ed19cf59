/*
 * Shows a disclaimer and records the user's choice in the "iTeacherPhone" shared preferences under
 * "notDisclaimerNextTime", then closes. Agree writes true only when the checkbox is ticked and
 * otherwise leaves the stored value unchanged. Reject always writes false. The up arrow and
 * clickClose close the screen without touching the preferences.
 */
package com.qualazo.iteacherphone;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

public class DisclaimerActivity extends AppCompatActivity {
	private Toolbar toolbar;
	
	private Button mBtnAgree, mBtnReject;
	private CheckBox mCbNext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_disclaimer);
		toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("免责声明");
		setSupportActionBar(toolbar);
		
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        
        mBtnAgree = findViewById(R.id.btnAgree);
        mBtnReject = findViewById(R.id.btnReject);
        mCbNext = findViewById(R.id.cbNext);
        
        mBtnAgree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCbNext.isChecked()) {
					SharedPreferences sharedPreferences = getSharedPreferences("iTeacherPhone", Context.MODE_PRIVATE); 
					// 存入数据  
					SharedPreferences.Editor editor = sharedPreferences.edit(); 
					editor.putBoolean("notDisclaimerNextTime", true);
					// commit writes synchronously before finish runs, and its boolean result is
					// ignored.
					editor.commit(); 
				}
				
				finish();
			}
		});
        
        mBtnReject.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences sharedPreferences = getSharedPreferences("iTeacherPhone", Context.MODE_PRIVATE); 
				// 存入数据  
				SharedPreferences.Editor editor = sharedPreferences.edit(); 
				// Unlike agree, this ignores the checkbox and always stores false.
				editor.putBoolean("notDisclaimerNextTime", false); 
				editor.commit(); 
				
				finish();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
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

		// The home case still falls through to super after finishing.
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Has the public void method taking a View that an XML onClick attribute requires.
	 */
	public void clickClose(View v) {
		finish();
	}
	

}
