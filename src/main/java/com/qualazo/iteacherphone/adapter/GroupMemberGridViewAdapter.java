/*
 * Binds GroupMemberInfo entries to grid cells that show a nickname, an avatar and, in check mode,
 * a checkbox overlay whose state is written back to the item's selected flag. An entry with id 0
 * is drawn as an add-member cell with a fixed icon and no overlay. Each cell's checkbox carries
 * its current row position in its tag, and the checked-change listener, created once per inflated
 * cell, uses that tag to find the item. Avatar loads are skipped when the cell already shows the
 * same head URL, which is tracked through the image view's tag.
 */
package com.qualazo.iteacherphone.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.TabsActivity;
import com.qualazo.iteacherphone.model.bean.GroupMemberInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

/**
 * GroupMemberGridView适配器
 */
public class GroupMemberGridViewAdapter extends BaseAdapter {

    private static final String TAG = GroupMemberGridViewAdapter.class.getSimpleName();

    private Context ctx;
    private List<GroupMemberInfo> coll;
    private LayoutInflater mInflater;

    public GroupMemberGridViewAdapter(Context context, List<GroupMemberInfo> coll) {
        this.ctx = context;
        this.coll = coll;
        this.mInflater = LayoutInflater.from(context);
    }

    public void refreshData(List<GroupMemberInfo> coll) {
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final GroupMemberInfo item = coll.get(position);
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.group_member_gridview_item, null);
            viewHolder = new ViewHolder();
            viewHolder.tvMemberNickname = convertView.findViewById(R.id.tvMemberNickname);
            viewHolder.ivMemberHead = convertView.findViewById(R.id.ivMemberHead);
            viewHolder.checkOverlay = convertView.findViewById(R.id.checkOverlay);
            viewHolder.cbSelected = convertView.findViewById(R.id.checkBox1);
            viewHolder.cbSelected.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // the view may be recycled, so look up the item by the position in the tag
                    Object tag = buttonView.getTag();
                    if (tag instanceof Integer) {
                        int p = (Integer) tag;
                        // Skips a tag that points past the end, as can happen when refreshData has
                        // swapped in a shorter list.
                        if (p < coll.size()) {
                            coll.get(p).setSelected(isChecked);
                        }
                    }
                }
            });
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Set before setChecked runs below, because setChecked fires the listener on a state
        // change and the listener must update the item now bound, not the one the recycled cell
        // showed before.
        viewHolder.cbSelected.setTag(position);
        viewHolder.tvMemberNickname.setText(item.getNickame());
        // id 0 marks the add-member placeholder. Clearing the head tag makes the avatar load again
        // if this cell is later reused for a real member.
        if (item.getId() == 0) {
            viewHolder.ivMemberHead.setImageResource(R.drawable.add_member);
            viewHolder.checkOverlay.setVisibility(View.INVISIBLE);
            viewHolder.ivMemberHead.setTag(null);
        } else {
            if (item.getIsCheckMode()) {
                viewHolder.checkOverlay.setVisibility(View.VISIBLE);
                viewHolder.cbSelected.setChecked(item.getSelected());
            } else {
                // Outside check mode the box is cleared. If it was checked, the listener fires and
                // also resets the bound item's selected flag to false.
                viewHolder.cbSelected.setChecked(false);
                viewHolder.checkOverlay.setVisibility(View.INVISIBLE);
            }

            // Comparing the item's head URL with the tag avoids starting a new load when a
            // recycled cell is rebound to the same member. getHead must not return null here,
            // since equals is called on it.
            if (!item.getHead().equals(viewHolder.ivMemberHead.getTag())) {
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showStubImage(R.drawable.default_user_head)
                        .showImageForEmptyUri(R.drawable.default_user_head)
                        .showImageOnFail(R.drawable.ic_error)
                        .cacheInMemory(true)
                        .cacheOnDisc(false)
                        .displayer(new RoundedBitmapDisplayer(5))
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build();

                TabsActivity.imageLoader.displayImage(item.getHead(), viewHolder.ivMemberHead, options);
                viewHolder.ivMemberHead.setTag(item.getHead());
            }

        }
        return convertView;
    }

    public static class ViewHolder {
        public TextView tvMemberNickname;
        public ImageView ivMemberHead;
        public CheckBox cbSelected;
        public ViewGroup checkOverlay;
    }
}
