/*
 * Binds KnowledgePointInfo entries to simple grid cells that show a name and a remove icon. The
 * adapter does not remove anything itself: a click on the icon hands the row position back to the
 * hosting activity, which owns the list change. refreshData then swaps in the resulting list and
 * triggers a redraw.
 */
package com.qualazo.iteacherphone.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.course.CourseVideoSettingsActivity;
import com.qualazo.iteacherphone.course.CreateKnowledgePointActivity;
import com.qualazo.iteacherphone.course.CreateExerciseActivity;
import com.qualazo.iteacherphone.course.ExerciseSettingsActivity;
import com.qualazo.iteacherphone.course.KnowledgePointSettingsActivity;
import com.qualazo.iteacherphone.model.bean.course.KnowledgePointInfo;

import java.util.List;

/**
 * KPSimpleGridView适配器
 */
public class KPSimpleGridViewAdapter extends BaseAdapter {

    private static final String TAG = KPSimpleGridViewAdapter.class.getSimpleName();

    private Context ctx;
    private List<KnowledgePointInfo> coll;
    private LayoutInflater mInflater;

    public KPSimpleGridViewAdapter(Context context, List<KnowledgePointInfo> coll) {
        this.ctx = context;
        this.coll = coll;
        this.mInflater = LayoutInflater.from(context);
    }

    /**
     * Keeps the given list as is; positions reported to the host in remove callbacks index into
     * this list.
     */
    public void refreshData(List<KnowledgePointInfo> coll) {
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
        // The row position doubles as the id, so ids shift after a removal and refreshData.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        KnowledgePointInfo item = coll.get(position);
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.kp_simple_item, null);
            viewHolder = new ViewHolder();
            viewHolder.tvName = convertView.findViewById(R.id.tvName);
            viewHolder.ivRemove = convertView.findViewById(R.id.ivRemove);
            // The click is passed as a row position to whichever of the five activities hosts the
            // adapter. ctx must be an Activity for the cast, and any other activity type ignores
            // the click.
            viewHolder.ivRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Activity activity = (Activity) ctx;
                    if(activity instanceof KnowledgePointSettingsActivity){
                        KnowledgePointSettingsActivity act = (KnowledgePointSettingsActivity) ctx;
                        // The position comes from the icon's tag rather than a captured variable,
                        // because this listener is created once per inflated cell and reused for
                        // whatever row the cell shows.
                        int p = (Integer) v.getTag();
                        act.onItemRemoveClick(p);
                    } else if(activity instanceof CreateKnowledgePointActivity){
                        CreateKnowledgePointActivity act = (CreateKnowledgePointActivity) ctx;
                        int p = (Integer) v.getTag();
                        act.onItemRemoveClick(p);
                    } else if(activity instanceof CourseVideoSettingsActivity){
                        CourseVideoSettingsActivity act = (CourseVideoSettingsActivity) ctx;
                        int p = (Integer) v.getTag();
                        act.onItemRemoveClick(p);
                    } else if(activity instanceof ExerciseSettingsActivity){
                        ((ExerciseSettingsActivity) ctx).onKPRemoveClick((Integer) v.getTag());
                    } else if(activity instanceof CreateExerciseActivity){
                        ((CreateExerciseActivity) ctx).onItemRemoveClick((Integer) v.getTag());
                    }
                }
            });
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Refreshed on every bind so a recycled cell reports the row it shows now, not the one it
        // was created for.
        viewHolder.ivRemove.setTag(position);
        viewHolder.tvName.setText(item.getName());

        return convertView;
    }

    public static class ViewHolder {
        public TextView tvName;
        public ImageView ivRemove;
    }

}
