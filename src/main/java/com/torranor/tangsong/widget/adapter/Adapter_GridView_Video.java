/*
 * Feeds Video items to a grid using the gridview_video_item layout, each tile showing the item's
 * init_pic image and video name. Tiles are taller than the page grids: 57/200 of the window width
 * rather than 57/300.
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

public class Adapter_GridView_Video extends BaseAdapter{
	private List<Video> videos;
	private Context context;
	private int mWindowWidth;

	public Adapter_GridView_Video(List<Video> videos, Context context,int mWindowWidth) {
		this.videos = videos;
		this.context = context;
		this.mWindowWidth=mWindowWidth;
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
		// The id equals the position, so it shifts whenever items are inserted or removed before
		// it.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View layout=View.inflate(context, R.layout.gridview_video_item, null);
		// Integer math: a 1080-pixel window gives 1080*57 = 61560, and 61560/200 = 307 pixels,
		// truncated from 307.8.
		AbsListView.LayoutParams param=new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (mWindowWidth*57/200));
		layout.setLayoutParams(param);
		ImageView iv = (ImageView)layout.findViewById(R.id.imageView1);
		TextView tv = (TextView)layout.findViewById(R.id.textview1);
		Video video = videos.get(position);
		// displayImage requires ImageLoader to be initialised first and fills the view
		// asynchronously.
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.displayImage(video.getInit_pic(), iv);
		tv.setText(video.getVideo_name());
		return layout;
	}
}
