/*
 * Walks the user through creating a group on four screens that are inflated up front and swapped
 * with setContentView: name entry, group type choice, pay mode choice with prices, and a result
 * page. Group types are cached in a list held by BaseApplication, and pay modes for the chosen
 * type go into payModeList. Both fetches run as AsyncTasks, as do the order, payment confirmation
 * and free group requests. Each task POSTs a JSON string as one form field with the session cookie
 * and reports back through the shared handler using the WHAT_ codes. A free type (lvl 0) goes
 * straight to a create request. A paid type first registers an order, then launches PayActivity
 * and confirms the returned payment in onActivityResult, and both success paths end on the result
 * screen.
 */
package com.qualazo.iteacherphone;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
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
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen state lives in fields shared by the UI thread and the background tasks: selections and
 * the order are written on the UI thread before a task starts, while the tasks write the parsed
 * lists.
 */
public class CreateGroupActivity extends Activity {
	/**
	 * Message codes posted by the background tasks and dispatched in handler; each task owns one
	 * pair, with odd values for success and even values for failure.
	 */
	private static final int WHAT_GET_TYPES_COMPLETED = 1;
	private static final int WHAT_GET_TYPES_FAILED = 2;
	private static final int WHAT_GET_PAYMODES_COMPLETED = 3;
	private static final int WHAT_GET_PAYMODES_FAILED = 4;
	private static final int WHAT_COMMIT_ORDER_SUCCESS = 5;
	private static final int WHAT_COMMIT_ORDER_FAILED = 6;
	private static final int WHAT_COMMIT_PAY_RESULT_SUCCESS = 7;
	private static final int WHAT_COMMIT_PAY_RESULT_FAILED = 8;
	private static final int WHAT_CREATE_FREE_GROUP_SUCCESS = 9;
	private static final int WHAT_CREATE_FREE_GROUP_FAILED = 10;
	private BaseApplication myApp;
	private GetGroupTypesAsynTask getGroupTypesAsynTask;
	private GetGroupPayModesAsynTask getGroupPayModesAsynTask;
	/**
	 * The four screens are inflated once and reused, so typed text and checked radios survive
	 * moving back and forth between them.
	 */
	private View layout1, layout2, layout3, layout4;
	private TextView tvGroupTypeName, tvMaxMemberCount, tvMaxVideoCount;
	private TextView tvPayModeName, tvOriginPrice, tvCurrentPrice,
			tvOffPercent;
	private TextView tvTitle, tvGroupName, tvAmount, tvResult, tvTradeNo,
			tvSubject;
	private RadioGroup radioGroupType, radioGroupPayMode;
	private String mGroupName;
	private ImageView ivFace;
	/**
	 * Set from the first type radio in find2 and then by the type radio listener; the pay mode
	 * fetch and the free or paid branch on screen 3 both read it.
	 */
	private GroupType selectedGroupType;
	private GroupPayMode selectedPayMode;
	/**
	 * Stays null on the free path, which is how find4 knows to blank the order fields; on the paid
	 * path it is built before the order request and later replaced by the OrderInfo that
	 * PayActivity returns.
	 */
	private OrderInfo mOrderInfo;
	/**
	 * Each flag guards the one-time widget lookup and listener wiring for its screen, so later
	 * entries only refresh content.
	 */
	boolean view2Loaded = false;
	boolean view3Loaded = false;
	boolean view4Loaded = false;
	/**
	 * Filled by parsePayModes on a worker thread and read on the UI thread by find3 and the pay
	 * mode listener; radio ids on screen 3 equal indices in this list.
	 */
	private List<GroupPayMode> payModeList = new ArrayList<GroupPayMode>();
	/**
	 * Becomes true only once at least one pay mode has been parsed, and is reset whenever another
	 * type is picked; screen 2's Next button waits on it.
	 */
	private boolean payModeDataLoaded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This first content view is replaced by setView1 below with the separately inflated
		// layout1, whose views are the ones that get the listeners.
		setContentView(R.layout.activity_create_group);
		myApp = (BaseApplication) this.getApplication();

		ActionBar actionBar = this.getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		setTitle("新建群");

		// Inflated with a null parent so each can later be handed to setContentView on its own.
		LayoutInflater inflater = LayoutInflater.from(this);
		layout1 = inflater.inflate(R.layout.activity_create_group, null);
		layout2 = inflater.inflate(R.layout.activity_create_group2, null);
		layout3 = inflater.inflate(R.layout.activity_create_group3, null);
		layout4 = inflater.inflate(R.layout.activity_create_group4, null);

		setView1();

		final EditText etGroupName = (EditText) layout1
				.findViewById(R.id.etGroupName);
		Button btnNext = (Button) layout1.findViewById(R.id.btnNext);

		// Pressing Done hides the keyboard and then applies the same checks as the Next button:
		// group types must already be loaded and the name must not be empty.
		etGroupName.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				switch (actionId) {

		        case EditorInfo.IME_ACTION_DONE:
		        	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		    	    if (imm != null) {
		    	        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		    	    }	
					if (BaseApplication.getGroupTypeList().size() == 0) {
							Toast.makeText(CreateGroupActivity.this,
									"产品信息未下载，请稍候...", Toast.LENGTH_LONG).show();
					} else {
						String str = etGroupName.getText().toString();
						if (!str.isEmpty()) {
							mGroupName = str;
							setView2();
						} else {
							Toast.makeText(CreateGroupActivity.this, "群名不能为空",
									Toast.LENGTH_LONG).show();
						}
					}
		        default:
		            break;	
				}
				// Returns true for every action id, so the editor's own handling of the action is
				// consumed.
				return true;
			}
			
		});
		btnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Moving on needs the type list because find2 builds its radios from it and
				// preselects its first entry.
				if (BaseApplication.getGroupTypeList().size() == 0) {
					Toast.makeText(CreateGroupActivity.this, "产品信息未下载，请稍候...",
							Toast.LENGTH_LONG).show();
				} else {
					String str = etGroupName.getText().toString();
					if (!str.isEmpty()) {
						mGroupName = str;
						setView2();
					} else {
						Toast.makeText(CreateGroupActivity.this, "群名不能为空",
								Toast.LENGTH_LONG).show();
					}
				}
			}
		});

		// Types are cached in BaseApplication, so a later visit to this screen skips the request
		// when the list is already filled.
		if (BaseApplication.getGroupTypeList().size() == 0) {
			// 如果没有套餐数据，就异步加载
			getGroupTypesAsynTask = new GetGroupTypesAsynTask();
			getGroupTypesAsynTask.execute();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar up arrow closes the whole wizard instead of stepping back one screen.
		case android.R.id.home: {
			this.finish();
			break;
		}
		}
		return super.onOptionsItemSelected(item);
	}

	private void setView1() {
		setContentView(layout1);
	}

	/**
	 * Every entry to screen 2, including returning from screen 3, runs find2 and so starts a new
	 * pay mode fetch for the selected type.
	 */
	private void setView2() {
		setContentView(layout2);
		find2();
	}

	/**
	 * Screen 3 is refreshed on each entry because payModeList may have changed since the last
	 * visit.
	 */
	private void setView3() {
		setContentView(layout3);
		find3();
	}

	/**
	 * Result is the text placed in tvResult; isSuccess chooses the face image and title.
	 */
	private void setView4(boolean isSuccess, String Result) {
		setContentView(layout4);
		find4(isSuccess, Result);
	}

	/**
	 * On first entry builds the type radios from the cached list and shows the first type's
	 * limits; on every entry it starts a pay mode fetch for selectedGroupType.
	 */
	private void find2() {
		if (!view2Loaded) {
			Button btnPrev = (Button) layout2.findViewById(R.id.btnPrev);
			Button btnNext = (Button) layout2.findViewById(R.id.btnNext);
			tvGroupTypeName = (TextView) layout2
					.findViewById(R.id.tvGroupTypeName);
			tvMaxMemberCount = (TextView) layout2
					.findViewById(R.id.tvMaxMemberCount);
			tvMaxVideoCount = (TextView) layout2
					.findViewById(R.id.tvMaxVideoCount);

			radioGroupType = (RadioGroup) layout2.findViewById(R.id.radioGroup);
			// Radio ids are set to list indices so the change listener can index the type list
			// with getCheckedRadioButtonId; index 0 is preselected and copied into
			// selectedGroupType.
			for (int i = 0; i < BaseApplication.getGroupTypeList().size(); i++) {
				GroupType groupType = BaseApplication.getGroupTypeList().get(i);
				RadioButton radio = new RadioButton(this);
				radio.setTextColor(Color.BLACK);
				radio.setText(groupType.getTypeName());
				radio.setId(i);
				if (i == 0) {
					radio.setChecked(true);
					selectedGroupType = groupType;
				}
				radioGroupType.addView(radio);
			}

			// Relies on a non-empty type list, which the checks on screen 1 ensure before this
			// screen is shown.
			tvGroupTypeName.setText(selectedGroupType.getTypeName());
			tvMaxMemberCount.setText(String.valueOf(selectedGroupType
					.getMaxMemberCount()));
			if (selectedGroupType.getMaxVideoCount() == 0) {
				// 如果课程数等于0，说明该版本不限课程数
				tvMaxVideoCount.setText("不限");
			} else {
				tvMaxVideoCount.setText(String.valueOf(selectedGroupType
						.getMaxVideoCount()));
			}

			btnPrev.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setView1();
				}
			});
			// The listener is attached after index 0 is checked, so only user choices trigger it;
			// each choice clears payModeDataLoaded and starts a new fetch before the labels are
			// refreshed.
			radioGroupType
					.setOnCheckedChangeListener(new OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(RadioGroup group,
								int checkedId) {
							selectedGroupType = BaseApplication
									.getGroupTypeList().get(
											group.getCheckedRadioButtonId());
							payModeDataLoaded = false;
							getGroupPayModesAsynTask = new GetGroupPayModesAsynTask();
							getGroupPayModesAsynTask.execute();
							tvGroupTypeName.setText(selectedGroupType
									.getTypeName());
							tvMaxMemberCount.setText(String
									.valueOf(selectedGroupType
											.getMaxMemberCount()));
							if (selectedGroupType.getMaxVideoCount() == 0) {
								// 如果课程数等于0，说明该版本不限课程数
								tvMaxVideoCount.setText("不限");
							} else {
								tvMaxVideoCount
										.setText(String
												.valueOf(selectedGroupType
														.getMaxVideoCount()));
							}
						}

					});
			btnNext.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Screen 3 is held back until the fetch for the current type has parsed at
					// least one pay mode, because find3 preselects the first one and reads its
					// prices.
					if (!payModeDataLoaded) {
						Toast.makeText(CreateGroupActivity.this, "产品信息未下载,请稍候",
								Toast.LENGTH_LONG).show();
					} else {
						setView3();

					}
				}
			});
			view2Loaded = true;
		}

		// 再去获取该群类型下的付款方式信息
		getGroupPayModesAsynTask = new GetGroupPayModesAsynTask();
		getGroupPayModesAsynTask.execute();
	}

	/**
	 * Wires screen 3 once, then on every entry rebuilds the pay mode radios from payModeList,
	 * preselects the first and shows its prices.
	 */
	private void find3() {
		if (!view3Loaded) {
			Button btnPrev = (Button) layout3.findViewById(R.id.btnPrev);
			Button btnNext = (Button) layout3.findViewById(R.id.btnNext);
			tvPayModeName = (TextView) layout3.findViewById(R.id.tvPayModeName);
			tvOriginPrice = (TextView) layout3.findViewById(R.id.tvOriginPrice);
			tvCurrentPrice = (TextView) layout3
					.findViewById(R.id.tvCurrentPrice);
			tvOffPercent = (TextView) layout3.findViewById(R.id.tvOffPercent);

			radioGroupPayMode = (RadioGroup) layout3
					.findViewById(R.id.radioGroup);

			radioGroupPayMode
					.setOnCheckedChangeListener(new OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(RadioGroup group,
								int checkedId) {
							// The radio id is the index into payModeList set when the radios were
							// built below.
							selectedPayMode = payModeList.get(group
									.getCheckedRadioButtonId());
							// Free types show zero prices and a zero discount; paid types show the
							// type and mode names, both prices and the discount fraction.
							float result = 0.0f;
							if (selectedGroupType.getLvl() == 0) {
								// 免费群
								tvPayModeName.setText(selectedPayMode
										.getPayModeName());
								tvOriginPrice.setText("0.00");
								tvCurrentPrice.setText("0.00");
								result = 0.0f;
							} else {
								tvPayModeName.setText(selectedGroupType
										.getTypeName()
										+ ", "
										+ selectedPayMode.getPayModeName());
								tvOriginPrice.setText(FormatUtils
										.moneyFormat(selectedPayMode
												.getOriginalPrice()));
								tvCurrentPrice.setText(FormatUtils
										.moneyFormat(selectedPayMode
												.getCurrentPrice()));
								result = 0.0f;
								// The discount is (original − current) / original and is left at 0
								// when the original price is 0, so nothing is divided by zero;
								// with original 100 and current 80 it is (100 − 80) / 100 = 0.2,
								// which percentFormat turns into display text.
								if (selectedPayMode.getOriginalPrice() != 0.0f)
									result = (selectedPayMode
											.getOriginalPrice() - selectedPayMode
											.getCurrentPrice())
											/ selectedPayMode.getOriginalPrice();

							}
							tvOffPercent.setText(FormatUtils
									.percentFormat(result));
						}
					});
			btnPrev.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setView2();
				}
			});
			btnNext.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// Free types create the group at once; paid types first build an OrderInfo
					// from the selected pay mode and register it with the server, whose success
					// opens PayActivity.
					if (selectedGroupType.getLvl() == 0) {
						// 免费群
						CreateFreeGroupAsynTask createFreeGroupAsynTask = new CreateFreeGroupAsynTask();
						createFreeGroupAsynTask.execute();
					} else {
						// 收费群
						String subject = "快讲群开通服务费";
						subject += selectedGroupType.getTypeName();
						subject += " " + selectedPayMode.getPayModeName();

						String detail = subject;
						// The order is charged the current, discounted price, not the original
						// one.
						float amount = selectedPayMode.getCurrentPrice();

						mOrderInfo = new OrderInfo();
						mOrderInfo.setAmount(amount);
						mOrderInfo.setSubject(subject);
						mOrderInfo.setDetail(detail);
						mOrderInfo.setTimestamp(System.currentTimeMillis());
						// The trade number is made locally and sent to the server with the order,
						// then shown on the result screen.
						mOrderInfo.setTradeNo(getOutTradeNo());
						mOrderInfo.setGroupPayModeId(selectedPayMode
								.getGroupPayModeId());

						CommitOrderAsynTask commitOrderAsynTask = new CommitOrderAsynTask();
						commitOrderAsynTask.execute();
					}
				}
			});
			view3Loaded = true;
		}
		// The old radios are removed first because another type may have been chosen on screen 2,
		// and radios from the previous list would carry ids that no longer match payModeList.
		radioGroupPayMode.removeAllViews();
		for (int i = 0; i < payModeList.size(); i++) {
			GroupPayMode payMode = payModeList.get(i);
			RadioButton radio = new RadioButton(this);
			radio.setTextColor(Color.BLACK);
			radio.setText(payMode.getPayModeName());
			radio.setId(i);
			if (i == 0) {
				radio.setChecked(true);
				selectedPayMode = payMode;
			}
			radioGroupPayMode.addView(radio);
		}

		float result = 0.0f;
		// Same price display as the listener above, applied here to the preselected first pay
		// mode.
		if (selectedGroupType.getLvl() == 0) {
			// 免费群
			tvPayModeName.setText(selectedPayMode.getPayModeName());
			tvOriginPrice.setText("0.00");
			tvCurrentPrice.setText("0.00");
			result = 0.0f;
		} else {
			tvPayModeName.setText(selectedGroupType.getTypeName() + ", "
					+ selectedPayMode.getPayModeName());
			tvOriginPrice.setText(FormatUtils.moneyFormat(selectedPayMode
					.getOriginalPrice()));
			tvCurrentPrice.setText(FormatUtils.moneyFormat(selectedPayMode
					.getCurrentPrice()));
			result = 0.0f;
			if (selectedPayMode.getOriginalPrice() != 0.0f)
				result = (selectedPayMode.getOriginalPrice() - selectedPayMode
						.getCurrentPrice()) / selectedPayMode.getOriginalPrice();
		}
		tvOffPercent.setText(FormatUtils.percentFormat(result));
	}

	@SuppressWarnings("deprecation")
	private void find4(boolean isSuccess, String Result) {
		if (!view4Loaded) {
			ivFace = (ImageView) layout4.findViewById(R.id.ivFace);
			tvTitle = (TextView) layout4.findViewById(R.id.tvTitle);
			tvGroupName = (TextView) layout4.findViewById(R.id.tvGroupName);
			tvTradeNo = (TextView) layout4.findViewById(R.id.tvTradeNo);
			tvSubject = (TextView) layout4.findViewById(R.id.tvSubject);
			tvAmount = (TextView) layout4.findViewById(R.id.tvAmount);
			tvResult = (TextView) layout4.findViewById(R.id.tvResult);
			Button btnNext = (Button) layout4.findViewById(R.id.btnNext);
			btnNext.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CreateGroupActivity.this.finish();
				}
			});
			view4Loaded = true;
		}
		if (isSuccess) {
			ivFace.setImageResource(R.drawable.smile_face);
			tvTitle.setText("恭喜您成功创建了一个群组！详细信息如下");
		} else {
			ivFace.setImageResource(R.drawable.cry_face);
			tvTitle.setText("很抱歉，您的操作未能成功，详细信息如下");
		}
		tvGroupName.setText(mGroupName);
		// mOrderInfo is null on the free path, so the trade number, subject and amount are cleared
		// there.
		if (mOrderInfo != null) {
			tvTradeNo.setText(mOrderInfo.getTradeNo());
			tvSubject.setText(mOrderInfo.getSubject());
			tvAmount.setText(FormatUtils.moneyFormat(mOrderInfo.getAmount()));
		} else {
			tvTradeNo.setText("");
			tvSubject.setText("");
			tvAmount.setText("");
		}
		tvResult.setText(Result);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == 1000) {
			// 支付界面返回支付结果
			OrderInfo orderInfo = (OrderInfo) intent.getExtras().getParcelable(
					"orderInfo");
			mOrderInfo = orderInfo;
			CommitPayResultAsynTask commitPayResultAsynTask = new CommitPayResultAsynTask();
			commitPayResultAsynTask.execute(orderInfo);
		} else if (resultCode == 0) {
			// 用户取消支付
			setView4(false, "用户取消支付");
		} else {
			// 其他结果，显示支付界面返回的信息
			String result = intent.getExtras().getString("result");
			setView4(false, result);
		}
	}

	/**
	 * Registers the order with the server before payment, sending the pay mode id, the local trade
	 * number and the group name; it reads mOrderInfo and mGroupName, so both must be set before
	 * execute.
	 */
	class CommitOrderAsynTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Results are reported through handler from doInBackground, so nothing is left to do here;
		 * the same holds for every task in this class.
		 */
		@Override
		protected void onPostExecute(Void result) {
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", HTTP.UTF_8);
				// Connection and read timeouts are both 60 seconds, given in milliseconds as 60 *
				// 1000.
				HttpConnectionParams.setConnectionTimeout(parms, 60 * 1000);
				HttpConnectionParams.setSoTimeout(parms, 60 * 1000);

				DefaultHttpClient httpclient = new DefaultHttpClient(parms);
				HttpPost httppost = new HttpPost(
						"https://www.classgroup.example/api/user/buildLogForBuyGroup");
				// Each request is tied to the user's login by sending the application's session id
				// as a JSESSIONID cookie.
				httppost.setHeader("Cookie", "JSESSIONID="
						+ myApp.getSessionId());

				JSONObject json = new JSONObject();
				json.put("pricemodeid", mOrderInfo.getGroupPayModeId());
				json.put("outtradeno", mOrderInfo.getTradeNo());
				json.put("title", mGroupName);

				// 传送POST请求
				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				// The whole JSON request travels as one URL-encoded form field whose name matches
				// the endpoint.
				paramList.add(new BasicNameValuePair("buildLogForBuyGroup",
						json.toString()));
				httppost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));

				HttpResponse response = httpclient.execute(httppost);
				if (response.getStatusLine().getStatusCode() == 200) {
					String strResult = EntityUtils.toString(
							response.getEntity()).trim();

					JSONObject jsonObj = new JSONObject(strResult);
					// err 0 means success; any other value is passed on in the message data under
					// err.
					int nResult = jsonObj.getInt("err");
					if (nResult == 0) {
						// 成功,通知主线程进入支付界面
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
					// 101 marks a non-200 HTTP status, kept apart from the server's own err codes
					// in the same way by every task.
					msg.getData().putInt("err", 101);
					msg.what = WHAT_COMMIT_ORDER_FAILED;
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Exceptions send an empty message, so a handler reading err from it gets the
				// Bundle default of 0.
				handler.sendEmptyMessage(WHAT_COMMIT_ORDER_FAILED);
			}
			return null;
		}
	}

	/**
	 * Confirms a finished payment using the trade number and fee from PayActivity's OrderInfo with
	 * type 0; on success the reply describes the created group and is turned into a GroupInfo for
	 * the handler.
	 */
	class CommitPayResultAsynTask extends AsyncTask<OrderInfo, Void, Void> {
		@Override
		protected void onPostExecute(Void result) {
		}

		@Override
		protected Void doInBackground(OrderInfo... params) {
			// Takes the first OrderInfo given to execute; onActivityResult passes exactly one.
			OrderInfo orderInfo = params[0];
			try {
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", HTTP.UTF_8);
				HttpConnectionParams.setConnectionTimeout(parms, 60 * 1000);
				HttpConnectionParams.setSoTimeout(parms, 60 * 1000);

				DefaultHttpClient httpclient = new DefaultHttpClient(parms);
				HttpPost httppost = new HttpPost(
						"https://www.classgroup.example/api/user/confirmPay");
				httppost.setHeader("Cookie", "JSESSIONID="
						+ myApp.getSessionId());

				JSONObject json = new JSONObject();
				json.put("outtradeno", orderInfo.getTradeNo());
				json.put("fee", orderInfo.getAmount());
				json.put("type", 0);

				// 传送POST请求
				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				paramList.add(new BasicNameValuePair("confirmPay", json
						.toString()));
				httppost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));

				HttpResponse response = httpclient.execute(httppost);

				int code = response.getStatusLine().getStatusCode();
				if (code == 200) {
					String strResult = EntityUtils.toString(
							response.getEntity()).trim();
					Log.d("CreateGroupActivity", strResult);
					JSONObject jsonObj = new JSONObject(strResult);
					int nResult = jsonObj.getInt("err");
					if (nResult == 0) {
						// 支付成功,
						GroupInfo groupInfo = new GroupInfo();
						// Each key below is read with a JSONObject getter that throws when the key
						// is missing, which lands in the catch and reports failure even after err
						// was 0.
						groupInfo.setCreateDate(jsonObj.getLong("createDate"));
						groupInfo.setExpireDate(jsonObj.getLong("expireDate"));
						groupInfo.setGroupHead(jsonObj.getString("head"));
						groupInfo.setGroupName(jsonObj.getString("title"));
						groupInfo
								.setGroupModeId(jsonObj.getLong("groupModeId"));
						groupInfo.setGroupType(jsonObj.getInt("lvl"));
						groupInfo.setId(jsonObj.getLong("groupId"));
						// isClose 0 maps to open and any other value to closed.
						groupInfo.setIsClosed(jsonObj.getInt("isClose") == 0 ? false
								: true);
						groupInfo.setManagerHead(jsonObj
								.getString("managerHead"));
						groupInfo.setManagerId(jsonObj.getLong("manager"));
						groupInfo.setManagerNickname(jsonObj
								.getString("managerNickname"));
						groupInfo.setOwnerHead(jsonObj.getString("ownerHead"));
						groupInfo.setOwnerId(jsonObj.getLong("owner"));
						groupInfo.setOwnerNickname(jsonObj
								.getString("ownerNickname"));
						groupInfo.setMaxMemberCount(jsonObj
								.getInt("maxUserNum"));
						groupInfo
								.setMaxVideoCount(jsonObj.getInt("maxVideoNum"));
						groupInfo.setMemberCount(jsonObj.getInt("userNum"));
						groupInfo.setVideoCount(jsonObj.getInt("videoNum"));

						Message msg = new Message();
						msg.getData().putParcelable("groupInfo", groupInfo);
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
			}
			return null;
		}
	}

	/**
	 * Creates a free group straight from the selected pay mode id and the group name, with no
	 * order or payment step; the success reply carries the same group fields as the payment
	 * confirmation.
	 */
	class CreateFreeGroupAsynTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPostExecute(Void result) {
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", HTTP.UTF_8);
				HttpConnectionParams.setConnectionTimeout(parms, 60 * 1000);
				HttpConnectionParams.setSoTimeout(parms, 60 * 1000);

				DefaultHttpClient httpclient = new DefaultHttpClient(parms);
				HttpPost httppost = new HttpPost(
						"https://www.classgroup.example/api/user/createFreeGroup");
				httppost.setHeader("Cookie", "JSESSIONID="
						+ myApp.getSessionId());

				JSONObject json = new JSONObject();
				// selectedPayMode was set by find3 when screen 3 was shown.
				json.put("pricemodeid", selectedPayMode.getGroupPayModeId());
				json.put("title", mGroupName);

				// 传送POST请求
				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				paramList.add(new BasicNameValuePair("createFreeGroup", json
						.toString()));
				httppost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));

				HttpResponse response = httpclient.execute(httppost);

				int code = response.getStatusLine().getStatusCode();
				if (code == 200) {
					String strResult = EntityUtils.toString(
							response.getEntity()).trim();

					JSONObject jsonObj = new JSONObject(strResult);
					int nResult = jsonObj.getInt("err");
					if (nResult == 0) {
						// 创建群成功,
						Message msg = new Message();
						GroupInfo groupInfo = new GroupInfo();
						groupInfo.setCreateDate(jsonObj.getLong("createDate"));
						groupInfo.setExpireDate(jsonObj.getLong("expireDate"));
						groupInfo.setGroupHead(jsonObj.getString("head"));
						groupInfo.setGroupName(jsonObj.getString("title"));
						groupInfo
								.setGroupModeId(jsonObj.getLong("groupModeId"));
						groupInfo.setGroupType(jsonObj.getInt("lvl"));
						groupInfo.setId(jsonObj.getLong("groupId"));
						groupInfo.setIsClosed(jsonObj.getInt("isClose") == 0 ? false
								: true);
						groupInfo.setManagerHead(jsonObj
								.getString("managerHead"));
						groupInfo.setManagerId(jsonObj.getLong("manager"));
						groupInfo.setManagerNickname(jsonObj
								.getString("managerNickname"));
						groupInfo.setOwnerHead(jsonObj.getString("ownerHead"));
						groupInfo.setOwnerId(jsonObj.getLong("owner"));
						groupInfo.setOwnerNickname(jsonObj
								.getString("ownerNickname"));
						groupInfo.setMaxMemberCount(jsonObj
								.getInt("maxUserNum"));
						groupInfo
								.setMaxVideoCount(jsonObj.getInt("maxVideoNum"));
						groupInfo.setMemberCount(jsonObj.getInt("userNum"));
						groupInfo.setVideoCount(jsonObj.getInt("videoNum"));
						msg.getData().putParcelable("groupInfo", groupInfo);
						msg.what = WHAT_CREATE_FREE_GROUP_SUCCESS;
						handler.sendMessage(msg);
					} else {
						Message msg = new Message();
						msg.getData().putInt("err", nResult);
						msg.what = WHAT_CREATE_FREE_GROUP_FAILED;
						handler.sendMessage(msg);
					}
				} else {
					Message msg = new Message();
					msg.getData().putInt("err", 101);
					msg.what = WHAT_CREATE_FREE_GROUP_FAILED;
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(WHAT_CREATE_FREE_GROUP_FAILED);
			}
			return null;
		}
	}

	/**
	 * Created as a field while the activity is constructed on the main thread, so handleMessage
	 * runs there and may change views and start activities for the background tasks.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			// 更新主界面
			if (msg.what == WHAT_GET_TYPES_COMPLETED) {
				Toast toast = Toast.makeText(CreateGroupActivity.this,
						"获得产品信息成功!", Toast.LENGTH_SHORT);
				toast.show();
			} else if (msg.what == WHAT_GET_TYPES_FAILED) {
				Toast toast = Toast.makeText(CreateGroupActivity.this,
						"获得产品信息失败!", Toast.LENGTH_SHORT);
				toast.show();
			} else if (msg.what == WHAT_GET_PAYMODES_COMPLETED) {
				Toast toast = Toast.makeText(CreateGroupActivity.this,
						"获得产品信息成功!", Toast.LENGTH_SHORT);
				toast.show();
			} else if (msg.what == WHAT_GET_PAYMODES_FAILED) {
				Toast toast = Toast.makeText(CreateGroupActivity.this,
						"获得产品信息失败!", Toast.LENGTH_SHORT);
				toast.show();
			} else if (msg.what == WHAT_COMMIT_ORDER_SUCCESS) {
				// 启动支付界面
				Intent i = new Intent(CreateGroupActivity.this,
						PayActivity.class);
				Bundle bundle = new Bundle();
				bundle.putParcelable("orderInfo", mOrderInfo);
				i.putExtras(bundle);
				startActivityForResult(i, 101);
			} else if (msg.what == WHAT_COMMIT_ORDER_FAILED) {
				setView4(false, "提交订单失败!");
			} else if (msg.what == WHAT_CREATE_FREE_GROUP_SUCCESS) {
				// Both creation paths announce the new group through EventManager before showing
				// the success screen.
				Bundle data = msg.getData();
				GroupInfo groupInfo = data.getParcelable("groupInfo");
				// 通知群已创建
				EventManager.getManager(CreateGroupActivity.this)
						.groupCreated(groupInfo);
				setView4(true, "创建成功");
			} else if (msg.what == WHAT_CREATE_FREE_GROUP_FAILED) {
				Bundle data = msg.getData();
				// Server err 2 on the free path gets the message that a user may create only one
				// free group; every other failure, including exceptions that carry no err, gets
				// the general text.
				if (data.getInt("err") == 2) {
					setView4(false, "一个用户只能创建一个免费群!");
				} else {
					setView4(false, "创建免费群失败!");
				}
			} else if (msg.what == WHAT_COMMIT_PAY_RESULT_SUCCESS) {
				Bundle data = msg.getData();
				GroupInfo groupInfo = data.getParcelable("groupInfo");
				// 通知群已创建
				EventManager.getManager(CreateGroupActivity.this)
						.groupCreated(groupInfo);
				setView4(true, "创建成功");
			} else if (msg.what == WHAT_COMMIT_PAY_RESULT_FAILED) {
				setView4(false, "群创建失败!");
			}
		}
	};

	/**
	 * Replaces the shared type list with the groupmodes array on the worker thread; head is
	 * optional and the other keys are required, and a parse error stops the loop with the entries
	 * added so far kept.
	 */
	private void parseGroupTypes(String data) {
		try {
			JSONObject json = new JSONObject(data);
			JSONArray typeArray = json.getJSONArray("groupmodes");
			int length = typeArray.length();
			// The list is cleared only after groupmodes is found, so a reply without that array
			// leaves the old types in place.
			BaseApplication.getGroupTypeList().clear();
			for (int i = 0; i < length; i++) {
				JSONObject obj = typeArray.getJSONObject(i);
				GroupType groupType = new GroupType();
				groupType.setGroupTypeId(obj.getInt("modeid"));
				groupType.setTypeName(obj.getString("title"));
				groupType.setLvl(obj.getInt("lvl"));
				groupType.setMaxMemberCount(obj.getInt("maxusernum"));
				groupType.setMaxVideoCount(obj.getInt("maxvideonum"));
				if (obj.has("head")) {
					groupType.setHead(obj.getString("head"));
				}
				BaseApplication.getGroupTypeList().add(groupType);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void parsePayModes(String data) {
		try {
			JSONObject json = new JSONObject(data);
			// Here the list is cleared before pricemodes is read, so a reply without that array
			// leaves payModeList empty and payModeDataLoaded unchanged.
			payModeList.clear();
			JSONArray productArray = json.getJSONArray("pricemodes");
			int length = productArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject obj = productArray.getJSONObject(i);
				GroupPayMode payMode = new GroupPayMode();
				payMode.setGroupPayModeId(obj.getLong("pricemodeid"));
				// realfee is the price actually charged and fee the list price; both arrive as
				// doubles and are narrowed to float.
				payMode.setCurrentPrice((float) obj.getDouble("realfee"));
				payMode.setOriginalPrice((float) obj.getDouble("fee"));
				payMode.setPayModeName(obj.getString("title"));
				payModeList.add(payMode);
				payModeDataLoaded = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Joins the formatted month, day and time (10 digits) with the decimal text of a random int
	 * and keeps the first 15 characters; with time text 0305142209 and random 123456789 the key is
	 * 0305142209123456789, cut to 030514220912345, and a negative int adds its minus sign to the
	 * key.
	 */
	private String getOutTradeNo() {
		SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss");
		Date date = new Date();
		String key = format.format(date);

		java.util.Random r = new java.util.Random();
		key += r.nextInt();
		key = key.substring(0, 15);
		return key;
	}

	/**
	 * Fetches group types with getList type 8 and parses them into the shared list on the worker
	 * thread before posting the outcome.
	 */
	class GetGroupTypesAsynTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPostExecute(Void result) {
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", HTTP.UTF_8);
				HttpConnectionParams.setConnectionTimeout(parms, 60 * 1000);
				HttpConnectionParams.setSoTimeout(parms, 60 * 1000);

				DefaultHttpClient httpclient = new DefaultHttpClient(parms);
				HttpPost httppost = new HttpPost(
						"https://www.classgroup.example/api/user/getList");
				httppost.setHeader("Cookie", "JSESSIONID="
						+ myApp.getSessionId());
				JSONObject json = new JSONObject();
				json.put("type", 8);

				// 传送POST请求
				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				paramList.add(new BasicNameValuePair("getList", json.toString()));
				httppost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));

				HttpResponse response = httpclient.execute(httppost);
				if (response.getStatusLine().getStatusCode() == 200) {
					String strResult = EntityUtils.toString(
							response.getEntity()).trim();

					JSONObject jsonObj = new JSONObject(strResult);
					int nResult = jsonObj.getInt("err");
					if (nResult == 0) {
						// 成功,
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
				} else {
					Message msg = new Message();
					msg.getData().putInt("err", 101);
					msg.what = WHAT_GET_TYPES_FAILED;
					handler.sendMessage(msg);
				}

			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(WHAT_GET_TYPES_FAILED);
			}
			return null;
		}
	}

	/**
	 * Fetches the pay modes of selectedGroupType with getList type 9 and opt 0, parses them into
	 * payModeList on the worker thread, then posts the outcome.
	 */
	class GetGroupPayModesAsynTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPostExecute(Void result) {
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", HTTP.UTF_8);
				HttpConnectionParams.setConnectionTimeout(parms, 60 * 1000);
				HttpConnectionParams.setSoTimeout(parms, 60 * 1000);

				DefaultHttpClient httpclient = new DefaultHttpClient(parms);
				HttpPost httppost = new HttpPost(
						"https://www.classgroup.example/api/user/getList");
				httppost.setHeader("Cookie", "JSESSIONID="
						+ myApp.getSessionId());
				JSONObject json = new JSONObject();
				json.put("type", 9);
				// selectedGroupType is read when this line runs on the worker thread, not when
				// execute was called.
				json.put("groupmodeid", selectedGroupType.getGroupTypeId());
				json.put("opt", 0);

				// 传送POST请求
				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				paramList.add(new BasicNameValuePair("getList", json.toString()));
				httppost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));

				HttpResponse response = httpclient.execute(httppost);
				if (response.getStatusLine().getStatusCode() == 200) {
					String strResult = EntityUtils.toString(
							response.getEntity()).trim();

					JSONObject jsonObj = new JSONObject(strResult);
					int nResult = jsonObj.getInt("err");
					if (nResult == 0) {
						// 成功,
						parsePayModes(strResult);
						Message msg = new Message();
						msg.what = WHAT_GET_PAYMODES_COMPLETED;
						handler.sendMessage(msg);
					} else {
						Message msg = new Message();
						msg.getData().putInt("err", nResult);
						msg.what = WHAT_GET_PAYMODES_FAILED;
						handler.sendMessage(msg);
					}
				} else {
					Message msg = new Message();
					msg.getData().putInt("err", 101);
					msg.what = WHAT_GET_PAYMODES_FAILED;
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(WHAT_GET_PAYMODES_FAILED);
			}
			return null;
		}
	}
}
