/*
 * Builds HelpTree rows: a row's rank decides its indent and whether its checkbox shows, and a
 * checkbox click reports the row's position and view to helptree.
 */
package com.melralor.honors;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

public class TreeAdapter extends SimpleAdapter {
    private List<Map<String, Object>> help;
    public HelpTree helptree;

    TreeAdapter(Context context,
                List<Map<String, Object>> data,
                int resource,
                String[] from,
                int[] to) {
        super(context, data, resource, from, to);
        help = data;
    }
    /**
     * Indent in density-independent units, multiplied by Global.Density for pixels.
     */
    int tab = 20;
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        String rank = (String)help.get(position).get("rank");
        CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkBox);
        checkBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                helptree.HelpChange(position,view);
            }
        });
        // A recycled row may come from another rank, so the checkbox and width are set each time.
        checkBox.setVisibility(View.VISIBLE);
        view.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        // Root rows stay flush left with no checkbox; first-level rows stay flush left with one.
        if(rank == "root"){
            view.setX(0);
            checkBox.setVisibility(View.GONE);
        }else if(rank=="first"){
            view.setX(0);
        }else{
            view.setX(tab * Global.Density);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // The width shrinks by the same offset so the row stays inside Global.sWidth. Example:
            // density 2 and width 1080 give x 40 and width 1040.
            params.width = (int) (Global.sWidth-tab*Global.Density);
            view.setLayoutParams(params);
        }
        return view;
    }
}
