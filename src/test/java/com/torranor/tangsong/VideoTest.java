/*
 * Robolectric tests of the video section: the main page and its search, a type's paged grid, the
 * hot-video grid, the detail screen and the comments screen. Each test logs in and opens a screen
 * either directly or from the intent the previous screen started. It then compares the views with
 * the same data fetched through api(), so the checks follow the server's state, including play and
 * comment counts changed earlier in the run. Paged lists are driven by pulling the footer or
 * header view (pullUp, drag) and read row by row through rowText on their adapters.
 */
package com.torranor.tangsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.torranor.tangsong.activity.MainActivity1;
import com.torranor.tangsong.activity.SearchResult1;
import com.torranor.tangsong.activity.VideoMainActivity;
import com.torranor.tangsong.activity.Video_CommentActivity;
import com.torranor.tangsong.activity.Video_detailActivity;
import com.torranor.tangsong.activity.Video_hotvideoActivity;
import com.torranor.tangsong.activity.Video_kindsActivity;
import com.torranor.tangsong.db.DBManager;
import com.torranor.tangsong.model.Video;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class VideoTest extends AppTestCase {

	/** The video section lists hot videos and types from api_video_page; its search lists the matches. */
	@Test
	public void sectionListsHotVideosTypesAndSearches() throws Exception {
		login();
		MainActivity1 home = open(MainActivity1.class, null);
		home.findViewById(R.id.videoSelectBtn).performClick();
		VideoMainActivity main = open(VideoMainActivity.class, nextScreen(home));
		// Both views are found before the wait; the types list gaining an adapter is taken as the
		// sign that the page data has loaded.
		AdapterView<?> grid = main.findViewById(R.id.hotvideo_List), types = main.findViewById(R.id.video_listview);
		waitFor(() -> types.getAdapter() != null);
		// Fetched after the screen has loaded, so the hot count and type count are compared with
		// the answer the screen should have received.
		JSONObject page = api("app", "video", "api_video_page", "{\"sessid\":\"" + sessid() + "\"}").getJSONObject("DATA");
		JSONArray hot = page.getJSONArray("HOT_VIDEOS");
		assertEquals(hot.length(), grid.getAdapter().getCount());
		assertEquals(hot.getJSONObject(0).getString("VIDEO_NAME"), rowText(grid, 0, R.id.textview1));
		assertEquals(page.getJSONArray("VIDEO_TYPES").length(), types.getAdapter().getCount());
		assertEquals("唐诗名篇", rowText(types, 0, R.id.textView_list));

		// A search with the field still empty must be refused with a toast and open nothing; only
		// after text is entered does the second tap open SearchResult1.
		main.findViewById(R.id.searchBtn).performClick();
		waitForToast("输入内容不能为空");
		((EditText) main.findViewById(R.id.search)).setText("夜");
		main.findViewById(R.id.searchBtn).performClick();
		SearchResult1 result = open(SearchResult1.class, nextScreen(main));
		AdapterView<?> list = result.findViewById(R.id.resultListview);
		waitFor(() -> list.getAdapter() != null);
		// Two matches for 夜 are expected, in the order 枫桥夜泊 then 静夜思.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("枫桥夜泊", rowText(list, 0, R.id.textView_list));
		assertEquals("静夜思", rowText(list, 1, R.id.textView_list));
	}

	/** A type's videos page by footer pulls until "暂无更多视频"; a header pull reloads the first page. */
	@Test
	public void typePagesUntilTheEndAndReloads() throws Exception {
		login();
		Intent intent = new Intent(context(), Video_kindsActivity.class).putExtra("video_type_id", 1)
				.putExtra("video_type_name", "唐诗名篇");
		Video_kindsActivity kinds = open(Video_kindsActivity.class, intent);
		AdapterView<?> grid = kinds.findViewById(R.id.gridview_new);
		View pull = kinds.findViewById(R.id.video_kinds_girdview_item);
		assertEquals("唐诗名篇", ((TextView) kinds.findViewById(R.id.title_video_kinds)).getText().toString());
		// The first page holds ten items. The first pull-up adds the remaining two, making 12; the
		// second finds nothing more, shows the toast and leaves the count at 12.
		waitFor(() -> grid.getCount() == 10);
		assertEquals("山行", rowText(grid, 0, R.id.textview1));

		pullUp(grid, pull);
		waitFor(() -> grid.getCount() == 12);
		assertEquals("静夜思", rowText(grid, 11, R.id.textview1));
		pullUp(grid, pull);
		waitForToast("暂无更多视频");
		assertEquals(12, grid.getCount());

		// Scrolls to the top before dragging the header 600 px down; the refresh replaces the list
		// with the first page, so the count goes from 12 back to 10.
		grid.setSelection(0);
		drag(pull, 600);
		waitFor(() -> grid.getCount() == 10);
	}

	/** The hot videos grid; a tap opens the video's detail. */
	@Test
	public void hotVideosOpenTheirDetail() throws Exception {
		login();
		VideoMainActivity main = open(VideoMainActivity.class, null);
		main.findViewById(R.id.more_hotvideo).performClick();
		Video_hotvideoActivity hot = open(Video_hotvideoActivity.class, nextScreen(main));
		AdapterView<?> grid = hot.findViewById(R.id.gridview);
		waitFor(() -> grid.getAdapter() != null);
		// The grid is compared with the full api_hot_video_more answer, and row 1 is tapped so the
		// id check is not only about the first item.
		JSONArray all = api("app", "video", "api_hot_video_more", "{\"sessid\":\"" + sessid() + "\"}").getJSONArray("DATA");
		assertEquals(all.length(), grid.getCount());
		assertEquals(all.getJSONObject(1).getString("VIDEO_NAME"), rowText(grid, 1, R.id.textview1));
		// The row view comes from the adapter and is passed with position and id 1; the detail
		// intent must carry item 1's VIDEO_ID in video_id.
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		Intent detail = nextScreen(hot);
		assertEquals(Video_detailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(all.getJSONObject(1).getInt("VIDEO_ID"), detail.getIntExtra("video_id", 0));
	}

	/** The detail shows the video; play counts, plays and records; favour/unfavour; share; related; comments. */
	@Test
	public void detailPlaysFavoursSharesAndLinks() throws Exception {
		login();
		Video_detailActivity detail = open(Video_detailActivity.class,
				new Intent(context(), Video_detailActivity.class).putExtra("video_id", 9));
		AdapterView<?> related = detail.findViewById(R.id.video_moreListView);
		waitFor(() -> related.getAdapter() != null);
		// Read before play is tapped, so item holds the play count the screen shows now and serves
		// as the base for the +1 check.
		JSONObject item = detail(9);
		assertEquals("枫桥夜泊", text(detail, R.id.video_name_textview));
		assertEquals("3分25秒", text(detail, R.id.video_detial_timeTextView2));
		assertEquals(item.getString("PLAY_TIMES"), text(detail, R.id.video_sawTextView));
		assertEquals("唐·张继 七言绝句，姑苏夜泊。", text(detail, R.id.video_description_textview1));
		assertEquals(item.getString("NUM_COMMENTS"), text(detail, R.id.video_comment_textview3));
		ImageView pic = detail.findViewById(R.id.video_pic);
		waitFor(() -> pic.getDrawable() != null);

		// Play must start an ACTION_VIEW intent on the video's media URL, raise PLAY_TIMES on the
		// server by one and put video 9 first in the local history.
		detail.findViewById(R.id.video_play).performClick();
		Intent player = nextScreen(detail);
		assertEquals(Intent.ACTION_VIEW, player.getAction());
		assertEquals("https://api.backend.example:8080/media/9.mp4", player.getDataString());
		assertEquals(item.getInt("PLAY_TIMES") + 1, detail(9).getInt("PLAY_TIMES"));
		DBManager db = new DBManager(context());
		assertEquals(9, db.getVideos().get(0).getVideo_id());

		// The favour button toggles. The first tap adds video 9 both locally and to the server's
		// favourites, and the second removes it from both; each step waits for its toast before
		// checking.
		detail.findViewById(R.id.video_favor).performClick();
		waitForToast("收藏视频成功");
		assertTrue(db.isfavorVideo(9));
		assertTrue(favours().contains("\"VIDEO_ID\":9"));
		detail.findViewById(R.id.video_favor).performClick();
		waitForToast("取消收藏视频成功");
		assertFalse(db.isfavorVideo(9));
		assertFalse(favours().contains("\"VIDEO_ID\":9"));
		db.closeDB();

		// Share wraps a send intent in a chooser, and the inner intent's text must name the video.
		detail.findViewById(R.id.media_repostBtn).performClick();
		Intent share = nextScreen(detail);
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("枫桥夜泊"));

		// Five related videos are expected; the tapped row's id is taken from the adapter item
		// itself and must reach the new detail intent.
		assertEquals(5, related.getCount());
		Video first = (Video) related.getAdapter().getItem(0);
		related.performItemClick(related.getAdapter().getView(0, null, related), 0, 0);
		assertEquals(first.getVideo_id(), nextScreen(detail).getIntExtra("video_id", 0));

		detail.findViewById(R.id.video_detail_4_1).performClick();
		Intent comments = nextScreen(detail);
		assertEquals(Video_CommentActivity.class.getName(), comments.getComponent().getClassName());
		assertEquals(9, comments.getIntExtra("video_id", 0));
	}

	/** Comments list, load more and refresh; an empty comment is refused, a posted one shows on top. */
	@Test
	public void commentsPageAndPost() throws Exception {
		login();
		// Eleven comments, c0 to c10, are posted first, so there is at least one full page plus
		// one even if the video had none; total also counts comments from earlier tests.
		for (int i = 0; i < 11; i++) {
			api("app", "video", "api_comment_video", "{\"sessid\":\"" + sessid() + "\",\"video_id\":\"16\",\"content\":\"c" + i
					+ "\"}");
		}
		int total = detail(16).getInt("NUM_COMMENTS");
		Video_CommentActivity screen = open(Video_CommentActivity.class,
				new Intent(context(), Video_CommentActivity.class).putExtra("video_id", 16));
		AdapterView<?> list = screen.findViewById(R.id.video_comment_ListView);
		View pull = screen.findViewById(R.id.video_commentRefresh);
		// Comments come newest first, so the first page of ten starts with c10, the last one
		// posted.
		waitFor(() -> list.getCount() == 10);
		assertEquals("c10", rowText(list, 0, R.id.comment_detail_textview));
		pullUp(list, pull);
		// The pull-up adds the second page, so the list holds min(total, 20) rows: 11 comments
		// give 11, and 25 give 20.
		waitFor(() -> list.getCount() == Math.min(total, 20));

		screen.findViewById(R.id.video_commentBtn).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Confirming the empty dialog is refused with a toast; the same dialog is then filled in
		// and used for the real post.
		dialog.findViewById(R.id.positiveBtn).performClick();
		waitForToast("输入评论不能为空");
		// newPhone()'s value is appended so this comment can be told apart from the others on
		// video 16.
		String text = "好诗" + newPhone();
		((EditText) dialog.findViewById(R.id.dialog_edittext)).setText(text);
		dialog.findViewById(R.id.positiveBtn).performClick();
		waitForToast("发表评论成功");
		// After a successful post the dialog is closed and the comment appears in row 0 without a
		// reload; the server's page 0 must also start with it.
		assertFalse(dialog.isShowing());
		assertEquals(text, rowText(list, 0, R.id.comment_detail_textview));
		assertEquals(text, api("app", "video", "api_get_video_comments", "{\"sessid\":\"" + sessid()
				+ "\",\"video_id\":\"16\",\"page_id\":\"0\"}").getJSONArray("DATA").getJSONObject(0).getString("CONTENT"));

		// The header refresh reloads page 0 alone, so the list drops back to ten rows with the new
		// comment still on top.
		list.setSelection(0);
		drag(pull, 600);
		waitFor(() -> list.getCount() == 10);
		assertEquals(text, rowText(list, 0, R.id.comment_detail_textview));
	}

	/** A comment posted while the list still loads (the user backed out of the spinner) shows on top. */
	@Test
	public void commentPostedBeforeTheListLoads() throws Exception {
		login();
		// not made visible, so the clock stands: the list's first load waits on a 500 ms timer
		Video_CommentActivity screen = Robolectric.buildActivity(Video_CommentActivity.class,
				new Intent(context(), Video_CommentActivity.class).putExtra("video_id", 16))
				.create().start().resume().get();
		// At this point the latest dialog is the load spinner; cancelling it frees the comment
		// button while the first load is still pending.
		ShadowDialog.getLatestDialog().cancel();
		screen.findViewById(R.id.video_commentBtn).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dialog_edittext)).setText("好诗");
		dialog.findViewById(R.id.positiveBtn).performClick();
		// Waits by hand, idling the main looper and sleeping 20 ms up to 300 times (about six
		// seconds); idle() runs only tasks already due, so the 500 ms load timer is not fired.
		for (int i = 0; i < 300 && !"发表评论成功".equals(ShadowToast.getTextOfLatestToast()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// The new comment must be in row 0 even though the list's first page has not loaded yet.
		assertEquals("好诗", rowText(screen.findViewById(R.id.video_comment_ListView), 0, R.id.comment_detail_textview));
	}

	/**
	 * Returns the single detail object for a video; tests compare its PLAY_TIMES and NUM_COMMENTS
	 * before and after an action.
	 */
	private static JSONObject detail(int id) throws Exception {
		return api("app", "video", "api_video_detail", "{\"sessid\":\"" + sessid() + "\",\"video_id\":\"" + id + "\"}")
				.getJSONArray("DATA").getJSONObject(0);
	}

	/**
	 * The user's favourite videos from page 0, as JSON text, so membership is checked by searching
	 * for "VIDEO_ID":9.
	 */
	private static String favours() throws Exception {
		return api("app", "video", "api_get_favor_videos", "{\"sessid\":\"" + sessid() + "\",\"page_id\":\"0\"}")
				.getJSONArray("DATA").toString();
	}
}
