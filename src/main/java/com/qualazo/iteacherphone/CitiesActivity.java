/*
 * Lets the user pick a city from a list grouped by province and returns the chosen name to the
 * caller. CitiesUtil supplies the provinces and the city map. The adapter reports a tap through
 * onCitySelected, which sets the result and closes the screen.
 */
package com.qualazo.iteacherphone;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ExpandableListView;

import com.qualazo.iteacherphone.adapter.CitiesExpandableListAdapter;
import com.qualazo.iteacherphone.model.bean.City;
import com.qualazo.iteacherphone.utils.CitiesUtil;

/**
 * 选择所在城市：按省份分组的城市列表（R.raw.cities），点中城市后以 RESULT_OK 和 "city"（城市名）返回。
 */
public class CitiesActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cities);
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("选择城市");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		CitiesUtil util = CitiesUtil.getInstance(this);
		ExpandableListView lv = findViewById(R.id.expandableListView1);
		lv.setAdapter(new CitiesExpandableListAdapter(this, util.getProvinceList(), util.getCityMap()));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	// CitiesExpandableListAdapter 点中城市时调用
	public void onCitySelected(City city) {
		// Only the name travels back, read with getStringExtra("city"). Leaving by Up sets no
		// result, so the caller receives RESULT_CANCELED.
		setResult(RESULT_OK, new Intent().putExtra("city", city.getName()));
		finish();
	}
}
