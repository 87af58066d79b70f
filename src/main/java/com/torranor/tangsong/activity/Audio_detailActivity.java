/*
 * Shows one audio item's details and plays it. After each resume, a one-second CountDownTimer
 * calls init(), which fetches the detail over Volley, fills the views, keeps the stream URL in
 * audio_uri and the item in thisAudio, reveals the player area, then calls loadmoreAudio() to list
 * up to five audios of the same type. The play button streams audio_uri through Player on the
 * first press and toggles pause and play after that, tracked by iffirst and ifplay. Plays and
 * favorites are mirrored into DBManager tables, and lifecycle callbacks pause or stop playback,
 * cancel the timer and pending requests, and report to JPush on non-x86 ABIs.
 */
package com.torranor.tangsong.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.torranor.tangsong.R;
import com.torranor.tangsong.config.Config;
import com.torranor.tangsong.config.MyApplication;
import com.torranor.tangsong.db.DBManager;
import com.torranor.tangsong.model.MyAudio;
import com.torranor.tangsong.tools.Player;
import com.torranor.tangsong.widget.adapter.Adapter_ListView_moreAudio;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Audio_detailActivity extends Activity {
	private ImageView media_pic;
	private TextView media_name_textview;
	private TextView media_detial_timeTextView2;
	private TextView sawTextView;
	private TextView media_comment_textview3;
	private View commentView;
	private TextView media_description_textview1;
	private DisplayMetrics dm;
	private ImageButton audio_play;
	/**
	 * True while playback is active; the play button reads it to choose between pausing and
	 * resuming, and onResume restarts playback while it is still true.
	 */
	private boolean ifplay=false;
	private ImageButton media_repostBtn;
	private TextView audio_time;

	private ImageButton media_detail_backBtn;

	private ListView listview;
	/**
	 * Set by init() from AUDIO_TYPE_ID and sent by loadmoreAudio() to fetch related audios.
	 */
	private int audio_type_id;
	/**
	 * Built by init() from the detail response and null until that succeeds; the play, share and
	 * favor handlers read it.
	 */
	private MyAudio thisAudio;
	private int audio_id;
	private BaseAdapter adapter;
	private ArrayList<MyAudio> audios;
	private ImageButton media_favor;
	private Dialog dialog ;
	// 播放部分
	private Player player;
	private View view;
	private SeekBar seekbar;
	/**
	 * Holds the CODE from the api_play_audio response; canPlay() treats 0 as playable.
	 */
	private int canPlay;
	/**
	 * Result of canPlay() taken once in onCreate; while it is false the play button does nothing.
	 */
	private boolean can;
	/**
	 * Recreated and started in each onResume and cancelled in onPause; its onFinish triggers
	 * init().
	 */
	private TimeCount time;
	/**
	 * 数据库操作对象
	 */
	private DBManager mgr;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_detail_layout);
		 // 将Activity添加到堆栈中
		MyApplication.addActivity(this);
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		media_pic=(ImageView)findViewById(R.id.media_pic);
		// Falls back to audio id 1 when the intent carries no "audio_id" extra.
		audio_id=getIntent().getIntExtra("audio_id", 1);
		media_name_textview=(TextView)findViewById(R.id.media_name_textview);
		media_detial_timeTextView2=(TextView)findViewById(R.id.media_detial_timeTextView2);
		sawTextView=(TextView)findViewById(R.id.media_sawTextView);
		media_comment_textview3=(TextView)findViewById(R.id.media_comment_textview3);
		commentView = findViewById(R.id.media_detail_4_1);
		listview=(ListView)findViewById(R.id.media_moreListView);
		media_detail_backBtn=(ImageButton)findViewById(R.id.media_detail_backBtn);
		media_favor=(ImageButton)findViewById(R.id.media_favor);
		media_description_textview1=(TextView)findViewById(R.id.media_description_textview1);
		media_repostBtn=(ImageButton)findViewById(R.id.media_repostBtn);
		view=findViewById(R.id.audio_view);
		seekbar=(SeekBar)findViewById(R.id.audio_seekbar);
		audio_play=(ImageButton)findViewById(R.id.audio_play);
		audio_time=(TextView)findViewById(R.id.audio_time);
		media_detail_backBtn.setFocusable(true);
		media_detail_backBtn.setFocusableInTouchMode(true);
		media_detail_backBtn.requestFocus();
		/**
		 * 获实例化数据库操作对象
		 */
		mgr=new DBManager(this);
		can=canPlay();
		// The player area stays hidden until init() has loaded a detail with CODE 0.
		view.setVisibility(View.INVISIBLE);
		player=new Player(seekbar);
		// The loading dialog stays up until init()'s response listener or the back key cancels it.
		dialog = Config.createLoadingDialog(Audio_detailActivity.this, "正在加载数据..");
		dialog.show();
		audio_play.setOnClickListener(new View.OnClickListener (){
			@Override
			public void onClick(View button) {
				String mtime;
				if(can){
					// Both branches need mediaPlayer to exist; ifplay decides whether this press
					// starts or resumes playback, or pauses it.
					if(player.mediaPlayer!=null&&!ifplay){
						// On the first press playUrl(audio_uri) runs on its own thread so the
						// click handler returns at once; audio_uri comes from init(), so this
						// relies on the detail having loaded. Later presses only resume through
						// play().
						if(iffirst){
							new Thread(new Runnable(){
								@Override
								public void run(){
									player.playUrl(audio_uri);
								}
							}).start();
							iffirst=false;


							// The seek listener is attached only once playback has begun, so drags
							// before the first play are not forwarded to mediaPlayer.
							seekbar.setOnSeekBarChangeListener(new SeekBarChangeEvent());
							audio_play.setBackgroundResource(R.drawable.pause);
							audio_time.setText("正在播放");
							ifplay=true;
							//存储信息提交数据库
							SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
							Date now = new Date(System.currentTimeMillis());
							String nowtime = df.format(now);
							thisAudio.setTime(nowtime);
							// Deleting the entry before adding it again replaces any earlier
							// record of this audio with one stamped with the current time.
							mgr.deleteAudio(thisAudio);
							mgr.addAudios(thisAudio);

						}
						else{
							player.play();
							audio_play.setBackgroundResource(R.drawable.pause);
							audio_time.setText("正在播放");
							ifplay=true;
						}
					}
					else if(player.mediaPlayer!=null&&ifplay){
						audio_play.setBackgroundResource(R.drawable.start);
						player.pause();
						ifplay=false;
						mtime="点击播放";
						audio_time.setText(mtime);
					}
				}
			}
		});
		//分享
		media_repostBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(Intent.ACTION_SEND);
				String shareText ="《******"+thisAudio.getAudio_name()+"******》示例教育科技有限公司，承五千文明，传中华文化。示例是一种文化符号，一个知识平台，是开启传统文化与科技技术融合创新的时代之钥。立即下载App，观看更多优质内容：http://download.example/download/download.html";
				intent.setType("text/plain"); // 纯文本
				// 设置默认标题
				intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
				// 设置要默认发送的内容
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(Intent.createChooser(intent, "音频分享"));
			}});
		//返回
		media_detail_backBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View button) {
				Audio_detailActivity.this.finish();
			}
		});
		listview .setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Opens another instance of this activity for the chosen audio; position indexes
				// audios, which loadmoreAudio() filled in the same order it handed to the adapter.
				MyAudio audio=audios.get(position);
				Intent intent=new Intent(Audio_detailActivity.this,Audio_detailActivity.class);
				intent.putExtra("audio_id", audio.getAudio_id());
				startActivity(intent);
			}});
		//评论
		commentView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View button) {
				Intent intent=new Intent(Audio_detailActivity.this,Audio_CommentActivity.class);
				intent.putExtra("audio_id", audio_id);
				startActivity(intent);
			}
		});
		//收藏音频
		media_favor.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View button) {
				StringRequest stringRequest;
				String url;
				// The local favorites table, not the server, decides whether this press sends a
				// favor or an unfavor request.
				if(!mgr.isfavorAudio(audio_id)){
					String postData = "{\"mod\":\"app\",\"ctl\":\"audio\",\"act\":\"api_favor_audio\","
							+ "\"data\":"
							+ "{"
							+ "\"sessid\":\""+Config.getCacheSessid(Audio_detailActivity.this)+"\","
							+ "\"audio_id\":\""+audio_id+"\"," 
							+ "\"user_id\":\""+Config.getCacheUser_id(Audio_detailActivity.this)+"\""
							+ "}"
							+ "}";
					String json = "json=" + postData + "&sig=fa";
					// The JSON goes straight into the query string, with only spaces replaced by
					// %20.
					String newString = json.replaceAll(" ", "%20");
					url = "https://api.backend.example:8080/TSJY_BackEnd/api.php?" + newString;
					stringRequest = new StringRequest(Request.Method.GET, url,
							new Response.Listener<String>(){
						public void onResponse(String result) {
							int CODE;
							try {
								JSONObject jsonObject=new JSONObject(result.toString());
								CODE=jsonObject.getInt("CODE");
								// CODE 0 updates the icon and the local favorites table; 1005
								// opens LoginActivity without finishing this screen; any other
								// code shows failure and resets the icon.
								if(CODE==0){
									Toast.makeText(Audio_detailActivity.this, "收藏音频成功", Toast.LENGTH_SHORT).show();
									media_favor.setImageResource(R.drawable.video_favor2);
									//存储信息提交数据库
									SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
									Date now = new Date(System.currentTimeMillis());
									String nowtime = df.format(now);
									thisAudio.setTime(nowtime);
									// Delete then add leaves a single favorites entry for this
									// audio carrying a fresh time.
									mgr.deletefavorAudio(thisAudio);
									mgr.addfavorAudios(thisAudio);
								}
								else if(CODE==1005){
									Toast.makeText(Audio_detailActivity.this, "身份过期，请重新登录", Toast.LENGTH_SHORT).show();
									Intent intent =new Intent(Audio_detailActivity.this,LoginActivity.class);
									startActivity(intent);
								}
								else{
									Toast.makeText(Audio_detailActivity.this, "收藏音频失败", Toast.LENGTH_SHORT).show();
									media_favor.setImageResource(R.drawable.video_favor);
								}
								
							} catch (JSONException e) {
								e.printStackTrace();
								Toast.makeText(Audio_detailActivity.this, "数据解析失败", Toast.LENGTH_SHORT).show();
							}
						}
					},
							new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError volleyError) {
							Toast.makeText(Audio_detailActivity.this, "网络请求失败,请检查网络配置", Toast.LENGTH_SHORT).show();
						}
					});
				}
				else{
					String postData = "{\"mod\":\"app\",\"ctl\":\"audio\",\"act\":\"api_unfavor_audio\","
							+ "\"data\":"
							+ "{"
							+ "\"sessid\":\""+Config.getCacheSessid(Audio_detailActivity.this)+"\","
							+ "\"audio_id\":\""+audio_id+"\"," 
							+ "\"user_id\":\""+Config.getCacheUser_id(Audio_detailActivity.this)+"\""
							+ "}"
							+ "}";
					String json = "json=" + postData + "&sig=fa";
					String newString = json.replaceAll(" ", "%20");
					url = "https://api.backend.example:8080/TSJY_BackEnd/api.php?" + newString;
					stringRequest = new StringRequest(Request.Method.GET, url,
							new Response.Listener<String>(){
						public void onResponse(String result) {
							int CODE;
							try {
								JSONObject jsonObject=new JSONObject(result.toString());
								CODE=jsonObject.getInt("CODE");
								if(CODE==0){
									Toast.makeText(Audio_detailActivity.this, "取消收藏音频成功", Toast.LENGTH_SHORT).show();
									media_favor.setImageResource(R.drawable.video_favor);
									// The local entry is removed only after a successful unfavor,
									// so the icon and table follow the server's answer.
									mgr.deletefavorAudio(thisAudio);
								}
								else if(CODE==1005){
									Toast.makeText(Audio_detailActivity.this, "身份过期，请重新登录", Toast.LENGTH_SHORT).show();
									Intent intent =new Intent(Audio_detailActivity.this,LoginActivity.class);
									startActivity(intent);
								}
								else{
									Toast.makeText(Audio_detailActivity.this, "取消收藏音频失败", Toast.LENGTH_SHORT).show();
									media_favor.setImageResource(R.drawable.video_favor2);
								}
								
							} catch (JSONException e) {
								e.printStackTrace();
								Toast.makeText(Audio_detailActivity.this, "数据解析失败", Toast.LENGTH_SHORT).show();
							}
						}
					},
							new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError volleyError) {
							Toast.makeText(Audio_detailActivity.this, "网络请求失败,请检查网络配置", Toast.LENGTH_SHORT).show();
						}
					});
				}
				// Either branch has assigned stringRequest, so exactly one request is queued per
				// press.
				MyApplication.addToRequestQueue(stringRequest,Audio_detailActivity.this);
		}});
}
//播放的判断
private boolean iffirst=true;
private String audio_uri;
@Override
protected void onStop() {
	// Pausing here leaves ifplay unchanged, so onResume can resume playback.
	if(player!=null&&player.mediaPlayer.isPlaying())
		player.pause();
	super.onStop();
	MyApplication.cancelPendingRequests();
}
@Override
protected void onDestroy() {
	if(player!=null){
		player.stop();
		player=null;
	}
	super.onDestroy();
	/**
	 * 关闭数据库
	 */
	mgr.closeDB();
	MyApplication.cancelPendingRequests();
}
@Override
protected void onPause() {
	if(player!=null&&player.mediaPlayer.isPlaying())
		player.pause();
	// Cancelling the timer keeps a pending init() from firing while paused; onResume creates a new
	// one.
	time.cancel();
	super.onPause();
	// JPush is notified only when the ABI string is neither x86 nor x86_64.
	if(!MyApplication.CPU_ABI.equals("x86")&&!MyApplication.CPU_ABI.equals("x86_64"))
	      		JPushInterface.onPause(this);
}
@Override
protected void onResume() {
	// The timer finishes after one second and calls init(), so the detail is fetched again on
	// every resume, about a second later.
	time=new TimeCount(1000, 1000);
	time.start();
	// Resumes only if playback was active before (ifplay) and the player is not already playing.
	if(player!=null&&ifplay&&!player.mediaPlayer.isPlaying())
		player.play();
	super.onResume();
	if(!MyApplication.CPU_ABI.equals("x86")&&!MyApplication.CPU_ABI.equals("x86_64"))
      		JPushInterface.onResume(this);
}
/**
 * Used only as a one-shot delay: onTick does nothing and onFinish calls init().
 */
private class TimeCount extends CountDownTimer {  
	public TimeCount(long millisInFuture, long countDownInterval) {  
		super(millisInFuture, countDownInterval);  
	} 
	@Override  
	public void onFinish() {
		init();
	}  
	@Override  
	public void onTick(long millisUntilFinished) {
	}
}
/**
 * Requests api_audio_detail for audio_id. On CODE 0 it fills the page from the first DATA element;
 * any other CODE opens login and finishes, and a network error also finishes the activity.
 */
private void init(){
	String postData = "{\"mod\":\"app\",\"ctl\":\"audio\",\"act\":\"api_audio_detail\","
			+ "\"data\":"
			+ "{"
			+ "\"sessid\":\""+Config.getCacheSessid(this)+"\","
			+ "\"audio_id\":\""+audio_id+"\"" 
			+ "}"
			+ "}";
	String json = "json=" + postData + "&sig=fa";
	String newString = json.replaceAll(" ", "%20");
	String url = "https://api.backend.example:8080/TSJY_BackEnd/api.php?" + newString;
	StringRequest	stringRequest = new StringRequest(Request.Method.GET, url,
			new Response.Listener<String>(){
		public void onResponse(String result) {
			// The loading dialog is dismissed on any response before parsing begins.
			dialog.cancel();
			Log.i("result",">>"+result.toString());
			int CODE;
			try {
				JSONObject jsonObject=new JSONObject(result.toString());
				CODE=jsonObject.getInt("CODE");
				JSONObject audio_detailJson;
				if(CODE==0){
					JSONArray audio_detailJsonArray=jsonObject.getJSONArray("DATA");
					audio_detailJson=(JSONObject) audio_detailJsonArray.opt(0);
					thisAudio=new MyAudio();
					thisAudio.setAudio_name(audio_detailJson.getString("AUDIO_NAME"));
					thisAudio.setAudio_id(audio_id);
					thisAudio.setInit_pic(audio_detailJson.getString("INIT_PIC"));
					
					// org.json's getString returns the text "null" for a JSON null, so that string
					// selects the placeholder image.
					if(thisAudio.getInit_pic().equals("null")){
						media_pic.setBackgroundResource(R.drawable.loadingbanner);
					}
					else{
						ImageLoader imageLoader=ImageLoader.getInstance();
						imageLoader.displayImage(audio_detailJson.getString("INIT_PIC"), media_pic);
					}
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) media_pic.getLayoutParams(); //取控件media_pic当前的布局参数 
					// Height becomes 57% of the screen width; a 1080-pixel-wide screen gives
					// 1080*57/100 = 615 pixels.
					params.height =dm.widthPixels * 57 / 100;// 控件的高强制设成57%的屏幕宽度 
					media_pic.setLayoutParams(params); //使设置好的布局参数应用到控件media_pic 
					media_name_textview.setText(audio_detailJson.getString("AUDIO_NAME"));
					// AUDIO_DURATION is treated as seconds: 3725 gives hour 1, min 2, second 5,
					// shown as 1时2分5秒, while 125 gives hour 0 and shows 2分5秒.
					int hour=audio_detailJson.getInt("AUDIO_DURATION")/3600;
					int min=(audio_detailJson.getInt("AUDIO_DURATION")/60)%60;
					int second=audio_detailJson.getInt("AUDIO_DURATION")%60;
					if(hour==0){
						media_detial_timeTextView2.setText(min+"分"+second+"秒");
					}else{
						media_detial_timeTextView2.setText(hour+"时"+min+"分"+second+"秒");
					}
					sawTextView.setText(audio_detailJson.getInt("PLAY_TIMES")+"");
					if(!audio_detailJson.getString("AUDIO_DESC").equals("null")){
						media_description_textview1.setText(audio_detailJson.getString("AUDIO_DESC"));
					}
					else{
						media_description_textview1.setText("该音频无简介！！");
					}
					media_comment_textview3.setText(audio_detailJson.getInt("NUM_COMMENTS")+"");
					audio_type_id=audio_detailJson.getInt("AUDIO_TYPE_ID");
					// Kept for the play button, whose first press streams this URL.
					audio_uri=audio_detailJson.getString("URL");
					//是否收藏
					if(mgr.isfavorAudio(audio_id)){
						media_favor.setImageResource(R.drawable.video_favor2);
					}
					view.setVisibility(View.VISIBLE);
					// Related audios are requested only after audio_type_id has been set above.
					loadmoreAudio();
				}
				else{
					Toast.makeText(Audio_detailActivity.this, "身份过期，请重新登录", Toast.LENGTH_SHORT).show();
					Intent intent =new Intent(Audio_detailActivity.this,LoginActivity.class);
					startActivity(intent);
					Audio_detailActivity.this.finish();
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(Audio_detailActivity.this, "数据解析失败", Toast.LENGTH_SHORT).show();
			}
		}
	},
			new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError volleyError) {
			Toast.makeText(Audio_detailActivity.this, "网络请求失败,请检查网络配置", Toast.LENGTH_SHORT).show();
			Audio_detailActivity.this.finish();
		}
	});
	stringRequest.setTag("abcGet");
	// Gives a 10-second timeout; retry() rethrows the error, so the request is not retried
	// although the reported count is 2.
	stringRequest.setRetryPolicy(new RetryPolicy() {
		@Override
		public void retry(VolleyError error) throws VolleyError { throw error; }
		@Override
		public int getCurrentTimeout() {
			return 10000;
		}
		@Override
		public int getCurrentRetryCount() {
			return 2;
		}
	});
	MyApplication.addToRequestQueue(stringRequest,this);
}
/**
 * Requests api_related_audios for audio_type_id and shows at most the first five in the list. A
 * non-zero CODE leaves audios empty without setting a new adapter, and a network error is ignored.
 */
private void loadmoreAudio(){
	String postData = "{\"mod\":\"app\",\"ctl\":\"audio\",\"act\":\"api_related_audios\","
			+ "\"data\":"
			+ "{"
			+ "\"sessid\":\""+Config.getCacheSessid(this)+"\","
			+ "\"audio_type_id\":\""+audio_type_id+"\"" 
			+ "}"
			+ "}";
	String json = "json=" + postData + "&sig=fa";
	String newString = json.replaceAll(" ", "%20");
	String url = "https://api.backend.example:8080/TSJY_BackEnd/api.php?" + newString;
	StringRequest	stringRequest = new StringRequest(Request.Method.GET, url,
			new Response.Listener<String>(){
		public void onResponse(String result) {
			int CODE;
			JSONObject jsonObject;
			try {
				jsonObject=new JSONObject(result.toString());
				CODE=jsonObject.getInt("CODE");
				audios=new ArrayList<MyAudio>();
				if(CODE==0){
					MyAudio more_audio;
					JSONArray kinds_audiosJson=jsonObject.getJSONArray("DATA");
					JSONObject kinds_audioJson;
					// Takes min(length, 5) entries: 3 results give 3 rows, and 8 results give the
					// first 5.
					if(kinds_audiosJson.length()<5){
						for(int i=0;i<kinds_audiosJson.length();i++){
							kinds_audioJson=(JSONObject) kinds_audiosJson.opt(i);
							more_audio=new MyAudio();
							more_audio.setAudio_id(kinds_audioJson.getInt("AUDIO_ID"));
							more_audio.setAudio_name(kinds_audioJson.getString("AUDIO_NAME"));
							more_audio.setInit_pic(kinds_audioJson.getString("INIT_PIC"));
							more_audio.setTime(kinds_audioJson.getString("CREATED"));
							audios.add(more_audio);
						}
					}
					else{
						for(int i=0;i<5;i++){
							kinds_audioJson=(JSONObject) kinds_audiosJson.opt(i);
							more_audio=new MyAudio();
							more_audio.setAudio_id(kinds_audioJson.getInt("AUDIO_ID"));
							more_audio.setAudio_name(kinds_audioJson.getString("AUDIO_NAME"));
							more_audio.setInit_pic(kinds_audioJson.getString("INIT_PIC"));
							more_audio.setTime(kinds_audioJson.getString("CREATED"));
							audios.add(more_audio);
						}
					}
					adapter=new Adapter_ListView_moreAudio(audios,Audio_detailActivity.this);
					listview .setAdapter(adapter);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(Audio_detailActivity.this, "数据解析失败", Toast.LENGTH_SHORT).show();
			}
		}
	},
			new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError volleyError) {
		}
	});
	MyApplication.addToRequestQueue(stringRequest,Audio_detailActivity.this);
}
/**
 * Queues an api_play_audio request whose listener writes the returned CODE into canPlay, and
 * returns whether the field canPlay equals 0 at the moment the method returns.
 */
private boolean canPlay(){
	String postData = "{\"mod\":\"app\",\"ctl\":\"audio\",\"act\":\"api_play_audio\","
			+ "\"data\":"
			+ "{"
			+ "\"sessid\":\""+Config.getCacheSessid(this)+"\","
			+ "\"audio_id\":\""+audio_id+"\"," 
			+ "\"user_id\":\""+Config.getCacheUser_id(this)+"\""
			+ "}"
			+ "}";
	String json = "json=" + postData + "&sig=fa";
	String newString = json.replaceAll(" ", "%20");
	String url = "https://api.backend.example:8080/TSJY_BackEnd/api.php?" + newString;
	StringRequest	stringRequest = new StringRequest(Request.Method.GET, url,
			new Response.Listener<String>(){
		public void onResponse(String result) {
			try {
				JSONObject jsonObject=new JSONObject(result.toString());
				canPlay=jsonObject.getInt("CODE");
			} catch (JSONException e) {
				e.printStackTrace();
			}   catch (IllegalArgumentException e) {  
				e.printStackTrace();  
			}   catch (SecurityException e) {  
				e.printStackTrace();  
			}   catch (IllegalStateException e) {  
				e.printStackTrace();  
			}
		}
	},
			new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError volleyError) {
			Toast.makeText(Audio_detailActivity.this, "网络请求失败,请检查网络配置", Toast.LENGTH_SHORT).show();

		}
	});
	MyApplication.addToRequestQueue(stringRequest,this);
	return canPlay==0?true:false;
}
	/**
	 * Back cancels the loading dialog and all pending requests and finishes, then still passes the
	 * key to the default handler.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dialog.cancel();
			MyApplication.cancelPendingRequests();
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
@Override
public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
}

/**
 * Converts the seekbar position into a millisecond offset while dragging, and seeks only when the
 * touch is released.
 */
class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {
    int progress;
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        // Scales by duration over max: with max 100 and a 200000 ms duration, progress 25 gives
        // 50000 ms.
        this.progress = progress * player.mediaPlayer.getDuration()
                / seekBar.getMax();
    }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    	// The seek happens only here, so one seek is made per drag instead of one per intermediate
    	// position.
    	player.mediaPlayer.seekTo(progress);
    }
}


}
