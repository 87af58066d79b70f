/*
 * Feeds MyAudio items to a grid, one tile per item showing the init_pic image and the audio name.
 * The list is kept by reference, so changes made by the caller appear after notifyDataSetChanged;
 * tile height scales with the window width passed in.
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
import com.torranor.tangsong.model.MyAudio;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class Adapter_GridView_AudioPage extends BaseAdapter{
	private List<MyAudio> audios;
	private Context context;
	private int mWindowWidth;

	public Adapter_GridView_AudioPage(List<MyAudio> audios, Context context,int mWindowWidth) {
		this.audios = audios;
		this.context = context;
		this.mWindowWidth=mWindowWidth;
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
		// Every tile reports id 0, so ids do not tell tiles apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates a new tile on every call.
		View layout=View.inflate(context, R.layout.gridview_mainpage_item,null);
		// Height is width*57/300 in integer math: a 1080-pixel window gives 61560/300 = 205
		// pixels, truncated from 205.2.
		AbsListView.LayoutParams param=new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (mWindowWidth*57/300));
		layout.setLayoutParams(param);
		ImageView iv = (ImageView)layout.findViewById(R.id.imageView1);
		TextView tv = (TextView)layout.findViewById(R.id.textview1);
		MyAudio audio = audios.get(position);
		// The ImageLoader singleton must be initialised before the first tile is drawn;
		// displayImage fills the view asynchronously.
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.displayImage(audio.getInit_pic(), iv);
		tv.setText(audio.getAudio_name());
		return layout;
	}
}
