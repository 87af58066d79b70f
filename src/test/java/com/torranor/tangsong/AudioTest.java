/*
 * Drives the audio section end to end against the backend. It covers the section page with its hot
 * grid, types and search, a type's paged list, the hot list, an audio's detail with player,
 * favourite, share and related audios, and the comment screen. Each test logs in a fresh account,
 * opens screens from the Intents the previous screen started, and checks what they show against
 * answers fetched directly through api. The last two tests build activities step by step to close
 * or use them before their first load has been delivered.
 */
package com.torranor.tangsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SeekBar;

import com.torranor.tangsong.activity.AudioMainActivity;
import com.torranor.tangsong.activity.Audio_CommentActivity;
import com.torranor.tangsong.activity.Audio_detailActivity;
import com.torranor.tangsong.activity.Audio_hotaudioActivity;
import com.torranor.tangsong.activity.Audio_kindsActivity;
import com.torranor.tangsong.activity.MainActivity1;
import com.torranor.tangsong.activity.SearchResult2;
import com.torranor.tangsong.db.DBManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class AudioTest extends AppTestCase {

	/** The audio section lists hot audios and types from api_audio_page; its search field lists the matches. */
	@Test
	public void sectionListsHotAudiosTypesAndSearches() throws Exception {
		login();
		MainActivity1 home = open(MainActivity1.class, null);
		home.findViewById(R.id.mediaSelectBtn).performClick();
		// The started Intent is passed to open, so the section runs with the extras the home
		// screen put in it.
		AudioMainActivity main = open(AudioMainActivity.class, nextScreen(home));
		AdapterView<?> grid = main.findViewById(R.id.hotmedia_List), types = main.findViewById(R.id.media_listview);
		// The type list gets an adapter only once the page answer has been delivered.
		waitFor(() -> types.getAdapter() != null);
		JSONObject page = api("app", "audio", "api_audio_page", "{\"sessid\":\"" + sessid() + "\"}").getJSONObject("DATA");
		assertEquals(page.getJSONArray("HOT_AUDIOS").length(), grid.getCount());
		assertEquals("寻隐者不遇", rowText(grid, 0, R.id.textview1));
		assertEquals(page.getJSONArray("AUDIO_TYPES").length(), types.getCount());
		// Clicks position 1 with id 1, the second type, which carries type id 2 and the name 宋词吟唱
		// in the started Intent.
		types.performItemClick(types.getAdapter().getView(1, null, types), 1, 1);
		Intent kinds = nextScreen(main);
		assertEquals(2, kinds.getIntExtra("audio_type_id", 0));
		assertEquals("宋词吟唱", kinds.getStringExtra("audio_type_name"));

		EditText search = main.findViewById(R.id.search);
		search.setText("山");
		// Fires the keyboard's search action directly, as if the key had been pressed.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		SearchResult2 result = open(SearchResult2.class, nextScreen(main));
		AdapterView<?> list = result.findViewById(R.id.resultListview);
		waitFor(() -> list.getAdapter() != null);
		// The search for 山 matches two audios; the second text of row 0 shows the kind 音频.
		assertEquals(2, list.getCount());
		assertEquals("望天门山", rowText(list, 0, R.id.textView_list));
		assertEquals("音频", rowText(list, 0, R.id.video_moreTextView2));
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		// The second match opens with audio_id 3.
		assertEquals(3, nextScreen(result).getIntExtra("audio_id", 0));
	}

	/** A type's audios page by footer pulls until "暂无更多音频"; a header pull reloads the first page. */
	@Test
	public void typePagesUntilTheEndAndReloads() throws Exception {
		login();
		// The type comes from the extras alone, so the section screen is not needed.
		Audio_kindsActivity kinds = open(Audio_kindsActivity.class, new Intent(context(), Audio_kindsActivity.class)
				.putExtra("audio_type_id", 1).putExtra("audio_type_name", "唐诗朗诵"));
		AdapterView<?> list = kinds.findViewById(R.id.media_kinds_listview);
		// Drags go to this view, which takes the pull gestures, rather than to the list.
		View pull = kinds.findViewById(R.id.media_kinds_listview_item);
		// The first page holds 10 rows; type 1 has 12 audios, so one pull adds the last 2 and a
		// second pull finds none.
		waitFor(() -> list.getCount() == 10);
		assertEquals("寻隐者不遇", rowText(list, 0, R.id.video_moreTextView1));
		pullUp(list, pull);
		waitFor(() -> list.getCount() == 12);
		assertEquals("绝句·两个黄鹂鸣翠柳", rowText(list, 11, R.id.video_moreTextView1));
		pullUp(list, pull);
		waitForToast("暂无更多音频");
		// The empty answer leaves the 12 rows in place rather than clearing them.
		assertEquals(12, list.getCount());
		list.setSelection(0);
		// At the top, a 600-pixel downward drag reloads page one, so the count drops from 12 back
		// to 10.
		drag(pull, 600);
		waitFor(() -> list.getCount() == 10);
	}

	/** The hot audios list with their dates; a tap opens the audio's detail. */
	@Test
	public void hotAudiosOpenTheirDetail() throws Exception {
		login();
		AudioMainActivity main = open(AudioMainActivity.class, null);
		main.findViewById(R.id.more_hotmedia).performClick();
		Audio_hotaudioActivity hot = open(Audio_hotaudioActivity.class, nextScreen(main));
		AdapterView<?> list = hot.findViewById(R.id.media_hot_listview);
		waitFor(() -> list.getAdapter() != null);
		// Compared with a second fetch, so the hot list must not change between the screen's
		// request and this one.
		JSONArray all = api("app", "audio", "api_hot_audio_more", "{\"sessid\":\"" + sessid() + "\"}").getJSONArray("DATA");
		assertEquals(all.length(), list.getCount());
		assertEquals(all.getJSONObject(1).getString("AUDIO_NAME"), rowText(list, 1, R.id.video_moreTextView1));
		// The row's second text is CREATED exactly as the backend returns it, with no
		// reformatting.
		assertEquals(all.getJSONObject(1).getString("CREATED"), rowText(list, 1, R.id.video_moreTextView2));
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Intent detail = nextScreen(hot);
		assertEquals(Audio_detailActivity.class.getName(), detail.getComponent().getClassName());
		// Row 1 must open the detail of the audio at index 1 of the answer, matched by AUDIO_ID.
		assertEquals(all.getJSONObject(1).getInt("AUDIO_ID"), detail.getIntExtra("audio_id", 0));
	}

	/** The detail shows the audio and counts a play; the player plays the URL under the seek bar; history, favour, share, related, comments. */
	@Test
	public void detailPlaysFavoursSharesAndLinks() throws Exception {
		login();
		// The play count is read before the screen opens; opening it must raise the count by
		// exactly one.
		int plays = detail(14).getInt("PLAY_TIMES");
		Audio_detailActivity detail = open(Audio_detailActivity.class,
				new Intent(context(), Audio_detailActivity.class).putExtra("audio_id", 14));
		AdapterView<?> related = detail.findViewById(R.id.media_moreListView);
		waitFor(() -> related.getAdapter() != null);
		assertEquals("满江红·怒发冲冠", text(detail, R.id.media_name_textview));
		// Under an hour, the duration shows only minutes and seconds.
		assertEquals("2分55秒", text(detail, R.id.media_detial_timeTextView2));
		// An audio with no description shows this fixed fallback text.
		assertEquals("该音频无简介！！", text(detail, R.id.media_description_textview1));
		assertEquals(detail(14).getString("NUM_COMMENTS"), text(detail, R.id.media_comment_textview3));
		// The count read before opening must rise by exactly one, so the direct detail requests in
		// this test must not count a play themselves.
		assertEquals(plays + 1, detail(14).getInt("PLAY_TIMES"));

		// Registers 175000 ms of media with no preparation delay at the URL the player should
		// load; the shadow player needs this info to know the source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://api.backend.example:8080/media/14.mp3"),
				new ShadowMediaPlayer.MediaInfo(175000, 0));
		SeekBar seekBar = detail.findViewById(R.id.audio_seekbar);
		detail.findViewById(R.id.audio_play).performClick();
		assertEquals("正在播放", text(detail, R.id.audio_time));
		// Progress above 0 shows the seek bar is being updated from the playing player.
		waitFor(() -> seekBar.getProgress() > 0);
		seekBar.setProgress(50);
		// setProgress alone does not call the stop-tracking hook, so the test calls it as a finger
		// release would.
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		settle();
		// Checked with >= because playback keeps advancing during settle after the seek.
		assertTrue(seekBar.getProgress() >= 50);
		DBManager db = new DBManager(context());
		// Playing writes the audio into the local history, with audio 14 expected first.
		assertEquals(14, db.getAudios().get(0).getAudio_id());

		// Each tap toggles: the first adds the audio to the local table and to the backend list,
		// and the second removes it from both.
		detail.findViewById(R.id.media_favor).performClick();
		waitForToast("收藏音频成功");
		assertTrue(db.isfavorAudio(14));
		// Checked as text on the serialised array, so AUDIO_ID must come back as a JSON number.
		assertTrue(favours().contains("\"AUDIO_ID\":14"));
		detail.findViewById(R.id.media_favor).performClick();
		waitForToast("取消收藏音频成功");
		assertFalse(db.isfavorAudio(14));
		assertFalse(favours().contains("\"AUDIO_ID\":14"));
		db.closeDB();

		detail.findViewById(R.id.media_repostBtn).performClick();
		Intent share = nextScreen(detail);
		// Sharing goes through a chooser whose wrapped Intent carries the name in EXTRA_TEXT.
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
				.contains("满江红·怒发冲冠"));

		// There are two related audios; row 1 is audio 13.
		assertEquals(2, related.getCount());
		assertEquals("声声慢·寻寻觅觅", rowText(related, 1, R.id.video_moreTextView1));
		related.performItemClick(related.getAdapter().getView(1, null, related), 1, 1);
		Intent next = nextScreen(detail);
		assertEquals(13, next.getIntExtra("audio_id", 0));
		// an hour or more: the hours, then the minutes within the hour
		Audio_detailActivity longer = open(Audio_detailActivity.class, next);
		// The second screen loads on its own; waiting for its name ensures its duration field is
		// filled too.
		waitFor(() -> text(longer, R.id.media_name_textview).equals("声声慢·寻寻觅觅"));
		// An hour or more puts hours first: 1 hour, 2 minutes and 5 seconds is 3725 seconds.
		assertEquals("1时2分5秒", text(longer, R.id.media_detial_timeTextView2));
		// The first detail is still live, and its comment entry opens comments for audio 14.
		detail.findViewById(R.id.media_detail_4_1).performClick();
		Intent comments = nextScreen(detail);
		assertEquals(Audio_CommentActivity.class.getName(), comments.getComponent().getClassName());
		assertEquals(14, comments.getIntExtra("audio_id", 0));
	}

	/** The audio's comments are listed; a posted comment shows on top and the stand-in holds it. */
	@Test
	public void commentsListAndPost() throws Exception {
		login();
		// Posted through api before the screen opens, so the list has a known first row.
		api("app", "audio", "api_comment_audio", "{\"sessid\":\"" + sessid() + "\",\"audio_id\":\"15\",\"content\":\"first\"}");
		Audio_CommentActivity screen = open(Audio_CommentActivity.class,
				new Intent(context(), Audio_CommentActivity.class).putExtra("audio_id", 15));
		AdapterView<?> list = screen.findViewById(R.id.media_comment_ListView);
		waitFor(() -> list.getAdapter() != null);
		assertEquals("first", rowText(list, 0, R.id.comment_detail_textview));

		// The new comment goes on top, which pushes "first" to row 1; the backend's page 0 lists
		// it first as well.
		String text = postComment(screen);
		assertEquals(text, rowText(list, 0, R.id.comment_detail_textview));
		assertEquals("first", rowText(list, 1, R.id.comment_detail_textview));
		assertEquals(text, api("app", "audio", "api_get_audio_comments", "{\"sessid\":\"" + sessid()
				+ "\",\"audio_id\":\"15\",\"page_id\":\"0\"}").getJSONArray("DATA").getJSONObject(0).getString("CONTENT"));
	}

	/** A detail closed within its first second loads nothing on the closed screen. */
	@Test
	public void detailClosedAtOnceLoadsNothing() throws Exception {
		login();
		// Destroyed in the same call chain that created it, before the test lets the looper run.
		Audio_detailActivity detail = Robolectric.buildActivity(Audio_detailActivity.class,
				new Intent(context(), Audio_detailActivity.class).putExtra("audio_id", 14)).create().start().resume()
				.pause().stop().destroy().get();
		// Three seconds of looper time give any delayed load its chance to run; the name must
		// still be empty after it.
		settle();
		assertEquals("", text(detail, R.id.media_name_textview));
	}

	/** A comment posted before the list has loaded is kept, and shows on top once it loads. */
	@Test
	public void commentPostedBeforeTheListLoads() throws Exception {
		login();
		// Only create, start and resume, with no wait, so the post begins before any list answer
		// has been delivered.
		Audio_CommentActivity screen = Robolectric.buildActivity(Audio_CommentActivity.class,
				new Intent(context(), Audio_CommentActivity.class).putExtra("audio_id", 16)).create().start().resume().get();
		String text = postComment(screen);
		AdapterView<?> list = screen.findViewById(R.id.media_comment_ListView);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(text, rowText(list, 0, R.id.comment_detail_textview));
	}

	private static JSONObject detail(int id) throws Exception {
		// audio_id is sent as a JSON string; the first DATA element is the audio itself.
		return api("app", "audio", "api_audio_detail", "{\"sessid\":\"" + sessid() + "\",\"audio_id\":\"" + id + "\"}")
				.getJSONArray("DATA").getJSONObject(0);
	}

	private static String favours() throws Exception {
		return api("app", "audio", "api_get_favor_audios", "{\"sessid\":\"" + sessid() + "\",\"page_id\":\"0\"}")
				.getJSONArray("DATA").toString();
	}

	/** Posts a new comment through the screen's comment dialog and waits for its answer; returns the text. */
	private static String postComment(Activity screen) {
		screen.findViewById(R.id.media_commentBtn).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A random suffix makes each comment text unique, so its row can be told apart from
		// earlier ones.
		String text = "好诗" + newPhone();
		((EditText) dialog.findViewById(R.id.dialog_edittext)).setText(text);
		dialog.findViewById(R.id.positiveBtn).performClick();
		waitForToast("发表评论成功");
		return text;
	}
}
