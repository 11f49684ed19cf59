/*
 * Drives the save flow for a lesson video, either freshly recorded or already stored, through up
 * to four screens: title and description, topic catalog, folder, and public or private. onCreate
 * reads the intent extras, inflates the four layouts once and shows step 1. Each setViewN swaps
 * its layout into mViewGroup and calls findN, which wires listeners only on the first visit. The
 * choices from the catalog and folder steps live in mSelectedCatalogCode and
 * mSelectedCustomFolderId until step 4 writes them through RecordVideoService. When the incoming
 * catalog code is "000000" the steps run 1→2→3→4; otherwise step 1 jumps straight to step 4.
 */
package com.qualazo.iteacherphone;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.qualazo.iteacherphone.adapter.CatalogViewAdapter;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.common.Constants;
import com.qualazo.iteacherphone.db.CustomFolderService;
import com.qualazo.iteacherphone.db.RecordVideoService;
import com.qualazo.iteacherphone.manager.CatalogManager;
import com.qualazo.iteacherphone.manager.UploadManager;
import com.qualazo.iteacherphone.manager.VideoEventManager;
import com.qualazo.iteacherphone.model.bean.CatalogInfo;
import com.qualazo.iteacherphone.model.bean.CustomFolderInfo;
import com.qualazo.iteacherphone.model.bean.VideoInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

/**
 * Also serves as the item click listener for the step 2 catalog grid, so onItemClick below handles
 * drilling into catalogs.
 */
public class SaveActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

	private Toolbar toolbar;
	private ViewGroup mViewGroup;
	private BaseApplication myApp;
	
	/**
	 * Catalog code passed in by the caller; the value "000000" turns on the catalog and folder
	 * steps, and any other value skips them.
	 */
	private String mCatalogCode;
	/**
	 * Only used to seed mSelectedCustomFolderId; the folder spinner changes the selected copy, not
	 * this one.
	 */
	private long mCustomFolderId;
	/**
	 * Catalog whose children are currently shown in the grid; it moves down on each grid click and
	 * back up in backTo.
	 */
	private CatalogInfo mParentCatalog;
	/**
	 * Assigned only when mCatalogCode is "000000", and backTo relies on it to return the grid to
	 * the top level.
	 */
	private CatalogInfo mRootCatalog;
	
	/**
	 * An id of 0 marks a recording with no database row yet; discard() and the Complete button
	 * both branch on it.
	 */
	private VideoInfo mVideoInfo;
	
    //1:保存信息, 2:选择专题, 3:保存目录, 4:公开设置
    private int selectedViewIndex = 1;

    /**
     * The four step layouts are inflated once and reused, so listeners set in findN stay attached
     * across screen switches.
     */
    View layout1;

    View layout2;


    View layout3;


    View layout4;

    //过程1参数
    private EditText mEtTitle;
    private EditText mEtDescription;

    
    //过程2参数
    private GridView mTopicGridView;
    private CatalogViewAdapter mAdapter;
	private Button mBtnNext;
    
    /**
     * Guards find2 so the grid adapter and button listeners are created only on the first visit to
     * step 2.
     */
    boolean view2Loaded = false;
    
    //过程3参数
    boolean view3Loaded = false;
    private Spinner mFolderSpinner;
    private ArrayAdapter<String> mFolderAdapter;
    
    
    
    //过程4参数
    boolean view4Loaded = false;
    private RadioGroup radioGroup;
    private RadioButton mRadioPublic = null;
    private RadioButton mRadioPrivate = null;
 
    

    
	/**
	 * The same list object is handed to CatalogViewAdapter, so readCatalog and backTo must clear
	 * and refill it in place; assigning a new list would leave the adapter showing stale items.
	 */
	private List<CatalogInfo> mCatalogList = new ArrayList<CatalogInfo>();


	/**
	 * The deepest catalog picked so far; it starts as mCatalogCode and is what step 4 saves the
	 * video under.
	 */
	private String mSelectedCatalogCode;
	/**
	 * Zero matches spinner position 0, the catalog's own root entry, which has no custom folder.
	 */
	private long mSelectedCustomFolderId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_save);
		
		//添加界面Toolbar
		toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("保存微课");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		
		myApp = (BaseApplication)getApplication();
		
		// getExtras() is dereferenced without a null check, so the activity has to be started with
		// extras.
		Bundle bundle = this.getIntent().getExtras();
		mCatalogCode = "000000";
		mCustomFolderId = 0;
		
		//获取录制数据
		if (bundle.containsKey("catalogCode")) {
			mCatalogCode = bundle.getString("catalogCode");
		}
		
		if (bundle.containsKey("customFolderId")) {
			mCustomFolderId = bundle.getLong("customFolderId");
		}
		
		// The two ways in: a "videoInfo" extra means an existing video is being edited; otherwise
		// file, duration and thumb describe a new recording.
		if (bundle.containsKey("videoInfo")) {
			//播放界面点击微课“编辑”按钮
			mVideoInfo = bundle.getParcelable("videoInfo");
			
		}else {
			//录制结束界面，点击“保存”按钮
			String filename = bundle.getString("file");
			long duration = bundle.getLong("duration");
			String thumbFile = bundle.getString("thumb");
			
			mVideoInfo = new VideoInfo();
			mVideoInfo.setId(0);
			mVideoInfo.setCreateTime(System.currentTimeMillis());
			mVideoInfo.setFilename(filename);
			mVideoInfo.setDuration(duration);	
			mVideoInfo.setThumb(thumbFile);
			
			// The size is read from disk under RECORD_PATH; File.length() gives 0 when the file
			// does not exist.
			File file = new File(Constants.RECORD_PATH + "/" + filename);
			mVideoInfo.setFilesize(file.length());
		}
   
        mViewGroup = findViewById(R.id.viewGroup);
        mSelectedCatalogCode = mCatalogCode;
        // The catalog tree is loaded only when the catalog step can be reached; with a preset
        // code, step 2 is never shown and mRootCatalog stays null.
        if (mCatalogCode.equals("000000")) {
        	mRootCatalog = CatalogManager.getInstance(SaveActivity.this).getCatalog(null);
        	mParentCatalog = mRootCatalog;
        	readCatalog(mParentCatalog);
        }
        
        
        mSelectedCustomFolderId = mCustomFolderId;
        
        //LayoutInflater是用来找layout文件夹下的xml布局文件，并且实例化！
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with no parent; each layout only gets one when its setViewN adds it to
        // mViewGroup.
        layout1 = inflater.inflate(R.layout.view_save_1, null);
        layout2 = inflater.inflate(R.layout.view_save_2, null);
        layout3 = inflater.inflate(R.layout.view_save_3, null);
        layout4 = inflater.inflate(R.layout.view_save_4, null);
        
        //初始过程1
        setView1();

        Button btnNext = layout1.findViewById(R.id.btnNext);
        mEtTitle = findViewById(R.id.etTitle);
        mEtDescription = findViewById(R.id.etDescription);
        // In edit mode this fills the fields from the stored video; a new recording has no title,
        // so the fields start empty.
        String title = mVideoInfo.getTitle();
        if (title != null &&  !title.equals("")) {
        	mEtTitle.setText(title);
        }
        
        String description = mVideoInfo.getDescription();
        if (description != null &&  !description.equals("")) {
        	mEtDescription.setText(description);
        }
        
        mEtDescription.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        	@Override
        	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				switch (actionId) {
				case EditorInfo.IME_ACTION_DONE:
					   // Done on the description keyboard acts like Next, with the same empty-field
					   // checks. Step 4 reads the EditTexts directly.
					   InputMethodManager inputMethodManager=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					   if (inputMethodManager!=null) {  
						   inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					   } 
					   layout1.findViewById(R.id.btnNext).performClick();
				    break;
				default:break;
				}
				// Returning true consumes every editor action, not only Done.
				return true;
			}     
        	
        });
        
        btnNext.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                	String title = mEtTitle.getText().toString();
                	if (title == null || title.equals("") ) {
                		Toast.makeText(SaveActivity.this, "微课名称不能为空", Toast.LENGTH_LONG).show();
                	}else {
                		String descr = mEtDescription.getText().toString();
                		if (descr == null || descr.equals("")) {
	                		Toast.makeText(SaveActivity.this, "微课介绍不能为空", Toast.LENGTH_LONG).show();
                		}else {
                    		mVideoInfo.setTitle(title);
                    		mVideoInfo.setDescription(descr);
                    		// This is the same branch that decides the step count: root mode goes
                    		// on to catalog selection, and a preset catalog goes straight to
                    		// visibility.
                    		if (mCatalogCode.equals("000000")) {
	                            setView2();
                    		}else {
                    			setView4();
                    		}
                    	}            		
                	}
                }
        });
        
        mEtTitle.setFocusable(true);
        mEtTitle.setFocusableInTouchMode(true);
        mEtTitle.requestFocus();
        mEtTitle.requestFocusFromTouch();
	}

	/**
	 * No menu items are inflated; only the toolbar's Up arrow is handled, in
	 * onOptionsItemSelected.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		return true;
	}

	//放弃编辑
	private void discard() {
		// Only an unsaved recording loses its video and thumbnail files; cancelling an edit of a
		// stored video leaves its files in place. File.delete() just returns false if a file is
		// missing.
		if (mVideoInfo.getId() == 0) {		
			//删除视频
			File file = new File(Constants.RECORD_PATH  + "/" + mVideoInfo.getFilename());
			file.delete();
			
			File file1 = new File(Constants.THUMB_PATH  + "/" + mVideoInfo.getThumb());
			file1.delete();
		
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up steps back one screen and mirrors the Prev buttons; only on step 1 does it
			// discard the files and close.
			if (selectedViewIndex == 1) {
				discard();
				finish();
			}else if (selectedViewIndex == 2){
				setView1();
			}else if (selectedViewIndex == 3) {
				setView2();
			}else if (selectedViewIndex == 4) {
				// Step 4 was reached from step 3 only in root mode, so the way back depends on the
				// same "000000" test used going forward.
				if (mCatalogCode.equals("000000")) {
					setView3();
				}else {
					setView1();
				}
			}

			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
    
    private void setView1() {
    	selectedViewIndex = 1;
    	// Clearing first matters because a View can have only one parent: adding a layout that is
    	// still attached, for example calling setView1 twice, would throw.
    	mViewGroup.removeAllViews();
        mViewGroup.addView(layout1);	
	}
    
    private void setView2() {
    	selectedViewIndex = 2;
    	mViewGroup.removeAllViews();
        mViewGroup.addView(layout2);	
        
        find2();
	}
    
    private void setView3() {
    	selectedViewIndex = 3;
    	mViewGroup.removeAllViews();
        mViewGroup.addView(layout3);	
        
        find3();
	}
    
    private void setView4() {
    	selectedViewIndex = 4;
    	mViewGroup.removeAllViews();
        mViewGroup.addView(layout4);	
        
        find4();
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
   	 // Hardware Back leaves from any step, unlike Up: it discards an unsaved recording and
   	 // finishes at once. Repeated key events are ignored.
   	 if((keyCode == KeyEvent.KEYCODE_BACK)  && event.getRepeatCount() == 0)
       {
       	discard();
    	finish();
       }
    	return  super.onKeyDown(keyCode, event);  
   	 
   }

	/**
	 * Runs on every visit to step 2 but builds the grid and buttons only once; later visits reuse
	 * the adapter bound to mCatalogList.
	 */
	private void find2() {
		if (!view2Loaded) {
	        mTopicGridView = layout2.findViewById(R.id.gvTopics);
	        
			mAdapter = new CatalogViewAdapter(SaveActivity.this, mCatalogList);
			mTopicGridView.setAdapter(mAdapter);
	        
			mTopicGridView.setOnItemClickListener(this);
			
			Button btnPrev = layout2.findViewById(R.id.btnPrev);
			btnPrev.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	setView1();
                } 
			});
			
			mBtnNext = layout2.findViewById(R.id.btnNext);
			mBtnNext.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		            	// Next is refused while the selected catalog still has children, so the
		            	// video can only be filed under a leaf. For example, if the selection
		            	// still has 3 subcatalogs, a toast is shown and the screen stays on step
		            	// 2.
		            	CatalogInfo selectedCatalog = CatalogManager.getInstance(SaveActivity.this).getCatalog(mSelectedCatalogCode);
		            	List<CatalogInfo> list=selectedCatalog.getChildren();
		            	if (list.size() > 0) {
		            		Toast.makeText(SaveActivity.this, "请设置好微课的类别后再继续...", Toast.LENGTH_LONG).show();
		            	}else {
		            		setView3();
		            	}
		            }
		    });
			view2Loaded = true;
		}
	}
    
    /**
     * Reached only after a new record is created while the user is logged in. Both buttons close
     * the activity; the upload's third argument is taken from the video's getIsUpload flag.
     */
    protected void uploadDialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage("是否立即上传微课到快讲云？如果您选择以后再说，还可以在我的作品中点击该微课的菜单进行上传。");
    	builder.setTitle("提示");
    	builder.setPositiveButton("立即上传", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
                Toast.makeText(SaveActivity.this, "微课上传中，请从\"创作--我的作品\"中的 相关目录查看上传进程...", Toast.LENGTH_LONG).show();
                if (SaveActivity.this.mVideoInfo.getIsUpload()) {
                	UploadManager.getManager().toUpload(mVideoInfo, null, true);
                }else {
                	UploadManager.getManager().toUpload(mVideoInfo, null, false);
                }
                SaveActivity.this.finish();
            }
        });
    	builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
                Toast.makeText(SaveActivity.this, "微课已保存，请从\"创作--我的作品\"中查看相关目录。", Toast.LENGTH_LONG).show();
                SaveActivity.this.finish();
            }
        });
    	AlertDialog internetDialog = builder.create();
        internetDialog.show();
    }

	private void find3() {
		if (!view3Loaded) {
			// On the first visit, spinner position 0 is the selected catalog's own name with
			// folder id 0. For a logged-in user, each of their folders in that catalog follows at
			// position i+1. With folders A and B, the list is [root, "- A", "- B"] and the map is
			// {0:0, 1:idA, 2:idB}.
			String rootFolderName = CatalogManager.getInstance(this).getName2ByCode(mSelectedCatalogCode);
			mFolderList.add(rootFolderName);
			mFolderMap.put(0, (long)0);
			
			CustomFolderService folderService = new CustomFolderService(this);
			if (myApp.getIsLoggedin()) {
				List<CustomFolderInfo> customFolders = folderService.findByCatalog(myApp.getUserInfo().getUserId(), mSelectedCatalogCode);
				for (int i = 0; i < customFolders.size(); i++) {
					mFolderList.add("- " + customFolders.get(i).getFolderName());
					
					//mFolderMap存放spinner的下标和收藏夹id的对应关系
					mFolderMap.put(i+1, customFolders.get(i).getFolderId());
				}
			}
			
			
			mFolderSpinner = layout3.findViewById(R.id.spinner1);
			// The tag records which catalog code the list was built for; later visits compare it
			// with mSelectedCatalogCode to decide whether to rebuild.
			mFolderSpinner.setTag(new String(mSelectedCatalogCode));
		
		    
			//将可选内容与ArrayAdapter连接起来，并设置下拉列表的风格
			mFolderAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mFolderList);
			mFolderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				
			//将adapter 添加到spinner中
			mFolderSpinner.setAdapter(mFolderAdapter);
		
    		//添加事件Spinner事件监听    
			mFolderSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
		
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Converts the spinner position into a folder id through mFolderMap, so the
					// list and the map must stay index-aligned.
					mSelectedCustomFolderId = mFolderMap.get(position);
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
    		}); 		
    		
    		Button btnCreateFolder = layout3.findViewById(R.id.btnCreateFolder);
    		// The folder button is hidden for guests because both the server request and the local
    		// folder record need the logged-in user's session and id.
    		if (myApp.getIsLoggedin()) {
    			btnCreateFolder.setVisibility(View.VISIBLE);
    		}else {
    			btnCreateFolder.setVisibility(View.INVISIBLE);
    		}
    		
            btnCreateFolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	addFolder();
                }
            });
            
			Button btnPrev = layout3.findViewById(R.id.btnPrev);
			btnPrev.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	setView2();
                } 
			});
			
			Button btnNext = layout3.findViewById(R.id.btnNext);
			btnNext.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	setView4();
                } 
			});
			
			view3Loaded = true;
		}else {
			//如果catalogCode变了，那么目录要重新显示，否则spinner保持上次的状态
			String sCode = (String) mFolderSpinner.getTag();
			if (!sCode.equals(mSelectedCatalogCode)) {
				// mFolderMap is not cleared; instead, positions 0..n are rewritten below, so every
				// position the new list shows maps to a fresh id.
				mFolderList.clear();
				mFolderSpinner.setTag(new String(mSelectedCatalogCode));
				mFolderSpinner.setSelection(0);
				// The folder choice resets to the root entry because folders from the previous
				// catalog no longer apply.
				mSelectedCustomFolderId = 0;
				String rootFolderName = CatalogManager.getInstance(this).getName2ByCode(mSelectedCatalogCode);
				mFolderList.add(rootFolderName);
				mFolderMap.put(0, (long)0);
				
				CustomFolderService folderService = new CustomFolderService(this);
	    		if (myApp.getIsLoggedin()) {
					List<CustomFolderInfo> customFolders = folderService.findByCatalog(myApp.getUserInfo().getUserId(), mSelectedCatalogCode);
					for (int i = 0; i < customFolders.size(); i++) {
						mFolderList.add("- " + customFolders.get(i).getFolderName());
						mFolderMap.put(i+1, customFolders.get(i).getFolderId());
					}
	    		}
				
				mFolderAdapter.notifyDataSetChanged();
			} 	
		}
	}

	/**
	 * Listeners are wired once, but the visibility block after the guard runs on every visit,
	 * because the selected catalog may have changed since the last one.
	 */
	private void find4() {
		if (!view4Loaded) {
	        radioGroup = layout4.findViewById(R.id.radioGroup);
	        mRadioPublic = layout4.findViewById(R.id.radioPublic);
	        mRadioPrivate = layout4.findViewById(R.id.radioPrivate);

			Button btnPrev = layout4.findViewById(R.id.btnPrev);
			btnPrev.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	// Mirrors Up: with a preset catalog, step 4 came straight from step 1.
                	if (!mCatalogCode.equals("000000")) {
						setView1();
					}else {
						setView3();
					}
                } 
			});
			
			Button btnComplete = layout4.findViewById(R.id.btnComplete);
			btnComplete.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		            	
		            	// Visibility is read from the radio group at save time; public is the
		            	// default unless the private button is checked.
		            	boolean isPrivate = false;
		            	if (radioGroup.getCheckedRadioButtonId() == R.id.radioPrivate)
		            		isPrivate = true;
		            		
		            	
		        		RecordVideoService recordVideoService = new RecordVideoService(SaveActivity.this);
		        		// New recordings are inserted. newCreateEx returns the stored VideoInfo,
		        		// which replaces mVideoInfo so that the event and any upload use the new
		        		// record's id.
		        		if (mVideoInfo.getId() == 0) {
		        			//创建
		        			long userId = 0;
		        	    	if (myApp.getIsLoggedin()) {
		        	    		userId = myApp.getUserInfo().getUserId();
		        	    	}
		        	    	
		        	    	mVideoInfo = recordVideoService.newCreateEx(mVideoInfo.getFilename(), 
		        	    			mVideoInfo.getThumb(), mVideoInfo.getDuration(), mVideoInfo.getFilesize(), 
		        	    			mVideoInfo.getCreateTime(), mSelectedCatalogCode, mEtTitle.getText().toString(), 
		        	    			mEtDescription.getText().toString(),
		        	    			userId, isPrivate, mSelectedCustomFolderId);
		                    	
		        	    	//通知相关界面，微课信息变了
		        	    	VideoEventManager.getManager().newVideo(mVideoInfo.getId(), mSelectedCatalogCode, mSelectedCustomFolderId, true);
		                    		
		        		}else {
		        			//更新微课
		        			recordVideoService.updateProperty(mVideoInfo.getId(), mSelectedCatalogCode, mEtTitle.getText().toString(), mEtDescription.getText().toString());

		        			mVideoInfo.setIsPrivate(isPrivate);
							mVideoInfo.setTitle(mEtTitle.getText().toString());
		        			mVideoInfo.setDescription(mEtDescription.getText().toString());

		        			//通知相关界面，微课信息变了
							VideoEventManager.getManager().videoPropertyUpdate(mVideoInfo.getId(), mVideoInfo.getCatalogCode(), mSelectedCatalogCode,
									mVideoInfo.getCustomFolderId(), mSelectedCustomFolderId, 
									mEtTitle.getText().toString(), mEtDescription.getText().toString());
									mVideoInfo.setCatalogCode(mSelectedCatalogCode);
									mVideoInfo.setCustomFolderId(mSelectedCustomFolderId);
								
									// The caller gets the edited VideoInfo back and uploads it
									// itself, so there is no upload prompt here.
									Intent intent = new Intent();  
									Bundle bundle = new Bundle();
									bundle.putParcelable("videoInfo", mVideoInfo);
									intent.putExtras(bundle);
									setResult(RESULT_OK, intent);
									finish();
									return;
		        		}		        		
		        		
		        		 // Only newly created records get here, because the edit branch returns
		        		 // early.
		        		 if (myApp.getIsLoggedin()) {
		        			 uploadDialog();
		        		 }else {
		                     Toast.makeText(SaveActivity.this, "微课已保存，请从\"创作--我的作品\"中查看相关目录。", Toast.LENGTH_LONG).show();
		                     finish();
		        		 }
		            }
		    });
			view4Loaded = true;
		}

		//判断mSelectedCatalogCode的前两个字是不是"0b"
		if (!mSelectedCatalogCode.substring(0, 2).equals("0b")) {
			radioGroup.setEnabled(false);
			mRadioPublic.setChecked(true);
			mRadioPrivate.setChecked(false);
			
			mRadioPrivate.setEnabled(false);
			mRadioPrivate.setEnabled(false);
			mRadioPrivate.setVisibility(View.INVISIBLE);
		}else {
			radioGroup.setEnabled(true);
			mRadioPrivate.setEnabled(true);
			mRadioPrivate.setEnabled(true);
			mRadioPrivate.setVisibility(View.VISIBLE);
		}
	}
	

	//点击子目录，重新加载Grid
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int idx, long id) {
		CatalogInfo item = mCatalogList.get(idx);			
		String newCode = item.getCode();
				
		// The clicked item is one of mParentCatalog's children, so it is looked up on that parent
		// rather than through CatalogManager.
		mParentCatalog = mParentCatalog.getChild(newCode);
		readCatalog(mParentCatalog);
		
		// readCatalog has already refilled mCatalogList in place; this makes the grid redraw it.
		mAdapter.notifyDataSetChanged();
		mSelectedCatalogCode = newCode;
		
		//获取选择的目录View
		View selectedTopicView = LayoutInflater.from(this).inflate(R.layout.topic_selected, null);
		selectedTopicView.setTag(item.getCode());
		final ViewGroup root = findViewById(R.id.selectedArea);
				
		TextView tvSlectedTopic = selectedTopicView.findViewById(R.id.tvSlectedTopic);
		tvSlectedTopic.setText(item.getName());
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		selectedTopicView.setLayoutParams(param);
		root.addView(selectedTopicView);
		
		//垃圾桶图标
		ImageView removeView = selectedTopicView.findViewById(R.id.ivRemove);
		// The trash icon carries its own CatalogInfo so the click handler knows which level is
		// being removed.
		removeView.setTag(item);
		removeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	
            	CatalogInfo item = (CatalogInfo) v.getTag();
            	String code = item.getCode();
            	
            	// Every chip whose code, read as hexadecimal, is at least the removed chip's code
            	// is dropped. For example, removing "1a00" (6656) also removes "1a10" (6672).
            	// Views are collected first and removed afterwards, because removing while
            	// indexing would shift the children.
            	int length = root.getChildCount();
            	List<View> removeList = new ArrayList<View>();
            	for (int i = 0; i < length; i++) {
            		View vv = root.getChildAt(i);
            		int icode = Integer.parseInt((String)vv.getTag(),16);
            		if (icode >= Integer.parseInt(code,16)) {
            			removeList.add(vv);
            		}
            	}
            	
            	for (int i = 0; i < removeList.size(); i++) {
            		View vv = removeList.get(i);
            		root.removeView(vv);
            	}

        		// The grid and the selection then return to the parent of the removed level.
        		backTo(code);
        		mAdapter.notifyDataSetChanged();
            }
    		
    	});	
	}
	
	public void backTo(String code) {
		// Clears the shared grid list before reloading it from the parent level.
		mCatalogList.clear();
		// Removing the root code goes back to the top level; for any other code, its parent
		// becomes both the grid source and the selected catalog. For example, removing catalog C
		// leaves the selection on C's parent.
		if (code.equals("000000")) {
			mParentCatalog = mRootCatalog;
			mSelectedCatalogCode = "000000";
			readCatalog(mParentCatalog);
		}else {
			CatalogInfo catalog = CatalogManager.getInstance(SaveActivity.this).getCatalog(code);
			mParentCatalog = catalog.getParent();
			mSelectedCatalogCode = mParentCatalog.getCode();
			readCatalog(mParentCatalog);
		}
	}
	
	
	public void readCatalog(CatalogInfo parent) {
		// Refills the list the adapter holds, in place; callers still have to call
		// notifyDataSetChanged.
		mCatalogList.clear();
		List<CatalogInfo> items = parent.getChildren();
	  	  for ( int i = 0 ; i < items.size(); i ++ ){
	  		  CatalogInfo catalogInfo = items.get(i);
	    	  mCatalogList.add(catalogInfo);
	  	  }
	}
	

	public void addFolder() {
		// Reuses the nickname dialog layout for entering a folder name; Submit hands the text to
		// AddFolderAsynTask.
		View dv = LayoutInflater.from(this).inflate(R.layout.dialog_nickname_reset, null);
		final EditText etContent = dv.findViewById(R.id.etNickname);
		etContent.setHint("文件夹名称");
		new AlertDialog.Builder(this)
		    .setTitle("新建文件夹")
		    .setIcon(android.R.drawable.ic_dialog_info)
		    .setView(dv)
		    .setPositiveButton("提交", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String contentText = etContent.getText().toString();
				
				AddFolderAsynTask addAsynTask = new AddFolderAsynTask();
				addAsynTask.execute(contentText);
						
			}
		    })
		    .setNegativeButton("取消", null)
		    .show();
		// Preselects any text in the field so that typing replaces it.
		etContent.selectAll();
	}
	
	/**
	 * mFolderList holds the spinner labels and mFolderMap maps each spinner position to a folder
	 * id; both are updated together in find3 and onPostExecute.
	 */
	private List<String> mFolderList = new ArrayList<String>();
	private Map<Integer, Long> mFolderMap = new HashMap<Integer, Long>();
	
	/* 异步线程实现 */
	class AddFolderAsynTask extends AsyncTask<String, Void, Void> {
		private String newName;
		private long folderId;
		
		/**
		 * Stays 0 on success. Otherwise it holds the server's err value, 101 for a non-200 status,
		 * 102 for a JSON error or 103 for an IO error.
		 */
		private int errCode = 0;
		
		@Override
		protected Void doInBackground(String... params) {
			newName = params[0];
			
	        HttpPost httppost;
	        DefaultHttpClient httpclient = null;
	    	try {
	    		// Connection attempts wait up to 5 seconds, and reads wait up to 30 seconds.
	    		HttpParams parms = new BasicHttpParams();
	    		parms.setParameter("charset", "UTF-8");
        		HttpConnectionParams.setConnectionTimeout(parms, 5000);
        		HttpConnectionParams.setSoTimeout(parms, 30000);
	    		httpclient = new DefaultHttpClient(parms);
	            httppost = new HttpPost("https://www.service.example/api/user/videoFolder");
	            // The request is authenticated with the app's stored session id, sent as a
	            // JSESSIONID cookie.
	            httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
	            
	            // The body is a form with a single videoFolder field whose value is JSON text
	            // containing type 0, the selected catalog and the new title.
	            JSONObject json = new JSONObject();
	            json.put("type", 0);
	            json.put("catalog", mSelectedCatalogCode);
	            json.put("title", newName);
	            
	            List <NameValuePair> paramList = new ArrayList <NameValuePair>();
	            paramList.add(new BasicNameValuePair("videoFolder", json.toString()));
	            
	            httppost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));
	            HttpResponse response = httpclient.execute(httppost); // 执行请求
	        	if(response.getStatusLine().getStatusCode() == 200) {
            		String strResult = EntityUtils.toString(response.getEntity()).trim();
            		JSONObject jsonObj;
            		jsonObj = new JSONObject(strResult);
            		
    		        errCode = jsonObj.getInt("err");
    		        // The folder is stored locally, under the server-issued id, only when the
    		        // server reports err 0.
    		        if (errCode == 0) {
	            		folderId = jsonObj.getLong("videofolderid");
	            		
						CustomFolderService folderService = new CustomFolderService(SaveActivity.this);
						folderService.addFolder(myApp.getUserInfo().getUserId(), folderId, newName, mSelectedCatalogCode);
    		        }
            	}else {
            		errCode = 101;
            	}
	    		
	    	} catch (JSONException e1) {
	    		errCode = 102;
	    	} catch (IOException e2) {
	    		errCode = 103;
	    	} finally {
	    		// Shutting down the connection manager releases the client's connections on every
	    		// path, including failures.
	    		if (httpclient != null) {
	    			httpclient.getConnectionManager().shutdown();
	    		}
	    	} 
	    	
	    	return null;	
	    }		
		
	    @Override
	    protected void onPostExecute(Void result) {
	    	// The new folder is appended, so its position is the old list size; with 3 entries it
	    	// lands at position 3. Selecting it fires onItemSelected, which sets
	    	// mSelectedCustomFolderId to the new id.
	    	if (errCode == 0) {
				mFolderList.add("- " + newName);
				mFolderMap.put(mFolderList.size()-1, folderId);
				mFolderAdapter.notifyDataSetChanged();
				mFolderSpinner.setSelection(mFolderList.size()-1);
				
				Toast toast = Toast.makeText(SaveActivity.this, "文件夹创建成功!",Toast.LENGTH_SHORT);  
				toast.show();
	    	}else {
				Toast toast = Toast.makeText(SaveActivity.this, "文件夹创建失败!",Toast.LENGTH_SHORT);  
				toast.show();
	    	}
	    }
	}
	
}
