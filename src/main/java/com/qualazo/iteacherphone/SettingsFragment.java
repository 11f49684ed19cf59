/*
 * Runs the settings tab. It shows either a logged-out panel (about, help, version check, login
 * button) or a logged-in panel with the user's head image, name, points, notification badge and
 * links to other screens. onAttach caches the application object, and initView and loadSetup read
 * it; the framework calls onAttach before onCreateView, so that object is ready in time. While the
 * fragment is alive it is registered with SystemEventManager, and the events it receives refresh
 * the points, the badge, the panels and the profile data. Logout, the head-image download and the
 * update check all run asynchronously; one shared ProgressDialog stays up during the update check
 * until a callback dismisses it.
 */
package com.qualazo.iteacherphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.autoupdatesdk.AppUpdateInfo;
import com.baidu.autoupdatesdk.AppUpdateInfoForInstall;
import com.baidu.autoupdatesdk.BDAutoUpdateSDK;
import com.baidu.autoupdatesdk.CPCheckUpdateCallback;
import com.baidu.autoupdatesdk.CPUpdateDownloadCallback;
import com.baidu.autoupdatesdk.UICheckUpdateCallback;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.interfaces.OnSystemEventListener;
import com.qualazo.iteacherphone.manager.SystemEventManager;
import com.qualazo.iteacherphone.pay.RechargeActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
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

public class SettingsFragment extends Fragment implements OnSystemEventListener {
	
	private TextView mTvUsername;
	private TextView mTvNickname;
	private TextView mTvPoints;
	/**
	 * Static, so it holds the head ImageView from whichever instance most recently ran initView.
	 */
	public static ImageView mIvHead;
	/**
	 * Shown when an update check starts; dismissed in MyCPCheckUpdateCallback or
	 * MyUICheckUpdateCallback.
	 */
	private ProgressDialog dialog;
	
	private BaseApplication myApp;
	private Button mBtnGo;
	private Button mBtnLogout;
	private Context ctx;
	private View mFollow;
	private View mActivity;
	private View mNotification;
	private View mOrders;
	private View mStudents;
	private View mAccount;
	private View mAbout;
	private View mHelp;
	private View mNewVersion;
	/**
	 * The two panels are toggled as a pair: one is VISIBLE and the other INVISIBLE, chosen by the
	 * login flag.
	 */
	private View mAboutView;
	private View mConfigView;
	/**
	 * Badge container for the unread notification count; its text lives in mTvNotifyCountValue.
	 */
	private View mVNotifyCount;
	private TextView mTvNotifyCountValue;
	private TextView mTvLanguage;
	private View mRecharge;
	private View mQRCode;
	private View mLanguage;

	/**
	 * initView must run before loadSetup, because loadSetup writes into the text and image views
	 * that initView looks up. The listener is registered only after the views exist, so event
	 * callbacks never touch null fields.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings,
				container, false);
		initView(view);
		loadSetup();
		dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		
		SystemEventManager.getManager().registerListener(this);
		
		return view;
	}
	
    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);

        ctx = (Context)act;
        myApp = (BaseApplication)act.getApplication();
        
	    if (myApp.getIsLoggedin()) {
			// On the first attach the panel fields are still null, because initView has not run
			// yet. This block only acts when this instance already built a view.
			if (mAboutView != null) {
				mAboutView.setVisibility(View.VISIBLE);
				mConfigView.setVisibility(View.INVISIBLE);
			}
	    }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the framework would not call onCreateOptionsMenu or
        // onOptionsItemSelected for this fragment.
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
    
	/**
	 * Re-applies the panel choice on every start, so returning from another screen, such as login,
	 * shows the panel that matches the current login flag.
	 */
	@Override
	public void onStart() {
	   super.onStart();
	   if (!myApp.getIsLoggedin()) {
		   mAboutView.setVisibility(View.VISIBLE);
		   mConfigView.setVisibility(View.INVISIBLE);
	   } else {
		   mAboutView.setVisibility(View.INVISIBLE);
		   mConfigView.setVisibility(View.VISIBLE);
	   }
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    // Dismissing here keeps an open update-check dialog from outliving the fragment.
	    dialog.dismiss();
	    
		// Pairs with registerListener in onCreateView, so the manager stops calling back into this
		// fragment.
		SystemEventManager.getManager().removeListener(this);
	}

	private void clickAbout(View view) {
		Intent intent = new Intent(getActivity(), AboutActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Looks up every view and wires all click handlers. It depends on myApp having been set in
	 * onAttach.
	 */
	private void initView(View view) {
		mTvPoints = view.findViewById(R.id.tvPoints);
		mIvHead = view.findViewById(R.id.ivHead);
		mTvNickname = view.findViewById(R.id.tvNickname);
		mTvUsername = view.findViewById(R.id.tvUserId);
		mVNotifyCount = view.findViewById(R.id.vNotifyCount);
		mTvNotifyCountValue = view.findViewById(R.id.tvNotifyCountValue);

		// Without user info the points field shows "0" until loadSetup or onPointsChanged fills
		// it.
		if (myApp.getUserInfo() != null) {
			mTvPoints.setText(String.valueOf(myApp.getUserInfo().getPoints()));
		} else {
			mTvPoints.setText("0");
		}

		mAboutView = view.findViewById(R.id.viewAbout);
		mConfigView = view.findViewById(R.id.vConfig);

		if (myApp != null) {
		    if (!myApp.getIsLoggedin()) {
				mAboutView.setVisibility(View.VISIBLE);
				mConfigView.setVisibility(View.INVISIBLE);
		    } else {
				mAboutView.setVisibility(View.INVISIBLE);
				mConfigView.setVisibility(View.VISIBLE);
		    }
		}
		
		// The login button sits inside the logged-out panel, so it is looked up on mAboutView
		// rather than on the root view.
		mBtnGo = mAboutView.findViewById(R.id.btnGo);
		
		TextView tvAboutUs=mAboutView.findViewById(R.id.tvAboutUs);   
		tvAboutUs.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				clickAbout(v);
			}
		});
		
		TextView tvAboutHelp=mAboutView.findViewById(R.id.tvAboutHelp); 
		tvAboutHelp.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				clickHelp(v);
			}
		});

		TextView tvAboutVersion=mAboutView.findViewById(R.id.tvAboutVersion); 
		tvAboutVersion.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Shows the dialog before the asynchronous check. It closes either when no update
				// is found or when the SDK's update UI reports it is complete.
				dialog.show();
				BDAutoUpdateSDK.cpUpdateCheck(getActivity(), new MyCPCheckUpdateCallback());
			}
		});
		
		mBtnGo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			    Intent intent=new Intent(getActivity(),LoginActivity.class);
			    startActivity(intent);
			}
		});
		
		mBtnLogout = view.findViewById(R.id.btnLogout);
		mBtnLogout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				// The flag and the panels switch at once, before the server call, so the UI does
				// not wait on the network. The logout broadcast is also sent here, right away, in
				// addition to the one LogoutAsynTask may send later.
				myApp.setIsLoggedin(false);
				mAboutView.setVisibility(View.VISIBLE);
				mConfigView.setVisibility(View.INVISIBLE);
				LogoutAsynTask logoutAsynTask = new LogoutAsynTask();
				logoutAsynTask.execute();
				SystemEventManager.getManager().loginStateChanged(SystemEventManager.STATE_LOGOUT);
			}
		});
		
		//setup
		mFollow = view.findViewById(R.id.vFollow);
		mActivity = view.findViewById(R.id.vActivity);
		mNotification = view.findViewById(R.id.vNotification);
		mOrders = view.findViewById(R.id.vOrders);
		mStudents = view.findViewById(R.id.vStudents);
		mAccount = view.findViewById(R.id.vAccount);
		mAbout = view.findViewById(R.id.vAboutUs);
		mHelp = view.findViewById(R.id.vHelp);
		mRecharge = view.findViewById(R.id.vRecharge);
		mNewVersion = view.findViewById(R.id.vNewVersion);
		mQRCode = view.findViewById(R.id.vQRCode);
		mLanguage = view.findViewById(R.id.vLanguage);
		mTvLanguage = view.findViewById(R.id.tvLanguage);
		
		// Builds a two-option dialog. Only the OK button changes anything, and it acts only on the
		// checked radio button.
		mLanguage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
				final View dv = layoutInflater.inflate(R.layout.dialog_language, null);
				final RadioButton radio0 = dv.findViewById(R.id.radio0);
				final RadioButton radio1 = dv.findViewById(R.id.radio1);

				String title = getResources().getString(R.string.title_dialog_language);

				new AlertDialog.Builder(getActivity())
								.setTitle(title)
								.setIcon(android.R.drawable.ic_dialog_info)
								.setView(dv)
							    .setPositiveButton(getResources().getString(R.string.button_OK), new DialogInterface.OnClickListener() {
							        public void onClick(DialogInterface dialog, int which) {
							        	// radio0 maps to simplified Chinese with stored code 0,
							        	// and radio1 maps to English with code 1. If neither
							        	// button is checked, OK does nothing. Only the language
							        	// label is refreshed at once; other text keeps its current
							        	// strings until it is reloaded.
							        	if (radio0.isChecked()) {
							        		Configuration config = getResources().getConfiguration();
							        		config.locale = Locale.SIMPLIFIED_CHINESE;
							        		DisplayMetrics dm = getResources().getDisplayMetrics();
							        		getResources().updateConfiguration(config, dm);
							        		mTvLanguage.setText(getResources().getString(R.string.language_0));
							        		// commit() writes the code to the "iTeacherPhone"
							        		// preferences synchronously before the dialog closes.
							        		SharedPreferences setting = getActivity().getSharedPreferences("iTeacherPhone", Context.MODE_PRIVATE);
											setting.edit().putInt("languageCode", 0).commit();							        		
							        	} else if (radio1.isChecked()) {
							        		Configuration config = getResources().getConfiguration();
							        		config.locale = Locale.ENGLISH;
							        		DisplayMetrics dm = getResources().getDisplayMetrics();
							        		getResources().updateConfiguration(config, dm);
							        		mTvLanguage.setText(getResources().getString(R.string.language_1));
							        		SharedPreferences setting = getActivity().getSharedPreferences("iTeacherPhone", Context.MODE_PRIVATE);
											setting.edit().putInt("languageCode", 1).commit();							        		
							        	}
							        }
							    })
							    .setNegativeButton(getResources().getString(R.string.button_CANCEL), null)
							    .show();

			}
		});

		mQRCode.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), UserQRCodeDialogActivity.class);
				
				Bundle b = new Bundle();
			    // Passes the whole user info object as a parcelable under the key "userInfo".
			    b.putParcelable("userInfo", myApp.getUserInfo());
			    i.putExtras(b);
			    
				startActivity(i);				
			}
		});

		mRecharge.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), RechargeActivity.class);
				startActivity(i);				
			}
		});

		mHelp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clickHelp(v);
			}
		});

		mAbout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clickAbout(v);
			}
		});

		mNewVersion.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.show();
				BDAutoUpdateSDK.cpUpdateCheck(getActivity(), new MyCPCheckUpdateCallback());
			}

		});
		
		mAccount.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
			    Intent intent=new Intent(getActivity(),AccountActivity.class);
			    startActivity(intent);
			}
		});
		
		View vMyAccount = view.findViewById(R.id.vMyAccount);
		vMyAccount.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
			    Intent intent=new Intent(getActivity(),AccountActivity.class);
			    startActivity(intent);
			}
		});		

		mFollow.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
			    // The follows and activity screens open only when logged in; otherwise the tap
			    // does nothing.
			    if (myApp.getIsLoggedin()) {
					Intent intent=new Intent(getActivity(),FollowsActivity.class);
				    startActivity(intent);
			    }
			}
		});

		mActivity.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
			    if (myApp.getIsLoggedin()) {
			    	Bundle bundle = new Bundle();

	            	bundle.putLong("userId", myApp.getUserInfo().getUserId());
	            	bundle.putString("nickname", myApp.getUserInfo().getNickname());
	            	
			    	Intent intent=new Intent(getActivity(),ActivityActivity.class);
			    	intent.putExtras(bundle);
		            startActivity(intent);
			    }
			}
		});

		mNotification.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Assumes the host activity is TabsActivity, so its red dot can be hidden along
				// with the local badge.
				TabsActivity act = ((TabsActivity)getActivity());
				act.hideReddot();
				
				// Resets the local badge to zero before the notification screen opens.
				mTvNotifyCountValue.setText(String.valueOf(0));
				mVNotifyCount.setVisibility(View.INVISIBLE);
				
				Bundle bundle = new Bundle();

            	bundle.putLong("userId", myApp.getUserInfo().getUserId());
            	bundle.putString("nickname", myApp.getUserInfo().getNickname());
            	
			    Intent intent=new Intent(getActivity(),NotificationActivity.class);
			    intent.putExtras(bundle);
		        startActivity(intent);
			}
		});
		
		mStudents.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(getActivity(),StudentsActivity.class);
				startActivity(intent);
			}
		});
		
		mOrders.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(getActivity(),OrdersActivity.class);
				startActivity(intent);
			}
		});
		
	}

	/**
	 * Fills the profile area only when logged in. The head image is either downloaded or set to
	 * the default picture. Example: a head URL of "" fails the empty check, so the default picture
	 * is shown and the cached head drawable is set to null.
	 */
	public void loadSetup() {
	    if (myApp.getIsLoggedin() ) {
		    String head_url = myApp.getUserInfo().getHead();
		    // true when a non-empty head image URL is set
		    Boolean hasHeadUrl = head_url != null;
		    hasHeadUrl = hasHeadUrl && !head_url.equals("");

		    if (hasHeadUrl) {
		    	DownloadHeadTask downloadHeadTask = new DownloadHeadTask();
		    	downloadHeadTask.execute(head_url);
		    } else {
		    	mIvHead.setImageResource(R.drawable.default_user_head);
		    	myApp.setHeadDrawable(null);
		    }
			mTvUsername.setText(myApp.getUsername());
			mTvNickname.setText(myApp.getUserInfo().getNickname());
			mTvPoints.setText(String.valueOf(myApp.getUserInfo().getPoints()));
	    }
	}

	/**
	 * Returns null if opening or reading the URL throws an IOException, or if the stream cannot be
	 * decoded into a drawable. Callers must accept a null result.
	 */
	private Drawable loadImageFromNetwork(String imageUrl) {
		Drawable drawable = null;
		InputStream is = null;
		
		try {
			is = new URL( imageUrl).openStream();
			drawable = Drawable.createFromStream( is, "image.jpg");
		} catch (IOException e) {
			Log.d("test", "load image failed", e);
		} finally {
			// The stream is closed in finally so it is released on both success and failure.
			// Errors from close are ignored.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}

		if (drawable == null) {
			Log.d("test", "null drawable");
		} else {
			Log.d("test", "not null drawable");
		}

		return drawable;
	}
	
	/**
	 * Loads the head image off the main thread and applies it on the main thread. Only urls[0] is
	 * used.
	 */
	private class DownloadHeadTask extends AsyncTask<String, Void, Drawable> {
		
		protected Drawable doInBackground(String... urls) {
			return loadImageFromNetwork(urls[0]);
		}
		
		protected void onPostExecute(Drawable result) {
			// A null result clears the image view and also sets the application's cached head
			// drawable to null.
			mIvHead.setImageDrawable(result);
			myApp.setHeadDrawable(result);
		}
	}
	
	/**
	 * Sends the logout request and then clears the local credentials and login flag. errCode
	 * records how the call ended.
	 */
	class LogoutAsynTask extends AsyncTask<Void, Void, Void> {
		/**
		 * 0 means the server replied with err 0. 101 means a non-200 status, 102 means a JSON
		 * error, and 103 means any other exception; otherwise it holds the server's own err value.
		 */
		private int errCode = 0;
		
		@Override
		protected Void doInBackground(Void... params) {
			DefaultHttpClient httpclient = null;
			try {
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", "UTF-8");
				HttpConnectionParams.setConnectionTimeout(parms, 5000); // 设置链接超时时间
				HttpConnectionParams.setSoTimeout(parms, 30000); // 设置请求超时时间 

				httpclient = new DefaultHttpClient(parms);
				HttpPost httppost = new HttpPost("https://www.sample-host.example/api/user/logout");
				// The session id travels as a JSESSIONID cookie, so the server can match the
				// request to the current session.
				httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());

				JSONObject json = new JSONObject();
				//get userid
				Long userid = myApp.getUserInfo().getUserId();
				json.put("userid", userid);

				List<NameValuePair> params1 = new ArrayList<NameValuePair>(); 
				// The body is one form field, "logout", whose value is JSON such as {"userid":42}.
				params1.add(new BasicNameValuePair("logout", json.toString())); 

				httppost.setEntity(new UrlEncodedFormEntity(params1, "UTF-8"));  
				HttpResponse response = httpclient.execute(httppost);

				if(response.getStatusLine().getStatusCode() == 200){
					HttpEntity entity = response.getEntity();  
					String strResult = EntityUtils.toString(entity);  
					strResult = strResult.trim();

					JSONObject sr = new JSONObject(strResult);
					// A 200 reply must be a JSON object with an integer "err"; if it is not, the
					// JSONException handler sets 102.
					errCode = sr.getInt("err");
				} else {
					errCode = 101;
				}

			} catch (JSONException e) {
				errCode = 102;
			} catch (Exception e) {
				errCode = 103;
			} finally {
				if (httpclient != null) {
					// Shutting down the connection manager in finally releases connections whether
					// the request succeeded or threw.
					httpclient.getConnectionManager().shutdown();
				}
			}

			// Logged out on the device whatever the server answers.
			myApp.setPassword(null);
			myApp.setIsLoggedin(false);
			myApp.writeSetup();

			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Broadcasts logout a second time only when the server confirmed it with err 0. For
			// example, a 500 status gives 101 and no second broadcast.
			if (errCode == 0) {
				SystemEventManager.getManager().loginStateChanged(SystemEventManager.STATE_LOGOUT);
			}
		}
	}

	@Override
	public void onPointsChanged(long newPoints) {
		// Pushed by SystemEventManager; it overwrites whatever initView or loadSetup displayed.
		mTvPoints.setText(String.valueOf(newPoints));
	}

	public void clickHelp(View view) {
		Intent intent = new Intent(getActivity(), HelpActivity.class);
		startActivity(intent);
	}

	@Override
	public void onNetworkChanged(NetworkInfo info) {
	}

	/**
	 * Reloads the profile on login, then swaps the panels only when their current visibility does
	 * not already match the login flag.
	 */
	@Override
	public void onLoginStateChanged(int state) {
		if (myApp.getIsLoggedin()) {
			loadSetup();
			if (mAboutView.getVisibility() == View.VISIBLE) {
				mAboutView.setVisibility(View.INVISIBLE);
				mConfigView.setVisibility(View.VISIBLE);
			}
	    } else {
	    	if (mAboutView.getVisibility() == View.INVISIBLE) {
	    		mAboutView.setVisibility(View.VISIBLE);
	    		mConfigView.setVisibility(View.INVISIBLE);
	    	}
	    }
	}
	
	/**
	 * Reports each stage of an update download with a toast. When the download completes, it
	 * passes the apk path to the SDK's install call.
	 */
	private class UpdateDownloadCallback implements CPUpdateDownloadCallback {

		@Override
		public void onDownloadComplete(String apkPath) {
			Toast toast = Toast.makeText(getActivity(), "下载完成：" + apkPath, Toast.LENGTH_SHORT);
			toast.show();
			BDAutoUpdateSDK.cpUpdateInstall(getActivity().getApplicationContext(), apkPath);
		}

		@Override
		public void onStart() {
			Toast toast = Toast.makeText(getActivity(), "开始下载新版本", Toast.LENGTH_SHORT);
			toast.show();
		}

		@Override
		public void onPercent(int percent, long rcvLen, long fileSize) {
			// Progress is only logged under the fragment's tag and not shown to the user.
			Log.d(getTag(), "Download onPercent: " + percent + "%");
		}

		@Override
		public void onFail(Throwable error, String content) {
			Toast toast = Toast.makeText(getActivity(), "下载失败：" + content, Toast.LENGTH_SHORT);
			toast.show();
		}

		@Override
		public void onStop() {
			Toast toast = Toast.makeText(getActivity(), "下载停止", Toast.LENGTH_SHORT);
			toast.show();
		}

	}

	private class MyCPCheckUpdateCallback implements CPCheckUpdateCallback {

		@Override
		public void onCheckUpdateCallback(AppUpdateInfo info, AppUpdateInfoForInstall infoForInstall) {

			// Both values null means no update is available: the dialog is closed and a toast is
			// shown. Otherwise the SDK's own update UI takes over, and its completion callback
			// closes the dialog.
			if (info == null && infoForInstall == null) {

				dialog.dismiss();
				
				Toast toast = Toast.makeText(getActivity(), "您的当前的版本已是最新的版本", Toast.LENGTH_SHORT);
				toast.show();

			} else {
				BDAutoUpdateSDK.uiUpdateAction(getActivity(), new MyUICheckUpdateCallback());
			}
		}

	}

	/**
	 * Closes the progress dialog once the SDK's update UI reports that it has finished.
	 */
	private class MyUICheckUpdateCallback implements UICheckUpdateCallback {

		@Override
		public void onCheckComplete() {
			dialog.dismiss();
		}
		
	}

	@Override
	public void onUserInfoUpdate() {
		// Reloads name, nickname, points and head image from the application object.
		loadSetup();
	}

	@Override
	public void onNotifyCountChanged(int count) {
		// Counts of one or more show the badge with that number. Zero or less hides it, and the
		// old text stays in place.
		if (count > 0) {
			mVNotifyCount.setVisibility(View.VISIBLE);
			mTvNotifyCountValue.setText(String.valueOf(count));
		} else {
			mVNotifyCount.setVisibility(View.INVISIBLE);
		}
	}
}
