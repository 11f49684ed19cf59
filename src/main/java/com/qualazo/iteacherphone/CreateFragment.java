/*
 * Shows a menu of create and manage entries and routes each tap to the matching activity, sending
 * a logged-out user to LoginActivity for every entry except images-to-video, recording, video
 * import and my works. Results from the create activities, plus new-video and new-group events
 * from the three event managers, start a looping "new" badge; tapping the matching entry stops the
 * video, group, school and course badges. A picked video goes through onActivityResult, then the
 * handler, then importVideo, and ends in VideoConvertActivity. A VIP request goes from applyVIP's
 * dialog to ApplyVIPAsynTask, which posts the form and shows the server's result as a toast.
 * onCreate must run before onCreateView, because initView reads myApp; listeners are added in
 * onCreate and removed in onDestroy.
 */
package com.qualazo.iteacherphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.common.Constants;
import com.qualazo.iteacherphone.course.CoursesManagerActivity;
import com.qualazo.iteacherphone.course.CreateCourseActivity;
import com.qualazo.iteacherphone.db.RecordVideoService;
import com.qualazo.iteacherphone.group.CreateGroupActivity;
import com.qualazo.iteacherphone.group.GroupsActivity;
import com.qualazo.iteacherphone.images2video.pick.StepsActivity;
import com.qualazo.iteacherphone.interfaces.OnGroupEventListener;
import com.qualazo.iteacherphone.interfaces.OnSystemEventListener;
import com.qualazo.iteacherphone.interfaces.OnVideoEventListener;
import com.qualazo.iteacherphone.manager.GroupEventManager;
import com.qualazo.iteacherphone.manager.SystemEventManager;
import com.qualazo.iteacherphone.manager.VideoEventManager;
import com.qualazo.iteacherphone.model.bean.CommentInfo;
import com.qualazo.iteacherphone.model.bean.GroupInfo;
import com.qualazo.iteacherphone.model.bean.GroupMemberInfo;
import com.qualazo.iteacherphone.model.bean.MissionInfo;
import com.qualazo.iteacherphone.model.bean.course.CourseInfo;
import com.qualazo.iteacherphone.school.SchoolCreateActivity;
import com.qualazo.iteacherphone.school.SchoolsActivity;
import com.qualazo.iteacherphone.utils.ImageUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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

public class CreateFragment extends Fragment implements View.OnClickListener, OnVideoEventListener, OnSystemEventListener, OnGroupEventListener
{
	/**
	 * Request codes must stay distinct, because onActivityResult uses them to tell the four
	 * results apart.
	 */
	public final static int PICK_IMPORT_VIDEO = 101;
	public final static int REQUEST_CODE_CREATE_COURSE = 102;
	public final static int REQUEST_CODE_CREATE_GROUP= 103;
	public final static int REQUEST_CODE_CREATE_SCHOOL= 104;
	/**
	 * Message code the handler checks before it reads the picked video path from the message data.
	 */
	public static final int MSG_IMPORT_VIDEO_PICKED = 4001;
	/**
	 * Built once in initView, shown when a VIP request starts, and dismissed by onPostExecute or
	 * onDestroy.
	 */
	private ProgressDialog dialog;
	private BaseApplication myApp;
	private View vNewRecord;
	private View vImages2Video;
	private View vImportVideo;
	private View vCreateCourse;
	private View vCreateGroup;
	private View vCreateSchool;
	private View vMyWorks;
	private View vCourseManager;
	private View vGroupManager;
	private View vSchoolManager;
	private ImageView ivVIPFlag;
	private Button btnApplyVIP;
	/**
	 * Badge icons: startNewAnimaition shows them and loops an animation; stopNewAnimaition stops
	 * it and hides them.
	 */
	private ImageView ivNewVideoFlag;
	private ImageView ivNewCourseFlag;
	private ImageView ivNewSchoolFlag;
	private ImageView ivNewGroupFlag;
	private View vSubmissionLogs;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		View view = inflater.inflate(R.layout.fragment_create, container, false);
		initView(view);
		return view;
	}	

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Set here because initView and the click handlers read login and user state from it, and
		// onCreate runs before onCreateView.
		myApp = (BaseApplication)getActivity().getApplication();
		setHasOptionsMenu(true);
		// Each registration is paired with a removeListener in onDestroy, so the managers drop
		// this fragment when it is destroyed.
		VideoEventManager.getManager().registerListener(this);
		SystemEventManager.getManager().registerListener(this);
		GroupEventManager.getManager().registerListener(this);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Closes the progress dialog in case a VIP request is still pending when the fragment goes
		// away.
		dialog.dismiss();
		VideoEventManager.getManager().removeListener(this);
		SystemEventManager.getManager().removeListener(this);
		GroupEventManager.getManager().removeListener(this);
	}
	
	/**
	 * Pass-through override; the fragment adds no menu items, although setHasOptionsMenu(true)
	 * lets it receive menu callbacks.
	 */
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
	    super.onCreateOptionsMenu(menu, inflater);
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
		return super.onOptionsItemSelected(item);
    }
	
	
	private void initView(View view)
	{
		vNewRecord = view.findViewById(R.id.vNewRecord);
		vImages2Video = view.findViewById(R.id.vImages2Video);
		vImportVideo = view.findViewById(R.id.vImportVideo);
		vCreateCourse = view.findViewById(R.id.vCreateCourse);
		vCreateGroup = view.findViewById(R.id.vCreateGroup);
		vCreateSchool = view.findViewById(R.id.vCreateSchool);
		vMyWorks =  view.findViewById(R.id.vMyWorks);
		vSubmissionLogs = view.findViewById(R.id.vSubmissionLogs);
		vCourseManager =  view.findViewById(R.id.vCourseManager);
		vGroupManager = view.findViewById(R.id.vGroupManager);
		vSchoolManager = view.findViewById(R.id.vSchoolManager);
		ivNewVideoFlag = view.findViewById(R.id.ivNewVideoFlag);
		ivNewCourseFlag = view.findViewById(R.id.ivNewCourseFlag);
		ivNewSchoolFlag = view.findViewById(R.id.ivNewSchoolFlag);
		ivNewGroupFlag = view.findViewById(R.id.ivNewGroupFlag);
		
		vImages2Video.setOnClickListener(this);
		vImportVideo.setOnClickListener(this);
		vNewRecord.setOnClickListener(this);
		vCreateCourse.setOnClickListener(this);
		vCreateSchool.setOnClickListener(this);
		vCreateGroup.setOnClickListener(this);
		vMyWorks.setOnClickListener(this);
		vCourseManager.setOnClickListener(this);
		vSubmissionLogs.setOnClickListener(this);
		vGroupManager.setOnClickListener(this);
		vSchoolManager.setOnClickListener(this);
		
		ivVIPFlag = view.findViewById(R.id.ivVIPFlag);
		btnApplyVIP = view.findViewById(R.id.btnApplyVIP);
		
		// The VIP icon and the apply button are always shown opposite each other; short-circuit
		// evaluation means getUserInfo is only read when the user is logged in.
		// onLoginStateChanged repeats this check.
		if(myApp.getIsLoggedin() && myApp.getUserInfo().getIsVip())
		{
			ivVIPFlag.setVisibility(View.VISIBLE);
			btnApplyVIP.setVisibility(View.INVISIBLE);
		}
		else
		{
			ivVIPFlag.setVisibility(View.INVISIBLE);
			btnApplyVIP.setVisibility(View.VISIBLE);
		}
		
		btnApplyVIP.setOnClickListener(this);
		// Indeterminate because the VIP request reports no progress, only completion.
		dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
	}
	
	/**
	 * Hides the badge whether or not it was animating; the null check covers a badge that never
	 * got an animation background, so calling it on an idle badge just hides it.
	 */
	private void stopNewAnimaition(ImageView iv)
	{
		AnimationDrawable animation = (AnimationDrawable)iv.getBackground();
		if (animation != null)
		{
			if (animation.isRunning())
				animation.stop();
		}

		iv.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Setting the background each time gives a fresh drawable; setOneShot(false) makes it loop,
	 * and stopping a running animation before start() restarts it from the first frame.
	 */
	private void startNewAnimaition(ImageView iv)
	{
		iv.setVisibility(View.VISIBLE);
		iv.setBackgroundResource(R.anim.anim_new);

		AnimationDrawable animation = (AnimationDrawable)iv.getBackground();
		animation.setOneShot(false);

		if (animation.isRunning())
			animation.stop();
		animation.start();
	}

	/**
	 * Dispatches on view id; the VIP button is matched by reference instead, because it is the
	 * only view compared that way.
	 */
	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.vImages2Video)
		{
			Intent intent = new Intent(getActivity(), StepsActivity.class);
			Bundle bundle = new Bundle();
			// Same default catalog code and folder id as the record entry and both importVideo
			// branches.
			bundle.putString("catalogCode", "000000");
			bundle.putLong("customFolderId", 0L);
			intent.putExtras(bundle);
			startActivity(intent);
		}
		else if (v.getId() == R.id.vImportVideo)
		{
			// Opens a system picker limited to video types; the chosen item comes back to
			// onActivityResult under PICK_IMPORT_VIDEO.
			Intent i = new Intent(Intent.ACTION_PICK);
			i.setType("video/*");
			startActivityForResult(i, PICK_IMPORT_VIDEO);
		}
		else if (v.getId() == R.id.vNewRecord)
		{
			Intent intent = new Intent(getActivity(), RecordActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("catalogCode", "000000");
			bundle.putLong("customFolderId", 0L);
			intent.putExtras(bundle);
			startActivity(intent);
		}
		else if (v.getId() == R.id.vMyWorks)
		{
			// The badge is cleared as soon as the entry is tapped; in the group, school and course
			// entries this happens before the login check, so it is cleared even when login is
			// required.
			stopNewAnimaition(ivNewVideoFlag);
			
			Intent i = new Intent(getActivity(), MyWorksActivity.class);
			startActivity(i);
		}
		else if (v.getId() == R.id.vCreateCourse)
		{
			// Only logged-in users reach the create screen; others go to LoginActivity without a
			// result request, so no badge follows.
			if(myApp.getIsLoggedin())
			{
				Intent intent = new Intent(getActivity(), CreateCourseActivity.class);
				startActivityForResult(intent, REQUEST_CODE_CREATE_COURSE);
			}
			else
			{
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
			}
		}
		else if (v.getId() == R.id.vCreateGroup)
		{
			if(myApp.getIsLoggedin())
			{
				Intent intent = new Intent(getActivity(), CreateGroupActivity.class);
				startActivityForResult(intent, REQUEST_CODE_CREATE_GROUP);
			}
			else
			{
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
			}
		}
		else if (v.getId() == R.id.vCreateSchool)
		{
			if(myApp.getIsLoggedin())
			{
				Intent intent = new Intent(getActivity(), SchoolCreateActivity.class);
				startActivityForResult(intent, REQUEST_CODE_CREATE_SCHOOL);
			}
			else
			{
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
			}
		}
		else if (v.getId() == R.id.vSubmissionLogs)
		{
			if(myApp.getIsLoggedin())
			{
				Intent i = new Intent(getActivity(), SubmissionHistoryActivity.class);
				startActivity(i);
			}
			else
			{
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
			}
		}
		else if (v.getId() == R.id.vGroupManager)
		{
			stopNewAnimaition(ivNewGroupFlag);
			
			if(myApp.getIsLoggedin())
			{
				Intent intent = new Intent(getActivity(), GroupsActivity.class);
				Bundle bundle = new Bundle();
				// Tells GroupsActivity to allow creating groups from its screen.
				bundle.putBoolean("createEnabled", true);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			else
			{
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
			}
		}
		else if (v.getId() == R.id.vSchoolManager)
		{
			stopNewAnimaition(ivNewSchoolFlag);
			
			if(myApp.getIsLoggedin())
			{
				Intent intent = new Intent(getActivity(), SchoolsActivity.class);
				startActivity(intent);
			}
			else
			{
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
			}
		}
		else if (v.getId() == R.id.vCourseManager)
		{
			stopNewAnimaition(ivNewCourseFlag);
			
			if(myApp.getIsLoggedin())
			{
				Intent intent = new Intent(getActivity(), CoursesManagerActivity.class);
				startActivity(intent);
			}
			else
			{
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
			}
		}
		else if(v == btnApplyVIP)
		{
			if(myApp.getIsLoggedin())
				applyVIP();
			else
			{
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent)
	{
		super.onActivityResult(requestCode, resultCode, returnedIntent);

		switch (requestCode)
		{
		// The picked URI is turned into a file path, which can be null; the handler deals with the
		// null case.
		case PICK_IMPORT_VIDEO:
			if (resultCode == Activity.RESULT_OK)
			{
				String inFilePath = ImageUtil.getImagePathFromUri(getActivity(), returnedIntent.getData());
				Message msg = new Message();
				msg.what = MSG_IMPORT_VIDEO_PICKED;
				msg.getData().putString("videoFilePath", inFilePath);
				// Posting through the handler defers the import until onActivityResult has
				// returned.
				handler.sendMessage(msg);
			}
			else
			{
				// Any non-OK result, including a cancelled picker, only shows a toast.
				Toast logToast = Toast.makeText(getActivity(), "未选中要导入的视频文件!", Toast.LENGTH_SHORT);
				logToast.show();
			}
			break;
		case REQUEST_CODE_CREATE_COURSE:
			if (resultCode == Activity.RESULT_OK)
			{
				// The course badge starts only when the returned extras carry a "course" parcel;
				// the group and school results need only RESULT_OK.
				CourseInfo newCourse = (CourseInfo)returnedIntent.getExtras().getParcelable("course");
				if(newCourse != null)
					startNewAnimaition(ivNewCourseFlag);
			}
			break;
		case REQUEST_CODE_CREATE_GROUP:
			if (resultCode == Activity.RESULT_OK)
				startNewAnimaition(ivNewGroupFlag);
			break;
		case REQUEST_CODE_CREATE_SCHOOL:
			if (resultCode == Activity.RESULT_OK)
				startNewAnimaition(ivNewSchoolFlag);
			break;
		}
	}
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the fragment, so
	 * handleMessage runs there.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if(msg.what == MSG_IMPORT_VIDEO_PICKED)
			{
				String videoFilePath = msg.getData().getString("videoFilePath");
				// A null path means the URI could not be resolved to a file, so the user is told
				// the file is gone.
				if(videoFilePath == null)
				{
					Toast logToast = Toast.makeText(getActivity(), "该视频文件已不存在，请检查是否已被删除!", Toast.LENGTH_SHORT);
					logToast.show();
				}
				else
				{
					importVideo(videoFilePath);
				}
			}
		}
	};
	
	/**
	 * Checks that the file exists, skips files from the record directory that are already in the
	 * record database, and otherwise hands the path to VideoConvertActivity.
	 */
	private void importVideo(String filePath)
	{
		File file = new File(filePath);
		if (!file.exists())
		{
			Toast logToast = Toast.makeText(getActivity(), "视频文件已不存在，请检查是否已被删除", Toast.LENGTH_SHORT);
			logToast.show();
		}
		else
		{
			if (filePath.contains(Constants.RECORD_PATH))
			{
				// Takes the file name by skipping the record directory and one separator
				// character. For example, with a record path of "/rec" and a file path of
				// "/rec/a.mp4", index 5 gives "a.mp4". This assumes the directory sits at the
				// start of the path.
				String filename = filePath.substring(Constants.RECORD_PATH.length() + 1);
				RecordVideoService recordService = new RecordVideoService(getActivity());
				// A record-database match means the file was already imported, so only a toast is
				// shown.
				if (recordService.findByFilename(filename) != null)
				{
					Toast logToast = Toast.makeText(getActivity(), "视频文件已经存在", Toast.LENGTH_SHORT);
					logToast.show();
				}
				else
				{

					Intent i = new Intent(getActivity(), VideoConvertActivity.class);
					Bundle b = new Bundle();
					b.putString("filePath", filePath);
					b.putString("catalogCode", "000000");
					b.putLong("customFolderId", 0L);
					i.putExtras(b);
					startActivity(i);
				}
			}
			else
			{
				// Files outside the record directory skip the duplicate lookup and always go to
				// conversion.
				Intent i = new Intent(getActivity(), VideoConvertActivity.class);
				Bundle b = new Bundle();
				b.putString("filePath", filePath);
				b.putString("catalogCode", "000000");
				b.putLong("customFolderId", 0L);
				i.putExtras(b);
				startActivity(i);
			}
		}
	}

	/**
	 * Any new-video event starts the my-works badge, whatever its catalog or folder.
	 */
	@Override
	public void onNewVideo(int vid, String catalogCode, long customFolderId, boolean editQuery)
	{
		startNewAnimaition(ivNewVideoFlag);
	}

	/**
	 * These empty handlers exist only to satisfy the listener interfaces; these events do not
	 * change this screen.
	 */
	@Override
	public void onVideoPropertyChanged(int vid, String oldCatalogCode, String newCatalogCode, long oldCustomFolderId,
			long newCustomFolderId, String title, String description)
	{
		
	}

	@Override
	public void onVideoFileModified(int vid, long duration, long filesize)
	{
		
	}

	@Override
	public void onVideoDeleted(int vid, String catalogCode, long customFolderId)
	{
		
	}
	
	@Override
	public void onVideoFavorite(long sdbId, String catalogCode, boolean bRemove)
	{
	}
	
	@Override
	public void onNetworkChanged(NetworkInfo info)
	{
	}

	/**
	 * Recomputes the VIP icon and apply button with the same rule as initView, so logging in or
	 * out updates them.
	 */
	@Override
	public void onLoginStateChanged(int logged)
	{
		if(myApp.getIsLoggedin() && myApp.getUserInfo().getIsVip())
		{
			ivVIPFlag.setVisibility(View.VISIBLE);
			btnApplyVIP.setVisibility(View.INVISIBLE);
		}
		else
		{
			ivVIPFlag.setVisibility(View.INVISIBLE);
			btnApplyVIP.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onUserInfoUpdate()
	{
		
	}

	@Override
	public void onNotifyCountChanged(int count)
	{
		
	}

	@Override
	public void onPointsChanged(long newPoints)
	{	
	}
	
	/**
	 * Builds a form prefilled from the user's real name, mobile and email; workplace starts empty.
	 * The positive button checks the fields and starts ApplyVIPAsynTask, and the builder's buttons
	 * close the dialog, so a failed check ends with its toast.
	 */
	private void applyVIP()
	{
		View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_apply_vip, null);
		final EditText etRealname = dialogView.findViewById(R.id.etRealname);
		etRealname.setText(myApp.getUserInfo().getRealname());
		
		final EditText etMobile = dialogView.findViewById(R.id.etMobile);
		etMobile.setText(myApp.getUserInfo().getMobile());
		
		final EditText etWorkplace = dialogView.findViewById(R.id.etWorkplace);
		final EditText etEmail = dialogView.findViewById(R.id.etEmail);
		etEmail.setText(myApp.getUserInfo().getEmail());
		new AlertDialog.Builder(getActivity())
				.setTitle("修改或确认用户资料：")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setView(dialogView)
				.setPositiveButton("确定", new 
							DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dlg, int which)
								{
									// Fields are checked in order, and only the first empty one is
									// reported.
									if (etRealname.getText().length() < 1)
									{
										Toast toast = Toast.makeText(getActivity(), "真实姓名不能为空", Toast.LENGTH_SHORT);
										toast.show();
									}
									else if(etMobile.getText().length() < 1)
									{
										Toast toast = Toast.makeText(getActivity(), "手机号不能为空", Toast.LENGTH_SHORT);
										toast.show();
									}
									else if(etWorkplace.getText().length() < 1)
									{
										Toast toast = Toast.makeText(getActivity(), "工作单位不能为空", Toast.LENGTH_SHORT);
										toast.show();
									}
									else if(etEmail.getText().length() < 1)
									{
										Toast toast = Toast.makeText(getActivity(), "油箱地址不能为空", Toast.LENGTH_SHORT);
										toast.show();
									}
									else
									{
										String realname = etRealname.getText().toString();
										String mobile = etMobile.getText().toString();
										String workplace = etWorkplace.getText().toString();
										String email = etEmail.getText().toString();
										// The progress dialog is shown before the task starts;
										// onPostExecute dismisses it.
										dialog.show();
										ApplyVIPAsynTask applyVIPAsynTask = new ApplyVIPAsynTask();									
										applyVIPAsynTask.execute(realname, mobile, workplace, email);
									}
								}
							}
				)
				.setNegativeButton("取消", null)
				.show();
		// Runs after show(), so the prefilled name is selected for replacement once the dialog is
		// on screen.
		etRealname.selectAll();
		etRealname.setSelectAllOnFocus(true);
	}
	
	/**
	 * errCode is written in doInBackground and read in onPostExecute; AsyncTask makes background
	 * results visible to onPostExecute on the UI thread.
	 */
	class ApplyVIPAsynTask extends AsyncTask<String, Void, Void>
	{
		private int errCode;
		
		@Override
		protected Void doInBackground(String... args)
		{
			// Argument order must match the execute call in applyVIP: real name, mobile,
			// workplace, email.
			String realname = args[0];
			String mobile = args[1];
			String workplace = args[2];
			String email = args[3];
			
			DefaultHttpClient httpclient = null;
			try
			{
				HttpParams params = new BasicHttpParams();
				params.setParameter("charset", "UTF-8");
				// Allows 5 seconds to connect and 30 seconds of socket inactivity; exceeding
				// either throws an IOException, which maps to code 103.
				int timeoutConnection = 5000;
				HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
				int timeoutSocket = 30000;
				HttpConnectionParams.setSoTimeout(params, timeoutSocket);

				httpclient = new DefaultHttpClient(params);
				HttpPost httppost = new HttpPost("https://www.service.example/api/user/applyVip");
				// The request is tied to the app's current session through its session id cookie.
				httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
				
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				JSONObject json = new JSONObject();
				json.put("realname", realname);
				json.put("mobile", mobile);
				json.put("workplace", workplace);
				json.put("email", email);
				// All four fields travel as one JSON string in a single form field named
				// "applyVip", URL-encoded as UTF-8.
				nameValuePairs.add(new BasicNameValuePair("applyVip", json.toString()));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
				HttpResponse response = httpclient.execute(httppost);
				
				// Only HTTP 200 is parsed; a body that is not JSON or has no "err" integer throws
				// JSONException and becomes 102.
				if (response.getStatusLine().getStatusCode() == 200)
				{
					String strResult = EntityUtils.toString(response.getEntity()).trim();
					JSONObject jsonObj = new JSONObject(strResult);
					
					errCode = jsonObj.getInt("err");
				}
				else
				{
					// Any non-200 status is reported with client code 101.
					errCode = 101; // 网络错误
				}
			}
			catch (IOException e)
			{
				errCode = 103; // 超时错误
			}
			catch (JSONException e)
			{
				errCode = 102; // 数据错误
			}
			finally
			{
				// Shuts down the connection manager on success and on failure, so no connection is
				// left open.
				if (httpclient != null)
				{
					httpclient.getConnectionManager().shutdown();
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			// If the fragment has been detached, there is no activity to show a toast in, so the
			// result is dropped.
			if (getActivity() == null) return;
			dialog.dismiss();
			// Zero means success. Other codes pick a message from the table, and codes not listed
			// keep the default text; for example, err 7 shows the failure prefix plus the
			// unknown-error message.
			if (errCode == 0)
			{
				Toast toast = Toast.makeText(getActivity(), "VIP已申请，请等待平台管理员审核!", Toast.LENGTH_SHORT);
				toast.show();
			}
			else
			{
				String errMsg = "未知错误";
				switch(errCode)
				{
				case 1:errMsg = "请先登录";break;
				case 2:errMsg = "真实姓名不能是空";break;
				case 3:errMsg = "手机不能是空";break;
				case 4:errMsg = "手机格式错误";break;
				case 5:errMsg = "单位不存在";break;
				case 6:errMsg = "已经是VIP";break;
				
				case 101:errMsg = "网络错误";break;
				case 102:errMsg = "数据错误";break;
				case 103:errMsg = "网络超时错误";break;
				}
	
				Toast toast = Toast.makeText(getActivity(), "申请VIP失败："+errMsg, Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	}

	@Override
	public void onGroupInfoChanged(GroupInfo info)
	{
	}

	/**
	 * Any added group starts the group badge, the same as a successful return from
	 * CreateGroupActivity.
	 */
	@Override
	public void onGroupAdd(GroupInfo info)
	{
		startNewAnimaition(ivNewGroupFlag);
	}

	@Override
	public void onGroupMemberAdd(long groupId, GroupMemberInfo member)
	{
	}

	@Override
	public void onGroupMemberDel(long groupId, long userId)
	{
	}

	@Override
	public void onGroupNewMission(long groupId, MissionInfo item)
	{
	}

	@Override
	public void onGroupVideoCommentAdd(long groupVideoId, CommentInfo commentInfo)
	{
	}
}
