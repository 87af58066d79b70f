/*
 * Shows a book home screen, or sends the user to login when no session id is cached. With a
 * session, a loading dialog appears and a one-second countdown then calls init, which requests a
 * page of hot texts and text types. The response fills a banner ViewPager (one image, title and
 * text id per hot text, plus six dot views) and a list of text types; taps open detail, category
 * or search screens. While the activity is started, a single-thread scheduler advances currentItem
 * every four seconds and posts to a main-thread handler that moves the pager. The page listener
 * writes swipes back into currentItem, and both sides lock on viewPager.
 */
package com.torranor.tangsong.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.torranor.tangsong.R;
import com.torranor.tangsong.config.Config;
import com.torranor.tangsong.config.MyApplication;
import com.torranor.tangsong.model.Text_type;
import com.torranor.tangsong.widget.adapter.Adapter_ListView_texttype;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class BookMainActivity extends Activity {
  /**
   * Besides holding the banner, this object is the lock shared by ScrollTask and
   * MyPageChangeListener for currentItem.
   */
  private ViewPager viewPager;
  /**
   * Written on the main thread when the response arrives and read on the scheduler thread, hence
   * volatile; it stays null until then, which ScrollTask checks.
   */
  private volatile List<ImageView> imageViews;
  private List<View> dots;
  private ListView listView;
  private BaseAdapter adapter;

  private TextView tv_title;

  /**
   * Parallel arrays indexed by banner page position, each as long as imageViews; the pager adapter
   * takes its count from titles.
   */
  private String[] titles;
  private int[] text_ids;

  private List<Text_type> text_types;

  /**
   * Index of the banner page to show; the scheduler thread and the page listener both write it
   * under the viewPager lock.
   */
  private int currentItem = 0;
  private EditText search;
  private Button searchBtn;
  private ImageButton backBtn;
  private View view;

  private Dialog dialog;
  private CountDownTimer timeCount;
  private ScheduledExecutorService scheduledExecutorService;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    setContentView(R.layout.book_mainpage_layout);

    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
        R.layout.title_book_mainpage);
    MyApplication.addActivity(BookMainActivity.this);
    viewPager = (ViewPager) this.findViewById(R.id.vp);
    tv_title = (TextView) findViewById(R.id.tv_title);

    listView = (ListView) findViewById(R.id.book_listview);
    search = (EditText) findViewById(R.id.search);
    searchBtn = (Button) findViewById(R.id.searchBtn);
    backBtn = (ImageButton) findViewById(R.id.book_mainpage_back);
    view = findViewById(R.id.view);
    Config.cacheFirst(BookMainActivity.this, "0");
    Config.cacheMain(BookMainActivity.this, "3");
    // Without a cached session id the user goes to login and this activity finishes; the loading
    // dialog and timer are then never created.
    if (Config.getCacheSessid(BookMainActivity.this) == null) {
      Intent intent = new Intent(BookMainActivity.this, LoginActivity.class);
      startActivity(intent);
      this.finish();
    } else {
      dialog = Config.createLoadingDialog(this, "正在加载数据..");
      dialog.show();
      // The content area stays hidden until a successful response makes it visible again in init.
      view.setVisibility(View.INVISIBLE);
      // A single 1000 ms step with no ticks, so init runs from onFinish about one second after
      // creation.
      timeCount = new TimeCount(1000, 1000).start();

    }
    // Gives the back button initial focus rather than the search field.
    backBtn.setFocusable(true);
    backBtn.setFocusableInTouchMode(true);
    backBtn.requestFocus();

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position,
          long id) {
        // Positions map straight into text_types because the list adapter is built from that same
        // list.
        Text_type text_type = text_types.get(position);
        Intent intent = new Intent(BookMainActivity.this,
            Book_kindsActivity.class);
        intent.putExtra("text_type_id", text_type.getText_type_id());
        intent.putExtra("text_type_name", text_type.getType_name());

        startActivity(intent);
      }
    });

    search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Same empty check as the search button; returning false leaves the editor action to its
        // default handling.
        if (TextUtils.isEmpty(search.getText())) {
          Toast.makeText(BookMainActivity.this, "输入内容不能为空",
              Toast.LENGTH_SHORT).show();
        } else {
          Intent intent = new Intent(BookMainActivity.this,
              SearchResult3.class);
          intent.putExtra("text_key", search.getText().toString());
          startActivity(intent);
        }
        return false;
      }
    });
    backBtn.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        BookMainActivity.this.finish();
      }
    });
    searchBtn.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (TextUtils.isEmpty(search.getText())) {
          Toast.makeText(BookMainActivity.this, "输入内容不能为空",
              Toast.LENGTH_SHORT).show();
        } else {
          Intent intent = new Intent(BookMainActivity.this,
              SearchResult3.class);
          intent.putExtra("text_key", search.getText().toString());
          startActivity(intent);
        }
      }
    });
  }

  private void init() {

    String request = "{\"mod\":\"app\",\"ctl\":\"text\",\"act\":\"api_text_page\",\"data\":{\"sessid\":\""
        + Config.getCacheSessid(BookMainActivity.this) + "\"}}";
    // Only spaces are encoded, as %20, before the JSON goes into the query string.
    String signature = (("json=" + request + "&sig=" + "fa"))
        .replaceAll(" ", "%20");
    String url = "https://api.backend-service.example:8080/backend/api.php?" + signature;
    StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
        new Response.Listener<String>() {

          @Override
          public void onResponse(String response) {
            // The loading dialog is cancelled first, so it closes whether parsing then succeeds or
            // throws.
            dialog.cancel();
            JSONObject jsonObject;
            try {
              jsonObject = new JSONObject(response.toString());

              int code = jsonObject.getInt("CODE");
              ImageLoader imageLoader = ImageLoader.getInstance();
              // CODE 0 means success; any other value is treated as an expired session and leads
              // back to login.
              if (code == 0) {
                JSONObject dataJson = jsonObject.getJSONObject("DATA");

                imageViews = new ArrayList<ImageView>();
                JSONArray hot_textsJson = dataJson
                    .getJSONArray("HOT_TEXTS");
                // The banner is only built for a non-empty HOT_TEXTS array; otherwise the pager
                // gets no adapter and ScrollTask finds imageViews empty and does nothing.
                if (hot_textsJson.length() > 0) {
                  titles = new String[hot_textsJson.length()];
                  text_ids = new int[hot_textsJson.length()];
                  for (int i = 0; i < hot_textsJson.length(); i++) {
                    JSONObject hot_textJson = (JSONObject) hot_textsJson
                        .opt(i);

                    ImageView imageView = new ImageView(
                        BookMainActivity.this);
                    // A missing picture comes as the literal string "null", which gets the
                    // placeholder drawable instead of a load.
                    if (hot_textJson.getString("INIT_PIC").equals(
                        "null")) {

                      imageView
                          .setBackgroundResource(R.drawable.loadingbanner);
                      imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    } else {
                      imageLoader.displayImage(
                          hot_textJson.getString("INIT_PIC"),
                          imageView);
                      imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                    imageViews.add(imageView);
                    titles[i] = hot_textJson.getString("TEXT_NAME");
                    text_ids[i] = hot_textJson.getInt("TEXT_ID");
                  }
                  // Exactly six dot views come from the layout; the page listener checks bounds,
                  // so banners past the sixth simply have no dot.
                  dots = new ArrayList<View>();
                  dots.add(BookMainActivity.this
                      .findViewById(R.id.v_dot0));
                  dots.add(BookMainActivity.this
                      .findViewById(R.id.v_dot1));
                  dots.add(BookMainActivity.this
                      .findViewById(R.id.v_dot2));
                  dots.add(BookMainActivity.this
                      .findViewById(R.id.v_dot3));
                  dots.add(BookMainActivity.this
                      .findViewById(R.id.v_dot4));
                  dots.add(BookMainActivity.this
                      .findViewById(R.id.v_dot5));

                  // Page 0 is shown first, so its title is set before any page change fires.
                  tv_title.setText(titles[0]);
                  viewPager.setAdapter(new MyAdapter());
                  viewPager
                      .setOnPageChangeListener(new MyPageChangeListener());
                }
                JSONArray text_typesJson = dataJson
                    .getJSONArray("TEXT_TYPES");
                text_types = new ArrayList<Text_type>();
                for (int j = 0; j < text_typesJson.length(); j++) {
                  JSONObject text_typeJson = (JSONObject) text_typesJson
                      .opt(j);
                  // Entries with type id 0 are dropped, so list positions cover only the remaining
                  // types.
                  if (text_typeJson.getInt("TEXT_TYPE_ID") != 0) {
                    Text_type text_type = new Text_type();
                    text_type.setType_name(text_typeJson
                        .getString("TYPE_NAME"));
                    text_type.setText_type_id(text_typeJson
                        .getInt("TEXT_TYPE_ID"));
                    text_types.add(text_type);
                  }

                }
                adapter = new Adapter_ListView_texttype(text_types,
                    BookMainActivity.this);
                listView.setAdapter(adapter);
                view.setVisibility(View.VISIBLE);

              } else {
                Toast.makeText(BookMainActivity.this,
                    "身份过期，请重新登录", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(BookMainActivity.this,
                    LoginActivity.class);
                BookMainActivity.this.startActivity(intent);
                BookMainActivity.this.finish();
              }
            } catch (JSONException e) {
              e.printStackTrace();
              Toast.makeText(BookMainActivity.this, "数据解析失败",
                  Toast.LENGTH_SHORT).show();
            }

          }
        }, new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            // A network failure closes the screen after the toast instead of leaving it empty.
            dialog.cancel();
            Toast.makeText(BookMainActivity.this, "网络请求失败,请检查网络配置",
                Toast.LENGTH_SHORT).show();
            BookMainActivity.this.finish();
          }
        });
    MyApplication.addToRequestQueue(stringRequest, BookMainActivity.this);
  }

  @Override
  protected void onStart() {
    // A fresh executor is made on every start because onStop shuts the previous one down; the
    // first step comes after 3 seconds, then every 4.
    scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
    scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 3, 4,
        TimeUnit.SECONDS);
    super.onStart();
  }

  @Override
  protected void onStop() {
    scheduledExecutorService.shutdown();
    super.onStop();
    // Requests still waiting in the application queue are dropped whenever the screen stops.
    MyApplication.cancelPendingRequests();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Push lifecycle calls run only on ABIs other than x86 and x86_64; the empty branch skips them
    // there.
    if (MyApplication.CPU_ABI.equals("x86")
        || MyApplication.CPU_ABI.equals("x86_64")) {
    } else {
      JPushInterface.onResume(BookMainActivity.this);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (MyApplication.CPU_ABI.equals("x86")
        || MyApplication.CPU_ABI.equals("x86_64")) {
    } else {
      JPushInterface.onPause(BookMainActivity.this);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (timeCount != null) {
      timeCount.cancel();
    }
    MyApplication.cancelPendingRequests();
  }

  /**
   * Runs on the scheduler thread, so it only advances the index and posts a message; the pager
   * itself is moved on the main thread. With 5 banners and currentItem 4, (4 + 1) % 5 gives 0 and
   * the banner wraps to the first page.
   */
  private class ScrollTask implements Runnable {
    public void run() {
      synchronized (viewPager) {
        if (imageViews == null || imageViews.isEmpty()) {
          return;
        }
        System.out.println("currentItem: " + currentItem);
        currentItem = (currentItem + 1) % imageViews.size();
        handler.obtainMessage().sendToTarget();
      }
    }
  }

  /**
   * oldPosition remembers the page whose dot is focused, so that dot can be reset when another
   * page is selected.
   */
  private class MyPageChangeListener implements ViewPager.OnPageChangeListener {
    private int oldPosition = 0;

    public void onPageSelected(int position) {
      synchronized (viewPager) {
        // Writing the page back means auto-scroll carries on from a page the user swiped to, not
        // from the old index.
        currentItem = position;
      }
      tv_title.setText(titles[position]);
      // Both checks keep pages beyond the six dot views from indexing past the dots list.
      if (oldPosition < dots.size()) {
        dots.get(oldPosition).setBackgroundResource(R.drawable.dot_normal);
      }
      if (position < dots.size()) {
        dots.get(position).setBackgroundResource(R.drawable.dot_focused);
      }
      oldPosition = position;
    }

    public void onPageScrollStateChanged(int state) {

    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

  }

  /**
   * Built during activity construction on the main thread, so handleMessage runs there and may
   * touch the pager.
   */
  private Handler handler = new Handler() {
    public void handleMessage(Message msg) {
      viewPager.setCurrentItem(currentItem);
    }
  };

  private class MyAdapter extends PagerAdapter {

    @Override
    public int getCount() {
      return titles.length;
    }

    @Override
    public Object instantiateItem(View container, int position) {
      // Each ImageView is made once in init and reused; the click opens the detail screen with
      // that page's text id captured in textId.
      View imageView = imageViews.get(position);
      final int textId = text_ids[position];
      imageView.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          Intent intent = new Intent(BookMainActivity.this,
              Book_detailActivity.class);
          intent.putExtra("text_id", textId);
          BookMainActivity.this.startActivity(intent);
        }
      });
      ((ViewPager) container).addView(imageViews.get(position));
      return imageViews.get(position);

    }

    @Override
    public void destroyItem(View container, int position, Object object) {
      ((ViewPager) container).removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      // Each page's key object is its own view, as returned by instantiateItem.
      return view == object;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public Parcelable saveState() {
      // The adapter keeps no state, so nothing is saved or restored.
      return null;
    }

    @Override
    public void startUpdate(View container) {
    }

    @Override
    public void finishUpdate(View container) {
    }

  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back cancels the loading dialog and pending requests before finishing, and the key is still
    // passed on to super.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      dialog.cancel();
      MyApplication.cancelPendingRequests();
      BookMainActivity.this.finish();
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  private class TimeCount extends CountDownTimer {

    public TimeCount(long millisInFuture, long countDownInterval) {
      super(millisInFuture, countDownInterval);
    }

    @Override
    public void onFinish() {

      // The page request starts only once the countdown ends.
      init();

    }

    @Override
    public void onTick(long millisUntilFinished) {
    }
  }
}
