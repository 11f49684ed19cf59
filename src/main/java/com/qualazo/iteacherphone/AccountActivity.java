/*
 * Shows the logged-in user's profile from the application's stored user info and lets each field
 * be edited through a dialog or a picker screen. Every edit follows the same path. A confirm
 * handler builds a JSON object whose "type" is one of the EDIT_TYPE_ codes and, for most fields,
 * sets the label at once. It then runs EditUserInfoAsynTask, which posts the JSON with the session
 * cookie and, when the server's "err" is 0, copies the value into the shared user info. Afterwards
 * loadSetup redraws every label from that user info, so a rejected edit falls back to the stored
 * value. A new head photo returns from SetHeadPhotoActivity and a city from CitiesActivity through
 * onActivityResult; the photo is moved to a per-user file and uploaded by UploadHeadAsynTask.
 */
package com.qualazo.iteacherphone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.common.Constants;
import com.qualazo.iteacherphone.manager.SystemEventManager;
import com.qualazo.iteacherphone.utils.FormatUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountActivity extends AppCompatActivity {

    /**
     * Codes sent as the "type" field of every edit request and switched on in
     * EditUserInfoAsynTask.doInBackground to pick which user-info setter receives the value.
     * Values 0 to 8 each have a case there, so a new code needs a new case as well as a dialog
     * that sends it.
     */
    public static final int EDIT_TYPE_NICKNAME = 0;
    public static final int EDIT_TYPE_EMAIL = 1;
    public static final int EDIT_TYPE_BIRTHDAY = 2;
    public static final int EDIT_TYPE_PASSWORD = 3;
    public static final int EDIT_TYPE_INTRO = 4;
    public static final int EDIT_TYPE_REALNAME = 5;
    public static final int EDIT_TYPE_MOBILE = 6;
    public static final int EDIT_TYPE_SEX = 7;
    public static final int EDIT_TYPE_CITY=8;
    /**
     * Request codes for startActivityForResult; onActivityResult tells the head-photo result from
     * the city result only by these two values, so they must stay distinct.
     */
    private static final int REQUEST_CODE_NEW_HEAD = 101;
    private static final int REQUEST_CODE_FOR_CITY_SELECT = 102;
    private Toolbar toolbar;

    private TextView mTvUsername;
    private TextView mTvNickname;
    private TextView mTvEmail;
    private TextView mTvBirthday;
    private TextView mTvMobile;
    private TextView mTvRealname;
    private TextView mTvSex;
    private TextView mTvIntro;
    private TextView mTvLikes;
    private TextView mTvFollows;
    private TextView mTvFans;
    private TextView mTvVideos;
    private TextView mTvPoints;
    private TextView mTvMyName;
    private TextView mTvCity;
    /**
     * Public and static, so it can outlive one activity instance. onDestroy releases it only while
     * it still belongs to this instance, and loadSetup and the upload task check it for null
     * before loading an image into it.
     */
    public static ImageView mIvHead;
    private BaseApplication myApp;

    /**
     * Shared singleton loader; clearing its memory cache in UploadHeadAsynTask drops every bitmap
     * it holds, not only the head image.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account);
        // The cast requires the application class to be BaseApplication; every read and write of
        // user info, session id and password on this screen goes through this object.
        myApp = (BaseApplication) this.getApplication();

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.title_activity_account));

        // getSupportActionBar() is used only after setSupportActionBar, so it refers to this
        // toolbar. The up arrow it enables arrives as android.R.id.home in onOptionsItemSelected.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        // Order matters: initView must find the views before loadSetup writes the stored profile
        // into them.
        initView();
        loadSetup();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Because the field is static, a newer instance may already have replaced it; comparing
        // the view's context with this activity ensures only this instance's own view is dropped.
        if (mIvHead != null && mIvHead.getContext() == this) {
            mIvHead = null;
        }
    }

    /**
     * Looks up all views and attaches one listener per editable row. Each listener builds its own
     * dialog, and nothing is sent until that dialog's confirm button is pressed; cancel just
     * closes it.
     */
    private void initView() {
        mIvHead = findViewById (R.id.ivHead);
        mTvUsername = findViewById(R.id.tvUsername);
        mTvNickname = findViewById(R.id.tvNickname);
        mTvEmail = findViewById(R.id.tvEmail);
        mTvBirthday = findViewById(R.id.tvBirthday);
        mTvMobile = findViewById(R.id.tvMobile);
        mTvRealname = findViewById(R.id.tvRealname);
        mTvSex = findViewById(R.id.tvSex);
        mTvIntro = findViewById(R.id.tvIntro);
        mTvLikes = findViewById(R.id.tvLikes);
        mTvFollows = findViewById(R.id.tvFollows);
        mTvFans = findViewById(R.id.tvFans);
        mTvVideos = findViewById(R.id.tvVideos);
        mTvPoints = findViewById(R.id.tvPoints);
        mTvMyName = findViewById(R.id.tvMyname);
        mTvCity = findViewById (R.id.tvCity);

        mIvHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // Passes the output size the head-photo screen should produce; the finished image
                // comes back in onActivityResult under REQUEST_CODE_NEW_HEAD, with its file path
                // in the "path" extra.
                bundle.putInt("outWidth", Constants.USER_HEAD_PHOTO_WIDTH);
                bundle.putInt("outHeight", Constants.USER_HEAD_PHOTO_HEIGHT);
                intent.putExtras(bundle);
                intent.setClass(AccountActivity.this, SetHeadPhotoActivity.class);
                startActivityForResult(intent, REQUEST_CODE_NEW_HEAD);
            }
        });

        // Starts the same screen as a plain click. Returning true marks the long press as
        // consumed, so the click listener does not also fire and launch the screen a second time.
        mIvHead.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putInt("outWidth", Constants.USER_HEAD_PHOTO_WIDTH);
                bundle.putInt("outHeight", Constants.USER_HEAD_PHOTO_HEIGHT);
                intent.putExtras(bundle);
                intent.setClass(AccountActivity.this, SetHeadPhotoActivity.class);
                startActivityForResult(intent, REQUEST_CODE_NEW_HEAD);
                return true;
            }
        });

        View vQRCode = findViewById(R.id.vQRCode);
        vQRCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(AccountActivity.this, UserQRCodeActivity.class);
                startActivity(intent);
            }
        });

        View vModifyCity = findViewById(R.id.modifyCity);
        vModifyCity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen name comes back in onActivityResult as the "city" extra, where the
                // label is set and the edit request is sent.
                Intent intent = new Intent(AccountActivity.this, CitiesActivity.class);
                startActivityForResult(intent, REQUEST_CODE_FOR_CITY_SELECT);
            }
        });

        View vModifyNickname = findViewById(R.id.modifyNickname);
        vModifyNickname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inflated with a null parent because the dialog hosts the view through setView.
                // The field is prefilled from the label, so confirming without typing sends the
                // current nickname again.
                final View dv = LayoutInflater.from(AccountActivity.this)
                        .inflate(R.layout.dialog_nickname_reset, null);
                final EditText etNickname = dv.findViewById(R.id.etNickname);
                etNickname.setText(mTvNickname.getText().toString());
                new AlertDialog.Builder(AccountActivity.this)
                        .setTitle("请输入新的昵称")
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setView(dv)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The label changes immediately, before the request completes. If
                                // the server rejects the edit, onPostExecute calls loadSetup,
                                // which rewrites the label from the unchanged user info, so the
                                // old nickname reappears.
                                String nickname = etNickname.getText().toString();
                                JSONObject json = new JSONObject();
                                // Example body: nickname "Tom" gives {"type":0,"info":"Tom"},
                                // which the task posts as the editUserInfo form field.
                                try {
                                    json.put("type", EDIT_TYPE_NICKNAME);
                                    json.put("info", nickname);
                                    EditUserInfoAsynTask editTask = new EditUserInfoAsynTask();
                                    editTask.execute(json);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Runs even when building the JSON fails and no task is started;
                                // in that case the label shows the new text until the next
                                // loadSetup.
                                mTvNickname.setText(nickname);
                            }
                        }).setNegativeButton("取消", null).show();
            }
        });

        View vModifyEmail = findViewById(R.id.modifyEmail);
        vModifyEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final View dv = LayoutInflater.from(AccountActivity.this)
                        .inflate(R.layout.dialog_email_reset, null);
                final EditText etEmail = dv.findViewById(R.id.etEmail);
                etEmail.setText(mTvEmail.getText().toString());
                new AlertDialog.Builder(AccountActivity.this)
                        .setTitle("请输入新的Email")
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setView(dv)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Same flow as the nickname edit with EDIT_TYPE_EMAIL: the text is
                                // sent as typed under "info" and shown at once.
                                String email = etEmail.getText().toString();
                                JSONObject json = new JSONObject();
                                try {
                                    json.put("type", EDIT_TYPE_EMAIL);
                                    json.put("info", email);
                                    EditUserInfoAsynTask editTask = new EditUserInfoAsynTask();
                                    editTask.execute(json);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                mTvEmail.setText(email);
                            }
                        }).setNegativeButton("取消", null).show();
            }
        });

        View vModifyPassword = findViewById(R.id.modifyPassword);
        vModifyPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other dialogs, the fields are looked up only when confirm is pressed.
                // No label changes, because the password is not shown on this screen.
                final View dv = LayoutInflater.from(AccountActivity.this)
                        .inflate(R.layout.dialog_password_reset, null);
                new AlertDialog.Builder(AccountActivity.this)
                        .setTitle("请输入新的密码")
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setView(dv)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                EditText etOldPwd = dv.findViewById(R.id.etOldPwd);
                                EditText etNewPwd = dv.findViewById(R.id.etNewPwd);

                                // The new password must be 6 to 16 characters long. Outside that
                                // range only a toast is shown, the dialog closes and nothing is
                                // sent. The old password is not checked here; the server receives
                                // both.
                                if( etNewPwd.length() > 16 || etNewPwd.length() < 6 ) {
                                    Toast.makeText(AccountActivity.this, "密码长度必须在6~16之间", Toast.LENGTH_LONG).show();
                                } else {
                                    String oldPwd = etOldPwd.getText().toString().trim();
                                    String newPwd = etNewPwd.getText().toString().trim();
                                    JSONObject json = new JSONObject();
                                    try {
                                        // Password requests carry oldpwd and newpwd instead of
                                        // info. On success the task stores newpwd in the
                                        // application and then calls writeSetup().
                                        json.put("type", EDIT_TYPE_PASSWORD);
                                        json.put("oldpwd", oldPwd);
                                        json.put("newpwd", newPwd);
                                        EditUserInfoAsynTask editTask = new EditUserInfoAsynTask();
                                        editTask.execute(json);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }).setNegativeButton("取消", null).show();
            }
        });

        View vModifyRealname = findViewById(R.id.modifyRealname);
        vModifyRealname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final View dv = LayoutInflater.from(AccountActivity.this)
                        .inflate(R.layout.dialog_nickname_reset, null);
                // Reuses the nickname dialog layout, so the field keeps the etNickname id and only
                // its hint marks it as the real-name input.
                final EditText etRealname = dv.findViewById(R.id.etNickname);
                etRealname.setHint("真实姓名");
                etRealname.setText(mTvRealname.getText().toString());
                new AlertDialog.Builder(AccountActivity.this)
                        .setTitle("请输入真实姓名")
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setView(dv)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String realname = etRealname.getText().toString();
                                JSONObject json = new JSONObject();
                                try {
                                    json.put("type", EDIT_TYPE_REALNAME);
                                    json.put("info", realname);
                                    EditUserInfoAsynTask editTask = new EditUserInfoAsynTask();
                                    editTask.execute(json);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                mTvRealname.setText(realname);
                            }
                        }).setNegativeButton("取消", null).show();
                // Selects the prefilled name so the user's typing replaces it rather than
                // appending to it.
                etRealname.selectAll();
            }
        });

        View vModifyMobile = findViewById(R.id.modifyMobile);
        vModifyMobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final View dv = LayoutInflater.from(AccountActivity.this)
                        .inflate(R.layout.dialog_mobile_reset, null);
                final EditText etPhone = dv.findViewById(R.id.etPhone);
                etPhone.setText(mTvMobile.getText().toString());
                new AlertDialog.Builder(AccountActivity.this)
                        .setTitle("请输入手机号")
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setView(dv)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Sent and stored as a plain string under "info", like the other
                                // text fields; the same reject-and-revert path through loadSetup
                                // applies.
                                String mobile = etPhone.getText().toString();
                                JSONObject json = new JSONObject();
                                try {
                                    json.put("type", EDIT_TYPE_MOBILE);
                                    json.put("info", mobile);
                                    EditUserInfoAsynTask editTask = new EditUserInfoAsynTask();
                                    editTask.execute(json);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                mTvMobile.setText(mobile);
                            }
                        }).setNegativeButton("取消", null).show();
                // Selects the prefilled number so new typing replaces it.
                etPhone.selectAll();
            }
        });

        View vModifySex = findViewById(R.id.modifySex);
        vModifySex.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final View dv = LayoutInflater.from(AccountActivity.this)
                        .inflate(R.layout.dialog_sex_reset, null);
                final RadioButton rbMale = dv.findViewById(R.id.radio0);
                final RadioButton rbFemale = dv.findViewById(R.id.radio1);
                // A stored sex code of 0 preselects the male button and any other value preselects
                // the female one, the same split loadSetup uses for the label.
                if (myApp.getUserInfo().getSex() == 0) {
                    // 男
                    rbMale.setChecked(true);
                } else {
                    // 女
                    rbFemale.setChecked(true);
                }
                new AlertDialog.Builder(AccountActivity.this)
                        .setTitle("请选择性别")
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setView(dv)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only two values are ever sent: 1 when the female button is
                                // checked, otherwise 0. Unlike the text fields, "info" is an int
                                // here, and the task reads it back with getInt.
                                int sex = 0;
                                if (rbFemale.isChecked())
                                    sex = 1;
                                JSONObject json = new JSONObject();
                                try {
                                    json.put("type", EDIT_TYPE_SEX);
                                    json.put("info", sex);
                                    EditUserInfoAsynTask editTask = new EditUserInfoAsynTask();
                                    editTask.execute(json);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (sex == 0)
                                    mTvSex.setText("男");
                                else
                                    mTvSex.setText("女");
                            }
                        }).setNegativeButton("取消", null).show();
            }
        });

        View vModifyBirthday = findViewById(R.id.modifyBirthday);
        vModifyBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final View dv = LayoutInflater.from(AccountActivity.this)
                        .inflate(R.layout.dialog_birthday_reset, null);
                final DatePicker dpBirthday = dv.findViewById(R.id.datePicker1);
                // Parses the current label so the picker opens on the stored birthday. When the
                // parse gives null, the picker keeps its default date.
                final Date dt = FormatUtils.stringToDate(mTvBirthday.getText().toString(),
                        "yyyy-MM-dd");
                if (dt != null) {
                    // Date.getYear() counts years since 1900 and getMonth() is 0-based, which
                    // matches updateDate's month, so only the year needs +1900. For example,
                    // "1990-03-07" gives 90, 2 and 7, and the call becomes updateDate(1990, 2, 7).
                    int year = dt.getYear();
                    int month = dt.getMonth();
                    int day = dt.getDate();
                    dpBirthday.updateDate(year + 1900, month, day);
                }
                new AlertDialog.Builder(AccountActivity.this)
                        .setTitle("请输入新的出生日期")
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setView(dv)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                int year = dpBirthday.getYear();
                                int month = dpBirthday.getMonth();
                                int day = dpBirthday.getDayOfMonth();
                                // Rebuilds yyyy-MM-dd by hand. DatePicker months are 0-based, so 1
                                // is added, and month and day get a leading zero below 10. Picking
                                // 7 March 1990 gives 1990, 2 and 7, producing "1990-03-07", the
                                // same format parsed when the dialog opens.
                                String birthday = String.valueOf(year);
                                if (month + 1 < 10)
                                    birthday += "-0" + String.valueOf(month + 1);
                                else
                                    birthday += "-" + String.valueOf(month + 1);
                                if (day < 10)
                                    birthday += "-0" + String.valueOf(day);
                                else
                                    birthday += "-" + String.valueOf(day);
                                JSONObject json = new JSONObject();
                                try {
                                    json.put("type", EDIT_TYPE_BIRTHDAY);
                                    json.put("info", birthday);
                                    EditUserInfoAsynTask editTask = new EditUserInfoAsynTask();
                                    editTask.execute(json);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Shown immediately; loadSetup after the request either keeps it,
                                // once the user info holds it, or restores the stored birthday on
                                // failure.
                                mTvBirthday.setText(birthday);
                            }
                        }).setNegativeButton("取消", null).show();
            }
        });

        View vModifyIntro = findViewById(R.id.modifyIntro);
        vModifyIntro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final View dv = LayoutInflater.from(AccountActivity.this)
                        .inflate(R.layout.dialog_intro_reset, null);
                // Same flow as the nickname edit with EDIT_TYPE_INTRO; on success the text is
                // stored as the user info's descr, which loadSetup shows in this label.
                final EditText etIntro = dv.findViewById(R.id.etIntro);
                etIntro.setText(mTvIntro.getText().toString());
                new AlertDialog.Builder(AccountActivity.this)
                        .setTitle("请输入新的个人简介")
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setView(dv)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String intro = etIntro.getText().toString();
                                JSONObject json = new JSONObject();
                                try {
                                    json.put("type", EDIT_TYPE_INTRO);
                                    json.put("info", intro);
                                    EditUserInfoAsynTask editTask = new EditUserInfoAsynTask();
                                    editTask.execute(json);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                mTvIntro.setText(intro);
                            }
                        }).setNegativeButton("取消", null).show();
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow is handled. After finish() the item is still passed to super, and
        // super's return value is what the framework receives.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Both branches act only on RESULT_OK, so a cancelled picker changes nothing. They read
        // the result from the intent's extras.
        if (requestCode == REQUEST_CODE_NEW_HEAD) {
            if (resultCode == RESULT_OK) {
                String thumbFilePath = intent.getExtras().getString("path");
                long userId = myApp.getUserInfo().getUserId();
                // The new head is given a fixed per-user name. For example, user 42 gives
                // Constants.HEAD_PATH + "/42.png". An older file with that name is deleted first,
                // so the renamed image takes its place.
                String newFP = Constants.HEAD_PATH + "/" + String.valueOf(userId) + ".png";
                File file = new File(newFP);
                if (file.exists()) {
                    file.delete();
                }
                File file1 = new File(thumbFilePath);
                File newPath = new File(newFP);
                file1.renameTo(newPath);
                // The upload reads the new path, so it must be started after the rename.
                UploadHeadAsynTask uploadHeadAsynTask = new UploadHeadAsynTask();
                uploadHeadAsynTask.execute(newFP);
            }
        } else if (requestCode == REQUEST_CODE_FOR_CITY_SELECT) {
            if( resultCode == RESULT_OK ) {
                String selectedCityName = intent.getExtras().getString("city");
                // Unlike the dialog edits, the label is set before the JSON is built. A rejected
                // request is reverted by loadSetup in onPostExecute in the same way.
                mTvCity.setText( selectedCityName );
                JSONObject json = new JSONObject();
                try {
                    json.put("type", EDIT_TYPE_CITY );
                    json.put("info", selectedCityName );
                    EditUserInfoAsynTask editTask = new EditUserInfoAsynTask();
                    editTask.execute(json);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Copies every profile value from the application's user info into the views. It is called
     * from onCreate and again after each finished edit, which is what makes a rejected edit fall
     * back on screen. When no user is logged in it does nothing, and the views keep their layout
     * text.
     */
    public void loadSetup() {
        if (myApp.getIsLoggedin()) {

            String head_url = myApp.getUserInfo().getHead();
            // The head is loaded only for a non-empty URL and while the static view is still set.
            // The options give a stub while loading, separate images for an empty URI and for
            // failure, in-memory caching and corners rounded with a radius of 5.
            if (head_url != null && !head_url.equals("") && mIvHead != null) {
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showStubImage(R.drawable.default_user_head) // 设置图片下载期间显示的图片
                        .showImageForEmptyUri(R.drawable.ic_empty) // 设置图片Uri为空或是错误的时候显示的图片
                        .showImageOnFail(R.drawable.ic_error) // 设置图片加载或解码过程中发生错误显示的图片
                        .cacheInMemory(true) // 设置下载的图片是否缓存在内存中
                        .displayer(new RoundedBitmapDisplayer(5))
                        .bitmapConfig(Bitmap.Config.ARGB_8888)
                        .build();
                imageLoader.displayImage(head_url, mIvHead, options);
            }
            mTvUsername.setText(myApp.getUsername());
            mTvNickname.setText(myApp.getUserInfo().getNickname());
            mTvEmail.setText(myApp.getUserInfo().getEmail());
            mTvBirthday.setText(myApp.getUserInfo().getBirthday());
            mTvMobile.setText(myApp.getUserInfo().getMobile());
            mTvRealname.setText(myApp.getUserInfo().getRealname());
            // A sex code of 0 is shown as 男 and every other value as 女.
            if (myApp.getUserInfo().getSex() == 0) {
                mTvSex.setText("男");
            } else {
                mTvSex.setText("女");
            }
            mTvIntro.setText(myApp.getUserInfo().getDescr());
            mTvLikes.setText(String.valueOf(myApp.getUserInfo().getLikes()));
            mTvFollows.setText(String.valueOf(myApp.getUserInfo().getFollows()));
            mTvFans.setText(String.valueOf(myApp.getUserInfo().getFans()));
            mTvVideos.setText(String.valueOf(myApp.getUserInfo().getVideos()));
            // This second name label repeats the nickname, not the username.
            mTvMyName.setText(myApp.getUserInfo().getNickname());
            mTvPoints.setText(String.valueOf(myApp.getUserInfo().getPoints()));
            // A null or empty city is shown as 未知 rather than left blank.
            String cityName = myApp.getUserInfo().getCity();
            if( cityName != null && !cityName.equals("") ) {
                mTvCity.setText(cityName);
            } else {
                mTvCity.setText("未知");
            }
        }
    }

    private void getLocation( double latitude, double longitude ){
        Geocoder geocoder = new Geocoder(this);
        List<Address> places = null;
        try {
            places = geocoder.getFromLocation(latitude,longitude,5);
            Toast.makeText( this, "" + places.size(), Toast.LENGTH_LONG).show();
            System.out.println("" + places.size());
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        if(places!=null&&places.size()>0){

            String placename = places.get(0).getAddressLine(0) + ", "
                    + System.getProperty("line.separator")
                    + places.get(0).getAddressLine(1) + ", "
                    + places.get(0).getAddressLine(2);

            Toast.makeText(this, placename, Toast.LENGTH_LONG).show();

        }else{
            Toast.makeText(this, "无法获取地理信息", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Each instance sends one edit request, because an AsyncTask can be executed only once, so
     * every dialog creates a new one. errCode carries the outcome from the background thread to
     * onPostExecute. It holds the server's err value, or 101 for a non-200 status, 102 for JSON
     * errors and 103 for I/O errors.
     */
    class EditUserInfoAsynTask extends AsyncTask<JSONObject, Void, Void> {

        /**
         * Read from "type" before the request is sent, so the success switch knows which setter to
         * call.
         */
        private int editType;
        private int errCode = 0;

        @Override
        protected Void doInBackground(JSONObject... args) {
            JSONObject json = args[0];
            DefaultHttpClient httpclient = null;
            try {
                // A missing or non-integer "type" throws JSONException here, before any network
                // work, and the edit ends with errCode 102.
                editType = json.getInt("type");
                HttpParams parms = new BasicHttpParams();
                parms.setParameter("charset", HTTP.UTF_8);
                // Allows 5 seconds to connect and 30 seconds of silence while reading. A timeout
                // surfaces as an IOException and becomes errCode 103.
                HttpConnectionParams.setConnectionTimeout(parms, 5000);
                HttpConnectionParams.setSoTimeout(parms, 30000);
                httpclient = new DefaultHttpClient(parms);
                HttpPost httppost = new HttpPost("https://www.service.example/api/user/editUserInfo");
                // Sends the application's session id as a JSESSIONID cookie, since the posted JSON
                // itself names no user.
                httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                // The whole JSON object travels as text in one URL-encoded form field, encoded as
                // UTF-8.
                params.add(new BasicNameValuePair("editUserInfo", json.toString()));
                httppost.setEntity(new UrlEncodedFormEntity(params,
                        HTTP.UTF_8));

                HttpResponse response = httpclient.execute(httppost);
                int code = response.getStatusLine().getStatusCode();
                if (code == 200) {
                    // The reply must be a JSON object with an integer "err". A non-JSON body or a
                    // missing "err" throws and becomes 102.
                    String strResult = EntityUtils.toString(response.getEntity()).trim();
                    JSONObject jsonObj = new JSONObject(strResult);
                    errCode = jsonObj.getInt("err");
                    // On success the value is copied from the request JSON, not from the reply,
                    // into the matching field of the shared user info, so loadSetup in
                    // onPostExecute shows it. A type with no case leaves the user info unchanged
                    // but still counts as success.
                    if (errCode == 0) {
                        // 修改用户信息成功
                        switch (editType) {
                            case EDIT_TYPE_NICKNAME:
                                String nickname = json.getString("info");
                                myApp.getUserInfo().setNickname(nickname);
                                break;
                            case EDIT_TYPE_EMAIL:
                                String email = json.getString("info");
                                myApp.getUserInfo().setEmail(email);
                                break;
                            case EDIT_TYPE_BIRTHDAY:
                                String birthday = json.getString("info");
                                myApp.getUserInfo().setBirthday(birthday);
                                break;
                            case EDIT_TYPE_PASSWORD:
                                // Stores the new password in the application and then calls
                                // writeSetup(), which no other case does. The other fields change
                                // only the user info object.
                                String password = json.getString("newpwd");
                                myApp.setPassword(password);
                                myApp.writeSetup();
                                break;
                            case EDIT_TYPE_INTRO:
                                String intro = json.getString("info");
                                myApp.getUserInfo().setDescr(intro);
                                break;
                            case EDIT_TYPE_REALNAME:
                                String realname = json.getString("info");
                                myApp.getUserInfo().setRealname(realname);
                                break;
                            case EDIT_TYPE_MOBILE:
                                String mobile = json.getString("info");
                                myApp.getUserInfo().setMobile(mobile);
                                break;
                            case EDIT_TYPE_SEX:
                                int sex = json.getInt("info");
                                myApp.getUserInfo().setSex(sex);
                                break;
                            case EDIT_TYPE_CITY:
                                String city = json.getString("info");
                                myApp.getUserInfo().setCity( city );
                                break;
                        }
                    }
                } else {
                    errCode = 101;
                }
            } catch (IOException e) {
                errCode = 103;
            } catch (JSONException e) {
                errCode = 102;
            } finally {
                if (httpclient != null) {
                    httpclient.getConnectionManager().shutdown();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread. loadSetup is called on both paths: on success it shows the
            // stored value, and on failure it overwrites the label the dialog already changed.
            // Only success notifies SystemEventManager, so other listeners refresh only after the
            // server accepted the change.
            if (errCode == 0) {
                loadSetup();
                // 修改用户信息后广播出去
                SystemEventManager.getManager().userInfoChanged();
                Toast.makeText(AccountActivity.this, "修改用户信息成功!", Toast.LENGTH_LONG).show();
            } else {
                loadSetup();
                Toast.makeText(AccountActivity.this, "修改用户信息失败!", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Uploads the head image file as the multipart field cbfile. On err 0 it stores the URL the
     * server returns under "head". errCode uses the same codes as the edit task, except that any
     * exception other than JSONException, not only an I/O error, becomes 103.
     */
    class UploadHeadAsynTask extends AsyncTask<String, Void, Void> {

        private int errCode = 0;

        @Override
        protected Void doInBackground(String... args) {
            String thumbFilePath = args[0];
            DefaultHttpClient httpclient = null;
            try {
                FileBody cbfile = new FileBody(new File(thumbFilePath));
                HttpParams parms = new BasicHttpParams();
                parms.setParameter("charset", HTTP.UTF_8);
                HttpConnectionParams.setConnectionTimeout(parms, 5000);
                HttpConnectionParams.setSoTimeout(parms, 30000);
                httpclient = new DefaultHttpClient(parms);
                HttpPost httppost = new HttpPost("https://www.service.example/api/user/uploadHead");
                // Same session cookie as the edit request; the multipart body carries only the
                // file.
                httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
                MultipartEntity reqEntity = new MultipartEntity();
                reqEntity.addPart("cbfile", cbfile);
                httppost.setEntity(reqEntity);
                HttpResponse response = httpclient.execute(httppost);
                int code = response.getStatusLine().getStatusCode();
                if (code == 200) {
                    String strResult = EntityUtils.toString(response.getEntity()).trim();
                    JSONObject jsonObj = new JSONObject(strResult);
                    errCode = jsonObj.getInt("err");
                    if (errCode == 0) {
                        // Only the server's URL is kept in the user info; the local file at
                        // HEAD_PATH stays where onActivityResult put it.
                        myApp.getUserInfo().setHead(jsonObj.getString("head"));
                    }
                } else {
                    errCode = 101;
                }
            } catch (JSONException e) {
                errCode = 102;
            } catch (Exception e) {
                errCode = 103;
            } finally {
                if (httpclient != null) {
                    httpclient.getConnectionManager().shutdown();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (errCode == 0) {
                String head_url = myApp.getUserInfo().getHead();
                if (head_url != null && !head_url.equals("") && mIvHead != null) {
                    // Clearing the memory cache first means no bitmap cached earlier for the same
                    // URL can be shown in place of the new upload. Disk caching is also off for
                    // this load.
                    imageLoader.clearMemoryCache();
                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .showStubImage(R.drawable.default_user_head) // 设置图片下载期间显示的图片
                            .showImageForEmptyUri(R.drawable.ic_empty) // 设置图片Uri为空或是错误的时候显示的图片
                            .showImageOnFail(R.drawable.ic_error) // 设置图片加载或解码过程中发生错误显示的图片
                            .cacheInMemory(true) // 设置下载的图片是否缓存在内存中
                            .cacheOnDisc(false) // 设置下载的图片是否缓存在SD卡中
                            .displayer(new RoundedBitmapDisplayer(5)) // 设置成圆角图片
                            .bitmapConfig(Bitmap.Config.ARGB_8888)
                            .build();
                    imageLoader.displayImage(head_url, mIvHead, options);
                }
                // 修改用户信息后广播出去
                SystemEventManager.getManager().userInfoChanged();
            } else {
                // On failure only this toast appears: the view keeps its previous image, the user
                // info is unchanged and no change event is sent.
                Toast.makeText(AccountActivity.this, "头像上传失败!", Toast.LENGTH_LONG).show();
            }
        }
    }
}
