/*
 * Shows a fixed help screen whose text comes only from the layout; the toolbar's Up arrow closes
 * it.
 */
package com.qualazo.iteacherphone;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * 帮助：使用说明（文字在布局 activity_help_info 中）。
 */
public class HelpActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_info);
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("帮助");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up finishes this screen rather than navigating to a parent activity.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
