/*
 * Loads a province and city list from a bundled JSON asset once, then swaps the content view
 * between the province list and the tapped province's city list within the same activity. The
 * inCities flag records which list is shown, so both the title back button and the hardware back
 * key return from cities to provinces and leave only from the province list. Choosing a city
 * starts a new User_setupActivity with the birth, sex and nickname extras this screen received
 * plus the city, then finishes the old setup screen and this one.
 */
package com.torranor.tangsong.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import cn.jpush.android.api.JPushInterface;

import com.torranor.tangsong.R;
import com.torranor.tangsong.config.MyApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Region picker for User_setupActivity: the provinces, then the cities of the chosen one.
 */
public class User_select_province extends Activity {

	private ImageButton selext_pro_back;
	private JSONArray data;// [{"name":..,"cities":[..]}, ..] from assets
	private ArrayList<String> provinces = new ArrayList<String>();
	private boolean inCities = false;// the city list is shown

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		try {
			Scanner scanner = new Scanner(getAssets().open("province_city.json"), "UTF-8");
			// The \\A delimiter makes next() return the whole stream as a single token, that is
			// the entire file.
			data = new JSONArray(scanner.useDelimiter("\\A").next());
			scanner.close();
			for (int i = 0; i < data.length(); i++) {
				provinces.add(data.getJSONObject(i).getString("name"));
			}
		} catch (IOException e) {
			// If the asset cannot be opened or parsed, data stays null and the province list is
			// empty. A failure partway through the loop keeps the provinces already read.
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// setContentView runs inside showProvinces, after requestWindowFeature and before
		// setFeatureInt, the order the custom title requires.
		showProvinces();
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_select_p);
		MyApplication.addActivity(this);

		selext_pro_back = (ImageButton) findViewById(R.id.selext_pro_back);
		selext_pro_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (inCities) {
					showProvinces();
				} else {
					finish();
				}
			}
		});
	}

	private void showProvinces() {
		inCities = false;
		setContentView(R.layout.user_select_province);
		ListView listView = (ListView) findViewById(R.id.province_listview);
		listView.setAdapter(new ArrayAdapter<String>(this, R.layout.listview_select_item, R.id.textView_list, provinces));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// position indexes data directly, which works because provinces was filled
					// from data in the same order.
					showCities(data.getJSONObject(position).getJSONArray("cities"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void showCities(JSONArray array) throws JSONException {
		// final so that the click listener below can read it.
		final ArrayList<String> cities = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++) {
			cities.add(array.getString(i));
		}
		inCities = true;
		setContentView(R.layout.user_select_city);
		ListView listView = (ListView) findViewById(R.id.city_listview);
		listView.setAdapter(new ArrayAdapter<String>(this, R.layout.listview_select_item, R.id.textView_list, cities));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// reopen the setup screen with the chosen city and close the old one
				Intent intent = new Intent(User_select_province.this, User_setupActivity.class);
				intent.putExtra("birth", getIntent().getStringExtra("birth"));
				intent.putExtra("sex", getIntent().getStringExtra("sex"));
				intent.putExtra("nickname", getIntent().getStringExtra("nickname"));
				intent.putExtra("city", cities.get(position));
				startActivity(intent);
				// Finishes the activity held in User_setupActivity.USER_SETUP_ACTIVITY, so the
				// earlier setup screen closes and the new one carrying the city takes its place.
				User_setupActivity.USER_SETUP_ACTIVITY.finish();
				finish();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In the city list, back returns to provinces and consumes the event; otherwise default
		// handling closes the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && inCities) {
			showProvinces();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!MyApplication.CPU_ABI.equals("x86") && !MyApplication.CPU_ABI.equals("x86_64")) {
			JPushInterface.onResume(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (!MyApplication.CPU_ABI.equals("x86") && !MyApplication.CPU_ABI.equals("x86_64")) {
			JPushInterface.onPause(this);
		}
	}
}
