/*
 * Builds a cart of videos for a group and shares them there as one new mission. onCreate reads the
 * groupId extra. Both the menu and three on-screen views start pickers for the user's own videos,
 * favourites or library. onActivityResult appends each returned selectVideos list to mVideoList,
 * which backs the grid, and onItemRemove takes items out. The share button refuses more than nine
 * videos; otherwise shareAction asks for a message and sends the mission through
 * GroupEventManager, with one attachment per video, then closes.
 */
package com.qualazo.iteacherphone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import com.qualazo.iteacherphone.adapter.RemoteVideoGridViewAdapter;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.manager.GroupEventManager;
import com.qualazo.iteacherphone.model.bean.MissionAttachInfo;
import com.qualazo.iteacherphone.model.bean.MissionInfo;
import com.qualazo.iteacherphone.model.bean.VideoInfo;

import java.util.ArrayList;
import java.util.List;

public class CartActivity extends AppCompatActivity implements
		AdapterView.OnItemClickListener {
	/**
	 * Menu item ids for the three sources; they are separate from the request codes below, which
	 * tag the startActivityForResult calls.
	 */
	public static final int MENUITEM_ID_FROM_MINE = 2;// 我的
	public static final int MENUITEM_ID_FROM_FAV = 3;// 收藏
	public static final int MENUITEM_ID_FROM_LIB = 4;// 微课库
	
	/**
	 * Request codes let onActivityResult tell which picker returned; all three results are merged
	 * the same way.
	 */
	public static final int REQUEST_CODE_SELECT_MULTI_VIDEO_FROM_MINE = 1001;// 我的

	public static final int REQUEST_CODE_SELECT_MULTI_VIDEO_FROM_FAV = 1002;// 收藏
	public static final int REQUEST_CODE_SELECT_MULTI_VIDEO_FROM_LIB = 1003;// 微课库

	private long mGroupId;

	private MenuItem mnuPickFromMine;
	private MenuItem mnuPickFromFav;
	private MenuItem mnuPickFromLib;

	private VideoInfo mSelectedItem;
	private Toolbar toolbar;
	private RemoteVideoGridViewAdapter mAdapter;

	/**
	 * Backing list shared with the grid adapter; each change is followed by notifyDataSetChanged
	 * so the grid redraws.
	 */
	private List<VideoInfo> mVideoList = new ArrayList<VideoInfo>();

	/**
	 * Holds the cancel and share buttons; set visible whenever the cart has a video and gone when
	 * it becomes empty.
	 */
	private View vAction;
	
	private Button btnCancel;
	private Button btnShare;
	private View vFromMine;
	private View vFromFav;
	private View vFromLib;

	private GridView mGridView;

	private BaseApplication myApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cart);

		myApp = (BaseApplication) getApplication();

		Bundle bundle = this.getIntent().getExtras();

		// getExtras must be non-null because groupId is read without a check; it is the group the
		// mission is posted to.
		mGroupId = bundle.getLong("groupId");

		toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("购物车");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(true);

		vAction = findViewById(R.id.vAction);
		btnCancel = findViewById(R.id.btnCancel);
		btnShare = findViewById(R.id.btnShare);
		
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});

		btnShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Ten or more videos are refused with a toast; exactly nine still reaches
				// shareAction.
				if (mVideoList.size() > 9) {
					Toast logToast = Toast.makeText(CartActivity.this,
							"一次分享不能超过9个!",
							Toast.LENGTH_SHORT);
					logToast.show();
				} else {
					shareAction();
				}
			}
		});

		vFromMine = findViewById(R.id.vFromMine);
		vFromMine.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectFromMine();
			}

		});
		
		vFromFav = findViewById(R.id.vFromFav);
		vFromFav.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectFromFav();
			}

		});
		
		vFromLib = findViewById(R.id.vFromLib);
		vFromLib.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectFromLib();
			}
		});
		
		mGridView = findViewById(R.id.gridView1);
		// The adapter gets this same list instance, so appends and removals show once
		// notifyDataSetChanged is called.
		mAdapter = new RemoteVideoGridViewAdapter(this, mVideoList, false, true);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(this);
	}

	/**
	 * Only the own-videos picker gets extras: multi-select and SELECT_TYPE_SHARE. The favourites
	 * and library pickers are started with none.
	 */
	private void selectFromMine() {
		Bundle b = new Bundle();
		b.putBoolean("multiSelectEnabled", true);
		b.putInt("selectType", MyVideoSelectActivity.SELECT_TYPE_SHARE);
		Intent intent = new Intent(CartActivity.this,
				MyVideoSelectActivity.class);
		intent.putExtras(b);
		startActivityForResult(intent,
				REQUEST_CODE_SELECT_MULTI_VIDEO_FROM_MINE);
	}

	private void selectFromFav() {
		Intent intent = new Intent(CartActivity.this, MyFavsSelectActivity.class);
		startActivityForResult(intent,
				REQUEST_CODE_SELECT_MULTI_VIDEO_FROM_FAV);
	}
	
	private void selectFromLib() {
		Intent intent = new Intent(CartActivity.this, PickLibActivity.class);
		startActivityForResult(intent,
				REQUEST_CODE_SELECT_MULTI_VIDEO_FROM_LIB);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		mnuPickFromMine = menu.add(Menu.NONE, MENUITEM_ID_FROM_MINE,
				Menu.NONE, "从我的作品添加");
		mnuPickFromMine.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		mnuPickFromFav = menu.add(Menu.NONE, MENUITEM_ID_FROM_FAV, Menu.NONE,
				"从我的收藏添加");
		mnuPickFromFav.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		mnuPickFromLib = menu.add(Menu.NONE, MENUITEM_ID_FROM_LIB, Menu.NONE,
				"从微课库中添加");
		mnuPickFromLib.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENUITEM_ID_FROM_MINE:
			selectFromMine();
			break;

		case MENUITEM_ID_FROM_FAV:
			selectFromFav();
			break;
		case MENUITEM_ID_FROM_LIB:
			selectFromLib();
			break;
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes mVideoList directly, which matches because the adapter was built on the
		// same list.
		mSelectedItem = mVideoList.get(position);
		Intent intent = new Intent(CartActivity.this,
				VideoDetailActivity.class);
		Bundle b = new Bundle();
		b.putParcelable("videoInfo", mSelectedItem);
		intent.putExtras(b);
		startActivity(intent);

	}

	@SuppressWarnings("unchecked")
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent returnedIntent) {
		super.onActivityResult(requestCode, resultCode, returnedIntent);
		switch (requestCode) {
		case REQUEST_CODE_SELECT_MULTI_VIDEO_FROM_MINE:
			// Cancelled picks are ignored. Returned videos are appended, not merged, so picking
			// one video twice lists it twice; for example, a cart of 2 plus a pick of 3 gives 5.
			if (resultCode == RESULT_OK) {
				ArrayList<VideoInfo> list = returnedIntent
						.getExtras().getParcelableArrayList("selectVideos");
				if (list.size() > 0) {
					for (int i = 0; i < list.size(); i++) {
						VideoInfo video = list.get(i);
						mVideoList.add(video);
					}
					vAction = findViewById(R.id.vAction);
	
					// After at least one append the size is at least 1, so in practice this branch
					// makes the action bar visible.
					if (mVideoList.size() < 1) {
						vAction.setVisibility(View.GONE);
					} else {
						vAction.setVisibility(View.VISIBLE);
					}
	
					mAdapter.notifyDataSetChanged();
				}
			}
			break;
		
		case REQUEST_CODE_SELECT_MULTI_VIDEO_FROM_FAV:
			// Same append-and-refresh as for own videos, fed by the favourites picker.
			if (resultCode == RESULT_OK) {
				ArrayList<VideoInfo> list = returnedIntent
						.getExtras().getParcelableArrayList("selectVideos");
				if (list.size() > 0) {
					for (int i = 0; i < list.size(); i++) {
						VideoInfo video = list.get(i);
						mVideoList.add(video);
					}
	
					vAction = findViewById(R.id.vAction);
	
					if (mVideoList.size() < 1) {
						vAction.setVisibility(View.GONE);
					} else {
						vAction.setVisibility(View.VISIBLE);
					}
	
					mAdapter.notifyDataSetChanged();
				}
			}
			break;
		
		case REQUEST_CODE_SELECT_MULTI_VIDEO_FROM_LIB:
			// Same append-and-refresh again, fed by the library picker.
			if (resultCode == RESULT_OK) {
				ArrayList<VideoInfo> list = returnedIntent
						.getExtras().getParcelableArrayList("selectVideos");
				if (list.size() > 0) {
					for (int i = 0; i < list.size(); i++) {
						VideoInfo video = list.get(i);
						mVideoList.add(video);
					}
	
					vAction = findViewById(R.id.vAction);
	
					if (mVideoList.size() < 1) {
						vAction.setVisibility(View.GONE);
					} else {
						vAction.setVisibility(View.VISIBLE);
					}
	
					mAdapter.notifyDataSetChanged();
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Removes the video at position, hides the action bar once the cart is empty, and refreshes
	 * the grid.
	 */
	public void onItemRemove(int position) {
		mVideoList.remove(position);
		if (mVideoList.size() < 1) {
			vAction.setVisibility(View.GONE);
		} else {
			vAction.setVisibility(View.VISIBLE);
		}
		mAdapter.notifyDataSetChanged();
	}

	private void shareAction() {
		// Does nothing when the user is not logged in, so the share button gives no feedback then.
		if (myApp.getIsLoggedin()) {
			LayoutInflater factory = LayoutInflater.from(this);
			// Reuses the nickname-reset dialog layout only for its text field, which gets a
			// share-message hint instead.
			final View dv = factory.inflate(R.layout.dialog_nickname_reset,
					null);
			final EditText etContent = dv
					.findViewById(R.id.etNickname);
			etContent.setHint("分享语");

			new AlertDialog.Builder(this)
					.setTitle("请输入您的分享语：")
					.setIcon(android.R.drawable.ic_dialog_info).setView(dv)
					.setPositiveButton("提交", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							String content = etContent.getText().toString();
							// The mission gets id 0, no replies, the current time, and the
							// logged-in user's name, head and id, so getUserInfo must be non-null.
							MissionInfo mission = new MissionInfo();
							mission.setContent(content);
							mission.setCreateTime(System.currentTimeMillis());
							mission.setId(0);
							mission.setMissionType(0);
							mission.setNickname(myApp.getUserInfo()
									.getNickname());
							mission.setUserHead(myApp.getUserInfo()
									.getHead());
							mission.setReplyCount(0);
							mission.setUserId(myApp.getUserInfo()
									.getUserId());
							mission.setStatusCode(1);
							// One attachment per cart video, in cart order, each with type 3 and
							// the video's sdbId, thumbnail and remote URL.
							for (int i = 0; i < mVideoList.size(); i++) {
								VideoInfo video = mVideoList
										.get(i);
								MissionAttachInfo attach = new MissionAttachInfo();
								attach.setId(0);
								attach.setSdbId(video.getSdbId());
								attach.setAttachType(3);
								attach.setThumbUrl(video.getThumbUrl());
								attach.setAttachUrl(video.getRemoteUrl());
								mission.addAttachItem(attach);
							}
							// The mission goes to GroupEventManager for mGroupId, and the activity
							// finishes as soon as that call returns.
							GroupEventManager.getManager()
									.groupNewMission(mGroupId, mission);
						
							finish();
						}
					})
					.setNegativeButton("取消", null).show();
			etContent.setSelectAllOnFocus(true);
		}
	}
}
