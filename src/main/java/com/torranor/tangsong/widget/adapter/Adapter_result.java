/*
 * Feeds the search result list with one listview_custem_item row per result: the name, plus a kind
 * label chosen from the type string.
 */
package com.torranor.tangsong.widget.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torranor.tangsong.R;
import com.torranor.tangsong.model.Search_result;

import java.util.ArrayList;

/**
 * List adapter for search results: the name and its kind (视频, 音频 or 图文) from listview_custem_item.
 */
public class Adapter_result extends BaseAdapter {
	ArrayList<Search_result> results;
	Context context;

	public Adapter_result(ArrayList<Search_result> results, Context context) {
		this.results = results;
		this.context = context;
	}

	@Override
	public int getCount() {
		return results.size();
	}

	@Override
	public Object getItem(int position) {
		return results.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so callers must work from the position.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View layout=View.inflate(context, R.layout.listview_custem_item, null);
		TextView tv1 = (TextView)layout.findViewById(R.id.textView_list);
		// This layout reuses the video_moreTextView2 id for the kind label.
		TextView tv2 = (TextView)layout.findViewById(R.id.video_moreTextView2);
		Search_result result = results.get(position);
		tv1.setText(result.getName());
		// TYPE is the api_search kind: videos, audios or texts.
		if (result.getType().equals("videos")) {
			tv2.setText("视频");
		} else if (result.getType().equals("audios")) {
			tv2.setText("音频");
		} else if (result.getType().equals("texts")) {
			tv2.setText("图文");
		}
		// Any other type string leaves the label as the layout sets it. A null type throws at the
		// first equals.
		return layout;
	}

}
