/*
 * Reads viewing history from the local DBManager into three lists, videos, audios and texts, and
 * shows each in a ListView that forms one page of a ViewPager, with a cursor image sliding under
 * the three tab headers. onCreate builds the tabs, the cursor and the pager once, with adapters
 * bound to the three list fields. onResume then refills those same lists in place and notifies the
 * adapters, so returning from a detail screen shows the current order. Taps open the video, audio
 * or book detail screen with the tapped item's id, and the database helper opened in onCreate is
 * closed in onDestroy.
 */
package com.torranor.tangsong.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import cn.jpush.android.api.JPushInterface;

import com.torranor.tangsong.R;
import com.torranor.tangsong.config.MyApplication;
import com.torranor.tangsong.db.DBManager;
import com.torranor.tangsong.model.MyAudio;
import com.torranor.tangsong.model.Text;
import com.torranor.tangsong.model.Video;
import com.torranor.tangsong.widget.adapter.Adapter_ListView_moreAudio;
import com.torranor.tangsong.widget.adapter.Adapter_ListView_moreText;
import com.torranor.tangsong.widget.adapter.Adapter_ListView_moreVideo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * History: the videos, audios and texts played or read (local DB), newest first, in three tabs.
 */
public class User_recordActivity extends Activity {

	private ViewPager mPager;// 页卡内容
	private List<View> listViews; // Tab页面列表
	private ImageView cursor;// 动画图片
	/**
	 * Left margin that centres the cursor within the first of three equal tab widths; set in
	 * InitImageView.
	 */
	private int offset = 0;// 动画图片偏移量
	private int bmpW;// 动画图片宽度
	/**
	 * Page the cursor sits under now; onPageSelected animates from it and then overwrites it.
	 */
	private int currIndex = 0;// 当前页卡编号

	private DBManager mgr;

	private ListView listView1;
	private ListView listView2;
	private ListView listView3;

	/**
	 * These list objects are passed to the adapters in InitViewPager; updateData refills the same
	 * objects rather than assigning new ones, then notifies the adapters.
	 */
	private ArrayList<Video> videos = new ArrayList<Video>();
	private ArrayList<MyAudio> audios = new ArrayList<MyAudio>();
	private ArrayList<Text> texts = new ArrayList<Text>();

	private BaseAdapter adapter1;
	private BaseAdapter adapter2;
	private BaseAdapter adapter3;

	private ImageButton user_record_back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置自定义标题栏
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.user_record_layout);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_user_record);

		MyApplication.addActivity(this);

		user_record_back = (ImageButton) findViewById(R.id.user_record_back);

		mgr = new DBManager(this);

		// InitImageView must run before InitViewPager, because the MyOnPageChangeListener created
		// there reads offset and bmpW in its field initializer.
		InitTextView();
		InitImageView();
		InitViewPager();

		user_record_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The listView fields are assigned in InitViewPager, so these listeners can only be
		// attached after it.
		listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(User_recordActivity.this,
						Video_detailActivity.class);
				// position indexes the reversed list, so the first row is the last record returned
				// by getVideos.
				intent.putExtra("video_id", videos.get(position).getVideo_id());
				startActivity(intent);
			}
		});
		listView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(User_recordActivity.this,
						Audio_detailActivity.class);
				intent.putExtra("audio_id", audios.get(position).getAudio_id());
				startActivity(intent);
			}
		});
		listView3.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(User_recordActivity.this,
						Book_detailActivity.class);
				intent.putExtra("text_id", texts.get(position).getText_id());
				startActivity(intent);
			}
		});
	}

	/**
	 * 头标切换初始化
	 */
	private void InitTextView() {
		findViewById(R.id.record_text1).setOnClickListener(new MyOnClickListener(0));
		findViewById(R.id.record_text2).setOnClickListener(new MyOnClickListener(1));
		findViewById(R.id.record_text3).setOnClickListener(new MyOnClickListener(2));
	}

	/**
	 * Viewpager初始化; the lists are filled in onResume
	 */
	private void InitViewPager() {
		mPager = (ViewPager) findViewById(R.id.record_vpager);
		LayoutInflater mInflater = getLayoutInflater();
		// Inflated with no parent; MyPagerAdapter adds them to and removes them from the pager as
		// pages are created and destroyed.
		listView1 = (ListView) mInflater.inflate(R.layout.vpager_lay1, null);
		listView2 = (ListView) mInflater.inflate(R.layout.vpager_lay2, null);
		listView3 = (ListView) mInflater.inflate(R.layout.vpager_lay3, null);

		adapter1 = new Adapter_ListView_moreVideo(videos, this);
		adapter2 = new Adapter_ListView_moreAudio(audios, this);
		adapter3 = new Adapter_ListView_moreText(texts, this);

		listView1.setAdapter(adapter1);
		listView2.setAdapter(adapter2);
		listView3.setAdapter(adapter3);

		listViews = new ArrayList<View>();
		listViews.add(listView1);
		listViews.add(listView2);
		listViews.add(listView3);

		mPager.setAdapter(new MyPagerAdapter());
		// Page 0 matches the initial currIndex of 0 and the cursor's starting matrix.
		mPager.setCurrentItem(0);
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	/**
	 * 初始化动画
	 */
	private void InitImageView() {
		cursor = (ImageView) findViewById(R.id.record_cursor);
		// The bitmap is decoded only to read its width.
		bmpW = BitmapFactory.decodeResource(getResources(), R.drawable.cursor)
				.getWidth();
		/* 获取分辨率宽度 */
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;
		// For example, a 1080-pixel screen and a 60-pixel cursor give (360 - 60) / 2 = 150, which
		// centres the cursor under the first tab. A cursor wider than a third of the screen gives
		// a negative offset.
		offset = (screenW / 3 - bmpW) / 2;
		Matrix matrix = new Matrix();
		matrix.postTranslate(offset, 0);
		cursor.setImageMatrix(matrix);
	}

	/**
	 * 头标点击监听
	 */
	public class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			// Only changes the page; the cursor moves in onPageSelected, which the pager calls
			// when the current item changes.
			mPager.setCurrentItem(index);
		}
	};

	/**
	 * 页卡切换监听
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		/**
		 * Distance between tab centres, one tab width. With offset 150 and width 60, one = 360. It
		 * is evaluated once, when the listener is created.
		 */
		int one = offset * 2 + bmpW;// 页卡1 -> 页卡2 偏移量

		@Override
		public void onPageSelected(int position) {
			// the matrix already places the cursor under tab 1
			Animation animation = new TranslateAnimation(one * currIndex, one * position, 0, 0);
			// The animation above is built from the old currIndex before it is overwritten; going
			// from page 0 to page 2 with one = 360 animates from 0 to 720 pixels.
			currIndex = position;
			animation.setFillAfter(true);// True:图片停在动画结束位置
			animation.setDuration(300);
			cursor.startAnimation(animation);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}
	}

	public class MyPagerAdapter extends PagerAdapter {

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Each page view is one of the three stored lists, so a removed view is added back as
			// the same object when the page is instantiated again.
			container.removeView(listViews.get(position));
		}

		@Override
		public int getCount() {
			return listViews.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The view itself is returned as the page key, which isViewFromObject then compares by
			// identity.
			container.addView(listViews.get(position), 0);
			return listViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	/**
	 * Reads the history again (a detail screen opened from here moves its item to the top).
	 */
	private void updateData() {
		// For each list: clear, refill, reverse, notify. Records returned as [A, B, C] show as C,
		// B, A.
		videos.clear();
		videos.addAll(mgr.getVideos());
		Collections.reverse(videos);
		adapter1.notifyDataSetChanged();

		audios.clear();
		audios.addAll(mgr.getAudios());
		Collections.reverse(audios);
		adapter2.notifyDataSetChanged();

		texts.clear();
		texts.addAll(mgr.getTexts());
		Collections.reverse(texts);
		adapter3.notifyDataSetChanged();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!MyApplication.CPU_ABI.equals("x86") && !MyApplication.CPU_ABI.equals("x86_64")) {
			JPushInterface.onResume(this);
		}
		// Runs on the first show after onCreate and again on each return from a detail screen.
		updateData();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (!MyApplication.CPU_ABI.equals("x86") && !MyApplication.CPU_ABI.equals("x86_64")) {
			JPushInterface.onPause(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the DBManager opened in onCreate; updateData reads through it, so it must not run
		// after this.
		mgr.closeDB();
	}
}
