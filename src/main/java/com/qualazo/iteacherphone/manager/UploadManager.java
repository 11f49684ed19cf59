/*
 * Uploads recorded videos to a media server over a raw socket, confirms that the server has
 * processed them, then registers them with a web API, reporting progress, success and errors to
 * registered listeners. toUpload starts one worker thread per video. The worker resumes from the
 * byte offset the server returns, streams the rest of the file, and posts to the internal handler
 * once every byte is sent. The handler runs QueryUploadTask, then CommitAsynTask for a first
 * upload or CommitModifyAsynTask for a re-upload, and each task's result comes back to the same
 * handler. mUploadMap carries each VideoInfo through this chain by its id, and mUploadThreadMap
 * holds the live workers so they can be interrupted. The three listener handlers must be created
 * before an upload starts.
 */
package com.qualazo.iteacherphone.manager;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.common.Constants;
import com.qualazo.iteacherphone.common.StreamTool;
import com.qualazo.iteacherphone.db.RecordVideoService;
import com.qualazo.iteacherphone.db.UploadLogService;
import com.qualazo.iteacherphone.interfaces.OnUploadListener;
import com.qualazo.iteacherphone.model.bean.UploadThreadInfo;
import com.qualazo.iteacherphone.model.bean.VideoInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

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
import org.json.JSONObject;

/**
 * Single shared instance. All upload state lives in its two maps and its listener list, so destroy
 * drops the instance together with its running workers.
 */
public class UploadManager {
	/**
	 * Codes dispatched on by the internal handler's handleMessage, so each must stay distinct. The
	 * three listener handlers ignore what entirely.
	 */
	private static final int WHAT_FILE_UPLOAD_COMPLETED = 1;
	
	private static final int WHAT_VIDEO_UPLOAD_SUCCESS = 4;
	
	private static final int WHAT_VIDEO_UPLOAD_FAILED = 5;
	
	private static final int WHAT_VIDEO_REUPLOAD_SUCCESS = 6;
	
	private static final int WHAT_VIDEO_REUPLOAD_FAILED = 7;
	
	private static final int WHAT_INFO_COMMIT_COMPLETED = 8;
	
	private static final int WHAT_INFO_COMMIT_FAILED = 9;
	
	private static final int WHAT_INFO_COMMIT_MODIFY_COMPLETED = 10;
	
	private static final int WHAT_INFO_COMMIT_MODIFY_FAILED = 11;
	
	private static final int WHAT_FILE_REUPLOAD_COMPLETED = 2;
	
	/**
	 * Created lazily by getManager and set back to null by destroy, after which the next
	 * getManager call builds a fresh instance with empty maps.
	 */
	private static UploadManager mManager;
	
	/**
	 * Receives per-chunk progress from worker threads. It stays null until createProgressHandler
	 * runs, and workers send to it without a check.
	 */
	private Handler mProgressHandler;
	
	/**
	 * Receives the finished VideoInfo after the commit step succeeds; built by
	 * createSuccessHandler.
	 */
	private Handler mSuccessHandler;
	
	/**
	 * Receives socket, status-query and commit failures; built by createErrorHandler and also sent
	 * to directly from worker threads.
	 */
	private Handler mErrorHandler;
	
	/**
	 * Listeners are called in registration order. registerListener skips duplicates, so each
	 * listener gets one callback per event.
	 */
	private List<OnUploadListener> mListenerList = new ArrayList<OnUploadListener>();
	
	/**
	 * Live worker threads by video id. An entry is added before its thread starts and removed by
	 * the worker when it finishes, or by the stop methods.
	 */
	private Map<Integer, UploadThreadInfo> mUploadThreadMap = new ConcurrentHashMap<Integer, UploadThreadInfo>();
	
	/**
	 * VideoInfo objects in flight, keyed by video id. Every handler branch looks the id up here
	 * and does nothing if it is absent, so removing an id on stop, error or final success silently
	 * drops any later steps for that video.
	 */
	private Map<Integer, VideoInfo> mUploadMap = new ConcurrentHashMap<Integer, VideoInfo>();
	
	/**
	 * Keeps the sourceid the server assigned to a file so an interrupted upload can resume under
	 * the same id. The entry is deleted once the server reports the file ready.
	 */
	private UploadLogService logService = new UploadLogService(BaseApplication.getContext());
	
	private UploadManager(){
	}
	
	public static UploadManager getManager(){
		if(mManager == null){
			mManager = new UploadManager();
		}
		return mManager;
	}
	
	public void registerListener(OnUploadListener listener){
		if(!mListenerList.contains(listener)){
			mListenerList.add(listener);
		}
	}
	
	public void removeListener(OnUploadListener listener){
		if(mListenerList.contains(listener)){
			mListenerList.remove(listener);
		}
	}
	
	/**
	 * Clears the shared instance first, then interrupts every worker and empties both maps. Tasks
	 * already posted to the handler still run but find no VideoInfo.
	 */
	public void destroy(){
		mManager = null;
		stopAllUploadThread();
	}
	
	public void createProgressHandler(){
		if(mProgressHandler == null){
			// The no-argument Handler constructor binds callbacks to the Looper of the thread
			// calling this method. Each create method builds its handler only once.
			mProgressHandler = new Handler(){
				public void handleMessage(Message msg){
					int vid = msg.getData().getInt("vid");
					String catalogCode = msg.getData().getString("catalogCode");
					long uploadedSize = msg.getData().getLong("uploadedSize");
					long totalSize = msg.getData().getLong("totalSize");
					for(OnUploadListener listener : mListenerList){
						System.out.println("########################"+listener.getClass().getName()+".onMessageReceived################");
						listener.onUploadProgress(vid, catalogCode, uploadedSize, totalSize);
					}
				}
			};
		}
	}
	
	public void createSuccessHandler(){
		if(mSuccessHandler == null){
			mSuccessHandler = new Handler(){
				public void handleMessage(Message msg){
					VideoInfo videoInfo = msg.getData().getParcelable("videoInfo");
					for(OnUploadListener listener : mListenerList){
						System.out.println("########################"+listener.getClass().getName()+".onMessageReceived################");
						listener.onUploadSuccessed(videoInfo);
					}
				}
			};
		}
	}
	
	public void createErrorHandler(){
		if(mErrorHandler == null){
			mErrorHandler = new Handler(){
				public void handleMessage(Message msg){
					int vid = msg.getData().getInt("vid");
					String catalogCode = msg.getData().getString("catalogCode");
					String error = msg.getData().getString("error");
					for(OnUploadListener listener : mListenerList){
						System.out.println("########################"+listener.getClass().getName()+".onMessageReceived################");
						listener.onUploadError(vid, catalogCode, error);
					}
				}
			};
		}
	}
	
	/**
	 * Interrupts the worker if it is still running and forgets the video in both maps. An
	 * interrupted worker usually wakes from one of its sleeps into its catch block and reports an
	 * error to listeners. Later handler messages for this id do nothing because the VideoInfo is
	 * gone.
	 */
	public void stopUploadThread(int vid){
		UploadThreadInfo threadInfo = mUploadThreadMap.get(vid);
		if(threadInfo != null){
			Thread thread = threadInfo.getThread();
			if(thread.isAlive()){
				thread.interrupt();
			}
			mUploadThreadMap.remove(vid);
		}
		mUploadMap.remove(vid);
	}
	
	/**
	 * Drops entries through the entry-set iterator while walking it. ConcurrentHashMap iteration
	 * also tolerates workers removing their own entries at the same time.
	 */
	private void stopAllUploadThread(){
		try{
			Iterator<Map.Entry<Integer, UploadThreadInfo>> iterator = mUploadThreadMap.entrySet().iterator();
			while(iterator.hasNext()){
				Map.Entry<Integer, UploadThreadInfo> entry = iterator.next();
				UploadThreadInfo threadInfo = entry.getValue();
				if(threadInfo != null){
					Thread thread = threadInfo.getThread();
					if(thread.isAlive()){
						thread.interrupt();
					}
					iterator.remove();
				}
			}
			if(mUploadMap != null) {
				mUploadMap.clear();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Entry point for both first uploads and re-uploads. A null sourceId makes the worker look up
	 * a resume id in the upload log.
	 */
	public void toUpload(VideoInfo vi, String sourceId, boolean isReUpload){
		uploadVideoFile(vi, sourceId, isReUpload);
	}
	
	/**
	 * Accepts a file only if its canonical parent is exactly the canonical record directory. For
	 * example, a sourceId of a/b gives RECORD_PATH/a/b.mp4, whose parent is RECORD_PATH/a, so this
	 * returns false. An IOException while resolving paths also returns false.
	 */
	private static boolean isInRecordPath(File file){
		try {
			File base = new File(Constants.RECORD_PATH + "/").getCanonicalFile();
			File parent = file.getCanonicalFile().getParentFile();
			return parent != null && parent.equals(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Builds and starts one worker thread for a video. The VideoInfo and the thread are both
	 * registered before start, so the worker's later messages find the VideoInfo unless a stop
	 * intervenes. fileSize is read here, before the thread runs, and is the total the final byte
	 * count must match.
	 */
	private void uploadVideoFile(VideoInfo vi, String sourceId, boolean isReUpload)
	{
		final int vid = vi.getId();
		final String filename = vi.getFilename();
		final File uploadFile = new File(Constants.RECORD_PATH + "/" + filename);
		final long fileSize = uploadFile.length();
		final String catalogCode = vi.getCatalogCode();
		final String gsourceId = sourceId;
		
		Thread thread = new Thread(new Runnable(){  
		  public void run(){  
		      Socket socket = null;
		      RandomAccessFile fileInStream = null;
		      try
		      {
		      	String sourceid = gsourceId;
		      	//检查上传日志查看是否此文件有过上传
		      	if(sourceid == null) {
		      		sourceid = logService.getBindId(uploadFile);
		      	}

		      	//将上传文件的大小和文件名称通过Socket告诉服务器
		        String head = "Content-Length="+ uploadFile.length() + ";filename="+ filename +";sourceid="+ (sourceid == null?"":sourceid)+ ";path=\"\"" + "\r\n";
		        // The header is a single CRLF-terminated line of key=value pairs joined by
		        // semicolons. The server answers with one line, which StreamTool reads back.
		        socket = new Socket("video.lessonhub.example", 7788);
		        OutputStream outStream = socket.getOutputStream();
		        outStream.write(head.getBytes());
		        PushbackInputStream inStream = new PushbackInputStream(socket.getInputStream());
		        //获取服务器返回整个字符串
		        String response = StreamTool.readLine(inStream);
		        // The reply needs at least three semicolon-separated fields in a fixed order;
		        // fewer fields throw and take the error path. Each value is the text after its
		        // first '=', so sourceid=s1;position=1024;path=/p yields s1, 1024 and /p. A field
		        // with no '=' is taken whole, because indexOf returns -1.
		        String[] items = response.split(";");
		        //获取返回字符串sourceid等号后面的值
		        String responseid= items[0].substring(items[0].indexOf("=")+1);
		        String position= items[1].substring(items[1].indexOf("=")+1);
		        String path = items[2].substring(items[2].indexOf("=")+1);
		        //如果是首次上传，则保存sourceid到日志表
		        if(sourceid == null) {
		        	// Saved before any data is sent, so a later attempt at the same file can
		        	// resume under this id.
		        	logService.save(responseid, uploadFile);
		        }
		        fileInStream = new RandomAccessFile(uploadFile, "r");
		        // Resumes at the offset the server already holds. length starts there too, so
		        // progress and the final size check include bytes sent by earlier attempts.
		        fileInStream.seek(Integer.valueOf(position));
		        byte[] buffer = new byte[256];
		        int len ; 
		        int length = Integer.valueOf(position);
		        //从服务器返回的位置开始发送文件数据，直至读取完毕
		        while( (len =fileInStream.read(buffer)) != -1){
		              outStream.write(buffer, 0, len);
		              outStream.flush();
		              length += len;
		              Thread.sleep(10);
		              Message msg = new Message();
		              msg.getData().putInt("vid", vid);
		              msg.getData().putString("catalogCode", catalogCode);
		              msg.getData().putLong("uploadedSize", length);
		              msg.getData().putLong("totalSize", fileSize);
		              mProgressHandler.sendMessage(msg);
		        }
		        //睡眠5s后关闭连接
		        Thread.sleep(5000);
		        // These closes cover the normal path; the catch block closes the file and socket
		        // on failure.
		        fileInStream.close();
		        outStream.close();
		        inStream.close();
		        socket.close();
		        // Completion is reported only when the count equals the size read before the
		        // thread started. Otherwise no message is sent and the VideoInfo stays in
		        // mUploadMap.
		        if(length == fileSize){
		        	//上传结束后5秒钟再查询是否已经准备好
		        	Thread.sleep(5000);
		        	//通知上传完成，查询上传状态
		        	Message msg = new Message();
		        	// The code chosen here decides which path follows the status query: a full
		        	// commit for a first upload, a play-URL update for a re-upload.
		        	if(!isReUpload) {
		        		msg.what = WHAT_FILE_UPLOAD_COMPLETED;
		        	} else {
		        		msg.what = WHAT_FILE_REUPLOAD_COMPLETED;
		        	}
		        	msg.getData().putInt("vid", vid);
		        	// A first upload had no sourceid of its own, so it passes on the id the server
		        	// has just assigned.
		        	if(sourceid == null) {
		        		msg.getData().putString("sourceid", responseid);
		        	} else {
		        		msg.getData().putString("sourceid", sourceid);
		        	}
		        	msg.getData().putString("path", path);
		            handler.sendMessage(msg);
		        }
		      } catch(Exception e){ 
		    	  // Any failure, including an interruption during a sleep, closes what was opened
		    	  // and drops the VideoInfo so queued steps for this id stop. It then reports the
		    	  // exception message to listeners.
		    	  try { if(fileInStream != null) fileInStream.close(); } catch(IOException ignored) {}
		    	  try { if(socket != null) socket.close(); } catch(IOException ignored) {}
		    	  mUploadMap.remove(vid);
		    	  Message m = new Message();
				  m.getData().putInt("vid", vid);
				  m.getData().putString("catalogCode", catalogCode);
				  m.getData().putString("error", e.getMessage());
			      mErrorHandler.sendMessage(m);
		      }
		      // Runs after both the normal path and the catch path, so a finished worker does not
		      // stay in mUploadThreadMap.
		      mUploadThreadMap.remove(vid);
		  }  
		});
		
		UploadThreadInfo threadInfo = new UploadThreadInfo();
		threadInfo.setThread(thread);
		threadInfo.setVid(vid);
		mUploadThreadMap.put(vid, threadInfo);
		mUploadMap.put(vid, vi);
		thread.start();
		
	}
	
	/**
	 * Runs each step of the post-upload chain on the Looper of the thread that created the
	 * manager. Background tasks post here instead of changing the maps themselves.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg){
			//上传完成，查询上传状态
			if(msg.what == WHAT_FILE_UPLOAD_COMPLETED){
				int vid = msg.getData().getInt("vid");
				String sourceId = msg.getData().getString("sourceid");
				String path = msg.getData().getString("path");
				VideoInfo videoInfo = mUploadMap.get(vid);
				if(videoInfo != null){
					videoInfo.setSourceId(sourceId);
					// The play address joins the fixed ts prefix, the server's path and the
					// sourceid, so path /p with id s1 ends in /ts/p/s1.m3u8. It is stored before
					// the status query so the commit task can send it.
					String remoteUrl = "http://video.lessonhub.example/ts" + path + "/" + sourceId + ".m3u8";
					videoInfo.setRemoteUrl(remoteUrl);
					QueryUploadTask queryUploadTask = new QueryUploadTask();
					// The third argument "0" marks a first upload. QueryUploadTask passes it back
					// through its choice of success or failure code.
					queryUploadTask.execute(new String[]{String.valueOf(vid), sourceId, "0"});
				}
			} else if(msg.what == WHAT_FILE_REUPLOAD_COMPLETED) {
				int vid = msg.getData().getInt("vid");
				String sourceId = msg.getData().getString("sourceid");
				String path = msg.getData().getString("path");
				VideoInfo videoInfo = mUploadMap.get(vid);
				if(videoInfo != null){
					videoInfo.setSourceId(sourceId);
					String remoteUrl = "http://video.lessonhub.example/ts" + path + "/" + sourceId + ".m3u8";
					videoInfo.setRemoteUrl(remoteUrl);
					QueryUploadTask queryUploadTask = new QueryUploadTask();
					queryUploadTask.execute(new String[]{String.valueOf(vid), sourceId, "1"});
				}
			} else if(msg.what == WHAT_VIDEO_UPLOAD_SUCCESS) {
				int vid = msg.getData().getInt("vid");
				VideoInfo videoInfo = mUploadMap.get(vid);
				if(videoInfo != null) {
					// The resume entry is no longer needed once the server reports the file ready.
					logService.delete(videoInfo.getSourceId());
					CommitAsynTask commitAsynTask = new CommitAsynTask();
					commitAsynTask.execute(videoInfo);
				}
			} else if(msg.what == WHAT_VIDEO_REUPLOAD_SUCCESS) {
				int vid = msg.getData().getInt("vid");
				VideoInfo videoInfo = mUploadMap.get(vid);
				if(videoInfo != null) {
					logService.delete(videoInfo.getSourceId());
					// A re-upload only updates the play URL of an already registered video, using
					// the sdbId the VideoInfo already holds.
					CommitModifyAsynTask commitModifyAsynTask = new CommitModifyAsynTask();
					commitModifyAsynTask.execute(videoInfo);
				}
			} else if(msg.what == WHAT_VIDEO_UPLOAD_FAILED) {
				int vid = msg.getData().getInt("vid");
				VideoInfo videoInfo = mUploadMap.get(vid);
				if(videoInfo != null){
					String sourceId = videoInfo.getSourceId();
					// The entry is removed here and put back by uploadVideoFile, which restarts
					// the whole upload with the same sourceId. Because the server decides the
					// resume offset, a file it already holds in full may send no bytes and go
					// straight back to the status query.
					mUploadMap.remove(vid);
					uploadVideoFile(videoInfo, sourceId, false);
				}
			} else if(msg.what == WHAT_VIDEO_REUPLOAD_FAILED) {
				int vid = msg.getData().getInt("vid");
				VideoInfo videoInfo = mUploadMap.get(vid);
				if(videoInfo != null){
					String sourceId = videoInfo.getSourceId();
					// Same retry as above, but without the removal; the put in uploadVideoFile
					// replaces the entry.
					uploadVideoFile(videoInfo, sourceId, true);
				}
			} else if(msg.what == WHAT_INFO_COMMIT_COMPLETED) {
				int vid = msg.getData().getInt("vid");
				VideoInfo videoInfo = mUploadMap.get(vid);
				if(videoInfo != null) {
					videoInfo.setIsUpload(true);
					videoInfo.setUploading(false);
					// The local file is renamed to sourceId.mp4 only when that name stays inside
					// the record directory; otherwise the old name is kept and saved.
					String newFilename = videoInfo.getSourceId() + ".mp4";
					File file = new File(Constants.RECORD_PATH + "/" + videoInfo.getFilename());
					File newFile = new File(Constants.RECORD_PATH + "/" + newFilename);
					if(isInRecordPath(newFile)) {
						file.renameTo(newFile);
					} else {
						newFilename = videoInfo.getFilename();
					}
					videoInfo.setFilename(newFilename);
					// Persists the new name with the server video id and thumbnail URL that
					// CommitAsynTask set, then notifies listeners and stops tracking this video.
					RecordVideoService recordVideoService = new RecordVideoService(BaseApplication.getContext());
			        BaseApplication myApp = BaseApplication.getInstance();
					recordVideoService.updateUpload(videoInfo.getId(), newFilename, videoInfo.getRemoteUrl(), 
							videoInfo.getSdbId(), videoInfo.getCatalogCode(), 
							videoInfo.getThumbUrl(), true, myApp.getUserInfo().getUserId(),
							videoInfo.getIsPrivate());
					//通知监听者上传并提交成功
		        	Message m = new Message();
		        	m.getData().putParcelable("videoInfo", videoInfo);
		            mSuccessHandler.sendMessage(m);
		            mUploadMap.remove(vid);
				}
			} else if(msg.what == WHAT_INFO_COMMIT_FAILED) {

				// Forwards the commit error to listeners with the catalog code from the tracked
				// VideoInfo, then stops tracking the video.
				int vid = msg.getData().getInt("vid");
				VideoInfo videoInfo = mUploadMap.get(vid);
				if(videoInfo != null) {
					String error = msg.getData().getString("error");
					//通知监听者提交失败
		        	Message m = new Message();
		        	m.getData().putInt("vid", vid);
		        	m.getData().putString("catalogCode", videoInfo.getCatalogCode());
		        	m.getData().putString("error", error);
		            mErrorHandler.sendMessage(m);
		            mUploadMap.remove(vid);
				}
				
			} else if(msg.what == WHAT_INFO_COMMIT_MODIFY_COMPLETED) {
				
				int vid = msg.getData().getInt("vid");
				VideoInfo videoInfo = mUploadMap.get(vid);
				if(videoInfo != null) {
					videoInfo.setIsUpload(true);
					videoInfo.setUploading(false);
					String newFilename = videoInfo.getSourceId() + ".mp4";
					File file = new File(Constants.RECORD_PATH + "/" + videoInfo.getFilename());
					File newFile = new File(Constants.RECORD_PATH + "/" + newFilename);
					if(isInRecordPath(newFile)) {
						file.renameTo(newFile);
					} else {
						newFilename = videoInfo.getFilename();
					}
					videoInfo.setFilename(newFilename);
					// Clears the re-upload flag on the object. updateReupload stores the new
					// filename and play URL for this id.
					videoInfo.setNeedReupload(false);
					RecordVideoService recordService = new RecordVideoService(BaseApplication.getContext());
					recordService.updateReupload(vid, newFilename, videoInfo.getRemoteUrl());
					Message m = new Message();
		        	m.getData().putParcelable("videoInfo", videoInfo);
		            mSuccessHandler.sendMessage(m);
		            mUploadMap.remove(vid);
				}
			} else if(msg.what == WHAT_INFO_COMMIT_MODIFY_FAILED) {
				int vid = msg.getData().getInt("vid");
				VideoInfo videoInfo = mUploadMap.get(vid);
				if(videoInfo != null) {
					// Same reporting as a failed first commit: listeners get the vid, the catalog
					// code and the error text, and tracking ends.
					String error = msg.getData().getString("error");
					//通知监听者提交失败
		        	Message m = new Message();
		        	m.getData().putInt("vid", vid);
		        	m.getData().putString("catalogCode", videoInfo.getCatalogCode());
		        	m.getData().putString("error", error);
		            mErrorHandler.sendMessage(m);
		            mUploadMap.remove(vid);
				}
			}
		}
	};

	/**
	 * Polls the server's status endpoint for a sourceid at most twice and turns the answer into a
	 * success or failure message for the handler. Its arguments are the video id as a string, the
	 * sourceid, and "0" or "1" for a first upload or a re-upload.
	 */
	class QueryUploadTask extends AsyncTask<String, Void, Void>
	{
		@Override
		protected Void doInBackground(String... args)
		{
			String sVid = args[0];//视频记录id
			String sourceId = args[1];
			String reuploadFlag = args[2];
			
			DefaultHttpClient httpclient = null;
			try
			{
    			HttpParams parms = new BasicHttpParams();
    			parms.setParameter("charset", "UTF-8");
    			//设置请求超时5秒钟
    			HttpConnectionParams.setConnectionTimeout(parms, 5*1000);
    			//设置等待数据超时时间30秒钟
    			HttpConnectionParams.setSoTimeout(parms, 30*1000);
				httpclient = new DefaultHttpClient(parms);
				String url = "http://upload.lessonhub.example/uploadStatus?sourceid=" + sourceId;
				HttpPost httppost = new HttpPost(url);
				// There are two attempts, and status 0 on either one ends the task with success. A
				// non-zero status sleeps one second after the first attempt and reports failure
				// after the second. A non-200 code retries at once and throws on the second
				// attempt, which the catch turns into the same failure.
				for(int i=0;i<2;i++) {
		        	HttpResponse response = httpclient.execute(httppost);  
		        	int code= response.getStatusLine().getStatusCode();
		        	if(code == 200) {
		        		// The body must be a JSON object with an integer status field; a parse
		        		// error also lands in the catch.
		        		String strResult = EntityUtils.toString(response.getEntity()).trim();
		        		JSONObject jsonObj = new JSONObject(strResult);
		        		int status = jsonObj.getInt("status");
	        			if(status == 0) {
	        				Message msg = new Message();
		    				if(reuploadFlag.equals("0")) {
		    					msg.what = WHAT_VIDEO_UPLOAD_SUCCESS;
		    				} else {
		    					msg.what = WHAT_VIDEO_REUPLOAD_SUCCESS;
		    				}
		    				msg.getData().putInt("vid", Integer.parseInt(sVid));
		    				handler.sendMessage(msg);
		    				return null;
	        			} else {
		    				//最后一次查询仍未就绪，则通知重新上传
		    				if(i == 1){
		    					Message msg = new Message();
		    					if(reuploadFlag.equals("0")) {
			    					msg.what = WHAT_VIDEO_UPLOAD_FAILED;
			    				} else {
			    					msg.what = WHAT_VIDEO_REUPLOAD_FAILED;
			    				}
		    					msg.getData().putInt("vid", Integer.parseInt(sVid));
		    					handler.sendMessage(msg);
		    				} else {
		    					Thread.sleep(1000);
		    				}
	        			}
		        	} else if(i == 1) {
		        		throw new IOException("HTTP错误："+String.valueOf(code));
		        	}
				}

			} catch(Exception e) {
				// Any exception, such as a timeout from the 5 s connect or 30 s read limit,
				// reports failure, and the handler answers that with a full new upload.
				Message msg = new Message();
				if(reuploadFlag.equals("0")) {
					msg.what = WHAT_VIDEO_UPLOAD_FAILED;
				} else {
					msg.what = WHAT_VIDEO_REUPLOAD_FAILED;
				}
				msg.getData().putInt("vid", Integer.parseInt(sVid));
				handler.sendMessage(msg);
			} finally {
				if(httpclient != null) {
					// Releases the client's connections after every outcome, success or failure.
					httpclient.getConnectionManager().shutdown();
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			
		}
	}
	
/**
 * Registers a finished upload with the web API. It posts the metadata, privacy flag, play URL and
 * thumbnail file as multipart form data under the session cookie. On success it stores the
 * returned thumbnail URL and video id on the VideoInfo.
 */
class CommitAsynTask extends AsyncTask<VideoInfo, Void, Void>
{
		
		@Override
		protected Void doInBackground(VideoInfo... videoInfos)
		{
			VideoInfo item = videoInfos[0];
			int vid = item.getId();
			DefaultHttpClient httpclient = null;
			try
			{
				// The thumbnail file is resolved under THUMB_PATH by the name the VideoInfo holds.
				FileBody cbfile = new FileBody(new File(Constants.THUMB_PATH + "/" + item.getThumb()));

				HttpParams parms = new BasicHttpParams();
    			parms.setParameter("charset", "UTF-8");
    			//设置请求超时5秒钟
    			HttpConnectionParams.setConnectionTimeout(parms, 5*1000);
    			//设置等待数据超时时间30秒钟
    			HttpConnectionParams.setSoTimeout(parms, 30*1000);
				httpclient = new DefaultHttpClient(parms);
				HttpPost httppost = new HttpPost("https://www.lessonhub.example/api/user/uploadVideo");
		        BaseApplication myApp = BaseApplication.getInstance();
		        // The logged-in user's session id is sent as a cookie to authenticate the call.
		        httppost.setHeader("Cookie", "JSESSIONID="+myApp.getSessionId());
		        // Only title and description are encoded as UTF-8 explicitly; the other parts hold
		        // numbers, ids or the play URL built earlier.
		        StringBody title = new StringBody(item.getTitle(), Charset.forName("UTF-8"));
		        StringBody descr = new StringBody(item.getDescription(), Charset.forName("UTF-8"));
		        StringBody catalog = new StringBody(String.valueOf(item.getCatalogCode()));
		        StringBody folder = new StringBody(String.valueOf(item.getCustomFolderId()));
		        StringBody duration = new StringBody(String.valueOf(item.getDuration()));
		        StringBody filesize = new StringBody(String.valueOf(item.getFilesize()));
		        StringBody playUrl = new StringBody(item.getRemoteUrl());
		        // Privacy is sent as the string 1 when the video is private and 0 otherwise.
		        String is_private = "0";
		        if(item.getIsPrivate()){
		        	is_private = "1";
		        }
		        StringBody isPrivate = new StringBody(is_private);
		        MultipartEntity reqEntity = new MultipartEntity();
		        reqEntity.addPart("playUrl", playUrl);
		        reqEntity.addPart("title", title);
		        reqEntity.addPart("descr", descr);
		        reqEntity.addPart("catalog", catalog);
		        reqEntity.addPart("videofolderid", folder);
		        reqEntity.addPart("duration", duration);
		        reqEntity.addPart("filesize", filesize);
		        reqEntity.addPart("isprivate", isPrivate);
		        reqEntity.addPart("cbfile", cbfile);
		        httppost.setEntity(reqEntity);
	        	HttpResponse response = httpclient.execute(httppost); 
	        	int code= response.getStatusLine().getStatusCode();
	        	if(code==200){  
	        		String strResult = EntityUtils.toString(response.getEntity()).trim();
	        		JSONObject jsonObj = new JSONObject(strResult);
                    // An err of 0 means success; any other value is reported to listeners as an
                    // error code string.
                    int nResult = jsonObj.getInt("err");
                    if(nResult==0)
                    {
                    	item.getFilename();
                    	String thumbUrl = jsonObj.getString("thumbUrl");
                    	Long sdbId = jsonObj.getLong("videoid");
                    	// These are set on the same VideoInfo held in mUploadMap before the
                    	// message is sent, so the handler's database update sees them.
                    	item.setThumbUrl(thumbUrl);
                    	item.setSdbId(sdbId);
	            		Message msg = new Message();
	            		msg.getData().putInt("vid", vid);
	            		msg.what = WHAT_INFO_COMMIT_COMPLETED;
	            		handler.sendMessage(msg);
                    }else{
                    	Message msg = new Message();
                    	msg.getData().putInt("vid", vid);
                    	msg.getData().putString("error", "错误代码："+String.valueOf(nResult));
                    	msg.what = WHAT_INFO_COMMIT_FAILED;
                    	handler.sendMessage(msg);
                    }
	        	}else{
	        		Message msg = new Message();
                	msg.getData().putInt("vid", vid);
                	msg.getData().putString("error", "HTTP错误："+String.valueOf(code));
                	msg.what = WHAT_INFO_COMMIT_FAILED;
                	handler.sendMessage(msg);
	        	} 
			}
			catch (Exception e)
			{
				// Any exception, such as a missing JSON field, reports a commit failure with the
				// exception message.
				Message msg = new Message();
            	msg.getData().putInt("vid", vid);
            	msg.getData().putString("error", e.getMessage());
            	msg.what = WHAT_INFO_COMMIT_FAILED;
            	handler.sendMessage(msg);
				e.printStackTrace();
			}
			finally
			{
				if(httpclient != null)
				{
					httpclient.getConnectionManager().shutdown();
				}
			}
			
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			
		}
}

/**
 * Updates only the play URL of a video the web API already knows. It sends one form field,
 * editVideoPlayUrl, holding a JSON object with the stored sdbId and the new remote URL.
 */
class CommitModifyAsynTask extends AsyncTask<VideoInfo, Void, Void>
{
		@Override
		protected Void doInBackground(VideoInfo... videoInfos)
		{
			VideoInfo videoInfo = videoInfos[0];
			DefaultHttpClient httpclient = null;
			try
			{
				HttpParams parms = new BasicHttpParams();
    			parms.setParameter("charset", "UTF-8");
    			//设置请求超时5秒钟
    			HttpConnectionParams.setConnectionTimeout(parms, 5*1000);
    			//设置等待数据超时时间30秒钟
    			HttpConnectionParams.setSoTimeout(parms, 30*1000);
				httpclient = new DefaultHttpClient(parms);
				HttpPost httppost = new HttpPost("https://www.lessonhub.example/api/user/editVideoPlayUrl");
		        BaseApplication myApp = BaseApplication.getInstance();
		        httppost.setHeader("Cookie", "JSESSIONID="+myApp.getSessionId());
		        JSONObject json = new JSONObject();
		        json.put("videoid", videoInfo.getSdbId());
		        json.put("playurl", videoInfo.getRemoteUrl());
		        List<NameValuePair> paramList  = new ArrayList<NameValuePair>();  
		        paramList.add(new BasicNameValuePair("editVideoPlayUrl", json.toString()));
		        httppost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8")); 
		     
	        	HttpResponse response = httpclient.execute(httppost); 
	        	int code= response.getStatusLine().getStatusCode();
	        	// Result handling matches CommitAsynTask. err 0 gives MODIFY_COMPLETED; any other
	        	// err, a non-200 code or an exception gives MODIFY_FAILED with a readable reason.
	        	if(code==200){  
	        		String strResult = EntityUtils.toString(response.getEntity()).trim();
	        		JSONObject jsonObj = new JSONObject(strResult);
                    int nResult = jsonObj.getInt("err");
                    if(nResult==0)
                    {
	            		Message msg = new Message();
	            		msg.getData().putInt("vid", videoInfo.getId());
	            		msg.what = WHAT_INFO_COMMIT_MODIFY_COMPLETED;
	            		handler.sendMessage(msg);
                    }else{
                    	Message msg = new Message();
                    	msg.getData().putInt("vid", videoInfo.getId());
                    	msg.getData().putString("error", "错误代码："+String.valueOf(nResult));
                    	msg.what = WHAT_INFO_COMMIT_MODIFY_FAILED;
                    	handler.sendMessage(msg);
                    }
	        	}else{
	        		Message msg = new Message();
            		msg.what = WHAT_INFO_COMMIT_MODIFY_FAILED;
            		msg.getData().putInt("vid", videoInfo.getId());
            		msg.getData().putString("error", "HTTP错误："+String.valueOf(code));
            		handler.sendMessage(msg);
	        	} 
			}
			catch (Exception e)
			{
				Message msg = new Message();
        		msg.what = WHAT_INFO_COMMIT_MODIFY_FAILED;
        		msg.getData().putInt("vid", videoInfo.getId());
        		msg.getData().putString("error", e.getMessage());
        		handler.sendMessage(msg);
			}
			finally
			{
				if(httpclient != null)
				{
					// Shuts the client down whether the request succeeded, failed or threw.
					httpclient.getConnectionManager().shutdown();
				}
			}
			
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			
		}
	}
}
