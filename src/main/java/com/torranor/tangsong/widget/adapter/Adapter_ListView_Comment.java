/*
 * Lists Comment entries with the author's picture, user name, comment body and created text. The
 * picture comes from the avatar URL unless the avatar is the text "null", in which case a male or
 * female drawable is chosen from the gender value.
 */
package com.torranor.tangsong.widget.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torranor.tangsong.R;
import com.torranor.tangsong.model.Comment;
import com.torranor.tangsong.widget.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class Adapter_ListView_Comment extends BaseAdapter{
	List<Comment> comments;
	Context context;
	public Adapter_ListView_Comment(List<Comment> comments,Context context) {
		this.comments = comments;
		this.context = context;
	}

	@Override
	public int getCount() {
		return comments.size();
	}

	@Override
	public Object getItem(int position) {
		return comments.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View layout=View.inflate(context, R.layout.listview_comment_item, null);
		CircleImageView iv = (CircleImageView)layout.findViewById(R.id.comment_CircleImageView);
		TextView tv1 = (TextView)layout.findViewById(R.id.comment_username_textview);
		TextView tv2 = (TextView)layout.findViewById(R.id.comment_detail_textview);
		TextView tv3 = (TextView)layout.findViewById(R.id.comment_time_textview);
		Comment comment = comments.get(position);
		ImageLoader imageLoader = ImageLoader.getInstance();
		// Compares against the four-letter string, so a real null avatar throws
		// NullPointerException here; gender must also be non-null on this path.
		if(comment.getAvatar().equals("null")){
			// Only a gender exactly equal to this escaped literal gets the male drawable; any
			// other value, including an empty one, gets female.
			if(comment.getGender().equals("\u7537"))
				iv.setImageResource(R.drawable.male);
			else
				iv.setImageResource(R.drawable.female);
		}
		else
			imageLoader.displayImage(comment.getAvatar(), iv);
		// Name, content and created are shown exactly as stored.
		tv1.setText(comment.getUser_name());
		tv2.setText(comment.getContent());
		tv3.setText(comment.getCreated());
		return layout;
	}

}
