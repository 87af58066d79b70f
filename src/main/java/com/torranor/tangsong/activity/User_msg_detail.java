/*
 * Shows one message. onCreate reads message_id from the launching intent, requests that message's
 * detail with the cached session id, and fills the title, creation time and HTML body from the
 * DATA object. The response is handled the same way as the list screen: CODE 1005 sends the user
 * to login, a network failure closes the screen, and parse errors only show a toast. onStop and
 * onDestroy both ask MyApplication to cancel pending requests.
 */
package com.torranor.tangsong.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.torranor.tangsong.R;
import com.torranor.tangsong.config.Config;
import com.torranor.tangsong.config.MyApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class User_msg_detail extends Activity {


    /**
     * JPush推送工具
     */
    public static boolean isForeground = false;
    /**
     * The broadcast action name and the extra keys are public constants, so other code can build
     * or read matching intents.
     */
    public static final String MESSAGE_RECEIVED_ACTION = "com.torranor.tangsong.MESSAGE_RECEIVED_ACTION";
    public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_EXTRAS = "extras";

    private ImageButton user_msg_detail_back;
    private TextView title;
    private TextView created;
    private WebView content;
    private int message_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);// 开启自定义标题栏//此句一定要在setContentView之前
        setContentView(R.layout.user_msg_detail_layout);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_user_msg_detail);
        MyApplication.addActivity(this);
        user_msg_detail_back = (ImageButton) findViewById(R.id.user_msg_detail_back);
        title = (TextView) findViewById(R.id.user_msg_detail_title);
        created = (TextView) findViewById(R.id.user_msg_detail_created);
        content = (WebView) findViewById(R.id.user_msg_detail_content);
        user_msg_detail_back = (ImageButton) findViewById(R.id.user_msg_detail_back);
        user_msg_detail_back.setOnClickListener(new OnClickListener() {
            // 事件处理
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // A launch without the "message_id" extra falls back to 1 and requests that message.
        message_id = getIntent().getIntExtra("message_id", 1);
        // The id is written into the JSON as a quoted string, e.g. message 42 becomes
        // "message_id":"42".
        String js = "{\"mod\":\"app\",\"ctl\":\"message\",\"act\":\"api_msg_detail\",\"data\":{\"sessid\":\"" + Config.getCacheSessid(this) + "\",\"message_id\":\"" + message_id + "\"}}";
        String url = "https://api.backend.example:8080/TSJY_BackEnd/api.php?" +
                "json=" + js +
                "&sig=fa";
        // Turns each space in the assembled URL into %20 before the request is built.
        url = url.replaceAll(" ", "%20");
        StringRequest sr = new StringRequest(StringRequest.Method.GET, url, new Listener<String>() {
            @Override
            public void onResponse(String response) {

                JSONObject json;
                try {
                    json = new JSONObject(response.toString());
                    int code = json.getInt("CODE");
                    // Only CODE 0 fills the views. 1005 redirects to login, and any other code
                    // leaves the title, time and body empty.
                    if (code == 0) {
                        JSONObject jsonObject = json.getJSONObject("DATA");
                        title.setText(jsonObject.getString("TITLE"));
                        // CONTENT is HTML and is rendered into the WebView through
                        // Config.loadHtmlView rather than set as plain text.
                        Config.loadHtmlView(jsonObject.getString("CONTENT"), content);
                        created.setText(jsonObject.getString("CREATED"));
                    } else if (code == 1005) {
                        Toast.makeText(User_msg_detail.this, "身份过期，请重新登录", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(User_msg_detail.this, LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(User_msg_detail.this, "数据解析失败", Toast.LENGTH_SHORT).show();
                }
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(User_msg_detail.this, "网络请求失败，请检查网络设置", Toast.LENGTH_SHORT).show();
                // A network failure closes the detail screen instead of showing it empty.
                finish();
            }
        });
        MyApplication.addToRequestQueue(sr, this);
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

    @Override
    protected void onStop() {
        super.onStop();
        // Cancellation is requested both here and in onDestroy, so a late response should not try
        // to fill the views of a stopped screen.
        MyApplication.cancelPendingRequests();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.cancelPendingRequests();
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
