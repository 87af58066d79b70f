/*
 * Lists Audio_type entries as single-line rows from listview_select_item, each showing only the
 * type name; the ids are not shown.
 */
package com.torranor.tangsong.widget.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torranor.tangsong.R;
import com.torranor.tangsong.model.Audio_type;

import java.util.List;

public class Adapter_ListView_audiotype extends BaseAdapter {
	List<Audio_type> audio_types;
	Context context;

	public Adapter_ListView_audiotype(List<Audio_type> audio_types, Context context) {
		this.audio_types = audio_types;
		this.context = context;
	}

	@Override
	public int getCount() {
		return audio_types.size();
	}

	@Override
	public Object getItem(int position) {
		return audio_types.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0; a caller that needs the category id must read it from
		// getItem(position).
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Builds a new row per call; no image loading is involved.
		View layout=View.inflate(context, R.layout.listview_select_item, null);
		TextView tv1 = (TextView)layout.findViewById(R.id.textView_list);
		Audio_type type = audio_types.get(position);
		tv1.setText(type.getType_name());
		return layout;
	}

}
