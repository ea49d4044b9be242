/*
 * Lists family storage spaces with their used and total sizes. The constructor reads the user's
 * own space id and current home space id once from the ndsuserInfo preferences. getView highlights
 * the row whose space id matches the home space and labels the row matching the user's own space
 * specially. Other rows show their position and comment.
 */
package com.solvolia.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvolia.activity.R;
import com.solvolia.entity.FamilyFileBean;

import java.util.List;

public class FmaliyInfoAdapter extends BaseAdapter {

    private List<FamilyFileBean> list;
    private Context context;
    private LayoutInflater mInflater;
    SharedPreferences preferences;
    String myspace;
    private String homespace;

    public FmaliyInfoAdapter(List<FamilyFileBean> list, Context context) {
        this.list = list;
        this.context = context;
        mInflater = LayoutInflater.from(context);
        preferences = context.getSharedPreferences(
                "ndsuserInfo", Context.MODE_PRIVATE);
        // Read only once here, so later preference changes appear only in a new adapter. Missing
        // keys give an empty string, so the equals calls in getView don't throw.
        myspace = preferences.getString("myspace", "");
        homespace = preferences.getString("homeSpace", "");
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the FamilyFileBean at it.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Only new rows are inflated; every pass looks up the three child views by id again.
        if (convertView == null) {
            convertView = mInflater.inflate(
                    R.layout.myfamilyinfo_intem, null, false);
        }
        try {
            TextView tv = (TextView) convertView.findViewById(R.id.infro_item);
            TextView tvSize = (TextView) convertView.findViewById(R.id.infro_item_size);
            LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.familylist_item);

            String usedspace = list.get(position).getOccupation_size();
            String totlespace = list.get(position).getTotal_size();
            // The sizes are joined as given, so "2G" and "10G" display as (2G/10G).
            String showsize = usedspace + "/" + totlespace;
            if (homespace.equals(list.get(position).getSpace_id())) {
                layout.setBackgroundColor(context.getResources().getColor(R.color.ontouch));


            } else {
                layout.setBackgroundColor(context.getResources().getColor(R.color.bottom));
            }
            if (myspace.equals(list.get(position).getSpace_id())) {
                tv.setText("我的家庭空间");
            } else {
                // The number is the zero-based position, so the third row reads 家庭空间2 followed by
                // its comment.
                tv.setText("家庭空间" + String.valueOf(position) + ":" + list.get(position).getSpace_comment());
            }
            tvSize.setText("(" + showsize + ")");
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return convertView;
    }


}
