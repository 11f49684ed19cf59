/*
 * Walks the user through a five-page wizard inside one activity to create a free group: group
 * name, a catalog picked from a two-level list, up to four keywords, a description, and the user's
 * personal details. All pages are inflated once in onCreate and swapped in and out of a single
 * container, while selectedViewIndex records the page on screen so the toolbar Up button can step
 * back one page. Listeners for pages two to five are wired the first time each page is shown, so
 * revisiting a page keeps its typed text. On completion, changed personal details are posted first
 * by UpdateUserInfoAsynTask, which then starts CreateFreeGroupAsynTask; unchanged details go
 * straight to the group request, which reads the values gathered on the earlier pages.
 */
package com.qualazo.iteacherphone.group;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.adapter.CatalogExpandableListAdapter;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.manager.CatalogManager;
import com.qualazo.iteacherphone.manager.GroupEventManager;
import com.qualazo.iteacherphone.model.bean.CatalogInfo;
import com.qualazo.iteacherphone.model.bean.GroupInfo;
import com.qualazo.iteacherphone.model.bean.UserInfo;
import com.qualazo.iteacherphone.utils.FormatUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ends with RESULT_OK after the group is created, or with RESULT_CANCELED when Up is pressed on
 * the first page.
 */
public class CreateGroupActivity extends AppCompatActivity {
	private BaseApplication myApp;
	private Toolbar toolbar;
	private ProgressDialog dialog;
	/**
	 * The five wizard pages are inflated without a parent, so each one can be attached to and
	 * detached from mViewGroup repeatedly.
	 */
	private View layout1;
	private View layout2;
	private View layout3;
	private View layout4;
	private View layout5;
	private ExpandableListView mExpandableListView;
	private CatalogExpandableListAdapter mAdapter;
	/**
	 * Maps each top-level catalog code to that catalog's own child list; the expandable list
	 * adapter receives it together with mParentList.
	 */
	private Map<String, List<CatalogInfo>> childMap;
	private List<CatalogInfo> mParentList;
	private ViewGroup mViewGroup;
	private TextView mTvCatalog;

	/**
	 * One flag per page; find2 to find5 set them after wiring a page, so listeners are attached
	 * once and field contents survive back-and-forth navigation.
	 */
	boolean view2Loaded = false;
	boolean view3Loaded = false;
	boolean view4Loaded = false;
	boolean view5Loaded = false;

	/**
	 * Holds 1 to 5 and is written only by the setView methods; onOptionsItemSelected reads it to
	 * choose the previous page.
	 */
	private int selectedViewIndex = 1;
	private String mGroupName;
	private String mDescr;
	private String mSelectedCatalogCode = "000000"; // "000000"=未选择
	/**
	 * Rebuilt from the keyword slots each time Next is pressed on page 3, so it always reflects
	 * the slots as they stood when the user last left that page.
	 */
	private List<String> mKeyList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_group);

		myApp = (BaseApplication)getApplication();

		toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("新建群");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(true);

		mKeyList = new ArrayList<String>();

		// A single progress dialog is shared by both tasks: it is shown before a task starts and
		// dismissed in onPostExecute and in onDestroy.
		dialog = new ProgressDialog(this);
		dialog.setIndeterminate(true);

		// Must run before the first call to find2, because the adapter built there takes
		// mParentList and childMap.
		initCatalogList();
		
		mViewGroup = findViewById(R.id.viewGroup);
		LayoutInflater inflater = LayoutInflater.from(this);
		layout1 = inflater.inflate(R.layout.view_create_group_x1, null);
		layout2 = inflater.inflate(R.layout.view_create_group_x2, null);
		layout3 = inflater.inflate(R.layout.view_create_group_x3, null);
		layout4 = inflater.inflate(R.layout.view_create_group_x4, null);
		layout5 = inflater.inflate(R.layout.view_create_group_x5, null);

		// Needs mViewGroup and layout1, both assigned just above.
		setView1();
		
		// Page 1 is wired here directly rather than through a find method, because it is shown
		// first and is never rebuilt.
		final EditText etGroupName = layout1.findViewById(R.id.etGroupName);
		Button btnNext = layout1.findViewById(R.id.btnNext);
		
		etGroupName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Done action submits the name. Returning true below consumes every
				// editor action, including the ones ignored here.
				switch (actionId){
				case EditorInfo.IME_ACTION_DONE:
					InputMethodManager imm = (InputMethodManager) CreateGroupActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) { 
						imm.hideSoftInputFromWindow(v.getWindowToken(),0); 
					}
					
					String groupName = etGroupName.getText().toString();
					
					// The check runs on the raw text, so only a zero-length name is rejected and
					// the user stays on page 1.
					if (!groupName.isEmpty()) {
						mGroupName = groupName;
						setView2();
					} else {
						Toast.makeText(CreateGroupActivity.this, "群名不能为空", Toast.LENGTH_LONG).show();
					}
					break;
					
				default:
					break;
				}
				return true;
			}
		});
		
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String groupName = etGroupName.getText().toString();
				if (!groupName.isEmpty()) {
					mGroupName = groupName;
					setView2();
				} else {
					Toast.makeText(CreateGroupActivity.this, "群名不能为空", Toast.LENGTH_LONG).show();
				}				
			}
		});
	}
	
	/**
	 * getCatalog(null) supplies the root catalog, whose children become the group rows; each row's
	 * code is then keyed to its own children in childMap.
	 */
	private void initCatalogList() {
		//准备	2级 List数据
		childMap = new HashMap<String, List<CatalogInfo>>();
		CatalogInfo catalog = CatalogManager.getInstance(this).getCatalog(null);
		mParentList = catalog.getChildren();
		for(int i=0; i < mParentList.size(); i++){
			CatalogInfo parent = mParentList.get(i);
			List<CatalogInfo> child = parent.getChildren();
			String key = parent.getCode();
			childMap.put(key, child);
		}
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu items are inflated, so the toolbar shows only the Up button.
        super.onCreateOptionsMenu(menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Up moves back one page, mirroring the Prev buttons; the activity is cancelled only from
		// page 1.
		case android.R.id.home:
			if (selectedViewIndex == 1) {
				setResult(RESULT_CANCELED);
			    this.finish();
			} else if (selectedViewIndex == 2) {
				setView1();
			} else if (selectedViewIndex == 3) {
				setView2();
			} else if (selectedViewIndex == 4) {
				setView3();
			} else if (selectedViewIndex == 5) {
				setView4();				
			}
			break;
				
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onDestroy() {
		// Dismissing here keeps the progress dialog from staying attached to a window that is
		// being destroyed while a task is still running.
		dialog.dismiss();
		super.onDestroy();
	}
	
	private void setView1() {
		selectedViewIndex = 1;
		// The current page is detached first, because a view that still has a parent cannot be
		// added to another container; this also lets the same layout be added again later.
		mViewGroup.removeAllViews();
		mViewGroup.addView(layout1);
	}
	
	private void setView2() {
		selectedViewIndex = 2;
		mViewGroup.removeAllViews();
		mViewGroup.addView(layout2);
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

	private void setView5() {
		selectedViewIndex = 5;
		mViewGroup.removeAllViews();
		mViewGroup.addView(layout5);
		find5();
	}

	/**
	 * Stores the picked catalog's code and shows its name. It relies on mTvCatalog, which is
	 * assigned only in find2, so it may be called only after page 2 has been shown once.
	 */
	public void setSelectedCatalogCode(CatalogInfo catalog) {
		mTvCatalog.setText(catalog.getName());
		mTvCatalog.setVisibility(View.VISIBLE);
		mSelectedCatalogCode = catalog.getCode();
	}
	
	private void find2() {
		if (!view2Loaded) {
			Button btnPrev = layout2.findViewById(R.id.btnPrev);
			Button btnNext = layout2.findViewById(R.id.btnNext);
			mExpandableListView = layout2.findViewById(R.id.expandableListView1);
			// The adapter is given this activity together with the catalog tree built in
			// initCatalogList.
			mAdapter = new CatalogExpandableListAdapter(this, mParentList, childMap);
			mExpandableListView.setAdapter(mAdapter);
			mTvCatalog = layout2.findViewById(R.id.tvCatalog);

			btnPrev.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setView1();
				}
			});
			
			btnNext.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Next stays blocked while the code still has its initial value, that is,
					// until setSelectedCatalogCode has run at least once.
					if (mSelectedCatalogCode.equals("000000")) {
						Toast.makeText(CreateGroupActivity.this, "请选择您的群类别后再进行下一步" , Toast.LENGTH_LONG).show();					
					} else {
						setView3();
					}
				}
			});

			view2Loaded = true;
		}
	}
	
	/**
	 * Page 3 has four fixed keyword slots. A slot counts as free while its text equals the
	 * placeholder 空, and that same test decides both where new keywords go and which slots are
	 * collected on Next.
	 */
	private void find3() {
		if (!view3Loaded) {
			Button btnPrev = layout3.findViewById(R.id.btnPrev);
			Button btnNext = layout3.findViewById(R.id.btnNext);
			final View llKey1 = layout3.findViewById(R.id.llKey1);
			final View llKey2 = layout3.findViewById(R.id.llKey2);
			final View llKey3 = layout3.findViewById(R.id.llKey3);
			final View llKey4 = layout3.findViewById(R.id.llKey4);
			final TextView tvKey1 = layout3.findViewById(R.id.tvKey1);
			final TextView tvKey2 = layout3.findViewById(R.id.tvKey2);
			final TextView tvKey3 = layout3.findViewById(R.id.tvKey3);
			final TextView tvKey4 = layout3.findViewById(R.id.tvKey4);
			final ImageView ivRemove1 = layout3.findViewById(R.id.ivRemove1);
			final ImageView ivRemove2 = layout3.findViewById(R.id.ivRemove2);
			final ImageView ivRemove3 = layout3.findViewById(R.id.ivRemove3);
			final ImageView ivRemove4 = layout3.findViewById(R.id.ivRemove4);
			final EditText etKeyString = layout3.findViewById(R.id.etKeyString);
			ImageView ivAddKeyString = layout3.findViewById(R.id.ivAddKeyString);
			
			ivAddKeyString.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					etKeyString.getText().toString();
					// The text is checked once raw and again after trimming, so input made only of
					// spaces adds nothing and stays in the field.
					if (etKeyString.getText().length() >= 1) {
						String sKey = etKeyString.getText().toString();
						sKey = sKey.trim();
						if (sKey.length() < 1) return;
						// A keyword goes into the first free slot in order 1 to 4. For example,
						// with slot 2 removed while slots 1, 3 and 4 are filled, the next keyword
						// lands in slot 2.
						if (tvKey1.getText().toString().equals("空")) {
							tvKey1.setText(sKey);
							ivRemove1.setVisibility(View.VISIBLE);
							// A fixed highlight color marks the slot as used; the remove handlers
							// restore light_gray.
							llKey1.setBackgroundColor(0xFFFFFF00);
						} else if (tvKey2.getText().toString().equals("空")) {
							tvKey2.setText(sKey);
							ivRemove2.setVisibility(View.VISIBLE);
							llKey2.setBackgroundColor(0xFFFFFF00);
						} else if (tvKey3.getText().toString().equals("空")) {
							tvKey3.setText(sKey);
							ivRemove3.setVisibility(View.VISIBLE);
							llKey3.setBackgroundColor(0xFFFFFF00);
						} else if (tvKey4.getText().toString().equals("空")) {
							tvKey4.setText(sKey);
							ivRemove4.setVisibility(View.VISIBLE);
							llKey4.setBackgroundColor(0xFFFFFF00);
						} else {
							// When all four slots are full, the method returns before clearing the
							// input, so the typed text is kept.
							Toast.makeText(CreateGroupActivity.this, "关键字不能超过4个" , Toast.LENGTH_LONG).show();
							return;
						}
						
						// The input is cleared only after the keyword has been placed.
						etKeyString.setText("");
					}
				}
			});
			
			// Removing a keyword writes the placeholder back into the slot, which makes the slot
			// free again for the add handler and skipped by Next.
			ivRemove1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tvKey1.setText("空");
					ivRemove1.setVisibility(View.INVISIBLE);
					llKey1.setBackgroundColor(getResources().getColor(R.color.light_gray));
				}
			});
			
			ivRemove2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tvKey2.setText("空");
					ivRemove2.setVisibility(View.INVISIBLE);
					llKey2.setBackgroundColor(getResources().getColor(R.color.light_gray));
				}
			});
			
			ivRemove3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tvKey3.setText("空");
					ivRemove3.setVisibility(View.INVISIBLE);
					llKey3.setBackgroundColor(getResources().getColor(R.color.light_gray));
				}
			});
			
			ivRemove4.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tvKey4.setText("空");
					ivRemove4.setVisibility(View.INVISIBLE);
					llKey4.setBackgroundColor(getResources().getColor(R.color.light_gray));
				}
			});
			
	
			
			btnPrev.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setView2();
				}
			});
			
			btnNext.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The list is cleared first and then filled in slot order with the
					// non-placeholder texts. With only slots 1 and 3 filled, mKeyList becomes
					// [key1, key3].
					mKeyList.clear();
					String sKey1 = tvKey1.getText().toString();
					if (!tvKey1.getText().toString().equals("空")) {
						mKeyList.add(sKey1);
					}
					String sKey2 = tvKey2.getText().toString();
					if (!tvKey2.getText().toString().equals("空")) {
						mKeyList.add(sKey2);
					}
					String sKey3 = tvKey3.getText().toString();
					if (!tvKey3.getText().toString().equals("空")) {
						mKeyList.add(sKey3);
					}
					String sKey4 = tvKey4.getText().toString();
					if (!tvKey4.getText().toString().equals("空")) {
						mKeyList.add(sKey4);
					}
					setView4();
				}
			});
	
			view3Loaded = true;
		}
	}

	/**
	 * Page 4 has no validation: the trimmed description may be empty and is still sent as the info
	 * field.
	 */
	private void find4() {
		if (!view4Loaded) {
			Button btnPrev = layout4.findViewById(R.id.btnPrev);
			Button btnNext = layout4.findViewById(R.id.btnNext);
			final EditText etDescr = layout4.findViewById(R.id.etDescr);
			
			btnPrev.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setView3();
				}
			});
			
			btnNext.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mDescr = etDescr.getText().toString().trim();
					setView5();
				}
			});
	
			view4Loaded = true;
		}
	}

	/**
	 * Page 5 is prefilled from the application's current UserInfo only on its first display, so
	 * edits survive a trip back to earlier pages.
	 */
	private void find5() {
		if (!view5Loaded) {
			Button btnPrev = layout5.findViewById(R.id.btnPrev);
			Button btnComplete = layout5.findViewById(R.id.btnComplete);
			final EditText etRealname = layout5.findViewById(R.id.etRealname);
			final EditText etMobile = layout5.findViewById(R.id.etMobile);
			final EditText etEmail = layout5.findViewById(R.id.etEmail);
			final TextView tvBirthday = layout5.findViewById(R.id.tvBirthday);
			Button btnModifyBirth = layout5.findViewById(R.id.btnModifyBirth);
			final RadioButton radioMale = layout5.findViewById(R.id.radioMale);
			final RadioButton radioFemale = layout5.findViewById(R.id.radioFemale);

			etRealname.setText(myApp.getUserInfo().getRealname());
			etMobile.setText(myApp.getUserInfo().getMobile());
			etEmail.setText(myApp.getUserInfo().getEmail());

			int sex = myApp.getUserInfo().getSex();
			// Sex 0 selects male and any other value selects female; the same encoding is rebuilt
			// when Complete is pressed.
			if (sex == 0) {
				radioMale.setChecked(true);
			}else{
				radioFemale.setChecked(true);
			}
			tvBirthday.setText(myApp.getUserInfo().getBirthday());
			
			btnModifyBirth.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					View dv = LayoutInflater.from(CreateGroupActivity.this).inflate(R.layout.dialog_birthday_reset, null);
					final DatePicker dpBirthday = dv.findViewById(R.id.datePicker1);
					// The label must read yyyy-MM-dd. When parsing yields null, the picker keeps
					// its own default date.
					Date dt = FormatUtils.stringToDate(tvBirthday.getText().toString(),"yyyy-MM-dd");
					if(dt != null){
						int year = dt.getYear();
						int month = dt.getMonth();
						int day = dt.getDate();
						// Date.getYear counts years from 1900 and months start at 0, the same as
						// in DatePicker. For example, 1990-03-05 gives 90, 2 and 5, which becomes
						// updateDate(1990, 2, 5).
						dpBirthday.updateDate((year+1900), month, day);
					}
					new AlertDialog.Builder(CreateGroupActivity.this)
						.setTitle("请输入新的出生日期")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setView(dv)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								int year = dpBirthday.getYear();
								int month = dpBirthday.getMonth();
								int day = dpBirthday.getDayOfMonth();
								// Builds yyyy-MM-dd with zero padding, adding 1 to the picker's
								// 0-based month. For example, year 2001, month index 8 and day 7
								// become 2001-09-07.
								String birthday = String.valueOf(year);
								if ((month + 1) < 10) {
									birthday += "-0" + String.valueOf(month + 1);
								} else {
									birthday += "-" + String.valueOf(month + 1);
								}
								if (day < 10) {
									birthday += "-0" + String.valueOf(day);
								} else {
									birthday += "-" + String.valueOf(day);
								}
								
								tvBirthday.setText(birthday);
							}
						 })
						.setNegativeButton("取消", null).show();
				}
			});

			btnPrev.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setView4();
				}
			});
			
			btnComplete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String realname = etRealname.getText().toString();
					// The fields are checked in the order name, mobile, email, birthday. The first
					// empty one shows a toast, and nothing is sent.
					if(realname != null && !realname.equals("")){
						String mobile = etMobile.getText().toString();
						if(mobile != null && !mobile.equals("")){
							String email = etEmail.getText().toString();
							if(email != null && !email.equals("")){
								String birthday = tvBirthday.getText().toString();
								if(birthday != null && !birthday.equals("")){
									// changed becomes true if any of the five values differs from
									// the stored UserInfo; the sex is compared after re-encoding
									// the radio buttons as 0 or 1.
									boolean changed = false;
									if(!realname.equals(myApp.getUserInfo().getRealname())){
										changed = true;
									}
									if(!mobile.equals(myApp.getUserInfo().getMobile())){
										changed = true;
									}
									if(!email.equals(myApp.getUserInfo().getEmail())){
										changed = true;
									}
									
									int sex = 0;
									if(radioFemale.isChecked()){
										sex = 1;
									}
									if(sex != myApp.getUserInfo().getSex()){
										changed = true;
									}
									if(!birthday.equals(myApp.getUserInfo().getBirthday())){
										changed = true;
									}
									// When the profile changed, the group request is not sent
									// here: UpdateUserInfoAsynTask.onPostExecute starts it, and
									// only if the update succeeded.
									if(changed){
										UserInfo u = new UserInfo();
										u.setBirthday(birthday);
										u.setEmail(email);
										u.setMobile(mobile);
										u.setSex(sex);
										u.setRealname(realname);
										// In the profile-update path, the update task's
										// onPostExecute dismisses this dialog before it starts the
										// group task, so the group request then runs without a
										// visible dialog.
										dialog.show();
										UpdateUserInfoAsynTask updateUserInfoAsynTask = new UpdateUserInfoAsynTask();
										updateUserInfoAsynTask.execute(u);
									}
									else{
										dialog.show();
										CreateFreeGroupAsynTask createFreeGroupAsynTask = new CreateFreeGroupAsynTask();
										createFreeGroupAsynTask.execute();
									}
								}
								else{
									Toast toast = Toast.makeText(CreateGroupActivity.this,"请点修改设置出生日期!", Toast.LENGTH_SHORT);
									toast.show();
								}
								
							}
							else{
								Toast toast = Toast.makeText(CreateGroupActivity.this,"email不能为空!", Toast.LENGTH_SHORT);
								toast.show();
							}
						}
						else{
							Toast toast = Toast.makeText(CreateGroupActivity.this,"手机号不能为空!", Toast.LENGTH_SHORT);
							toast.show();
						}
					}
					else{
						Toast toast = Toast.makeText(CreateGroupActivity.this,"真实姓名不能为空!", Toast.LENGTH_SHORT);
						toast.show();
					}
				}
			});

			view5Loaded = true;
		}
	}

	/**
	 * errCode holds the server's err value, or 101 for a non-200 status, 102 for a JSON failure
	 * and 103 for any other exception. The result is non-null only when err is 0 and every read
	 * field parsed.
	 */
	class CreateFreeGroupAsynTask extends AsyncTask<Void, Void, GroupInfo> {	
		private int errCode = 0;


		@Override
		protected GroupInfo doInBackground(Void... params) {
			DefaultHttpClient httpclient = null;
			try {
				HttpParams parms = new BasicHttpParams();
				// Connecting may take at most 5 seconds and waiting for data at most 30 seconds;
				// longer waits end in the generic exception branch.
				parms.setParameter("charset", "UTF-8");
				HttpConnectionParams.setConnectionTimeout(parms, 5000);//连接超时
				HttpConnectionParams.setSoTimeout(parms, 30000);//请求超时
				httpclient = new DefaultHttpClient(parms);  
				HttpPost httppost = new HttpPost("https://api.teaching-service.example/api/user/addFreeGroup");
				// The request is tied to the user's session through the session id kept by
				// BaseApplication.
				httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
				JSONObject json = new JSONObject();
				json.put("title", mGroupName);
				json.put("info", mDescr);
				json.put("catalog", mSelectedCatalogCode);
				// Keywords are joined with single spaces: [a, b, c] becomes "a b c", and an empty
				// list sends an empty string.
				String keyString = "";
				for (int i = 0; i < mKeyList.size(); i++) {
					if (keyString.equals("")) {
						keyString = mKeyList.get(i);
					} else {
						keyString += " " + mKeyList.get(i);
					}
				}
				json.put("keys", keyString);
				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				// The whole JSON document travels as one UTF-8 URL-encoded form field named
				// addFreeGroup.
				paramList.add(new BasicNameValuePair("addFreeGroup", json.toString()));
				httppost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));
				//发送请求并等待响应
				HttpResponse response = httpclient.execute(httppost);
				int code = response.getStatusLine().getStatusCode();
				// Only status 200 is parsed; any other status sets 101 and the task returns null.
				if(code == 200){
					String strResult = EntityUtils.toString(response.getEntity()).trim();
					JSONObject jsonObj = new JSONObject(strResult);
					errCode = jsonObj.getInt("err");
					if(errCode == 0){
						Message m = new Message();
						GroupInfo info = new GroupInfo();						
						
						// getLong, getInt and getString throw JSONException when a key is missing,
						// which ends up as 102. Every key read here is required except catalog,
						// which is checked with has first.
						info.setCreateDate(jsonObj.getLong("createDate"));
						info.setExpireDate(jsonObj.getLong("expireDate"));
						info.setGroupHead(jsonObj.getString("head"));
						info.setGroupName(jsonObj.getString("title"));
						info.setGroupModeId(jsonObj.getLong("groupModeId"));
						info.setGroupType(jsonObj.getInt("lvl"));
						info.setId(jsonObj.getLong("groupId"));
						info.setIsClosed(jsonObj.getInt("isClose")!=0);
						info.setManagerHead(jsonObj.getString("managerHead"));
						info.setManagerId(jsonObj.getLong("manager"));
						info.setManagerNickname(jsonObj.getString("managerNickname"));
						info.setOwnerHead(jsonObj.getString("ownerHead"));
						info.setOwnerId(jsonObj.getLong("owner"));
						info.setOwnerNickname(jsonObj.getString("ownerNickname"));
						info.setMaxMemberCount(jsonObj.getInt("maxUserNum"));
						info.setMemberCount(jsonObj.getInt("userNum"));
						if(jsonObj.has("catalog")){
							info.setCatalogCode(jsonObj.getString("catalog"));
						}
						info.setDescr(jsonObj.getString("info"));
						info.setKeys(jsonObj.getString("keys"));
						return info;
					}
				}else{
					errCode = 101;
				}
			} catch (JSONException e) {
				errCode = 102;
			} catch (Exception e) {
				errCode = 103;
			} finally {
				// Runs on every path, including the early return of info, so the client's
				// connections are always released.
				if (httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(GroupInfo result) {
			// On success, listeners are told through GroupEventManager, RESULT_OK is set and the
			// activity closes.
			dialog.dismiss();
			if (result != null) {
				GroupEventManager.getManager().groupCreated(result);
				Toast toast = Toast.makeText(CreateGroupActivity.this,"群创建成功!", Toast.LENGTH_SHORT);
				toast.show();
				
				setResult(RESULT_OK);
				CreateGroupActivity.this.finish();
			}
			// On failure, a toast is shown and the activity stays open on page 5, so Complete can
			// be pressed again.
			if (errCode != 0) {
				//群创建失败
				Toast toast = Toast.makeText(CreateGroupActivity.this,"群创建失败!", Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	}
	
	/**
	 * Posts the edited personal details. On err 0 it copies them into the application's shared
	 * UserInfo, so later comparisons on page 5 and other screens see the new values.
	 */
	class UpdateUserInfoAsynTask extends AsyncTask<UserInfo, Void, Void>{

		private int errCode = 0;

		@Override
		protected Void doInBackground(UserInfo... params) {
			DefaultHttpClient httpclient = null;
			try {
				UserInfo u = params[0];
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", "UTF-8");
				HttpConnectionParams.setConnectionTimeout(parms, 5000);//连接超时
				HttpConnectionParams.setSoTimeout(parms, 30000);//请求超时
				httpclient = new DefaultHttpClient(parms);  
				HttpPost httppost = new HttpPost("https://api.teaching-service.example/api/user/editUserInfoForContribute");
				httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());				
				JSONObject json = new JSONObject();
				json.put("realname", u.getRealname());
				json.put("sex", u.getSex());
				json.put("birthday", u.getBirthday());
				json.put("mobile", u.getMobile());
				json.put("email", u.getEmail());
				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				// As with the group request, the JSON document is sent as a single form field,
				// here named editUserInfoForContribute.
				paramList.add(new BasicNameValuePair("editUserInfoForContribute", json.toString()));
				httppost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));
				//发送请求并等待响应
				HttpResponse response = httpclient.execute(httppost);
				int code = response.getStatusLine().getStatusCode();
				if(code == 200){
					String strResult = EntityUtils.toString(response.getEntity()).trim();
					JSONObject jsonObj = new JSONObject(strResult);
					errCode = jsonObj.getInt("err");
					if(errCode == 0){
						// The shared UserInfo is updated only after the server reports err 0; on
						// any failure it keeps the old values.
						myApp.getUserInfo().setRealname(u.getRealname());
						myApp.getUserInfo().setMobile(u.getMobile());
						myApp.getUserInfo().setEmail(u.getEmail());
						myApp.getUserInfo().setSex(u.getSex());
						myApp.getUserInfo().setBirthday(u.getBirthday());
					}
				}else{
					errCode = 101;
				}
			} catch (JSONException e) {
				errCode = 102;
			} catch (Exception e) {
				errCode = 103;
			} finally {
				if (httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			dialog.dismiss();
			// Success chains into group creation. Failure closes the activity, and everything
			// entered in the wizard is lost.
			if(errCode == 0){
				Toast toast = Toast.makeText(CreateGroupActivity.this,"个人信息修改成功!", Toast.LENGTH_SHORT);
				toast.show();
				CreateFreeGroupAsynTask createFreeGroupAsynTask = new CreateFreeGroupAsynTask();
				createFreeGroupAsynTask.execute();				
			}
			else{
				Toast toast = Toast.makeText(CreateGroupActivity.this,"个人信息修改失败!", Toast.LENGTH_SHORT);
				toast.show();
				CreateGroupActivity.this.finish();
			}
		}
	}
}
