/*
 * Collects a nickname, login email and password, plus a city that is either found from the
 * device's network location by reverse geocoding or picked in CitiesActivity, and registers them
 * with the server. onCreate wires the buttons and starts locating: a cached fix is geocoded at
 * once, otherwise location updates are requested and onLocationChanged geocodes the first one. The
 * geocode result or a hand-picked city writes mCityName, which RegisterAsynTask reads on its
 * worker thread when building the request. On success the task stores credentials, session and
 * profile in the application object and opens InsterestActivity. Any other code becomes a dialog
 * that refocuses the field the code blames.
 */
package com.qualazo.iteacherphone;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.common.NetworkDetector;
import com.qualazo.iteacherphone.manager.SystemEventManager;
import com.qualazo.iteacherphone.model.bean.UserInfo;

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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity implements LocationListener, OnGetGeoCoderResultListener {
	
	/**
	 * Codes read from the server's err field; 0 means success and is also the task's starting
	 * errCode. The task adds its own 101 (non-200 status), 102 (unparseable or incomplete JSON)
	 * and 103 (I/O failure), which must stay distinct from these.
	 */
	public final static int ERROR_CODE_SUCCESS = 0;
	public final static int ERROR_CODE_INVALID_NICKNAME = 1;
	public final static int ERROR_CODE_INVALID_EMAIL = 2;
	public final static int ERROR_CODE_INVALID_PASSWORD = 3;
	public final static int ERROR_CODE_USENAME_CONFLICT = 4;
	
	/**
	 * Ties the CitiesActivity result back to this screen in onActivityResult.
	 */
	private final static int REQUEST_CODE_FOR_CITY_SELECT = 1001;
	
	private BaseApplication myApp;
	private Button mBtnRegister;
	private EditText mEtNickname;
	private EditText mEtUsername;
	private EditText mEtPassword;
	private Button mBtnCancel;
	private TextView tvCity;
	private View vModifyCity;
	private LocationManager locationManager;
	/**
	 * Null until a geocode result or a hand-picked city arrives, and the later of the two wins. If
	 * it is still null at submit, JSONObject.put drops the city key from the request.
	 */
	private String mCityName;
	private GeoCoder mSearch = null;
	private RegisterAsynTask mRegisterAsynTask;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Results of every reverseGeoCode call come back to onGetReverseGeoCodeResult; the
		// listener is set before onCreate can issue the first call further down.
		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(this);
		setContentView(R.layout.activity_register);
		myApp = (BaseApplication)getApplication();
		mBtnCancel = findViewById(R.id.btnCancelCmd);
		mBtnRegister = findViewById(R.id.btnRegisterCmd);
		tvCity = findViewById(R.id.tvCity);
		vModifyCity = findViewById(R.id.modifyCity);
		mEtNickname = findViewById(R.id.etNickname);
		mEtUsername = findViewById(R.id.etUsername);
		mEtPassword = findViewById(R.id.etPassword);
		
		vModifyCity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RegisterActivity.this,CitiesActivity.class);
				startActivityForResult(intent, REQUEST_CODE_FOR_CITY_SELECT);
				
			}
		});
		mBtnCancel.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mBtnRegister.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// With no network, only a notice is shown and nothing is sent; the user must tap
				// register again after reconnecting.
				if(!NetworkDetector.detect(RegisterActivity.this)){
					new AlertDialog
					.Builder(RegisterActivity.this)
					.setTitle("提醒")
					.setMessage("网络连接不可用，请打开网络连接后再尝试。")
					.setIcon(R.drawable.ic_launcher)
					.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									setResult(RESULT_OK);
								}
							}).show();	        				
				}else{
					// Checks run in field order and stop at the first failure, so one toast at
					// most. For example, a 5-character password passes the empty check and fails
					// the length-6 check.
					if(mEtNickname.getText().length()<1){
						Toast.makeText(RegisterActivity.this,"昵称不能为空",Toast.LENGTH_LONG).show();
					}else if(mEtUsername.getText().length()<1){
						Toast.makeText(RegisterActivity.this,"登录用户名不能为空",Toast.LENGTH_LONG).show();
					}else if(mEtPassword.getText().length()<1){
						Toast.makeText(RegisterActivity.this,"密码不能为空",Toast.LENGTH_LONG).show();
					}else if(mEtPassword.getText().length()<6){
						Toast.makeText(RegisterActivity.this,"密码长度不得小于6",Toast.LENGTH_LONG).show();
					}else{
						// A fresh task each time, since an AsyncTask instance can be executed only
						// once.
						mRegisterAsynTask = new RegisterAsynTask();
						mRegisterAsynTask.execute();
					}
				}					
			}
		});		
		mCityName = null;	
		String serviceName = Context.LOCATION_SERVICE;
		locationManager = (LocationManager)getSystemService(serviceName);
		
		// The network provider gives a coarse fix, which matches the coarse-location permission
		// checked next.
		String locationProvider = LocationManager.NETWORK_PROVIDER;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return; // not allowed to locate (the calls below would throw): the city is picked by hand
		}
		// If no fix is cached, updates are requested at most every 1000 ms or 50 m, and
		// onLocationChanged handles the first one.
		Location location =  locationManager.getLastKnownLocation(locationProvider);
		if(location ==null){
			locationManager.requestLocationUpdates(locationProvider, 1000, 50, this);
		}else{
			LatLng ptCenter = new LatLng(location.getLatitude(), location.getLongitude());
			mSearch.reverseGeoCode(new ReverseGeoCodeOption()
					.location(ptCenter));
		}
}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Unregisters in case no fix ever arrived; a listener that was already removed after the
		// first fix is harmless to remove again.
		locationManager.removeUpdates(this);
		mSearch.destroy();
	}
	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent intent){
		super.onActivityResult(requestCode, resultCode, intent);
		// Only a confirmed pick overrides the city, so cancelling CitiesActivity keeps the located
		// one.
		if(requestCode == REQUEST_CODE_FOR_CITY_SELECT && resultCode == RESULT_OK){
			String selectedCityName;
			Bundle bundle = intent.getExtras();
			selectedCityName = bundle.getString("city");
			mCityName = selectedCityName;
			tvCity.setText(selectedCityName);
		}
	}
	@Override
	public void onLocationChanged(Location location) {
		// Geocodes the first non-null fix and then unregisters, so later movement starts no
		// further lookups.
		if(location!=null){
			LatLng ptCenter = new LatLng(location.getLatitude(), location.getLongitude());
			mSearch.reverseGeoCode(new ReverseGeoCodeOption()
					.location(ptCenter));
			locationManager.removeUpdates(this);
		}
	}
	@Override
	public void onProviderDisabled(String provider) {
		
	}
	@Override
	public void onProviderEnabled(String provider) {
		
	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
		
	}
	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		// On failure mCityName keeps its earlier value, null or a hand-picked city, and the user
		// can still choose one via the modify view.
		if (result == null
				|| result.error != SearchResult.ERRORNO.NO_ERROR) {
			Toast.makeText(RegisterActivity.this, "抱歉，未能找到您所处的城市", Toast.LENGTH_LONG)
			.show();
		} else {
			mCityName = result.getAddressDetail().city;
			tvCity.setText(mCityName);
		}		
	}
	/**
	 * Posts the registration off the UI thread. doInBackground writes errCode, and onPostExecute
	 * reads it on the main thread once the background work has returned.
	 */
	class RegisterAsynTask extends AsyncTask<Void, Void, Void> {
		private int errCode = 0;
		@Override
		protected Void doInBackground(Void... args) {
			DefaultHttpClient httpclient = null;

			try {
				// Connect timeout is 5 s and socket read timeout 30 s; exceeding either surfaces
				// as an IOException and code 103.
				HttpParams parms = new BasicHttpParams();  

				parms.setParameter("charset",  
				        HTTP.UTF_8);  

				// 连接超时  
				HttpConnectionParams.setConnectionTimeout(parms, 5 * 1000);  
				// 请求超时  
				HttpConnectionParams.setSoTimeout(parms, 30 * 1000);  
				
				httpclient = new DefaultHttpClient(parms);
				
				HttpPost httppost = new HttpPost("https://www.service.example/api/user/register");
			
				// The whole form travels as one JSON string inside a single url-encoded form field
				// named register. The username field is sent as email; email and password are
				// trimmed, the nickname is not.
				JSONObject json = new JSONObject();
				String email = mEtUsername.getText().toString().trim();
				json.put("nickname", 
						mEtNickname.getText().toString());
				json.put("email",
						email);
				json.put("password",
						mEtPassword.getText().toString().trim());
				json.put("city", 
						mCityName);
				
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				String registerString = json.toString();
				params.add(new BasicNameValuePair("register",
						registerString));
				UrlEncodedFormEntity encodedFormEntity = new UrlEncodedFormEntity(
						params, HTTP.UTF_8);// 将要发出的键值对进行编码
				httppost.setEntity(encodedFormEntity);// 设置请求体为编码后的键值对
				HttpResponse response = httpclient.execute(httppost);
				int code = response.getStatusLine().getStatusCode();
				// Only HTTP 200 has its body parsed; any other status maps to 101 without reading
				// it.
				if (code == 200) {
					String strResult = EntityUtils.toString(response
							.getEntity());
					strResult = strResult.trim();
					JSONObject jsonObj = new JSONObject(strResult);
					// Required keys are read with getX, which throws JSONException when a key is
					// absent and sends control to the 102 branch; optional keys further down are
					// guarded with has().
					errCode = jsonObj.getInt("err");
					if (errCode == ERROR_CODE_SUCCESS) {			
						myApp.setUsername(email);
						myApp.setPassword(mEtPassword.getText().toString().trim());
						String sessionId = jsonObj.getString("sessionid");
						myApp.setSessionId(sessionId);
						myApp.setLoginTimestamp(System.currentTimeMillis());
						
						UserInfo userInfo = new UserInfo();
						String nickname = jsonObj.getString("nickname");
						Long userId = jsonObj.getLong("userid");						
						userInfo.setNickname(nickname);
						userInfo.setUserId(userId);
						userInfo.setEmail(jsonObj.getString("email"));
						userInfo.setMobile(jsonObj.getString("mobile"));
						userInfo.setHead(jsonObj.getString("head"));
						userInfo.setFollows(jsonObj.getInt("follows"));
						userInfo.setFans(jsonObj.getInt("fans"));
						userInfo.setVideos(jsonObj.getInt("videos"));
						userInfo.setLikes(jsonObj.getInt("likes"));
						userInfo.setBirthday(jsonObj.getString("birthday"));
						userInfo.setCity(jsonObj.getString("city"));
						userInfo.setDescr(jsonObj.getString("intro"));
						// Flags arrive as ints, and any nonzero value turns them on.
						if(jsonObj.getInt("notifyfollow")==0){
							userInfo.setNotifyfollow(false);
						}else{
							userInfo.setNotifyfollow(true);
						}
						if(jsonObj.getInt("notifylike")==0){
							userInfo.setNotifylike(false);
						}else{
							userInfo.setNotifylike(true);
						}
						if(jsonObj.getInt("notifypost")==0){
							userInfo.setNotifypost(false);
						}else{
							userInfo.setNotifypost(true);
						}
						if(jsonObj.getInt("notifynews")==0){
							userInfo.setNotifynews(false);
						}else{
							userInfo.setNotifynews(true);
						}
						if(jsonObj.has("point")){
							userInfo.setPoints(jsonObj.getLong("point"));
						}
						if(jsonObj.has("issign")){
							userInfo.setIsSignedAuthor(jsonObj.getInt("issign")!=0);
						}
						if(jsonObj.has("realname")){
							userInfo.setRealname(jsonObj.getString("realname"));
						}
						if(jsonObj.has("sex")){
							userInfo.setSex(jsonObj.getInt("sex"));
						}
						if(jsonObj.has("isvip")){
							// Here only exactly 1 counts, unlike issign where any nonzero does:
							// isvip 2 gives false, issign 2 gives true.
							userInfo.setIsVip(jsonObj.getInt("isvip")==1);
						}
						// After the profile is attached, the logged-in flag is set and writeSetup
						// persists the application state; success is reported only after all of
						// this.
						myApp.setUserInfo(userInfo);
						myApp.setIsLoggedin(true);
						myApp.setLastLoginName(email);
						myApp.writeSetup();
					}					
				} else {
					errCode = 101;
				}
			} catch (IOException e) {
				// Any I/O failure, including the timeouts above, is reported as the timeout
				// message.
				errCode = 103;
			} catch (JSONException e) {
				errCode = 102;
			} finally {
				// Runs on every path, including exceptions, so the client's connections are
				// released.
				if (httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if(errCode == ERROR_CODE_SUCCESS){
				// Broadcasts the new login before leaving; finish() takes registration off the
				// back stack.
				SystemEventManager.getManager().loginStateChanged(SystemEventManager.STATE_LOGIN);
				Intent intent = new Intent(RegisterActivity.this,InsterestActivity.class);
				startActivity(intent);
				finish();
			}else{
				// Codes outside the switch, such as an unknown err from the server, keep the
				// generic message.
				String info = "未知错误";
				switch(errCode){
					case ERROR_CODE_INVALID_EMAIL:
						info = "Emial格式错误";
						break;
					case ERROR_CODE_INVALID_NICKNAME:
						info = "昵称格式错误";
						break;
					case ERROR_CODE_INVALID_PASSWORD:
						info = "密码格式错误";
						break;
					case ERROR_CODE_USENAME_CONFLICT:
						info = "该Emial已被注册";
						break;
					case 101:
						info = "网络错误";
						break;
					case 102:
						info = "数据格式错误";
						break;
					case 103:
						info = "网络超时,请检查您的设备是否联网";
						break;
				}
				if (isFinishing()) {
					return; // left while waiting: no window for the dialog
				}
				new AlertDialog
				.Builder(RegisterActivity.this)
				.setTitle("提示")
				.setMessage(info)
				.setIcon(R.drawable.ic_launcher)
				.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Moves focus to the field the server code blames and clears the
								// password on a password error. Codes 101 to 103 just close the
								// dialog.
								setResult(RESULT_OK);
								if(errCode ==ERROR_CODE_INVALID_NICKNAME ){
									mEtNickname.setFocusable(true);
									mEtNickname.setFocusableInTouchMode(true);
									mEtNickname.requestFocus();
									mEtNickname.requestFocusFromTouch();
								}
								else if(errCode == ERROR_CODE_INVALID_EMAIL || errCode == ERROR_CODE_USENAME_CONFLICT){
									mEtUsername.setFocusable(true);
									mEtUsername.setFocusableInTouchMode(true);
									mEtUsername.requestFocus();
									mEtUsername.requestFocusFromTouch();
								}
								else if(errCode == ERROR_CODE_INVALID_PASSWORD){
									mEtPassword.setText("");
									mEtPassword.setFocusable(true);
									mEtPassword.setFocusableInTouchMode(true);
									mEtPassword.requestFocus();
									mEtPassword.requestFocusFromTouch();
								}
							}
						}).show();
				}		
		}
	}

}
