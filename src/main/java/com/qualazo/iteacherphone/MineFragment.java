/*
 * Shows the user's profile screen and switches between two panels based on the application's login
 * flag: an about panel with login, register and about buttons, and a scrollable panel of account
 * entries. initView binds the views once, then loadSetup fills username, nickname and the head
 * image. The head image is fetched on a background AsyncTask, and the result is cached in the
 * application object. Callers outside drive onLoginStateChanged and onNotifyCountChanged to
 * refresh the panels and the badge. Logging out hides the account panel at once, then a second
 * task posts the logout to the server and clears the stored password and login flag.
 */
package com.qualazo.iteacherphone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import android.widget.ScrollView;
import android.widget.TextView;

import com.qualazo.iteacherphone.common.BaseApplication;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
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
import org.json.JSONObject;

public class MineFragment extends Fragment {
	private Context ctx;

	/**
	 * Static and public; set in initView and nulled in onDestroyView, so each write to it in this
	 * class is guarded by a null check.
	 */
	public static ImageView mIvHead;
	private TextView mTvNickname;
	private TextView mTvUsername;
	private Button mBtnLogin;
	private Button mBtnRegister;
	private Button mBtnLogout;
	private View mAboutView;
	private ScrollView mScrollView;
	private View mNotification;
	private View mFollow;
	private View mActivity;
	private View mAccount;
	private View mStudents;
	private View mOrders;
	private View mAbout;
	private View mVNotifyCount;
	private TextView mTvNotifyCountValue;

	/**
	 * Shared application object holding the login flag, user identity, session id and cached head
	 * drawable; assigned in onAttach, which the fragment lifecycle runs before onCreateView, so
	 * initView and loadSetup can use it.
	 */
	private BaseApplication myApp;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_mine, container,false);
		initView(view);
		// loadSetup must follow initView because it writes into the text and image views that
		// initView looks up.
		loadSetup();

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Dropping the static reference keeps a late DownloadHeadTask result from being set on a
		// view whose layout is gone; the task then only caches the drawable.
		mIvHead = null;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.ctx = activity;
		myApp = (BaseApplication) activity.getApplication();
		// On the first attach the views are not created yet, so this branch can only run when a
		// view was built earlier.
		if(myApp.getIsLoggedin()&&mAboutView!=null){
			mAboutView.setVisibility(View.VISIBLE);
			mScrollView.setVisibility(View.INVISIBLE);
		}
	}
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers the fragment for options-menu callbacks; both menu overrides below only defer
        // to the superclass.
        setHasOptionsMenu(true);
    }
	@Override
    public void onCreateOptionsMenu(Menu menu,MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
    }


    @Override
    public void onStart() {
    	super.onStart();
    	// Re-syncs panel visibility each time the fragment starts, since the login flag may have
    	// changed while it was stopped.
    	if(!myApp.getIsLoggedin())
    	{
    		mAboutView.setVisibility(View.VISIBLE);
    		mScrollView.setVisibility(View.INVISIBLE);
    	}
    	else
    	{
    		mAboutView.setVisibility(View.INVISIBLE);
    		mScrollView.setVisibility(View.VISIBLE);
    	}

    }

	private void clickAbout(View v){
		Intent intent = new Intent (getActivity(),AboutActivity.class);
		startActivity(intent);
    }
	private void initView(View view){
		mIvHead = view.findViewById(R.id.ivHead);
		mTvNickname = view.findViewById(R.id.tvNickname);
		mTvUsername = view.findViewById(R.id.tvUserId);
		mVNotifyCount = view.findViewById(R.id.vNotifyCount);
		mTvNotifyCountValue = view.findViewById(R.id.tvNotifyCountValue);
		mAboutView = view.findViewById(R.id.viewAbout);
		mScrollView = view.findViewById(R.id.scrollView);

		// myApp is normally set by now because onAttach runs first; without it both panels keep
		// their layout defaults.
		if(myApp!=null)
		{
			if(!myApp.getIsLoggedin())
	    	{
	    		mAboutView.setVisibility(View.VISIBLE);
	    		mScrollView.setVisibility(View.INVISIBLE);
	    	}
	    	else
	    	{
	    		mAboutView.setVisibility(View.INVISIBLE);
	    		mScrollView.setVisibility(View.VISIBLE);
	    	}
		}

		// The login, register and about-us buttons live inside the about panel, so they are looked
		// up from mAboutView rather than from the root view.
		mBtnLogin = mAboutView.findViewById(R.id.btnLogin);
		mBtnRegister = mAboutView.findViewById(R.id.btnRegister);
		Button btnAboutUs = mAboutView.findViewById(R.id.btnAboutUs);
		btnAboutUs.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				clickAbout(v);
			}

		});
		mBtnLogin.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),LoginActivity.class);
				startActivity(intent);
			}

		});

		mBtnRegister.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),RegisterActivity.class);
				startActivity(intent);
			}

		});
		mBtnLogout = view.findViewById(R.id.btnLogout);
		mBtnLogout.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// The local flag and panels change before the network call so the screen reacts
				// immediately; LogoutAsynTask then sets the flag again and saves it.
				myApp.setIsLoggedin(false);
				mAboutView.setVisibility(View.VISIBLE);
	    		mScrollView.setVisibility(View.INVISIBLE);
				LogoutAsynTask logoutAsynTask = new LogoutAsynTask();
				logoutAsynTask.execute();
				//通知登入状态改变
				EventManager.getManager(getActivity()).loginStateChanged(EventManager.STATE_LOGOUT);
			}

		});

		mFollow = view.findViewById(R.id.vFollow);
		mActivity = view.findViewById(R.id.vActivity);
		mNotification = view.findViewById(R.id.vNotification);
		mOrders = view.findViewById(R.id.vOrders);
		mStudents = view.findViewById(R.id.vStudents);
		mAccount = view.findViewById(R.id.vAccount);
		mAbout = view.findViewById(R.id.vAboutUs);

		mAbout.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				clickAbout(v);
			}

		});
		mAccount.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),AccountActivity.class);
				startActivity(intent);
			}

		});
		mFollow.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				// The follow, activity and notification screens each receive the same two extras,
				// userId and nickname, read from the application at click time.
				bundle.putLong("userId", myApp.getUserId_2());
				bundle.putString("nickname", myApp.getNickname());
				Intent intent = new Intent(getActivity(),FollowActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}

		});

		mActivity.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putLong("userId", myApp.getUserId_2());
				bundle.putString("nickname", myApp.getNickname());
				Intent intent = new Intent(getActivity(),ActivityActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}

		});

		mNotification.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putLong("userId", myApp.getUserId_2());
				bundle.putString("nickname", myApp.getNickname());
				Intent intent = new Intent(getActivity(),NotificationActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}

		});

		mStudents.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),StudentsActivity.class);
				startActivity(intent);
			}

		});

		mOrders.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),OrdersActivity.class);
				startActivity(intent);
			}

		});
	}

	/**
	 * Does nothing while logged out, so old text stays in place. When logged in, a non-empty head
	 * URL starts a background download, while a null or empty URL resets the image to the default
	 * and clears the cached drawable; for example, headUrl "" gives isDowHead false, so the
	 * default head is shown.
	 */
	public void loadSetup(){
		if(myApp.getIsLoggedin())
		{
			//下载头像
			String headUrl = myApp.getHeadUrl();
			boolean isDowHead = (headUrl!=null)&&(!headUrl.equals(""));
			if (isDowHead) {
				DownloadHeadTask downloadHeadTask = new DownloadHeadTask();
				downloadHeadTask.execute(headUrl);
			} else {
				if (mIvHead != null) {
					mIvHead.setImageResource(R.drawable.default_user_head);
				}
				myApp.setHeadDrawable(null);
			}
			mTvUsername.setText(myApp.getUsername());
			mTvNickname.setText(myApp.getNickname());
		}
	}
	/**
	 * Each branch swaps the panels only when they are in the opposite state, so repeated calls
	 * with the same flag leave visibility untouched; logging in also reloads the profile data.
	 */
	public void onLoginStateChanged(){
		if (myApp.getIsLoggedin()) {
			loadSetup();
			if (mAboutView.getVisibility() == View.VISIBLE) {
				mAboutView.setVisibility(View.INVISIBLE);
				mScrollView.setVisibility(View.VISIBLE);
			}
		}else {
			if(mAboutView.getVisibility()==View.INVISIBLE){
				mAboutView.setVisibility(View.VISIBLE);
				mScrollView.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * A count of zero or below hides the badge without clearing its text; for example, 3 shows the
	 * badge reading "3", then 0 hides it while the text still holds "3".
	 */
	public void onNotifyCountChanged(int count){
		if(count>0){
			mVNotifyCount.setVisibility(View.VISIBLE);
			mTvNotifyCountValue.setText(String.valueOf(count));
		}else{
			mVNotifyCount.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Blocking fetch, so here it runs only on the DownloadHeadTask worker thread. Returns null if
	 * opening or reading the URL throws, or if the stream cannot be decoded into a Drawable; the
	 * stream is closed whenever it was opened.
	 */
	private Drawable loadImageFromNetwork(String imageUrl)
	{
		 Drawable drawable = null;
		 InputStream is = null;
		 try {
		     is = new URL(imageUrl).openStream();
		     // The second argument is only a source name for the drawable, not a file on disk.
		     drawable = Drawable.createFromStream(is, "image.jpg");
		 } catch (IOException e) {
			 Log.d("test", "load image failed", e);
		 } finally {
			 if (is != null) {
				 try {
					 is.close();
				 } catch (IOException e) {
					 Log.d("test", "close stream failed", e);
				 }
			 }
		 }

		 if (drawable == null) {
		     Log.d("test", "null drawable");
		 } else {
		     Log.d("test", "not null drawable");
		 }

		 return drawable ;
	}

	private class DownloadHeadTask extends AsyncTask<String, Void, Drawable> {
		@Override
		protected Drawable doInBackground(String... urls) {
			// Only the first URL is used; loadSetup passes exactly one.
			return loadImageFromNetwork(urls[0]);
		}

		@Override
		protected void onPostExecute(Drawable result) {
			// Runs on the main thread. A null result clears the image rather than restoring the
			// default head, and the cache is updated even when the view is gone.
			if (mIvHead != null) {
				mIvHead.setImageDrawable(result);
			}
			myApp.setHeadDrawable(result);
		}
	}

	class LogoutAsynTask extends AsyncTask<Void, Void, Void>
	{

		@Override
		protected Void doInBackground(Void... params) {
			DefaultHttpClient httpclient = null;
			try {   
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", "UTF-8");
				// Connection setup and each socket read are limited to 8000 ms apiece, so a dead
				// server ends the request within seconds.
				HttpConnectionParams.setConnectionTimeout(parms, 8000);
		        HttpConnectionParams.setSoTimeout(parms,8000); 

				httpclient = new DefaultHttpClient(parms); 
				HttpPost httppost = new HttpPost("https://www.school.example/api/user/logout");
				// Sends the stored session id as the JSESSIONID cookie so the server can match the
				// logout to the current session.
				httppost.setHeader("Cookie","JSESSIONID="+myApp.getSessionId());
				JSONObject json = new JSONObject();
				Long userid = myApp.getUserId_2();
				json.put("userid", userid);
		        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		        // The body is one form field named logout whose value is JSON such as
		        // {"userid":42}.
		        nameValuePairs.add(new BasicNameValuePair("logout", json.toString()));
		        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8")); 
		        //解析返回的内容 
		        HttpResponse response = httpclient.execute(httppost);
		        int nStatuCode = response.getStatusLine().getStatusCode();
		        if(nStatuCode==200)
		        {
		        	String strResult = EntityUtils.toString(response.getEntity()).trim();
			        Log.d("SetupFragment",strResult);
		        }
		    } catch (Exception e) {
		    	// Every failure, network or JSON, is only printed; control then falls through to
		    	// the local logout below, whatever the server answered.
		    	e.printStackTrace();
		    } finally {
		    	if (httpclient != null) {
		    		httpclient.getConnectionManager().shutdown();
		    	}
		    }
		    // Logged out on the device whatever the server answers.
		    myApp.setPassword(null);
		    myApp.setIsLoggedin(false);
		    // Saves the cleared password and false login flag through the application object.
		    myApp.writeSetup();
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {

		}
	}
}
