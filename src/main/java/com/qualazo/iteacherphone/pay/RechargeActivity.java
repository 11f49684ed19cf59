/*
 * Lets the logged-in user buy points. It loads recharge products from the server and shows them as
 * radio buttons, then registers an order for the chosen product and passes that order to
 * AlipayActivity. When payment succeeds, it confirms the payment with the server and updates the
 * user's point balance. Three AsyncTasks do the network work on background threads and report back
 * only by posting message codes to the shared handler, which changes the views. The tasks share
 * state through productList, selectedProduct and mOrderInfo, so the steps must run in order: load
 * products, pick one, commit the order, pay, then confirm. One container swaps between two
 * inflated layouts: the product picker and a result page.
 */
package com.qualazo.iteacherphone.pay;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.manager.SystemEventManager;
import com.qualazo.iteacherphone.model.bean.OrderInfo;
import com.qualazo.iteacherphone.model.bean.RechargeProductInfo;
import com.qualazo.iteacherphone.utils.FormatUtils;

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
import org.json.JSONObject;

/**
 * 充值功能.
 * 
 */
public class RechargeActivity extends AppCompatActivity {
    /**
     * Application object that supplies the username shown on both pages, the user info whose
     * points are updated, and the session id sent as a JSESSIONID cookie with every request.
     */
    private BaseApplication myApp;
    private Toolbar toolbar;
    /**
     * Container whose single child is either layout1 (product picker) or layout2 (result page);
     * both layouts are inflated once in onCreate and swapped by setView1/setView2.
     */
    private ViewGroup mViewGroup;
    private View layout1;
    private View layout2;

    /**
     * Picker views: the account label, the group filled with one radio button per product, and the
     * price of the selected product.
     */
    private TextView mTvRechargeAccount;
    private RadioGroup mRadioGroup;
    private TextView mTvCurrentPrice;

    /**
     * Result-page views, looked up from layout2 by find2 the first time the result page is shown.
     */
    private ImageView ivFace;
    private TextView tvTitle;
    private TextView tvAccount;
    private TextView tvTradeNo;
    private TextView tvDetail;
    private TextView tvAmount;
    private TextView tvResult;

    /**
     * The order being paid. clickNext creates it, and onActivityResult replaces it with the order
     * returned by the payment screen. CommitOrderAsynTask and find2 read it; while it is null the
     * result page leaves the trade number, detail and amount blank.
     */
    private OrderInfo mOrderInfo;


    /**
     * Message codes that the background tasks post to handler, one success and one failure code
     * per task; handler branches on them, so the six values must stay distinct.
     */
    private static final int WHAT_COMMIT_PAY_RESULT_SUCCESS = 1;
    private static final int WHAT_COMMIT_PAY_RESULT_FAILED = 2;

    private static final int WHAT_GET_PRODUCTS_COMPLETED = 3;
    private static final int WHAT_GET_PRODUCTS_FAILED = 4;

    private static final int WHAT_COMMIT_ORDER_SUCCESS = 5;
    private static final int WHAT_COMMIT_ORDER_FAILED = 6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myApp = (BaseApplication) this.getApplication();
        setContentView(R.layout.activity_recharge);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("充值");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);  // 默认有返回功能，加上该行后，app icon的左边加上一个返回的图标
        getSupportActionBar().setDisplayShowHomeEnabled(false);  // 默认有在icon左边显示一个应用图标，加上该行去掉这个图标

        mViewGroup = findViewById(R.id.viewGroup);
        LayoutInflater inflater = LayoutInflater.from(this);

        // Inflated with no parent so that setView1/setView2 can later attach and detach them from
        // mViewGroup.
        layout1 = inflater.inflate(R.layout.view_recharge_1, null);
        layout2 = inflater.inflate(R.layout.view_recharge_2, null);

        // Attaching layout1 first puts its views into the activity hierarchy that the findViewById
        // calls below search.
        setView1();

        mTvRechargeAccount = findViewById(R.id.tvRechargeAccount);
        mTvRechargeAccount.setText(myApp.getUsername());

        mRadioGroup = findViewById(R.id.radioGroup);

        mTvCurrentPrice = findViewById(R.id.tvCurrentPrice);
        // The handler gives each radio button an id equal to its index in productList, so the
        // checked id is used directly as the list index; for example, checking the button with id
        // 2 selects productList.get(2) and shows its fee.
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int i = group.getCheckedRadioButtonId();
                RechargeProductInfo productInfo = productList.get(i);
                selectedProduct = productInfo;
                mTvCurrentPrice.setText(FormatUtils.moneyFormat(productInfo.getFee()));
            }
        });

        // Started last, once the views and listener exist. Until its result reaches the handler,
        // selectedProduct stays null and clickNext only shows a toast.
        GetRechargeProductsAsynTask getRechargeProductsAsynTask = new GetRechargeProductsAsynTask();
        getRechargeProductsAsynTask.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true lets the options menu be displayed; no items are added here.
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // android.R.id.home is the up arrow enabled in onCreate, so tapping it closes the
            // screen.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the picker by clearing the container and adding layout1.
     */
    private void setView1() {
        mViewGroup.removeAllViews();
        mViewGroup.addView(layout1);
    }

    /**
     * Replaces the container content with the result page and fills it. removeAllViews detaches
     * layout2 if it is already shown, so addView does not fail when this runs more than once.
     */
    private void setView2(boolean isSuccess, String result) {
        mViewGroup.removeAllViews();
        mViewGroup.addView(layout2);
        find2(isSuccess, result);
    }

    /**
     * Makes find2 look up the result-page views and register the button listener only once,
     * however many times the result page is shown.
     */
    boolean view2Loaded = false;
    private void find2(boolean isSuccess, String Result) {
        if (!view2Loaded) {
            ivFace = layout2.findViewById(R.id.ivFace);
            tvDetail = layout2.findViewById(R.id.tvDetail);
            tvTradeNo = layout2.findViewById(R.id.tvTradeNo);
            tvAmount = layout2.findViewById(R.id.tvAmount);
            tvResult = layout2.findViewById(R.id.tvResult);
            tvAccount = layout2.findViewById(R.id.tvAccount);
            tvTitle = layout2.findViewById(R.id.tvTitle);

            // Closes the screen from the result page whether the recharge succeeded or failed.
            Button btnNext = layout2.findViewById(R.id.btnNext);
            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            view2Loaded = true;
        }

        // Only the face image and headline depend on success; the remaining fields are filled the
        // same way in both cases.
        if(isSuccess) {
            ivFace.setImageResource(R.drawable.smile_face);
            tvTitle.setText("恭喜您充值成功！详细信息如下");
        }
        else {
            ivFace.setImageResource(R.drawable.cry_face);
            tvTitle.setText("很抱歉，您的操作未能成功，详细信息如下");
        }

        tvAccount.setText(myApp.getUsername());

        // Null when loading the order or paying failed before clickNext created an order, so the
        // order fields are cleared instead.
        if (mOrderInfo != null) {
            tvTradeNo.setText(mOrderInfo.getOutTradeNo());
            tvDetail.setText(mOrderInfo.getDetail());
            tvAmount.setText(FormatUtils.moneyFormatWithSymbol(mOrderInfo.getAmount()));
        }
        else {
            tvTradeNo.setText("");
            tvDetail.setText("");
            tvAmount.setText("");
        }

        // The caller supplies this text: a fixed message from the handler, or the "result" string
        // returned by the payment screen.
        tvResult.setText(Result);
    }

    /**
     * These methods take a View so they can act as click handlers for the picker's buttons; cancel
     * simply closes the screen.
     */
    public void clickCancel(View v) {
        finish();
    }

    public void clickNext(View v) {
        // selectedProduct is set only after the handler has built the product buttons.
        if (selectedProduct == null) {
            Toast toast = Toast.makeText(RechargeActivity.this, "尚未获得充值信息，请稍候再试!", Toast.LENGTH_SHORT);
            toast.show();
            return;
        }

        // The product's fee becomes the order amount; CommitPayResultAsynTask later sends this
        // same value as "fee".
        int amount = selectedProduct.getFee();
        String subject = "充值";

        // The detail shows the product's realPoints; for example, 500 gives "充值获得快讲积分：500分".
        String detail = "充值获得快讲积分：";
        detail += String.valueOf(selectedProduct.getRealPoints()) + "分";

        mOrderInfo = new OrderInfo();
        mOrderInfo.setAmount(amount);
        mOrderInfo.setSubject(subject);
        mOrderInfo.setDetail(detail);
        mOrderInfo.setTimestamp(System.currentTimeMillis());
        // The trade number comes from AlipayActivity. It is sent when the order is committed and
        // again when payment is confirmed, which ties the two requests together.
        mOrderInfo.setOutTradeNo(AlipayActivity.getOutTradeNo());

        // The order is registered with the server before payment; the handler starts the payment
        // screen only after this task reports success.
        CommitOrderAsynTask commitOrderAsynTask = new CommitOrderAsynTask();
        commitOrderAsynTask.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 1000: 支付成功
        if (resultCode == 1000) {
            // The order returned by the payment screen replaces mOrderInfo, so both the
            // confirmation request and the result page use what that screen passed back.
            OrderInfo orderInfo = (OrderInfo) intent.getExtras().getParcelable("orderInfo");
            mOrderInfo = orderInfo;
            CommitPayResultAsynTask commitPayResultAsynTask = new CommitPayResultAsynTask();
            commitPayResultAsynTask.execute(orderInfo);
        }
        else if (resultCode == RESULT_CANCELED) {
            setView2(false, "用户取消支付");
        }
        else {
            String result = intent.getExtras().getString("result");
            setView2(false, result);
        }
    }


    /**
     * 从服务器获取的充值产品的信息
     */
    private List<RechargeProductInfo> productList = new ArrayList<RechargeProductInfo>();

    /**
     * 充值产品的信息是否已经读入了
     */
    private boolean productsLoaded = false;

    /**
     * 用户当前选中的充值产品
     */
    RechargeProductInfo selectedProduct;

    /**
     * Created while the activity is being constructed on the main thread, so it runs there. All
     * view changes requested by the background tasks happen in this method, never in
     * doInBackground.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == WHAT_GET_PRODUCTS_COMPLETED) {
                // Rebuilds the buttons from scratch. Each button's id is its list index, which the
                // checked-change listener relies on; the first button is checked and becomes
                // selectedProduct.
                mRadioGroup.removeAllViews();
                for (int i=0; i<productList.size(); i++) {
                    RechargeProductInfo productInfo = productList.get(i);
                    RadioButton radio = new RadioButton(RechargeActivity.this);
                    radio.setText(String.valueOf(productInfo.getRealPoints()) + "  ");
                    radio.setId(i);
                    if (i == 0) {
                        radio.setChecked(true);
                        selectedProduct = productInfo;
                    }
                    mRadioGroup.addView(radio);
                }
                // selectedProduct is non-null here because the loading task sends this code only
                // when productList is non-empty.
                mTvCurrentPrice.setText(FormatUtils.moneyFormat(selectedProduct.getFee()));
            }
            else if (msg.what == WHAT_GET_PRODUCTS_FAILED) {
                Toast toast = Toast.makeText(RechargeActivity.this, "获得充值信息失败，可能是网络未连接或服务器故障，请稍候再试!", Toast.LENGTH_SHORT);
                toast.show();
                // Nothing can be bought without the product list, so the screen closes after the
                // toast.
                finish();
            }
            else if (msg.what == WHAT_COMMIT_ORDER_SUCCESS) {
                Intent intent = new Intent(RechargeActivity.this, AlipayActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("orderInfo", mOrderInfo);
                intent.putExtras(bundle);
                // Request code 101; the payment screen's answer arrives in onActivityResult.
                startActivityForResult(intent, 101);
            }
            else if (msg.what == WHAT_COMMIT_ORDER_FAILED) {
                setView2(false, "提交订单失败!");
            }
            else if (msg.what == WHAT_COMMIT_PAY_RESULT_SUCCESS) {
                setView2(true, "充值成功");
                // The new balance from the server is stored in the application's user info, passed
                // to SystemEventManager, and shown in a toast.
                long newPoints = msg.getData().getLong("newPoints");
                myApp.getUserInfo().setPoints(newPoints);
                SystemEventManager.getManager().changePoints(newPoints);
                Toast toast = Toast.makeText(RechargeActivity.this, "您的积分已增至：" + String.valueOf(newPoints) + "分", Toast.LENGTH_SHORT);
                toast.show();
            }
            else if (msg.what == WHAT_COMMIT_PAY_RESULT_FAILED) {
                setView2(false, "充值失败!");
            }
        }
    };


    /**
     * 从服务器获得充值产品的信息.
     *
     */
    class GetRechargeProductsAsynTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Declared outside the try so the finally block can shut down the connection on every
            // path.
            DefaultHttpClient httpclient = null;
            try {
                // Reset so that the flag reflects only this request; parseProducts sets it back to
                // true only if parsing succeeds.
                productsLoaded = false;

                HttpParams parms = new BasicHttpParams();
                // 将设置参数的对象设置为http client的参数
                parms.setParameter("charset", "UTF-8");
                // Connection timeout is 5 seconds and read timeout is 30 seconds; the same values
                // are used by all three tasks.
                HttpConnectionParams.setConnectionTimeout(parms, 5000);
                HttpConnectionParams.setSoTimeout(parms, 30000);
                httpclient = new DefaultHttpClient(parms);
                HttpPost httppost = new HttpPost("https://www.server.example/api/user/getList");
                httppost.setHeader("Cookie","JSESSIONID=" + myApp.getSessionId());

                // 提交列表类型
                JSONObject json = new JSONObject();
                // List type 10 asks for the recharge goods; parseProducts reads them from the
                // "rechargegoods" array.
                json.put("type", 10);
                List<NameValuePair> paramList = new ArrayList<NameValuePair>();
                // The JSON text is sent as the value of a form field named after the endpoint, a
                // pattern all three requests share.
                paramList.add(new BasicNameValuePair("getList", json.toString()));
                httppost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));

                HttpResponse response = httpclient.execute(httppost);
                if (response.getStatusLine().getStatusCode() == 200){
                    String strResult = EntityUtils.toString(response.getEntity()).trim();
                    JSONObject jsonObj = new JSONObject(strResult);
                    // err 0 means the request succeeded. A nonzero err, or a status other than 200
                    // (recorded as err 101), is reported as a failure.
                    int nResult = jsonObj.getInt("err");
                    if(nResult==0) {
                        parseProducts(strResult);  // 解析结果,并保存到productList中.
                        Message msg = new Message();
                        // Success requires both a complete parse and at least one product. An
                        // empty array or a parse error leads to the failure toast, and the screen
                        // closes.
                        msg.what = productsLoaded && productList.size() > 0 ? WHAT_GET_PRODUCTS_COMPLETED : WHAT_GET_PRODUCTS_FAILED;
                        handler.sendMessage(msg);
                    }
                    else {
                        Message msg = new Message();
                        msg.getData().putInt("err",nResult);
                        msg.what = WHAT_GET_PRODUCTS_FAILED;
                        handler.sendMessage(msg);
                    }
                }
                else {
                    Message msg = new Message();
                    msg.getData().putInt("err",101);
                    msg.what = WHAT_GET_PRODUCTS_FAILED;
                    handler.sendMessage(msg);
                }

            }
            catch(Exception e){
                e.printStackTrace();
                // Any exception, whether from the network or from JSON parsing, is reported as a
                // load failure.
                handler.sendEmptyMessage(WHAT_GET_PRODUCTS_FAILED);
            }
            finally {
                if (httpclient != null) {
                    httpclient.getConnectionManager().shutdown();
                }
            }
            return null;
        }

        /**
         * Left empty because results reach the UI through the handler messages instead.
         */
        @Override
        protected void onPostExecute(Void result) {

        }
    }

    /**
     * 解析 getList type = 10的结果,获取充值产品的信息,保存到 productList中.
     *
     * @param data
     */
    private void parseProducts(String data) {
        // The list is cleared before filling. If an entry fails to parse, the entries added so far
        // remain, but productsLoaded stays false, so the caller reports failure.
        try{
            JSONObject json = new JSONObject(data);
            productList.clear();

            JSONArray productArray = json.getJSONArray("rechargegoods");
            int length = productArray.length();

            for (int i=0; i<length; i++ ) {
                JSONObject obj = productArray.getJSONObject(i);
                RechargeProductInfo rechargeProduct = new RechargeProductInfo();
                // realfee becomes the product's fee, and both point and realpoint are kept;
                // realPoints is what the buttons and the order detail display.
                rechargeProduct.setGoodsId(obj.getLong("goodsid"));
                rechargeProduct.setFee(obj.getInt("realfee"));
                rechargeProduct.setPoints(obj.getLong("point"));
                rechargeProduct.setRealPoints(obj.getLong("realpoint"));
                productList.add(rechargeProduct);
            }
            productsLoaded = true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 向服务器提交请求充值的订单信息
     *
     */
    class CommitOrderAsynTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            DefaultHttpClient httpclient = null;
            try{
                HttpParams parms = new BasicHttpParams();
                // 将设置参数的对象设置为http client的参数
                parms.setParameter("charset", "UTF-8");
                HttpConnectionParams.setConnectionTimeout(parms, 5000);
                HttpConnectionParams.setSoTimeout(parms, 30000);
                httpclient = new DefaultHttpClient(parms);
                HttpPost httppost = new HttpPost("https://www.server.example/api/user/buildLogForRecharge");
                httppost.setHeader("Cookie","JSESSIONID=" + myApp.getSessionId());

                JSONObject json = new JSONObject();
                // goodsid comes from selectedProduct and outtradeno from mOrderInfo, and clickNext
                // sets both before starting this task.
                json.put("goodsid", selectedProduct.getGoodsId());
                json.put("outtradeno", mOrderInfo.getOutTradeNo());

                List<NameValuePair> paramList = new ArrayList<NameValuePair>();
                paramList.add(new BasicNameValuePair("buildLogForRecharge", json.toString()));
                httppost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));

                HttpResponse response = httpclient.execute(httppost);
                if (response.getStatusLine().getStatusCode() == 200){
                    String strResult = EntityUtils.toString(response.getEntity()).trim();
                    int nResult = new JSONObject(strResult).getInt("err");
                    if(nResult==0) {
                        Message msg = new Message();
                        msg.what = WHAT_COMMIT_ORDER_SUCCESS;
                        handler.sendMessage(msg);
                    }
                    else {
                        Message msg = new Message();
                        msg.getData().putInt("err",nResult);
                        msg.what = WHAT_COMMIT_ORDER_FAILED;
                        handler.sendMessage(msg);
                    }
                }
                else {
                    Message msg = new Message();
                    msg.getData().putInt("err",101);
                    msg.what = WHAT_COMMIT_ORDER_FAILED;
                    handler.sendMessage(msg);
                }

            }
            catch(Exception e){
                e.printStackTrace();
                handler.sendEmptyMessage(WHAT_COMMIT_ORDER_FAILED);
            }
            finally {
                if (httpclient != null) {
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
     * 向服务器提交支付结果,要求在服务器端执行充值操作
     *
     */
    class CommitPayResultAsynTask extends AsyncTask<OrderInfo, Void, Void> {
        @Override
        protected Void doInBackground(OrderInfo... params) {
            // The order passed in by onActivityResult, which is the one returned by the payment
            // screen.
            OrderInfo orderInfo = params[0];

            DefaultHttpClient httpclient = null;
            try{
                HttpParams parms = new BasicHttpParams();
                // 将设置参数的对象设置为http client的参数
                parms.setParameter("charset", "UTF-8");
                HttpConnectionParams.setConnectionTimeout(parms, 5000);
                HttpConnectionParams.setSoTimeout(parms, 30000);
                httpclient = new DefaultHttpClient(parms);
                HttpPost httppost = new HttpPost("https://www.server.example/api/user/confirmPayForRecharge");
                httppost.setHeader("Cookie","JSESSIONID=" + myApp.getSessionId());

                JSONObject json = new JSONObject();
                // The confirmation sends the trade number and the order amount. That amount is the
                // fee of the product chosen in clickNext, unless the payment screen returned a
                // different order.
                json.put("outtradeno", orderInfo.getOutTradeNo());
                json.put("fee", orderInfo.getAmount());
                List<NameValuePair> paramList = new ArrayList<NameValuePair>();
                paramList.add(new BasicNameValuePair("confirmPayForRecharge", json.toString()));
                httppost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));

                HttpResponse response = httpclient.execute(httppost);
                int code = response.getStatusLine().getStatusCode();
                if (code == 200){
                    String strResult = EntityUtils.toString(response.getEntity()).trim();  // 解析获得的结果
                    // Logs the raw server reply at debug level.
                    Log.d("RechargeActivity", strResult);  // debug
                    JSONObject jsonObj = new JSONObject(strResult);
                    int nResult = jsonObj.getInt("err");
                    if(nResult==0) {
                        // 充值成功
                        long newPoints = jsonObj.getInt("point");
                        Message msg = new Message();
                        msg.getData().putLong("newPoints", newPoints);
                        msg.what = WHAT_COMMIT_PAY_RESULT_SUCCESS;
                        handler.sendMessage(msg);
                    }
                    else {
                        // 充值失败
                        Message msg = new Message();
                        msg.getData().putInt("err",nResult);
                        msg.what = WHAT_COMMIT_PAY_RESULT_FAILED;
                        handler.sendMessage(msg);
                    }
                }
                else {
                    Message msg = new Message();
                    msg.getData().putInt("err",101);
                    msg.what = WHAT_COMMIT_PAY_RESULT_FAILED;
                    handler.sendMessage(msg);
                }

            }
            catch(Exception e){
                // Any exception during confirmation shows the failure result page, even if the
                // payment itself went through.
                e.printStackTrace();
                handler.sendEmptyMessage(WHAT_COMMIT_PAY_RESULT_FAILED);
            }
            finally {
                if (httpclient != null) {
                    httpclient.getConnectionManager().shutdown();
                }
            }
            return null;
        }

        /**
         * Left empty; the handler shows the outcome.
         */
        @Override
        protected void onPostExecute(Void result) {

        }
    }

}
