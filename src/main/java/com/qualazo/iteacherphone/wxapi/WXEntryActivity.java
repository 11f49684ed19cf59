/*
 * Runs a WeChat quick login and reports the outcome through GetUserInfoManager. When started with
 * an "action" extra, the activity registers with the SDK and sends an authorization request that
 * carries a random state. The SDK's reply reaches onResp through handleIntent, where the state is
 * checked and the returned code is passed to a background task. That task trades the code for an
 * access token and openid over HTTPS and posts the result to myHandler on the UI thread, which
 * starts a second task to fetch the user profile. Each failure branch and the final profile
 * success notify the manager and finish the activity.
 */
package com.qualazo.iteacherphone.wxapi;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.manager.GetUserInfoManager;
import com.qualazo.iteacherphone.model.bean.QuickLoginInfo;
import com.qualazo.iteacherphone.utils.FormatUtils;
import com.qualazo.iteacherphone.utils.HttpUtil;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends AppCompatActivity implements IWXAPIEventHandler {
    private IWXAPI api; // IWXAPI 是第三方app和微信通信的openapi接口
    /**
     * Status line updated at each step of the flow; initView sets it, so onResp and the handler
     * rely on it being assigned before any reply arrives.
     */
    private TextView mTvInfo;
    private Toolbar toolbar;

    /**
     * Application object whose logged-in flag is cleared when either background request throws.
     */
    private BaseApplication myApp;

    // 授权请求的state，用于校验回调
    private String authState;

    // Access Token请求成功
    private static final int MESSAGE_WHAT_WX_ACCESS_TOKEN_SUCCESS = 3;
    // Access Token请求失败
    private static final int MESSAGE_WHAT_WX_ACCESS_TOKEN_ERROR = 4;
    // 获取个人信息成功
    private static final int MESSAGE_WHAT_WX_GET_USERINFO_SUCCESS = 5;
    // 获取个人信息失败
    private static final int MESSAGE_WHAT_WX_GET_USERINFO_ERROR = 6;

    /**
     * Without an "action" extra the activity closes at once and sends nothing. Otherwise the order
     * matters: regToWX must create api before handleIntent and sendWXAuthReq use it, and initView
     * must set mTvInfo before any onResp dispatched by handleIntent writes to it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getIntent().getExtras();
        if(b == null || !b.containsKey("action")) {
            finish();
        } else {
            setContentView(R.layout.activity_wxentry);

            myApp = (BaseApplication) getApplication();

            // 通过WXAPIFactory工厂获得IWXAPI的实例, 并将该app注册到微信
            regToWX();

            toolbar = findViewById(R.id.toolbar);
            toolbar.setTitle("微信快捷登录");
            setSupportActionBar(toolbar);
            // The up arrow shown here is what onOptionsItemSelected treats as the user cancelling.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(false);

            initView();

            // Lets the SDK dispatch any request or response carried by the launching intent. This
            // runs before sendWXAuthReq, so authState is still null on a fresh instance and any
            // auth response arriving this way is rejected in onResp.
            api.handleIntent(getIntent(), this);

            // This branch is only reached when the extra exists, so each creation that gets this
            // far sends exactly one auth request.
            if(b.containsKey("action")) {
                sendWXAuthReq();
            }
        }
    }

    private void initView() {
        mTvInfo = findViewById(R.id.tvInfo);
        mTvInfo.setText("正在验证微信授权...");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Leaving through the up arrow counts as a cancel, so the waiting listener gets error code
        // 2 instead of never hearing back.
        switch (item.getItemId()){
            case android.R.id.home:
                // 用户取消
                GetUserInfoManager.getManager().notifyGetUserInfoError(2, "用户取消");
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Stores the state in authState before sending, because onResp compares the reply's state
     * against this field.
     */
    private void sendWXAuthReq()
    {
        // 微信获取授权
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo"; //用于授权用户信息
        // Draws a random number below 2^130 and writes it in base 32, which gives at most 26
        // characters (130 bits / 5 bits per digit).
        authState = new BigInteger(130, new SecureRandom()).toString(32);
        req.state = authState; //用于校验回调
        api.sendReq(req);
    }

    private void regToWX()
    {
        // The third argument, false, turns off the SDK's signature check; registerApp must run
        // before sendReq so the request is tied to this app id.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
        api.registerApp("YOUR_WX_APP_ID");
    }

    @Override
    public void onReq(BaseReq req) {
        switch (req.getType()) {
            case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
                Log.e("WXEntryActivity", "onReq:COMMAND_GETMESSAGE_FROM_WX");
                break;
            case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
                Log.e("WXEntryActivity", "onReq:COMMAND_SHOWMESSAGE_FROM_WX");
                break;
        }
    }

    @Override
    public void onResp(BaseResp resp) {
        // Holds a string resource id; each branch picks one, and the toast after the switch shows
        // it.
        int result = 0;

        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                result = R.string.errcode_success;
                // Only auth responses carry a code and state. Other successful response types just
                // show the success toast and leave the activity open.
                if(resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
                    SendAuth.Resp ar = (SendAuth.Resp) resp;
                    // Rejects a reply when no request is pending or the state differs. For
                    // example, a response handled in onCreate arrives while authState is still
                    // null and takes this branch.
                    if (authState == null || !authState.equals(ar.state)) {
                        result = R.string.errcode_deny;
                        // 验证错误
                        GetUserInfoManager.getManager().notifyGetUserInfoError(2, "验证错误");
                        finish();
                        break;
                    }
                    // Clearing the state means a second response with the same state is rejected
                    // by the check above.
                    authState = null;
                    String authCode = ar.code;

                    mTvInfo.setText("微信授权请求已通过!");

                    //进一步根据code来主动请求access_token
                    WXAccessTokenAsynTask accessTokenAsynTask = new WXAccessTokenAsynTask();
                    accessTokenAsynTask.execute(authCode);
                }
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                // Cancel, deny and unknown codes all report error type 2 with different messages
                // and then close the activity.
                result = R.string.errcode_cancel;
                // 用户取消
                GetUserInfoManager.getManager().notifyGetUserInfoError(2, "用户取消");
                finish();
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                result = R.string.errcode_deny;
                // 验证错误
                GetUserInfoManager.getManager().notifyGetUserInfoError(2, "验证错误");
                finish();
                break;
            default:
                result = R.string.errcode_unknown;
                // 未知错误
                GetUserInfoManager.getManager().notifyGetUserInfoError(2, "未知错误");
                finish();
                break;
        }
        // finish() only schedules the close, so this toast still shows on every branch, including
        // the early break after a state mismatch.
        Toast.makeText(this, result, Toast.LENGTH_LONG).show();
    }

    /**
     * Created during construction on the main thread, so handleMessage runs there and can update
     * views. Both AsyncTasks report to this handler with the four MESSAGE_WHAT codes.
     */
    Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // The token result chains straight into the profile request. The activity stays
                // open until that second request reports back.
                case MESSAGE_WHAT_WX_ACCESS_TOKEN_SUCCESS: {
                    Bundle b = msg.getData();
                    String accessToken = b.getString("access_token");
                    String openId = b.getString("openid");

                    mTvInfo.setText("已获得Access Token...");
                    Log.e("LoginActivity", "ACCESS_TOKEN_SUCCESS，openId:" + openId);
                    mTvInfo.setText("正在获取微信用户信息...");

                    WXGetUserInfoAsynTask getUserInfoAsynTask = new WXGetUserInfoAsynTask();
                    getUserInfoAsynTask.execute(accessToken, openId);
                }
                break;

                // Carries either the server's errmsg, "HTTP响应错误", "网络错误" or "JSON解析错误", depending
                // on where the token task failed.
                case MESSAGE_WHAT_WX_ACCESS_TOKEN_ERROR:
                {
                    Bundle b = msg.getData();
                    String errmsg = b.getString("errmsg");
                    Log.e("LoginActivity", errmsg);
                    mTvInfo.setText("获得Access Token出错: " + errmsg);
                    // 微信错误
                    GetUserInfoManager.getManager().notifyGetUserInfoError(2, errmsg);
                    finish();
                }
                break;

                case MESSAGE_WHAT_WX_GET_USERINFO_SUCCESS: {
                    Bundle b = msg.getData();
                    String nickname = b.getString("nickname");
                    // Shifts the value from the profile down by one, so 1 becomes 0, 2 becomes 1,
                    // and 0 becomes -1.
                    int sex = b.getInt("sex") - 1;
                    String city = b.getString("city");
                    String head = b.getString("headimgurl");
                    String unionid = b.getString("unionid");

                    QuickLoginInfo info = new QuickLoginInfo();
                    // Uses the same type value 2 that the error notifications pass, and stores
                    // unionid rather than openid as the id.
                    info.setType(2);
                    info.setCity(city);
                    info.setHead(head);
                    info.setId(unionid);
                    info.setNickname(nickname);
                    info.setSex(sex);

                    GetUserInfoManager.getManager().notifyGetUserInfoSuccess(info);
                    finish();
                }
                break;

                case MESSAGE_WHAT_WX_GET_USERINFO_ERROR: {
                    Bundle b = msg.getData();
                    String errmsg = b.getString("errmsg");
                    Log.e("LoginActivity", errmsg);
                    mTvInfo.setText("获得用户信息出错: " + errmsg);
                    // 微信错误
                    GetUserInfoManager.getManager().notifyGetUserInfoError(2, errmsg);
                    finish();
                }
                break;
            }
        }
    };

    /**
     * Exchanges the one-time auth code (args[0]) for an access token. Every outcome, including
     * exceptions, is turned into a Message for myHandler, so the activity always hears back.
     */
    class WXAccessTokenAsynTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... args) {

            try {
                String authCode = args[0];

                HttpClient httpClient = HttpUtil.getHttpsClient();
                HttpPost httppost = new HttpPost("https://api.weixin.qq.com/sns/oauth2/access_token");
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                // The server expects these four form fields; grant_type "authorization_code" marks
                // this as a code exchange.
                params.add(new BasicNameValuePair("appid", "YOUR_WX_APP_ID"));
                params.add(new BasicNameValuePair("secret", "YOUR_WX_APP_SECRET"));
                params.add(new BasicNameValuePair("code", authCode));
                params.add(new BasicNameValuePair("grant_type", "authorization_code"));
                httppost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
                HttpResponse response = httpClient.execute(httppost);
                // Any status other than 200 is reported as a generic HTTP error without reading
                // the body.
                int code = response.getStatusLine().getStatusCode();

                if (code == HttpURLConnection.HTTP_OK) {
                    // The body is trimmed before JSON parsing.
                    String strResult = EntityUtils.toString(response.getEntity()).trim();
                    JSONObject jsonObj = new JSONObject(strResult);
                    // The server can report failure inside a 200 response by including an errcode
                    // key, so the status check alone is not enough.
                    if (jsonObj.has("errcode")) {
                        String errMsg = jsonObj.getString("errmsg");
                        Message msg = new Message();
                        Bundle b = new Bundle();
                        b.putString("errmsg", errMsg);
                        msg.setData(b);
                        msg.what = MESSAGE_WHAT_WX_ACCESS_TOKEN_ERROR;
                        myHandler.sendMessage(msg);
                    } else {
                        // getString throws JSONException when a key is absent, so a reply missing
                        // any of these three fields ends in the JSON-error branch.
                        String accessToken = jsonObj.getString("access_token");
                        String openId = jsonObj.getString("openid");
                        String scope = jsonObj.getString("scope");
                        Message msg = new Message();
                        Bundle b = new Bundle();
                        b.putString("access_token", accessToken);
                        b.putString("openid", openId);
                        b.putString("scope", scope);
                        msg.setData(b);
                        msg.what = MESSAGE_WHAT_WX_ACCESS_TOKEN_SUCCESS;
                        myHandler.sendMessage(msg);
                    }
                } else {
                    Message msg = new Message();
                    Bundle b = new Bundle();
                    b.putString("errmsg", "HTTP响应错误");
                    msg.setData(b);
                    msg.what = MESSAGE_WHAT_WX_ACCESS_TOKEN_ERROR;
                    myHandler.sendMessage(msg);
                }
            } catch (IOException e) {
                // Only the two exception paths clear the logged-in flag. HTTP and errcode failures
                // report an error but leave the flag untouched.
                myApp.setIsLoggedin(false);
                Message msg = new Message();
                Bundle b = new Bundle();
                b.putString("errmsg", "网络错误");
                msg.what = MESSAGE_WHAT_WX_ACCESS_TOKEN_ERROR;
                msg.setData(b);
                myHandler.sendMessage(msg);
            } catch (JSONException e ){
                myApp.setIsLoggedin(false);
                Message msg = new Message();
                Bundle b = new Bundle();
                b.putString("errmsg", "JSON解析错误");
                msg.what = MESSAGE_WHAT_WX_ACCESS_TOKEN_ERROR;
                msg.setData(b);
                myHandler.sendMessage(msg);
            }
            // Results travel only through myHandler, so the return value is null and onPostExecute
            // has nothing to do.
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
        }
    }

    /**
     * Fetches the profile with args[0] as the access token and args[1] as the openid. Like the
     * token task, each outcome becomes one handler message.
     */
    class WXGetUserInfoAsynTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... args) {
            try {
                String accessToken = args[0];
                String openId = args[1];

                HttpClient httpClient = HttpUtil.getHttpsClient();
                HttpPost httppost = new HttpPost("https://api.weixin.qq.com/sns/userinfo");
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("access_token", accessToken));
                params.add(new BasicNameValuePair("openid", openId));
                httppost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
                HttpResponse response = httpClient.execute(httppost);
                int code = response.getStatusLine().getStatusCode();

                if (code == HttpURLConnection.HTTP_OK) {
                    // Decodes the body explicitly as UTF-8 so that non-ASCII nickname and place
                    // names survive.
                    String strResult = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
                    Log.d("WXEntryActivity", strResult);
                    JSONObject jsonObj = new JSONObject(strResult);
                    if (jsonObj.has("errcode")) {
                        String errMsg = jsonObj.getString("errmsg");
                        Message msg = new Message();
                        Bundle b = new Bundle();
                        b.putString("errmsg", errMsg);
                        msg.setData(b);
                        msg.what = MESSAGE_WHAT_WX_GET_USERINFO_ERROR;
                        myHandler.sendMessage(msg);
                    } else {
                        String nickname = jsonObj.getString("nickname");
                        // getInt throws JSONException if "sex" is missing or not numeric, which
                        // sends the whole reply down the JSON-error branch.
                        int sex = jsonObj.getInt("sex");
                        String province = jsonObj.getString("province");
                        String city = jsonObj.getString("city");
                        // An empty city is kept as it is; otherwise it is passed through
                        // FormatUtils.formatCityName together with the province.
                        if (city != null && !city.equals("")) {
                            city = FormatUtils.formatCityName(province, city);
                        }

                        String country = jsonObj.getString("country");
                        // Removes every backslash from the avatar URL string before it is stored.
                        String headimgurl = jsonObj.getString("headimgurl").replace("\\", "");
                        String unionid = jsonObj.getString("unionid");
                        Message msg = new Message();
                        Bundle b = new Bundle();
                        b.putString("openid", openId);
                        b.putString("nickname", nickname);
                        b.putInt("sex", sex);
                        b.putString("province", province);
                        b.putString("city", city);
                        b.putString("country", country);
                        b.putString("headimgurl", headimgurl);
                        b.putString("country", country);
                        // unionid is required here; without it getString throws and the login
                        // fails with a JSON error instead of succeeding without an id.
                        b.putString("unionid", unionid);
                        msg.setData(b);
                        msg.what = MESSAGE_WHAT_WX_GET_USERINFO_SUCCESS;
                        myHandler.sendMessage(msg);
                    }
                } else {
                    Message msg = new Message();
                    Bundle b = new Bundle();
                    b.putString("errmsg", "HTTP响应错误");
                    msg.setData(b);
                    msg.what = MESSAGE_WHAT_WX_GET_USERINFO_ERROR;
                    myHandler.sendMessage(msg);
                }
            } catch (IOException e) {
                // As in the token task, only exceptions clear the logged-in flag before the error
                // message is posted.
                myApp.setIsLoggedin(false);
                Message msg = new Message();
                Bundle b = new Bundle();
                b.putString("errmsg", "网络错误");
                msg.what = MESSAGE_WHAT_WX_GET_USERINFO_ERROR;
                msg.setData(b);
                myHandler.sendMessage(msg);
            } catch (JSONException e) {
                myApp.setIsLoggedin(false);
                Message msg = new Message();
                Bundle b = new Bundle();
                b.putString("errmsg", "JSON解析错误");
                msg.what = MESSAGE_WHAT_WX_GET_USERINFO_ERROR;
                msg.setData(b);
                myHandler.sendMessage(msg);
            }
            return null;
        }
        @Override
        protected void onPostExecute(final Void result) {
        }
    }
}
