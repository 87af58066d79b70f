/*
 * Feeds a list with one listview_tw_item row per video: a circular thumbnail loaded through
 * ImageLoader, the name and the time text. The caller's ArrayList is kept as given, so changes to
 * it appear after notifyDataSetChanged.
 */
package com.torranor.tangsong.widget.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torranor.tangsong.R;
import com.torranor.tangsong.model.Video;
import com.torranor.tangsong.widget.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * List adapter for video rows with picture, name and time, the video twin of
 * Adapter_ListView_moreAudio over listview_tw_item.
 */
public class Adapter_ListView_moreVideo extends BaseAdapter {
	/**
	 * Package-private, and read again on each getCount and getView call.
	 */
	ArrayList<Video> videos;
	Context context;
	
	public Adapter_ListView_moreVideo(ArrayList<Video> videos,Context context){
		this.videos = videos;
		this.context = context;
	}
	@Override
	public int getCount() {
		return videos.size();
	}

	@Override
	public Object getItem(int position) {
		return videos.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so item ids can't tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call inflates a new row, because convertView is not reused.
		View layout=View.inflate(context, R.layout.listview_tw_item, null);
		// The image view in this layout is a CircleImageView, which crops the loaded bitmap into a
		// circle.
		CircleImageView iv =(CircleImageView) layout.findViewById(R.id.video_moreImageView);
		TextView tv =(TextView) layout.findViewById(R.id.video_moreTextView1);
		TextView tv2 =(TextView) layout.findViewById(R.id.video_moreTextView2);
		Video video=videos.get(position);
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.displayImage(video.getInit_pic(), iv);
		tv.setText(video.getVideo_name());
		tv2.setText(video.getTime());
		return layout;
	}
}
