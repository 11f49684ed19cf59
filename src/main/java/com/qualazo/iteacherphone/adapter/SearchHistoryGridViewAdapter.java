/*
 * Shows search history strings in a grid, one search_history_item cell per string, and reuses
 * recycled cells through a ViewHolder kept in each cell's tag. refreshData swaps in a new list and
 * triggers a rebind.
 */
package com.qualazo.iteacherphone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualazo.iteacherphone.R;

import java.util.List;

public class SearchHistoryGridViewAdapter extends BaseAdapter {
    
    private static final String TAG = CatalogGridViewAdapter.class.getSimpleName();
    private Context ctx;
    private LayoutInflater mInflater;
    private List<String> coll;
    
    public SearchHistoryGridViewAdapter(Context context, List<String> coll) {
        ctx = context;
        this.coll = coll;
        mInflater = LayoutInflater.from(context);
    }
    
    /**
     * Replaces the list reference rather than copying it, then notifies attached views.
     */
    public void refreshData(List<String> coll) {
        this.coll = coll;
        notifyDataSetChanged();
    }

    public int getCount() {
        return coll.size();
    }

    public Object getItem(int position) {
        return coll.get(position);
    }

    /**
     * Ids equal positions, so they change whenever the list order changes.
     */
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        final String item = coll.get(position);
        
        // A new cell is inflated only when no recycled one is offered; otherwise its cached text
        // view is reused and simply given the new string.
        if (convertView == null) {
                convertView = mInflater.inflate(R.layout.search_history_item, null);
                
                viewHolder = new ViewHolder();
                viewHolder.tvKeyString = convertView.findViewById(R.id.tvKeyString);
                
                convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag(); 
        }
        
        viewHolder.tvKeyString.setText(item);

        return convertView;
    }

    public static class ViewHolder {
        public TextView tvKeyString;
    }
    
}
