/*
 * Lists shop items in a grid: init requests the item list through Volley, turns each JSON entry
 * into an Item and binds the list with Adapter_GridView_market. Tapping a cell opens
 * User_itemdetail with that item's URL. A CODE of 1005 sends the user to LoginActivity, a network
 * error shows a toast and closes the page, and onDestroy calls
 * MyApplication.cancelPendingRequests.
 */
package com.torranor.tangsong.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.torranor.tangsong.R;
import com.torranor.tangsong.config.Config;
import com.torranor.tangsong.config.MyApplication;
import com.torranor.tangsong.model.Item;
import com.torranor.tangsong.widget.adapter.Adapter_GridView_market;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User_marketActivity extends Activity {

	private ImageButton user_market_back;
	private GridView gridview;
	/**
	 * Filled in the response callback; the click listener indexes it by grid position, matching
	 * the adapter built from this same list.
	 */
	private List<Item> items;
	private BaseAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature has to be requested before setContentView, and its layout is
		// set with setFeatureInt after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.user_market_layout);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_user_market);
		MyApplication.addActivity(this);

		user_market_back = (ImageButton) findViewById(R.id.user_market_back);
		gridview = (GridView) findViewById(R.id.gridview_market);

		init();

		user_market_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Item i = items.get(position);
				Intent intent = new Intent(User_marketActivity.this, User_itemdetail.class);
				intent.putExtra("URL", i.getUrl());
				startActivity(intent);
			}
		});
	}

	/**
	 * 初始化图标adapter
	 */
	private void init() {
		// Requests page_id "0" only, authenticated by the cached session id.
		String json = "{\"mod\":\"app\",\"ctl\":\"general\",\"act\":\"api_shop_items\","
				+ "\"data\":{\"sessid\":\""+Config.getCacheSessid(User_marketActivity.this)+"\",\"page_id\":\"0\"}}";
		// Only spaces are escaped here, as %20.
		String data = ("json=" + json + "&sig=fa").replaceAll(" ", "%20");
		String re_url = "https://api.backend.example:8080/TSJY_BackEnd/api.php?" + data;

		// A fresh list is created before the request, so items exists even before any response
		// arrives.
		items = new ArrayList<Item>();
		StringRequest stringRequest = new StringRequest(Request.Method.GET,
				re_url, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject jsonObject = new JSONObject(response
									.toString());
							int status = jsonObject.getInt("CODE");

							if (status == 0) {
								JSONArray itemsarray = jsonObject.getJSONArray("DATA");
								// An empty array leaves no adapter set, so the grid stays empty;
								// CODE values other than 0 and 1005 are ignored without feedback.
								if(itemsarray.length()>0){
									for (int i = 0; i < itemsarray.length(); i++) {
										JSONObject j = (JSONObject) itemsarray.opt(i);
										Item item = new Item();
										item.setItem_id(j.getInt("SHOP_ITEM_ID"));
										item.setItem_name(j.getString("ITEM_NAME"));
										item.setInit_pic(j.getString("INIT_PIC"));
										// Prices are read as long values.
										item.setPrice(j.getLong("PRICE"));
										item.setSale_price(j.getLong("SALE_PRICE"));
										item.setUrl(j.getString("URL"));
										items.add(item);
									}
									adapter = new Adapter_GridView_market(items, User_marketActivity.this);
									gridview.setAdapter(adapter);
								}
							}else if(status==1005){
								Toast.makeText(User_marketActivity.this, "身份过期，请重新登录", Toast.LENGTH_SHORT).show();
								Intent intent = new Intent(User_marketActivity.this,LoginActivity.class);
								startActivity(intent);
								finish();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(User_marketActivity.this, "数据解析失败", Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(User_marketActivity.this,
								"网络请求失败,请检查网络配置", Toast.LENGTH_SHORT).show();
						// Any Volley error closes the page after the toast.
						finish();
					}
				});
		MyApplication.addToRequestQueue(stringRequest, User_marketActivity.this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 判断是否是x86架构的cpu，不是的话则可以使用jpush
  		if(!MyApplication.CPU_ABI.equals("x86")&&!MyApplication.CPU_ABI.equals("x86_64")) {
	   			JPushInterface.onResume(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 判断是否是x86架构的cpu，不是的话则可以使用jpush
  		if(!MyApplication.CPU_ABI.equals("x86")&&!MyApplication.CPU_ABI.equals("x86_64")) {
	   			JPushInterface.onPause(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs after super.onDestroy.
		MyApplication.cancelPendingRequests();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

}
