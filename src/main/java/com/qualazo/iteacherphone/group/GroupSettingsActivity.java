/*
 * Shows a group's settings screen and lets the user change the group's head image, name,
 * description, keywords, catalog category and open or closed state. onCreate reads a GroupInfo
 * parcel from the launching intent and fills the views from it. Each change starts its own
 * AsyncTask, which posts to the server with the session cookie and writes the new value back into
 * the shared groupInfo only when the JSON reply has err equal to 0. Each task's onPostExecute then
 * refreshes the matching view and passes groupInfo to GroupEventManager so that other listeners
 * see the change. Head and category changes first go through another activity and return here
 * through onActivityResult.
 */
package com.qualazo.iteacherphone.group;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.qualazo.iteacherphone.CatalogActivity;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.SetHeadPhotoActivity;
import com.qualazo.iteacherphone.TabsActivity;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.common.Constants;
import com.qualazo.iteacherphone.manager.CatalogManager;
import com.qualazo.iteacherphone.manager.GroupEventManager;
import com.qualazo.iteacherphone.model.bean.GroupInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that is also its own click listener: onCreate registers it on the five editable rows
 * and the status button, and onClick routes each click by view id.
 */
public class GroupSettingsActivity  extends AppCompatActivity implements View.OnClickListener{
    private BaseApplication myApp;
    /**
     * Group being edited, read from the intent in onCreate and updated in place by the background
     * tasks after each accepted change; the toolbar title, the labels and GroupEventManager all
     * read current values from this one object.
     */
    private GroupInfo groupInfo;
    private Toolbar toolbar;
    private TextView tvStatus;
    private TextView tvTopicName;
    private ImageView ivStatus;
    private View vModifyGroupHead;
    private View vModifyGroupName;
    private View vModifyGroupDescr;
    private View vModifyGroupKeys;
    private View vModifyTopicCode;
    private Button btnModifyStatus; 
    private TextView tvKeyString;
    /**
     * Shared ImageLoader singleton used to draw the group head; its memory cache is cleared after
     * a successful head upload.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private TextView tvGroupName;
    private TextView tvGroupDescr;
    private ImageView ivGroupHead;
    /**
     * Request codes that let onActivityResult tell a head-photo result from a catalog result; the
     * two values must stay distinct.
     */
    private static final int REQUEST_CODE_MODIFY_HEAD=1001;
    private static final int REQUEST_CODE_CATALOG=1002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_settings);
        myApp = (BaseApplication)getApplication();
        // Expects a "group" Parcelable extra; if the intent carries no extras, getExtras() returns
        // null and this line throws.
        groupInfo=getIntent().getExtras().getParcelable("group");
        toolbar = findViewById(R.id.toolbar);

        // The title is built from the group name here and rebuilt the same way after a rename
        // succeeds, so the two must keep the same format.
        toolbar.setTitle("群设置 - "+groupInfo.getGroupName());
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);// 左上角的图标添加左上角返回图标
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);// 显示Title

        tvStatus=findViewById(R.id.tvStatus);
        ivStatus=findViewById(R.id.ivStatus);
        
        vModifyGroupHead=findViewById(R.id.vModifyGroupHead);
        vModifyGroupHead.setOnClickListener(this);
        vModifyGroupName=findViewById(R.id.vModifyGroupName);
        vModifyGroupName.setOnClickListener(this);
        vModifyGroupDescr=findViewById(R.id.vModifyGroupDescr);
        vModifyGroupDescr.setOnClickListener(this);
        vModifyGroupKeys=findViewById(R.id.vModifyGroupKeys);
        vModifyGroupKeys.setOnClickListener(this);
        btnModifyStatus=findViewById(R.id.btnModifyStatus);
        btnModifyStatus.setOnClickListener(this);
        vModifyTopicCode=findViewById(R.id.vModifyTopicCode);
        vModifyTopicCode.setOnClickListener(this);
        
        tvTopicName=findViewById(R.id.tvTopicName);
        // Turns the stored catalog code into a display name through CatalogManager; the same
        // lookup runs again after a category change.
        String topicName=CatalogManager.getInstance(this).getNameByCode(groupInfo.getCatalogCode());
        tvTopicName.setText(topicName);
        
        ivGroupHead=findViewById(R.id.ivGroupHead);
        tvGroupName=findViewById(R.id.tvGroupName);
        tvGroupName.setText(groupInfo.getGroupName());
        tvGroupDescr=findViewById(R.id.tvGroupDescr);
        tvGroupDescr.setText(groupInfo.getDescr());
        tvKeyString=findViewById(R.id.tvKeyString);
        tvKeyString.setText(groupInfo.getKeys());
        
        // Uses the default group head drawable while loading, for an empty URI and on failure.
        // Images are cached in memory only, drawn with a corner radius of 5, and decoded as
        // RGB_565 at 2 bytes per pixel instead of 4; the upload task rebuilds the same options.
        DisplayImageOptions options= new DisplayImageOptions.Builder()
        .showStubImage(R.drawable.default_group_head)          //设置图片下载期间显示的图片
        .showImageForEmptyUri(R.drawable.default_group_head)  //设置图片Uri为空或是错误的时候显示的图片
        .showImageOnFail(R.drawable.default_group_head)       //设置图片加载或解码过程中发生错误显示的图片                
        .cacheInMemory(true)                        //设置下载的图片是否缓存在内存中
        .cacheOnDisc(false)                         //设置下载的图片是否缓存在SD卡中
        .displayer(new RoundedBitmapDisplayer(5)) 
        .bitmapConfig(Bitmap.Config.RGB_565)        
        .build(); 
        imageLoader.displayImage(groupInfo.getGroupHead(),ivGroupHead,options);
        // Only the closed state changes the status views here; for an open group they keep the
        // values set in the layout.
        if(groupInfo.getIsClosed()){
            tvStatus.setText("关闭中");
            ivStatus.setImageResource(R.drawable.group_closed_48);
            btnModifyStatus.setText("打开群");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) { 
        // Returns true so a menu is shown, but no items are inflated, so the home/up arrow handled
        // below is the only selectable item.
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) { 
            // The up arrow enabled in onCreate simply closes this screen; nothing is returned to
            // the caller.
            case android.R.id.home:
                GroupSettingsActivity.this.finish();
                break; 
            default: 
                break; 
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // StatService is told of every resume and pause; the two calls are kept paired across the
        // lifecycle.
        StatService.onResume(this);
    }
    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
    }
    
    /** 
     * 修改群头像 
     */  
    public void modifyGroupHead(){
        // Passes the group head width and height from Constants as outWidth and outHeight, and
        // waits under REQUEST_CODE_MODIFY_HEAD; onActivityResult then reads the image file path
        // from the returned "path" extra.
        Intent intent=new Intent();
        Bundle mBundle=new Bundle();
        mBundle.putInt("outWidth", Constants.GROUP_HEAD_PHOTO_WIDTH);
        mBundle.putInt("outHeight",Constants.GROUP_HEAD_PHOTO_HEIGHT);
        intent.putExtras(mBundle);
        intent.setClass(this, SetHeadPhotoActivity.class);
        startActivityForResult(intent,REQUEST_CODE_MODIFY_HEAD);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // For both requests, a resultCode other than RESULT_OK is ignored and nothing is sent.
        switch(requestCode) {
            case REQUEST_CODE_MODIFY_HEAD:
                if(resultCode==RESULT_OK){
                    String thumbFilePath=intent.getExtras().getString("path");
                    // The toast appears before the upload starts; the task's onPostExecute reports
                    // success or failure later.
                    Toast.makeText(this,"正在上传群头像...",Toast.LENGTH_SHORT).show();
                    UploadGroupHeadAsynTask uploadGroupHeadAsynTask=new UploadGroupHeadAsynTask();
                    uploadGroupHeadAsynTask.execute(thumbFilePath);
                }
                break;
                
            case REQUEST_CODE_CATALOG:
                if(resultCode==RESULT_OK){
                    String catalogCode=intent.getExtras().getString("catalogCode");
                    // Skips the network call when the chosen code equals the current one: picking
                    // the same category again only shows a toast instead of posting a type 5 edit.
                    if(!catalogCode.equals(groupInfo.getCatalogCode())){
                        ModifyGroupCatalogCodeAsynTask modifyGroupCatalogCodeAsynTask=new ModifyGroupCatalogCodeAsynTask();
                        modifyGroupCatalogCodeAsynTask.execute(catalogCode);
                    }else{
                        Toast toast=Toast.makeText(this,"您选择的类别没有变化!", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
                break;
                
            default:
                break;
        }

    }

    /**
     * 修改群名称
     */
    public void modifyGroupName(){
        // Reuses the nickname dialog layout and its etNickname field for the group name;
        // modifyGroupKeys reuses the same layout.
        View dv=LayoutInflater.from(this).inflate(R.layout.dialog_nickname_reset,null);
        final EditText etGroupName=dv.findViewById(R.id.etNickname);
        etGroupName.setText(groupInfo.getGroupName());
        etGroupName.setHint("群名称");
        new AlertDialog.Builder(this).setTitle("请输入新的群名")
            .setIcon(android.R.drawable.ic_dialog_info)
            .setView(dv)
            .setPositiveButton("确定", 
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) { 
                           String newName=etGroupName.getText().toString();
                           // Empty text sends no request and the dialog just closes; text made
                           // only of spaces is not empty and is sent.
                           if(!newName.isEmpty()){
                               ModifyGroupNameAsynTask modifyGroupNameAsynTask=new ModifyGroupNameAsynTask();
                               modifyGroupNameAsynTask.execute(newName);
                           }
                        }
                    }).setNegativeButton("取消", null).show();
        // Called after show() so that the prefilled name is selected and typing replaces it.
        etGroupName.selectAll();
    }
    /**
     * 修改群介绍
     */
    public void modifyGroupDescr(){
        // Prefills the current description, and on confirm hands the text to
        // ModifyGroupDescrAsynTask.
        View dv=LayoutInflater.from(this).inflate(R.layout.dialog_intro_reset,null);
        final EditText etIntro=dv.findViewById(R.id.etIntro);
        etIntro.setText(groupInfo.getDescr());
        etIntro.setHint("群介绍( <256 个字)");
        new AlertDialog.Builder(this).setTitle("请输入新的群介绍")
            .setIcon(android.R.drawable.ic_dialog_info)
            .setView(dv)
            .setPositiveButton("确定", 
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) { 
                           String intro=etIntro.getText().toString();
                           // getText().toString() returns a string, so empty text also passes this
                           // check and is sent to the server.
                           if(intro!=null){
                               ModifyGroupDescrAsynTask modifyGroupDescrAsynTask=new ModifyGroupDescrAsynTask();
                               modifyGroupDescrAsynTask.execute(intro);
                           }
                        }
                    }).setNegativeButton("取消", null).show();
        // Selects the prefilled description so that new input replaces it.
        etIntro.selectAll();
    }
    /**
     * 修改群关键字
     */
    public void modifyGroupKeys(){
        View dv=LayoutInflater.from(this).inflate(R.layout.dialog_nickname_reset,null);
        final EditText etGroupKeys=dv.findViewById(R.id.etNickname);
        etGroupKeys.setText(groupInfo.getKeys());
        // The whole text is sent as one string in the "info" field; it is not split on spaces or
        // counted here.
        etGroupKeys.setHint("关键字数量<4，以空格分隔");
        new AlertDialog.Builder(this).setTitle("请输入新的群关键字")
            .setIcon(android.R.drawable.ic_dialog_info)
            .setView(dv)
            .setPositiveButton("确定", 
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) { 
                           String newKeys=etGroupKeys.getText().toString();
                           // Empty keyword text sends no request, as in the rename dialog.
                           if(!newKeys.isEmpty()){
                               ModifyGroupKeysAsynTask modifyGroupKeysAsynTask=new ModifyGroupKeysAsynTask();
                               modifyGroupKeysAsynTask.execute(newKeys);
                           }
                        }
                    }).setNegativeButton("取消", null).show();
        etGroupKeys.selectAll();
    }
    
    /**
     * 修改群状态
     */
    public void modifyStatus(){
        // Sends the opposite of the current state: a closed group sends 0 to open it, an open
        // group sends 1 to close it. groupInfo changes only after the server accepts.
        ModifyGroupStateAsynTask modifyGroupStateAsynTask=new ModifyGroupStateAsynTask();
        if(groupInfo.getIsClosed()){
            modifyGroupStateAsynTask.execute(0);
        }else{
            modifyGroupStateAsynTask.execute(1);
        }
    }
    @Override
    public void onClick(View v){
        // Routes each registered view to its edit action; a click from any other view does
        // nothing.
        if ( v.getId() == R.id.vModifyGroupName)  {  
            modifyGroupName();
        }else if ( v.getId() == R.id.vModifyGroupHead)  {  
            modifyGroupHead();
        }else if ( v.getId() == R.id.vModifyGroupDescr)  {  
            modifyGroupDescr();
        }else if ( v.getId() == R.id.vModifyGroupKeys)  {  
            modifyGroupKeys();
        }else if ( v.getId() == R.id.btnModifyStatus)  {  
            modifyStatus();
        }else if ( v.getId() == R.id.vModifyTopicCode)  {
            // The chooser's result comes back under REQUEST_CODE_CATALOG carrying a "catalogCode"
            // extra.
            Intent intent=new Intent(this,CatalogActivity.class);
            startActivityForResult(intent,REQUEST_CODE_CATALOG);
        }
       
    }
    
    /**
     * Renames the group. errCode stays 0 unless set: 101 for a non-200 status, 102 for a JSON
     * failure, 103 for an I/O failure; otherwise it takes the server's "err" value, and only 0
     * counts as success.
     */
    class ModifyGroupNameAsynTask extends AsyncTask<String, Void, Void>{
        private int errCode=0;
        @Override
        protected Void doInBackground(String... params) {
            String newName=params[0];
            DefaultHttpClient httpclient = null;
            try {
                // A fresh client per task, with a 5000 ms connect timeout and a 30000 ms socket
                // read timeout; the finally block shuts it down.
                HttpParams parms = new BasicHttpParams();
                parms.setParameter("charset", "UTF-8"); 
                HttpConnectionParams.setConnectionTimeout(parms, 5000);
                HttpConnectionParams.setSoTimeout(parms, 30000); 
                httpclient = new DefaultHttpClient(parms);
                HttpPost httppost = new HttpPost("https://www.groupapp.example/api/user/editGroup");
                // The request is tied to the user's session only through the JSESSIONID cookie
                // held by BaseApplication.
                httppost.setHeader("Cookie", "JSESSIONID="+myApp.getSessionId());
                
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(); 
                
                // Sends a single form field "editGroup" whose value is a JSON string, for example
                // {"type":1,"groupid":42,"title":"New"}, URL-encoded as UTF-8; the server reads
                // the change kind from "type".
                JSONObject json=new JSONObject();
                json.put("type", 1);  //(int) 操作类型 1:修改群名称   2:修改状态
                json.put("groupid", groupInfo.getId()); // (int) 群id
                json.put("title", newName);
                
                nameValuePairs.add(new BasicNameValuePair("editGroup",json.toString()));  
                
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                HttpResponse response = httpclient.execute(httppost);
                // Any status other than 200 sets 101 without reading the body.
                if (response.getStatusLine().getStatusCode()==200){
                    String strResult = EntityUtils.toString(response.getEntity()).trim();
                    JSONObject jsonObj=new JSONObject(strResult);
                    // getInt throws JSONException when "err" is missing or not a number, which the
                    // catch below maps to 102.
                    errCode=jsonObj.getInt("err");
                    if(errCode==0){
                        // groupInfo is written on the background thread; AsyncTask runs
                        // onPostExecute on the UI thread after doInBackground returns, so the new
                        // name is visible there.
                        groupInfo.setGroupName(newName);
                    }
                }else{
                    errCode=101;   //服务器异常       
                }
            } catch (IOException e) {
                errCode=103;
            } catch (JSONException e) {
                errCode=102;
            } finally {
                // httpclient is still null only when a failure came before the client was built;
                // otherwise its connections are always released.
                if (httpclient != null) {
                    httpclient.getConnectionManager().shutdown();
                }
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            // On success updates the toolbar title and the name label from groupInfo, then
            // notifies GroupEventManager; on failure groupInfo keeps the old name.
            if(errCode==0){
                Toast toast=Toast.makeText(GroupSettingsActivity.this, "修改群名成功!", Toast.LENGTH_SHORT);
                toast.show();
                toolbar.setTitle("群设置 - "+groupInfo.getGroupName());
                tvGroupName.setText(groupInfo.getGroupName());
                GroupEventManager.getManager().groupInfoChanged(groupInfo);
            }else{
                Toast toast=Toast.makeText(GroupSettingsActivity.this, "修改群名失败!", Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }
    
    /**
     * Same request flow and error codes as the rename task, with type 3 and the new text under
     * "info".
     */
    class ModifyGroupDescrAsynTask extends AsyncTask<String, Void, Void>{
        private int errCode=0;
        @Override
        protected Void doInBackground(String... params) {
            String newDescr=params[0];
            DefaultHttpClient httpclient = null;
            try {
                HttpParams parms = new BasicHttpParams();
                parms.setParameter("charset", "UTF-8"); 
                HttpConnectionParams.setConnectionTimeout(parms, 5000);
                HttpConnectionParams.setSoTimeout(parms, 30000); 
                httpclient = new DefaultHttpClient(parms);
                HttpPost httppost = new HttpPost("https://www.groupapp.example/api/user/editGroup");
                httppost.setHeader("Cookie", "JSESSIONID="+myApp.getSessionId());
                
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(); 
                
                JSONObject json=new JSONObject();
                json.put("type", 3);  //(int) 操作类型 1:修改群名称   2:修改状态  3:群简介  4:群关键字  5：群类别
                json.put("groupid", groupInfo.getId()); // (int) 群id
                json.put("info", newDescr);
                
                nameValuePairs.add(new BasicNameValuePair("editGroup",json.toString()));  
                
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                HttpResponse response = httpclient.execute(httppost);
                if (response.getStatusLine().getStatusCode()==200){
                    String strResult = EntityUtils.toString(response.getEntity()).trim();
                    JSONObject jsonObj=new JSONObject(strResult);
                    errCode=jsonObj.getInt("err");
                    if(errCode==0){
                        // Stored only after err is 0, so a failed request leaves the old
                        // description in groupInfo.
                        groupInfo.setDescr(newDescr);
                    }
                }else{
                    errCode=101;   //服务器异常       
                }
            } catch (IOException e) {
                errCode=103;
            } catch (JSONException e) {
                errCode=102;
            } finally {
                if (httpclient != null) {
                    httpclient.getConnectionManager().shutdown();
                }
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            // Success updates the label without a toast; only failure shows a message.
            if(errCode==0){
                tvGroupDescr.setText(groupInfo.getDescr());
                GroupEventManager.getManager().groupInfoChanged(groupInfo);
            }else{
                Toast toast=Toast.makeText(GroupSettingsActivity.this, "修改群介绍失败!", Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }
    
    /**
     * Same flow as the description task: type 4, with the keyword string also sent under "info",
     * so the server tells the two apart only by "type".
     */
    class ModifyGroupKeysAsynTask extends AsyncTask<String, Void, Void>{
        private int errCode=0;
        @Override
        protected Void doInBackground(String... params) {
            String newKeys=params[0];
            DefaultHttpClient httpclient = null;
            try {
                HttpParams parms = new BasicHttpParams();
                parms.setParameter("charset", "UTF-8"); 
                HttpConnectionParams.setConnectionTimeout(parms, 5000);
                HttpConnectionParams.setSoTimeout(parms, 30000); 
                httpclient = new DefaultHttpClient(parms);
                HttpPost httppost = new HttpPost("https://www.groupapp.example/api/user/editGroup");
                httppost.setHeader("Cookie", "JSESSIONID="+myApp.getSessionId());
                
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(); 
                
                JSONObject json=new JSONObject();
                json.put("type", 4);  //(int) 操作类型 1:修改群名称   2:修改状态  3:群简介  4:群关键字  5：群类别
                json.put("groupid", groupInfo.getId()); // (int) 群id
                json.put("info", newKeys);
                
                nameValuePairs.add(new BasicNameValuePair("editGroup",json.toString()));  
                
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                HttpResponse response = httpclient.execute(httppost);
                if (response.getStatusLine().getStatusCode()==200){
                    String strResult = EntityUtils.toString(response.getEntity()).trim();
                    JSONObject jsonObj=new JSONObject(strResult);
                    errCode=jsonObj.getInt("err");
                    if(errCode==0){
                        // The keyword string is stored exactly as typed, spaces included.
                        groupInfo.setKeys(newKeys);
                    }
                }else{
                    errCode=101;   //服务器异常       
                }
            } catch (IOException e) {
                errCode=103;
            } catch (JSONException e) {
                errCode=102;
            } finally {
                if (httpclient != null) {
                    httpclient.getConnectionManager().shutdown();
                }
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            // Refreshes the keyword label from groupInfo and notifies listeners; failure leaves
            // both unchanged.
            if(errCode==0){
                tvKeyString.setText(groupInfo.getKeys());
                GroupEventManager.getManager().groupInfoChanged(groupInfo);
            }else{
                Toast toast=Toast.makeText(GroupSettingsActivity.this, "修改群关键字失败!", Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }
    
    
    /**
     * Changes the catalog category with type 5, sending the chosen code under "code";
     * onActivityResult starts it only when the code differs from the current one.
     */
    class ModifyGroupCatalogCodeAsynTask extends AsyncTask<String, Void, Void>{
        private int errCode=0;
        @Override
        protected Void doInBackground(String... params) {
            String newCode=params[0];
            DefaultHttpClient httpclient = null;
            try {
                HttpParams parms = new BasicHttpParams();
                parms.setParameter("charset", "UTF-8"); 
                HttpConnectionParams.setConnectionTimeout(parms, 5000);
                HttpConnectionParams.setSoTimeout(parms, 30000); 
                httpclient = new DefaultHttpClient(parms);
                HttpPost httppost = new HttpPost("https://www.groupapp.example/api/user/editGroup");
                httppost.setHeader("Cookie", "JSESSIONID="+myApp.getSessionId());
                
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(); 
                
                JSONObject json=new JSONObject();
                json.put("type", 5);  //(int) 操作类型 1:修改群名称   2:修改状态  3:群简介  4:群关键字  5：群类别
                json.put("groupid", groupInfo.getId()); // (int) 群id
                json.put("code", newCode);
                
                nameValuePairs.add(new BasicNameValuePair("editGroup",json.toString()));  
                
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                HttpResponse response = httpclient.execute(httppost);
                if (response.getStatusLine().getStatusCode()==200){
                    String strResult = EntityUtils.toString(response.getEntity()).trim();
                    JSONObject jsonObj=new JSONObject(strResult);
                    errCode=jsonObj.getInt("err");
                    if(errCode==0){
                        // The code is stored only after success, so the next comparison in
                        // onActivityResult uses the accepted value.
                        groupInfo.setCatalogCode(newCode);
                    }
                }else{
                    errCode=101;   //服务器异常       
                }
            } catch (IOException e) {
                errCode=103;
            } catch (JSONException e) {
                errCode=102;
            } finally {
                if (httpclient != null) {
                    httpclient.getConnectionManager().shutdown();
                }
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            if(errCode==0){
                // Looks the display name up again from the new code rather than keeping the name
                // from the chooser.
                tvTopicName.setText(CatalogManager.getInstance(GroupSettingsActivity.this).getNameByCode(groupInfo.getCatalogCode()));
                GroupEventManager.getManager().groupInfoChanged(groupInfo);
            }else{
                Toast toast=Toast.makeText(GroupSettingsActivity.this, "修改群类别失败!", Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }
    
    /**
     * Opens or closes the group with type 2; the Integer parameter is sent as "isclose".
     */
    class ModifyGroupStateAsynTask extends AsyncTask<Integer, Void, Void>{
        private int errCode=0;
        @Override
        protected Void doInBackground(Integer... params) {
            int isClose=params[0];
            DefaultHttpClient httpclient = null;
            try {
                HttpParams parms = new BasicHttpParams();
                parms.setParameter("charset", "UTF-8"); 
                HttpConnectionParams.setConnectionTimeout(parms, 5000);
                HttpConnectionParams.setSoTimeout(parms, 30000); 
                httpclient = new DefaultHttpClient(parms);
                HttpPost httppost = new HttpPost("https://www.groupapp.example/api/user/editGroup");
                httppost.setHeader("Cookie", "JSESSIONID="+myApp.getSessionId());
                
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(); 
                
                JSONObject json=new JSONObject();
                json.put("type", 2);  //(int) 操作类型 1:修改群名称   2:修改状态  
                json.put("groupid", groupInfo.getId()); // (int) 群id
                json.put("isclose", isClose);
                
                nameValuePairs.add(new BasicNameValuePair("editGroup",json.toString()));  
                
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                HttpResponse response = httpclient.execute(httppost);
                if (response.getStatusLine().getStatusCode()==200){
                    String strResult = EntityUtils.toString(response.getEntity()).trim();
                    JSONObject jsonObj=new JSONObject(strResult);
                    errCode=jsonObj.getInt("err");
                    if(errCode==0){
                        // Any value other than 0 marks the group closed; modifyStatus only ever
                        // passes 0 or 1.
                        if(isClose==0){
                            groupInfo.setIsClosed(false);
                        }else{
                            groupInfo.setIsClosed(true);
                        }
                    }
                }else{
                    errCode=101;   //服务器异常       
                }
            } catch (IOException e) {
                errCode=103;
            } catch (JSONException e) {
                errCode=102;
            } finally {
                if (httpclient != null) {
                    httpclient.getConnectionManager().shutdown();
                }
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            if(errCode==0){
                // Reads the state back from groupInfo, so the status text, icon and button label
                // follow the state the server accepted; on failure they keep their previous
                // values.
                if(groupInfo.getIsClosed()){
                    tvStatus.setText("关闭中");
                    ivStatus.setImageResource(R.drawable.group_closed_48);
                    btnModifyStatus.setText("打开群");
                }else{
                    tvStatus.setText("正常");
                    ivStatus.setImageResource(R.drawable.group_opened_48);
                    btnModifyStatus.setText("关闭群");
                }
                GroupEventManager.getManager().groupInfoChanged(groupInfo);
            }else{
                Toast toast=Toast.makeText(GroupSettingsActivity.this, "改变群状态失败!", Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }
    
    /** 
     * 上传群头像
     */  
    class UploadGroupHeadAsynTask extends AsyncTask<String, Void, Void>{
        private int errCode=0;
        @Override
        protected Void doInBackground(String... params) {
            String thumbFilePath=params[0];
            DefaultHttpClient httpclient = null;
            try {
                // The path comes from the "path" extra returned to onActivityResult.
                FileBody cbfile = new FileBody(new File(thumbFilePath));
                HttpParams httpParams = new BasicHttpParams();
                httpParams.setParameter("charset", "UTF-8"); 
                HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
                HttpConnectionParams.setSoTimeout(httpParams, 30000); 
                httpclient = new DefaultHttpClient(httpParams);
                HttpPost httppost = new HttpPost("https://www.groupapp.example/api/user/uploadGroupHead");
                httppost.setHeader("Cookie", "JSESSIONID="+myApp.getSessionId());
                // Two parts: "groupid" as UTF-8 text and "cbfile" as the file content.
                MultipartEntity reqEntity = new MultipartEntity();
                StringBody groupId=new StringBody(String.valueOf(groupInfo.getId()),Charset.forName("UTF-8"));
                reqEntity.addPart("groupid",groupId);
                reqEntity.addPart("cbfile", cbfile);
                httppost.setEntity(reqEntity);
                HttpResponse response = httpclient.execute(httppost);
                if (response.getStatusLine().getStatusCode()==200){
                    String strResult = EntityUtils.toString(response.getEntity()).trim();
                    // Logs the raw reply under the tag "GroupActivity" before it is parsed.
                    Log.d("GroupActivity",strResult);
                    JSONObject jsonObj=new JSONObject(strResult);
                    errCode=jsonObj.getInt("err");
                    if(errCode==0){
                        // The reply must carry "head"; if it is missing, getString throws, errCode
                        // becomes 102 and the stored head stays unchanged, because the setter runs
                        // only after getString returns.
                        groupInfo.setGroupHead(jsonObj.getString("head"));
                    }
                }else{
                    errCode=101;
                }
            } catch (JSONException e) {
                errCode=102;
            } catch(Exception e){
                errCode=103;
            } finally {
                if (httpclient != null) {
                    httpclient.getConnectionManager().shutdown();
                }
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            if(errCode==0){
                Toast toast=Toast.makeText(GroupSettingsActivity.this,"上传群头像成功",Toast.LENGTH_SHORT);
                toast.show();
                // Clears the memory cache so that a bitmap cached earlier for the group head is
                // not reused when the head is drawn again below.
                imageLoader.clearMemoryCache();
                DisplayImageOptions options= new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.default_group_head)          //设置图片下载期间显示的图片
                .showImageForEmptyUri(R.drawable.default_group_head)  //设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.drawable.default_group_head)       //设置图片加载或解码过程中发生错误显示的图片                
                .cacheInMemory(true)                        //设置下载的图片是否缓存在内存中
                .cacheOnDisc(false)                         //设置下载的图片是否缓存在SD卡中
                .displayer(new RoundedBitmapDisplayer(5)) 
                .bitmapConfig(Bitmap.Config.RGB_565)        
                .build();   
                // Draws the new head URL through TabsActivity.imageLoader with the same rounded
                // options as onCreate, then notifies listeners.
                TabsActivity.imageLoader.displayImage(groupInfo.getGroupHead(),ivGroupHead,options);
                GroupEventManager.getManager().groupInfoChanged(groupInfo);
            }else{
                Toast toast=Toast.makeText(GroupSettingsActivity.this,"上传群头像失败!",Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }
}
