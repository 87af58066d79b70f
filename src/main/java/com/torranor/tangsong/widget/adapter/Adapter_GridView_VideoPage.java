/*
 * Feeds Video items to a grid with the same mainpage tile layout and 57/300 height as the audio
 * page grid, showing each item's init_pic image and video name.
 */
package com.torranor.tangsong.widget.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torranor.tangsong.R;
import com.torranor.tangsong.model.Video;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class Adapter_GridView_VideoPage extends BaseAdapter{
	/**
	 * Held by reference, not copied; the caller must keep it non-null, since getCount reads its
	 * size.
	 */
	private List<Video> hot_videos;
	private Context context;
	private int mWindowWidth;

	public Adapter_GridView_VideoPage(List<Video> hot_videos, Context context,int mWindowWidth) {
		this.hot_videos = hot_videos;
		this.context = context;
		this.mWindowWidth=mWindowWidth;
	}

	@Override
	public int getCount() {
		return hot_videos.size();
	}

	@Override
	public Object getItem(int position) {
		return hot_videos.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the position as the id, unlike the audio page grid, which returns 0.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View layout=View.inflate(context, R.layout.gridview_mainpage_item, null);
		// For a 720-pixel window: 720*57 = 41040, and 41040/300 = 136 pixels after integer
		// truncation of 136.8.
		AbsListView.LayoutParams param=new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (mWindowWidth*57/300));
		layout.setLayoutParams(param);
		ImageView iv = (ImageView)layout.findViewById(R.id.imageView1);
		TextView tv = (TextView)layout.findViewById(R.id.textview1);
		Video hot_Video = hot_videos.get(position);
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.displayImage(hot_Video.getInit_pic(), iv);
		tv.setText(hot_Video.getVideo_name());
		return layout;
	}
}
