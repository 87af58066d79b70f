/*
 * Feeds a grid with one freshly inflated gridview_market cell per item. Each cell loads its
 * picture through the shared ImageLoader and shows the name and two prices, for example sale_price
 * 1990 and price 2990 appear as ¥19.9  原价¥29.9. The list is held by reference, so changes to it
 * show after notifyDataSetChanged.
 */
package com.torranor.tangsong.widget.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torranor.tangsong.R;
import com.torranor.tangsong.model.Item;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Grid adapter for shop items: picture, name and prices from gridview_market.
 */
public class Adapter_GridView_market extends BaseAdapter{
	private List<Item> items;
	private Context context;

	public Adapter_GridView_market(List<Item> items, Context context) {
		this.items = items;
		this.context = context;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it changes whenever items shift.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so every call inflates a new cell.
		View layout=View.inflate(context, R.layout.gridview_market, null);
		ImageView iv = (ImageView)layout.findViewById(R.id.market_imageView1);
		TextView tv1 = (TextView)layout.findViewById(R.id.market_textview1);
		TextView tv2 = (TextView)layout.findViewById(R.id.market_textview2);
		Item item = items.get(position);
		ImageLoader imageLoader = ImageLoader.getInstance();
		// displayImage needs ImageLoader to have been configured beforehand, and it fills the view
		// once the picture is loaded.
		imageLoader.displayImage(item.getInit_pic(), iv);
		tv1.setText(item.getItem_name());
		// Prices are in fen.
		tv2.setText("¥" + item.getSale_price() / 100.0 + "  原价¥" + item.getPrice() / 100.0);
		return layout;
	}
}
