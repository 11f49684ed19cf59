/*
 * Lets the user renew a group by picking a paid renewal option, submitting an order, handing the
 * order to a payment screen and confirming the payment. onCreate starts GetGroupPayModesAsynTask,
 * which fills the shared payModeList; the handler then calls initPayModes to build one radio
 * button per option. The Next button creates mOrderInfo and runs CommitOrderAsynTask, whose
 * success message starts PayActivity; onActivityResult either runs CommitPayResultAsynTask or
 * shows the outcome screen. Each background task reports only through handler messages, so view
 * updates run on the thread that created the handler.
 */
package com.qualazo.iteacherphone;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.model.bean.GroupInfo;
import com.qualazo.iteacherphone.model.bean.GroupPayMode;
import com.qualazo.iteacherphone.model.bean.OrderInfo;
import com.qualazo.iteacherphone.utils.FormatUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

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
import org.json.JSONObject;

public class GroupRenewalActivity extends Activity{
	/**
	 * Message codes sent by the three background tasks; the handler branches on them, so each code
	 * must stay unique within this class.
	 */
	private static final int WHAT_GET_PAYMODES_COMPLETED = 3;
	private static final int WHAT_GET_PAYMODES_FAILED = 4;
	private static final int WHAT_COMMIT_ORDER_SUCCESS = 5;
	private static final int WHAT_COMMIT_ORDER_FAILED = 6;
	private static final int WHAT_COMMIT_PAY_RESULT_SUCCESS = 7;
	private static final int WHAT_COMMIT_PAY_RESULT_FAILED = 8;
	private Button btnNext;
	private RadioGroup mRadioGroup;
	private TextView tvPayModeName;
	private TextView tvOriginPrice;
	private TextView tvCurrentPrice;
	private TextView tvOffPercent;
	/**
	 * Static, so every instance of this activity shares the same list; parsePayModes clears it
	 * before filling, and radio button ids are used as indexes into it.
	 */
	private static List<GroupPayMode> payModeList= new ArrayList<GroupPayMode>();
	private GroupPayMode selectedPayMode;
	private GetGroupPayModesAsynTask getGroupPayModesAsynTask;
	private BaseApplication myApp;
	private GroupInfo mGroupInfo;
	private OrderInfo mOrderInfo;
	private View layout1;
	private View layout2;
	
    private ImageView ivFace;
    private TextView tvTitle;
	private TextView tvGroupName;
    private TextView tvTradeNo;
    private TextView tvSubject;
    private TextView tvAmount;
    private TextView tvResult;
    /**
     * Set once find2 has looked up the result-screen views and wired its button, so repeat calls
     * only refresh the text and image.
     */
    boolean view2Loaded=false;

	/**
	 * Created as a field while the activity is built on the main thread, so messages posted by the
	 * AsyncTask threads are handled there and may touch views.
	 */
	private Handler handler =  new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
        	if(msg.what==WHAT_GET_PAYMODES_COMPLETED){
        		initPayModes();
        	}
        	else if(msg.what==WHAT_GET_PAYMODES_FAILED){
        		Toast toast = Toast.makeText(GroupRenewalActivity.this, "获得产品信息失败!", Toast.LENGTH_SHORT);
        		toast.show();
        	}
        	else if(msg.what==WHAT_COMMIT_ORDER_SUCCESS){
        		// The order was accepted by the server; the payment screen receives mOrderInfo and
        		// reports back in onActivityResult, where request code 101 is not checked.
        		Intent intent = new Intent(GroupRenewalActivity.this, PayActivity.class);
        		Bundle bundle = new Bundle();
        		bundle.putParcelable("orderInfo", mOrderInfo);
        		intent.putExtras(bundle);
        		startActivityForResult(intent, 101);
        	}
        	else if(msg.what==WHAT_COMMIT_ORDER_FAILED){
        		setView2(true, "提交订单失败!");
        	}
        	else if(msg.what==WHAT_COMMIT_PAY_RESULT_SUCCESS){
        		// By now CommitPayResultAsynTask has overwritten mGroupInfo with the server's
        		// fields, so listeners receive the renewed group data.
        		EventManager.getManager(GroupRenewalActivity.this).groupInfoChanged(mGroupInfo); 
        		setView2(true, "续费成功");
        	}
        	else if(msg.what==WHAT_COMMIT_PAY_RESULT_FAILED){
        		setView2(true, "群升级失败!");
        	}
        }

    };
	/**
	 * Runs on the main thread after a successful load; it selects the first option and shows its
	 * prices, or offers to close the screen when the list is empty.
	 */
	public void initPayModes(){
		if(payModeList.size()>=1){
			for(int i=0;i<payModeList.size();++i){
				GroupPayMode payMode = payModeList.get(i);
				RadioButton radio = new RadioButton(this);
				radio.setTextColor(Color.BLACK);
				radio.setText(payMode.getPayModeName());
				// Using the list index as the view id lets the checked-change listener turn
				// getCheckedRadioButtonId straight back into a payModeList position.
				radio.setId(i);
				if(i==0){
					radio.setChecked(true);
					selectedPayMode=payMode;
				}
				mRadioGroup.addView(radio);
			}
			tvPayModeName.setText(selectedPayMode.getPayModeName());
			tvOriginPrice.setText(FormatUtils.moneyFormat(selectedPayMode.getOriginalPrice()));
			tvCurrentPrice.setText(FormatUtils.moneyFormat(selectedPayMode.getCurrentPrice()));
			// Discount is the fraction saved off the original price, for example original 100 and
			// current 80 gives (100 - 80) / 100 = 0.2; an original price of 0 leaves it at 0 to
			// avoid dividing by zero.
			float offPercent=0;
			if(selectedPayMode.getOriginalPrice()!=0.0f){
				offPercent=(selectedPayMode.getOriginalPrice()-selectedPayMode.getCurrentPrice())/selectedPayMode.getOriginalPrice();
			}
			tvOffPercent.setText(FormatUtils.percentFormat(offPercent));
			btnNext.setEnabled(true);
		}
		else{
			new AlertDialog.Builder(this)  
	        .setTitle("提醒")  
	        .setMessage("没有适合您的收费选项,可能无需进行续费。")  
	        .setIcon(R.drawable.ic_launcher)  
	        .setPositiveButton("确定", new DialogInterface.OnClickListener() {  	                
	            @Override  
	            public void onClick(DialogInterface dialog, int whichButton) {  
	            	// Closing with RESULT_OK tells the caller the screen ended normally even
	            	// though no order was placed.
	            	setResult(RESULT_OK);
	            	finish();
	            }
	        }).show();
		}
	}

    @Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_renewal);
		// Held for its session id, which every request sends as the JSESSIONID cookie.
		myApp = (BaseApplication)this.getApplication();	
		ActionBar actionBar = this.getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		
		// The launching intent must carry a GroupInfo parcelable under "group"; the title, request
		// bodies and result screen all read from it.
		Bundle extras = this.getIntent().getExtras();
		mGroupInfo = (GroupInfo) extras.getParcelable("group");
		setTitle(mGroupInfo.getGroupName()+"续费");
		
        LayoutInflater inflater = LayoutInflater.from(this);
        
        // Two separately inflated trees are kept so the screen can switch between option picking
        // (layout1) and the result page (layout2) with setContentView, and the views found in
        // layout1 are the ones actually shown.
        layout1 = inflater.inflate(R.layout.activity_group_renewal, null);
        layout2 = inflater.inflate(R.layout.activity_group_renewal2, null);

        setView1();
        
		// Lookups go through layout1 rather than the activity because layout1 is the tree now on
		// screen.
		mRadioGroup = layout1.findViewById(R.id.radioGroup);
		btnNext=layout1.findViewById(R.id.btnNext);
		tvPayModeName=layout1.findViewById(R.id.tvPayModeName);
		tvOriginPrice=layout1.findViewById(R.id.tvOriginPrice);
		tvCurrentPrice=layout1.findViewById(R.id.tvCurrentPrice);
		tvOffPercent=layout1.findViewById(R.id.tvOffPercent);
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The checked button's id is its index in payModeList, so the matching option and
				// its prices are shown whenever the selection changes.
				selectedPayMode=payModeList.get(group.getCheckedRadioButtonId());
				tvPayModeName.setText(selectedPayMode.getPayModeName());
				tvOriginPrice.setText(FormatUtils.moneyFormat(selectedPayMode.getOriginalPrice()));
				tvCurrentPrice.setText(FormatUtils.moneyFormat(selectedPayMode.getCurrentPrice()));
				float offPercent=0;
				if(selectedPayMode.getOriginalPrice()!=0.0f){
					offPercent=(selectedPayMode.getOriginalPrice()-selectedPayMode.getCurrentPrice())/selectedPayMode.getOriginalPrice();
				}
				tvOffPercent.setText(String.format("00",offPercent*100)+"%");
			}
		});
		// Kept disabled until initPayModes has set selectedPayMode, since the click handler reads
		// it.
		btnNext.setEnabled(false);
		btnNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The subject doubles as the order detail, and the order's price is the option's
				// current price, not the original.
				String subject="快讲群续费:"+selectedPayMode.getPayModeName();
				String detail=subject;
				float amount = selectedPayMode.getCurrentPrice();
				
				mOrderInfo = new OrderInfo();
				mOrderInfo.setAmount(amount);
				mOrderInfo.setSubject(subject);
				mOrderInfo.setDetail(detail);
				mOrderInfo.setTimestamp(System.currentTimeMillis());
				// A fresh trade number is made per click, so pressing Next again submits a
				// different order.
				mOrderInfo.setTradeNo(getOutTradeNo());
				mOrderInfo.setGroupPayModeId(selectedPayMode.getGroupPayModeId());
				
				CommitOrderAsynTask commitOrderAsynTask=new CommitOrderAsynTask();
				commitOrderAsynTask.execute();
			}
		});
        getGroupPayModesAsynTask=new GetGroupPayModesAsynTask();
        getGroupPayModesAsynTask.execute();
    }  
    
	@Override
	  public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
	    return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId())
		{
			// The action bar's up arrow just closes this screen; the item is still passed on to
			// the superclass.
			case android.R.id.home:
				finish();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void setView1(){
        setContentView(layout1);
	}
	/**
	 * Swaps in the result page and refreshes it; later calls reuse the same layout2 tree.
	 */
	private void setView2(boolean isSuccess,String Result){
        setContentView(layout2);
		find2(isSuccess, Result);
	}
	private void find2(boolean isSuccess,String Result){
		// View lookups and the close-button listener are done only the first time, guarded by
		// view2Loaded.
		if(!view2Loaded){
			ivFace=layout2.findViewById(R.id.ivFace);
			tvTitle=layout2.findViewById(R.id.tvTitle);
			tvGroupName=layout2.findViewById(R.id.tvGroupName);
			tvTradeNo=layout2.findViewById(R.id.tvTradeNo);
			tvSubject=layout2.findViewById(R.id.tvSubject);
			tvAmount=layout2.findViewById(R.id.tvAmount);
			tvResult=layout2.findViewById(R.id.tvResult);
			Button btnNext=layout2.findViewById(R.id.btnNext);
			btnNext.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					finish();
				}

			});
			view2Loaded=true;
		}
		if(isSuccess){
			ivFace.setImageResource(R.drawable.smile_face);
			tvTitle.setText("恭喜您成功续费！详细信息如下");
		}
		else{
			ivFace.setImageResource(R.drawable.cry_face);
			tvTitle.setText("很抱歉，您的操作未能成功，详细信息如下");
		}
		// When mGroupInfo is set, mOrderInfo is read too, so this branch expects an order to have
		// been built before the result page is shown.
		if(mGroupInfo!=null){
			tvGroupName.setText(mGroupInfo.getGroupName());
			tvTradeNo.setText(mOrderInfo.getTradeNo());
			tvSubject.setText(mOrderInfo.getSubject());
			tvAmount.setText(FormatUtils.moneyFormat(mOrderInfo.getAmount()));
		}
		else{
			tvGroupName.setText("");
			tvTradeNo.setText("");
			tvSubject.setText("");
			tvAmount.setText("");
		}
		tvResult.setText(Result);
	}

    /** 接收支付方法返回的数据 */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent){      
        super.onActivityResult(requestCode, resultCode, intent);         
        // A result code of 1000 carries an updated OrderInfo in the extras; it replaces mOrderInfo
        // and is sent to the server for confirmation.
        if(resultCode==1000){
        	OrderInfo orderInfo = intent.getExtras().getParcelable("orderInfo");
        	mOrderInfo=orderInfo;
        	CommitPayResultAsynTask commitPayResultAsynTask = new CommitPayResultAsynTask();
        	commitPayResultAsynTask.execute(orderInfo);
        }
        else if(resultCode==RESULT_CANCELED){
        	setView2(false, "用户取消支付");
        }
        else{
        	// Any other non-cancel result must carry a "result" string in its extras, which
        	// becomes the failure text.
        	String result=intent.getExtras().getString("result");
        	setView2(false, result);
        }
    }

    /**
     * Called on the background thread with the raw response; each entry of "pricemodes" becomes a
     * GroupPayMode, with "realfee" as current and "fee" as original price.
     */
    private void parsePayModes(String data){
		try {
			JSONObject json = new JSONObject(data);
			// Clearing first keeps options from an earlier load from piling up; if parsing fails
			// partway, the list keeps the entries read so far and the exception is only printed.
			payModeList.clear();
			JSONArray productArray = json.getJSONArray("pricemodes");
			int length = productArray.length();
			for(int i=0;i<length;++i){
				JSONObject obj=productArray.getJSONObject(i);
				GroupPayMode payMode=new GroupPayMode();
				payMode.setGroupPayModeId(obj.getLong("pricemodeid"));
				payMode.setCurrentPrice((float)obj.getDouble("realfee"));
				payMode.setOriginalPrice((float)obj.getDouble("fee"));
				payMode.setPayModeName(obj.getString("title"));
				payModeList.add(payMode);
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
 
	/**
	 * Builds a 15-character trade number from the month, day and time plus a random int.
	 */
	private String getOutTradeNo() {
		SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss");
		Date date = new Date();
		// "MMddHHmmss" yields 10 digits, for example 0315142530 on March 15 at 14:25:30.
		String key = format.format(date);
		Random r = new Random();
		key = key + r.nextInt();
		// With nextInt 123456789 the key is 0315142530123456789 and the first 15 characters,
		// 031514253012345, are kept; a negative int contributes its minus sign as one of those
		// characters.
		key = key.substring(0, 15);
		return key;
	}
	/**
	 * Registers the order built by the Next button with the server; it reads mOrderInfo and
	 * mGroupInfo from the activity, so it must start after they are set.
	 */
	class CommitOrderAsynTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected void onPostExecute(Void result) {

		}
		@Override
		protected Void doInBackground(Void... params) {
			// Declared outside the try so the finally block can shut its connection manager down
			// on every path.
			DefaultHttpClient httpclient = null;
			try {
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", "UTF-8");
				HttpConnectionParams.setConnectionTimeout(parms, 60000);
				HttpConnectionParams.setSoTimeout(parms, 60000);
				httpclient = new DefaultHttpClient(parms);
				
				HttpPost httppost = new HttpPost("https://www.server.example/api/user/buildLogForRenewGroup");
				// The session cookie ties the request to the logged-in user held by the
				// application object.
				httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());

				JSONObject json = new JSONObject();
				json.put("pricemodeid", mOrderInfo.getGroupPayModeId());
				json.put("outtradeno", mOrderInfo.getTradeNo());
				json.put("groupid", mGroupInfo.getId());

				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				// The JSON body is sent as one form field named after the endpoint, URL-encoded as
				// UTF-8.
				paramList.add(new BasicNameValuePair("buildLogForRenewGroup", json.toString()));
				httppost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));
				HttpResponse response = httpclient.execute(httppost);
				// Only HTTP 200 with "err" equal to 0 counts as success; a server error code or a
				// non-200 status (stored as 101) both end in the failure message.
				if (response.getStatusLine().getStatusCode() == 200) {
					String strResult = EntityUtils.toString(response.getEntity());
					strResult=strResult.trim();

					JSONObject jsonObj = new JSONObject(strResult);
					int nResult = jsonObj.getInt("err");
					if (nResult == 0) {
				        Message msg = new Message();
				        msg.what = WHAT_COMMIT_ORDER_SUCCESS;
				        handler.sendMessage(msg);					
					} else {
				        Message msg = new Message();
				        msg.getData().putInt("err",nResult);
				        msg.what = WHAT_COMMIT_ORDER_FAILED;
				        handler.sendMessage(msg);
					}
				} else {
			        Message msg = new Message();
			        msg.getData().putInt("err",101);
			        msg.what = WHAT_COMMIT_ORDER_FAILED;
			        handler.sendMessage(msg);
				}

			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(WHAT_COMMIT_ORDER_FAILED);
			} finally {
				// Shutting down the manager releases the connection, since a new client is built
				// for each request.
				if (httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}
			return null;
		}
		
	}

	/**
	 * Confirms a finished payment using the trade number and amount of the OrderInfo passed to
	 * execute, then copies the renewed group state from the reply.
	 */
	class CommitPayResultAsynTask extends AsyncTask<OrderInfo, Void, Void> {
		
		@Override
		protected void onPostExecute(Void result) {

		}
		@Override
		protected Void doInBackground(OrderInfo... params) {
			OrderInfo orderInfo = params[0];
			DefaultHttpClient httpclient = null;
			try {
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", "UTF-8");
				HttpConnectionParams.setConnectionTimeout(parms, 60000);
				HttpConnectionParams.setSoTimeout(parms, 60000);
				httpclient = new DefaultHttpClient(parms);
				
				HttpPost httppost = new HttpPost("https://www.server.example/api/user/confirmPay");
				httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
				JSONObject json = new JSONObject();
				json.put("outtradeno", orderInfo.getTradeNo());
				json.put("fee", orderInfo.getAmount());
				json.put("type", 0);
				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				paramList.add(new BasicNameValuePair("confirmPay", json.toString()));
				httppost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));
				HttpResponse response = httpclient.execute(httppost);
				int code = response.getStatusLine().getStatusCode();
				if (code == 200) {
					String strResult = EntityUtils.toString(response.getEntity());
					strResult=strResult.trim();
					Log.d("GroupRenewalActivity", strResult);

					JSONObject jsonObj = new JSONObject(strResult);
					int nResult = jsonObj.getInt("err");
					if (nResult == 0) {
						// These setters run on the background thread, and the success message is
						// sent only after the last one, so the handler sees a fully updated
						// mGroupInfo; a missing field throws and turns the run into a failure.
						mGroupInfo.setCreateDate(jsonObj.getLong("createDate"));
						mGroupInfo.setExpireDate(jsonObj.getLong("expireDate"));
						mGroupInfo.setGroupHead(jsonObj.getString("head"));
						mGroupInfo.setGroupName(jsonObj.getString("title"));
						mGroupInfo.setGroupModeId(jsonObj.getLong("groupModeId"));
						mGroupInfo.setGroupType(jsonObj.getInt("lvl"));
						mGroupInfo.setId(jsonObj.getLong("groupId"));
						// Any nonzero "isClose" value marks the group as closed.
						boolean isClosed = jsonObj.getInt("isClose")!=0;
						mGroupInfo.setIsClosed(isClosed);
						mGroupInfo.setManagerHead(jsonObj.getString("managerHead"));
						mGroupInfo.setManagerId(jsonObj.getLong("manager"));
						mGroupInfo.setOwnerHead(jsonObj.getString("ownerHead"));
						mGroupInfo.setOwnerId(jsonObj.getLong("owner"));
						mGroupInfo.setManagerNickname(jsonObj.getString("managerNickname"));
						mGroupInfo.setMaxMemberCount(jsonObj.getInt("maxUserNum"));
						mGroupInfo.setMaxVideoCount(jsonObj.getInt("maxVideoNum"));
						mGroupInfo.setMemberCount(jsonObj.getInt("userNum"));
						mGroupInfo.setVideoCount(jsonObj.getInt("videoNum"));
						mGroupInfo.setOwnerNickname(jsonObj.getString("ownerNickname"));
				        Message msg = new Message();
				        msg.what = WHAT_COMMIT_PAY_RESULT_SUCCESS;
				        handler.sendMessage(msg);
					} else {
				        Message msg = new Message();
				        msg.getData().putInt("err",nResult);
				        msg.what = WHAT_COMMIT_PAY_RESULT_FAILED;
				        handler.sendMessage(msg);
					}
				} else {
			        Message msg = new Message();
			        msg.getData().putInt("err",101);
			        msg.what = WHAT_COMMIT_PAY_RESULT_FAILED;
			        handler.sendMessage(msg);
				}

			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(WHAT_COMMIT_PAY_RESULT_FAILED);
			} finally {
				if (httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}
			return null;
		}
		
	}
	/**
	 * Loads the renewal options for this group's mode and id; the list is filled here and the view
	 * built later when the handler receives the completed message.
	 */
	class GetGroupPayModesAsynTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected void onPostExecute(Void result) {

		}
		@Override
		protected Void doInBackground(Void... params) {
			DefaultHttpClient httpclient = null;
			try {
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", "UTF-8");
				HttpConnectionParams.setConnectionTimeout(parms, 60000);
				HttpConnectionParams.setSoTimeout(parms, 60000);
				httpclient = new DefaultHttpClient(parms);
				
				HttpPost httppost = new HttpPost("https://www.server.example/api/user/getList");
				httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
				JSONObject json = new JSONObject();
				json.put("type", 9);		//9: pricemodes
				json.put("groupmodeid", mGroupInfo.getGroupModeId());
				json.put("groupid", mGroupInfo.getId());
				json.put("opt", 1);		//1: for renew
				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				paramList.add(new BasicNameValuePair("getList", json.toString()));
				httppost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));
				HttpResponse response = httpclient.execute(httppost);
				if (response.getStatusLine().getStatusCode() == 200) {
					String strResult = EntityUtils.toString(response.getEntity());
					strResult=strResult.trim();
					Log.d("GroupRenewalActivity", strResult);

					// The response is parsed once here to check "err" and again in parsePayModes
					// to read the options.
					JSONObject jsonObj = new JSONObject(strResult);
					int nResult = jsonObj.getInt("err");
					if (nResult == 0) {
						// parsePayModes catches its own errors, so the completed message is sent
						// even if no option could be read, and initPayModes then shows the
						// empty-list dialog.
						parsePayModes(strResult);
				        Message msg = new Message();
				        msg.what = WHAT_GET_PAYMODES_COMPLETED;
				        handler.sendMessage(msg);
					} else {
				        Message msg = new Message();
				        msg.getData().putInt("err",nResult);
				        msg.what = WHAT_GET_PAYMODES_FAILED;
				        handler.sendMessage(msg);
					}
				} else {
			        Message msg = new Message();
			        msg.getData().putInt("err",101);
			        msg.what = WHAT_GET_PAYMODES_FAILED;
			        handler.sendMessage(msg);
				}

			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(WHAT_GET_PAYMODES_FAILED);
			} finally {
				if (httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}
			return null;
		}
		
	}
}
