/*
 * Loads the exercise sets of one course from the server and shows them in a grid, where the user
 * can create, rename, delete and open them. The course comes from the launching Intent. Each
 * server call runs in its own AsyncTask. The UI thread shows the shared progress dialog and starts
 * the task. doInBackground posts one form field holding a JSON object, with the session cookie,
 * and records an error code. onPostExecute dismisses the dialog, edits mPaperList in place and
 * notifies the adapter. Opening a set starts the exercise manager for a result, and its returned
 * count is written back into that set's entry.
 */
package com.qualazo.iteacherphone.course;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.adapter.PaperGridViewAdapter;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.model.bean.course.CourseInfo;
import com.qualazo.iteacherphone.model.bean.course.PaperInfo;
import com.qualazo.iteacherphone.model.bean.course.PaperItem;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 习题集管理页面
 */
public class PaperManagerActivity extends AppCompatActivity implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Item id used both when adding the menu entry and when matching the tap in
	 * onOptionsItemSelected.
	 */
	public static final int MENUITEM_ID_ADD = 1;
	/**
	 * Request code that onActivityResult checks to recognise a return from the exercise manager.
	 */
	public static final int REQUEST_CODE_EXERCISES = 1001;

	private GridView mGvPaper;
	private PaperGridViewAdapter mAdapter;
	/**
	 * The one list shared by the adapter and every task; each change to it is followed by
	 * notifyDataSetChanged so the grid redraws.
	 */
	private List<PaperItem> mPaperList = new ArrayList<PaperItem>();
	private CourseInfo mCourseInfo;
	private BaseApplication myApp;
	private View mViewNoPaper;
	/**
	 * Shared by all tasks: every click handler shows it before starting a task and every
	 * onPostExecute dismisses it.
	 */
	private ProgressDialog dialog;
	private Toolbar toolbar;
	/**
	 * Remembered when the exercise manager is opened, so onActivityResult knows which entry's
	 * count to update.
	 */
	private int mOpenedPosition;	// 打开习题管理的习题集

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_paper_manager);

		// The Intent must carry a CourseInfo under "course"; the tasks use its course id and
		// removal checks its status.
		mCourseInfo = getIntent().getExtras().getParcelable("course");
		toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("习题集管理");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		myApp = (BaseApplication) getApplication();
		
		// Must run before dialog.show because it creates the dialog, and before the fetch so the
		// adapter exists when results arrive.
		initView();
		
		dialog.show();

		// Initial load; on success the task clears and refills mPaperList from the response.
		GetPapersAsynTask getPapersAsynTask = new GetPapersAsynTask();

		getPapersAsynTask.execute();
		
	}

	private void initView() {
		mGvPaper = findViewById(R.id.gridView1);
		
		// The adapter gets the same list instance, so later in-place edits show without creating a
		// new adapter.
		mAdapter = new PaperGridViewAdapter(this, mPaperList);
		mGvPaper.setAdapter(mAdapter);
		mGvPaper.setOnItemClickListener(this);
		mGvPaper.setOnItemLongClickListener(this);
		
		mViewNoPaper  = findViewById(R.id.vNoPaper) ;
		
		// Stays hidden until a finished load or delete finds the list empty, so it does not appear
		// while the first fetch is still running.
		mViewNoPaper.setVisibility(View.GONE);
	
		// Created here and reused for every request this screen makes.
		dialog = new ProgressDialog(this);
        dialog.setIndeterminate(true) ;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Redraws the grid on return to the foreground, picking up in-place changes to list items.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Shown as a toolbar action with an icon; its id routes taps to the create dialog.
		MenuItem mnuAdd = menu.add(Menu.NONE, MENUITEM_ID_ADD, Menu.NONE,
				"添加题集");
		mnuAdd.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		mnuAdd.setIcon(R.drawable.add_white_64);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case MENUITEM_ID_ADD:			
			LayoutInflater inflater = LayoutInflater.from(this);
			// Inflated without a parent because the AlertDialog takes it through setView.
			final View dv = inflater.inflate(R.layout.dialog_new_paper, null);
			final EditText etContent = dv.findViewById(R.id.etName) ;
			
			etContent.setHint("习题集或试卷名称") ;
		
        	new AlertDialog.Builder(this)
            .setTitle("请输入要新建的题集名称")
            .setIcon(android.R.drawable.ic_dialog_info)
            .setView(dv)
            .setPositiveButton("提交", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int which) {
                	// The title is sent as typed, without trimming; the add task maps a server err
                	// of 4 to an empty-title message.
                	final String contentText = etContent.getText().toString();	
                	dialog.show();
                	 
                	AddPaperAsynTask addAsynTask = new AddPaperAsynTask() ;
                	
                	addAsynTask.execute(contentText) ;
                }
            })
            .setNegativeButton("取消", null)
            .show();
		
			break;
		// Toolbar up arrow, enabled in onCreate, closes this screen.
		case android.R.id.home:
			finish();
			break;
			
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The grid position indexes mPaperList directly, since the adapter shows that list in
		// order.
		PaperInfo item = mPaperList.get(position).getPaperInfo();
		Intent intent = new Intent(this, ExercisesManagerActivity.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable("course", mCourseInfo);
		bundle.putLong("paperId", item.getId()) ;
		bundle.putString("paperTitle", item.getTitle()) ;
		intent.putExtras(bundle);
		// Saved before launching, because the list is not re-fetched on return and the result must
		// go to this same entry.
		mOpenedPosition = position;
		startActivityForResult(intent, REQUEST_CODE_EXERCISES);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
		super.onActivityResult(requestCode, resultCode, returnedIntent);
		// 习题管理返回该习题集的习题数
		if (requestCode == REQUEST_CODE_EXERCISES && resultCode == RESULT_OK) {
			// Reads the int extra "count" from the returned Intent and overwrites the stored
			// count; for example, a returned 5 replaces a previous 2 for this entry only.
			mPaperList.get(mOpenedPosition).getPaperInfo().setExerciseCount(returnedIntent.getExtras().getInt("count"));
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// A long press changes the selection through the adapter instead of opening the set;
		// returning true consumes the event so onItemClick does not also fire.
		mAdapter.changeSelection(view, position);
		return true;
	}

	/**
	 * Deletes the set at a grid position after confirmation; a course with status 2 is refused
	 * locally, before any dialog or request.
	 */
	public void onItemRemoveClick(int position) {		
		// 状态 2：课程上架中
		if (mCourseInfo.getStatus() == 2) {
			Toast toast = Toast.makeText(PaperManagerActivity.this,
					"上架期间不能删除习题集!", Toast.LENGTH_SHORT);
			toast.show();
			return ;
		}
		// Captured as final so the confirm callback acts on the entry chosen now.
		final PaperItem item = mPaperList.get(position) ;
		new AlertDialog.Builder(this)
			.setTitle("提醒")
			.setMessage("您确定要删除该习题集或试卷吗？")
			.setIcon(R.drawable.ic_launcher)
			.setPositiveButton("确定",   
					new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int whichButton) {							
							dialog.show();
							
							DeletePaperAsynTask deleteAsynTask = new DeletePaperAsynTask() ;
							
							// The task gets the set's id, not its position, and on success removes
							// the entry with that id.
							deleteAsynTask.execute(item.getPaperInfo().getId()) ;
							
							// 通过resultCode告知前页面需要更新
		                    setResult(RESULT_OK);
					}})
			.setNegativeButton("取消", null )
			.show();
	}

	public void onItemRenameClick(int position) {
		// Renames the set at a grid position; the dialog starts with the current title filled in.
		final PaperItem item = mPaperList.get(position) ;	
		LayoutInflater inflater = LayoutInflater.from(this);
		final View dv = inflater.inflate(
				R.layout.dialog_nickname_reset, null);
		final EditText etContent = dv
				.findViewById(R.id.etNickname);

		etContent.setText(item.getPaperInfo().getTitle());
		etContent.setHint("习题集名称");

		new AlertDialog.Builder(this)
				.setTitle("请输入新的习题集/试卷名称")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setView(dv)
				.setPositiveButton("提交", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int which) {
						String contentText = etContent.getText()
								.toString();
						dialog.show();

						ModifyPaperAsynTask modifyAsynTask = new ModifyPaperAsynTask() ;
						// A fresh PaperInfo carries only the id and the trimmed title, so the list
						// entry keeps its old title until the server confirms.
						PaperInfo paper = new PaperInfo() ;
						paper.setId(item.getPaperInfo().getId())  ;
						paper.setTitle(contentText.trim());
						modifyAsynTask.execute(paper) ;
					}
				}).setNegativeButton("取消", null).show();

		// Runs after the dialog is shown, preselecting the current title so typing replaces it.
		etContent.selectAll();
	}

	/**
	 * Expects a JSON array of objects with paperid, title and examnum. The list is cleared first,
	 * so a reload replaces entries instead of appending; a missing key throws to the caller.
	 */
	private void processData(String data) throws Exception {		
		mPaperList.clear();
		JSONArray array = new JSONArray(data);
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			PaperInfo paper = new PaperInfo();
			paper.setId(obj.getLong("paperid"));
			paper.setTitle(obj.getString("title"));
			paper.setExerciseCount(obj.getInt("examnum"));
			mPaperList.add(new PaperItem(paper));
		}

	}
	
	// 添加习题集
	class AddPaperAsynTask extends AsyncTask<String, Void, Void> {
		
		/**
		 * 0 means success. Server err values and the local codes 101 (non-200 status), 102 (bad
		 * JSON) and 103 (I/O failure) share this field, which onPostExecute reads after the
		 * background work ends.
		 */
		private int errCode = 0;
		
		/**
		 * Filled from the server response only when err is 0, and used to build the new list
		 * entry.
		 */
		private long paperId ;
		
		private String paperTitle ;
		
		@Override
		protected Void doInBackground(String... args) {
			
			String contentText = args[0] ;
			DefaultHttpClient httpclient = null;
			try {
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", "UTF-8");
				// Connecting may take up to 5 seconds; each read may take up to 30 seconds.
				HttpConnectionParams.setConnectionTimeout(parms, 5000);
				HttpConnectionParams.setSoTimeout(parms, 30 * 1000);

				httpclient = new DefaultHttpClient(parms);
				HttpPost httppost = new HttpPost(
						"https://api.lessons.example/api/column/addExamPapers");
				// 向服务器发送HttpPost请求：含sessionId套接字到Header
				httppost.setHeader("Cookie", "JSESSIONID="
						+ myApp.getSessionId());

				// 获取上传服务器的数据格式
				List<NameValuePair> params = new ArrayList<NameValuePair>();

				// The request body is one form field, addExamPapers, whose value is this JSON
				// object with the course id and title.
				JSONObject json = new JSONObject();
				json.put("columnid", mCourseInfo.getCourseId());
				json.put("title", contentText);
				
				params.add(new BasicNameValuePair("addExamPapers", json.toString()));

				// 设置上传实体
				httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

				// 从客户端向服务器发送请求，并获取服务器的响应结果
				HttpResponse response = httpclient.execute(httppost);

				// 获取服务器响应码
				int code = response.getStatusLine().getStatusCode();
				if (code == 200) {
					// 获取服务端输出的内容json数据格式:
					String strResult = EntityUtils.toString(response.getEntity())
							.trim();
					JSONObject jsonObj = new JSONObject(strResult);
					// err is read first, so a failure response need not contain paperid or title.
					errCode = jsonObj.getInt("err");
					if (errCode == 0) {
						paperId = jsonObj.getLong("paperid") ;
						paperTitle = jsonObj.getString("title") ;
					}

				} else {
					// 请求服务失败
					errCode = 101;
				}

			} catch (IOException e) {
				errCode = 103;
			} catch (JSONException e) {
				errCode = 102;
			} finally {
				if (httpclient != null) {
					// Done in finally so the connection manager is released whether the request
					// succeeded, failed or threw.
					httpclient.getConnectionManager().shutdown();
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dialog.dismiss() ;
			
			// Only success adds an entry, built from the id and title the server returned.
			if (errCode == 0) {
				
				PaperInfo paper = new PaperInfo() ;
				paper.setId(paperId);
				paper.setTitle(paperTitle) ;
				mPaperList.add(new PaperItem(paper));
				// The grid may have been empty before this add, so the empty view is hidden.
				mViewNoPaper.setVisibility(View.GONE);
				mAdapter.notifyDataSetChanged();
				Toast toast = Toast.makeText(PaperManagerActivity.this, "习题集已创建!",
						Toast.LENGTH_SHORT);
				toast.show();
	        } else {
	        	String err = "未知错误" ;
	        	// Codes for this call: 1 not logged in, 2 course missing, 3 no permission, 4 empty
	        	// title, 103 timeout; 101, 102 and any other code keep the generic text.
	        	switch (errCode) {
				case 1 :
					err = "您尚未登录" ;
					break ;
				case 2 :
					err = "课程不存在" ;
					break ;
				case 3 :
					err = "没有权限" ;
					break ;
				case 4 :
					err = "标题不能为空" ;
					break ;
				case 103 :
					err = "网络超时" ;
					break ;
	        	}	        	
		       	Toast toast = Toast.makeText(PaperManagerActivity.this, "创建习题集失败!原因: " + err,
						Toast.LENGTH_SHORT);
				toast.show();
	        }

		}

	}
	
	// 删除习题集
	class DeletePaperAsynTask extends AsyncTask<Long, Void, Void> {
		
		private int errCode = 0;
		
		/**
		 * Stored in doInBackground so onPostExecute can find the entry to remove.
		 */
		private long paperId ;
		
		@Override
		protected Void doInBackground(Long... args) {
			
			paperId = args[0] ;
			DefaultHttpClient httpclient = null;
			try {
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", "UTF-8");
				HttpConnectionParams.setConnectionTimeout(parms, 5000);
				HttpConnectionParams.setSoTimeout(parms, 30 * 1000);

				httpclient = new DefaultHttpClient(parms);
				HttpPost httppost = new HttpPost(
						"https://api.lessons.example/api/column/delExamPapers");
				// 向服务器发送HttpPost请求：含sessionId套接字到Header
				httppost.setHeader("Cookie", "JSESSIONID="
						+ myApp.getSessionId());

				// 获取上传服务器的数据格式
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				JSONObject json = new JSONObject();
				// The delete request carries only the set id.
				json.put("paperid", paperId);
				params.add(new BasicNameValuePair("delExamPapers", json.toString()));

				// 设置上传实体
				httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

				// 从客户端向服务器发送请求，并获取服务器的响应结果
				HttpResponse response = httpclient.execute(httppost);

				// 获取服务器响应码
				int code = response.getStatusLine().getStatusCode();
				if (code == 200) {
					// 获取服务端输出的内容json数据格式:
					String strResult = EntityUtils.toString(response.getEntity())
							.trim();
					JSONObject jsonObj = new JSONObject(strResult);
					// Only err is read; a successful delete needs nothing else from the response.
					errCode = jsonObj.getInt("err");
				} else {
					// 请求服务失败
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

		@Override
		protected void onPostExecute(Void result) {
			dialog.dismiss() ;
			
			if (errCode == 0) {
				// Searches by id and removes the first match, then stops; if no entry matches,
				// nothing is removed.
				for (int i= 0; i < mPaperList.size(); i++) {
					if (mPaperList.get(i).getPaperInfo().getId() == paperId ) {
						mPaperList.remove(i) ;
						
						
						break ;
					}
				}
				// Shows the empty view once the last set is deleted.
				mViewNoPaper.setVisibility(mPaperList.isEmpty() ? View.VISIBLE : View.GONE);
				mAdapter.notifyDataSetChanged();
				Toast toast = Toast.makeText(PaperManagerActivity.this, "习题集已删除!",
						Toast.LENGTH_SHORT);
				toast.show();
			} else {
				String err = "未知错误" ;
	        	// Codes here differ from the add call: 2 means no permission and 3 means the set
	        	// still holds exercises.
	        	switch (errCode) {
				case 1 :
					err = "您尚未登录" ;
					break ;
				case 2 :
					err = "没有权限" ;
					break ;
				case 3 :
					err = "本习题集非空，请先删除本习题集下的习题" ;
					break ;
				case 103 :
					err = "网络超时" ;
					break ;
	        	}	        
		       	Toast toast = Toast.makeText(PaperManagerActivity.this, "删除习题集失败!原因: " + err,
						Toast.LENGTH_SHORT);
				toast.show();
			}
			
		}

	}
	
	// 修改习题集标题
	class ModifyPaperAsynTask extends AsyncTask<PaperInfo, Void, Void> {
		
		/**
		 * Set only on a successful response and read in onPostExecute to update the matching
		 * entry.
		 */
		private long paperId ;
		
		private String paperTitle ;
		
		private int errCode = 0;

		@Override
		protected Void doInBackground(PaperInfo... papers) {
			
			PaperInfo newPaper = papers[0] ;
			
			DefaultHttpClient httpclient = null;
			try {
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", "UTF-8");
				HttpConnectionParams.setConnectionTimeout(parms, 5000);
				HttpConnectionParams.setSoTimeout(parms, 30 * 1000);

				httpclient = new DefaultHttpClient(parms);
				HttpPost httppost = new HttpPost(
						"https://api.lessons.example/api/column/editExamPapers");
				// 向服务器发送HttpPost请求：含sessionId套接字到Header
				httppost.setHeader("Cookie", "JSESSIONID="
						+ myApp.getSessionId());

				// 获取上传服务器的数据格式
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				JSONObject json = new JSONObject();
				// The edit request sends the set id together with the new title.
				json.put("paperid", newPaper.getId());
				json.put("title", newPaper.getTitle()) ;
				params.add(new BasicNameValuePair("editExamPapers", json.toString()));

				// 设置上传实体
				httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

				// 从客户端向服务器发送请求，并获取服务器的响应结果
				HttpResponse response = httpclient.execute(httppost);

				// 获取服务器响应码
				int code = response.getStatusLine().getStatusCode();
				if (code == 200) {
					// 获取服务端输出的内容json数据格式:
					String strResult = EntityUtils.toString(response.getEntity())
							.trim();
					JSONObject jsonObj = new JSONObject(strResult);
					errCode = jsonObj.getInt("err");
					if (errCode == 0) {
						Message message = new Message();
						Bundle bundle = new Bundle();
						// Copied from the request so onPostExecute can apply the change that the
						// server accepted.
						paperId = newPaper.getId();
						paperTitle = newPaper.getTitle() ;

					}
				} else {
					// 请求服务失败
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

		@Override
		protected void onPostExecute(Void result) {
			dialog.dismiss() ;

			if (errCode == 0) {
				for (int i= 0; i < mPaperList.size(); i++) {
					// Updates the title in place on the entry with the same id; other fields, such
					// as the exercise count, are kept.
					if (mPaperList.get(i).getPaperInfo().getId() == paperId ) {
						mPaperList.get(i).getPaperInfo().setTitle(paperTitle) ;
						break ;
					}
				}
				mAdapter.notifyDataSetChanged();
				Toast toast = Toast.makeText(PaperManagerActivity.this, "习题集已修改!",
						Toast.LENGTH_SHORT);
				toast.show();
	        } else {
	        	String err = "未知错误" ;
	        	// Codes for renaming: 2 set missing, 3 no permission, 4 empty title, 103 timeout.
	        	switch (errCode) {
				case 1 :
					err = "您尚未登录" ;
					break ;
				case 2 :
					err = "习题集/试卷不存在" ;
					break ;
				case 3 :
					err = "没有权限" ;
					break ;
				case 4 :
					err = "标题不能为空";
					break ;
				case 103 :
					err = "网络超时" ;
					break ;
	        	}	        	
		       	Toast toast = Toast.makeText(PaperManagerActivity.this, "修改习题集/试卷失败!原因: " + err,
						Toast.LENGTH_SHORT);
				toast.show();
	        }
		}

	}
	
	/**
	 * 获取当前课程的习题集/试卷列表
	 */
	class GetPapersAsynTask extends AsyncTask<Void, Void, String> {
		
		/**
		 * Set only on failure; success is signalled by a non-null result string instead.
		 */
		private int errCode = 0 ;
		
		@Override
		protected String doInBackground(Void... arg) {

			DefaultHttpClient httpclient = null;
			try {
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", "UTF-8");
				HttpConnectionParams.setConnectionTimeout(parms, 5000);
				HttpConnectionParams.setSoTimeout(parms, 30 * 1000);

				httpclient = new DefaultHttpClient(parms);
				HttpPost httppost = new HttpPost(
						"https://api.lessons.example/api/column/examPapers");
				// 向服务器发送HttpPost请求：含sessionId套接字到Header
				httppost.setHeader("Cookie", "JSESSIONID="
						+ myApp.getSessionId());	
				// 获取上传服务器的数据格式
				List<NameValuePair> params = new ArrayList<NameValuePair>();

				JSONObject json = new JSONObject();
				json.put("columnid", mCourseInfo.getCourseId());
				params.add(new BasicNameValuePair("examPapers", json
						.toString()));

				// 设置上传实体
				httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

				// 从客户端向服务器发送请求，并获取服务器的响应结果
				HttpResponse response = httpclient.execute(httppost);

				// 获取服务器响应码
				int code = response.getStatusLine().getStatusCode();
				// The body is returned unparsed, and parsing happens in onPostExecute, so
				// mPaperList is only changed on the UI thread the adapter uses.
				if (code == 200) {
					// 获取服务端输出的内容json数据格式:
					String strResult = EntityUtils.toString(response.getEntity())
							.trim();
					return strResult ;
				} else {
					// 请求服务失败
					errCode = 101;
				}

			} catch (IOException e) {
				errCode = 103 ;
			} catch (JSONException e) {
				errCode = 102;
			} catch (Exception e) {
				// Any other exception during the request is also reported as code 102.
				errCode = 102 ;
			} finally {
				if (httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}
			
			// A null result tells onPostExecute that no list arrived, so the list is left as it
			// was.
			return null ;
		}
		
		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss() ;
			if (result != null) {
				try {
					processData(result);
					mAdapter.notifyDataSetChanged();
				} catch (Exception e) {
					// A parse failure sets 102 so the failure toast below is shown.
					errCode = 102 ;
				}
			}
			// Checked whether or not the fetch succeeded, so a failed first load also shows the
			// empty view.
			mViewNoPaper.setVisibility(mPaperList.isEmpty() ? View.VISIBLE : View.GONE);
			// Any nonzero code gives the same generic message; the fetch does not show the
			// server's err values.
			if (errCode != 0) {
				Toast toast = Toast.makeText(PaperManagerActivity.this, "很抱歉，获得习题集/试卷列表失败!",
						Toast.LENGTH_SHORT);
				toast.show();
			}
		}
		
	}

}
