/*
 * Shows the user's recorded videos in a grid and keeps them in step with a remote video service. A
 * static list of VideoInfo records is loaded through RecordVideoService, or built from the device
 * media store when that yields nothing, and is shown through an adapter; when logged in it is
 * merged with the server's list. An upload streams the file over a raw socket with a resumable
 * offset and then posts metadata over HTTP. Every worker thread and AsyncTask reports back through
 * a single Handler, whose message codes drive list, store and UI updates. A popup menu and dialogs
 * let the user share, edit, or delete the selected video locally or remotely.
 */
package com.qualazo.iteacherphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.Toast;

import com.qualazo.iteacherphone.adapter.VideoFileGridViewAdapter;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.common.Constants;
import com.qualazo.iteacherphone.common.StreamTool;
import com.qualazo.iteacherphone.db.RecordVideoService;
import com.qualazo.iteacherphone.db.UploadLogService;
import com.qualazo.iteacherphone.model.bean.VideoInfo;
import com.qualazo.iteacherphone.utils.FormatUtils;
import com.qualazo.iteacherphone.utils.ImageUtil;
import com.qualazo.iteacherphone.utils.ShareTo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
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
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * 作品 fragment
 * 
 */
public class WorksFragment extends Fragment {
	private static final String TAG = "WorksFragment";
	/**
	 * Message codes for handler: 1 to 5 cover the socket transfer and the first metadata commit, 7
	 * and 8 the play-address update after a re-upload, 11 to 14 list sync and remote deletion, and
	 * 23 and 24 property edits.
	 */
	private static final int WHAT_FILE_UPLOAD_PROGRESS = 1;
	private static final int WHAT_FILE_UPLOAD_COMPLETED = 2;
	private static final int WHAT_INFO_COMMIT_COMPLETED = 3;
	private static final int WHAT_INFO_COMMIT_FAILED = 4;
	private static final int WHAT_FILE_REUPLOAD_COMPLETED = 5;
	private static final int WHAT_INFO_COMMIT_MODIFY_COMPLETED = 7;
	private static final int WHAT_INFO_COMMIT_MODIFY_FAILED = 8;
	private static final int WHAT_GET_VIDEOS_COMPLETED = 11;
	private static final int WHAT_GET_VIDEOS_FAILED = 12;
	private static final int WHAT_DELETE_SERVER_VIDEO_COMPLETED = 13;
	private static final int WHAT_DELETE_SERVER_VIDEO_FAILED = 14;
	private static final int WHAT_EDIT_VIDEO_SUCCESSED = 23;
	private static final int WHAT_EDIT_VIDEO_FAILED = 24;
	
	/**
	 * Host activity, set in onAttach; the progress toast checks it for null before using it.
	 */
	private Context ctx;
	/**
	 * Static, so every instance of this fragment shares one list and it outlives view recreation.
	 * initVideoList clears and refills it, and the adapter is handed this same object, so any
	 * structural change needs notifyDataSetChanged.
	 */
	private static List<VideoInfo> myVideoList = new ArrayList<VideoInfo>(); // 存放第一个GridView的数据
	private GridView mMyVideoGridView = null;// 第一个GridView的id
	private VideoFileGridViewAdapter mAdapter;
	/**
	 * Holds only the most recently started commit task; starting another replaces the reference
	 * without cancelling the earlier one.
	 */
	private CommitAsynTask commitAsynTask; // 异步提交信息任务
	/**
	 * Keeps a server-issued id per file between upload attempts: it is read before connecting,
	 * saved after the first reply, and removed once the whole file is sent.
	 */
	private UploadLogService logService; // 断点续传日志service
	/**
	 * Application object that supplies the login state, the session id and the user id for every
	 * request.
	 */
	private BaseApplication myApp;
	
	/**
	 * One overflow menu shared by all grid items; it is built once in onCreateView and anchored to
	 * whichever item was tapped.
	 */
	private PopupWindow popupWindow;
	private View popupView;
	/**
	 * Target of every popup and menu action; set by clickLoadMenu or setSelectedVideoInfo and
	 * never cleared after an action.
	 */
	private VideoInfo selectedVideoInfo = null;
	private Button mBtnCreate2;
	/**
	 * Empty-state view, shown only while the list has no entries.
	 */
	private ViewGroup vgStart;

	/**
	 * 写一个内部类继承Handler
	 */
	private Handler handler = new Handler() {
		// The handler is created without a Looper argument, so it binds to the thread that
		// constructs the fragment, and all the handling below runs there. Worker threads and
		// AsyncTasks only post Bundles here, and every list lookup is a linear scan keyed by
		// filename, local record id or server id.
		@Override
		public void handleMessage(Message msg) {
			// The progress value is a cumulative byte count, not a delta; a filename no longer in
			// the list drops the message.
			if (msg.what == WHAT_FILE_UPLOAD_PROGRESS) {
				String filename = msg.getData().getString("file");
				int length = msg.getData().getInt("size");
				VideoInfo vi = null;
				for (int i = 0; i < myVideoList.size(); i++) {
					if (filename.equals(myVideoList.get(i).getFilename())) {
						vi = myVideoList.get(i);
						break;
					}
				}
				if (vi == null) {
					return;
				}
				vi.setUploadedSize(length);
				mAdapter.notifyDataSetChanged();
				// The toast fires only when the count equals the stored file size exactly.
				if (length == vi.getFilesize() && ctx != null)
					Toast.makeText(ctx, R.string.success, Toast.LENGTH_SHORT)
							.show();
			} else if (msg.what == WHAT_FILE_UPLOAD_COMPLETED) {
				// The socket transfer has finished. The server's source id becomes both the stored
				// source id and the base of the remote playlist address: source id abc gives an
				// address ending in /ts/abc.m3u8. The metadata is then committed in
				// CommitAsynTask.
				String filename = msg.getData().getString("file");
				VideoInfo vi = null;
				for (int i = 0; i < myVideoList.size(); i++) {
					if (filename.equals(myVideoList.get(i).getFilename())) {
						vi = myVideoList.get(i);
						break;
					}
				}
				if (vi != null) {
					String bindId = msg.getData().getString("sourceid");
					vi.setSourceId(bindId);
					String remoteUrl = "http://video.videoapp.example/ts/" + bindId+ ".m3u8";
					vi.setRemoteUrl(remoteUrl);
					commitAsynTask = new CommitAsynTask();
					commitAsynTask.execute(vi);
				}
			} else if (msg.what == WHAT_FILE_REUPLOAD_COMPLETED) { //重新上传文件完毕，提交svr
				String filename = msg.getData().getString("file");
				VideoInfo vi = null;
				for (int i = 0; i < myVideoList.size(); i++) {
					if (filename.equals(myVideoList.get(i).getFilename())) {
						vi = myVideoList.get(i);
						break;
					}
				}
				// Same address derivation as a first upload, but a re-upload only changes the play
				// address of an existing server record, so CommitModifyAsynTask runs instead of a
				// full commit.
				if (vi != null) {
					String bindId = msg.getData().getString("sourceid");
					vi.setSourceId(bindId);
					String remoteUrl = "http://video.videoapp.example/ts/" + bindId+ ".m3u8";
					vi.setRemoteUrl(remoteUrl);
					CommitModifyAsynTask commitModifyAsynTask = new CommitModifyAsynTask();
					commitModifyAsynTask.execute(vi);
				}
			} else if (msg.what == WHAT_INFO_COMMIT_MODIFY_COMPLETED) {
				// Looked up by local record id, because the modify task reports the id rather than
				// the filename. The re-upload flag is cleared both in memory and in the store, and
				// the new remote address is persisted.
				int id = msg.getData().getInt("id");
				VideoInfo vi = null;
				for (int i = 0; i < myVideoList.size(); i++) {
					if (myVideoList.get(i).getId() == id) {
						vi = myVideoList.get(i);
						break;
					}
				}
				if (vi != null) {
					vi.setIsUpload(true);
					vi.setUploading(false);
					mAdapter.notifyDataSetChanged();
					vi.setNeedReupload(false);
					RecordVideoService recordVideoService = new RecordVideoService(
							getActivity());
					recordVideoService.updateAsNeedReupload(vi.getId(), false);
					recordVideoService.updateRemoteUrl(vi.getId(), vi.getRemoteUrl());
					Toast.makeText(getActivity(), "云端视频播放地址已修改!",
							Toast.LENGTH_SHORT).show();
				}
			} else if (msg.what == WHAT_INFO_COMMIT_MODIFY_FAILED) {
				Toast.makeText(getActivity(), "修改云端视频播放地址失败!",
						Toast.LENGTH_SHORT).show();
			} else if (msg.what == WHAT_INFO_COMMIT_COMPLETED) {
				// The metadata commit succeeded. CommitAsynTask has already written thumbUrl and
				// the server id onto this same VideoInfo object before it posted the message.
				String filename = msg.getData().getString("file");
				VideoInfo vi = null;
				for (int i = 0; i < myVideoList.size(); i++) {
					if (filename.equals(myVideoList.get(i).getFilename())) {
						vi = myVideoList.get(i);
						break;
					}
				}
				if (vi != null) {
					vi.setIsUpload(true);
					vi.setUploading(false);
					// The local file is renamed after the source id, so source id abc gives
					// abc.mp4; syncServerVideoList later matches local files to server records by
					// stripping this .mp4 suffix.
					String newFilename = vi.getSourceId() + ".mp4";
					
					File file = new File(Constants.RECORD_PATH 
							+ "/" + filename);
					File newFile = new File(Constants.RECORD_PATH 
							+ "/" + newFilename);
					// The rename happens only when the target resolves inside RECORD_PATH;
					// otherwise the original name is kept and that is what gets stored.
					if (isInsideRecordPath(newFile)) {
						vi.setFilename(newFilename);
						file.renameTo(newFile);
					} else {
						newFilename = filename;
					}
					
					mAdapter.notifyDataSetChanged();
					RecordVideoService recordVideoService = new RecordVideoService(
							getActivity());
					// Persists the new filename, the remote fields, the owner's user id and the
					// privacy flag together, with the uploaded flag set to true.
					recordVideoService.updateUpload(vi.getId(), newFilename,
							vi.getRemoteUrl(), vi.getSdbId(),
							vi.getTopicCode(), vi.getThumbUrl(), true,
							myApp.getUserId_2(), vi.getIsPrivate());
				}
			} else if (msg.what == WHAT_INFO_COMMIT_FAILED) {
				// Resets both flags so the item shows as not uploaded and can be uploaded again;
				// the error code in the message is not read.
				String filename = msg.getData().getString("file");
				VideoInfo vi = null;
				for (int i = 0; i < myVideoList.size(); i++) {
					if (filename.equals(myVideoList.get(i).getFilename())) {
						vi = myVideoList.get(i);
						break;
					}
				}
				if (vi != null) {
					vi.setIsUpload(false);
					vi.setUploading(false);
					mAdapter.notifyDataSetChanged();
				}
			} else if (msg.what == WHAT_GET_VIDEOS_COMPLETED) {
				// Merges the server list. The start view is checked again whatever the result,
				// because entries may have been added or removed.
				boolean changed = syncServerVideoList(msg.getData().getString("result"));
				hideOrShowStartView();
				if (changed) {
					mAdapter.notifyDataSetChanged();
				}
			} else if (msg.what == WHAT_GET_VIDEOS_FAILED) {
				Toast.makeText(getActivity(), "同步服务器端的视频列表失败!",
						Toast.LENGTH_SHORT).show();
			}else if (msg.what == WHAT_DELETE_SERVER_VIDEO_COMPLETED) {
				// Finds the first entry with the deleted server id. An entry with no local file is
				// removed from the store and the list; an entry with a file stays but reverts to
				// not uploaded, with server id 0. The success toast shows even when no entry
				// matched.
				int i = 0;
				//存放服务器云端id
				long sdbId = msg.getData().getLong("sdbId");
				VideoInfo vi = null;
				while(i < myVideoList.size()){
					vi = myVideoList.get(i);
				
					if(vi.getSdbId() == sdbId){
						RecordVideoService recordVideoService = new RecordVideoService(getActivity());
						if(vi.getFilename() == null){
							recordVideoService.delete(vi.getId());
							myVideoList.remove(i);
						}else{
							vi.setIsUpload(false);
							vi.setSdbId(0L);
							recordVideoService.setUnupload(vi.getId());
						}
						mAdapter.notifyDataSetChanged();
						break;
					}else{
						i++;
						continue;
					}
				}
				Toast.makeText(getActivity(), "删除服务器端视频记录成功!",
						Toast.LENGTH_SHORT).show();
			} else if (msg.what == WHAT_DELETE_SERVER_VIDEO_FAILED) {
				Toast.makeText(getActivity(), "删除服务器端视频记录失败!",
						Toast.LENGTH_SHORT).show();
			}else if (msg.what == WHAT_EDIT_VIDEO_SUCCESSED) {
				// Applies the edited title, description and privacy to the first entry with that
				// server id and mirrors them into the store; the toast shows even when nothing
				// matched.
				int i = 0;
				//存放服务器云端id
				long sdbId = msg.getData().getLong("sdbId");
				String title = msg.getData().getString("title");
				String descr = msg.getData().getString("descr");
				boolean isPrivate = msg.getData().getBoolean("private");
				VideoInfo vi = null;
				while(i < myVideoList.size()){
					vi = myVideoList.get(i);
					if(vi.getSdbId() == sdbId){
						vi.setTitle(title);
						vi.setDescription(descr);
						vi.setIsPrivate(isPrivate);
						RecordVideoService recordVideoService = new RecordVideoService(getActivity());
						recordVideoService.ModifyRemoteInfo(sdbId, title, descr, isPrivate);
						mAdapter.notifyDataSetChanged();
						break;
					}else{
						i++;
						continue;
					}
				}
				Toast.makeText(getActivity(), "修改微课信息成功!",
						Toast.LENGTH_SHORT).show();
			} else if (msg.what == WHAT_EDIT_VIDEO_FAILED) {
				Toast.makeText(getActivity(), "修改微课信息失败!",
						Toast.LENGTH_SHORT).show();
			} 
		}
	};
	
	/*
	 * 提交信息异步类
	 */
	class CommitAsynTask extends AsyncTask<VideoInfo, Void, Void> {
		/**
		 * Posts the video's metadata and thumbnail after the socket transfer. Every outcome posts
		 * one message, WHAT_INFO_COMMIT_COMPLETED or WHAT_INFO_COMMIT_FAILED, keyed by filename,
		 * so the item's uploading state is always cleared.
		 */
		@Override
		protected Void doInBackground(VideoInfo... params) {
			VideoInfo vi = params[0];
			try {
				// The thumbnail is read from THUMB_PATH using the entry's thumb name and is sent
				// as the cbfile part.
				FileBody cbfile = new FileBody(new File(Constants.THUMB_PATH+"/"+vi.getThumb()));

				// The connect and read timeouts are both 60 000 ms, so an unresponsive server can
				// hold this worker for up to a minute in each phase.
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", "UTF-8");

				// 设置连接超时和 Socket 超时：
				HttpConnectionParams.setConnectionTimeout(parms, 60 * 1000);
				HttpConnectionParams.setSoTimeout(parms, 60 * 1000);

				DefaultHttpClient httpclient = new DefaultHttpClient(parms);

				HttpPost httppost = new HttpPost(
						"https://www.videoapp.example/api/user/uploadVideo");
				// The request carries only the session cookie from the application object; no
				// other credential is sent.
				httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
				
				// Title and description are encoded as UTF-8 explicitly; the numeric fields and
				// the play URL are built with the default charset.
				StringBody title = new StringBody(vi.getTitle(), Charset.forName("UTF-8"));
				StringBody descr = new StringBody(vi.getDescription(), Charset.forName("UTF-8"));
				StringBody topiccode = new StringBody(String.valueOf(vi.getTopicCode()));
				StringBody duration = new StringBody(String.valueOf(vi.getDuration()));
				StringBody filesize = new StringBody(String.valueOf(vi.getFilesize()));
				StringBody playUrl = new StringBody(vi.getRemoteUrl());
				// Privacy is sent as the string 1 or 0.
				String is_private = "0";
				if(vi.getIsPrivate()){
					is_private = "1";
				}
				StringBody isPrivate = new StringBody(is_private);

				MultipartEntity reqEntity = new MultipartEntity(); 
				reqEntity.addPart("playUrl", playUrl);
				reqEntity.addPart("title",title);
				reqEntity.addPart("descr", descr);
				reqEntity.addPart("topiccode", topiccode);
				reqEntity.addPart("duration", duration);
				reqEntity.addPart("filesize", filesize);
				reqEntity.addPart("isprivate", isPrivate);
				reqEntity.addPart("cbfile", cbfile);
				httppost.setEntity(reqEntity);

				HttpResponse response = httpclient.execute(httppost);
				int code = response.getStatusLine().getStatusCode();
				// Only HTTP 200 with err 0 counts as success. A non-zero err is forwarded as
				// received, and any other status is reported with the local code 101.
				if (code == 200) {
					String strResult = EntityUtils.toString(response.getEntity()).trim();//json 格式的 response
					Log.d("MineFragment", strResult);
					
					JSONObject jsonObj = new JSONObject(strResult);
					int nResult = jsonObj.getInt("err");
					if(nResult == 0){
						String filename = vi.getFilename();
						String thumbUrl = jsonObj.getString("thumbUrl");
						// thumbUrl and videoid are written onto the shared VideoInfo from this
						// worker thread before the message is posted, so the handler reads them
						// afterwards.
						Long sdbId = jsonObj.getLong("videoid");
						vi.setThumbUrl(thumbUrl);
						vi.setSdbId(sdbId);
						Message msg = new Message();
						msg.getData().putString("file", filename);
						msg.what = WHAT_INFO_COMMIT_COMPLETED;
						handler.sendMessage(msg);
					}else{
						String filename = vi.getFilename();
						Message msg = new Message();
						msg.getData().putString("file", filename);
						msg.getData().putInt("err", nResult);
						msg.what = WHAT_INFO_COMMIT_FAILED;
						handler.sendMessage(msg);
					}
					
				} else {
					String filename = vi.getFilename();
					Message msg = new Message();
					msg.getData().putString("file", filename);
					msg.getData().putInt("err", 101);
					msg.what = WHAT_INFO_COMMIT_FAILED;
					handler.sendMessage(msg);
				}
				
			} catch (Exception e) {
				// Any exception, including a JSON parse error, becomes a commit failure with code
				// 101.
				e.printStackTrace();
				Message msg = new Message();
				msg.getData().putString("file", vi.getFilename());
				msg.getData().putInt("err", 101);
				msg.what = WHAT_INFO_COMMIT_FAILED;
				handler.sendMessage(msg);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
		}
	}
	
	/*
	 * 提交信息异步类 修改云端视频播放地址
	 */
	class CommitModifyAsynTask extends AsyncTask<VideoInfo, Void, Void> {
		/**
		 * After a re-upload, this tells the server the new play address of an existing server
		 * record. Success is reported by local record id; a non-200 status or an exception reports
		 * code 101.
		 */
		@Override
		protected Void doInBackground(VideoInfo... params) {
			VideoInfo vi = params[0];
			try {
				HttpParams parms = new BasicHttpParams(); 
				parms.setParameter("charset", "UTF-8");
				
				// 设置连接超时和 Socket 超时： 
				HttpConnectionParams.setConnectionTimeout(parms, 60 * 1000);
				HttpConnectionParams.setSoTimeout(parms, 60 * 1000);

				DefaultHttpClient httpclient = new DefaultHttpClient(parms);

				HttpPost httppost = new HttpPost("https://www.videoapp.example/api/user/editVideoPlayUrl");
				httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
				// The JSON holding videoid and playurl is sent as the value of one form field
				// named editVideoPlayUrl.
				JSONObject json = new JSONObject();
				json.put("videoid", vi.getSdbId());
				json.put("playurl", vi.getRemoteUrl());
				List <NameValuePair> paramList = new ArrayList<NameValuePair>(); 
				paramList.add(new BasicNameValuePair("editVideoPlayUrl", json.toString())); 
				httppost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));

				HttpResponse response = httpclient.execute(httppost);
				if (response.getStatusLine().getStatusCode() == 200) {
					String strResult = EntityUtils.toString(response.getEntity()).trim();
					
					JSONObject jsonObj = new JSONObject(strResult);
					int nResult = jsonObj.getInt("err");
					
					if(nResult == 0){						
						Message msg = new Message();
						msg.getData().putInt("id", vi.getId());
						msg.what = WHAT_INFO_COMMIT_MODIFY_COMPLETED;
						handler.sendMessage(msg);
					}else{
						Message msg = new Message();
						msg.getData().putInt("err", nResult);
						msg.what = WHAT_INFO_COMMIT_MODIFY_FAILED;
						handler.sendMessage(msg);
					}
				} else{
					Message msg = new Message();
					msg.getData().putInt("err", 101);
					msg.what = WHAT_INFO_COMMIT_MODIFY_FAILED;
					handler.sendMessage(msg);
				}
				
			} catch (Exception e) {
				Message msg = new Message();
				msg.getData().putInt("err", 101);
				msg.what = WHAT_INFO_COMMIT_MODIFY_FAILED;
				handler.sendMessage(msg);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
		}
	}

	/**
	 * 同步服务端和客户端的视频列表
	 * 
	 * @param strResult
	 *            json数据字符串
	 * @return 列表是否有变化
	 */
	private boolean syncServerVideoList(String strResult) {
		boolean isChanged = false;
		try {
			// A missing list key or malformed JSON throws into the catch, which returns whatever
			// isChanged held by then; changes already merged stay in place.
			JSONObject jsonObj = new JSONObject(strResult);
			JSONArray jArray = jsonObj.getJSONArray("list");
			int nsize = jArray.length();
			JSONObject jsonStr;
			VideoInfo videoInfo;

			RecordVideoService recordVideoService = new RecordVideoService(
					getActivity());
			// 逆序遍历服务端列表
			for (int i = nsize - 1; i >= 0; i--) {
				// Walking from the last server record to the first while new entries go in at
				// index 0 keeps the server's order: for records A, B, C the inserts happen as C,
				// then B, then A, leaving A, B, C at the top.
				jsonStr = jArray.getJSONObject(i); // 取出一条视频记录

				long id = jsonStr.getLong("videoid");
				String remoteUrl = jsonStr.getString("playUrl");
				// The bind id is the last path segment minus its final five characters, so
				// .../ts/abc.m3u8 gives abc; a segment shorter than five characters throws and
				// ends the merge.
				String[] ss = remoteUrl.split("/");
				String end = ss[ss.length - 1];
				String bindId = end.substring(0, end.length() - 5);
				// Set when any local entry matches this server record, either by server id or by
				// bind id.
				boolean bfound = false;
				// 首先根据服务端记录在本地数据库中查找..
				for (int j = 0; j < myVideoList.size(); j++) {
					videoInfo = myVideoList.get(j);
					// A server-id match only marks the entry synced. The scan goes on through the
					// rest of the list instead of stopping, so other entries can still match by
					// bind id.
					if (videoInfo.getSdbId() == id) {
						videoInfo.setSynced(true);
						bfound = true;
						// 云端记录在本地已有对应记录..
						continue;
					} else {
						String filename = videoInfo.getFilename();
						// An entry with no local file cannot match by bind id.
						if(filename == null || filename.equals("")){
							continue;
						}
						// Files renamed after upload are named <bindId>.mp4, so dropping the last
						// four characters recovers the bind id (abc.mp4 gives abc); a name shorter
						// than four characters throws and aborts the merge.
						String lbindId = filename.substring(0,filename.length() - 4);
						
						if (bindId.equals(lbindId)) { // 云端记录源text(bindId)对应的本地记录尚未更新同步
							// An entry already marked uploaded is left alone, even when its bind
							// id matches.
							if (videoInfo.getIsUpload()){ //对应记录已为已上传状态
								continue;
							}
							
							String title = jsonStr.getString("title");
							String descr = jsonStr.getString("descr");
							String thumbUrl = jsonStr.getString("thumbUrl");
							int playCount = jsonStr.getInt("views");
							int likeCount = jsonStr.getInt("likes");
							int topiccode = jsonStr.getInt("topiccode");
							int is_private = 0;
							// limits is optional: any positive value means private, and an absent
							// key means public.
							if(jsonStr.has("limits")){
								is_private = jsonStr.getInt("limits");
							}
							boolean isPrivate = false;
							if(is_private > 0)
								isPrivate = true;
							
							// The server's fields overwrite the local record in the store and in
							// memory, which links the local file to the server id.
							recordVideoService.updateRecordFromServer(filename, id, remoteUrl, title, descr, thumbUrl, 
									playCount, likeCount, topiccode, myApp.getUserId_2(), isPrivate);
							videoInfo.setSdbId(id);
							videoInfo.setRemoteUrl(remoteUrl);
							videoInfo.setTitle(title);
							videoInfo.setDescription(descr);
							videoInfo.setThumbUrl(thumbUrl);
							videoInfo.setPlayCount(playCount);
							videoInfo.setLikeCount(likeCount);
							videoInfo.setTopicCode(topiccode);
							videoInfo.setIsPrivate(isPrivate);
							videoInfo.setUserId(myApp.getUserId_2());
							videoInfo.setIsUpload(true);
							videoInfo.setSynced(true);
							isChanged = true;
							
							bfound = true;
						} else {
							continue;
						}
					}
				}
				// No local counterpart was found, so the record is inserted as a cloud-only entry
				// with a null filename and a null thumb.
				if (!bfound) {
					String title = jsonStr.getString("title");
					String descr = jsonStr.getString("descr");
					String thumbUrl = jsonStr.getString("thumbUrl");
					long duration = jsonStr.getLong("duration");
					long filesize = jsonStr.getLong("filesize");
					int playCount = jsonStr.getInt("views");
					int likeCount = jsonStr.getInt("likes");
					int topicCode = jsonStr.getInt("topiccode");
					String dateString = jsonStr.getString("createDate");
					// createDate is parsed with the pattern yyyy-MM-dd HH:mm and stored as epoch
					// milliseconds.
					Date createDate = FormatUtils.stringToDate(dateString,
							"yyyy-MM-dd HH:mm");
					int is_private = 0;
					if(jsonStr.has("limits")){
						is_private = jsonStr.getInt("limits");
					}
					boolean isPrivate = false;
					if(is_private > 0)
						isPrivate = true;
					
					int recordId = recordVideoService.insertRecordFromServer(null, id, title, descr, thumbUrl, remoteUrl, duration, filesize, 
							playCount, likeCount, topicCode, createDate.getTime(), myApp.getUserId_2(), isPrivate);
					// A negative id from the insert skips the in-memory entry, so the list only
					// grows for records the store accepted.
					if (recordId >= 0) {
						videoInfo = new VideoInfo();
						videoInfo.setId(recordId);
						videoInfo.setCreateTime(createDate.getTime());
						videoInfo.setDescription(descr);
						videoInfo.setDuration(duration);
						videoInfo.setFilename(null);
						videoInfo.setFilesize(filesize);
						videoInfo.setIsUpload(true);
						videoInfo.setLikeCount(likeCount);
						videoInfo.setPlayCount(playCount);
						videoInfo.setRemoteUrl(remoteUrl);
						videoInfo.setSdbId(id);
						videoInfo.setSourceId(bindId);
						
						videoInfo.setThumb(null);
						videoInfo.setThumbUrl(thumbUrl);
						videoInfo.setTitle(title);
						videoInfo.setTopicCode(topicCode);
						videoInfo.setIsUpload(true);
						videoInfo.setIsPrivate(isPrivate);
						videoInfo.setUserId(myApp.getUserId_2());
						videoInfo.setUploading(false);
						videoInfo.setSynced(true);
						// Inserted at the front; together with the reverse walk this keeps the
						// server's order.
						myVideoList.add(0, videoInfo);
						
						isChanged = true;
					}
				}
			} // for
			// 遍历本地未同步的服务端云端记录
			int nsize2 = myVideoList.size();
			// Second pass: an entry that still holds a server id but was not marked synced above
			// has no server record any more. After a removal both nsize2 and i are decremented, so
			// the element shifted into slot i is examined and the bound follows the shorter list.
			for(int i = 0; i < nsize2; i++){
				videoInfo = myVideoList.get(i);
				// Entries with server id 0 were never uploaded and are left untouched.
				if(videoInfo.getSdbId() != 0 && (!videoInfo.getSynced())){
					if(videoInfo.getFilename() != null){
						File file = new File(Constants.RECORD_PATH + File.separator
								+ videoInfo.getFilename());
						if (!file.exists()) { // 源文件不存在,从本地数据库删除
							recordVideoService.delete(videoInfo.getId());
							myVideoList.remove(i);
							nsize2 --;
							i--;
						} else { //视频文件存在
							// The file is kept, but every remote field is cleared in memory and in
							// the store, turning the entry back into a local video that is not
							// uploaded.
							videoInfo.setSdbId(0L);
							videoInfo.setSourceId(null);
							videoInfo.setRemoteUrl(null);
							videoInfo.setThumbUrl(null);
							videoInfo.setIsUpload(false);
							videoInfo.setIsPrivate(false);
							videoInfo.setUserId(myApp.getUserId_2());
							recordVideoService.updateUpload(
									videoInfo.getId(), 
									videoInfo.getFilename(),
									null, 
									0L, 
									videoInfo.getTopicCode(), 
									null, 
									false, 
									0L, false);
						}
					}else{
						// A cloud-only entry with no server record is dropped entirely.
						recordVideoService.delete(videoInfo.getId());
						myVideoList.remove(i);
						nsize2 --;
						i--;
					}
				}
				// isChanged is set on every iteration of this pass, so any non-empty list reports
				// a change.
				isChanged = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isChanged;
	}
	/**
	 * Builds the grid, the overflow popup and its five button handlers, then loads the list.
	 * initVideoList runs before the adapter exists; when handler is bound to the main thread, any
	 * sync result it requests cannot be handled until this method returns and mAdapter is set.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Inflate the layout for this fragment
		View view = inflater.inflate( R.layout.fragment_works, container, false );
		// vgStart must be found here, before hideOrShowStartView runs below.
		vgStart = (ViewGroup) view.findViewById(R.id.new_start);
		mBtnCreate2 = (Button) view.findViewById(R.id.btnCreateNew2);
		// The empty-state button opens RecordActivity.
		mBtnCreate2.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent( getActivity(), RecordActivity.class );
				getActivity().startActivity(intent);
			}
		});
		mMyVideoGridView = (GridView) view.findViewById(R.id.myVideoGridView);
		
		// The popup content is inflated without a parent, so its size comes only from the
		// PopupWindow dimensions below.
		popupView = inflater.inflate(R.layout.overflow_video_menu, null);
		Button btnShareTo = (Button) popupView.findViewById(R.id.shareTo);
		Button btnShareToGroup = (Button) popupView.findViewById(R.id.shareToGroup);
		Button btnDeleteLocal = (Button)popupView.findViewById( R.id.deleteLocal );
		Button btnDeleteRemote = (Button)popupView.findViewById( R.id.deleteRemote );
		Button btnModifyVideoInfo = (Button)popupView.findViewById( R.id.modifyVideoInfo );
		popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background drawable is set because on some platform versions a PopupWindow dismisses
		// on outside touches only when it has one.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		
		// 分享
		btnShareTo.setOnClickListener(new View.OnClickListener() {				
			// A logged-out user is sent to LoginActivity. Otherwise only uploaded videos are
			// shared, using a page URL keyed by server id, and the share is reported to the server
			// in the background.
			@Override
			public void onClick(View v) {	
				popupWindow.dismiss();
				if(!myApp.getIsLoggedin()){
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					startActivity(intent);
					return;
				}
				
				if(selectedVideoInfo == null){
					return;
				}
				if(selectedVideoInfo.getIsUpload()){
					
					String playUrl = "http://www.videoapp.example/mobile/video.jsp?id="+selectedVideoInfo.getSdbId();		
					ShareTo.shareRemoteVideo(getActivity(), selectedVideoInfo.getTitle(), playUrl, selectedVideoInfo.getThumbUrl());
					
					NotifyShareAsynTask notifyShareAsynTask = new NotifyShareAsynTask();
					notifyShareAsynTask.execute(selectedVideoInfo.getSdbId());
				}else{					
					Toast toast=Toast.makeText(getActivity(),"请点击视频右上脚上传符号将视频上传到云端后再分享!", Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		});
		
		// 分享到小组
		btnShareToGroup.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				Bundle bundle = new Bundle();
				// The last selected entry is passed as a Parcelable extra named videoInfo.
				bundle.putParcelable("videoInfo", selectedVideoInfo);  
				Intent intent = new Intent(getActivity(), ShareToGroupActivity.class);  
				intent.putExtras(bundle);  
				startActivity(intent);  
			}
		});
		
		// 删除文件 
		btnDeleteLocal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				popupWindow.dismiss();
				if(selectedVideoInfo != null){
					// Local deletion works without a login and touches only the file, the
					// thumbnail and possibly the record.
					deleteVideoFromLocal(selectedVideoInfo.getId());
				}
			}
		});
		
		// 删除云端记录
		btnDeleteRemote.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				popupWindow.dismiss();
				// Remote deletion needs a login; deleteVideoFromRemote also checks this itself.
				if(myApp.getIsLoggedin()){
					if(selectedVideoInfo != null){
						deleteVideoFromRemote(selectedVideoInfo.getId());
					}
				}else{
					Toast toast=Toast.makeText(getActivity(), "登录后才能删除云端作品!", Toast.LENGTH_SHORT);
					toast.show();
				}
				
			}
		});
		
		// 修改微课信息
		btnModifyVideoInfo.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				
				// The edit dialog is prefilled from the selected entry; the second radio button is
				// checked when the entry is private, the first one otherwise.
				View dv = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_edit_video, null);
				final EditText etTitle = (EditText) dv.findViewById(R.id.etVideoTitle);
				etTitle.setText(selectedVideoInfo.getTitle());
				final EditText etDescr = (EditText) dv.findViewById(R.id.etVideoDescr);
				etDescr.setText(selectedVideoInfo.getDescription());
				final RadioButton radioButton1 = (RadioButton) dv.findViewById(R.id.radioButton1);
				final RadioButton radioButton2 = (RadioButton) dv.findViewById(R.id.radioButton2);
				if(selectedVideoInfo.getIsPrivate())
					radioButton2.setChecked(true);
				else
					radioButton1.setChecked(true);
				new AlertDialog.Builder(getActivity()).setTitle("请设置您的微课信息：")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setView(dv)
					.setPositiveButton("提交",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// An empty title cancels without feedback. The request carries the
								// server id, not the local record id.
								if(!etTitle.getText().toString().isEmpty()){
									EditVideoInfo evi = new EditVideoInfo();
									evi.id = selectedVideoInfo.getSdbId();
									evi.title = etTitle.getText().toString();
									evi.descr = etDescr.getText().toString();
									evi.isPrivate = false;
									if(radioButton2.isChecked())
										evi.isPrivate = true;
	
									EditVideosAsynTask editVideosTask = new EditVideosAsynTask();
									editVideosTask.execute(evi);
								}
							}
						}).setNegativeButton("取消", null).show();
				// Runs after show so that the whole title is selected when the field gains focus.
				etTitle.setSelectAllOnFocus(true);
			}
		});
		

		// The list must be filled before the adapter is created, because the adapter is given this
		// same static list object.
		initVideoList();
		hideOrShowStartView();
		mAdapter = new VideoFileGridViewAdapter(getActivity(), myVideoList);
		mMyVideoGridView.setAdapter(mAdapter);
		return view;
	}

	/**
	 * Runs before onCreate and onCreateView, so myApp and logService are ready for every later
	 * callback.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		ctx = activity;
		myApp = (BaseApplication) activity.getApplication();
		logService = new UploadLogService(activity);
	}

	/**
	 * Opts in to options-menu callbacks; onCreateOptionsMenu adds no items of its own.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * 初始化微课列表数据 先从数据库加载本地保存的视频列表信息，首先判断有没有新录制的视频(媒体库中获取)
	 */
	private void initVideoList() {
		// Clearing first makes a reload replace the entries rather than append to them; findAll
		// fills the list in place, filtered by login state and user id.
		myVideoList.clear();
		
		// 从本地数据库获取视频列表，有可能包含尚未上传服务器的记录
		RecordVideoService recordVideoService = new RecordVideoService(getActivity());
		recordVideoService.findAll(myVideoList, myApp.getIsLoggedin(),myApp.getUserId_2());
		// 如果本地数据全部清空，从手机媒体库查询
		if (myVideoList.size() < 1) {
			// 从媒体库获取手机中录制的视频，进而更新本地数据库中的视频列表
			queryVideosFromMidiaStore();
		}

		// 如果已登录，则发送请求异步获取视频列表
		if (myApp.getIsLoggedin()) { 
			// The merge with the server happens later, in the handler, after the local list is
			// already on screen.
			GetVideosAsynTask getVideosAsynTask = new GetVideosAsynTask();
			getVideosAsynTask.execute();
		}
	}

	/**
	 * 刷新微课列表
	 * 未登录状态：移除没有本地视频文件的记录
	 * 已登录状态：重新加载列表
	 */
	private void refreshList() {
		// When logged out, cloud-only entries (no filename) are dropped in place. Decrementing i
		// and nSize after each removal keeps the loop on the element that shifted into the freed
		// slot.
		if (!myApp.getIsLoggedin()) {
			int nSize = myVideoList.size();
			VideoInfo vi = null;
			for (int i = 0; i < nSize; i++) {
				vi = myVideoList.get(i);
				if (vi.getFilename() == null || vi.getFilename().equals("")) {
					myVideoList.remove(i);
					i--;
					nSize--;
				}
			}
		} else { // 已登录状态
			// When logged in, a full reload reads the store again and requests the server list
			// again.
			initVideoList();
		}
	}
	
	/**
	 * Switches the empty-state view only between VISIBLE and INVISIBLE; a view that is GONE is
	 * left as it is.
	 */
	private void hideOrShowStartView(){
		if( myVideoList.size() > 0 ){
			if( vgStart.getVisibility() == View.VISIBLE ){
				vgStart.setVisibility( View.INVISIBLE );
			}
		} else {
			if( vgStart.getVisibility() == View.INVISIBLE ){
				vgStart.setVisibility( View.VISIBLE );
			}
		}
	}
	
	/**
	 * 新录制好微课视频，将视频信息加入视频列表
	 * @param filename
	 */
	public void insertNewVideo( String filename ){	
		// Looks up the newly saved record by filename and puts it at the top with uploading
		// cleared; the edit prompt appears even when no record is found.
		RecordVideoService recordVideoService = new RecordVideoService( getActivity() );
		final VideoInfo videoInfo = recordVideoService.findByFilename( filename );
		if( videoInfo != null ){
			videoInfo.setUploading( false );
			myVideoList.add( 0, videoInfo );
			hideOrShowStartView();
			mAdapter.notifyDataSetChanged();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
		builder.setMessage("录制的微课视频已保存，需要进行编辑修改吗？");
		builder.setTitle("提示");
		
		// 立即编辑的点击响应
		builder.setPositiveButton("立即编辑", new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				Bundle bun = new Bundle();
				// The VideoInfo is handed to EditOptionActivity as a Parcelable extra.
				bun.putParcelable("videoInfo", videoInfo);  
				Intent intent = new Intent( getActivity(), EditOptionActivity.class);  
				intent.putExtras(bun);  
				startActivity( intent );  
			}
		});

		// 取消的点击响应
		builder.setNegativeButton("谢谢", new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

        // Create and show the AlertDialog
        builder.create().show();
	}
	

	/**
	 * 视频标题修改
	 * @param filename
	 * @param title
	 */
	public void updateVideoTitle(String filename, String title, String description) {	
		// Only the first entry with this filename is updated, and only in memory; a filename not
		// in the list changes nothing, and a null filename throws.
		for (int i = 0; i < myVideoList.size(); i++) {
			VideoInfo vi = myVideoList.get(i);
			if ( filename.equals(vi.getFilename()) ) {
				vi.setTitle(title);
				vi.setDescription(description);
				mAdapter.notifyDataSetChanged();
				break;
			}
		}
	}
	
	/**
	 * 选中某个视频
	 * @param v
	 * @param vi
	 */
	public void clickLoadMenu(View v, VideoInfo vi) {
		// 记录选中的视频
		selectedVideoInfo = vi;
		// Tapping while the popup is open closes it instead of moving it, but the selection has
		// already switched to vi.
		if (!popupWindow.isShowing()) {
            showAsDropDown(v);
        }else{
        	popupWindow.dismiss();
        	return;
        }
	}
	
	/**
	 * 隐藏弹出层
	 */
	public void hidePopup() {
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}
	
	/**
	 * Shows the popup window just below the anchor view
	 * 
	 * @param parent
	 *            the view on which to pin the popup window
	 */
	public void showAsDropDown(View parent) {
		// The popup is offset 200 pixels left and 5 up from the anchor's bottom-left corner.
		// Focusable and outside-touchable are set after showing, so update() is needed to apply
		// them to the window already on screen.
		popupWindow.showAsDropDown(parent, -200, -5);
		// 使其聚集 
		popupWindow.setFocusable(true);
		// 设置允许在外点击消失 
		popupWindow.setOutsideTouchable(true);  
		//刷新状态  
		popupWindow.update();
	}

	public void setSelectedVideoInfo(VideoInfo vi){
		selectedVideoInfo = vi;
	}
	
	/**
	 * 菜单按钮修改属性点击响应，弹出对话框修改微课信息
	 * @param id
	 */
	public void onVideoPropertyEditMenuClick(int id) {

		// Needs a login, a selection, and an id equal to the selected record's id; any mismatch
		// returns without action.
		if(!myApp.getIsLoggedin()){
			Toast toast=Toast.makeText(getActivity(), "请先登录!", Toast.LENGTH_SHORT);
			toast.show();
			
			return;
		}
		if (selectedVideoInfo == null) {
			return;
		}
		if (id != selectedVideoInfo.getId()) { // 不是当前选中的记录，不处理
			return;
		}

		// Same dialog and the same submit rule as the popup's modify button.
		View dv = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_edit_video, null);
		final EditText etTitle = (EditText) dv.findViewById(R.id.etVideoTitle);
		etTitle.setText(selectedVideoInfo.getTitle());
		final EditText etDescr = (EditText) dv.findViewById(R.id.etVideoDescr);
		etDescr.setText(selectedVideoInfo.getDescription());
		final RadioButton radioButton1 = (RadioButton) dv.findViewById(R.id.radioButton1);
		final RadioButton radioButton2 = (RadioButton) dv.findViewById(R.id.radioButton2);
		if(selectedVideoInfo.getIsPrivate())
			radioButton2.setChecked(true);
		else
			radioButton1.setChecked(true);
		new AlertDialog.Builder(getActivity()).setTitle("请设置您的微课信息：")
			.setIcon(android.R.drawable.ic_dialog_info)
			.setView(dv)
			.setPositiveButton("提交",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						if(!etTitle.getText().toString().isEmpty()){
							EditVideoInfo evi = new EditVideoInfo();
							evi.id = selectedVideoInfo.getSdbId();
							evi.title = etTitle.getText().toString();
							evi.descr = etDescr.getText().toString();
							evi.isPrivate = false;
							if(radioButton2.isChecked())
								evi.isPrivate = true;

							EditVideosAsynTask editVideosTask = new EditVideosAsynTask();
							editVideosTask.execute(evi);
						}
					}
				}).setNegativeButton("取消", null).show();
		etTitle.setSelectAllOnFocus(true);
	}

	/*
	 * 微课修改属性类
	 */
	class EditVideoInfo {
		/**
		 * Server id of the video, not the local record id.
		 */
		public long id;
		public String title;
		public String descr;
		public boolean isPrivate;
	}
	
	/**
	 * 异步获取云端视频列表
	 */
	class GetVideosAsynTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Requests the user's server list and forwards the raw JSON text to handler, which parses
		 * it in syncServerVideoList. An exception only prints a stack trace, so no message follows
		 * and the list stays as it was loaded locally.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			try {
				HttpParams parms = new BasicHttpParams(); 
				parms.setParameter("charset", "UTF-8");
				
				// 设置连接超时和 Socket 超时： 
				HttpConnectionParams.setConnectionTimeout(parms, 60 * 1000);
				HttpConnectionParams.setSoTimeout(parms, 60 * 1000);

				DefaultHttpClient httpclient = new DefaultHttpClient(parms);

				HttpPost httppost = new HttpPost("https://www.videoapp.example/api/user/getList");
				httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());

				JSONObject json = new JSONObject();
				// The user id comes from the application and type is fixed at 3; if the fragment
				// has detached, getActivity() is null and the resulting exception ends up in the
				// catch below.
				json.put("userid", ((BaseApplication) getActivity().getApplication()).getUserId_2());
				json.put("type", 3);
				List <NameValuePair> paramList = new ArrayList<NameValuePair>(); 
				// The JSON is sent as the value of one form field named getList.
				paramList.add(new BasicNameValuePair("getList", json.toString())); 
				httppost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));

				HttpResponse response = httpclient.execute(httppost);
				if (response.getStatusLine().getStatusCode() == 200) {
					String strResult = EntityUtils.toString(response
							.getEntity()).trim();
					Log.d("MineFragment", strResult);

					JSONObject jsonObj = new JSONObject(strResult);
					int nResult = jsonObj.getInt("err");
					if (nResult == 0) { //success
						Message msg = new Message();
						msg.getData().putString("result", strResult);

						msg.what = WHAT_GET_VIDEOS_COMPLETED;
						handler.sendMessage(msg);
					} else {
						Message msg = new Message();
						msg.getData().putInt("err", nResult);
						msg.what = WHAT_GET_VIDEOS_FAILED;
						handler.sendMessage(msg);
					}
				} else {
					Message msg = new Message();
					msg.getData().putInt("err", 101);
					msg.what = WHAT_GET_VIDEOS_FAILED;
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
		}
	}
	
	/**
	 * 异步分享计数
	 */
	class NotifyShareAsynTask extends AsyncTask<Long, Void, Void> {
		/**
		 * Notifies the server that a video was shared; the response is not read, and failures are
		 * only printed.
		 */
		@Override
		protected Void doInBackground(Long... params) {
			long id = params[0];
			
			try {
				HttpParams parms = new BasicHttpParams(); 
				parms.setParameter("charset", "UTF-8");
				
				// 设置连接超时和 Socket 超时： 
				HttpConnectionParams.setConnectionTimeout(parms, 60 * 1000);
				HttpConnectionParams.setSoTimeout(parms, 60 * 1000);

				DefaultHttpClient httpclient = new DefaultHttpClient(parms);

				HttpPost httppost = new HttpPost("https://www.videoapp.example/api/user/shareVideo");
				httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());

				JSONObject json = new JSONObject();
				json.put("videoid", id);
				List <NameValuePair> paramList = new ArrayList<NameValuePair>(); 
				paramList.add(new BasicNameValuePair("shareVideo", json.toString())); 
				httppost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));

				httpclient.execute(httppost);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
		}
	}
	
	/**
	 * 登录状态改变时调用
	 */
	public void onLoginStateChanged() {
		// 刷新视频列表
		refreshList();
		// When logged in, refreshList has only started the server request; these updates cover the
		// local reload, and the handler refreshes the view again once the server list arrives.
		hideOrShowStartView();
		mAdapter.notifyDataSetChanged();

	}
	
	/**
	 * 分享菜单的点击响应，未登录时跳转到登录界面
	 * @param id
	 */
	public void onVideoShareMenuClick(int id) {

		// Same rules as the popup share button, and in addition the id must match the selected
		// record.
		if(!myApp.getIsLoggedin()){
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			startActivity(intent);
			
			return;
		}
		
		if(selectedVideoInfo == null || id != selectedVideoInfo.getId()){
			return;
		}
		if(selectedVideoInfo.getIsUpload()){
			
			String playUrl = "http://www.videoapp.example/mobile/video.jsp?id="+selectedVideoInfo.getSdbId();		
			ShareTo.shareRemoteVideo(getActivity(), selectedVideoInfo.getTitle(), playUrl, selectedVideoInfo.getThumbUrl());
			
			NotifyShareAsynTask notifyShareAsynTask = new NotifyShareAsynTask();
			notifyShareAsynTask.execute(selectedVideoInfo.getSdbId());
		}else{					
			Toast toast=Toast.makeText(getActivity(),"请先将视频上传到云端后才能分享!", Toast.LENGTH_SHORT);
			toast.show();
		}
	}
	
	/**
	 * 当文件被外部修改时调用
	 * @param id  微课视频数据库中的ID
	 * @param duration  视频时长
	 * @param filesize  视频文件大小
	 */
	public void onVideoFileModified(int id, long duration, long filesize) {		
		// 从表格中查询
		VideoInfo v = null;
		// Finds the record by local id; an entry that is not in the list or has no local file is
		// ignored.
		for( int i = 0; i < myVideoList.size(); i++ ){
			if( myVideoList.get( i ).getId() == id ){
				v = myVideoList.get( i );
				break;
			}
		}
		
		// 没有本地文件,不处理
		if( v == null || v.getFilename() == null) { 
			return;
		}
		
		if( !v.getIsUpload() ){	//尚未上传到云端，针对于新产生的微课
			final VideoInfo videoInfo = v;
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage("视频文件已被修改，是否立即上传云端？");
			builder.setTitle("提示");
			
			// 立即上传的点击响应
			builder.setPositiveButton("立即上传", new AlertDialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Hands the file, thumb, title and description to SaveActivity for a first
					// upload.
					Bundle bun = new Bundle();
					bun.putString("file", videoInfo.getFilename());
					bun.putString("thumb", videoInfo.getThumb());
					bun.putString("title", videoInfo.getTitle());
					bun.putString("description", videoInfo.getDescription());

					Intent intent = new Intent(getActivity(),
							SaveActivity.class);
					intent.putExtras(bun);
					startActivity(intent);
				}
			});

			// 取消上传点击响应
			builder.setNegativeButton("以后再说", new AlertDialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

	        // Create and show the AlertDialog
	        builder.create().show();
	        
		} else {	//已经上传了的微课记录

			// A zero or negative duration keeps the previous value, while the file size is always
			// replaced.
			if(duration > 0)
				v.setDuration(duration);
			v.setFilesize(filesize);
			// needReupload is set in memory and in the store before asking, so the flag survives
			// even if the user chooses to upload later.
			v.setNeedReupload(true);
			RecordVideoService recordService = new RecordVideoService(getActivity());
			recordService.updateAsNeedReupload(id, true);
			final String filename = v.getFilename();
			final VideoInfo videoInfo = v;
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage("视频文件已被修改，是否立即上传新的视频文件替换云端的视频？");
			builder.setTitle("提示");
			
			// 立即替换的点击响应
			builder.setPositiveButton("立即替换", new AlertDialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Marks the entry as uploading before the thread starts; passing true makes
					// completion take the re-upload path, which updates the play address instead
					// of committing a new record.
					videoInfo.setUploading(true);
					mAdapter.notifyDataSetChanged();
					uploadFile(filename, true);
				}
			});

			//以后再说的点击响应
			builder.setNegativeButton("以后再说", new AlertDialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

	        // Create and show the AlertDialog
	        builder.create().show();
			
		}
	}
	
	
	/**
	 * 删除的点击响应
	 * @param id
	 */
	public void onVideoDeleteMenuClick(int id) {
		// Picks local or remote deletion: logged out, not uploaded, or no server id means local
		// only; otherwise the deletion is remote.
		if(selectedVideoInfo == null || selectedVideoInfo.getId() != id){
			return;
		}
		if(!myApp.getIsLoggedin()){ //未登录，只删除本地视频
			deleteVideoFromLocal(id);
			
			return;
		}else{
			if((!selectedVideoInfo.getIsUpload()) || selectedVideoInfo.getSdbId() == 0){ //未上传服务器端记录，只删除本地
				deleteVideoFromLocal(id);
			}else{
				deleteVideoFromRemote(id);
			}
		}
	}
	
	/**
	 * 从服务器端删除
	 * @param id 数据源表格ID
	 */
	public void deleteVideoFromRemote(final int id){
		// Does nothing when logged out. After confirmation, the entry with this local id is found
		// and, if it is marked uploaded, its server id goes to DeleteVideosAsynTask; the list
		// changes only when the handler gets the result.
		if(!myApp.getIsLoggedin()){
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
		builder.setMessage("确认删除您选择的微课吗？");
		builder.setTitle("提示");
						
		// 删除点击响应
		builder.setPositiveButton("删除", new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				int i = 0;
				VideoInfo vi = null;
				while( i < myVideoList.size() ){
					vi = myVideoList.get( i );
					if(vi.getId() == id){
						if(vi.getIsUpload()){
							DeleteVideosAsynTask deleteVideosAsynTask = new DeleteVideosAsynTask();
							deleteVideosAsynTask.execute(vi.getSdbId());
						}
						break;
					}else{
						i++;
						continue;
					}
				}
			}
		});

		//取消放弃更改点击响应
		builder.setNegativeButton("取消", new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

        // Create and show the AlertDialog
        builder.create().show();
	}
	
	/**
	 * 删除本地视频，服务器端有，记录，显示为未上传状态
	 * 服务器端没有记录，直接删除整条记录
	 */
	public void deleteVideoFromLocal(final int id) {
		// After confirmation, the video file and its thumbnail are deleted from disk when present.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage("确认删除您选择的微课吗？");
		builder.setTitle("提示");
						
		// 删除点击响应
		builder.setPositiveButton("删除", new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				int i = 0;
				VideoInfo vi = null;
				while( i < myVideoList.size() ){
					vi = myVideoList.get( i );
					if(vi.getId() == id){
						String filename = vi.getFilename();
						if( filename != null && !filename.equals("") ){
							File file = new File( Constants.RECORD_PATH + "/" + filename );
							if( file.exists() ){
								file.delete();
							}
						}
						
						String thumbFile = vi.getThumb();
						if(thumbFile != null && !thumbFile.equals("")){
							File file = new File( Constants.THUMB_PATH + "/" + thumbFile );
							if( file.exists() ){
								file.delete();
							}
						}
						
						// Not uploaded: the record leaves both the store and the list. Uploaded:
						// the record stays as a cloud-only entry with filename and thumb cleared,
						// like the entries the server sync creates.
						if( vi.getIsUpload() == false ){
							//未上传云端,直接从数据库删除
							RecordVideoService recordVideoService = new RecordVideoService(getActivity());
							recordVideoService.delete(id);
							myVideoList.remove(i);
							
							// Only this branch can empty the list, so only this branch checks the
							// start view again.
							hideOrShowStartView();
						}else{ //已上传云端作品
							RecordVideoService recordVideoService = new RecordVideoService(getActivity());
							recordVideoService.setAsRemote(id);
							vi.setFilename(null);
							vi.setThumb(null);
						}
						
						mAdapter.notifyDataSetChanged();
						
						break;
					}else{
						i++;
						continue;
					}
				}
			}
		});

		//取消放弃更改点击响应
		builder.setNegativeButton("取消", new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

        // Create and show the AlertDialog
        builder.create().show();
	}
	
	/**
	 * Sends the edited title, description and privacy for a server id; the JSON uses the key
	 * content for the description and 1 or 0 for isprivate. On success the handler applies the
	 * same values locally, and an exception sends no message.
	 */
	class EditVideosAsynTask extends AsyncTask<EditVideoInfo, Void, Void> {
		@Override
		protected Void doInBackground(EditVideoInfo... params) {
			EditVideoInfo evi = params[0];
			try {
				HttpParams parms = new BasicHttpParams(); 
				parms.setParameter("charset", "UTF-8");
				
				// 设置连接超时和 Socket 超时： 
				HttpConnectionParams.setConnectionTimeout(parms, 60 * 1000);
				HttpConnectionParams.setSoTimeout(parms, 60 * 1000);
	
				DefaultHttpClient httpclient = new DefaultHttpClient(parms);
	
				HttpPost httppost = new HttpPost("https://www.videoapp.example/api/user/editVideo");
				httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
				
				JSONObject json = new JSONObject();
				json.put("videoid", evi.id);
				json.put("title", evi.title);
				json.put("content", evi.descr);
				int isPrivate = 0;
				if(evi.isPrivate)
					isPrivate = 1;
				json.put("isprivate", isPrivate);
				List <NameValuePair> paramList = new ArrayList<NameValuePair>(); 
				paramList.add(new BasicNameValuePair("editVideo", json.toString())); 
				httppost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));
	
				HttpResponse response = httpclient.execute(httppost);
				int code = response.getStatusLine().getStatusCode();
				if (code == 200) {
					String strResult = EntityUtils.toString(response.getEntity()).trim();//json 格式的 response
					
					JSONObject jsonObj = new JSONObject(strResult);
					int nResult = jsonObj.getInt("err");
					if(nResult == 0){
						Message msg = new Message();
						msg.getData().putLong("sdbId", evi.id);
						msg.getData().putString("title", evi.title);
						msg.getData().putString("descr", evi.descr);
						msg.getData().putBoolean("private", evi.isPrivate);
						msg.what = WHAT_EDIT_VIDEO_SUCCESSED;
						handler.sendMessage(msg);
					}else{
						Message msg = new Message();
						msg.getData().putInt("err", nResult);
						msg.what = WHAT_EDIT_VIDEO_FAILED;
						handler.sendMessage(msg);
					}
				} else {
					Message msg = new Message();
					msg.getData().putInt("err", 101);
					msg.what = WHAT_EDIT_VIDEO_FAILED;
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
	
		@Override
		protected void onPostExecute(Void result) {
		}
	
	}

	/*
	 * 云端作品删除异步类
	 */
	class DeleteVideosAsynTask extends AsyncTask<Long, Void, Void>{

		/**
		 * Posts the server id to delete; on success that id comes back to the handler as sdbId so
		 * it can find the entry, and an exception sends no message.
		 */
		@Override
		protected Void doInBackground(Long... params) {
			Long id = params[0];
			try {
				HttpParams parms = new BasicHttpParams(); 
				parms.setParameter("charset", "UTF-8");
				
				// 设置连接超时和 Socket 超时： 
				HttpConnectionParams.setConnectionTimeout(parms, 60 * 1000);
				HttpConnectionParams.setSoTimeout(parms, 60 * 1000);

				DefaultHttpClient httpclient = new DefaultHttpClient(parms);

				HttpPost httppost = new HttpPost("https://www.videoapp.example/api/user/deleteVideo");
				httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
				
				JSONObject json = new JSONObject();
				json.put("videoid", id);
				List <NameValuePair> paramList = new ArrayList<NameValuePair>(); 
				paramList.add(new BasicNameValuePair("deleteVideo", json.toString())); 
				httppost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));
				
				HttpResponse response = httpclient.execute(httppost);
				if (response.getStatusLine().getStatusCode() == 200) {
					String strResult = EntityUtils.toString(response.getEntity()).trim();
					Log.d("MineFragment", strResult);
					
					JSONObject jsonObj = new JSONObject(strResult);
					int nResult = jsonObj.getInt("err");
					if(nResult == 0){
						Message msg = new Message();
						msg.getData().putLong("sdbId", id);
						msg.what = WHAT_DELETE_SERVER_VIDEO_COMPLETED;
						handler.sendMessage(msg);
					}else{
						Message msg = new Message();
						msg.getData().putInt("err", nResult);
						msg.what = WHAT_DELETE_SERVER_VIDEO_FAILED;
						handler.sendMessage(msg);
					}
				} 
				else {
					Message msg = new Message();
					msg.getData().putInt("err", 101);
					msg.what = WHAT_DELETE_SERVER_VIDEO_FAILED;
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
		}
	}
	
	/**
	 * Fills the list from the media store when the local store returned nothing: each external
	 * video whose path starts with RECORD_PATH and whose file still exists gets a thumbnail and a
	 * new record.
	 */
	private void queryVideosFromMidiaStore() {
		ContentResolver contentResolver = getActivity().getContentResolver();
		final String[] mediaColumns = new String[] { 
				MediaStore.Video.Media._ID,
				MediaStore.Video.Media.DISPLAY_NAME,
				MediaStore.Video.Media.TITLE, 
				MediaStore.Video.Media.DURATION, 
				MediaStore.Video.Media.SIZE, 
				MediaStore.Video.Media.DATE_MODIFIED,
				MediaStore.Video.Media.DATA };

		// RECORD_PATH followed by % makes a prefix match in the SQL LIKE clause; results are
		// ordered by title, descending.
		String selection = MediaStore.Video.Media.DATA + " like ?";
		String[] selectionArgs = new String[] { Constants.RECORD_PATH + "%" };
		Cursor cursor = contentResolver.query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mediaColumns,
				selection, selectionArgs, MediaStore.Video.Media.TITLE + " desc");
		// The loop counts up to getCount and moves the cursor by hand, so each path through the
		// body must call moveToNext exactly once.
		cursor.moveToFirst();
		final int fileNum = cursor.getCount();

		RecordVideoService recordVideoService = new RecordVideoService(getActivity());
		Bitmap bitmap = null;
		for (int counter = 0; counter < fileNum; counter++) {
			
			// Column indices follow mediaColumns: 1 is the display name, 3 the duration, 4 the
			// size, 5 the modified date and 6 the data path.
			String file = cursor.getString(6);
			Log.w( TAG, "----------------------file is: " + file );
			Log.w( TAG, "----------------------Constants.RECORD_PATH is: " + Constants.RECORD_PATH );
			
			String filename = cursor.getString(1);
			
			// Existence is checked under RECORD_PATH by display name, not by the data path.
			if (new File( Constants.RECORD_PATH + "/" + filename).exists()) {
				VideoInfo vi = new VideoInfo();

				vi.setFilename(filename);
				vi.setTitle("");
				// The media store duration is in milliseconds: 65 432 ms becomes 65.432 and is
				// truncated to 65 seconds.
				vi.setDuration((long) (cursor.getInt(3) / 1000.0f));// 视频长度(s)
				vi.setFilesize(cursor.getInt(4));
				// The modified date is in seconds and is scaled to milliseconds.
				vi.setCreateTime(cursor.getLong(5) * 1000L);

				bitmap = ThumbnailUtils.createVideoThumbnail(
						Constants.RECORD_PATH + "/" + filename,
						MediaStore.Images.Thumbnails.MINI_KIND);
				// A video with no thumbnail is skipped entirely; moveToNext is called here because
				// continue bypasses the call at the end of the loop.
				if (bitmap == null) {
					cursor.moveToNext();
					continue;
				}

				// 计算缩放后的图像“长”
				int swscaleWidth = (int) Math.floor((float) (bitmap.getWidth())
						* ((120.0f / (float) (bitmap
								.getHeight()))));

				// The frame is scaled to a height of 120 with its width kept in proportion: a 640
				// by 480 frame gives floor(640 * 0.25) = 160 by 120.
				Bitmap thumbBitmap = ImageUtil.swscale(bitmap, swscaleWidth,
						120);
				// The source is recycled only when swscale returned a different bitmap, so the
				// thumbnail itself is not freed early.
				if (thumbBitmap != bitmap) {
					bitmap.recycle();
				}

				// The thumb name is the text before the first dot plus .png, so clip.mp4 gives
				// clip.png and a.b.mp4 gives a.png.
				String thumbFile = filename.split("[.]")[0] + ".png";
				createThumbFile(thumbBitmap, thumbFile);

				vi.setThumb(thumbFile);
				thumbBitmap.recycle();

				// The new record id is stored on the entry so that later lookups by id can find
				// it.
				int id = recordVideoService.newCreate(filename, thumbFile,
						vi.getDuration(), vi.getFilesize(),
						vi.getCreateTime());
				vi.setId(id);

				myVideoList.add(vi);
			}

			cursor.moveToNext();
		}
		cursor.close();
	}
	
	/**
	 * Compares canonical paths, so .. segments and symbolic links are resolved first. The trailing
	 * separator stops a sibling such as /rec2/x from matching the base /rec, and any IOException
	 * counts as outside.
	 */
	private static boolean isInsideRecordPath(File file) {
		try {
			String base = new File(Constants.RECORD_PATH).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	public void createThumbFile(Bitmap thumbBitmap, String thumbFilename) {		
		// mkdir creates only the last directory level, so the parent of THUMB_PATH must already
		// exist.
		File file = new File(Constants.THUMB_PATH);
		if (!file.exists()) {
			file.mkdir();
		}
		
		// generate a thumb file for the video
		file = new File(thumbFilename);
		FileOutputStream out = null;
		try {
			// Joining THUMB_PATH with the File's string form puts the file inside THUMB_PATH; if
			// the open fails, writing is skipped but the bitmap is still recycled.
			out = new FileOutputStream(Constants.THUMB_PATH + "/" + file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		if (out != null) {
			// PNG is lossless, so the quality argument 90 does not change the output.
			thumbBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The bitmap is recycled here, so callers must not draw it afterwards.
		thumbBitmap.recycle();
	}
	
	/**
	 * 上传视频到服务器
	 * @param filename 视频文件名
	 * @param topicCode 所属话题分类编码
	 */
	public void uploadVideo(String filename, int topicCode, boolean isPrivate) {
		// Preconditions: logged in, the file exists under RECORD_PATH, and a list entry has this
		// filename; failing either of the last two returns without feedback.
		if(!myApp.getIsLoggedin()){
			Toast toast = Toast.makeText(getActivity(), "请先登录或注册后再上传您的作品!",
					Toast.LENGTH_SHORT);
			toast.show();
			return;
		}
		
		File file = new File(Constants.RECORD_PATH 
				+ "/" + filename);
		if (!file.exists()) {
			return;
		}
		
		boolean bFound = false;
		int i = 0;
		VideoInfo videoInfo = null;
		while (i < myVideoList.size()) {
			videoInfo = myVideoList.get(i);
			if (filename.equals(videoInfo.getFilename())) {
				// Topic and privacy are kept on the entry so that CommitAsynTask can send them
				// once the file transfer completes.
				videoInfo.setTopicCode(topicCode);
				videoInfo.setUploading(true);
				videoInfo.setIsPrivate(isPrivate);
				bFound = true;
				break;
			} else
				i++;
		}
		
		if(bFound) {
			mAdapter.notifyDataSetChanged();
			uploadFile(filename, false);
		}
	}
	
	/**
	 * 通过socket断点续传上传视频文件
	 * @param filename
	 */
	private void uploadFile(final String filename, final boolean isReUpload) {
		// Streams the file on a new thread over a plain socket. Each attempt sends one header
		// line, reads one reply line holding the server id and a resume offset, then writes the
		// rest of the file.
		final File uploadFile = new File(Constants.RECORD_PATH
				+ "/" + filename);
		new Thread(new Runnable() {
			@Override
			public void run() {
				Socket socket = null;
				RandomAccessFile fileOutStream = null;
				try {
					// An id stored by an earlier attempt is sent so the transfer can resume; an
					// empty sourceid field starts a fresh upload.
					String sourceid = logService.getBindId(uploadFile);
					// For a 5000-byte a.mp4 with no stored id the header is
					// Content-Length=5000;filename=a.mp4;sourceid= followed by CRLF.
					String head = "Content-Length="
							+ uploadFile.length() + ";filename=" + filename
							+ ";sourceid=" + (sourceid == null ? "" : sourceid)
							+ "\r\n";

					socket = new Socket("video.videoapp.example", 7788);

					OutputStream outStream = socket.getOutputStream();
					// getBytes uses the platform default charset, which decides how non-ASCII
					// filenames are encoded.
					outStream.write(head.getBytes());

					PushbackInputStream inStream = new PushbackInputStream(
							socket.getInputStream());
					String response = StreamTool.readLine(inStream);
					
					// The reply is split on semicolons, and each value is taken after its first
					// equals sign: for k=abc;p=2048 the id is abc and the offset 2048. A reply
					// with fewer than two fields throws and ends the attempt.
					String[] items = response.split(";");
					String responseid = items[0].substring(items[0].indexOf("=") + 1);
					String position = items[1].substring(items[1].indexOf("=") + 1);
					// The server's id is saved only for a fresh upload, so a later retry can
					// resume with it.
					if (sourceid == null) {
						logService.save(responseid, uploadFile);
					}
					fileOutStream = new RandomAccessFile(
							uploadFile, "r");
					// Seeks past the bytes the server already holds and starts the count there, so
					// progress stays cumulative across attempts.
					fileOutStream.seek(Integer.valueOf(position));
					byte[] buffer = new byte[1024];
					int len = -1;
					int length = Integer.valueOf(position);
					while ((len = fileOutStream.read(buffer)) != -1) {
						outStream.write(buffer, 0, len);
						length += len;
								
					    // One progress message is posted per read of up to 1024 bytes; a 5000-byte
					    // file sent from offset 0 posts five messages, the last one carrying 5000.
					    Message msg = new Message();
					    msg.what = WHAT_FILE_UPLOAD_PROGRESS;
					    msg.getData().putString("file", filename);
					    msg.getData().putInt("size", length);
					    handler.sendMessage(msg);
					}
					fileOutStream.close();
					outStream.close();
					inStream.close();
					socket.close();
					// Completion needs the count to reach the file's current length; a short send
					// leaves the stored id in place for a later resume.
					if (length == uploadFile.length()) {
						logService.delete(uploadFile);
						Message msg = new Message();
						// The flag picks the follow-up: a new upload commits metadata, while a
						// re-upload only updates the play address.
						if(!isReUpload)
							msg.what = WHAT_FILE_UPLOAD_COMPLETED;
						else{
							msg.what = WHAT_FILE_REUPLOAD_COMPLETED;
						}
					    msg.getData().putString("file", filename);
					    // The id passed on is the stored one when resuming, otherwise the one the
					    // server just returned.
					    if (sourceid == null) {
					    	msg.getData().putString("sourceid", responseid);
						} else
					    	msg.getData().putString("sourceid", sourceid);
					    
					    handler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// finally closes the file and the socket again on every path; an exception
					// only prints a stack trace and leaves the entry's uploading state unchanged.
					if (fileOutStream != null) {
						try {
							fileOutStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (socket != null) {
						try {
							socket.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}).start();

	}
	
}
