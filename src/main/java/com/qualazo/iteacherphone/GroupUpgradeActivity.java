/*
 * Walks the user through upgrading a group across three layouts swapped with setContentView: pick
 * a group type, pick a price mode, then see the outcome. Background AsyncTasks post form-encoded
 * JSON to the server with the session cookie, and report back through what codes sent to the
 * handler, which shows toasts and switches screens on the main thread. Types and price modes live
 * in static lists filled by the parse methods, and each radio button's id is its list index, so
 * the checked id indexes those lists. Paying runs in order: commit the order, open PayActivity for
 * a result, confirm payment, then publish the refreshed group to EventManager.
 */
package com.qualazo.iteacherphone;

import android.app.ActionBar;
import android.app.Activity;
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
import com.qualazo.iteacherphone.model.bean.GroupType;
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

/**
 * Holds the selections, the inflated page views and the order being paid, all shared by the
 * listeners, the handler and the inner tasks.
 */
public class GroupUpgradeActivity extends Activity {
		
	/**
	 * Static, so the list is shared by every instance of this activity; parseGroupTypes clears and
	 * refills it, and position i matches radio button id i.
	 */
	private static List<GroupType> groupTypeList = new ArrayList<GroupType>();
	
	/**
	 * Same sharing and index rule as groupTypeList; parsePayModes refills it for the currently
	 * selected type.
	 */
	private static List<GroupPayMode> payModeList = new ArrayList<GroupPayMode>();

	/**
	 * Set to the first type by initGroupType, then by the type radio listener; the pay-mode
	 * request and the order subject both read it.
	 */
	private GroupType selectedGroupType;
	
	/**
	 * Set to the first mode whenever find2 rebuilds the radios, then by the pay-mode radio
	 * listener; the order's amount and id come from it.
	 */
	private GroupPayMode selectedPayMode;
	
	private BaseApplication myApp;
	
	/**
	 * Each page is inflated once and kept, so going back to an earlier page shows the same views
	 * with their earlier state.
	 */
	private View layout1,layout2,layout3;
	
	private TextView tvGroupTypeName,tvMaxMemberCount,tvMaxVideoCount;
	
	private Button  btnNext1;
		
	private TextView tvPayModeName,tvOriginPrice,tvCurrentPrice,tvOffPercent;
	
	private RadioGroup typeRadioGroup,radioGroupPayMode;
	
	private TextView tvTitle,tvGroupName,tvTradeNo,tvSubject,tvAmount,tvResult;
	
	private ImageView ivFace;
	
	private GetGroupTypesAsynTask getGroupTypesAsynTask;
	
	private GetGroupPayModesAsynTask getGroupPayModesAsynTask;
	
	private OrderInfo mOrderInfo;
	
	private GroupInfo mGroupInfo;
	
	/**
	 * Guards find2 so its views are looked up and its listeners attached only on the first visit
	 * to page 2.
	 */
	boolean view2Loaded = false;
	
	/**
	 * Guards find3 in the same way for page 3.
	 */
	boolean view3Loaded = false;
	
	/**
	 * Becomes true only after a type response parses without an exception.
	 */
	private boolean typeDataLoaded = false;
			
	/**
	 * Gates the first Next button; reset on every type change and set true only once at least one
	 * price mode has been parsed, so an empty list keeps Next blocked.
	 */
	private boolean payModeDataLoaded = false;
	
	/**
	 * Message codes come in pairs, success then failure, one pair per background request.
	 */
	private static final int WHAT_GET_TYPES_COMPLETED = 1;
	
	private static final int WHAT_GET_TYPES_FAILED = 2;
	
	private static final int WHAT_GET_PAYMODES_COMPLETED = 3;
	
	private static final int WHAT_GET_PAYMODES_FAILED = 4;
	
	private static final int WHAT_COMMIT_ORDER_SUCCESS = 5;
	
	private static final int WHAT_COMMIT_ORDER_FAILED = 6;
	
	private static final int WHAT_COMMIT_PAY_RESULT_SUCCESS = 7;
	
	private static final int WHAT_COMMIT_PAY_RESULT_FAILED = 8;

	/**
	 * Created on the activity's thread, so the tasks' messages are handled on the main thread
	 * where views may be touched.
	 */
	private Handler handler = new Handler() {
		@Override  
        public void handleMessage(Message msg) { 
			if(msg.what == WHAT_GET_TYPES_COMPLETED){
				Toast toast = Toast.makeText(GroupUpgradeActivity.this, "获得群类型列表成功!", Toast.LENGTH_SHORT);
				toast.show();
				// Runs only after parseGroupTypes has already filled the list on the background
				// thread.
				initGroupType();
			}
			else if(msg.what == WHAT_GET_TYPES_FAILED){
				Toast toast = Toast.makeText(GroupUpgradeActivity.this, "获得群类型列表失败!", Toast.LENGTH_SHORT);
				toast.show();		
			}
			else if(msg.what == WHAT_GET_PAYMODES_COMPLETED){
				Toast toast = Toast.makeText(GroupUpgradeActivity.this, "获得报价信息成功!", Toast.LENGTH_SHORT);
				toast.show();
			}
			else if(msg.what == WHAT_GET_PAYMODES_FAILED){
				Toast toast = Toast.makeText(GroupUpgradeActivity.this, "获得报价信息失败!", Toast.LENGTH_SHORT);
				toast.show();
			}else if(msg.what == WHAT_COMMIT_ORDER_SUCCESS){
				// PayActivity gets the order as a Parcelable under "orderInfo" and answers through
				// onActivityResult.
				Intent intent = new Intent(GroupUpgradeActivity.this,PayActivity.class);
		        Bundle bundle = new Bundle();
		        bundle.putParcelable("orderInfo", mOrderInfo);
		        intent.putExtras(bundle);
		        GroupUpgradeActivity.this.startActivityForResult(intent,101);		
			}else if(msg.what == WHAT_COMMIT_ORDER_FAILED){
				// Page 3 is shown with a failure face and the given text; nothing is retried.
				setView3(false, "提交订单失败!");
			}else if(msg.what == WHAT_COMMIT_PAY_RESULT_SUCCESS){
				// mGroupInfo was already refreshed from the server reply by
				// CommitPayResultAsynTask before this message was sent.
				EventManager.getManager(GroupUpgradeActivity.this).groupInfoChanged(mGroupInfo);
				setView3(true, "升级成功");
			}else if(msg.what == WHAT_COMMIT_PAY_RESULT_FAILED){
				setView3(false, "群升级失败!");
			}
		}		
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This content is soon replaced by setView1 with the separately inflated layout1; the
		// views wired below belong to that instance.
		setContentView(R.layout.activity_group_upgrade);
		
		myApp = (BaseApplication)getApplication();
		
		ActionBar actionBar = this.getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
		
		// Expects the launching intent to carry a GroupInfo under "group"; without extras this
		// throws before any view is set up.
		mGroupInfo = getIntent().getExtras().getParcelable("group");
		
		this.setTitle(mGroupInfo.getGroupName()+"升级");

		LayoutInflater inflater = LayoutInflater.from(this);
		
		layout1 = inflater.inflate(R.layout.activity_group_upgrade, null);
		
		layout2 = inflater.inflate(R.layout.activity_group_upgrade2, null);
		
		layout3 = inflater.inflate(R.layout.activity_group_upgrade3, null);		
				
		setView1();
		
		btnNext1 = layout1.findViewById(R.id.btnNext);
		
		// Stays disabled until initGroupType has at least one type to offer.
		btnNext1.setEnabled(false);
    	           
        typeRadioGroup = layout1.findViewById(R.id.radioGroup);
        
    	tvGroupTypeName = layout1.findViewById(R.id.tvGroupTypeName);
		
		tvMaxMemberCount = layout1.findViewById(R.id.tvMaxMemberCount);
		
		tvMaxVideoCount = layout1.findViewById(R.id.tvMaxVideoCount);
		
		// Also fires when initGroupType adds its pre-checked first button, because RadioGroup
		// reports an added checked child as the new selection, so the first price-mode request
		// starts there.
		typeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
            	// Works because initGroupType gave each button its list position as id.
            	selectedGroupType = groupTypeList.get(group.getCheckedRadioButtonId());
            	// Clearing the flag first makes Next refuse until this type's modes arrive;
            	// storing the new task in the field lets onPostExecute of older tasks see they are
            	// stale and drop their replies.
            	payModeDataLoaded = false;
                getGroupPayModesAsynTask = new GetGroupPayModesAsynTask(); 
    	        getGroupPayModesAsynTask.execute();
            					
				tvGroupTypeName.setText(selectedGroupType.getTypeName());
				
				tvMaxMemberCount.setText(String.valueOf(selectedGroupType.getMaxMemberCount()));
								
				tvMaxVideoCount.setText(String.valueOf(selectedGroupType.getMaxVideoCount()));
            }
        });
		
		btnNext1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Pay modes are fetched per type, so the second page cannot be built until the
				// latest fetch has parsed.
				if(!payModeDataLoaded){
					Toast.makeText(GroupUpgradeActivity.this, "产品信息未下载,请稍候", Toast.LENGTH_LONG).show();
				}else
					setView2();				
			}
		});
		
		// Loads the types once per creation; everything else on page 1 waits for its message.
		getGroupTypesAsynTask = new GetGroupTypesAsynTask();
		getGroupTypesAsynTask.execute();	
	}
	
	/**
	 * Builds one radio button per type with id equal to its index, checks the first, fills the
	 * detail fields from it and enables Next; an empty list means no higher level exists, so a
	 * toast is shown and the activity finishes. Calling it twice would add a second set of
	 * buttons, since the group is never cleared here.
	 */
	public void initGroupType(){
		if(groupTypeList.size() > 0){
			for(int i = 0; i<groupTypeList.size();i++){
				GroupType groupType = groupTypeList.get(i);
				RadioButton radio = new RadioButton(GroupUpgradeActivity.this);
		        radio.setTextColor(Color.BLACK);
		        radio.setText(groupType.getTypeName());
		        radio.setId(i);
		        if( i == 0){
		            // Checked before addView so that adding it triggers the group's listener and
		            // the first price-mode fetch.
		            radio.setChecked(true);
		            selectedGroupType = groupType;
		        }
		        typeRadioGroup.addView(radio);
			}
			
			tvGroupTypeName.setText(selectedGroupType.getTypeName());
			
			tvMaxMemberCount.setText(String.valueOf(selectedGroupType.getMaxMemberCount()));
							
			tvMaxVideoCount.setText(String.valueOf(selectedGroupType.getMaxVideoCount()));
			
			btnNext1.setEnabled(true);
		}else{
			Toast toast = Toast.makeText(GroupUpgradeActivity.this, "抱歉，您的产品已经是最高级别！", Toast.LENGTH_LONG);
			toast.show();
			GroupUpgradeActivity.this.finish();
		}
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {     
        // Only the action bar's up arrow is handled; other items go straight to the superclass.
        int itemId = item.getItemId();     
        switch (itemId) 
        {         
          case android.R.id.home:  
        	  // Closes the flow from any page without going back through the earlier pages.
        	  GroupUpgradeActivity.this.finish();
        	  break;
        }     
        return super.onOptionsItemSelected(item);   
    }
	
	private void setView1(){
		setContentView(layout1);
	}
	
	/**
	 * Page 2 is filled from payModeList on every visit, so a newly chosen type shows its own
	 * modes.
	 */
	private void setView2(){
		setContentView(layout2);
		find2();
	}
	
	/**
	 * Result is the text shown at the bottom of page 3; isSuccess picks the face and title.
	 */
	private void setView3(boolean isSuccess,String Result){
		setContentView(layout3);
		find3(isSuccess,Result);
	}
	
	/**
	 * First visit binds the views and listeners; every visit then rebuilds the mode radios and
	 * shows the first mode's prices. It relies on payModeList being non-empty, which the
	 * payModeDataLoaded check on page 1 ensures.
	 */
	private void find2(){
		if(!view2Loaded){
			Button btnPrev = layout2.findViewById(R.id.btnPrev);
		
			Button btnNext = layout2.findViewById(R.id.btnNext);
			
			radioGroupPayMode = layout2.findViewById(R.id.radioGroup);
			
			tvPayModeName = layout2.findViewById(R.id.tvPayModeName);
			
			tvOriginPrice = layout2.findViewById(R.id.tvOriginPrice);
			
			tvCurrentPrice = layout2.findViewById(R.id.tvCurrentPrice);
			
			tvOffPercent = layout2.findViewById(R.id.tvOffPercent);			
									
			radioGroupPayMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
	            @Override
	            public void onCheckedChanged(RadioGroup group, int checkedId) {
					// Button ids equal list positions, as set in the loop further down.
					selectedPayMode = payModeList.get(group.getCheckedRadioButtonId());
					tvPayModeName.setText(selectedGroupType.getTypeName() + ", "
							+ selectedPayMode.getPayModeName());
					tvOriginPrice.setText(FormatUtils
							.moneyFormat(selectedPayMode.getOriginalPrice()));
					tvCurrentPrice.setText(FormatUtils
							.moneyFormat(selectedPayMode.getCurrentPrice()));

					// Discount is the share taken off the original price: original 100 and current
					// 80 give (100 - 80) / 100 = 0.2.
					float offPercent = 0;
					// A zero original price keeps the discount at 0 instead of dividing by zero.
					if (selectedPayMode.getOriginalPrice() != 0)
						offPercent = (selectedPayMode.getOriginalPrice() - selectedPayMode
								.getCurrentPrice())
								/ selectedPayMode.getOriginalPrice();

					tvOffPercent.setText(FormatUtils
							.percentFormat(offPercent));
	            }
	        });
			
			btnPrev.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Page 1 keeps its earlier selection because layout1 was never re-inflated.
					setView1();					
				}
			});
			
			btnNext.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Builds a fresh OrderInfo on each tap; it stays in mOrderInfo for the commit
					// task, PayActivity and page 3.
					String typeName = selectedGroupType.getTypeName();
					String payModeName = selectedPayMode.getPayModeName();
					String subject = "快讲群升级到:"+ typeName + " " + payModeName;
					String detail = subject;
					float amount = selectedPayMode.getCurrentPrice();
					mOrderInfo = new OrderInfo();
					mOrderInfo.setAmount(amount);
					mOrderInfo.setSubject(subject);
					mOrderInfo.setDetail(detail);
					mOrderInfo.setTimestamp(System.currentTimeMillis());				
					// A new trade number per tap, so retrying after a failure sends a different
					// number.
					mOrderInfo.setTradeNo(getOutTradeNo());
					mOrderInfo.setGroupPayModeId(selectedPayMode.getGroupPayModeId());
					
					CommitOrderAsynTask commitOrderAsynTask = new CommitOrderAsynTask();
					// The current price goes to the task as its fee parameter, matching the amount
					// stored in the order.
					commitOrderAsynTask.execute(selectedPayMode.getCurrentPrice());		
				}
			});
			view2Loaded = true;
		}
		
		// Cleared first so buttons from an earlier type or visit do not pile up; adding the
		// checked first button fires the listener above, and the lines after the loop set the same
		// texts again.
		radioGroupPayMode.removeAllViews();
		for(int i = 0; i<payModeList.size();i++){
			GroupPayMode payMode = payModeList.get(i);
			RadioButton radio = new RadioButton(GroupUpgradeActivity.this);
	        radio.setTextColor(Color.BLACK);
	        radio.setText(payMode.getPayModeName());
	        radio.setId(i);
	        if( i == 0){
	            radio.setChecked(true);
	            selectedPayMode = payMode;
	        }
	        radioGroupPayMode.addView(radio);
		}
					
		tvPayModeName.setText(selectedGroupType.getTypeName() + ", "
				+ selectedPayMode.getPayModeName());
		tvOriginPrice.setText(FormatUtils
				.moneyFormat(selectedPayMode.getOriginalPrice()));
		tvCurrentPrice.setText(FormatUtils
				.moneyFormat(selectedPayMode.getCurrentPrice()));

		float offPercent = 0;
		if (selectedPayMode.getOriginalPrice() != 0)
			offPercent = (selectedPayMode.getOriginalPrice() - selectedPayMode
					.getCurrentPrice()) / selectedPayMode.getOriginalPrice();

		tvOffPercent.setText(FormatUtils.percentFormat(offPercent));
	}
	
	/**
	 * Binds the result views and the finish button on the first call only, then fills them from
	 * isSuccess, mGroupInfo and mOrderInfo.
	 */
	private void find3(boolean isSuccess,String Result){
		if(!view3Loaded){		
			ivFace = layout3.findViewById(R.id.ivFace);
			tvTitle = layout3.findViewById(R.id.tvTitle);
			tvGroupName = layout3.findViewById(R.id.tvGroupName);
			tvTradeNo = layout3.findViewById(R.id.tvTradeNo);
			tvSubject = layout3.findViewById(R.id.tvSubject);
			tvAmount = layout3.findViewById(R.id.tvAmount);
			tvResult = layout3.findViewById(R.id.tvResult);
	
			Button btnNext = layout3.findViewById(R.id.btnNext);
			btnNext.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					GroupUpgradeActivity.this.finish();
				}
			});
			view3Loaded = true;
		}
		
		if(isSuccess){
			ivFace.setImageResource(R.drawable.smile_face);
			tvTitle.setText("恭喜您成功升级了一个群组！详细信息如下");
		}else{
			ivFace.setImageResource(R.drawable.cry_face);
			tvTitle.setText("很抱歉，您的操作未能成功，详细信息如下");
		}
		
		// When a group is present the order fields are shown as well, so mOrderInfo is expected to
		// be set by then; otherwise all four fields are blanked.
		if(this.mGroupInfo != null){			
			tvGroupName.setText(this.mGroupInfo.getGroupName());			
			tvTradeNo.setText(mOrderInfo.getTradeNo());
			tvSubject.setText(mOrderInfo.getSubject());
			tvAmount.setText(FormatUtils.moneyFormat(mOrderInfo.getAmount()));
		}else{
			tvGroupName.setText("");			
			tvTradeNo.setText("");
			tvSubject.setText("");
			tvAmount.setText("");			
		}
		tvResult.setText(Result);
	}
	
	/**
	 * The request code is not checked, so every result returned to this activity is treated as a
	 * payment result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// 1000 is the code this activity treats as a paid order; the returned order replaces
		// mOrderInfo before the payment is confirmed with the server.
		if(resultCode==1000){
			OrderInfo orderInfo = intent.getExtras().getParcelable("orderInfo");
			mOrderInfo = orderInfo;
			CommitPayResultAsynTask commitPayResultAsynTask = new CommitPayResultAsynTask();
			commitPayResultAsynTask.execute(orderInfo);
		}else if(resultCode==RESULT_CANCELED){
			// Cancelling leads straight to the failure page without contacting the server.
			this.setView3(false, "用户取消支付");
		}else{
			// Any other code must come with a "result" string in its extras, which becomes the
			// text on the failure page.
			String result = intent.getExtras().getString("result");
			setView3(false, result);
		}
	}
	
	/**
	 * Posts the type request for this group and, on err 0, parses the reply on the background
	 * thread before sending the success message.
	 */
	class GetGroupTypesAsynTask extends AsyncTask<Void, Void, Void> {
		private DefaultHttpClient httpclient;

		@Override
		protected Void doInBackground(Void... params) {
			
	        try {
	            HttpParams parms = new BasicHttpParams();
	            parms.setParameter("charset", "UTF-8");  
	            // Both the connect and read timeouts are 60 seconds, so a silent server can hold
	            // the request for about a minute.
	            HttpConnectionParams.setConnectionTimeout(parms, 60 * 1000);
	            HttpConnectionParams.setSoTimeout(parms, 60 * 1000);	            
	            httpclient = new DefaultHttpClient(parms);
	            HttpPost httppost = new HttpPost("https://www.api-host.example/api/user/getList");
	            // The session id from BaseApplication is sent as a JSESSIONID cookie so the server
	            // can tie the request to the logged-in user.
	            httppost.setHeader("Cookie", "JSESSIONID="  + myApp.getSessionId());
	            
		   		JSONObject json = new JSONObject();			   		
		   		json.put("type", 8);
		   		json.put("groupid", mGroupInfo.getId());
	            
	            List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				// The JSON request is sent as a single form field named after the endpoint,
				// getList.
				paramList.add(new BasicNameValuePair("getList", json.toString()));				
				httppost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));
						
	            HttpResponse response = httpclient.execute(httppost);
	            if (response.getStatusLine().getStatusCode() == 200) {   
	            	String  strResult = EntityUtils.toString(response.getEntity());
	            	strResult = strResult.trim();		
	            	// A non-zero err means the server refused; its code is put into the message
	            	// data, although the handler reads only what.
	            	int nResult = (new JSONObject(strResult)).getInt("err");		           		
	            	if (nResult == 0) {
	            		// Parsing before the message is sent makes sure initGroupType sees the
	            		// filled list.
	            		parseGroupTypes(strResult);		            		
		            	Message msg = new Message();
		            	msg.what = WHAT_GET_TYPES_COMPLETED;
		            	handler.sendMessage(msg);
	            	} else {
	            		Message msg = new Message();
		            	msg.getData().putInt("err", nResult);
		            	msg.what = WHAT_GET_TYPES_FAILED;
		            	handler.sendMessage(msg);
	            	}
	            }
	            else{
	            	Message msg = new Message();
	               	// 101 marks a non-200 HTTP status.
	               	msg.getData().putInt("err",101);
	               	msg.what = WHAT_GET_TYPES_FAILED;
	               	handler.sendMessage(msg);
	            }              
	        } catch (Exception e) { 
	            e.printStackTrace();
	            // Network, JSON or missing-key errors all end here as a plain failure with no err
	            // value.
	            handler.sendEmptyMessage(WHAT_GET_TYPES_FAILED);
	        } finally {
	        	// The client is shut down on every path; it is null only if setup threw before it
	        	// was created.
	        	if (httpclient != null)
	        		httpclient.getConnectionManager().shutdown();
	        }
	        return null;
	      }

	      @Override
	      protected void onPostExecute(Void result) {
	      }
	}
	
	/**
	 * Fetches the price modes for selectedGroupType; the reply is kept in payModesData and parsed
	 * later on the main thread.
	 */
	class GetGroupPayModesAsynTask extends AsyncTask<Void, Void, Void> {
		private DefaultHttpClient httpclient;
		/**
		 * Null unless err was 0, so onPostExecute parses nothing after a failure.
		 */
		private String payModesData;

		@Override
		protected Void doInBackground(Void... params) {
			
	        try {
	            HttpParams parms = new BasicHttpParams();
	            parms.setParameter("charset", "UTF-8");  
	            HttpConnectionParams.setConnectionTimeout(parms, 60 * 1000);
	            HttpConnectionParams.setSoTimeout(parms, 60 * 1000);	            
	            httpclient = new DefaultHttpClient(parms);
	            HttpPost httppost = new HttpPost("https://www.api-host.example/api/user/getList");
	            httppost.setHeader("Cookie", "JSESSIONID="  + myApp.getSessionId());
	            
		   		JSONObject json = new JSONObject();			   		
		   		json.put("type", 9);	
		   		json.put("groupmodeid", selectedGroupType.getGroupTypeId());
		   		json.put("groupid", mGroupInfo.getId());
		   		json.put("opt", 2);
	            
	            List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				paramList.add(new BasicNameValuePair("getList", json.toString()));				
				httppost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));
						
	            HttpResponse response = httpclient.execute(httppost);
	            if (response.getStatusLine().getStatusCode() == 200) {     
	            	String strResult = EntityUtils.toString(response.getEntity());
	            	strResult = strResult.trim();	  
	            	Log.d("GroupUpgradeActivity", strResult);
	            	int nResult = (new JSONObject(strResult)).getInt("err");		           		
	            	if (nResult == 0) {
	            		payModesData = strResult;
		            	Message msg = new Message();
		            	msg.what = WHAT_GET_PAYMODES_COMPLETED;
		            	handler.sendMessage(msg);
	            	} else {
	            		Message msg = new Message();
		            	msg.getData().putInt("err", nResult);
		            	msg.what = WHAT_GET_PAYMODES_FAILED;
		            	handler.sendMessage(msg);
	            	}
	            }
	            else{
	            	Message msg = new Message();
	               	msg.getData().putInt("err",101);
	               	msg.what = WHAT_GET_PAYMODES_FAILED;
	               	handler.sendMessage(msg);
	            }		            
	        } catch (Exception e) { 
	            e.printStackTrace();
	            handler.sendEmptyMessage(WHAT_GET_PAYMODES_FAILED);
	        } finally {
	        	if (httpclient != null)
	        		httpclient.getConnectionManager().shutdown();
	        }
	        return null;
	      }

	      @Override
	      protected void onPostExecute(Void result) {
	    	  // Only the task last stored in getGroupPayModesAsynTask may fill payModeList, so a
	    	  // slow reply for an earlier type cannot overwrite the current one.
	    	  if (payModesData != null && this == getGroupPayModesAsynTask)
	    		  parsePayModes(payModesData);
	      }
	}
	
	/**
	 * Reads the groupmodes array into groupTypeList; modeid, title, lvl, maxusernum and
	 * maxvideonum are required, so a missing one stops the loop with the entries read so far kept
	 * and typeDataLoaded left false.
	 */
	private void parseGroupTypes(String data){
		try {
			JSONObject json = new JSONObject(data);			
			JSONArray typeArray = json.getJSONArray("groupmodes");
			int length = typeArray.length();
			// Cleared only after the array is found, so a reply without groupmodes leaves the old
			// list in place.
			groupTypeList.clear();
			for(int i = 0; i< length; i++){
				JSONObject obj = typeArray.getJSONObject(i);	
				GroupType groupType = new GroupType();
				groupType.setGroupTypeId(obj.getInt("modeid"));
				groupType.setTypeName(obj.getString("title"));
				groupType.setLvl(obj.getInt("lvl"));
				groupType.setMaxMemberCount(obj.getInt("maxusernum"));
				groupType.setMaxVideoCount(obj.getInt("maxvideonum"));
				// head is optional; a type without it keeps the GroupType default.
				if(obj.has("head"))
					groupType.setHead(obj.getString("head"));
				groupTypeList.add(groupType);	
			}
			typeDataLoaded = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the pricemodes array into payModeList; realfee becomes the current price and fee the
	 * original price, both narrowed from double to float.
	 */
	private void parsePayModes(String data){
		try {
			JSONObject json = new JSONObject(data);
			// Cleared before the array is read, so a reply without pricemodes leaves the list
			// empty and the flag false.
			payModeList.clear();
			JSONArray productArray = json.getJSONArray("pricemodes");
			int length = productArray.length();
			for(int i = 0; i< length; i++){
				JSONObject obj = productArray.getJSONObject(i);
				GroupPayMode payMode = new GroupPayMode();
				payMode.setGroupPayModeId(obj.getLong("pricemodeid"));
				payMode.setCurrentPrice((float)obj.getDouble("realfee"));
				payMode.setOriginalPrice((float)obj.getDouble("fee"));
				payMode.setPayModeName(obj.getString("title"));
				payModeList.add(payMode);
				// Set inside the loop, so it turns true with the first parsed mode and an empty
				// array leaves it false.
				payModeDataLoaded = true;
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Registers the order with the server before payment; its success message opens PayActivity.
	 */
	class CommitOrderAsynTask extends AsyncTask<Float, Void, Void> {
		private DefaultHttpClient httpclient;

		@Override
		protected Void doInBackground(Float... params) {
			try {				
				float fee = params[0];
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", "UTF-8");
				HttpConnectionParams.setConnectionTimeout(parms, 60 * 1000);
				HttpConnectionParams.setSoTimeout(parms, 60 * 1000);
				httpclient = new DefaultHttpClient(parms);
				HttpPost httppost = new HttpPost("https://www.api-host.example/api/user/buildLogForUpgradeGroup");
				httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
		   		JSONObject json = new JSONObject();	
		   		// The trade number and price-mode id come from mOrderInfo, which the page-2 Next
		   		// listener set just before starting this task.
		   		json.put("pricemodeid", mOrderInfo.getGroupPayModeId());
		   		json.put("outtradeno", mOrderInfo.getTradeNo());
		   		json.put("groupid", mGroupInfo.getId());
		   		json.put("fee", fee);
				List<NameValuePair> paramList = new ArrayList<NameValuePair>();				
				paramList.add(new BasicNameValuePair("buildLogForUpgradeGroup", json.toString()));				
				httppost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));
				HttpResponse response = httpclient.execute(httppost);
				if (response.getStatusLine().getStatusCode() == 200) {
					String strResult = EntityUtils.toString(response.getEntity());
					strResult = strResult.trim();
					Log.d("GroupUpgradeActivity", strResult);
					int nResult = (new JSONObject(strResult)).getInt("err");
					if (nResult == 0) {
						Message msg = new Message();
						msg.what = WHAT_COMMIT_ORDER_SUCCESS;
						handler.sendMessage(msg);
					} else {
						Message msg = new Message();
						msg.getData().putInt("err", nResult);
						msg.what = WHAT_COMMIT_ORDER_FAILED;
						handler.sendMessage(msg);
					}
				} else {
					Message msg = new Message();
					msg.getData().putInt("err", 101);
					msg.what = WHAT_COMMIT_ORDER_FAILED;
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(WHAT_COMMIT_ORDER_FAILED);
			} finally {
				if (httpclient != null)
					httpclient.getConnectionManager().shutdown();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
		}
	}
	
	/**
	 * Confirms the paid order with the server and, on err 0, copies the returned group state into
	 * mGroupInfo before sending the success message.
	 */
	class CommitPayResultAsynTask extends AsyncTask<OrderInfo, Void, Void> {
		private DefaultHttpClient httpclient;

		@Override
		protected Void doInBackground(OrderInfo... params) {
						
			OrderInfo orderInfo = params[0];			
			try {		        
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", "UTF-8");
				HttpConnectionParams.setConnectionTimeout(parms, 60 * 1000);
				HttpConnectionParams.setSoTimeout(parms, 60 * 1000);
				httpclient = new DefaultHttpClient(parms);
				HttpPost httppost = new HttpPost("https://www.api-host.example/api/user/confirmPay");
				httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
		   		
		   		JSONObject json = new JSONObject();			   		
		   		// The trade number and amount come from the order returned by PayActivity, not
		   		// from the one built on page 2.
		   		json.put("outtradeno", orderInfo.getTradeNo());		   		
		   		json.put("fee", orderInfo.getAmount());	
		   		json.put("type", 0);
		   		
				List<NameValuePair> paramList = new ArrayList<NameValuePair>();				
				paramList.add(new BasicNameValuePair("confirmPay",json.toString()));				
				httppost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));							
				HttpResponse response = httpclient.execute(httppost);	
				int code = response.getStatusLine().getStatusCode();				
				if (code == 200) {			
					String strResult = EntityUtils.toString(response.getEntity());
					strResult = strResult.trim();	
					Log.d("GroupUpgradeActivity", strResult);					
					JSONObject jsonObj = new JSONObject(strResult);
					int nResult = jsonObj.getInt("err");
					if (nResult == 0) {
						
						// Fields are copied one by one; a missing key throws partway through,
						// leaving some fields already updated while the failure message is sent.
						mGroupInfo.setCreateDate(jsonObj.getLong("createDate"));
						mGroupInfo.setExpireDate(jsonObj.getLong("expireDate"));
						mGroupInfo.setGroupHead(jsonObj.getString("head"));
						mGroupInfo.setGroupName(jsonObj.getString("title"));
						mGroupInfo.setGroupModeId(jsonObj.getLong("groupModeId"));
						mGroupInfo.setGroupType(jsonObj.getInt("lvl"));
						mGroupInfo.setId(jsonObj.getLong("groupId"));
						// Any non-zero isClose counts as closed.
						boolean isClosed = jsonObj.getInt("isClose") == 0?false:true;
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
						msg.getData().putInt("err", nResult);
						msg.what = WHAT_COMMIT_PAY_RESULT_FAILED;
						handler.sendMessage(msg);
					}
				} else {
					Message msg = new Message();
					msg.getData().putInt("err", 101);
					msg.what = WHAT_COMMIT_PAY_RESULT_FAILED;
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(WHAT_COMMIT_PAY_RESULT_FAILED);
			} finally {
				if (httpclient != null)
					httpclient.getConnectionManager().shutdown();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			
		}
	}
		
	/**
	 * Builds a trade number from the month, day and time as ten digits followed by the decimal
	 * form of a random int, which may begin with a minus sign, then cut to its first 15
	 * characters.
	 */
	private String getOutTradeNo() {
	    SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss"); 
	    Date dateTime = new Date();
	    String key = format.format(dateTime);

	    Random r = new Random();
	    key = key + r.nextInt();
	    // With ten date digits, 15 characters leave five for the random part; a random value of
	    // 123456789 gives the suffix 12345.
	    key = key.substring(0, 15);
	    return key;
	}
}
