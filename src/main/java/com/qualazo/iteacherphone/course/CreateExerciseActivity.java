/*
 * Runs a four-step wizard that builds one ExerciseInfo and returns it to the caller as the
 * "exercise" extra with RESULT_OK, or returns RESULT_CANCELED when the toolbar up button is
 * pressed on the first step. The four step layouts are inflated once in onCreate and swapped into
 * mViewGroup by setView1 to setView4, whose find methods wire each layout's controls only on the
 * first visit. Step one takes the question numbers, step two the type radio buttons, and step
 * three an image taken by camera or picked from the gallery and then passed through
 * EditImageActivity. Step four takes a list of knowledge points picked in KPSelectActivity. All
 * steps share the activity fields, so the final ExerciseInfo reads values left by earlier steps;
 * when the launching intent carries a positive selectedKpId, step four is skipped and that single
 * id is used.
 */
package com.qualazo.iteacherphone.course;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.qualazo.iteacherphone.EditImageActivity;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.adapter.KPSimpleGridViewAdapter;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.common.Constants;
import com.qualazo.iteacherphone.manager.MapManager;
import com.qualazo.iteacherphone.model.bean.course.CourseInfo;
import com.qualazo.iteacherphone.model.bean.course.ExerciseInfo;
import com.qualazo.iteacherphone.model.bean.course.KnowledgePointInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CreateExerciseActivity extends AppCompatActivity {
	private Toolbar toolbar;
	private ViewGroup mViewGroup;
	private View layout1;
	private View layout2;
	private View layout3;
	private View layout4;
	/**
	 * Each flag is set once the matching find method has looked up that layout's views and
	 * attached listeners, so returning to a step does not register them again.
	 */
	boolean view2Loaded = false;
	boolean view3Loaded = false;
	boolean view4Loaded = false;
	/**
	 * Request codes route results in onActivityResult; the crop code carries the EditImageActivity
	 * result, whichever source the image came from.
	 */
	private static final int REQUEST_CODE_SELECT_KP = 1001;
	private static final int REQUEST_CODE_IMAGE_FROM_LOCAL = 1002;
	private static final int REQUEST_CODE_IMAGE_FROM_CAMERA = 1003;
	private static final int REQUEST_CODE_CROP_IMAGE = 1004;
	private GridView mKpGridView;
	private KPSimpleGridViewAdapter mKpAdapter;
	private EditText mEtQNum1;
	private EditText mEtQNum2;
	private RadioButton radioButton1;
	private RadioButton radioButton2;
	private RadioButton radioButton3;
	private RadioButton radioButton4;
	private ImageView mIvPhoto;
	/**
	 * Path that the step three image is written to; null means no image yet, and the step three
	 * Next button refuses to continue while it is null.
	 */
	private String mImgPath;
	/**
	 * Step currently shown, from 1 to 4; the toolbar up button uses it to go back one step.
	 */
	private int selectedViewIndex = 1;
	private BaseApplication myApp;
	/**
	 * The same list object is handed to the grid adapter in find4, so every change to it must be
	 * followed by notifyDataSetChanged.
	 */
	private List<KnowledgePointInfo> mKpList = new ArrayList<KnowledgePointInfo>();
	/**
	 * Zero means the caller preset no knowledge point; a positive value makes step three finish
	 * the wizard directly.
	 */
	private long mSelectedKpId = 0;
	private long mPaperId;
	private CourseInfo mCourseInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_group);

		myApp = (BaseApplication) this.getApplication();
		
		// The launching intent must carry extras: the course is passed on to KPSelectActivity and
		// paperId is copied into the result, while selectedKpId is optional.
		Bundle bundle = CreateExerciseActivity.this.getIntent().getExtras();
		mCourseInfo = (CourseInfo)bundle.getParcelable("course");
		mPaperId = bundle.getLong("paperId");
		if(bundle.containsKey("selectedKpId")){
			mSelectedKpId = bundle.getLong("selectedKpId");
		}
		
		toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("新建习题");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		
		mViewGroup = findViewById(R.id.viewGroup);
		LayoutInflater inflater = LayoutInflater.from(this);
		// All four layouts are inflated up front without a parent, so typed text, checked buttons
		// and the chosen photo stay intact while the user moves between steps.
		layout1 = inflater.inflate(R.layout.view_create_exercise_1, null);
		layout2 = inflater.inflate(R.layout.view_create_exercise_2, null);
		layout3 = inflater.inflate(R.layout.view_create_exercise_3, null);
		layout4 = inflater.inflate(R.layout.view_create_exercise_4, null);
		
		setView1();
		
		mEtQNum1 = layout1.findViewById(R.id.etQNum1);
		mEtQNum2 = layout1.findViewById(R.id.etQNum2);
		Button btnNext = layout1.findViewById(R.id.btnNext);
		// Pressing Done on the second number field acts like the Next button; the listener returns
		// true for every action, so the keyboard's default handling never runs.
		mEtQNum2.setOnEditorActionListener(new OnEditorActionListener() {
			//强行监听软键盘的回车键   
			@Override  
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				switch(actionId){
					case EditorInfo.IME_ACTION_DONE:
						//隐藏软键盘
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						if (imm != null) {
						    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						}
						// Only the first question number is required; the second may stay empty
						// and then becomes 0 in the result.
						String qnum1Text = mEtQNum1.getText().toString();
						if(!qnum1Text.isEmpty()){
							setView2();
						}
						else{
							Toast.makeText(CreateExerciseActivity.this, "大题号不能为空", Toast.LENGTH_LONG).show();
						}
					default:
						break;
				}
				return true;
			}
		});
		btnNext.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				String qnum1Text = mEtQNum1.getText().toString();
				if(!qnum1Text.isEmpty()){
					//隐藏软键盘
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
					    imm.hideSoftInputFromWindow(mEtQNum1.getWindowToken(), 0);
					    imm.hideSoftInputFromWindow(mEtQNum2.getWindowToken(), 0);
					}
					setView2();
				}
				else{
					Toast.makeText(CreateExerciseActivity.this, "大题号不能为空", Toast.LENGTH_LONG).show();
				}
			}
		});
		
		// Puts the cursor in the first number field when the activity opens.
		mEtQNum1.setFocusable(true);  
		mEtQNum1.setFocusableInTouchMode(true);
		mEtQNum1.requestFocus(); 
		mEtQNum1.requestFocusFromTouch();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The up button steps back one page, and only from the first page does it cancel the
			// whole wizard.
			case android.R.id.home:
				if(selectedViewIndex == 1){
					CreateExerciseActivity.this.setResult(RESULT_CANCELED);
					finish();
				}
				else if(selectedViewIndex == 2){
					setView1();
				}
				else if(selectedViewIndex == 3){
					setView2();
				}
				else if(selectedViewIndex == 4){
					setView3();
				}
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void setView1() {
		selectedViewIndex = 1;
		// Each layout is reused, and a view can have only one parent, so the container is cleared
		// before the next layout is added.
		mViewGroup.removeAllViews();
		mViewGroup.addView(layout1);
	}
	
	private void setView2() {
		selectedViewIndex = 2;
		mViewGroup.removeAllViews();
		mViewGroup.addView(layout2);
		// Wiring runs after the layout is attached; find2 does its work only on the first visit.
		find2();
	}
	
	private void setView3() {
		selectedViewIndex = 3;
		mViewGroup.removeAllViews();
		mViewGroup.addView(layout3);
		find3();
	}
	
	private void setView4() {
		selectedViewIndex = 4;
		mViewGroup.removeAllViews();
		mViewGroup.addView(layout4);
		find4();
	}
	
	private void find2(){
		if(!view2Loaded){
			// These radio buttons are read when the result is built in steps three and four, and
			// they are assigned only here; the step order guarantees step two has been shown
			// before either of those steps.
			radioButton1 = layout2.findViewById(R.id.radioButton1);
			radioButton2 = layout2.findViewById(R.id.radioButton2);
			radioButton3 = layout2.findViewById(R.id.radioButton3);
			radioButton4 = layout2.findViewById(R.id.radioButton4);
			Button btnPrev = layout2.findViewById(R.id.btnPrev);
			btnPrev.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					setView1();
				}
			});
			Button btnNext = layout2.findViewById(R.id.btnNext);
			btnNext.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					setView3();
				}
			});
			view2Loaded = true;
		}
	}

	private void find3(){
		if(!view3Loaded){
			mIvPhoto = layout3.findViewById(R.id.ivPhoto);
			
			Button button1 = layout3.findViewById(R.id.button1);
			Button button2 = layout3.findViewById(R.id.button2);
			button1.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);		
					intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
					// The output path is fixed before launching the camera so onActivityResult can
					// check for the file there.
					mImgPath = Constants.PHOTO_PATH + "/" + getPhotoName();
					intent.putExtra(MediaStore.EXTRA_OUTPUT,  Uri.fromFile(new File(mImgPath)));
					intent.putExtra("return-data",true);
					startActivityForResult(intent, REQUEST_CODE_IMAGE_FROM_CAMERA);
				}
			});
			button2.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// A gallery pick returns a content Uri; the destination path is only created
					// when the result comes back.
					Intent i = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(i, REQUEST_CODE_IMAGE_FROM_LOCAL);
				}
			});
			Button btnPrev = layout3.findViewById(R.id.btnPrev);
			btnPrev.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					setView2();
				}
			});
			Button btnNext = layout3.findViewById(R.id.btnNext);
			// With a preset knowledge point this is the last step, so the button is relabelled as
			// the finish button.
			if(mSelectedKpId > 0){
				btnNext.setText("完成");
			}
			btnNext.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// An image path is required before leaving step three; it is set on camera
					// launch or gallery return and cleared on cancel.
					if(mImgPath == null){
						Toast.makeText(CreateExerciseActivity.this, "请先设置习题!", Toast.LENGTH_LONG).show();
					}
					else{
						if(mSelectedKpId == 0){
							setView4();
						}
						else{
			    			ExerciseInfo exercise = new ExerciseInfo();
			    			exercise.setImgPath(mImgPath);
			    			exercise.setPaperId(mPaperId);
							exercise.setUserId(myApp.getUserInfo().getUserId());
							// Step one has already checked that this field is not empty; an empty
							// second number becomes 0.
							int qnum1 = Integer.valueOf(mEtQNum1.getText().toString());
							int qnum2 = 0;
							if(mEtQNum2.getText().length() > 0){
								qnum2 = Integer.valueOf(mEtQNum2.getText().toString());
							}
			    			exercise.setQNum1(qnum1);
			    			exercise.setQNum2(qnum2);
			    			// Radio buttons one to four map to types 0 to 3; if none is checked,
			    			// setType is not called and the ExerciseInfo keeps whatever type it
			    			// was created with.
			    			if(radioButton1.isChecked()){
			    				exercise.setType(0);
			    			}
			    			else if(radioButton2.isChecked()){
			    				exercise.setType(1);
			    			}
			    			else if(radioButton3.isChecked()){
			    				exercise.setType(2);
			    			}
			    			else if(radioButton4.isChecked()){
			    				exercise.setType(3);
			    			}
			    			// Only the preset id is attached here, since step four never ran.
			    			exercise.addKnowledgePointId(mSelectedKpId);
							
			    			Intent intent = new Intent();
			    			Bundle bundle = new Bundle();
			    			bundle.putParcelable("exercise", exercise);
							intent.putExtras(bundle);
							CreateExerciseActivity.this.setResult(RESULT_OK, intent);
							finish();
						}
					}
				}
			});
			view3Loaded = true;
		}
	}
	
	private void find4(){
		if(!view4Loaded){
			Button btnPrev = layout4.findViewById(R.id.btnPrev);
			Button btnComplete = layout4.findViewById(R.id.btnComplete);
			mKpGridView = layout4.findViewById(R.id.gridView1);
            // The adapter shares mKpList, so additions in onActivityResult and removals in
            // onItemRemoveClick appear once notifyDataSetChanged is called.
            mKpAdapter = new KPSimpleGridViewAdapter(this, mKpList);
            mKpGridView.setAdapter(mKpAdapter);
            
            ImageButton ibAdd = layout4.findViewById(R.id.ibAdd);
            // Knowledge points are chosen in KPSelectActivity for the same course; their ids come
            // back under REQUEST_CODE_SELECT_KP.
            ibAdd.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(CreateExerciseActivity.this, KPSelectActivity.class);
					Bundle bundle = new Bundle();
					bundle.putParcelable("course", mCourseInfo);
					intent.putExtras(bundle);
					startActivityForResult(intent, REQUEST_CODE_SELECT_KP);
				}
            });
            
            btnPrev.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					setView3();
				}
			});
            btnComplete.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// At least one knowledge point is required to finish.
					if(mKpList.size() > 0){
						ExerciseInfo exercise = new ExerciseInfo();
		    			exercise.setImgPath(mImgPath);
		    			exercise.setPaperId(mPaperId);
						exercise.setUserId(myApp.getUserInfo().getUserId());
						int qnum1 = Integer.valueOf(mEtQNum1.getText().toString());
						int qnum2 = 0;
						if(mEtQNum2.getText().length() > 0){
							qnum2 = Integer.valueOf(mEtQNum2.getText().toString());
						}
		    			exercise.setQNum1(qnum1);
		    			exercise.setQNum2(qnum2);
		    			if(radioButton1.isChecked()){
		    				exercise.setType(0);
		    			}
		    			else if(radioButton2.isChecked()){
		    				exercise.setType(1);
		    			}
		    			else if(radioButton3.isChecked()){
		    				exercise.setType(2);
		    			}
		    			else if(radioButton4.isChecked()){
		    				exercise.setType(3);
		    			}
		    			// Ids are added in list order; the list holds no duplicates because
		    			// onActivityResult skips ids already present.
		    			for(int i = 0; i < mKpList.size(); i++){
		    				KnowledgePointInfo kp = mKpList.get(i);
		    				long id = kp.getId();
		    				exercise.addKnowledgePointId(id);
		    			}
		    			
		    			Intent intent = new Intent();
		    			Bundle bundle = new Bundle();
		    			bundle.putParcelable("exercise", exercise);
						intent.putExtras(bundle);
						CreateExerciseActivity.this.setResult(RESULT_OK, intent);
						finish();
					}
					else{
						Toast.makeText(CreateExerciseActivity.this, "请先为习题设置知识点标签!", Toast.LENGTH_LONG).show();
					}
				}
			});
			view4Loaded = true;
		}
	}

	/**
	 * Removes the point at position from the shared list and refreshes the grid; position must be
	 * a valid index into mKpList, otherwise remove throws.
	 */
	public void onItemRemoveClick(int position) {
		mKpList.remove(position);
		mKpAdapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
		super.onActivityResult(requestCode, resultCode, returnedIntent);
		switch(requestCode) {
		case REQUEST_CODE_SELECT_KP:
			if(resultCode == RESULT_OK) {
				Bundle bundle = returnedIntent.getExtras();
				// Each returned id is checked against the current list: ids already present
				// produce one toast each and are skipped, while new ids are looked up in
				// MapManager and added when found. For example, with ids 5 and 7 returned and 5
				// already listed, the user sees one toast for 5, 7 is appended, and the grid is
				// refreshed once.
				if(bundle.containsKey("kpIds")){
					long[] selectedIds = bundle.getLongArray("kpIds");
					if(selectedIds.length > 0){
						boolean bChanged = false;
						for(int j = 0; j < selectedIds.length; j++){
							boolean bExisted = false;
							for(int i = 0; i < mKpList.size(); i++){
								if(selectedIds[j] == mKpList.get(i).getId()){
									bExisted = true;
									Toast toast = Toast.makeText(CreateExerciseActivity.this, "知识点\""+mKpList.get(i).getName()+"\"已存在", Toast.LENGTH_SHORT);
					    			toast.show();
									break;
								}
							}
							if(!bExisted){
								KnowledgePointInfo kp = MapManager.getInstance().getPointById(selectedIds[j]);
								// Ids that MapManager cannot resolve are dropped without a
								// message.
								if(kp != null){
									mKpList.add(kp);
									bChanged = true;
								}
							}
						}
						if(bChanged){
				            mKpAdapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;
		case REQUEST_CODE_IMAGE_FROM_LOCAL:
			if(resultCode == RESULT_OK){	
				// A fresh timestamped path receives the edited copy of the picked image, replacing
				// any earlier path.
				mImgPath = Constants.PHOTO_PATH + "/" + getPhotoName();
				Uri uri = returnedIntent.getData();			
				startEditImage(uri, mImgPath);
			}
			break;
		case REQUEST_CODE_IMAGE_FROM_CAMERA:
			// The camera writes to the path fixed before it was launched, so that path is what
			// gets checked. If no file appeared, a failure toast is shown, the editor is not
			// opened and, as on cancel, the path is cleared.
			if(resultCode == RESULT_OK && mImgPath != null){
			    String filePath = mImgPath;
			    File file = new File(filePath);
			    if (file.exists()){
			        startEditImage(Uri.fromFile(file), filePath);
			    }else{
			        Toast.makeText(this, "拍照失败!", Toast.LENGTH_SHORT).show();
			        mImgPath = null;
			    }
			}else{
			    mImgPath = null;
			}
			break;
		case REQUEST_CODE_CROP_IMAGE:
			if(resultCode == RESULT_OK){
				// The editor has written its output to mImgPath, so the preview is decoded from
				// that file; on cancel the path is cleared and step three will not continue until
				// a new image is set.
				Bitmap bmp = BitmapFactory.decodeFile(mImgPath);
				mIvPhoto.setImageBitmap(bmp);
			}
			else{
				mImgPath = null;
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Names files by local time to the second as IMG_ followed by zero-padded year, month and day,
	 * an underscore, then hour, minute and second; Calendar.MONTH is zero-based, hence the +1. Two
	 * calls within the same second give the same name.
	 */
	protected String getPhotoName() {
		//按时间命名页面图片
		Calendar c = Calendar.getInstance();
		
		String photoName = String.format("IMG_%04d%02d%02d_%02d%02d%02d", c.get(Calendar.YEAR),
					c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
					c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
					c.get(Calendar.SECOND));
		
		return photoName + ".png";		
	}
	
	/**
	 * Opens the image editor on uri and asks it to write to outFilePath without full screen; its
	 * result returns under REQUEST_CODE_CROP_IMAGE, where the preview is read from mImgPath, which
	 * both callers pass as outFilePath.
	 */
	private void startEditImage(Uri uri, String outFilePath) {
		Intent intent = new Intent(this, EditImageActivity.class);
        intent.putExtra("inUri", uri);
		intent.putExtra("outFilePath", outFilePath);
		intent.putExtra("fullScreenEnabled", false);
		startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
	}
}
