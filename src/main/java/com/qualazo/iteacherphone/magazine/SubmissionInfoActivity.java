/*
 * Runs a four-page wizard that submits a chosen video as a manuscript to a publication. The pages
 * are inflated once and swapped into a single container. Page one edits the user's profile, page
 * two the author's workplace, address, intro and province, city and district wheels, page three
 * the head photo, and page four the title and description. The first two pages post their fields
 * through an AsyncTask only when they differ from the stored values, and the task's success moves
 * the wizard forward. All network tasks share the session cookie and the same errCode scheme. The
 * author info fetched at start-up gates entry to page two.
 */
package com.qualazo.iteacherphone.magazine;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.SetHeadPhotoActivity;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.common.Constants;
import com.qualazo.iteacherphone.components.ProvinceActivity;
import com.qualazo.iteacherphone.model.bean.AuthorInfo;
import com.qualazo.iteacherphone.model.bean.CityInfo;
import com.qualazo.iteacherphone.model.bean.DistrictInfo;
import com.qualazo.iteacherphone.model.bean.ManuscriptInfo;
import com.qualazo.iteacherphone.model.bean.UserInfo;
import com.qualazo.iteacherphone.model.bean.VideoInfo;
import com.qualazo.iteacherphone.utils.FormatUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * 投稿者信息
 */
public class SubmissionInfoActivity extends ProvinceActivity implements
		OnWheelChangedListener {
	/**
	 * Each flag records that the matching page's views have been looked up and its listeners
	 * wired. Revisiting a page through Prev or Next then reuses the existing listeners instead of
	 * adding them again.
	 */
	boolean view2Loaded = false;
	boolean view3Loaded = false;
	boolean view4Loaded = false;
	/**
	 * Set once GetAuthorInfoAsynTask has filled authorInfo. Page one refuses to advance to page
	 * two until it is true, because page two reads authorInfo while building its fields.
	 */
	private boolean authorInfoLoaded;
	/**
	 * Held so reloadAuthorInfo can check whether the last fetch has finished before it starts
	 * another.
	 */
	private GetAuthorInfoAsynTask getAuthorInfoAsynTask;

	private ImageView mIvAuthorPhoto;
	private VideoInfo selectedVideo;
	/**
	 * Collects the submission: it is seeded from the incoming video and publication id, completed
	 * from page four's fields, and read by SubmissionToMagazineAsynTask.
	 */
	private ManuscriptInfo mManuscriptInfo;
	/**
	 * Server copy of the author's details. It is filled by parseAuthorInfo and changed only after
	 * a successful edit or upload, so the pages compare user input against it to decide whether
	 * anything changed.
	 */
	private AuthorInfo authorInfo;
	private BaseApplication myApp;
	private long publicationId;
	/**
	 * The four wizard pages, inflated without a parent so they can be added to and removed from
	 * mViewGroup again and again; their views and entered text persist across switches.
	 */
	private View layout1, layout2, layout3, layout4;
	private ViewGroup mViewGroup;

	/**
	 * Cascading wheels: through onChanged, a province change refills the city wheel, and a city
	 * change refills the district wheel.
	 */
	private WheelView mViewProvince;
	private WheelView mViewCity;
	private WheelView mViewDistrict;

	private Toolbar toolbar;
	private EditText etRealname, etMobile, etEmail;
	private TextView tvBirthday;
	private Button btnModifyBirth;
	private RadioButton radioMale;
	private RadioButton radioFemale;
	private Button mBtnNext;

	/**
	 * Shared loader whose memory cache is cleared after a successful head upload.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance(); // Get singleton
	 

	/**
	 * Reads the selected video and publication id from the intent extras, which must be present,
	 * and seeds the manuscript and author records. It then builds the pages and fills page one
	 * from the application's user info. The author info fetch is started last, and page two
	 * becomes reachable only after that request completes.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_submission_info);
		authorInfoLoaded = false;

		myApp = (BaseApplication) getApplication();

		Bundle bundle = getIntent().getExtras();
		selectedVideo = bundle.getParcelable("videoInfo");
		publicationId = bundle.getLong("publicationid");

		// Title and description are copied from the video so page four can show them as defaults.
		if (mManuscriptInfo == null) {
			mManuscriptInfo = new ManuscriptInfo();
			mManuscriptInfo.setVideoId(selectedVideo.getSdbId());
			mManuscriptInfo.setDescr(selectedVideo.getDescription());
			mManuscriptInfo.setTitle(selectedVideo.getTitle());
			mManuscriptInfo.setMagazineId(publicationId);
		}

		if (authorInfo == null) {
			authorInfo = new AuthorInfo();
			// Only the user id is known until the fetch fills in the rest.
			authorInfo.setUserId(myApp.getUserInfo().getUserId());
		}

		toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("填写稿件信息");
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);

		mViewGroup = findViewById(R.id.viewGroup);
		LayoutInflater mInflater = LayoutInflater.from(this);
		// Each page is inflated once here. setView1 to setView4 only swap the pages, so a page
		// keeps its text when the user goes back.
		layout1 = mInflater.inflate(R.layout.view_submission_info_1, null);
		layout2 = mInflater.inflate(R.layout.view_submission_info_2, null);
		layout3 = mInflater.inflate(R.layout.view_submission_info_3, null);
		layout4 = mInflater.inflate(R.layout.view_submission_info_4, null);

		setView1();

		etRealname = layout1.findViewById(R.id.etRealname);
		etMobile = layout1.findViewById(R.id.etMobile);
		etEmail = layout1.findViewById(R.id.etEmail);
		tvBirthday = layout1.findViewById(R.id.tvBirthday);
		btnModifyBirth = layout1.findViewById(R.id.btnModifyBirth);
		radioMale = layout1.findViewById(R.id.radioMale);
		radioFemale = layout1.findViewById(R.id.radioFemale);

		etRealname.setText(myApp.getUserInfo().getRealname());
		etMobile.setText(myApp.getUserInfo().getMobile());
		etEmail.setText(myApp.getUserInfo().getEmail());

		// Sex is stored as an int: 0 selects the male radio and any other value the female one.
		// The Next handler maps it back the same way.
		int sex = myApp.getUserInfo().getSex();
		if (sex == 0) {
			radioMale.setChecked(true);
		} else {
			radioFemale.setChecked(true);
		}
		tvBirthday.setText(myApp.getUserInfo().getBirthday());

		btnModifyBirth.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LayoutInflater inflater = LayoutInflater.from(SubmissionInfoActivity.this);
				View dv = inflater.inflate(R.layout.dialog_birthday_reset, null);
				final DatePicker dpBirthday = dv.findViewById(R.id.datePicker1);
				// The label is parsed with the same yyyy-MM-dd pattern the positive button writes.
				// If parsing fails, the picker keeps its own default date.
				Date dt = FormatUtils.stringToDate(tvBirthday.getText().toString(), "yyyy-MM-dd");
				if (dt != null) {
					// Date counts years from 1900 and months from 0, as DatePicker does for
					// months. So 1990-03-07 yields 90, 2 and 7, and the picker receives 1990, 2
					// and 7.
					int year = dt.getYear();
					int month = dt.getMonth();
					int day = dt.getDate();
					dpBirthday.updateDate(year+1900, month, day);
				}
				new AlertDialog.Builder(SubmissionInfoActivity.this)
						.setTitle("请输入新的出生日期")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setView(dv)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										int year = dpBirthday.getYear();
										int month = dpBirthday.getMonth();
										int day = dpBirthday
												.getDayOfMonth();
										// Builds yyyy-MM-dd by hand. For example, year 1990 with
										// month index 2 becomes 1990-03 after adding one and
										// zero-padding, and day 7 is padded to 07, giving
										// 1990-03-07.
										String birthday = String
												.valueOf(year);
										if ((month + 1) < 10) {
											birthday = birthday + "-0"
													+ String.valueOf(month + 1);
										} else {
											birthday = birthday + "-"
													+ String.valueOf(month + 1);
										}
										if (day < 10) {
											birthday = birthday + "-0"
													+ String.valueOf(day);
										} else {
											birthday = birthday + "-"
													+ String.valueOf(day);
										}
										// Only the label changes here. The new birthday reaches
										// the server when Next finds that it differs from the
										// stored value.
										tvBirthday.setText(birthday);
									}
								}).setNegativeButton("取消", null).show();
			}
		});

		mBtnNext = layout1.findViewById(R.id.btnNext);
		mBtnNext.setOnClickListener(new View.OnClickListener() {

			// Checks name, mobile, email and birthday in that order and stops at the first empty
			// one. It then compares each field with the application's user info, so an unchanged
			// profile skips the network call entirely.
			public void onClick(View v) {
				String realname = etRealname.getText().toString();
				if (realname == null || realname.equals("")) {
					Toast toast = Toast.makeText(SubmissionInfoActivity.this, "真实姓名不能为空!",
							Toast.LENGTH_SHORT);
					toast.show();
				} else {
					String mobile = etMobile.getText().toString();
					if (mobile == null || mobile.equals("")) {
						Toast toast = Toast.makeText(SubmissionInfoActivity.this, "手机号不能为空!",
								Toast.LENGTH_SHORT);
						toast.show();
					} else {
						String email = etEmail.getText().toString();
						if (email == null || email.equals("")) {
							Toast toast = Toast.makeText(SubmissionInfoActivity.this, "email不能为空!",
									Toast.LENGTH_SHORT);
							toast.show();
						} else {
							String birthday = tvBirthday.getText().toString();
							if (birthday == null || birthday.equals("")) {
								Toast toast = Toast.makeText(SubmissionInfoActivity.this, "请点修改设置出生日期!",
										Toast.LENGTH_SHORT);
								toast.show();
							} else {
								boolean changed = false;
								if (!realname.equals(myApp.getUserInfo().getRealname())) {
									changed = true;
								}
								if (!mobile.equals(myApp.getUserInfo().getMobile())) {
									changed = true;
								}
								if (!email.equals(myApp.getUserInfo().getEmail())) {
									changed = true;
								}
								// Mirrors the mapping used when filling the radios: a checked
								// female radio gives 1, otherwise 0.
								int sex = 0;
								if (radioFemale.isChecked()) {
									sex = 1;
								}
								if (sex != myApp.getUserInfo().getSex()) {
									changed = true;
								}
								if (!birthday.equals(myApp.getUserInfo().getBirthday())) {
									changed = true;
								}
								// When anything changed, UpdateUserInfoAsynTask saves the profile,
								// and its onPostExecute applies the same author-info gate before
								// showing page two.
								if (changed) {
									UserInfo u = new UserInfo();
									u.setBirthday(birthday);
									u.setEmail(email);
									u.setMobile(mobile);
									u.setSex(sex);
									u.setRealname(realname);
									UpdateUserInfoAsynTask updateUserInfoAsynTask = new UpdateUserInfoAsynTask();
									updateUserInfoAsynTask.execute(u);
								} else {
									// Page two must not open before authorInfo arrives. If the
									// earlier fetch has finished unsuccessfully, it is started
									// again here.
									if (authorInfoLoaded) {
										setView2();
									} else {
										Toast toast = Toast.makeText(
												SubmissionInfoActivity.this,
												"请等待作者信息下载!", Toast.LENGTH_SHORT);
										toast.show();
										reloadAuthorInfo();
									}
								}
							}
						}
					}
				}
			}

		});

		// Started after all of page one is wired, so a user pressing Next early gets the wait
		// message instead of an empty page two.
		getAuthorInfoAsynTask = new GetAuthorInfoAsynTask();
		getAuthorInfoAsynTask.execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home finishes the activity, and the item is still passed to the superclass afterwards.
		switch (item.getItemId()) {
		case android.R.id.home: // Home按钮
			this.finish(); // 销毁Activity
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Each setViewN clears the container first, so only one page is attached at a time.
	 */
	private void setView1() {
		mViewGroup.removeAllViews();
		mViewGroup.addView(layout1);
	}

	/**
	 * find2 to find4 run after their page is attached and do their setup only on the first visit.
	 */
	private void setView2() {		
		mViewGroup.removeAllViews();
		mViewGroup.addView(layout2);
		find2();
	}

	private void setView3() {
		mViewGroup.removeAllViews();
		mViewGroup.addView(layout3);
		find3();
	}

	private void setView4() {
		mViewGroup.removeAllViews();
		mViewGroup.addView(layout4);
		find4();
	}

	/**
	 * Fields are filled from authorInfo only on the first visit. After that, the page shows
	 * whatever the user last typed.
	 */
	private void find2() {
		if (!view2Loaded) {
			final EditText etOrganization = layout2.findViewById(R.id.etOrganization);
			final EditText etAddress = layout2.findViewById(R.id.etAddress);
			final EditText etIntroduce = layout2.findViewById(R.id.etIntroduce);

			mViewProvince = layout2.findViewById(R.id.id_province);
			mViewCity = layout2.findViewById(R.id.id_city);
			mViewDistrict = layout2.findViewById(R.id.id_district);
			
			etOrganization.setText(authorInfo.getWorkplace());
			etAddress.setText(authorInfo.getAddress());
			etIntroduce.setText(authorInfo.getIntro());
			
			Button btnPrev = layout2.findViewById(R.id.btnPrev);
			btnPrev.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) { 
					setView1();
				}
			});

			Button btnNext = layout2.findViewById(R.id.btnNext);
			btnNext.setOnClickListener(new View.OnClickListener() {

				// Validates workplace, address and intro in that order, then compares them and the
				// three wheel codes with authorInfo. Only a difference triggers
				// UpdateAuthorInfoAsynTask, whose success moves to page three; otherwise page
				// three opens directly.
				public void onClick(View v) {
					String workplace = etOrganization.getText().toString();
					if (workplace == null || workplace.equals("")) {
						Toast toast = Toast.makeText(SubmissionInfoActivity.this, "工作单位不能为空，若无工作单位，可填写无或自由职业!",
								Toast.LENGTH_SHORT);
						toast.show();
					} else {
						String address = etAddress.getText().toString();
						if (address == null || address.equals("")) {
							Toast toast = Toast.makeText(SubmissionInfoActivity.this, "通讯地址不能为空!",
									Toast.LENGTH_SHORT);
							toast.show();
						} else {
							String intro = etIntroduce.getText().toString();
							if (intro == null || intro.equals("")) {
								Toast toast = Toast.makeText(SubmissionInfoActivity.this, "作者简介不能为空!",
										Toast.LENGTH_SHORT);
								toast.show();
							} else {
								boolean changed = false;
								// The current codes are inherited fields that updateCities,
								// updateAreas and onChanged keep in step with the wheels.
								if (!mCurrentProvinceCode.equals(authorInfo.getProvinceCode())) {									
									changed = true;
								} 
								if (!mCurrentCityCode.equals(authorInfo.getCityCode())) {									
									changed = true;
								} 
								if (!mCurrentDistrictCode.equals(authorInfo.getRegion())) {
									changed = true;
								}
								if (!workplace.equals(authorInfo.getWorkplace())) {									
									changed = true;
								} 
								if (!address.equals(authorInfo.getAddress())) {									
									changed = true;
								} 
								if (!intro.equals(authorInfo.getIntro())) {									
									changed = true;
								} 
								if (changed) {
									// A fresh AuthorInfo carries only the edited fields.
									// authorInfo itself is updated after the server accepts them.
									AuthorInfo a = new AuthorInfo();
									a.setAddress(address);
									a.setProvinceCode(mCurrentProvinceCode);
									a.setCityCode(mCurrentCityCode);
									a.setRegion(mCurrentDistrictCode);
									a.setIntro(intro);
									a.setWorkplace(workplace);
									UpdateAuthorInfoAsynTask updateAuthorInfoAsynTask = new UpdateAuthorInfoAsynTask();
									updateAuthorInfoAsynTask.execute(a);									 
								} else {
									setView3();
								}
							}
						}
					}
				}
			});

			// Registered so that every later move of any wheel reaches onChanged, which keeps the
			// dependent wheels and code fields consistent.
			mViewProvince.addChangingListener(this);
			mViewCity.addChangingListener(this);
			mViewDistrict.addChangingListener(this);
			setupProvinceDatas();
			
			view2Loaded = true;
		}
	}

	private void find3() {
		if (!view3Loaded) {
			// The head photo is loaded from its URL only when one exists. Otherwise the layout's
			// own image stays until the user picks one.
			mIvAuthorPhoto = layout3.findViewById(R.id.imageView2);
			if (authorInfo.getHead() != null && !authorInfo.getHead().equals("")) {
				// Shows a stub while loading, caches in memory only, draws 5-pixel rounded
				// corners, and decodes as RGB_565, which uses two bytes per pixel instead of four.
				DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default_user_head)
				.showImageForEmptyUri(R.drawable.ic_empty) 
				.showImageOnFail(R.drawable.ic_error)
				.cacheInMemory(true) 
				.cacheOnDisc(false) 
				.displayer(new RoundedBitmapDisplayer(5))
				.bitmapConfig(Bitmap.Config.RGB_565) 
				.build();
				imageLoader.displayImage(authorInfo.getHead(), mIvAuthorPhoto, options);
			}
			mIvAuthorPhoto.setOnClickListener(new View.OnClickListener() { // 设置事件监听器
				public void onClick(View v) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					// The photo screen receives the target size through the outWidth and outHeight
					// extras. It must return the saved file under the path extra read in
					// onActivityResult.
					bundle.putInt("outWidth", Constants.AUTHOR_HEAD_PHOTO_WIDTH);
					bundle.putInt("outHeight", Constants.AUTHOR_HEAD_PHOTO_HEIGHT);
					intent.putExtras(bundle);
					intent.setClass(SubmissionInfoActivity.this,SetHeadPhotoActivity.class);
					startActivityForResult(intent, REQUEST_MODIFY_AUTHOR_HEAD);
				}
			});

			Button btnPrev = layout3.findViewById(R.id.btnPrev);
			btnPrev.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) { 
					setView2();
				}
			});

			Button btnNext = layout3.findViewById(R.id.btnNext);
			btnNext.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// The head is set only from fetched data or after a successful upload, so a
					// photo that is merely previewed but not uploaded does not allow advancing.
					if (authorInfo.getHead() == null || authorInfo.getHead().equals("")) {
						Toast toast = Toast.makeText(SubmissionInfoActivity.this, "请重新设置作者近照!",
								Toast.LENGTH_SHORT);
						toast.show();
					} else {
						setView4();
					}
				}
			});
			
			view3Loaded = true;
		}
	}

	private void find4() {
		if (!view4Loaded) {
			// The subtitle is never prefilled; title and description are prefilled from the video
			// when they are non-empty.
			final EditText mEtTitle = layout4.findViewById(R.id.etTitle);
			final EditText mEtSubtitle = layout4.findViewById(R.id.etSubtitle);
			final EditText mEtDescription = layout4.findViewById(R.id.etDescription);
			
			if (mManuscriptInfo.getTitle() != null && !mManuscriptInfo.getTitle().equals("")) {
				mEtTitle.setText(mManuscriptInfo.getTitle());
			}
			if (mManuscriptInfo.getDescr() != null && !mManuscriptInfo.getDescr().equals("")) {
				mEtDescription.setText(mManuscriptInfo.getDescr());
			}

			Button btnPrev = layout4.findViewById(R.id.btnPrev);
			btnPrev.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) { 
					setView3();
				}
			});

			Button btnComplete = layout4.findViewById(R.id.btnComplete);
			btnComplete.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// Entered text is written into mManuscriptInfo before validation, so the task
					// later sends exactly what was checked.
					mManuscriptInfo.setTitle(mEtTitle.getText().toString());
					mManuscriptInfo.setDescr(mEtDescription.getText().toString());
					mManuscriptInfo.setSubtitle(mEtSubtitle.getText().toString());

					if (mManuscriptInfo.getTitle() == null || mManuscriptInfo.getTitle().equals("")) {
						Toast toast = Toast.makeText(SubmissionInfoActivity.this, "标题不能为空!",
								Toast.LENGTH_SHORT);
						toast.show();
					} else if (mManuscriptInfo.getDescr() == null || mManuscriptInfo.getDescr().equals("")) {
						Toast toast = Toast.makeText(SubmissionInfoActivity.this, "作品介绍不能为空!",
								Toast.LENGTH_SHORT);
						toast.show();
					} else {
						// Submission always posts. Success finishes the activity, and failure
						// leaves page four open for a retry.
						SubmissionToMagazineAsynTask submissionToMagazineAsynTask = new SubmissionToMagazineAsynTask();
						submissionToMagazineAsynTask.execute();
					}
				}
			});
			
			view4Loaded = true;
		} 		
	}
	 
	/**
	 * 初始化省市区WheelView，并选中作者当前的省市
	 */
	private void setupProvinceDatas() {
		// initProvinceDatas comes from the superclass and must fill mProvinceDatas, mCitisDatasMap
		// and mDistrictDatasMap, which the update methods index by code.
		initProvinceDatas();
		mViewProvince.setViewAdapter(new ArrayWheelAdapter<>(this, mProvinceDatas));
		// 设置可见条目数量
		mViewProvince.setVisibleItems(5);
		mViewCity.setVisibleItems(5);
		mViewDistrict.setVisibleItems(5);
		
		// With no stored province, or a code that matches no entry, the province wheel stays on
		// its current item. Otherwise it moves to the matching index.
		if (authorInfo.getProvinceCode() != null) {
			mCurrentProvinceCode = authorInfo.getProvinceCode();
			for (int i=0; i<mProvinceDatas.length; i++) {
				if(mProvinceDatas[i].getCode().equals(mCurrentProvinceCode)) {
					mViewProvince.setCurrentItem(i);
					break;
				}
			}
		}
		// Passing the stored city code lets updateCities select that city, and updateAreas then
		// refills the districts.
		updateCities(authorInfo.getCityCode());
		updateAreas();
	}

	/**
	 * 根据当前的省，更新市WheelView的信息
	 */
	private void updateCities(String cityCode) {
		// Takes the province from the wheel position rather than from a stored code, so the name
		// and code fields always follow what the wheel shows.
		int pCurrent = mViewProvince.getCurrentItem();
		mCurrentProvinceName = mProvinceDatas[pCurrent].getName();
		mCurrentProvinceCode = mProvinceDatas[pCurrent].getCode();		
		CityInfo[] cities = mCitisDatasMap.get(mCurrentProvinceCode);

		mViewCity.setViewAdapter(new ArrayWheelAdapter<CityInfo>(this, cities));
		
		// A non-null argument selects the city matching the author's stored city code, leaving the
		// wheel in place if none matches. A null argument, as sent by onChanged, resets the wheel
		// to the first city.
		if (cityCode != null) {
			for (int i=0; i<cities.length; i++) {
				if(cities[i].getCode().equals(authorInfo.getCityCode())) {
					mViewCity.setCurrentItem(i);
					break;
				}
			}
		} else {
			mViewCity.setCurrentItem(0);
		}
		
		updateAreas();
	}

	/**
	 * 根据当前的市，更新区WheelView的信息
	 */
	private void updateAreas() {
		// Looks up the city array again by the current province code, so updateCities must have
		// set that code first.
		int cCurrent = mViewCity.getCurrentItem();
		CityInfo cityInfo = mCitisDatasMap.get(mCurrentProvinceCode)[cCurrent];
		mCurrentCityName = cityInfo.getName();
		mCurrentCityCode = cityInfo.getCode();
		DistrictInfo[] areas = mDistrictDatasMap.get(mCurrentCityCode);		
		mViewDistrict.setViewAdapter(new ArrayWheelAdapter<DistrictInfo>(this, areas));
		// Starts at the first district and takes the index of the author's stored region if it
		// appears in this city; with several matches the last one wins. For example, a stored
		// region at index 3 puts the wheel and both district fields on item 3.
		int dCurrent = 0;
		for (int i=0; i<areas.length; i++) {
			if (areas[i].getCode().equals(authorInfo.getRegion())) {
				dCurrent = i;
			}
		}
		mViewDistrict.setCurrentItem(dCurrent);
		mCurrentDistrictName = areas[dCurrent].getName();
		mCurrentDistrictCode = areas[dCurrent].getCode();
	}

	/**
	 * Cascades a wheel change. A new province resets the city and district, and a new city resets
	 * the district. A district move just records the entry at the new index within the current
	 * city.
	 */
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		if (wheel == mViewProvince) {
			updateCities(null);
		} else if (wheel == mViewCity) {
			updateAreas();
		} else if (wheel == mViewDistrict) {
			mCurrentDistrictName = mDistrictDatasMap.get(mCurrentCityCode)[newValue].getName();
			mCurrentDistrictCode = mDistrictDatasMap.get(mCurrentCityCode)[newValue].getCode();
		}
	}

	/**
	 * Request code that ties the head-photo result back to this activity.
	 */
	private static final int REQUEST_MODIFY_AUTHOR_HEAD = 101; 

	/**
	 * The picked file is shown at once and then uploaded. authorInfo's head changes only if the
	 * upload succeeds.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case REQUEST_MODIFY_AUTHOR_HEAD:			
			if (resultCode == RESULT_OK) {
				String thumbFilePath = intent.getExtras().getString("path");
				Bitmap bmp = BitmapFactory.decodeFile(thumbFilePath);
				if (mIvAuthorPhoto != null) {
					mIvAuthorPhoto.setImageBitmap(bmp);
				}
				Toast.makeText(SubmissionInfoActivity.this, "正在上传作者近照...", Toast.LENGTH_SHORT).show();
				UploadAuthorHeadAsynTask uploadAuthorHeadAsynTask = new UploadAuthorHeadAsynTask();
				uploadAuthorHeadAsynTask.execute(thumbFilePath);
			}
			break;
		}
	}
	
	/**
	 * Copies the fetched author fields into authorInfo on the fetch task's background thread. A
	 * missing key stops the copying at that field because getString throws. The exception is
	 * printed, and the loaded flag is still set, so page two can open.
	 */
	private void parseAuthorInfo(String jsonString) {
		try {
			JSONObject obj = new JSONObject(jsonString);
			authorInfo.setProvinceCode(obj.getString("province"));
			authorInfo.setCityCode(obj.getString("city"));
			authorInfo.setIntro(obj.getString("intro"));
			authorInfo.setRegion(obj.getString("region"));
			authorInfo.setAddress(obj.getString("address"));
			authorInfo.setWorkplace(obj.getString("workplace"));	
			authorInfo.setHead(obj.getString("head"));
		} catch (Exception e) { 
			e.printStackTrace();
		}
		authorInfoLoaded = true;
	}
	
	// A failed author info load is started again when the user asks for the next step.
	private void reloadAuthorInfo() {
		// An AsyncTask instance can be executed only once, so a new one is created. A fetch that
		// is still pending or running is left alone.
		if (getAuthorInfoAsynTask.getStatus() == AsyncTask.Status.FINISHED) {
			getAuthorInfoAsynTask = new GetAuthorInfoAsynTask();
			getAuthorInfoAsynTask.execute();
		}
	}
	
	// GetAuthorInfoAsynTask Class Declaration
	class GetAuthorInfoAsynTask extends AsyncTask<Void, Void, Void> {

		/*
		 * errCode: 0: 成功 101: HTTP状态错误 102: JSON解析错误 103: 其他错误
		 */
		private int errCode = 0;

		/**
		 * Posts with no body, identified only by the session cookie. It allows 5 seconds to
		 * connect and 30 seconds between reads. The reply's err value becomes errCode, and only 0
		 * leads to the fields being copied through parseAuthorInfo.
		 */
		protected Void doInBackground(Void... params) {
			DefaultHttpClient httpclient = null;
			try {
				String SERVER_URL = "https://www.video-school.example/api/user/getAuthorInfo";
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", "UTF-8");
				HttpConnectionParams.setConnectionTimeout(parms, 5000);
				HttpConnectionParams.setSoTimeout(parms, 30000);

				httpclient = new DefaultHttpClient(parms);
				HttpPost httppost = new HttpPost(SERVER_URL);
				// set server session id to cookie
				httppost.setHeader("Cookie", "JSESSIONID="
						+ myApp.getSessionId());

				// Http Post
				HttpResponse response = httpclient.execute(httppost);

				if (response.getStatusLine().getStatusCode() == 200) { // Response
																		// is
																		// ok
					// Get Http Response String
					String strResult = EntityUtils.toString(response
							.getEntity());
					strResult = strResult.trim();
					JSONObject jsonObj = new JSONObject(strResult);
					// A reply without err throws JSONException and is reported as 102.
					errCode = jsonObj.getInt("err");
					if (errCode == 0) {
						parseAuthorInfo(strResult);
					}
				} else {
					// getAuthorInfo failed!
					errCode = 101;
				}
			} catch (JSONException e) {
				// Json failed!
				errCode = 102;
			} catch (Exception e) {
				// Network or other failure
				errCode = 103;
			} finally {
				// Shutting down the connection manager releases the client's connections whether
				// or not the request succeeded.
				if (httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread. A failure only shows a toast, and the fetch is retried
			// through reloadAuthorInfo when the user next tries to reach page two.
			if (errCode == 0) {
				authorInfoLoaded = true;
			} else {
				Toast toast = Toast.makeText(SubmissionInfoActivity.this, "获得作者信息失败!", Toast.LENGTH_SHORT);
				toast.show();
			}			
		}		
	} 

	// SubmissionToMagazineAsynTask Class Declaration
	class SubmissionToMagazineAsynTask extends AsyncTask<Void, Void, Void> {

		/*
		 * errCode: 0: 成功 101: HTTP状态错误 102: JSON解析错误 103: 其他错误
		 */
		private int errCode = 0;

		/**
		 * Sends the manuscript as one form field, named contribute, that holds a JSON object. The
		 * server's err value alone decides success.
		 */
		protected Void doInBackground(Void... params) {
			DefaultHttpClient httpclient = null;
			try {
				String SERVER_URL = "https://www.video-school.example/api/user/contribute";
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", "UTF-8");
				HttpConnectionParams.setConnectionTimeout(parms, 5000);
				HttpConnectionParams.setSoTimeout(parms, 30000);

				httpclient = new DefaultHttpClient(parms);
				HttpPost httppost = new HttpPost(SERVER_URL);
				// set server session id to cookie
				httppost.setHeader("Cookie", "JSESSIONID="
						+ myApp.getSessionId());

				JSONObject json = new JSONObject();
				// Uses the server's key names: the subtitle goes out as shorttitle and the
				// description as intro.
				json.put("videoid", mManuscriptInfo.getVideoId());
				json.put("title", mManuscriptInfo.getTitle());
				json.put("shorttitle", mManuscriptInfo.getSubtitle());
				json.put("intro", mManuscriptInfo.getDescr());
				json.put("publicationid", mManuscriptInfo.getMagazineId());

				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				paramList.add(new BasicNameValuePair("contribute", json
						.toString()));

				// add params to http post
				httppost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));

				// Http Post
				HttpResponse response = httpclient.execute(httppost);

				if (response.getStatusLine().getStatusCode() == 200) { // Response
																		// is
																		// ok
					// Get Http Response String
					String strResult = EntityUtils.toString(response
							.getEntity());
					strResult = strResult.trim();
					JSONObject jsonObj = new JSONObject(strResult);
					errCode = jsonObj.getInt("err");
				} else {
					// SubmissionToMagazine failed
					errCode = 101;
				}
			} catch (JSONException e) {
				// Json failed!
				errCode = 102;
			} catch (Exception e) {
				// Network or other failure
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
			// Success closes the wizard; any nonzero code shows the same retry message.
			if (errCode == 0) {
				Toast toast = Toast.makeText(SubmissionInfoActivity.this, "恭喜您, 投稿成功！", Toast.LENGTH_SHORT);
				toast.show();
				finish();
			} else {
				Toast toast = Toast.makeText(SubmissionInfoActivity.this, "很遗憾, 可能是网络连接故障导致您的投稿失败了,请稍候再尝试！", Toast.LENGTH_SHORT);
			    toast.show();
			}			
		}		
	} 
	
	// UpdateAuthorInfoAsynTask Class Declaration
	class UpdateAuthorInfoAsynTask extends AsyncTask<AuthorInfo, Void, Void> {

		/*
		 * errCode: 0: 成功 101: HTTP状态错误 102: JSON解析错误 103: 其他错误
		 */
		private int errCode = 0;

		/**
		 * Posts the edited author fields as JSON in the editAuthorInfoForContribute form field.
		 * authorInfo is updated only when err is 0, so a failed save keeps the old values for the
		 * next comparison.
		 */
		protected Void doInBackground(AuthorInfo... authors) {
			DefaultHttpClient httpclient = null;
			try {
				AuthorInfo a = authors[0];
				String SERVER_URL = "https://www.video-school.example/api/user/editAuthorInfoForContribute";
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", "UTF-8");
				HttpConnectionParams.setConnectionTimeout(parms, 5000);
				HttpConnectionParams.setSoTimeout(parms, 30000);

				httpclient = new DefaultHttpClient(parms);
				HttpPost httppost = new HttpPost(SERVER_URL);
				// set server session id to cookie
				httppost.setHeader("Cookie", "JSESSIONID="
						+ myApp.getSessionId());

				JSONObject json = new JSONObject();
				json.put("province", a.getProvinceCode());
				json.put("city", a.getCityCode());
				json.put("region", a.getRegion());
				json.put("address", a.getAddress());
				json.put("workplace", a.getWorkplace());
				json.put("intro", a.getIntro());

				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				paramList.add(new BasicNameValuePair("editAuthorInfoForContribute", json
						.toString()));

				// add params to http post
				httppost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));

				// Http Post
				HttpResponse response = httpclient.execute(httppost);

				if (response.getStatusLine().getStatusCode() == 200) { // Response
																		// is
																		// ok
					// Get Http Response String
					String strResult = EntityUtils.toString(response
							.getEntity());
					strResult = strResult.trim();
					JSONObject jsonObj = new JSONObject(strResult);
					errCode = jsonObj.getInt("err");
					if (errCode == 0) {
						authorInfo.setProvinceCode(a.getProvinceCode());
						authorInfo.setCityCode(a.getCityCode());
						authorInfo.setRegion(a.getRegion());
						authorInfo.setWorkplace(a.getWorkplace());
						authorInfo.setAddress(a.getAddress());
						authorInfo.setIntro(a.getIntro());
						 
					}
				} else {
					// UpdateAuthorInfo failed
					errCode = 101;
				}
			} catch (JSONException e) {
				// Json failed!
				errCode = 102;
			} catch (Exception e) {
				// Network or other failure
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
			// Success advances to page three; failure keeps page two open for a retry.
			if (errCode == 0) {
				setView3(); 
			} else {
				Toast toast = Toast.makeText(SubmissionInfoActivity.this, "更新作者信息失败，请重试！", Toast.LENGTH_SHORT);
				toast.show();
			}			
		}		
	} 
	
	// UpdateUserInfoAsynTask Class Declaration
	class UpdateUserInfoAsynTask extends AsyncTask<UserInfo, Void, Void> {

		/*
		 * errCode: 0: 成功 101: HTTP状态错误 102: JSON解析错误 103: 其他错误
		 */
		private int errCode = 0;

		/**
		 * Posts the profile as JSON in the editUserInfoForContribute form field. The application's
		 * shared UserInfo is updated only when err is 0, so page one's later comparisons use the
		 * saved values.
		 */
		protected Void doInBackground(UserInfo... users) {
			DefaultHttpClient httpclient = null;
			try {
				UserInfo u = users[0];
				String SERVER_URL = "https://www.video-school.example/api/user/editUserInfoForContribute";
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", "UTF-8");
				HttpConnectionParams.setConnectionTimeout(parms, 5000);
				HttpConnectionParams.setSoTimeout(parms, 30000);

				httpclient = new DefaultHttpClient(parms);
				HttpPost httppost = new HttpPost(SERVER_URL);
				// set server session id to cookie
				httppost.setHeader("Cookie", "JSESSIONID="
						+ myApp.getSessionId());

				JSONObject json = new JSONObject();
				json.put("realname", u.getRealname());
				// Sex goes out as the int 0 or 1, matching the radio mapping.
				json.put("sex", u.getSex());
				json.put("birthday", u.getBirthday());
				json.put("mobile", u.getMobile());
				json.put("email", u.getEmail());

				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				paramList.add(new BasicNameValuePair("editUserInfoForContribute", json
						.toString()));

				// add params to http post
				httppost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));

				// Http Post
				HttpResponse response = httpclient.execute(httppost);

				if (response.getStatusLine().getStatusCode() == 200) { // Response
																		// is
																		// ok
					// Get Http Response String
					String strResult = EntityUtils.toString(response
							.getEntity());
					strResult = strResult.trim();
					JSONObject jsonObj = new JSONObject(strResult);
					errCode = jsonObj.getInt("err");
					if (errCode == 0) {
						myApp.getUserInfo().setRealname(u.getRealname());
						myApp.getUserInfo().setMobile(u.getMobile());
						myApp.getUserInfo().setEmail(u.getEmail());
						myApp.getUserInfo().setSex(u.getSex());
						myApp.getUserInfo().setBirthday(u.getBirthday());

					}
				} else {
					// UpdateUserInfo failed
					errCode = 101;
				}
			} catch (JSONException e) {
				// Json failed!
				errCode = 102;
			} catch (Exception e) {
				// Network or other failure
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
			// On success, the same gate as page one's unchanged path decides between showing page
			// two and reloading the author info.
			if (errCode == 0) {
				if (authorInfoLoaded) {
					setView2();
				} else {
					Toast toast = Toast.makeText(
							SubmissionInfoActivity.this,
							"请等待作者信息下载!", Toast.LENGTH_SHORT);
					toast.show();
					reloadAuthorInfo();
				}
			} else {
				Toast toast = Toast.makeText(SubmissionInfoActivity.this, "更新个人信息失败，请重试！", Toast.LENGTH_SHORT);
				toast.show();
			}			
		}		
	} 

	// UploadAuthorHeadAsynTask Class Declaration
	class UploadAuthorHeadAsynTask extends AsyncTask<String, Void, Void> {

		/*
		 * errCode: 0: 成功 101: HTTP状态错误 102: JSON解析错误 103: 其他错误
		 */
		private int errCode = 0;

		/**
		 * Uploads the picked file as the multipart part cbfile. On success, the reply's head value
		 * replaces authorInfo's head, which is what page three's Next button checks.
		 */
		protected Void doInBackground(String... paths) {
			String thumbFilePath = paths[0];			

			DefaultHttpClient httpclient = null;
			try {
				// A file that cannot be read makes the request throw, and this is reported as 103.
				FileBody cbfile = new FileBody(new File(thumbFilePath));
				String SERVER_URL = "https://www.video-school.example/api/user/uploadAuthorHead";
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", "UTF-8");
				HttpConnectionParams.setConnectionTimeout(parms, 5000);
				HttpConnectionParams.setSoTimeout(parms, 30000);

				httpclient = new DefaultHttpClient(parms);
				HttpPost httppost = new HttpPost(SERVER_URL);
				// set server session id to cookie
				httppost.setHeader("Cookie", "JSESSIONID="
						+ myApp.getSessionId());
				MultipartEntity reqEntity = new MultipartEntity();
				reqEntity.addPart("cbfile", cbfile);
				httppost.setEntity(reqEntity);

				// Http Post
				HttpResponse response = httpclient.execute(httppost);

				if (response.getStatusLine().getStatusCode() == 200) { // Response
																		// is
																		// ok
					// Get Http Response String
					String strResult = EntityUtils.toString(response
							.getEntity());
					strResult = strResult.trim();
					JSONObject jsonObj = new JSONObject(strResult);
					errCode = jsonObj.getInt("err");
					if (errCode == 0) {
						authorInfo.setHead(jsonObj.getString("head"));						 
					}
				} else {
					// UploadAuthorHead failed
					errCode = 101;
				}
			} catch (JSONException e) {
				// Json failed!
				errCode = 102;
			} catch (Exception e) {
				// Network or other failure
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
			// Clearing the memory cache drops the bitmaps the loader holds, including any earlier
			// head image.
			if (errCode == 0) {
				Toast toast = Toast.makeText(SubmissionInfoActivity.this, "上传作者近照成功", Toast.LENGTH_SHORT);
				toast.show();
				// 清除图片内存缓存
				imageLoader.clearMemoryCache(); 
				 
			} else {
				Toast toast = Toast.makeText(SubmissionInfoActivity.this, "上传作者近照失败, 请重新上传!", Toast.LENGTH_SHORT);
			    toast.show();
			    // Undoes the preview set in onActivityResult. It falls back to the previously
			    // stored head URL, or to the default picture when there is none.
			    if (authorInfo.getHead() == null || authorInfo.getHead().equals("")) {
			    	mIvAuthorPhoto.setImageResource(R.drawable.default_user_head);
			    } else {
					DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.default_user_head)
					.showImageForEmptyUri(R.drawable.ic_empty) 
					.showImageOnFail(R.drawable.ic_error)
					.cacheInMemory(true) 
					.cacheOnDisc(false) 
					.displayer(new RoundedBitmapDisplayer(5))
					.bitmapConfig(Bitmap.Config.RGB_565) 
					.build(); 
					imageLoader.displayImage(authorInfo.getHead(), mIvAuthorPhoto, options);
			    }
			}			
		}		
	}  
}
