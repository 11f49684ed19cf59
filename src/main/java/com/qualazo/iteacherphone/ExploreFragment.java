/*
 * Backs the explore screen, where eight tappable views open magazine, catalog, QR scan, group
 * search, user search, teacher, school and course screens. Results from the catalog picker, the QR
 * scanner and a video picker come back through onActivityResult. It opens a video search for a
 * chosen catalog, resolves a scanned link, or posts a picked file path to the handler, which
 * starts the import. Scanned group and school links are looked up on the server by two AsyncTasks.
 * These read the session cookie from the application object saved in onAttach and open a detail
 * screen on success or show a toast on failure.
 */
package com.qualazo.iteacherphone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.widget.Toast;

import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.common.Constants;
import com.qualazo.iteacherphone.course.CoursesActivity;
import com.qualazo.iteacherphone.db.RecordVideoService;
import com.qualazo.iteacherphone.group.GroupInfoActivity;
import com.qualazo.iteacherphone.group.GroupSearchActivity;
import com.qualazo.iteacherphone.magazine.MagazineListActivity;
import com.qualazo.iteacherphone.model.bean.GroupInfo;
import com.qualazo.iteacherphone.model.bean.SchoolInfo;
import com.qualazo.iteacherphone.school.SchoolDetailActivity;
import com.qualazo.iteacherphone.school.SchoolsActivity;
import com.qualazo.iteacherphone.utils.ImageUtil;
import com.qualazo.zxing.CaptureActivity;

import java.io.File;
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
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 视图：发现
 */
public class ExploreFragment extends Fragment implements View.OnClickListener {
    /**
     * Request codes for startActivityForResult; onActivityResult switches on them, so each must
     * stay distinct (101, 102, 103).
     */
    public final static int PICK_IMPORT_VIDEO = 101;
    public final static int REQUEST_CODE_SCAN_QRCODE = 102;
    private final static int REQUEST_CODE_CATALOG = 103;

    /**
     * Message.what used to carry a picked video's path from onActivityResult to the handler,
     * stored in the message data under "videoFilePath".
     */
    public final static int MSG_IMPORT_VIDEO_PICKED     = 4001;

    /**
     * Set in onAttach. Both AsyncTasks read the session id and login state from it, so they rely
     * on the fragment having been attached first.
     */
    private BaseApplication myApp = null;
    private Context ctx;

    private View vMagazine;
    private View vCatalog;
    private View vScan;
    private View vSearchGroup;
    private View vSearchUser;
    private View vGoodTeacher;
    private View vSchool;
    private View vCourse;

    /**
     * Built with the no-argument Handler constructor, so it runs messages on the looper of the
     * thread that creates the fragment, normally the main thread, where toasts and startActivity
     * are allowed.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == MSG_IMPORT_VIDEO_PICKED) {
                String vf = msg.getData().getString("videoFilePath");
                // A null path means the picked Uri could not be turned into a file path, so only a
                // toast saying the video file no longer exists is shown.
                if(vf == null) {
                    Toast logToast = Toast.makeText(getActivity(),
                            "该视频文件已不存在，请检查是否已被删除!", Toast.LENGTH_SHORT);
                    logToast.show();
                } else{
                    importVideo(vf);
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_explore, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ctx = activity;
        myApp = (BaseApplication)activity.getApplication();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for the options-menu callbacks below to be called at all; both only defer to the
        // superclass.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    private void initView(View view) {
        vMagazine = view.findViewById(R.id.vMagazine);
        vCatalog = view.findViewById(R.id.vCatalog);
        vScan = view.findViewById(R.id.vScan);
        vSearchGroup = view.findViewById(R.id.vSearchGroup);
        vSearchUser = view.findViewById(R.id.vSearchUser);
        vGoodTeacher = view.findViewById(R.id.vGoodTeacher);
        vSchool = view.findViewById(R.id.vSchool);
        vCourse = view.findViewById(R.id.vCourse);
        vMagazine.setOnClickListener(this);
        vCatalog.setOnClickListener(this);
        vScan.setOnClickListener(this);
        vSearchGroup.setOnClickListener(this);
        vSearchUser.setOnClickListener(this);
        vGoodTeacher.setOnClickListener(this);
        vSchool.setOnClickListener(this);
        vCourse.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Ids are compared one by one; a view not listed here is ignored.
        if(v.getId() == R.id.vMagazine) {
            Intent i = new Intent(getActivity(), MagazineListActivity.class);
            startActivity(i);
        } else if(v.getId() == R.id.vCatalog) {
            Intent intent = new Intent(getActivity(), CatalogActivity.class);
            // Started for a result so that the chosen catalog code comes back under
            // REQUEST_CODE_CATALOG.
            startActivityForResult(intent, REQUEST_CODE_CATALOG);
        } else if(v.getId() == R.id.vScan) {
            Intent openCameraIntent = new Intent(getActivity(), CaptureActivity.class);
            // The scanner returns the decoded text under the "result" extra, handled in the
            // REQUEST_CODE_SCAN_QRCODE case.
            startActivityForResult(openCameraIntent, REQUEST_CODE_SCAN_QRCODE);
        } else if(v.getId() == R.id.vSearchGroup) {
            Intent intent = new Intent(getActivity(), GroupSearchActivity.class);
            Bundle b = new Bundle();
            // Group search opens with catalogCode "000000", the same code importVideo passes for
            // recorded videos.
            b.putString("catalogCode", "000000");
            intent.putExtras(b);
            startActivity(intent);
        } else if(v.getId() == R.id.vSearchUser) {
            Intent intent = new Intent(getActivity(), UserSearchActivity.class);
            startActivity(intent);
        } else if(v.getId() == R.id.vGoodTeacher) {
            Intent intent = new Intent(getActivity(), GoodTeacherActivity.class);
            startActivity(intent);
        } else if(v.getId() == R.id.vSchool) {
            Intent intent = new Intent(getActivity(), SchoolsActivity.class);
            startActivity(intent);
        } else if(v.getId() == R.id.vCourse) {
            Intent intent = new Intent(getActivity(), CoursesActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        switch(requestCode) {
            case PICK_IMPORT_VIDEO: {
                if(resultCode == Activity.RESULT_OK){
                    // Converts the content Uri from the picker into a file-system path, which is
                    // handed through the handler instead of being imported here.
                    String inFilePath = ImageUtil.getImagePathFromUri(getActivity(), returnedIntent.getData());
                    Message msg = new Message();
                    msg.what = MSG_IMPORT_VIDEO_PICKED;
                    msg.getData().putString("videoFilePath", inFilePath);
                    handler.sendMessage(msg);
                }else{
                    // A cancelled pick only shows a toast saying no video file was selected.
                    Toast logToast = Toast.makeText(getActivity(),
                            "未选中要导入的视频文件!", Toast.LENGTH_SHORT);
                    logToast.show();
                }
                break;
            }
            case REQUEST_CODE_SCAN_QRCODE: {
                // A scan that did not return RESULT_OK is dropped without any message.
                if(resultCode == Activity.RESULT_OK){
                    Bundle b = returnedIntent.getExtras();
                    String codeString = b.getString("result");
                	// Links are matched by substring in the order group, user, school; any other
                	// decoded text is shown back in a toast.
                	if(codeString.contains("http://www.classvideo.example/api/web/viewGroup?id=")) {
                		int n = codeString.lastIndexOf("id=");
                		// The id is the run of digits right after the last "id=", cut at the first
                		// non-digit. For text ending in "?id=42&t=1", substring gives "42&t=1" and
                		// split("\\D")[0] gives "42".
                		String sId = codeString.substring(n+3).split("\\D")[0];
                		long groupId = Long.parseLong(sId);
                		GetGroupInfoAsynTask getGroupInfoAsynTask = new GetGroupInfoAsynTask();                    
                        // The group is fetched off the main thread;
                        // GetGroupInfoAsynTask.onPostExecute then opens GroupInfoActivity or shows
                        // a failure toast.
                        getGroupInfoAsynTask.execute(groupId);
                	} else if(codeString.contains("http://www.classvideo.example/api/web/viewUser?id=")) {
                		int n = codeString.lastIndexOf("id=");
                		String sId = codeString.substring(n+3).split("\\D")[0];
                		long userId = Long.parseLong(sId);

						Bundle bundle = new Bundle();
						// UserInfoActivity gets type 0 and the scanned user id; no server call is
						// made for users here.
						bundle.putInt("type", 0);
                        bundle.putLong("userId", userId);
                        Intent intent = new Intent(getActivity(), UserInfoActivity.class);
						intent.putExtras(bundle);
                        startActivity(intent);
                	} else if(codeString.contains("http://www.classvideo.example/mobile/school.jsp") && codeString.contains("schoolid=")) {
                        int n = codeString.lastIndexOf("schoolid=");
                        // "schoolid=" is 9 characters long, so n+9 starts at the first digit of
                        // the id, which is then cut at the next non-digit as for groups.
                        String sId = codeString.substring(n+9).split("\\D")[0];
                        long schoolId = Long.parseLong(sId);
                        GetSchoolInfoAsynTask getSchoolInfoAsynTask = new GetSchoolInfoAsynTask();
                        getSchoolInfoAsynTask.execute(schoolId);
                    } else {
                    	Toast logToast = Toast.makeText(getActivity(),
                        		"扫描二维码解码: " + codeString, Toast.LENGTH_SHORT);
                    	logToast.show();
                    }
                }
                break;
            }
            case REQUEST_CODE_CATALOG: {
                if(resultCode == Activity.RESULT_OK){
                    Bundle bundle = returnedIntent.getExtras();
                    String catalogCode = bundle.getString("catalogCode");
                    Intent i = new Intent(getActivity(), VideoSearchActivity.class);
                    Bundle b = new Bundle();
                    // An empty keyword with the chosen catalog code asks VideoSearchActivity for
                    // that catalog, with selection turned off.
                    b.putString("keyString", "");
                    b.putString("catalogCode", catalogCode);
                    b.putBoolean("selectEnabled", false);
                    i.putExtras(b);
                    // Started from the host activity with no request code, so nothing comes back
                    // to this fragment.
                    getActivity().startActivity(i);
                }
                break;
            }
        }
    }

    /**
     * Opens VideoConvertActivity for a file that still exists. A file whose path contains
     * Constants.RECORD_PATH is first looked up among the recorded-video records, and a match only
     * gives a toast that the video already exists. Only these files are also given catalog code
     * "000000" and custom folder id 0.
     */
    private void importVideo(String filePath) {
        File file = new File(filePath);
        if(!file.exists()){
            Toast logToast = Toast.makeText(getActivity(),
                    "视频文件已不存在，请检查是否已被删除", Toast.LENGTH_SHORT);
            logToast.show();
        }else{
            // The file name for the lookup skips RECORD_PATH plus one more character. For a path
            // made of RECORD_PATH followed by "/a.mp4", the name looked up is "a.mp4".
            if(filePath.contains(Constants.RECORD_PATH)){
                // 检查当前的录制视频里面是否已经存在
                String filename = filePath.substring(Constants.RECORD_PATH.length() + 1);
                RecordVideoService recordService = new RecordVideoService(getActivity());
                if (recordService.findByFilename(filename) != null) {
                    Toast logToast = Toast.makeText(getActivity(), "视频文件已经存在", Toast.LENGTH_SHORT);
                    logToast.show();
                } else {
                    Intent i = new Intent(getActivity(), VideoConvertActivity.class);
                    Bundle b = new Bundle();
                    b.putString("filePath", filePath);
                    b.putString("catalogCode", "000000");
                    b.putLong("customFolderId", 0);
                    i.putExtras(b);
                    startActivity(i);
                }
            } else {
                // Files outside RECORD_PATH get only filePath, with no catalog code or folder id.
                Intent i = new Intent(getActivity(), VideoConvertActivity.class);
                Bundle b = new Bundle();
                b.putString("filePath", filePath);
                i.putExtras(b);
                startActivity(i);
            }
        }
    }

	/**
	 * Inner, non-static task that fetches one group by id and opens its info screen. It uses the
	 * enclosing fragment's myApp, getActivity() and startActivity().
	 */
	class GetGroupInfoAsynTask extends AsyncTask<Long, Void, GroupInfo> {

		@Override
        protected GroupInfo doInBackground(Long... ids) {
			// Only the first id passed to execute is used.
			long groupId = ids[0];
			GroupInfo group = null;
			DefaultHttpClient httpclient = null;
			try {
                HttpParams parms = new BasicHttpParams();
                parms.setParameter("charset", "UTF-8");
                // Connecting may take up to 5000 ms and each read up to 30000 ms. Going past
                // either throws an IOException, which is caught below.
                HttpConnectionParams.setConnectionTimeout(parms, 5000);
                HttpConnectionParams.setSoTimeout(parms, 30000);
                httpclient = new DefaultHttpClient(parms);

                HttpPost httppost = new HttpPost("https://www.classvideo.example/api/web/getGroupInfo");
                // The server session is sent as a JSESSIONID cookie built from the id held by the
                // application object.
                httppost.setHeader("Cookie", "JSESSIONID="+myApp.getSessionId());

                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("groupId", String.valueOf(groupId)));
                httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                
                HttpResponse response = httpclient.execute(httppost);
                int code = response.getStatusLine().getStatusCode();
                if (code == HttpStatus.SC_OK) {
                    String strResult = EntityUtils.toString(response.getEntity());
                    strResult = strResult.trim();
                	JSONObject jsonObj = new JSONObject(strResult);
                    
                    // A reply without "err" counts as success; any non-zero err leaves group null.
                    int nResult = 0;
                    if(jsonObj.has("err")) {
                        nResult = jsonObj.getInt("err");
                    }
                    
                    if(nResult==0) {
                    	group = new GroupInfo();
                    	group.setId(groupId);
                        // Every field except catalog is required, since getLong, getString and
                        // getInt throw JSONException when the key is absent.
                        group.setOwnerId(jsonObj.getLong("owner"));
                        group.setOwnerHead(jsonObj.getString("ownerHead"));
                        group.setOwnerNickname(jsonObj.getString("ownerNickname"));
                        group.setManagerId(jsonObj.getLong("manager"));
                        group.setManagerHead(jsonObj.getString("managerHead"));
                        group.setManagerNickname(jsonObj.getString("managerNickname"));
                        group.setGroupName(jsonObj.getString("title"));
                        group.setDescr(jsonObj.getString("info"));
                        group.setKeys(jsonObj.getString("keys"));
                        group.setGroupHead(jsonObj.getString("head"));
                        group.setMemberCount(jsonObj.getInt("userNum"));
                        group.setCreateDate(jsonObj.getLong("createDate"));
                        boolean isClosed;
                        // Any positive isClose marks the group closed; zero or a negative value
                        // leaves it open.
                        if(jsonObj.getInt("isClose")>0)
                        	isClosed = true;
                        else
                        	isClosed = false;
                        group.setIsClosed(isClosed);

                        if(jsonObj.has("catalog")) {
                            group.setCatalogCode(jsonObj.getString("catalog"));
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e){
            	e.printStackTrace();
            } finally {
                if (httpclient != null) {
                    // Shutting down the connection manager in finally releases the client's
                    // connections whether the request succeeded, failed or threw.
                    httpclient.getConnectionManager().shutdown();
                }
            }

			return group;
        }

        @Override
        protected void onPostExecute(GroupInfo group) {
        	// The fragment may have been detached while the request ran; without an activity there
        	// is nothing to start or toast on.
        	if(getActivity() == null) return;
        	if(group != null) {
        		Intent i = new Intent(getActivity(), GroupInfoActivity.class);
        		Bundle bundle = new Bundle();
        		bundle.putParcelable("group", group);
        		i.putExtras(bundle);
        		startActivity(i);
        	} else {
            	Toast logToast = Toast.makeText(getActivity(), "读取群信息失败!", Toast.LENGTH_SHORT);
            	logToast.show();
        	}
        }
	}

    /**
     * Same request pattern as the group task, but for a school. It also records whether the
     * current user has joined, and in onPostExecute it decides whether the school may be opened.
     */
    class GetSchoolInfoAsynTask extends AsyncTask<Long, Void, SchoolInfo> {
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on
         * the main thread, so the two never overlap.
         */
        private boolean mIsJoined = false;

        @Override
        protected SchoolInfo doInBackground(Long... ids) {
            long schoolId = ids[0];
            SchoolInfo school = null;
            DefaultHttpClient httpclient = null;
            try {
                HttpParams parms = new BasicHttpParams();
                parms.setParameter("charset", "UTF-8");
                HttpConnectionParams.setConnectionTimeout(parms, 5000);
                HttpConnectionParams.setSoTimeout(parms, 30000);
                httpclient = new DefaultHttpClient(parms);

                HttpPost httppost = new HttpPost("https://www.classvideo.example/api/school/getSchool");
                httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());

                List<NameValuePair> params = new ArrayList<NameValuePair>();
                // The form field is lowercase "schoolid", unlike "groupId" in the group request.
                params.add(new BasicNameValuePair("schoolid", String.valueOf(schoolId)));
                httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

                HttpResponse response = httpclient.execute(httppost);
                int code = response.getStatusLine().getStatusCode();
                if (code == HttpStatus.SC_OK) {
                    String strResult = EntityUtils.toString(response.getEntity());
                    strResult = strResult.trim();
                    JSONObject jsonObj = new JSONObject(strResult);

                    int nResult = 0;
                    if(jsonObj.has("err")) {
                        nResult = jsonObj.getInt("err");
                    }

                    if(nResult==0) {
                        school = new SchoolInfo();
                        school.setSchoolId(jsonObj.getLong("schoolid"));
                        school.setSchoolName(jsonObj.getString("title"));
                        school.setSimpleName(jsonObj.getString("simpletitle"));
                        school.setDescr(jsonObj.getString("content"));
                        school.setSchoolLogo(jsonObj.getString("head"));
                        school.setUserCount(jsonObj.getInt("usernum"));
                        school.setTeacherCount(jsonObj.getInt("teachernum"));
                        school.setVideoCount(jsonObj.getInt("videonum"));
                        school.setAuthStatus(jsonObj.getInt("authstatus"));
                        boolean isClosed;
                        // Here any non-zero isclose, including a negative one, means closed, while
                        // the group check needs a value above zero.
                        if(jsonObj.getInt("isclose")==0)
                            isClosed = false;
                        else
                            isClosed = true;
                        // Right after this, a non-zero "join" sets mIsJoined, which travels to
                        // SchoolDetailActivity as "isJoined".
                        school.setIsClosed(isClosed);
                        //判断是否已经加入了该学校
                        mIsJoined = !(jsonObj.getInt("join") == 0);

                        school.setCreateDate(jsonObj.getLong("createdate"));

                        // Creator fields come from the nested "manager" object, which must be
                        // present.
                        JSONObject creator = jsonObj.getJSONObject("manager");
                        school.setCreatorId(creator.getLong("userid"));
                        school.setCreatorNickname(creator.getString("nickname"));
                        school.setCreatorHead(creator.getString("head"));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e){
                e.printStackTrace();
            } finally {
                if (httpclient != null) {
                    httpclient.getConnectionManager().shutdown();
                }
            }

            return school;
        }

        @Override
        protected void onPostExecute(SchoolInfo school) {
            if(getActivity() == null) return;
            // An open school always opens the detail screen. A closed one opens only when a user
            // is logged in and their id equals the creator id, and getUserInfo() is reached only
            // once getIsLoggedin() is true because && short-circuits. Otherwise a closed-school
            // toast appears.
            if(school != null) {
                //检查学校状态，如果学校已关闭了，自己不是创建人的话，是不能进入的
                if(!school.getIsClosed()){
                    //学校已开通
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("schoolInfo", school);
                    bundle.putBoolean("isJoined", mIsJoined);
                    Intent intent = new Intent(getActivity(), SchoolDetailActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }else if(myApp.getIsLoggedin() && myApp.getUserInfo().getUserId() == school.getCreatorId()) {
                    //学校已关闭，但如果时当前登录用户为创建者，仍可以进入
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("schoolInfo", school);
                    bundle.putBoolean("isJoined", mIsJoined);
                    Intent intent = new Intent(getActivity(), SchoolDetailActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }else{
                    String text = getResources().getString(R.string.tip_school_is_closed);
                    Toast toast = Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT);
                    toast.show();
                }
            } else {
                // Reached when doInBackground returned null, for example on a non-200 status or a
                // non-zero err.
                String text = getResources().getString(R.string.error_get_school_info);
                Toast logToast = Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT);
                logToast.show();
            }
        }
    }
}
