/*
 * Binds rows of maps into views as SimpleAdapter does, then tags each row's delete button with its
 * position so a click handler can tell which row it came from.
 */
package com.melralor.honors;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

class LocalSave extends SimpleAdapter{
	Context mycontext;
	@Override  
	public View getView(int position, View convertView, ViewGroup parent) {  
		View view = super.getView(position, convertView, parent); 
		// The row layout must contain del_btn.
		ImageButton b=(ImageButton) view.findViewById(R.id.del_btn);
		b.setTag(position);
		return view;  
	}
	public LocalSave(Context context, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}

}
