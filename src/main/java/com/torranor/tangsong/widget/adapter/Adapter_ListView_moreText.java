/*
 * Lists Text items in the circular-image listview_tw_item rows, showing init_pic, text name and
 * time; Adapter_ListView_Book shows the same fields with a rectangular image and a different row
 * layout.
 */
package com.torranor.tangsong.widget.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torranor.tangsong.R;
import com.torranor.tangsong.model.Text;
import com.torranor.tangsong.widget.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class Adapter_ListView_moreText extends BaseAdapter {
	/**
	 * Held by reference, so the caller's edits show after notifyDataSetChanged; a null list fails
	 * at getCount.
	 */
	List<Text> texts;
	Context context;
	
	public Adapter_ListView_moreText(List<Text> texts,Context context){
		this.texts = texts;
		this.context = context;
	}
	@Override
	public int getCount() {
		return texts.size();
	}

	@Override
	public Object getItem(int position) {
		return texts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View layout=View.inflate(context, R.layout.listview_tw_item, null);
		CircleImageView iv =(CircleImageView) layout.findViewById(R.id.video_moreImageView);
		TextView tv =(TextView) layout.findViewById(R.id.video_moreTextView1);
		TextView tv2 =(TextView) layout.findViewById(R.id.video_moreTextView2);
		Text text=texts.get(position);
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.displayImage(text.getInit_pic(), iv);
		// The name goes to the first text view and the time to the second, matching the audio
		// rows.
		tv.setText((text.getText_name()));
		tv2.setText((text.getTime()));
		return layout;
	}
}
