/*
 * Drives the book (text) section through its screens. It covers the section's banner of hot texts,
 * type list and search, a type's paged list, and a text's detail with read count, history,
 * favourite, share and related texts. It also covers the comment screen with paging, posting and
 * an ended session. Most expected values come from direct api calls made in the same test, so they
 * match what the backend holds. Local helpers follow started Intents into new screens, drag the
 * pull views, and read rows built straight from a list's adapter.
 */
package com.torranor.tangsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.torranor.tangsong.activity.BookMainActivity;
import com.torranor.tangsong.activity.Book_CommentActivity;
import com.torranor.tangsong.activity.Book_detailActivity;
import com.torranor.tangsong.activity.Book_kindsActivity;
import com.torranor.tangsong.activity.LoginActivity;
import com.torranor.tangsong.activity.MainActivity1;
import com.torranor.tangsong.activity.SearchResult3;
import com.torranor.tangsong.db.DBManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class BookTest extends AppTestCase {

	/** The book section shows the hot texts in its banner and the types; banner, types and search lead on. */
	@Test
	public void sectionShowsBannerTypesAndSearch() throws Exception {
		login();
		JSONObject page = api("app", "text", "api_text_page", "{\"sessid\":\"" + sessid() + "\"}").getJSONObject("DATA");
		JSONArray hot = page.getJSONArray("HOT_TEXTS"), types = page.getJSONArray("TEXT_TYPES");
		MainActivity1 home = open(MainActivity1.class, null);
		home.findViewById(R.id.bookSelectBtn).performClick();
		// follow opens whatever class the Intent names; if that is not BookMainActivity, the
		// assignment fails with a cast error.
		BookMainActivity book = follow(nextScreen(home));
		ViewPager pager = (ViewPager) book.findViewById(R.id.vp);
		ListView typeList = (ListView) book.findViewById(R.id.book_listview);
		// Pager children exist only once the hot texts have arrived; the title then shows text 0.
		waitFor(() -> pager.getChildCount() > 0);
		assertEquals(hot.length(), pager.getAdapter().getCount());
		assertEquals(hot.getJSONObject(0).getString("TEXT_NAME"), text(book, R.id.tv_title));
		// Tapping the current banner page opens that text's detail.
		pager.getChildAt(0).performClick();
		assertText(nextScreen(book), hot.getJSONObject(0).getInt("TEXT_ID"));
		// the banner turns to the next hot text by itself within seconds
		waitFor(() -> pager.getCurrentItem() == 1);
		assertEquals(hot.getJSONObject(1).getString("TEXT_NAME"), text(book, R.id.tv_title));

		assertEquals(types.length(), typeList.getCount());
		assertEquals(types.getJSONObject(1).getString("TYPE_NAME"), text(row(typeList, 1), R.id.textView_list));
		// Row 1 opens the kinds screen with that type's id and name as extras.
		click(typeList, 1);
		Intent kinds = nextScreen(book);
		assertEquals(Book_kindsActivity.class.getName(), kinds.getComponent().getClassName());
		assertEquals(types.getJSONObject(1).getInt("TEXT_TYPE_ID"), kinds.getIntExtra("text_type_id", 0));
		assertEquals(types.getJSONObject(1).getString("TYPE_NAME"), kinds.getStringExtra("text_type_name"));

		// An empty field is refused with a toast before anything is started.
		book.findViewById(R.id.searchBtn).performClick();
		waitForToast("输入内容不能为空");
		((EditText) book.findViewById(R.id.search)).setText("如梦令");
		book.findViewById(R.id.searchBtn).performClick();
		SearchResult3 result = follow(nextScreen(book));
		ListView results = (ListView) result.findViewById(R.id.resultListview);
		waitFor(() -> results.getAdapter() != null);
		// 如梦令 matches two texts; the first row opens text 16.
		assertEquals(2, results.getCount());
		assertEquals("如梦令·昨夜雨疏风骤", text(row(results, 0), R.id.textView_list));
		click(results, 0);
		assertText(nextScreen(result), 16);
	}

	/** A type's texts: first page, a footer pull adds the next page, then "暂无更多图文"; a header pull reloads. */
	@Test
	public void typeListPagesAndReloads() throws Exception {
		login();
		Book_kindsActivity kinds = open(Book_kindsActivity.class, new Intent(context(), Book_kindsActivity.class)
				.putExtra("text_type_id", 1).putExtra("text_type_name", "唐诗"));
		ListView list = (ListView) kinds.findViewById(R.id.book_kinds_listview);
		View refresh = kinds.findViewById(R.id.book_kinds_listview_item);
		// The title comes from the text_type_name extra.
		assertEquals("唐诗", text(kinds, R.id.title_text_kinds));
		waitFor(() -> list.getAdapter() != null);
		// Pages hold 10 rows; type 1 has 12 texts, so one footer pull adds 2 and the next finds
		// nothing.
		assertEquals(10, list.getCount());
		assertEquals("枫桥夜泊", text(row(list, 0), R.id.video_moreTextView1));
		pull(list, refresh, -1);
		waitFor(() -> list.getCount() == 12);
		assertEquals("静夜思", text(row(list, 11), R.id.video_moreTextView1));
		pull(list, refresh, -1);
		waitForToast("暂无更多图文");
		assertEquals(12, list.getCount());
		// Direction 1 drags down at the top and reloads page one, so 12 rows drop back to 10.
		pull(list, refresh, 1);
		waitFor(() -> list.getCount() == 10);
		// Row 2 of the reloaded first page is text 10.
		click(list, 2);
		assertText(nextScreen(kinds), 10);
	}

	/** A text's detail: name, HTML content, history, favour and unfavour, share, related texts, comments. */
	@Test
	public void detailShowsTextAndFavours() throws Exception {
		login();
		// The controller is kept so the screen can be paused and resumed later.
		ActivityController<Book_detailActivity> controller = Robolectric.buildActivity(Book_detailActivity.class,
				new Intent(context(), Book_detailActivity.class).putExtra("text_id", 3)).setup();
		Book_detailActivity detail = controller.get();
		ListView related = (ListView) detail.findViewById(R.id.book_moreListView);
		waitFor(() -> related.getAdapter() != null);
		assertEquals("登鹳雀楼", text(detail, R.id.book_name));
		// This field shows the read count as a plain integer.
		int reads = Integer.parseInt(text(detail, R.id.book_detial_timeTextView2));
		// reading it again (onResume) counts one more read and keeps one history row
		controller.pause().resume();
		waitFor(() -> text(detail, R.id.book_detial_timeTextView2).equals(String.valueOf(reads + 1)));
		String content = api("app", "text", "api_text_detail", "{\"sessid\":\"" + sessid() + "\",\"text_id\":\"3\"}")
				.getJSONArray("DATA").getJSONObject(0).getString("CONTENT");
		WebView web = (WebView) detail.findViewById(R.id.book_description_textview1);
		// The WebView receives CONTENT unchanged through loadDataWithBaseURL.
		assertEquals(content, shadowOf(web).getLastLoadDataWithBaseURL().data);
		DBManager mgr = new DBManager(context());
		// Two visits still leave a single history row, for text 3.
		assertEquals(1, mgr.getTexts().size());
		assertEquals(3, mgr.getTexts().get(0).getText_id());

		ImageButton favor = (ImageButton) detail.findViewById(R.id.book_favor);
		favor.performClick();
		waitForToast("收藏图文成功");
		assertTrue(mgr.isfavorText(3));
		// The favoured state is shown by swapping the button's drawable to video_favor2.
		assertEquals(R.drawable.video_favor2, shadowOf(favor.getDrawable()).getCreatedFromResId());
		// The fresh account has no other favourites, so text 3 comes first, and after unfavouring
		// the list is empty.
		assertEquals(3, favours().getJSONObject(0).getInt("TEXT_ID"));
		favor.performClick();
		waitForToast("取消收藏图文成功");
		assertFalse(mgr.isfavorText(3));
		assertEquals(0, favours().length());
		mgr.closeDB();

		detail.findViewById(R.id.book_repostBtn).performClick();
		Intent share = nextScreen(detail);
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
				.contains("登鹳雀楼"));

		// There are five related texts; row 1 is text 11.
		assertEquals(5, related.getCount());
		assertEquals("早发白帝城", text(row(related, 1), R.id.video_moreTextView1));
		click(related, 1);
		assertText(nextScreen(detail), 11);
		detail.findViewById(R.id.book_comment).performClick();
		Intent comments = nextScreen(detail);
		assertEquals(Book_CommentActivity.class.getName(), comments.getComponent().getClassName());
		assertEquals(3, comments.getIntExtra("text_id", 0));
	}

	/** A detail left before its delayed load starts loads nothing once it is gone. */
	@Test
	public void detailLeftAtOnceLoadsNothingAfter() throws Exception {
		login();
		Robolectric.buildActivity(Book_detailActivity.class,
				new Intent(context(), Book_detailActivity.class).putExtra("text_id", 3)).create().start().resume()
				.pause().stop().destroy();
		settle();
		DBManager mgr = new DBManager(context());
		// Robolectric gives each test a fresh app, so an empty history means the closed screen
		// never loaded text 3.
		assertEquals(0, mgr.getTexts().size());
		mgr.closeDB();
	}

	/** A text's comments: list, load more, post one (empty refused) that shows at the top and is kept, refresh. */
	@Test
	public void commentsPageAndPost() throws Exception {
		login();
		// Eleven comments, one more than a page of 10, so paging has something to load.
		for (int i = 0; i < 11; i++) {
			comment(14, "c" + i);
		}
		// Totals pages 0 and 1, so comments text 14 already had are counted as long as they all
		// fit in those two pages.
		int total = comments(14, 0).length() + comments(14, 1).length();
		Book_CommentActivity screen = open(Book_CommentActivity.class,
				new Intent(context(), Book_CommentActivity.class).putExtra("text_id", 14));
		ListView list = (ListView) screen.findViewById(R.id.book_comment_ListView);
		View refresh = screen.findViewById(R.id.book_commentRefresh);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(10, list.getCount());
		// Newest first: c10, posted last, heads page 0.
		assertEquals("c10", text(row(list, 0), R.id.comment_detail_textview));
		pull(list, refresh, -1);
		// One footer pull loads page 1 and brings the list up to the total.
		waitFor(() -> list.getCount() == total);
		pull(list, refresh, -1);
		waitForToast("无更多评论");

		screen.findViewById(R.id.book_commentBtn).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Confirming with an empty field is refused with a toast, and the same dialog is used
		// again below.
		dialog.findViewById(R.id.positiveBtn).performClick();
		waitForToast("输入评论不能为空");
		((EditText) dialog.findViewById(R.id.dialog_edittext)).setText("白日依山尽");
		dialog.findViewById(R.id.positiveBtn).performClick();
		waitForToast("发表评论成功");
		// The new comment is added on top without a reload, so the list grows by one.
		assertEquals(total + 1, list.getCount());
		assertEquals("白日依山尽", text(row(list, 0), R.id.comment_detail_textview));
		assertEquals("白日依山尽", comments(14, 0).getJSONObject(0).getString("CONTENT"));
		// A header reload shows only page 0 again, 10 rows, with the new comment still first.
		pull(list, refresh, 1);
		waitFor(() -> list.getCount() == 10);
		assertEquals("白日依山尽", text(row(list, 0), R.id.comment_detail_textview));
	}

	/** A load-more answered 1005 (session ended) asks to log in again. */
	@Test
	public void commentsLoadMoreWithEndedSessionAsksToLogIn() throws Exception {
		login();
		comment(15, "c");
		Book_CommentActivity screen = open(Book_CommentActivity.class,
				new Intent(context(), Book_CommentActivity.class).putExtra("text_id", 15));
		ListView list = (ListView) screen.findViewById(R.id.book_comment_ListView);
		waitFor(() -> list.getAdapter() != null);
		// Logging off through api ends the session the screen still holds, so its next request is
		// answered with the ended-session code.
		api("system", "logon", "api_logoff", "{\"sessid\":\"" + sessid() + "\"}");
		pull(list, screen.findViewById(R.id.book_commentRefresh), -1);
		waitForToast("身份过期，请重新登录");
		assertEquals(LoginActivity.class.getName(), nextScreen(screen).getComponent().getClassName());
	}

	/** Opens the screen an Intent names, as the system would. */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> T follow(Intent intent) throws Exception {
		// An unchecked cast, so a wrong screen shows up as a ClassCastException at the caller's
		// assignment.
		return open((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	/** Drags a finger on a PullToRefreshView: down (direction 1) at the list's top, up (-1) at its end. */
	private static void pull(ListView list, View refresh, int direction) {
		// Up pulls start at the last row and down pulls at row 0; settle lets the selection take
		// effect before the drag.
		list.setSelection(direction < 0 ? list.getCount() - 1 : 0);
		settle();
		// Drags 800 pixels, longer than pullUp's 600.
		drag(refresh, direction * 800);
	}

	private static void assertText(Intent intent, int textId) {
		assertEquals(Book_detailActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(textId, intent.getIntExtra("text_id", 0));
	}

	private static View row(ListView list, int i) {
		return list.getAdapter().getView(i, null, list);
	}

	private static void click(ListView list, int i) {
		list.performItemClick(row(list, i), i, i);
	}

	private static String text(Object parent, int id) {
		// Takes an Activity or a row View, so screen fields and adapter rows are read the same
		// way.
		View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
		return ((TextView) view).getText().toString();
	}

	private static JSONArray favours() throws Exception {
		return api("app", "text", "api_get_favor_texts", "{\"sessid\":\"" + sessid() + "\",\"page_id\":\"0\"}")
				.getJSONArray("DATA");
	}

	private static void comment(int textId, String content) throws Exception {
		// The content is joined in unescaped, so it must contain no quotes.
		api("app", "text", "api_comment_text", "{\"sessid\":\"" + sessid() + "\",\"text_id\":\"" + textId
				+ "\",\"content\":\"" + content + "\"}");
	}

	private static JSONArray comments(int textId, int page) throws Exception {
		return api("app", "text", "api_get_text_comments", "{\"sessid\":\"" + sessid() + "\",\"text_id\":\"" + textId
				+ "\",\"page_id\":\"" + page + "\"}").getJSONArray("DATA");
	}
}
