/*
 * Feeds a list with one listview_select_item row per video category, showing only its name; the
 * category id is not shown.
 */
package com.torranor.tangsong.widget.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torranor.tangsong.R;
import com.torranor.tangsong.model.Video_type;

import java.util.List;

/**
 * List adapter for video categories. Each row shows only the type name from listview_select_item.
 */
public class Adapter_ListView_videotype extends BaseAdapter {
	List<Video_type> video_types;
	Context context;

	public Adapter_ListView_videotype(List<Video_type> video_types, Context context) {
		this.video_types = video_types;
		this.context = context;
	}

	@Override
	public int getCount() {
		return video_types.size();
	}

	@Override
	public Object getItem(int position) {
		return video_types.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so callers must work from the position.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call inflates a new row, because convertView is not reused.
		View layout=View.inflate(context, R.layout.listview_select_item, null);
		TextView tv1 = (TextView)layout.findViewById(R.id.textView_list);
		Video_type type = video_types.get(position);
		tv1.setText(type.getType_name());
		return layout;
	}

}
