/*
 * Builds the settings screen. It restores two notification switches from cached values and writes
 * each change straight back. It also clears the app's file and image caches behind a one-second
 * loading dialog, opens the about, membership and social-account screens, checks the server for a
 * newer version, and logs the user out. Network work goes through Volley string requests handed to
 * MyApplication, whose listeners drive toasts and navigation on the main thread. onStop asks
 * MyApplication to cancel pending requests, and the DBManager opened in onCreate is closed in
 * onDestroy.
 */
package com.torranor.tangsong.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.torranor.tangsong.R;
import com.torranor.tangsong.config.Config;
import com.torranor.tangsong.config.MyApplication;
import com.torranor.tangsong.db.DBManager;
import com.torranor.tangsong.tools.DataCleanManager;
import com.torranor.tangsong.widget.UnfavorDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class User_moreActivity extends Activity {

    private ImageButton user_more_back;
    private Button aboutUsBtn;
    private Button user_more_wenxinBtn;
    private Button user_more_weixin;
    private Button user_more_xinlang;
    private Button login_offBtn;
    private Button clean;
    private Button tobeVipBtn;
    private Button checkUpdate;
    /**
     * Created once in onCreate and shared by every tap on the clean button; TimeCount1.onFinish
     * cancels it when clearing is done.
     */
    private Dialog mydialog;
    private DBManager mgr;
    private ToggleButton toggleButton1;
    private ToggleButton toggleBtn2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);// 开启自定义标题栏//此句一定要在setContentView之前
        setContentView(R.layout.user_more_layout);
        // Installs the custom title layout on the window once the content view is in place.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_user_more);
        user_more_back = (ImageButton) findViewById(R.id.user_more_back);
        login_offBtn = (Button) findViewById(R.id.login_offBtn);
        aboutUsBtn = (Button) findViewById(R.id.aboutUsBtn);
        tobeVipBtn = (Button) findViewById(R.id.tobeVipBtn);
        user_more_wenxinBtn = (Button) findViewById(R.id.user_more_wenxinBtn);
        user_more_weixin = (Button) findViewById(R.id.user_more_weixin);
        user_more_xinlang = (Button) findViewById(R.id.user_more_xinlang);
        checkUpdate = (Button) findViewById(R.id.checkUpdate);
        toggleButton1 = (ToggleButton) findViewById(R.id.toggleBtn1);
        toggleBtn2 = (ToggleButton) findViewById(R.id.toggleBtn2);

        // Caches "0" on every launch. It caches "5" as the main value only when the launching
        // intent carries state 1; an intent without the extra reads as 0 and leaves the main value
        // untouched.
        Config.cacheFirst(User_moreActivity.this, "0");
        if (getIntent().getIntExtra("state", 0) == 1) {
            Config.cacheMain(User_moreActivity.this, "5");
        }

        // The switches are set here, before their listeners are attached below, so restoring the
        // saved state does not write it back to the cache. Only the exact string "yes" turns a
        // switch on; any other stored value leaves it off.
        if (Config.getCacheNetTX(this).equals("yes")) {
            toggleButton1.setChecked(true);
        } else {
            toggleButton1.setChecked(false);
        }
        if (Config.getCacheVipTX(this).equals("yes")) {
            toggleBtn2.setChecked(true);
        } else {
            toggleBtn2.setChecked(false);
        }

        clean = (Button) findViewById(R.id.clean);
        mgr = new DBManager(this);
        // The dialog text shows while the timer runs; the actual clearing happens only in
        // TimeCount1.onFinish.
        mydialog = Config.createLoadingDialog(User_moreActivity.this, "正在清理缓存..");
        clean.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mydialog.show();
                // With a total of 1000 ms and an interval of 1000 ms, the work lands in onFinish
                // about one second after the tap. Each tap starts its own timer.
                TimeCount1 t = new TimeCount1(1000, 1000);//构造CountDownTimer对象
                t.start();//开始计时
            }
        });
        toggleButton1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                if (isChecked) {
                    Config.cacheNetTx(User_moreActivity.this, "yes");
                } else {
                    Config.cacheNetTx(User_moreActivity.this, "no");
                }

            }
        });
        toggleBtn2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    Config.cacheVipTx(User_moreActivity.this, "yes");
                } else {
                    Config.cacheVipTx(User_moreActivity.this, "null");
                }
            }
        });

        aboutUsBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(User_moreActivity.this, User_more_aboutUs.class);
                startActivity(intent);
            }
        });

        tobeVipBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(User_moreActivity.this, User_more_tobeVip.class);
                startActivity(intent);
            }
        });

        user_more_wenxinBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(User_moreActivity.this, User_more_weixin.class);
                startActivity(intent);
            }
        });

        user_more_weixin.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(User_moreActivity.this, User_more_wechat.class);
                startActivity(intent);
            }
        });

        user_more_back.setOnClickListener(new OnClickListener() {
            // 事件处理
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        user_more_xinlang.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(User_moreActivity.this, User_more_xinlang.class);
                startActivity(intent);
            }
        });

        // Each tap creates a fresh loading dialog and passes it to getUpdate, which dismisses it
        // in both the success and error callbacks.
        checkUpdate.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                final Dialog dialog = Config.createLoadingDialog(User_moreActivity.this, "正在检查更新..");
                dialog.show();
                getUpdate(dialog);
            }
        });

        login_offBtn.setOnClickListener(new OnClickListener() {
            //事件处理
            @Override
            public void onClick(View v) {

                // Asks for confirmation first; the negative button only closes the dialog.
                final UnfavorDialog dialog = new UnfavorDialog(User_moreActivity.this, R.style.MyDialog, "是否退出？");
                dialog.setOnPositiveListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // With no cached session id, there is nothing to log off on the server, so
                        // the user is sent to the login screen instead. In both branches the
                        // confirmation dialog is dismissed after the action starts.
                        if (Config.getCacheSessid(User_moreActivity.this) == null) {
                            Toast.makeText(User_moreActivity.this, "您未登录", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(User_moreActivity.this, LoginActivity.class);
                            startActivity(intent);
                        } else {
                            loginoff();
                        }
                        dialog.dismiss();
                    }
                });
                dialog.setOnNegativeListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();


            }
        });
    }

    /**
     * Sends the logoff request with the cached session id embedded in a JSON string, which goes
     * into the query parameter "json". The outcome depends only on CODE: 0 is a full logout, and
     * any other value is treated as an expired session. A JSON parse failure shows a toast and
     * keeps the screen open, and a network error only shows a toast.
     */
    private void loginoff() {

        String js = "{\"mod\":\"system\",\"ctl\":\"logon\",\"act\":\"api_logoff\",\"data\":{\"sessid\":\"" + Config.getCacheSessid(this) + "\"}}";
        String url = "https://api.backend.example:8080/TSJY_BackEnd/api.php?" + "json=" + js + "&sig=fa";
        // Turns each space in the assembled URL into %20 before the request is built.
        url = url.replaceAll(" ", "%20");
        StringRequest sr = new StringRequest(StringRequest.Method.GET, url, new Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject json;
                try {
                    json = new JSONObject(response.toString());
                    int code = json.getInt("CODE");
                    if (code == 0) {
                        Toast.makeText(User_moreActivity.this, "退出成功", Toast.LENGTH_SHORT).show();
                        // On success, the local database is deleted, MyApplication.exit() is
                        // called and cached data is cleared before the login screen opens and this
                        // screen finishes.
                        mgr.deleteDB(User_moreActivity.this);
                        MyApplication.exit();
                        Config.clearData(User_moreActivity.this);
                        Intent intent = new Intent(User_moreActivity.this, LoginActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        Toast.makeText(User_moreActivity.this, "身份过期,请重新登录", Toast.LENGTH_SHORT).show();
                        Config.clearData(User_moreActivity.this);
                        Intent intent = new Intent(User_moreActivity.this, LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(User_moreActivity.this, "数据解析失败", Toast.LENGTH_SHORT).show();
                }
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(User_moreActivity.this, "网络请求失败,请检查网络配置", Toast.LENGTH_SHORT).show();
            }
        });

        MyApplication.addToRequestQueue(sr, this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The push SDK's lifecycle hooks are skipped when MyApplication.CPU_ABI is "x86" or
        // "x86_64" and called for every other ABI; onPause applies the same test.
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
    protected void onDestroy() {
        super.onDestroy();
        // Releases the DBManager opened in onCreate.
        mgr.closeDB();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Asks MyApplication to cancel pending requests when the screen stops, so a logoff or
        // update check still in flight may never reach its listener.
        MyApplication.cancelPendingRequests();
    }

    /**
     * Sends the app's version name as vid and branches on the integer isNewVersion. A value of 1
     * opens the Update screen with the returned url as the "url" extra, and 0 shows an up-to-date
     * toast. Any other value only closes the dialog.
     */
    private void getUpdate(final Dialog dialog) {
        String version = Config.getAppVersionName(User_moreActivity.this);
        String url = "https://api.backend.example:8080/TSJY_BackEnd/update_mobile.php?vid=" + version;
        StringRequest sr = new StringRequest(StringRequest.Method.GET, url,
                new Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("result", ">>>>>" + response.toString());
                        // The dialog is dismissed before parsing, so a malformed response still
                        // clears it before the parse-failure toast.
                        dialog.dismiss();
                        JSONObject json = null;
                        try {
                            json = new JSONObject(response.toString());
                            int sign = json.getInt("isNewVersion");
                            if (sign == 1) {
                                Toast.makeText(User_moreActivity.this, "检测到新版本", Toast.LENGTH_SHORT).show();
                                String downloadUrl = json.getString("url");
                                Intent intent = new Intent(User_moreActivity.this, Update.class);
                                intent.putExtra("url", downloadUrl);
                                startActivity(intent);
                            } else if (sign == 0) {
                                Toast.makeText(User_moreActivity.this, "当前是最新版本", Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(User_moreActivity.this, "数据解析失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network failure also closes the loading dialog before the toast.
                        dialog.dismiss();
                        Toast.makeText(User_moreActivity.this, "网络请求失败,请检查网络配置", Toast.LENGTH_SHORT).show();
                    }
                });

        MyApplication.addToRequestQueue(sr, this);
    }

    /**
     * The back key finishes the screen and then still passes the event to the superclass; other
     * keys go straight to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Used only as a one-shot delay: onTick does nothing, and all the clearing runs in onFinish.
     */
    private class TimeCount1 extends CountDownTimer {
        public TimeCount1(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {//计时完毕时触发
            try {
                // The size is read before clearing so that the toast reports what was removed. If
                // either call throws, the stack trace is printed and no toast appears, but the
                // image caches below are still cleared and the dialog is still cancelled.
                String size = DataCleanManager
                        .getTotalCacheSize(User_moreActivity.this);
                DataCleanManager.clearAllCache(User_moreActivity.this);
                Toast.makeText(User_moreActivity.this, "清理了" + size,
                        Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            ImageLoader imageLoader;
            // Clears both the disk and memory caches of the shared ImageLoader, in addition to the
            // app caches handled above.
            imageLoader = ImageLoader.getInstance();
            imageLoader.clearDiskCache();
            imageLoader.clearMemoryCache();
            mydialog.cancel();
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
