/*
 * Lists MyAudio items in listview_tw_item rows with a circular init_pic image, the audio name and
 * the time, the same row that Adapter_ListView_Audio builds.
 */
package com.torranor.tangsong.widget.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torranor.tangsong.R;
import com.torranor.tangsong.model.MyAudio;
import com.torranor.tangsong.widget.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class Adapter_ListView_moreAudio extends BaseAdapter {
	/**
	 * Package-private fields keep the caller's list and context by reference; the list must be
	 * non-null before the adapter is attached.
	 */
	List<MyAudio> audios;
	Context context;
	
	public Adapter_ListView_moreAudio(List<MyAudio> audios,Context context){
		this.audios = audios;
		this.context = context;
	}
	@Override
	public int getCount() {
		return audios.size();
	}

	@Override
	public Object getItem(int position) {
		return audios.get(position);
	}

	@Override
	public long getItemId(int position) {
		// All rows report id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View layout=View.inflate(context, R.layout.listview_tw_item, null);
		CircleImageView iv =(CircleImageView) layout.findViewById(R.id.video_moreImageView);
		TextView tv =(TextView) layout.findViewById(R.id.video_moreTextView1);
		TextView tv2 =(TextView) layout.findViewById(R.id.video_moreTextView2);
		MyAudio audio=audios.get(position);
		// ImageLoader must be initialised before the first row is drawn.
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.displayImage(audio.getInit_pic(), iv);
		tv.setText((audio.getAudio_name()));
		tv2.setText((audio.getTime()));
		return layout;
	}
}
