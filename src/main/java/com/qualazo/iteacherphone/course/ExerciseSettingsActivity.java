/*
 * Shows one exercise (paper title, question number, type, HTML content, answer, knowledge point
 * tags and explanation items) and lets the course publisher or the exercise's uploader change it
 * through child activities and POST requests to a server. Each edit screen returns through
 * onActivityResult, which starts an AsyncTask. That task sends its request in doInBackground and
 * records a status in its own errCode. Back on the UI thread it dismisses the shared progress
 * dialog, updates mExercise, mKpList or mThinkList and refreshes the matching grid adapter. HTML
 * is parsed on worker threads and handed to MyHandler, which fills the content or answer view.
 * After any successful save mChanged is set, and leaving by the up button or back key returns the
 * updated exercise with RESULT_OK.
 */
package com.qualazo.iteacherphone.course;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.adapter.KPSimpleGridViewAdapter;
import com.qualazo.iteacherphone.adapter.ThinkGridViewAdapter;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.manager.MapManager;
import com.qualazo.iteacherphone.model.bean.course.CourseInfo;
import com.qualazo.iteacherphone.model.bean.course.ExerciseInfo;
import com.qualazo.iteacherphone.model.bean.course.KnowledgePointInfo;
import com.qualazo.iteacherphone.model.bean.course.ThinkInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the four buttons and the two text views, and as the item
 * listener for the explanation grid. onKPRemoveClick and onThinkRemoveClick are public entry
 * points that take a grid position.
 */
public class ExerciseSettingsActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Supplies the logged-in user for the permission checks and the session id that every request
	 * sends as a cookie.
	 */
	BaseApplication myApp;
	
	private Toolbar toolbar;
	// 选择知识点
	public static final int REQUEST_CODE_ADD_KP = 1001;
	// 修改题目
	public static final int REQUEST_CODE_MODIFY = 1002;
	// 设置答案
	public static final int REQUEST_CODE_SET_ANSWER = 1003;
	// 添加解析
	public static final int REQUEST_CODE_ADD_THINK = 1004;
	
	/**
	 * One dialog is shared by all tasks: it is shown before each task starts and dismissed at the
	 * start of each onPostExecute, so chained tasks show it again after dismissing it.
	 */
	private ProgressDialog dialog;
	// 课程信息
	private CourseInfo mCourseInfo;
	// 习题信息
	private ExerciseInfo mExercise;
		
	private TextView mTvPaperTitle;
	private TextView mTvQNum;
	private TextView mTvType;
	/**
	 * Filled by MyHandler when a message with code 257 arrives.
	 */
	public TextView mTvContent;
	/**
	 * Filled by MyHandler when a message with code 258 arrives.
	 */
	public TextView mTvAnswer;
	
	private GridView mGvKp;
	private KPSimpleGridViewAdapter mKpAdapter;	
	/**
	 * Passed to the grid adapter once; the code below changes this same list in place and then
	 * calls notifyDataSetChanged rather than replacing it.
	 */
	private List<KnowledgePointInfo> mKpList = new ArrayList<KnowledgePointInfo>();
	
	private GridView mGvThink;
	private ThinkGridViewAdapter mThinkAdapter;
	/**
	 * Replaced wholesale by processThinksData, appended to by AddThinkAsynTask and trimmed by
	 * DelThinkAsynTask, always in place.
	 */
	private List<ThinkInfo> mThinkList = new ArrayList<ThinkInfo>();
		
	// 是否有改动（修改题目、答案或知识点后）
	private boolean mChanged = false;
	
	/**
	 * Expects the launching intent to carry extras holding a "course" and an "exercise"
	 * Parcelable; both are read before any view is set up.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exercise_settings);

		myApp = (BaseApplication)getApplication();

		toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("习题设置");
        
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        
		// 获得启动该窗口的参数
		Bundle bundle = this.getIntent().getExtras();
		mCourseInfo = bundle.getParcelable("course");
		mExercise = bundle.getParcelable("exercise");
		
		// 设置知识点
		for (int i = 0; i < mExercise.getKnowledgePointIdList().size(); i ++) {
	        long kpId = mExercise.getKnowledgePointIdList().get(i);
	        // Ids with no match in MapManager are skipped, so mKpList can hold fewer entries than
	        // the exercise's id list.
	        KnowledgePointInfo kp = MapManager.getInstance().getPointById(kpId);
			if (kp != null)
				mKpList.add(kp);
		}
		
		// initView has to run first because it creates the dialog shown on the next line and the
		// adapter that GetThinksAsynTask refreshes.
		initView();
		// Covers the explanation list load; GetThinksAsynTask dismisses it in onPostExecute.
		dialog.show();

		GetThinksAsynTask getThinksAsynTask = new GetThinksAsynTask();
	    getThinksAsynTask.execute();
	}

	/**
	 * Binds the views, fills the static fields from mExercise, attaches both grid adapters and
	 * starts rendering the HTML content and answer.
	 */
	public void initView() {
		// 进度对话框
        dialog = new ProgressDialog(this);
        dialog.setIndeterminate(true);

		// 试卷名称
		mTvPaperTitle = findViewById(R.id.tvPaperTitle);
		// 试题题号
		mTvQNum = findViewById(R.id.tvQNum);
		// 试题类型
		mTvType = findViewById(R.id.tvType);
		// 内容
		mTvContent = findViewById(R.id.tvContent);
		// 答案
		mTvAnswer = findViewById(R.id.tvAnswer);
		
		mTvContent.setOnClickListener(this);
		mTvAnswer.setOnClickListener(this);
		// Lets long HTML scroll inside the fixed-size view; a tap still reaches onClick, which
		// opens the full text.
		mTvContent.setMovementMethod(ScrollingMovementMethod.getInstance());
		mTvAnswer.setMovementMethod(ScrollingMovementMethod.getInstance());

		// Has to be assigned before the showContent calls at the end of this method, because their
		// worker threads send their results through this field.
		myHandler = new MyHandler(this);

		mTvPaperTitle.setText(mExercise.getPaperTitle());
		// For example, QNum1 3 with QNum2 0 gives "第3大题", and QNum2 2 adds " 第2小题". A zero QNum2
		// means no sub-question part.
		String sNumber = "第" + String.valueOf(mExercise.getQNum1()) + "大题";
		if (mExercise.getQNum2() != 0) {
			sNumber += " 第" + String.valueOf(mExercise.getQNum2()) + "小题";
		}
		mTvQNum.setText(sNumber);

		// Type 1 maps to the single-choice label, 2 to true/false and 3 to multiple-choice; any
		// other value, 0 included, keeps the subjective label. EditAsynTask.onPostExecute repeats
		// this mapping, so the two must be kept alike.
		String sType = "主观题";
		switch (mExercise.getType()) {
		case 1:
			sType = "单选题";
			break;
		case 2:
			sType = "判断题";
			break;
		case 3:
			sType = "多选题";
			break;
		default:
		    break;
		}
		mTvType.setText(sType);

		mGvKp = findViewById(R.id.gvKP);
		mKpAdapter = new KPSimpleGridViewAdapter(this, mKpList);
		mGvKp.setAdapter(mKpAdapter);

		mGvThink = findViewById(R.id.gvThink);
		mThinkAdapter = new ThinkGridViewAdapter(this, mThinkList, true);
		mGvThink.setAdapter(mThinkAdapter);
		mGvThink.setOnItemClickListener(this);

		Button btnEdit = findViewById(R.id.btnEdit);
		btnEdit.setOnClickListener(this);
        Button btnKP = findViewById(R.id.btnKP);
        btnKP.setOnClickListener(this);
        Button btnAnswer = findViewById(R.id.btnAnswer);
        btnAnswer.setOnClickListener(this);
        Button btnThink = findViewById(R.id.btnThink);
        btnThink.setOnClickListener(this);

        // Code 257 routes the result to the content view. The answer is rendered only when it is
        // not null, otherwise the answer view keeps its layout text.
        showContent(mExercise.getContent(), 257);
		if (mExercise.getAnswer() != null)
		    showContent(mExercise.getAnswer(), 258);
	}

	// 在后台线程解析HTML（含网络图片），完成后交给Handler显示
	private void showContent(final String html, int msgCode) {
		// The Message is obtained when the Runnable is built and sent once from run. msgCode
		// decides which view MyHandler fills. Each call starts its own thread, so when two calls
		// for the same code overlap, whichever finishes last sets the text.
		Thread t1 = new Thread(new Runnable(){
			Message msg = Message.obtain();
		    public void run() {
		    	Html.ImageGetter imageGetter = new Html.ImageGetter() {
		    		@Override
		    		public Drawable getDrawable(String source){
		    			// Stays null when the URL is malformed, the stream fails or the data can't
		    			// be decoded, and that null is what fromHtml receives for the image tag.
		    			Drawable drawable = null;
		    			try {
		    				URL url = new URL(source);
		    				InputStream is = url.openStream();
		    				// The inner finally closes the stream even when decoding throws,
		    				// before the outer catches run.
		    				try {
		    					drawable = Drawable.createFromStream(is, null);
		    				} finally {
		    					is.close();
		    				}
		    				// A new Drawable has empty bounds and would draw nothing, so the
		    				// bounds are set to the image's intrinsic pixel size.
		    				if (drawable != null)
		    					drawable.setBounds(0,0,drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight());
		    			} catch (MalformedURLException e) {
		    				e.printStackTrace();
	        			} catch (IOException e) {
		    				e.printStackTrace();
	        			}
	        			return drawable;
	        		}
		    	};
		    	// Runs on the worker thread because the ImageGetter above blocks on each image
		    	// download; no custom tag handler is given.
		    	CharSequence text = Html.fromHtml(html, imageGetter, null);
	            msg.what = msgCode;
	            msg.obj = text;
	            myHandler.sendMessage(msg);
		    };
		});
		t1.start();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up button and the back key in onKeyDown share the same exit logic.
		switch (item.getItemId()) {
		case android.R.id.home:
			// A result is set only after a save succeeded. Otherwise the caller gets the default
			// RESULT_CANCELED with no extras.
			if (mChanged) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putParcelable("exercise", mExercise);
				intent.putExtras(bundle);
				setResult(Activity.RESULT_OK, intent);
			}
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Mirrors the up button for the back key; any other key goes straight to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (mChanged) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putParcelable("exercise", mExercise);
					intent.putExtras(bundle);
					setResult(Activity.RESULT_OK, intent);
				}
				finish();
				break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Dismissing here keeps the dialog window from outliving the activity when it closes during a
	 * request.
	 */
	@Override
	public void onDestroy() {
		// 关闭进度对话框
		dialog.dismiss();
		super.onDestroy();
	}
	
	// 结束Activity
	public void clickClose(View v) {
		// Closes without setting a result, even when mChanged is true.
		finish();
	}
	
	// 修改基本信息
	private void editBaseInfo() {
		// 只有课程发布者或习题上传者才有权限修改
		if (myApp.getUserInfo().getUserId() != mCourseInfo.getPublisherId() && mExercise.getUserId() != myApp.getUserInfo().getUserId()) {
			// Reached when the current user is neither the course publisher nor the exercise's
			// uploader. setAnswer, addThink and addKnowledgePoints apply the same rule.
			Toast toast = Toast.makeText(ExerciseSettingsActivity.this, "不是您上传的习题，没有修改权限!", Toast.LENGTH_SHORT);
			toast.show();
			return;
		}
		// ExerciseModifyActivity gets the whole exercise and may send back a modified copy, a new
		// image path or both; the REQUEST_CODE_MODIFY case handles these.
		Intent intent = new Intent(ExerciseSettingsActivity.this, ExerciseModifyActivity.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable("exercise", mExercise);
		intent.putExtras(bundle);
		startActivityForResult(intent, REQUEST_CODE_MODIFY);
	}
	
	// 设置答案
	private void setAnswer() {
		// 只有课程发布者或习题上传者才有权限修改
		if (myApp.getUserInfo().getUserId() != mCourseInfo.getPublisherId() && mExercise.getUserId() != myApp.getUserInfo().getUserId()) {
			Toast toast = Toast.makeText(ExerciseSettingsActivity.this, "不是您上传的习题，没有修改权限!", Toast.LENGTH_SHORT);
			toast.show();
			return;
		}
        // 编辑答案
		Intent intent = new Intent(ExerciseSettingsActivity.this, ExerciseContentResetActivity.class);
		Bundle bundle = new Bundle();
		// contentType 1 opens the editor with the current answer filled in. Its result carries
		// "type" (0 for an image path) and "value".
		bundle.putInt("contentType", 1);
		bundle.putString("content", mExercise.getAnswer());
		intent.putExtras(bundle);
		startActivityForResult(intent, REQUEST_CODE_SET_ANSWER);
	}

	// 添加解析
	private void addThink() {
		// 只有课程发布者或习题上传者才有权限修改
		if (myApp.getUserInfo().getUserId() != mCourseInfo.getPublisherId() && mExercise.getUserId() != myApp.getUserInfo().getUserId()) {
			Toast toast = Toast.makeText(ExerciseSettingsActivity.this, "不是您上传的习题，没有修改权限!", Toast.LENGTH_SHORT);
			toast.show();
			return;
		}
		// 添加解析
		Intent intent = new Intent(ExerciseSettingsActivity.this, ExerciseContentResetActivity.class);
		Bundle bundle = new Bundle();
		// contentType 2 opens the editor empty; only image results (type 0) are acted on when it
		// returns.
		bundle.putInt("contentType", 2);
		bundle.putString("content", null);
		intent.putExtras(bundle);
		startActivityForResult(intent, REQUEST_CODE_ADD_THINK);
	}

    /**
     * Sends the course and the ids already attached as "except"; the picker returns the chosen ids
     * under "kpIds".
     */
    private void addKnowledgePoints() {
		// 只有课程发布者或习题上传者才有权限修改
		if (myApp.getUserInfo().getUserId() != mCourseInfo.getPublisherId() && mExercise.getUserId() != myApp.getUserInfo().getUserId()) {
			Toast toast = Toast.makeText(ExerciseSettingsActivity.this, "不是您上传的习题，没有修改权限!", Toast.LENGTH_SHORT);
			toast.show();
			return;
		}
        // 选择知识点
		Intent intent = new Intent(ExerciseSettingsActivity.this, KPSelectActivity.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable("course", mCourseInfo);
		// Bundle stores a primitive long[], so the List of Long is copied into one; no attached
		// points give a zero-length array.
		long[] exceptArray = new long[mExercise.getKnowledgePointIdList().size()];
		for (int i = 0; i < mExercise.getKnowledgePointIdList().size(); i ++)
			exceptArray[i] = mExercise.getKnowledgePointIdList().get(i);
		bundle.putLongArray("except", exceptArray);
		intent.putExtras(bundle);
		startActivityForResult(intent, REQUEST_CODE_ADD_KP);
    }

	/**
	 * The four buttons go through the permission-checked helpers. A tap on the content or answer
	 * text opens ExerciseContentActivity with the raw HTML string from mExercise, not the rendered
	 * text.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.btnEdit) {
			editBaseInfo();
		} else if (v.getId() == R.id.btnKP) {
			addKnowledgePoints();
		} else if (v.getId() == R.id.btnAnswer) {
			setAnswer();
		} else if (v.getId() == R.id.btnThink) {
			addThink();
		} else if (v.getId() == R.id.tvContent) {
			Intent intent = new Intent(ExerciseSettingsActivity.this, ExerciseContentActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("content", mExercise.getContent());
			intent.putExtras(bundle);
			startActivity(intent);
		} else if (v.getId() == R.id.tvAnswer) {
			Intent intent = new Intent(ExerciseSettingsActivity.this, ExerciseContentActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("content", mExercise.getAnswer());
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	// 单击解析项
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The explanation grid is the only one with an item listener; the id check guards against
		// other sources.
		if (parent.getId() == mGvThink.getId()) {
			// The position indexes mThinkList directly, which relies on the adapter showing items
			// in list order.
			ThinkInfo think = mThinkList.get(position);
			Intent intent = new Intent(this, ExerciseContentActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("content", think.getContent());
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	// 移除知识点
	public void onKPRemoveClick(int position) {
		// 移除后提交到服务器
		mKpList.remove(position);
		// The removal is shown before the server confirms it. If EditKPAsynTask fails, its
		// onPostExecute rebuilds mKpList from mExercise's saved ids, undoing this step.
		mKpAdapter.notifyDataSetChanged();
        // Joins the remaining ids with semicolons: ids 5, 9 and 12 give "5;9;12". When the last
        // point was removed the loop never runs and an empty string is sent.
        String kpIds = null;
        for (int i = 0; i < mKpList.size(); i ++) {
            long kpId = mKpList.get(i).getId();
            if (kpIds == null) {
            	kpIds = String.valueOf(kpId);
            } else {
            	kpIds += ";" + String.valueOf(kpId);
            }
        }
        if (kpIds == null)
            kpIds = "";
		dialog.show();
		EditKPAsynTask editKPAsynTask = new EditKPAsynTask();
		editKPAsynTask.execute(String.valueOf(mExercise.getId()), kpIds);
	}

	// 删除解析
	public void onThinkRemoveClick(int position) {
		// Unlike knowledge points, the explanation stays in the list until the server confirms;
		// DelThinkAsynTask then removes it by id.
		ThinkInfo think = mThinkList.get(position);
		// 提交删除到服务器
		dialog.show();
		DelThinkAsynTask delThinkAsynTask = new DelThinkAsynTask();
		delThinkAsynTask.execute(think.getId());
	}
	
	/**
	 * Each case acts only on RESULT_OK; a cancelled child screen leaves everything unchanged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
		super.onActivityResult(requestCode, resultCode, returnedIntent);
		
		switch (requestCode) {
		case REQUEST_CODE_ADD_KP:
			if (resultCode == Activity.RESULT_OK) {
				Bundle bundle = returnedIntent.getExtras();
				if (bundle.containsKey("kpIds")) {
					long[] selectedIds = bundle.getLongArray("kpIds");
					// 剔除已存在的并报警告
					if (selectedIds.length > 0) {
						int i;
						String kpIds = null;
						for (int j = 0; j < selectedIds.length; j ++) {
							boolean bExisted = false;
							for (i = 0; i < mKpList.size(); i ++) {
								if (selectedIds[j] == mKpList.get(i).getId()) {
									bExisted = true;
									Toast.makeText(ExerciseSettingsActivity.this, "知识点\"" + mKpList.get(i).getName() +
													"\"已存在", Toast.LENGTH_SHORT).show();
									break;
								}
							}
							if (!bExisted) {
								KnowledgePointInfo kp = MapManager.getInstance().getPointById(selectedIds[j]);
								if (kp != null)
									mKpList.add(kp);
							}
						}
						// The full list is joined, not just the additions, so the server receives
						// the complete set of points.
						for (i = 0; i < mKpList.size(); i ++) {
							KnowledgePointInfo kp = mKpList.get(i);
							if (kpIds == null) {
								kpIds = String.valueOf(kp.getId());
							} else {
								kpIds += ";" + String.valueOf(kp.getId());
							}
						}
				        // mKpList can still be empty here, for instance when every selected id was
				        // unknown to MapManager; an empty string is then sent.
				        if (kpIds == null)
							kpIds = "";
						// The grid shows the new points before the request; a failed save rolls
						// them back from mExercise's id list.
						mKpAdapter.notifyDataSetChanged();
						dialog.show();
	        			EditKPAsynTask editKPAsynTask = new EditKPAsynTask();
	        			editKPAsynTask.execute(String.valueOf(mExercise.getId()), kpIds);
					}
				}
			}
			break;
		case REQUEST_CODE_MODIFY:
			if (resultCode == Activity.RESULT_OK) {
				Bundle bundle = returnedIntent.getExtras();
				ExerciseInfo exercise = null;
				// Both extras are optional, so each is checked on its own.
				if (bundle.containsKey("exercise")) {
					exercise = (ExerciseInfo)bundle.getParcelable("exercise");
				}
				// Stored on mExercise because both branches below, and EditAsynTask.onPostExecute,
				// read the path from there.
				if (bundle.containsKey("imgPath")) {
					// 有新上传的图片，更新本地对象中的图片路径
					mExercise.setImgPath(bundle.getString("imgPath"));
				}
				// With a modified copy, EditAsynTask saves the fields first and then starts the
				// image upload itself; without one, the image upload starts right away.
				if (exercise != null) {
	        		// 如果习题有修改，则提交到服务器保存
	    			dialog.show();
	    			EditAsynTask editAsynTask = new EditAsynTask();
	    			editAsynTask.execute(exercise);
	    		} else {
	    			// 只有上传了新的图片，需要直接上传
	    			dialog.show();
	    	        UploadExerciseImgAsynTask uploadExerciseImgAsynTask = new UploadExerciseImgAsynTask();
	    	        uploadExerciseImgAsynTask.execute(mExercise.getImgPath());
	    		}
			}
			break;
		case REQUEST_CODE_SET_ANSWER:
			if (resultCode == Activity.RESULT_OK) {
				// 上传答案到服务器
				Bundle bundle = returnedIntent.getExtras();
				// Type 0 means the value is a local image path sent as a file part. Any other type
				// is sent as a text part. Both cases use SetAnswerAsynTask, whose first parameter
				// picks the part.
				if (bundle.getInt("type") == 0) {
					String imgPath = bundle.getString("value");
					dialog.show();
					SetAnswerAsynTask setAnswerAsynTask = new SetAnswerAsynTask();
	    			setAnswerAsynTask.execute("image", imgPath);
				} else {
					String text = bundle.getString("value");
					dialog.show();
					SetAnswerAsynTask setAnswerAsynTask = new SetAnswerAsynTask();
	    			setAnswerAsynTask.execute("text", text);
				}
			}
			break;
		case REQUEST_CODE_ADD_THINK:
			if (resultCode == Activity.RESULT_OK) {
				// 上传解析图片到服务器
				Bundle bundle = returnedIntent.getExtras();
				// Only image results start an upload; other types are ignored.
				if (bundle.getInt("type") == 0) {
					String imgPath = bundle.getString("value");
					dialog.show();
					AddThinkAsynTask addThinkAsynTask = new AddThinkAsynTask();
					addThinkAsynTask.execute(imgPath);
				}				
			}
			break;
		}
	}

	// 提交知识点到服务器执行异步操作
	class EditKPAsynTask extends AsyncTask<String, Void, Void> {
		private int errCode = 0;

        @Override
        protected Void doInBackground(String... params) {
        	long exerciseId = Long.valueOf(params[0]);
        	String info = params[1];
        	DefaultHttpClient httpclient = null;
        	try
            {
        		HttpParams parms = new BasicHttpParams();
        		parms.setParameter("charset", HTTP.UTF_8);
        		// Allows 5 seconds to connect and 30 seconds between reads; every task here uses
        		// these values.
        		HttpConnectionParams.setConnectionTimeout(parms, 5000);
            	HttpConnectionParams.setSoTimeout(parms, 30000);
        		httpclient = new DefaultHttpClient(parms);
        		HttpPost httppost = new HttpPost("https://www.coursehub.example/api/column/editExamKnowledge");
    			// The session is carried only by the JSESSIONID cookie from the application
    			// object.
    			httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
    			List<NameValuePair> params1 = new ArrayList<NameValuePair>();
    			JSONObject json = new JSONObject();
    			json.put("examid", exerciseId);
    			json.put("knowledges", info);
    			// The body is form-encoded with one field whose value is a JSON string, for
    			// example {"examid":42,"knowledges":"4;7;9"}.
    			params1.add(new BasicNameValuePair("editExamKnowledge", json.toString()));
    			httppost.setEntity(new UrlEncodedFormEntity(params1, HTTP.UTF_8));
    		   	HttpResponse response = httpclient.execute(httppost);
    		   	if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String strResult = EntityUtils.toString(response.getEntity()).trim();
            		JSONObject jsonObj = new JSONObject(strResult);
            		errCode = jsonObj.getInt("err");
    		   	} else {
    		   		errCode = 101;
    		   	}
    		} catch (IOException e) {
    			errCode = 103;
    		} catch (JSONException e) {
    			errCode = 102;
    		} finally {
    			// Each request builds its own client, and shutting its connection manager down
    			// releases the connection on every path.
    			if (httpclient != null)
    				httpclient.getConnectionManager().shutdown();
    		}
            return null;
        }

        protected void onPostExecute(Void result) {
        	dialog.dismiss();
            if (errCode == 0) {
            	mChanged = true;
            	// 更新对象中的知识点ID列表
            	mExercise.getKnowledgePointIdList().clear();
            	for (int i = 0; i < mKpList.size(); i ++) {
            		mExercise.addKnowledgePointId(mKpList.get(i).getId());
            	}
				Toast.makeText(ExerciseSettingsActivity.this, "修改知识点标签成功!", Toast.LENGTH_SHORT).show();
            } else {
            	// 恢复为已保存的知识点列表
            	mKpList.clear();
            	// Rebuilds the grid from the saved ids, discarding the local additions or removals
            	// that were just rejected.
            	for (int i = 0; i < mExercise.getKnowledgePointIdList().size(); i ++) {
            		KnowledgePointInfo kp = MapManager.getInstance().getPointById(mExercise.getKnowledgePointIdList().get(i));
            		if (kp != null)
            			mKpList.add(kp);
            	}
            	mKpAdapter.notifyDataSetChanged();
            	Toast.makeText(ExerciseSettingsActivity.this, "很抱歉，修改知识点标签失败!", Toast.LENGTH_SHORT).show();
            }
        }
	}

	// 提交习题内容到服务器执行异步操作
	class EditAsynTask extends AsyncTask<ExerciseInfo, Void, ExerciseInfo> {
		private int errCode = 0;

        @Override
        protected ExerciseInfo doInBackground(ExerciseInfo... params) {
        	// The modified copy returned by ExerciseModifyActivity, not mExercise itself.
        	ExerciseInfo exercise = params[0];
        	DefaultHttpClient httpclient = null;
        	try {
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", HTTP.UTF_8);
				HttpConnectionParams.setConnectionTimeout(parms, 5000);
            	HttpConnectionParams.setSoTimeout(parms, 30000);
				httpclient = new DefaultHttpClient(parms);
	    		HttpPost httppost = new HttpPost("https://www.coursehub.example/api/column/editExam");
	    		httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
	    		List<NameValuePair> params1 = new ArrayList<NameValuePair>();
				JSONObject json = new JSONObject();
				json.put("examid", exercise.getId());
				json.put("paperid", exercise.getPaperId());
				json.put("qnum1", exercise.getQNum1());
				json.put("qnum2", exercise.getQNum2());
				json.put("type", exercise.getType());
				// Content is sent as it stands; a new image, if any, is uploaded separately
				// afterwards.
				json.put("content", exercise.getContent());
				params1.add(new BasicNameValuePair("editExam", json.toString()));
				httppost.setEntity(new UrlEncodedFormEntity(params1, HTTP.UTF_8));
			   	HttpResponse response = httpclient.execute(httppost);
			   	if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String strResult = EntityUtils.toString(response.getEntity()).trim();
            		JSONObject jsonObj = new JSONObject(strResult);
            		errCode = jsonObj.getInt("err");
            		if (errCode == 0)
            			return exercise;
			   	} else {
			   		errCode = 101;
			   	}
    		} catch (IOException e) {
    			errCode = 103;
    		} catch (JSONException e) {
    			errCode = 102;
    		} finally {
    			if (httpclient != null) {
    				httpclient.getConnectionManager().shutdown();
    			}
    		}
            return null;
        }

        protected void onPostExecute(ExerciseInfo result) {
        	dialog.dismiss();
        	// Only qnum1, qnum2 and type are copied back into mExercise. The displayed content
        	// changes only through the reply of UploadExerciseImgAsynTask.
        	if (result != null) {
        		mChanged = true;
        		// 更新题号和题型显示
        		mExercise.setQNum1(result.getQNum1());
        		mExercise.setQNum2(result.getQNum2());
        		mExercise.setType(result.getType());
    			String sNumber = "第" + String.valueOf(mExercise.getQNum1()) + "大题";
        		if (mExercise.getQNum2() != 0) {
        			sNumber += " 第" + String.valueOf(mExercise.getQNum2()) + "小题";
        		}
        		mTvQNum.setText(sNumber);
        		String sType = "主观题";
        		switch (mExercise.getType()) {
        		case 1:
        			sType = "单选题";
        			break;
        		case 2:
        			sType = "判断题";
        			break;
        		case 3:
        			sType = "多选题";
        			break;
        	    default:
        	    	break;
        		}
        		mTvType.setText(sType);
        		
        		// Chains the pending image upload. The dialog is shown again because it was
        		// dismissed at the top of this method.
        		if (mExercise.getImgPath() != null) {
        			// 有新上传的图片
        			dialog.show();
        	        UploadExerciseImgAsynTask uploadExerciseImgAsynTask = new UploadExerciseImgAsynTask();
        	        uploadExerciseImgAsynTask.execute(mExercise.getImgPath());
        		}
        	} else {
            	Toast.makeText(ExerciseSettingsActivity.this, "很抱歉，修改习题信息失败!", Toast.LENGTH_SHORT).show();
        		// The image upload runs whether the field save succeeded or failed.
        		if (mExercise.getImgPath() != null) {
        			// 有新上传的图片
        			dialog.show();
        	        UploadExerciseImgAsynTask uploadExerciseImgAsynTask = new UploadExerciseImgAsynTask();
        	        uploadExerciseImgAsynTask.execute(mExercise.getImgPath());
        		}
        	}
        }
	}
		
	/**
	 * Sends a multipart body with the exercise id and the image as "cbfile". On err 0 the server's
	 * "content" string is returned as the exercise's new HTML; on any failure it returns null.
	 */
	class UploadExerciseImgAsynTask extends AsyncTask<String, Void, String> { 
		private int errCode = 0;
        
        @Override
        protected String doInBackground(String... params) {
        	String imgPath = params[0];
        	DefaultHttpClient httpclient = null;
        	try {
        		HttpParams parms = new BasicHttpParams();  
        		parms.setParameter("charset", HTTP.UTF_8);  
				HttpConnectionParams.setConnectionTimeout(parms, 5000);  
				HttpConnectionParams.setSoTimeout(parms, 30000);
        		httpclient = new DefaultHttpClient(parms);
        		HttpPost httppost = new HttpPost("https://www.coursehub.example/api/column/uploadExamImg");
	    		httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
	    		MultipartEntity reqEntity = new MultipartEntity();
        		StringBody examId = new StringBody(String.valueOf(mExercise.getId()), Charset.forName(HTTP.UTF_8));  
        		reqEntity.addPart("examid", examId);
	    		FileBody cbfile = new FileBody(new File(imgPath));
	    		reqEntity.addPart("cbfile",cbfile);
	        	httppost.setEntity(reqEntity);
    		   	HttpResponse response = httpclient.execute(httppost);
		        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String strResult = EntityUtils.toString(response.getEntity()).trim();
					JSONObject jsonObj = new JSONObject(strResult);
	            	errCode = jsonObj.getInt("err");
	            	if (errCode == 0) {
	            		return jsonObj.getString("content");
	            	}
		   		} else {
		   			errCode = 101;
		   		}
			} catch (IOException e) {
				errCode = 103;
			} catch (JSONException e) {
				errCode = 102;
			} finally {
				if (httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}
            return null;
        }
        
        protected void onPostExecute(String result) {
        	dialog.dismiss();
        	if (result != null) {
        		mChanged = true;
        		// Clearing the path marks the upload as done, so a later EditAsynTask finds no
        		// pending image.
        		mExercise.setImgPath(null);
        		mExercise.setContent(result);
        		// Re-renders the server's content through the same 257 route used at start-up.
        		showContent(result, 257);
	        } else {
	        	Toast.makeText(ExerciseSettingsActivity.this, "很抱歉，上传习题图片失败!", Toast.LENGTH_SHORT).show();
	        }
        }
	}
	
	/**
	 * Takes a mode string and a value. "image" sends the value as a file path in "cbfile", and any
	 * other mode sends it in a "text" part. On success the server's "answer" string is returned.
	 */
	class SetAnswerAsynTask extends AsyncTask<String, Void, String> { 
		private int errCode = 0;
        
        @Override
        protected String doInBackground(String... params) {
        	String sType = params[0];
        	String sValue = params[1];
        	DefaultHttpClient httpclient = null;
        	try {
        		HttpParams parms = new BasicHttpParams();  
        		parms.setParameter("charset", HTTP.UTF_8);  
				HttpConnectionParams.setConnectionTimeout(parms, 5000);  
				HttpConnectionParams.setSoTimeout(parms, 30000);
        		httpclient = new DefaultHttpClient(parms);
        		HttpPost httppost = new HttpPost("https://www.coursehub.example/api/column/uploadAnswerImg");
	    		httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
	    		MultipartEntity reqEntity = new MultipartEntity();
        		StringBody examId = new StringBody(String.valueOf(mExercise.getId()), Charset.forName(HTTP.UTF_8));  
        		reqEntity.addPart("examid", examId);
        		// The comparison is exact, so any other mode string, including "text", takes the
        		// text branch.
        		if (sType.equals("image")) {
    	    		FileBody cbfile = new FileBody(new File(sValue));
    	    		reqEntity.addPart("cbfile", cbfile);
        		} else {
            		StringBody text = new StringBody(String.valueOf(sValue), Charset.forName(HTTP.UTF_8));  
            		reqEntity.addPart("text", text);
        		}
	        	httppost.setEntity(reqEntity);
    		   	HttpResponse response = httpclient.execute(httppost);
		        int code = response.getStatusLine().getStatusCode();
		        if (code == HttpStatus.SC_OK) {
					String strResult = EntityUtils.toString(response.getEntity()).trim();
					JSONObject jsonObj = new JSONObject(strResult);
	            	errCode = jsonObj.getInt("err");
	            	if (errCode == 0) {
	            		// The server's stored answer replaces the local one, so the view shows
	            		// what was saved and not what was typed.
	            		return jsonObj.getString("answer");
	            	}
		   		} else {
		   			errCode = 101;
		   		}
			} catch (IOException e) {
				errCode = 103;
			} catch (JSONException e) {
				errCode = 102;
			} finally {
				if (httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}
            return null;
        }
        
        protected void onPostExecute(String result) {
        	dialog.dismiss();
        	if (result != null) {
        		mChanged = true;
        		// The answer is updated only after a successful reply; a failure keeps the earlier
        		// answer and its rendering.
        		mExercise.setAnswer(result);
        		showContent(result, 258);
	        } else {
	        	Toast.makeText(ExerciseSettingsActivity.this, "很抱歉，上传答案图片失败!", Toast.LENGTH_SHORT).show();
	        }
        }
	}

	/**
	 * Posts the exercise id and returns the raw body on HTTP 200; parsing is left to
	 * onPostExecute. Every exception, JSON ones included, is reported as 103 here.
	 */
	class GetThinksAsynTask extends AsyncTask<Void, Void, String> {
		private int errCode = 0;

        @Override
        protected String doInBackground(Void... params) {
    	   	DefaultHttpClient httpclient = null;
    	   	try {
    	   		HttpParams parms = new BasicHttpParams();
    	   		parms.setParameter("charset", HTTP.UTF_8);
    	   		HttpConnectionParams.setConnectionTimeout(parms, 5000);
                HttpConnectionParams.setSoTimeout(parms, 30000);
    	   		httpclient = new DefaultHttpClient(parms);
    	   		HttpPost httppost = new HttpPost("https://www.coursehub.example/api/column/thinks");
    			httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
    			List<NameValuePair> params1 = new ArrayList<NameValuePair>();
    			JSONObject json = new JSONObject();
    			json.put("examid", mExercise.getId());
    			params1.add(new BasicNameValuePair("thinks", json.toString()));
    			httppost.setEntity(new UrlEncodedFormEntity(params1, HTTP.UTF_8));
    		   	HttpResponse response = httpclient.execute(httppost);
    		   	if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
	    		   	String strResult = EntityUtils.toString(response.getEntity()).trim();
	    		   	return strResult;
    		   	} else {
    		   		errCode = 101;
    		   	}
    		} catch (Exception e) {
    			errCode = 103;
    		} finally {
    			if (httpclient != null) {
    				httpclient.getConnectionManager().shutdown();
    			}
    		}
    	   	return null;
        }

        /**
         * Runs on the UI thread. Parsing happens inside the try so a malformed body becomes error
         * 102, and any non-zero code ends in one failure toast.
         */
        protected void onPostExecute(String result) {
        	dialog.dismiss();
        	if (result != null) {
        		try {
        			// 处理获得的数据
        			processThinksData(result);
        			mThinkAdapter.notifyDataSetChanged();
    			} catch (Exception e) {			
    				errCode = 102;
    			}
        	}
            if (errCode != 0) {
            	Toast.makeText(ExerciseSettingsActivity.this, "很抱歉，获得习题解析列表失败!", Toast.LENGTH_SHORT).show();
            }
        }
	}

	/**
	 * Expects a JSON array of objects, each with a long "thinkid" and a string "content";
	 * [{"thinkid":3,"content":"..."}] gives one item. An empty array leaves the list empty.
	 */
	private void processThinksData(String strResult) throws JSONException {
		mThinkList.clear();
		JSONArray array = new JSONArray(strResult);
		for (int i = 0; i < array.length(); i ++) {
			JSONObject obj = array.getJSONObject(i);
			ThinkInfo item = new ThinkInfo();
			item.setId(obj.getLong("thinkid"));
			item.setContent(obj.getString("content"));
			mThinkList.add(item);
		}
	}

	/**
	 * Uploads one explanation image for the exercise and builds a ThinkInfo from the server's
	 * reply; null means any failure.
	 */
	class AddThinkAsynTask extends AsyncTask<String, Void, ThinkInfo> { 
		private int errCode = 0;

		@Override
		protected ThinkInfo doInBackground(String... params) {
			String imgPath = params[0];
    	   	DefaultHttpClient httpclient = null;
    	   	try {
    	   		HttpParams parms = new BasicHttpParams();  
    	   		parms.setParameter("charset", HTTP.UTF_8);  
				HttpConnectionParams.setConnectionTimeout(parms, 5000);  
				HttpConnectionParams.setSoTimeout(parms, 30000);
    	   		httpclient = new DefaultHttpClient(parms);
    	   		HttpPost httppost = new HttpPost("https://www.coursehub.example/api/column/uploadThinkImg");
    	   		httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
	    		MultipartEntity reqEntity = new MultipartEntity();
        		StringBody examId = new StringBody(String.valueOf(mExercise.getId()), Charset.forName(HTTP.UTF_8));
        		// A thinkid of "0" goes with the new image, and the server answers with the real
        		// "thinkid" and "content" used for the new list item.
        		StringBody thinkId = new StringBody("0", Charset.forName(HTTP.UTF_8));
        		reqEntity.addPart("examid", examId);
        		reqEntity.addPart("thinkid", thinkId);
	    		FileBody cbfile = new FileBody(new File(imgPath));
	    		reqEntity.addPart("cbfile", cbfile);
	    		
	        	httppost.setEntity(reqEntity);
    		   	HttpResponse response = httpclient.execute(httppost);
		        int code = response.getStatusLine().getStatusCode();
		        if (code == HttpStatus.SC_OK) {
					String strResult = EntityUtils.toString(response.getEntity()).trim();
					JSONObject jsonObj = new JSONObject(strResult);
	            	errCode = jsonObj.getInt("err");
	            	if (errCode == 0) {
	            		ThinkInfo info = new ThinkInfo();
	        			info.setId(jsonObj.getLong("thinkid"));
	        			info.setContent(jsonObj.getString("content"));
	        			return info;
	            	}
		   		} else {
		   			errCode = 101;
		   		}
			} catch (IOException e) {
				errCode = 103;
			} catch (JSONException e) {
				errCode = 102;
			} finally {
				if (httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}
            return null;
        }
        
        protected void onPostExecute(ThinkInfo result) {
        	dialog.dismiss();
        	if (result != null) {
        		// Appended at the end without reloading the list, so its order follows the order
        		// of additions in this session.
        		mThinkList.add(result);
        		mThinkAdapter.notifyDataSetChanged();
            	Toast.makeText(ExerciseSettingsActivity.this, "添加习题解析成功!", Toast.LENGTH_SHORT).show();
	        } else {
	        	Toast.makeText(ExerciseSettingsActivity.this, "很抱歉，添加习题解析失败!", Toast.LENGTH_SHORT).show();
	        }
        }
	}

	/**
	 * Keeps thinkId in a field so onPostExecute can find the item by id rather than by position,
	 * since the list may change while the request runs.
	 */
	class DelThinkAsynTask extends AsyncTask<Long, Void, Void> {
		private long thinkId;
		private int errCode = 0;

        @Override
        protected Void doInBackground(Long... params) {
			thinkId = params[0];
			DefaultHttpClient httpclient = null;
			try {
    	   		HttpParams parms = new BasicHttpParams();
    	   		parms.setParameter("charset", HTTP.UTF_8);
    	   		HttpConnectionParams.setConnectionTimeout(parms, 5000);
                HttpConnectionParams.setSoTimeout(parms, 30000);
    	   		httpclient = new DefaultHttpClient(parms);
    	   		HttpPost httppost = new HttpPost("https://www.coursehub.example/api/column/delThink");
    			httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
    			List<NameValuePair> params1 = new ArrayList<NameValuePair>();
    			JSONObject json = new JSONObject();
    			json.put("thinkid", thinkId);
    			params1.add(new BasicNameValuePair("delThink", json.toString()));
    			httppost.setEntity(new UrlEncodedFormEntity(params1, HTTP.UTF_8));
    		   	HttpResponse response = httpclient.execute(httppost);
    		   	if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
    		   		String strResult = EntityUtils.toString(response.getEntity()).trim();
            		// The inner catch turns an unreadable reply into 102 before the outer
            		// catch-all, which would report 103.
            		try {
                		errCode = new JSONObject(strResult).getInt("err");
                	} catch (Exception e) {
                		errCode = 102;
                	}
    		   	} else {
    		   		errCode = 101;
    		   	}
    		} catch (Exception e) {
    			errCode = 103;
    		} finally {
    			if (httpclient != null) {
    				httpclient.getConnectionManager().shutdown();
    			}
    		}
            return null;
        }

        protected void onPostExecute(Void result) {
        	dialog.dismiss();
        	if (errCode == 0) {
        		for (int i = 0; i < mThinkList.size(); i ++) {
        			// Removes the first item with that id. If none matches, nothing is removed,
        			// but the adapter is still notified.
        			if (thinkId == mThinkList.get(i).getId()) {
        				mThinkList.remove(i);
        				break;
        			}
        		}
        		mThinkAdapter.notifyDataSetChanged();
	        } else {
               	Toast.makeText(ExerciseSettingsActivity.this, "很抱歉，删除习题解析页失败!", Toast.LENGTH_SHORT).show();
	        }
        }
	}

	/**
	 * Assigned in initView, before any showContent thread can send to it.
	 */
	private ExerciseSettingsActivity.MyHandler myHandler;
	/**
	 * Static with a WeakReference, so queued messages don't keep the activity alive. Built on the
	 * UI thread in initView and bound to that thread's looper, so text set from showContent's
	 * workers is applied on the UI thread.
	 */
	private static class MyHandler extends Handler {
		WeakReference<ExerciseSettingsActivity> mActivity;
		public MyHandler(ExerciseSettingsActivity activity) {
			mActivity = new WeakReference<ExerciseSettingsActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ExerciseSettingsActivity theActivity = mActivity.get();
			// Code 257 fills the content view and 258 the answer view; any other code is passed on
			// unchanged.
			if (msg.what == 257) {
				// 习题内容
				theActivity.mTvContent.setText((CharSequence)msg.obj);
			}
			if (msg.what == 258) {
				// 习题答案
				theActivity.mTvAnswer.setText((CharSequence)msg.obj);
			}
		    super.handleMessage(msg);
		}		
	}
}
