/*
 * Lets the user pick knowledge points from a grid and returns their ids. Every point from
 * MapManager is offered except those whose ids appear in the optional "except" long array. Taps
 * toggle items through the adapter while a counter tracks how many are checked. OK returns the
 * checked ids as "kpIds" with RESULT_OK, while Cancel and the home button return RESULT_CANCELED.
 */
package com.qualazo.iteacherphone.course;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.adapter.KPSelectGridViewAdapter;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.manager.MapManager;
import com.qualazo.iteacherphone.model.bean.course.CourseInfo;
import com.qualazo.iteacherphone.model.bean.course.KnowledgePointInfo;
import com.qualazo.iteacherphone.model.bean.course.KnowledgePointItem;

import java.util.ArrayList;
import java.util.List;

public class KPSelectActivity extends AppCompatActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	
	public static final int MENUITEM_ID_OK = 1;
	
	private BaseApplication myApp;
	private Toolbar toolbar;
	private CourseInfo mCourseInfo;
	/**
	 * Ids to leave out of the grid. It stays null when the caller passed no "except" extra, and
	 * then every point is listed.
	 */
	private long[] mExceptArray;
	private GridView mGvPoints;
	private TextView mTvTip;
	
	private KPSelectGridViewAdapter mAdapter;
	private List<KnowledgePointItem> mPointList = new ArrayList<KnowledgePointItem>();
	/**
	 * Number of checked items. It must match the items' checked flags, since OK sizes its result
	 * array from it.
	 */
	private int mSelectedCount = 0;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kp_select);
		
		Bundle bundle = getIntent().getExtras();
		mCourseInfo = (CourseInfo) bundle.getParcelable("course");
		if (bundle.containsKey("except")) {
			mExceptArray = bundle.getLongArray("except");
		}
		
		toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("知识点选择");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		myApp = (BaseApplication) getApplication();
		
		List<KnowledgePointInfo> list = MapManager.getInstance().getAllPointList();
		
		// Offer every knowledge point except those listed in "except"
		for (int i = 0; i < list.size(); i++) {
			if (mExceptArray != null) {
				boolean bExisted = false;
				for (int j = 0; j < mExceptArray.length; j++) {
					if (list.get(i).getId() == mExceptArray[j]) {
						bExisted = true;
						break;
					}
				}
				
				if (!bExisted) {
					mPointList.add(new KnowledgePointItem(list.get(i)));
				}
			} else {
				mPointList.add(new KnowledgePointItem(list.get(i)));
			}
		}
		
		initView();
	}

	private void initView() {

		mGvPoints = findViewById(R.id.gridView1);
		
		// 值并获取适配器 
		mAdapter = new KPSelectGridViewAdapter(this, mPointList);
		mGvPoints.setAdapter(mAdapter);
		
		mGvPoints.setOnItemClickListener(this);

		mTvTip = findViewById(R.id.tvTip);
		// An empty list, for example when every point is excluded, shows a tip instead of a blank
		// grid.
		if (mPointList.size() < 1) {
			mTvTip.setText("没有可选的知识点...");
			mTvTip.setVisibility(TextView.VISIBLE);
		} else {
			mTvTip.setVisibility(TextView.GONE);
		}
		
		Button btnCancel = findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);
		
		Button btnOK = findViewById(R.id.btnOK);
		btnOK.setOnClickListener(this);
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
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	
		return super.onOptionsItemSelected(item);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The count follows the item's state before the adapter's changeSelection call: a checked
		// item is counted down and an unchecked one up.
		if (mPointList.get(position).getChecked()) {
			mSelectedCount--;
		} else {
			mSelectedCount++;
		}
		
		mAdapter.changeSelection(view, position);
	}

	public void onClick(View v) {
		if (v.getId() == R.id.btnOK) {
			// With nothing checked, OK only shows a toast and the screen stays open.
			if (mSelectedCount >= 1) {
				Bundle bundle = new Bundle();
				
				long[] selectIdArray = new long[mSelectedCount];
				int index = 0;
				// Ids are copied in grid order. Example: with items 0 and 3 checked out of five,
				// mSelectedCount is 2 and the array holds those two ids in that order.
				for (int i = 0; i < mPointList.size(); i++) {
					if (mPointList.get(i).getChecked()) {
						selectIdArray[index] = mPointList.get(i).getKnowledgePointInfo().getId();
						index++;
					}
				}
				
				bundle.putLongArray("kpIds", selectIdArray);
				Intent intent = new Intent();
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();
				
				return;
			} else {
				Toast.makeText(this, "请勾选知识点标签!", Toast.LENGTH_LONG).show();
			}
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}
}
