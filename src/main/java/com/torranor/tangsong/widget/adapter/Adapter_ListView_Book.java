/*
 * Lists Text items in book-style rows from listview_twforbook_item, showing a plain rectangular
 * image from init_pic, the text name, and the time.
 */
package com.torranor.tangsong.widget.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torranor.tangsong.R;
import com.torranor.tangsong.model.Text;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class Adapter_ListView_Book extends BaseAdapter {
	private List<Text> texts;
	private Context context;
	/**
	 * Stores the caller's list and context by reference; a null list fails at getCount.
	 */
	public Adapter_ListView_Book(List<Text> texts, Context context) {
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
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View layout=View.inflate(context, R.layout.listview_twforbook_item, null);
		ImageView iv = (ImageView)layout.findViewById(R.id.video_moreImageView);
		TextView tv1 = (TextView)layout.findViewById(R.id.video_moreTextView1);
		// Time goes to time_textview here, not to the second text view that the tw_item adapters
		// use.
		TextView tv2 = (TextView)layout.findViewById(R.id.time_textview);
		Text text=texts.get(position);
		// ImageLoader must be initialised first; the image fills in asynchronously after the row
		// is returned.
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.displayImage(text.getInit_pic(), iv);
		tv1.setText(text.getText_name());
		tv2.setText(text.getTime());
		return layout;
	}

}
