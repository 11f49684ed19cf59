/*
 * Dialog-style activity that lists the course's subjects from MapManager, leaving out the one
 * whose id arrives as "oldSubjectId". A tap returns the chosen id as the "subjectId" extra with
 * RESULT_OK. A touch that reaches the activity instead cancels with RESULT_CANCELED.
 */
package com.qualazo.iteacherphone.course;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.adapter.SubjectPickGridViewAdapter;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.manager.MapManager;
import com.qualazo.iteacherphone.model.bean.course.CourseInfo;
import com.qualazo.iteacherphone.model.bean.course.SubjectInfo;

import java.util.ArrayList;
import java.util.List;

public class SubjectPickDialogActivity extends Activity implements AdapterView.OnItemClickListener{
	private CourseInfo mCourseInfo;
	private long mOldSubjectId;
	private SubjectPickGridViewAdapter mAdapter;
	private GridView mGrigView;
    private List<SubjectInfo> mSubjectList = new ArrayList<SubjectInfo>();
	private BaseApplication myApp;
	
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
        setContentView(R.layout.dialog_subject_pick);
		
		myApp = (BaseApplication) getApplication();
		
		Bundle b = getIntent().getExtras();
		mCourseInfo   = b.getParcelable("course");
		// getLong gives 0 when the extra is absent, so a subject with id 0 would then be filtered
		// out.
		mOldSubjectId = b.getLong("oldSubjectId");
		
    	// Filtered before initView so the adapter and the hint text see the final list.
    	List<SubjectInfo> list = MapManager.getInstance().getSubjectList();
    	for(int i=0; i<list.size(); i++) {
    		if(list.get(i).getId()!=mOldSubjectId){
    			mSubjectList.add(list.get(i));
    		}
    	}

	    initView();
	}

	protected void initView() {
		mGrigView = findViewById(R.id.gridView1);
		mAdapter = new SubjectPickGridViewAdapter(this, mSubjectList);
		mGrigView.setAdapter(mAdapter);
		mGrigView.setOnItemClickListener(this);
		
		TextView textView = findViewById(R.id.textView4);
		// An empty list, for instance when the only subject is the current one, shows "no subjects
		// to choose from".
		if(mSubjectList.size()<1){
			textView.setText("没有可供选择的专题");
		}
		else {
			textView.setText("点击选择专题");
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
    	setResult(RESULT_CANCELED);
        finish();
    	return true;
    }
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
    	// Positions index the filtered list the adapter is built from.
    	SubjectInfo item = mSubjectList.get(position);
    	Intent intent = new Intent();
    	intent.putExtra("subjectId", item.getId());
        setResult(RESULT_OK, intent);
        finish();
	}
}
