/*
 * Shows a two-level catalog tree in an expandable list and returns the chosen code to the caller.
 * initData takes the children of catalog "000000" as the groups and maps each group's code to that
 * group's own children. The adapter is built from that list and map. onCatalogCodeSelected
 * finishes with RESULT_OK and a catalogCode extra, while the home button finishes with
 * RESULT_CANCELED.
 */
package com.qualazo.iteacherphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ExpandableListView;

import com.qualazo.iteacherphone.adapter.CatalogExpandableListAdapter;
import com.qualazo.iteacherphone.manager.CatalogManager;
import com.qualazo.iteacherphone.model.bean.CatalogInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CatalogActivity extends AppCompatActivity {
	private Toolbar toolbar;

	private ExpandableListView mExpandableListView;

	private CatalogExpandableListAdapter mAdapter;

	private List<CatalogInfo> mParentList;

	/**
	 * Keyed by each parent's code, so two parents that share a code keep only the later parent's
	 * children.
	 */
	private Map<String, List<CatalogInfo>> childMap;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_catalog);

		toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("分类");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);

		// Must run before the adapter is built, because it fills both mParentList and childMap.
		initData();
		mExpandableListView = findViewById(R.id.expandableListView1);
		mAdapter = new CatalogExpandableListAdapter(this, mParentList,
				childMap);
		mExpandableListView.setAdapter(mAdapter);
	}

	private void initData() {
		childMap = new HashMap<String, List<CatalogInfo>>();
		CatalogInfo catalog = CatalogManager.getInstance(this).getCatalog(
				"000000");
		mParentList = catalog.getChildren();
		for (int i = 0; i < mParentList.size(); i++) {
			CatalogInfo ci = mParentList.get(i);

			List<CatalogInfo> child = ci.getChildren();
			String key = ci.getCode();
			childMap.put(key, child);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.setResult(Activity.RESULT_CANCELED);
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Hands catalogCode back as the result extra and closes; the value, including null, is passed
	 * through unchanged.
	 */
	public void onCatalogCodeSelected(String catalogCode) {
		Intent resultIntent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("catalogCode", catalogCode);
		resultIntent.putExtras(bundle);
		this.setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}
}
