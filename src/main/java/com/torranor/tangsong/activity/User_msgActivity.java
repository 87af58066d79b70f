/*
 * Shows the first page of the user's messages. init sends one Volley request for page 0 with the
 * cached session id, builds a Message for each entry of the DATA array and hands the list to
 * Adapter_ListView_msg. Tapping a row opens User_msg_detail with that message's id. CODE 1005
 * sends the user to login, a network failure closes the screen, and both onStop and onDestroy ask
 * MyApplication to cancel pending requests.
 */
package com.torranor.tangsong.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.torranor.tangsong.R;
import com.torranor.tangsong.config.Config;
import com.torranor.tangsong.config.MyApplication;
import com.torranor.tangsong.model.Message;
import com.torranor.tangsong.widget.adapter.Adapter_ListView_msg;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User_msgActivity extends Activity {

    private ImageButton user_msg_back;
    private ListView listView;
    private BaseAdapter adapter;
    private List<Message> messages;
    private int page_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);// 开启自定义标题栏//此句一定要在setContentView之前
        setContentView(R.layout.user_msg_layout);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_user_msg);
        MyApplication.addActivity(this);
        user_msg_back = (ImageButton) findViewById(R.id.user_msg_back);
        listView = (ListView) findViewById(R.id.user_msg_listview);
        init();
        // The row position indexes the same list that was given to the adapter, so row n opens
        // messages.get(n). Rows exist only after a CODE 0 response has set the adapter.
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Message message = messages.get(position);
                Intent intent = new Intent(User_msgActivity.this, User_msg_detail.class);
                intent.putExtra("message_id", message.getMessage_id());
                startActivity(intent);
            }
        });
        user_msg_back.setOnClickListener(new OnClickListener() {
            // 事件处理
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    private void init() {
        // The page is fixed at "0" and sent as a JSON string alongside the cached session id.
        String js = "{\"mod\":\"app\",\"ctl\":\"message\",\"act\":\"api_msg_list\",\"data\":{\"sessid\":\"" + Config.getCacheSessid(this) + "\",\"page_id\":\"0\"}}";
        String url = "https://api.backend.example:8080/TSJY_BackEnd/api.php?" +
                "json=" + js +
                "&sig=fa";
        // Turns each space in the assembled URL into %20 before the request is built.
        url = url.replaceAll(" ", "%20");
        StringRequest sr = new StringRequest(StringRequest.Method.GET, url, new Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i("ssssss", ">>>>>>>>>>>>>>>>>>>" + response.toString());
                JSONObject json;
                try {
                    json = new JSONObject(response.toString());
                    int code = json.getInt("CODE");
                    // The list is replaced on every parsed response. Only CODE 0 fills it and sets
                    // the adapter, 1005 redirects to login, and any other code leaves the screen
                    // unchanged.
                    messages = new ArrayList<Message>();
                    if (code == 0) {
                        JSONArray array = json.getJSONArray("DATA");
                        for (int i = 0; i < array.length(); i++) {
                            // Each entry must carry MESSAGE_ID as an int plus TITLE and CREATED. A
                            // missing key throws JSONException, which abandons the whole list
                            // before the adapter is set and shows the parse-failure toast.
                            JSONObject jsonObject = (JSONObject) array.opt(i);
                            Message message = new Message();
                            message.setMessage_id(jsonObject.getInt("MESSAGE_ID"));
                            message.setTitle(jsonObject.getString("TITLE"));
                            message.setCreated(jsonObject.getString("CREATED"));
                            messages.add(message);
                        }
                        adapter = new Adapter_ListView_msg(messages, User_msgActivity.this);
                        listView.setAdapter(adapter);
                        // Set after the first page is shown; page 0 has been loaded at this point.
                        page_id = 1;
                    } else if (code == 1005) {
                        Toast.makeText(User_msgActivity.this, "身份过期，请重新登录", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(User_msgActivity.this, LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(User_msgActivity.this, "数据解析失败", Toast.LENGTH_SHORT).show();
                }
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(User_msgActivity.this, "网络请求失败，请检查网络设置", Toast.LENGTH_SHORT).show();
                // A network failure closes the screen rather than leaving an empty list.
                finish();
            }
        });
        MyApplication.addToRequestQueue(sr, this);
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Cancellation is requested both here and in onDestroy, so a response arriving after the
        // screen stops should not reach the listener.
        MyApplication.cancelPendingRequests();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.cancelPendingRequests();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The push SDK's lifecycle hooks run only when MyApplication.CPU_ABI is neither "x86" nor
        // "x86_64"; onPause uses the same test.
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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key finishes the screen and still passes the event to the superclass.
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
