/*
 * Shows the settings of one course video and sends each edit to the server. onCreate reads the
 * course and video parcelables from the intent extras. It resolves the video's knowledge point ids
 * through MapManager into mKpList and fills the views. An edit changes the screen first, then
 * starts EditAsynTask, which posts a typed JSON edit. On success onPostExecute writes the value
 * into mVideo and sets mChanged. On failure it restores the view from mVideo. Leaving through home
 * or back returns the updated video as RESULT_OK, but only after at least one edit succeeded.
 */
package com.qualazo.iteacherphone.course;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.TabsActivity;
import com.qualazo.iteacherphone.adapter.KPSimpleGridViewAdapter;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.manager.MapManager;
import com.qualazo.iteacherphone.model.bean.course.CourseInfo;
import com.qualazo.iteacherphone.model.bean.course.CourseVideoItem;
import com.qualazo.iteacherphone.model.bean.course.KnowledgePointInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the click listener for the name, description, add button and video areas, and
 * onClick sends each view id to its handler.
 */
public class CourseVideoSettingsActivity extends AppCompatActivity implements
		View.OnClickListener {
	/**
	 * onActivityResult matches this code to tell the knowledge point selector's reply apart.
	 */
	public static final int REQUEST_CODE_ADD_KP = 1001;
	private Toolbar toolbar;
	private CourseInfo mCourseInfo;
	/**
	 * Holds the values the server has confirmed; the views and mKpList may run ahead of it until
	 * an edit task finishes.
	 */
	private CourseVideoItem mVideo;
	/**
	 * The same list object backs mKpAdapter, so changes here show up after notifyDataSetChanged.
	 */
	private List<KnowledgePointInfo> mKpList = new ArrayList<KnowledgePointInfo>();
	private KPSimpleGridViewAdapter mKpAdapter;
	private TextView mTvName;
	private TextView mTvDescr;
	private CheckBox mCbFree;
	private GridView mGvKp;
	private ProgressDialog dialog;
	/**
	 * Set only in onPostExecute after a successful edit, and it decides whether home or back
	 * returns the video to the caller.
	 */
	private boolean mChanged = false;

	/**
	 * Supplies the current user for the permission checks and the session id for the request
	 * cookie.
	 */
	BaseApplication myApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_course_video_settings);
		myApp = (BaseApplication) getApplication();

		toolbar = findViewById(R.id.toolbar);
		this.toolbar.setTitle("微课设置");
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);

		// Both parcelables are required, because the bundle and the video are dereferenced without
		// checks.
		Bundle bundle = this.getIntent().getExtras();
		this.mCourseInfo = bundle.getParcelable("course");
		this.mVideo = bundle.getParcelable("courseVideo");

		// Ids with no MapManager entry are skipped, so mKpList can be shorter than the video's id
		// list.
		for (int i = 0; i < mVideo.getKnowledgePointIdList().size(); i++) {
			long kpId = mVideo.getKnowledgePointIdList().get(i);
			KnowledgePointInfo kp = MapManager.getInstance().getPointById(kpId);
			if (kp != null) {
				mKpList.add(kp);
			}
		}

		// Runs after mKpList is filled because the adapter is built over that list.
		initView();
	}

	public void initView() {
		// The dialog is dismissed in onPostExecute and in onDestroy.
		this.dialog = new ProgressDialog(this);
		this.dialog.setIndeterminate(true);

		ImageView mIvThumb = this.findViewById(R.id.ivThumb);
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default_user_head)
				.showImageForEmptyUri(R.drawable.default_user_head)
				.showImageOnFail(R.drawable.default_user_head)
				.cacheInMemory(true).cacheOnDisc(true)
				.displayer(new RoundedBitmapDisplayer(5))
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		// Uses the big thumbnail when it is present and falls back to the small one when it is
		// null or empty.
		if (this.mVideo.getVideoInfo().getBigThumbUrl() == null
				|| this.mVideo.getVideoInfo().getBigThumbUrl().equals("")) {
			TabsActivity.imageLoader.displayImage(this.mVideo.getVideoInfo()
					.getThumbUrl(), mIvThumb, defaultOptions);
		} else {
			TabsActivity.imageLoader.displayImage(this.mVideo.getVideoInfo()
					.getBigThumbUrl(), mIvThumb, defaultOptions);
		}

		this.mTvName = this.findViewById(R.id.tvName);
		this.mTvDescr = this.findViewById(R.id.tvDescr);
		this.mCbFree = this.findViewById(R.id.cbFree);

		this.mTvName.setText(this.mVideo.getVideoInfo().getTitle());
		// A null description leaves the layout's default text.
		if (this.mVideo.getVideoInfo().getDescription() != null)
			this.mTvDescr.setText(this.mVideo.getVideoInfo().getDescription());
		// The check state is set before the listener is attached below, so showing the saved value
		// sends no request.
		this.mCbFree.setChecked(this.mVideo.getIsFree());

		this.mGvKp = this.findViewById(R.id.gridView1);
		this.mKpAdapter = new KPSimpleGridViewAdapter(this, this.mKpList);
		this.mGvKp.setAdapter(this.mKpAdapter);

		View vModifyName = this.findViewById(R.id.vModifyName);
		vModifyName.setOnClickListener(this);

		View vModifyDescr = this.findViewById(R.id.vModifyDescr);
		vModifyDescr.setOnClickListener(this);

		Button btnAdd = this.findViewById(R.id.btnAdd);
		btnAdd.setOnClickListener(this);
		mCbFree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The flag is sent as "1" or "0" with edit type 2, and onPostExecute commits it by
				// comparing info with "1".
				String checked = "0";
				if (isChecked) {
					checked = "1";
				} else {
					checked = "0";
				}
				EditAsynTask editAsynTask = new EditAsynTask();
				editAsynTask.execute(String.valueOf(mVideo.getVideoInfo()
						.getSdbId()), "2", checked);
			}
		});
		// A tap on the video area starts the player through clickPlay.
		View videoDiv = this.findViewById(R.id.videoDiv);
		videoDiv.setOnClickListener(this);
		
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
			// With no successful edit no result is set, so the caller gets the default cancelled
			// result.
			if (mChanged == true) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putParcelable("courseVideo", mVideo);
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
			}
			this.finish();

			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key returns the result the same way as the home button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mChanged == true) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putParcelable("courseVideo", mVideo);
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
			}
			this.finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		// Closes the dialog before the window goes away.
		this.dialog.dismiss();
		super.onDestroy();
	}

	public void clickClose(View v) {
		this.finish();
	}

	/**
	 * The player gets the video together with the id of the course it belongs to.
	 */
	public void clickPlay() {
		Bundle bundle = new Bundle();
		bundle.putParcelable("video", mVideo);
		bundle.putLong("courseId", mCourseInfo.getCourseId());
		Intent intent = new Intent(this, CourseVideoPlayerActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	public void modifyName() {
		// Editing is allowed when the current user published the course or owns the video; anyone
		// else gets a toast and no dialog.
		if (myApp.getUserInfo().getUserId() != mCourseInfo.getPublisherId()
				&& mVideo.getVideoInfo().getUserId() != myApp.getUserInfo()
						.getUserId()) {
			Toast toast = Toast.makeText(this, "不是您本人的微课，没有修改权限!",
					Toast.LENGTH_SHORT);
			toast.show();
			return;
		}

		LayoutInflater factory = LayoutInflater.from(this);
		// Reuses the nickname reset layout, so its etNickname field holds the title.
		final View dv = factory.inflate(R.layout.dialog_nickname_reset, null);

		final EditText etContent = dv.findViewById(R.id.etNickname);
		etContent.setHint("微课名称");
		etContent.setText(this.mVideo.getVideoInfo().getTitle());

		new AlertDialog.Builder(this)
				.setTitle("请输入新的微课名称")
				.setIcon(android.R.drawable.ic_dialog_info).setView(dv)
				.setPositiveButton("提交", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Empty input is ignored. Otherwise the title view changes at once, and
						// onPostExecute resets it from mVideo if the type 3 edit fails.
						if (etContent.getText().length() > 0
								&& etContent.getText().length() > 0) {
							String contentText = etContent.getText().toString();
							mTvName.setText(etContent.getText());

							EditAsynTask editAsynTask = new EditAsynTask();
							editAsynTask.execute(
									String.valueOf(mVideo.getVideoInfo()
											.getSdbId()), "3", contentText);
						}
					}
				}).setNegativeButton("取消", null).show();
	}

	private void modifyDescr() {
		// Same permission rule as modifyName.
		if (myApp.getUserInfo().getUserId() != mCourseInfo.getPublisherId()
				&& mVideo.getVideoInfo().getUserId() != myApp.getUserInfo()
						.getUserId()) {
			Toast toast = Toast.makeText(this, "不是您本人的微课，没有修改权限!",
					Toast.LENGTH_SHORT);
			toast.show();
			return;
		}

		LayoutInflater factory = LayoutInflater.from(this);
		final View dv = factory.inflate(R.layout.dialog_intro_reset, null);
		final EditText etIntro = dv.findViewById(R.id.etIntro);
		etIntro.setText(this.mVideo.getVideoInfo().getDescription());
		etIntro.setHint("微课简介( < 512 个字)");
		new AlertDialog.Builder(this)
				.setTitle("请输入新的微课简介")
				.setIcon(android.R.drawable.ic_dialog_info).setView(dv)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The new description shows at once and is sent as type 4; on failure it
						// is replaced by mVideo's description.
						if (etIntro.getText().length() > 0) {
							String intro = etIntro.getText().toString();
							mTvDescr.setText(intro);

							EditAsynTask editAsynTask = new EditAsynTask();
							editAsynTask.execute(
									String.valueOf(mVideo.getVideoInfo()
											.getSdbId()), "4", intro);
						}
					}
				}).setNegativeButton("取消", null).show();
		// Called after show() so the current description starts selected for overwriting.
		etIntro.selectAll();
	}

	private void addKnowledgePoints() {
		Intent intent;
		// Same permission rule, written as a positive test.
		if (myApp.getUserInfo().getUserId() == this.mCourseInfo
				.getPublisherId()
				|| this.mVideo.getVideoInfo().getUserId() == myApp
						.getUserInfo().getUserId()) {
			intent = new Intent(this, KPSelectActivity.class);
			Bundle bundle = new Bundle();
			bundle.putParcelable("course", mCourseInfo);

			// The ids already confirmed on mVideo go out as "except" so the selector can leave
			// them out.
			long[] exceptArray = new long[mVideo.getKnowledgePointIdList()
					.size()];
			for (int i = 0; i < mVideo.getKnowledgePointIdList().size(); i++) {
				exceptArray[i] = mVideo.getKnowledgePointIdList().get(i);
			}
			bundle.putLongArray("except", exceptArray);

			intent.putExtras(bundle);
			startActivityForResult(intent, REQUEST_CODE_ADD_KP);

		} else {
			Toast toast = Toast.makeText(this, "不是您本人的微课，没有修改权限!",
					Toast.LENGTH_SHORT);
			toast.show();
			return;
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.vModifyName) {
			this.modifyName();
		} else if (v.getId() == R.id.vModifyDescr) {
			modifyDescr();
		} else if (v.getId() == R.id.btnAdd) {
			this.addKnowledgePoints();
		} else if (v.getId() == R.id.videoDiv) {
			clickPlay();
		}

	}

	public void onItemRemoveClick(int position) {
		// Removes from the display list first, then sends the whole remaining list as a type 1
		// edit. A position outside the list throws from ArrayList.remove.
		mKpList.remove(position);
		mKpAdapter.notifyDataSetChanged();

		String kpIds = null;
		String str = null;
		// Joins the remaining ids with semicolons; for example ids 7, 12, 30 with position 1
		// removed give "7;30".
		for (int i = 0; i < this.mKpList.size(); i++) {
			long kpId = this.mKpList.get(i).getId();
			if (kpIds == null) {
				str = String.valueOf(kpId);
			} else {
				str = kpIds + ";" + String.valueOf(kpId);
			}
			kpIds = str;
		}

		// Removing the last point sends an empty string, which clears the list on the server.
		if (kpIds == null) {
			kpIds = "";
		}

		EditAsynTask editAsynTask = new EditAsynTask();
		editAsynTask.execute(String.valueOf(this.mVideo.getVideoInfo()
				.getSdbId()), "1", kpIds);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent returnedIntent) {
		super.onActivityResult(requestCode, resultCode, returnedIntent);

		switch (requestCode) {
		case REQUEST_CODE_ADD_KP:
			if (resultCode == RESULT_OK) {
				// A RESULT_OK reply is expected to carry an intent with extras.
				Bundle bundle = returnedIntent.getExtras();

				if (bundle.containsKey("kpIds")) {
					long[] selectedIds = bundle.getLongArray("kpIds");

					// An empty selection sends nothing; otherwise the merged list is sent even if
					// every selected id was already present.
					if (selectedIds.length > 0) {
						boolean bExisted = false;
						for (int j = 0; j < selectedIds.length; j++) {
							bExisted = false;
							for (int i = 0; i < this.mKpList.size(); i++) {
								// An id already in mKpList gets a toast naming the point and is
								// not added again.
								if (selectedIds[j] == this.mKpList.get(i)
										.getId()) {
									bExisted = true;
									Toast toast = Toast.makeText(this,
											"知识点\""
													+ this.mKpList.get(i)
															.getName() + "\"已存在",
											Toast.LENGTH_SHORT);
									toast.show();
									break;
								}
							}

							if (!bExisted) {
								KnowledgePointInfo kp = MapManager
										.getInstance().getPointById(
												selectedIds[j]);

								// Selected ids that MapManager cannot resolve are dropped without
								// notice.
								if (kp != null)
									this.mKpList.add(kp);
							}
						}

						String kpIds = null;
						String str = null;
						// Rebuilds the full id string; for example mKpList [5] with selection [5,
						// 9] shows a toast for 5, adds 9 and sends "5;9".
						for (int i = 0; i < this.mKpList.size(); i++) {
							KnowledgePointInfo kp = this.mKpList.get(i);
							if (kpIds == null) {
								str = String.valueOf(kp.getId());
							} else {
								str = kpIds + ";" + String.valueOf(kp.getId());
							}

							kpIds = str;
						}

						if (kpIds == null) {
							kpIds = "";
						}
						this.mKpAdapter.notifyDataSetChanged();

						EditAsynTask editAsynTask = new EditAsynTask();
						editAsynTask.execute(
								String.valueOf(this.mVideo.getVideoInfo()
										.getSdbId()), "1", kpIds);
					}
				}
			}

			break;

		}
	}

	// args: video id, edit type, new value
	class EditAsynTask extends AsyncTask<String, Void, Void> {
		/**
		 * The parsed arguments are kept in fields so onPostExecute knows what to commit or revert.
		 */
		private long videoId;
		private int type;
		private String info;
		/**
		 * Zero means success; any other value is the server's err value or a local code set in
		 * doInBackground.
		 */
		private int errCode = 0;

		@Override
		protected Void doInBackground(String... args) {
			// Arguments are video id, edit type and new value; a non-numeric id or type throws
			// NumberFormatException, which is not caught here.
			videoId = Long.valueOf(args[0]).longValue();
			type = Integer.valueOf(args[1]).intValue();
			info = args[2];

			DefaultHttpClient httpclient = null;
			try {
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", "UTF-8");
				// Waits up to 5 seconds to connect and 30 seconds for data.
				HttpConnectionParams.setConnectionTimeout(parms, 5 * 1000);
				HttpConnectionParams.setSoTimeout(parms, 30 * 1000);

				httpclient = new DefaultHttpClient(parms);
				HttpPost httppost = new HttpPost(
						"https://api.coursehub.example/api/column/editColumnVideo");
				// The request carries the login session as a JSESSIONID cookie.
				httppost.setHeader("Cookie",
						"JSESSIONID=" + myApp.getSessionId());
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				JSONObject json = new JSONObject();
				json.put("videoid", videoId);
				json.put("type", type);
				// The course id is sent as columnid along with the video id and edit type.
				json.put("columnid", mCourseInfo.getCourseId());
				// Types 2 and 5 send info as an integer, so the free flag "1" becomes 1; types 0,
				// 1, 3 and 4 send the string; any other type sends no info key.
				switch (type) {
				case 0:
				case 1:
				case 3:
				case 4:
					json.put("info", info);
					break;
				case 2:
				case 5:
					json.put("info", Integer.valueOf(info));
					break;
				}

				// The JSON text travels as a single UTF-8 url-encoded form field named
				// editColumnVideo.
				nameValuePairs.add(new BasicNameValuePair("editColumnVideo",
						json.toString()));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						HTTP.UTF_8));
				HttpResponse response = httpclient.execute(httppost);
				// A non-200 status gives 101. A 200 body is parsed as JSON and its err value is
				// copied; a body that is not valid JSON or has no err key throws JSONException,
				// which gives 102.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String strResult = EntityUtils.toString(response
							.getEntity());
					strResult = strResult.trim();

					JSONObject result = new JSONObject(strResult);
					errCode = result.getInt("err");
				} else {
					errCode = 101;
				}

			} catch (IOException e) {
				// Network and stream failures give 103.
				errCode = 103;
			} catch (JSONException e) {
				errCode = 102;
			} finally {
				// The connection manager is shut down on every exit from the try block.
				if (httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dialog.dismiss();

			if (errCode == 0) {
				mChanged = true;
				if (type == 3) {
					mVideo.getVideoInfo().setTitle(info);
				} else if (type == 4) {
					mVideo.getVideoInfo().setDescription(info);
				} else if (type == 2) {
					mVideo.setIsFree("1".equals(info));
				} else if (type == 1) {
					// mVideo's id list is rebuilt from mKpList, so the confirmed ids match the
					// list on screen.
					mVideo.getKnowledgePointIdList().clear();
					for (int i = 0; i < mKpList.size(); i++) {
						mVideo.addKnowledgePointId(mKpList.get(i).getId());
					}
				}

				Toast.makeText(CourseVideoSettingsActivity.this, "修改微课成功!",
						Toast.LENGTH_SHORT).show();
			} else {
				// On failure each type puts its view back from the last confirmed value in mVideo.
				if (type == 3) {
					mTvName.setText(mVideo.getVideoInfo().getTitle());
				} else if (type == 4) {
					mTvDescr.setText(mVideo.getVideoInfo().getDescription());
				} else if (type == 2) {
					mCbFree.setChecked(mVideo.getIsFree());
				} else if (type == 1) {
					// The display list is rebuilt from the confirmed ids, again skipping ids
					// MapManager cannot resolve.
					mKpList.clear();
					for (int i = 0; i < mVideo.getKnowledgePointIdList().size(); i++) {
						KnowledgePointInfo kp = MapManager.getInstance().getPointById(mVideo.getKnowledgePointIdList().get(i));
						if (kp != null) {
							mKpList.add(kp);
						}
					}
					mKpAdapter.notifyDataSetChanged();
				}
				// Type 5 has its own message saying the reorder failed; every other type gets the
				// general edit-failed toast.
				if (type != 5) {
					Toast.makeText(CourseVideoSettingsActivity.this,
							"很抱歉，修改微课失败!", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(CourseVideoSettingsActivity.this,
							"很抱歉，微课调序失败!", Toast.LENGTH_SHORT).show();
				}
			}
		}

	}
}
