/*
 * Binds KnowledgePointItem entries to grid cells for choosing knowledge points. Each cell shows
 * the point's name, its subject name or a label for points with no subject, its catalog name, and
 * a selection marker that mirrors the item's checked flag. changeSelection flips that flag and
 * updates the clicked cell's marker without a full redraw. Subject and catalog names are looked up
 * through MapManager and CatalogManager on every bind.
 */
package com.qualazo.iteacherphone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.manager.CatalogManager;
import com.qualazo.iteacherphone.manager.MapManager;
import com.qualazo.iteacherphone.model.bean.course.KnowledgePointItem;
import com.qualazo.iteacherphone.model.bean.course.SubjectInfo;

import java.util.List;

/**
 * KPSelectGridView适配器
 */
public class KPSelectGridViewAdapter extends BaseAdapter {

    private static final String TAG = KPSelectGridViewAdapter.class.getSimpleName();
    /**
     * Background colors for a cell's content area; each newly inflated cell picks one of these at
     * random.
     */
    private static final int[] colorArray = {-13395508, -13382503, -6736948, -6697933, -3394663, -3368653, -65536,
            -16711936, -16776961};

    private Context ctx;
    private List<KnowledgePointItem> coll;
    private LayoutInflater mInflater;

    public KPSelectGridViewAdapter(Context context, List<KnowledgePointItem> coll) {
        this.ctx = context;
        this.coll = coll;
        this.mInflater = LayoutInflater.from(context);
    }

    public void refreshData(List<KnowledgePointItem> coll) {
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
     * Takes the clicked cell, whose tag holds a ViewHolder, and its position. It inverts the
     * item's checked flag and sets that cell's marker to the new value.
     */
    public void changeSelection(View v, int position) {
        if (coll.get(position).getChecked()) {
            coll.get(position).setChecked(false);
            ((ViewHolder) v.getTag()).ivSelect.setSelected(false);
        } else {
            coll.get(position).setChecked(true);
            ((ViewHolder) v.getTag()).ivSelect.setSelected(true);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        KnowledgePointItem item = coll.get(position);
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.kp_grid_item, null);
            viewHolder = new ViewHolder();
            viewHolder.tvName = convertView.findViewById(R.id.tvName);
            viewHolder.tvCatalog = convertView.findViewById(R.id.tvCatalog);
            viewHolder.tvSubject = convertView.findViewById(R.id.tvSubject);
            viewHolder.ivSelect = convertView.findViewById(R.id.ivSelect);
            viewHolder.vContent = convertView.findViewById(R.id.vContent);
            // Math.random() is below 1, so k falls in 0 to 8, one index per color. The color is
            // chosen only when a cell is inflated, so a recycled cell keeps its color whatever
            // item it shows next.
            int k = (int) (Math.random() * 9);
            viewHolder.vContent.setBackgroundColor(colorArray[k]);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.tvName.setText(item.getKnowledgePointInfo().getName());

        long subjectId = item.getKnowledgePointInfo().getSubjectId();
        // Subject id 0 means the point belongs to no subject. Any other id must resolve to a
        // subject in MapManager, since the result is used without a check.
        if(subjectId == 0){
            viewHolder.tvSubject.setText("非专题知识点集合");
        } else {
            SubjectInfo subject = MapManager.getInstance().findBySubjectId(subjectId);
            viewHolder.tvSubject.setText("专题：" + subject.getName());
        }

        // Set on every bind so a recycled cell never shows the previous item's selection.
        if (item.getChecked()) {
            viewHolder.ivSelect.setSelected(true);
        } else {
            viewHolder.ivSelect.setSelected(false);
        }

        String catalogName = CatalogManager.getInstance(ctx).getName2ByCode(item.getKnowledgePointInfo().getCatalogCode());
        viewHolder.tvCatalog.setText(catalogName);

        return convertView;
    }

    public static class ViewHolder {
        public TextView tvName;
        public TextView tvCatalog;
        public TextView tvSubject;
        public ImageView ivSelect;
        public View vContent;
    }

}
