/*
 * Lets the user change the account's login username and password on the server. onCreate sets up
 * the toolbar and the fields, filling them from the credentials stored in BaseApplication. The
 * reset button calls doReset, which checks connectivity and, when a username is entered, starts
 * ResetAsynTask. The task posts both trimmed values as one JSON form field with the session
 * cookie. On success it saves them into the application and its setup. It also records an error
 * code that onPostExecute turns into either a toast and close or an error dialog.
 */
package com.qualazo.iteacherphone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.common.NetworkDetector;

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

public class SetAccountActivity extends AppCompatActivity implements
		View.OnClickListener {
	private EditText usernameEdit;
	private EditText passwordEdit;
	private Button btnReset;

	private BaseApplication myApp;
	private Toolbar toolbar;

	/**
	 * Holds the latest reset task. Each click creates a fresh instance, because an AsyncTask can
	 * be executed only once.
	 */
	private ResetAsynTask resetAsynTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_account);

		toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("重置");
		setSupportActionBar(toolbar);
		// Shows the up arrow, which onOptionsItemSelected receives as android.R.id.home and
		// handles by finishing the activity.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);

		myApp = (BaseApplication) this.getApplication();

		initViews();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	private void initViews() {
		usernameEdit = findViewById(R.id.username);
		passwordEdit = findViewById(R.id.password);

		btnReset = findViewById(R.id.btnReset);
		btnReset.setOnClickListener(this);
		
		// The fields are filled only when a previous login name is recorded, so a user who has
		// logged in sees the stored username and password ready to edit.
		if (myApp.getLastLoginName() != null) {
			usernameEdit.setText(myApp.getUsername());
			passwordEdit.setText(myApp.getPassword());
		}

		// 捕捉“完成”按钮的点击事件，隐藏软键盘
		passwordEdit
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					// Returning true for every action consumes it, so the keyboard's default
					// handling never runs; only the Done action also hides the keyboard.
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						switch (actionId) {
						case EditorInfo.IME_ACTION_DONE:
							InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							if (imm != null) {
								imm.hideSoftInputFromWindow(v.getWindowToken(),
										0);
							}
							break;

						default:
							break;
						}
						return true;
					}
				});
	}

	/**
	 * The network check runs first, so no request starts while offline; the dialog's button only
	 * sets RESULT_OK and leaves this screen open. A blank username starts nothing.
	 */
	private void doReset() {

		if (!NetworkDetector.detect(this)) {
			new AlertDialog.Builder(this)
					.setTitle("提醒")
					.setMessage("网络连接不可用，请打开网络连接后再尝试。")
					.setIcon(R.drawable.ic_launcher)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
									setResult(RESULT_OK);
								}
							}).show();
		} else {
			String username = usernameEdit.getText().toString();
			if (username == null || username.equals("")) {
			} else {
				resetAsynTask = new ResetAsynTask();
				resetAsynTask.execute();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnReset:
			doReset();
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		this.finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	class ResetAsynTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Passes the outcome from the background thread to onPostExecute: 0 is success, 1 to 6
		 * come from the server's "err" field, 101 is a non-200 status, 102 is an unparseable reply
		 * and 103 is any I/O failure, timeouts included.
		 */
		private int errCode = 0;

		@Override
		protected Void doInBackground(Void... args) {
			DefaultHttpClient httpclient = null;
			try {
				HttpParams parms = new BasicHttpParams();
				// 设置编码
				parms.setParameter("charset", HTTP.UTF_8);
				// The client waits five seconds to connect and thirty seconds for response data;
				// exceeding either throws an IOException, which becomes code 103.
				HttpConnectionParams.setConnectionTimeout(parms, 5000);
				HttpConnectionParams.setSoTimeout(parms, 30000);
				httpclient = new DefaultHttpClient(parms);

				HttpPost httppost = new HttpPost(
						"https://www.school-portal.example/api/user/editLoginInfo");

				// Sends the application's session id as the JSESSIONID cookie, so the request runs
				// under the current login.
				httppost.setHeader("Cookie", "JSESSIONID="
						+ myApp.getSessionId());

				JSONObject json = new JSONObject();
				String username = usernameEdit.getText().toString().trim();
				String password = passwordEdit.getText().toString().trim();
				json.put("username", username);
				json.put("password", password);

				List<NameValuePair> params;
				params = new ArrayList<NameValuePair>();
				// The server gets a single form field named editLoginInfo whose value is the JSON
				// text, e.g. editLoginInfo={"username":"amy","password":"p1"}, URL-encoded as
				// UTF-8.
				params.add(new BasicNameValuePair("editLoginInfo", json
						.toString()));

				httppost.setEntity(new UrlEncodedFormEntity(params,
						HTTP.UTF_8));

				HttpResponse response = httpclient.execute(httppost);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String strResult = EntityUtils.toString(response
							.getEntity());
					strResult = strResult.trim();
					JSONObject jsonObj = new JSONObject(strResult);
					Log.d("SetAccountActivity", strResult);

					// getInt throws JSONException when "err" is missing or not numeric, which
					// leads to code 102, the same as a malformed body.
					errCode = jsonObj.getInt("err");
					// Only on success are the new values copied into the application and persisted
					// through writeSetup, so the stored credentials match what the server
					// accepted.
					if (errCode == 0) { // 修改成功
						myApp.setUsername(username);
						myApp.setPassword(password);
						myApp.setLastLoginName(username);
						myApp.writeSetup();

					}
				} else {
					errCode = 101;
				}

			} catch (IOException e) {
				errCode = 103;
			} catch (JSONException e) {
				errCode = 102;
			} finally {
				// Shutting down the connection manager releases the client's connections whatever
				// the outcome; the null check covers a failure that happens before the client is
				// built.
				if (httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (errCode == 0) { // 修改成功
				Toast.makeText(SetAccountActivity.this, "重置用户名和密码成功!",
						Toast.LENGTH_LONG).show();
				SetAccountActivity.this.finish();
			} else {
				// Example: the reply {"err":3} leaves errCode at 3 and shows the "username already
				// exists" text; any code not listed keeps the unknown-error text.
				String info = "未知错误";
				if (errCode == 1) {
					info = "用户未登录";
				} else if (errCode == 2) {
					info = "用户名不能为空";
				} else if (errCode == 3) {
					info = "用户名已存在";
				} else if (errCode == 4) {
					info = "用户名格式错误";
				} else if (errCode == 5) {
					info = "密码不能为空";
				} else if (errCode == 6) {
					info = "密码格式错误";
				} else if (errCode == 101) {
					info = "网络错误!";
				} else if (errCode == 102) {
					info = "返回的数据格式错误!";
				} else if (errCode == 103) {
					info = "网络超时,请检查是否联网!";
				}
				// Skips the dialog when the activity is already closing, since a dialog needs a
				// live window.
				if (SetAccountActivity.this.isFinishing()) {
					return;
				}
				new AlertDialog.Builder(SetAccountActivity.this)
						.setTitle("提示")
						.setMessage(info)
						.setIcon(R.drawable.ic_launcher)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									// Closing the dialog gives focus back to the username field so
									// the user can correct the entry.
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										setResult(RESULT_OK);
										usernameEdit.setFocusable(true);
										usernameEdit
												.setFocusableInTouchMode(true);
										usernameEdit.requestFocus();
										usernameEdit.requestFocusFromTouch();
									}
								}).show();
			}
		}
	}
}
