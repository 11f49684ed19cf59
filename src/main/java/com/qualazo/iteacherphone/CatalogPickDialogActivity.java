/*
 * Lets the user walk down a catalog tree and return the chosen catalog code to the caller. The
 * starting code comes from the launching intent. initView builds a breadcrumb row of up to three
 * levels ending at that catalog and fills the grid with its children. Tapping a grid item goes
 * down one level and adds a crumb. A crumb's remove icon drops that crumb and later ones, then
 * steps back to its parent. OK returns "catalogCode"; Cancel or an unhandled touch closes with
 * RESULT_CANCELED.
 */
package com.qualazo.iteacherphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qualazo.iteacherphone.adapter.CatalogViewAdapter;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.manager.CatalogManager;
import com.qualazo.iteacherphone.model.bean.CatalogInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 类目选择列表
 */
public class CatalogPickDialogActivity extends Activity implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	/**
	 * When true, OK accepts only a catalog that has no children.
	 */
	private boolean mIsLeaf = false;
	private CatalogViewAdapter mAdapter;
	private BaseApplication   myApp;
    private ViewGroup mSelectedRoot;

	/**
	 * mParentCatalog is the node whose children fill the grid; mRootCatalog is the tree root,
	 * looked up with a null code.
	 */
	private CatalogInfo mParentCatalog, mRootCatalog;
	/**
	 * "000000" is the root code and means nothing is picked yet; OK refuses it.
	 */
	private String mSelectedCatalogCode = "000000";
	/**
	 * Same list instance the adapter reads; readCatalog refills it in place, so callers must call
	 * notifyDataSetChanged afterwards.
	 */
	private List<CatalogInfo> mCatalogList = new ArrayList<CatalogInfo>();
	private GridView mTopicGridView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_catalog_pick);
		myApp = (BaseApplication)getApplication();
		Bundle extras = getIntent().getExtras();
		// Both extras must be read before initView, which builds the breadcrumb from the selected
		// code.
		mIsLeaf = extras.getBoolean("isLeaf");
		mSelectedCatalogCode = extras.getString("selectedCatalogCode");
		mRootCatalog = CatalogManager.getInstance(this).getCatalog(null);
		initView();
	}

	protected void initView() {
		mTopicGridView = findViewById(R.id.gvTopics);
		mAdapter = new CatalogViewAdapter(this, mCatalogList);
		mTopicGridView.setAdapter(mAdapter);
		mTopicGridView.setOnItemClickListener(this);
		Button btnOK = this.findViewById(R.id.btnOK);
		Button btnCancel = this.findViewById(R.id.btnCancel);
		btnOK.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
        mSelectedRoot = findViewById(R.id.selectedArea);

		// 创建已选择的项目显示的条目View
		CatalogInfo catalog = CatalogManager.getInstance(this).getCatalog(mSelectedCatalogCode);
        // The grid starts on the selected catalog's children, not on its siblings.
        mParentCatalog = catalog;
		LayoutInflater inflater = LayoutInflater.from(this);
		View selectedTopicView = inflater.inflate(R.layout.topic_selected, null);
		selectedTopicView.setTag(catalog.getCode()); 
		TextView tvSlectedTopic = selectedTopicView
				.findViewById(R.id.tvSlectedTopic);
		tvSlectedTopic.setText(catalog.getName());
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		selectedTopicView.setLayoutParams(param);
		// 添加到当前选择视图
		mSelectedRoot.addView(selectedTopicView, 0);
		ImageView  removeView=selectedTopicView.findViewById(R.id.ivRemove);
		removeView.setTag(catalog); 		
		removeView.setOnClickListener(this);
		// 读取上3级目录
		CatalogInfo parent = catalog.getParent();
		// The root code never gets a crumb.
		if (parent != null && !parent.getCode().equals("000000")) {
			selectedTopicView = inflater.inflate(R.layout.topic_selected, null);
			selectedTopicView.setTag(parent.getCode()); 
			tvSlectedTopic = selectedTopicView
					.findViewById(R.id.tvSlectedTopic);
			tvSlectedTopic.setText(parent.getName());
			param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			selectedTopicView.setLayoutParams(param);
			// 添加到当前选择视图
			mSelectedRoot.addView(selectedTopicView, 0);
			removeView=selectedTopicView.findViewById(R.id.ivRemove);
			removeView.setTag(parent); 		
			removeView.setOnClickListener(this);
		}
		// Only ancestors up to the grandparent are shown; deeper ones get no crumb.
		CatalogInfo parentParent = parent != null ? parent.getParent() : null;
		if (parentParent != null && !parentParent.getCode().equals("000000")) {
			selectedTopicView = inflater.inflate(R.layout.topic_selected, null);
			selectedTopicView.setTag(parentParent.getCode()); 
			tvSlectedTopic = selectedTopicView
					.findViewById(R.id.tvSlectedTopic);
			tvSlectedTopic.setText(parentParent.getName());
			param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			selectedTopicView.setLayoutParams(param);
			// 添加到当前选择视图
			mSelectedRoot.addView(selectedTopicView, 0);
			removeView=selectedTopicView.findViewById(R.id.ivRemove);
			removeView.setTag(parentParent); 		
			removeView.setOnClickListener(this);
		}
		// Runs inside onCreate, before the grid's first layout reads the adapter.
		readCatalog(mParentCatalog);
	}

	/**
	 * 回退到指定的类目
	 * 
	 * @param code
	 */
	public void backTo(String code) {
		mCatalogList.clear();
		// 如果是回退到根目录，则显示根目录下的第一层
		if (code.equals("000000")) {
			mParentCatalog = mRootCatalog;
			mSelectedCatalogCode = "000000";
			readCatalog(mParentCatalog);
		} else {
			CatalogInfo catalog = CatalogManager.getInstance(this).getCatalog(
					code);

			// 裁到指定code的上一级
			mParentCatalog = catalog.getParent();
			mSelectedCatalogCode = mParentCatalog.getCode();
			readCatalog(mParentCatalog);
		}
	}

	/**
	 * 以指定类目为节点开始读目录数据
	 * 
	 * @param parent
	 */
	public void readCatalog(CatalogInfo parent) {
		// Fills the shared list rather than replacing it, so the adapter's reference stays valid.
		mCatalogList.clear();
		// 读取该类目下的子类目
		List<CatalogInfo> items = parent.getChildren();
		for (int i = 0; i < items.size(); i++) {
			CatalogInfo catalogInfo = items.get(i);
			mCatalogList.add(catalogInfo);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		// An activity only gets touches its views did not consume; returning true marks the event
		// handled after closing as cancelled.
		setResult(Activity.RESULT_CANCELED);
		finish();
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		CatalogInfo item = mCatalogList.get(position);
		String newCode = item.getCode();
		// 先从code找到相应的目录
		mParentCatalog = mParentCatalog.getChild(newCode);
		// 读取新code下的目录数据
		readCatalog(mParentCatalog);
		mAdapter.notifyDataSetChanged();

		// The new crumb is appended at the end because it is deeper than every crumb already
		// shown.
		mSelectedCatalogCode = newCode;
		// 创建已选择的项目显示的条目View
		View selectedTopicView = LayoutInflater.from(this).inflate(
				R.layout.topic_selected, null);
		selectedTopicView.setTag(item.getCode()); 
		TextView tvSlectedTopic = selectedTopicView
				.findViewById(R.id.tvSlectedTopic);
		tvSlectedTopic.setText(item.getName());
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		selectedTopicView.setLayoutParams(param);
		// 添加到当前选择视图
		mSelectedRoot.addView(selectedTopicView);
		ImageView removeView=selectedTopicView.findViewById(R.id.ivRemove);
		removeView.setTag(item); 		
		removeView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {		
		if (v.getId() == R.id.btnCancel) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		} else if (v.getId() == R.id.btnOK) {
			if (mSelectedCatalogCode.equals("000000")) {
				Toast toast = Toast.makeText(CatalogPickDialogActivity.this,
						"请选择类别!", Toast.LENGTH_SHORT);
				toast.show();
			} else {
				// The node is looked up again by code, and OK is blocked while it still has
				// children.
				if (mIsLeaf) {
					CatalogInfo selectedCatalog = CatalogManager.getInstance(
							this).getCatalog(mSelectedCatalogCode);
					if (selectedCatalog.getChildren().size() > 0) {
						Toast toast = Toast.makeText(
								CatalogPickDialogActivity.this, "请选择到最后一层类别!",
								Toast.LENGTH_SHORT);
						toast.show();
					} else {
						// The code under "catalogCode" is the only data returned to the caller.
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("catalogCode", mSelectedCatalogCode);
						intent.putExtras(bundle);
						setResult(Activity.RESULT_OK, intent);
						finish();
					}
				} else {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("catalogCode", mSelectedCatalogCode);
					intent.putExtras(bundle);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}
		} else if (v.getId() == R.id.ivRemove) {
			CatalogInfo item=(CatalogInfo) v.getTag();
			String code=item.getCode();
			int length = mSelectedRoot.getChildCount();
			List<View> removeList=new ArrayList<View>();
			int i;
			for (i = 0; i < length; i++) {
                 View child = mSelectedRoot.getChildAt(i);
                 // Crumb tags are read as hex numbers. Example: with crumbs "010000", "010200",
                 // "010203", removing "010200" compares against 0x010200, so the first crumb stays
                 // and the last two go. This relies on deeper codes comparing larger.
                 int icode=Integer.parseInt((String)child.getTag(),16);
                 if (icode>=Integer.parseInt(code,16)){
                	 removeList.add(child);
                 }                
			}
			// Views are removed in a second pass because removing them by index inside the first
			// loop would shift later children and skip some.
			for (i = 0; i < removeList.size(); i++) {
                 View child = removeList.get(i);
                 mSelectedRoot.removeView(child);                
			}
			backTo(code);
			// backTo refilled the shared list, so the grid must be refreshed.
			mAdapter.notifyDataSetChanged();
		}
	}
}
