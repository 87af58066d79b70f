/*
 * Feeds a list with one listview_msg row per message, showing the title and the created text. The
 * message id is not shown.
 */
package com.torranor.tangsong.widget.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torranor.tangsong.R;
import com.torranor.tangsong.model.Message;

import java.util.List;

/**
 * List adapter for messages: title and date from listview_msg.
 */
public class Adapter_ListView_msg extends BaseAdapter {
	List<Message> messages;
	Context context;

	public Adapter_ListView_msg(List<Message> messages, Context context) {
		this.messages = messages;
		this.context = context;
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so item ids can't tell messages apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call inflates a new row, because convertView is ignored.
		View layout=View.inflate(context, R.layout.listview_msg, null);
		TextView tv1 = (TextView)layout.findViewById(R.id.msg_textview1);
		TextView tv3 = (TextView)layout.findViewById(R.id.msg_textview3);
		Message message = messages.get(position);
		tv1.setText(message.getTitle());
		tv3.setText(message.getCreated());
		return layout;
	}

}
