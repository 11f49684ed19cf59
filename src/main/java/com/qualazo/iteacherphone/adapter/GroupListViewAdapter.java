/*
 * Binds GroupInfo entries to list rows that show group name, group and manager avatars, manager
 * nickname, member count, description and catalog name. Avatars load asynchronously through the
 * shared image loader held by TabsActivity, and tapping a manager avatar opens UserInfoActivity
 * for that group's manager. When the adapter is built with allowSelect, each row also shows a
 * selection marker. changeSelection toggles the marker in place, and getView redraws it from the
 * item's selected flag, hiding it for closed groups. refreshData swaps in a new list and triggers
 * a redraw.
 */
package com.qualazo.iteacherphone.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.TabsActivity;
import com.qualazo.iteacherphone.UserInfoActivity;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.components.CircularImage;
import com.qualazo.iteacherphone.manager.CatalogManager;
import com.qualazo.iteacherphone.model.bean.GroupInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

/**
 * GroupListView适配器
 */
public class GroupListViewAdapter extends BaseAdapter {

    private static final String TAG = GroupListViewAdapter.class.getSimpleName();

    private BaseApplication myApp;

    private Context ctx;
    private List<GroupInfo> coll;
    private LayoutInflater mInflater;
    /**
     * Fixed at construction; when false imgQueueMultiSelected is never looked up and stays null,
     * so changeSelection does nothing and the selection block in getView is skipped.
     */
    private boolean mAllowSelect = false;

    public GroupListViewAdapter(Context context, List<GroupInfo> coll, boolean allowSelect) {
        this.ctx = context;
        this.coll = coll;
        this.mInflater = LayoutInflater.from(context);
        myApp = BaseApplication.getInstance();
        mAllowSelect = allowSelect;
    }

    public void refreshData(List<GroupInfo> coll) {
        this.coll = coll;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {

        return coll.size();

    }

    @Override
    public Object getItem(int position) {
        return coll.get(position);

    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Takes a row view produced by getView, whose tag holds a ViewHolder, and that row's position.
     * It flips the item's selected flag and updates only that row's marker, with no full
     * notifyDataSetChanged.
     */
    public void changeSelection(View v, int position) {
        if (mAllowSelect) {
            if (coll.get(position).getSelected()) {
                coll.get(position).setSelected(false);
            } else {
                coll.get(position).setSelected(true);
            }
            ((ViewHolder) v.getTag()).imgQueueMultiSelected.setSelected(coll.get(position).getSelected());
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final GroupInfo item = coll.get(position);
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.group_show_item, null);
            viewHolder = new ViewHolder();
            viewHolder.tvGroupName = convertView.findViewById(R.id.tvGroupName);
            viewHolder.ivGroupHead = convertView.findViewById(R.id.ivGroupHead);
            viewHolder.ivManagerHead = convertView.findViewById(R.id.ivManagerHead);
            viewHolder.tvManagerName = convertView.findViewById(R.id.tvManagerName);
            viewHolder.tvMemberCount = convertView.findViewById(R.id.tvMemberCount);
            viewHolder.tvDescr = convertView.findViewById(R.id.tvDescr);
            viewHolder.tvCatalog = convertView.findViewById(R.id.tvCatalog);
            if (mAllowSelect) {
                viewHolder.imgQueueMultiSelected = convertView.findViewById(R.id.imgQueueMultiSelected);
            }
            // The listener is attached once per inflated row, so it cannot capture a position; it
            // reads the position from the avatar's tag, which getView resets on every bind.
            viewHolder.ivManagerHead.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int p = (Integer) v.getTag();

                    // Start new Activity
                    Bundle bundle = new Bundle();
                    // The target activity receives type 0 and the id of the manager of the tapped
                    // row's group.
                    bundle.putInt("type", 0);
                    bundle.putLong("userId", coll.get(p).getManagerId());
                    Intent intent = new Intent(ctx, UserInfoActivity.class);
                    intent.putExtras(bundle);
                    ctx.startActivity(intent);
                }
            });
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Must be set on every bind, recycled rows included, or a tap would open the manager of
        // the group the row showed before.
        viewHolder.ivManagerHead.setTag(position);

        String groupName = item.getGroupName();
        viewHolder.tvGroupName.setText(groupName);

        // A new options object is built on every bind. The default group head is the placeholder
        // while loading and for an empty URI, ic_error shows on failure, images are cached in
        // memory only, and they are drawn with 5-pixel rounded corners in RGB_565.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.default_group_head)
                .showImageForEmptyUri(R.drawable.default_group_head)
                .showImageOnFail(R.drawable.ic_error)
                .cacheInMemory(true)
                .cacheOnDisc(false)
                .displayer(new RoundedBitmapDisplayer(5))
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        TabsActivity.imageLoader.displayImage(item.getGroupHead(), viewHolder.ivGroupHead, options);
        viewHolder.ivGroupHead.setTag(item.getGroupHead());

        // Same settings as the group avatar, except the placeholder is the default user head.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.default_user_head)
                .showImageForEmptyUri(R.drawable.default_user_head)
                .showImageOnFail(R.drawable.ic_error)
                .cacheInMemory(true)
                .cacheOnDisc(false)
                .displayer(new RoundedBitmapDisplayer(5))
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        TabsActivity.imageLoader.displayImage(item.getManagerHead(), viewHolder.ivManagerHead, options);
        viewHolder.tvManagerName.setText(item.getManagerNickname());
        viewHolder.tvMemberCount.setText("成员：" + String.valueOf(item.getMemberCount()));
        viewHolder.tvDescr.setText(item.getDescr());

        String strCatalog = CatalogManager.getInstance(ctx).getName2ByCode(item.getCatalogCode());
        viewHolder.tvCatalog.setText("类别：" + strCatalog);

        if (mAllowSelect) {
            // Closed groups hide the marker with GONE, which frees its space. The selected flag is
            // still applied below, so the marker is correct if the row is later reused for an open
            // group.
            if (item.getIsClosed()) {
                viewHolder.imgQueueMultiSelected.setVisibility(View.GONE);
            } else {
                viewHolder.imgQueueMultiSelected.setVisibility(View.VISIBLE);
            }
            viewHolder.imgQueueMultiSelected.setSelected(item.getSelected());
        }

        return convertView;
    }

    public static class ViewHolder {
        public TextView tvGroupName, tvManagerName, tvMemberCount, tvDescr, tvCatalog;
        public ImageView imgQueueMultiSelected, ivGroupHead;
        public CircularImage ivManagerHead;
    }
}
