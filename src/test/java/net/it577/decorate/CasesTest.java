/*
 * Robolectric UI tests for the case gallery, a case's detail page with its match comments, the
 * diary picker and preview, my matches, my favourites and the booking form, run against the
 * backend AppTest starts. Each test builds its activities directly, uses waitFor until
 * network-filled lists arrive, and checks started intents, toasts and backend state read back
 * through ask. The helpers chain: detail() opens gallery(), narrows it with filter() and opens a
 * case with open(), while row() scrolls a position into view before reading it. Rows in lists with
 * a refresh header sit one position below their data index.
 */
package net.it577.decorate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import me.maxwin.view.XListView;

import net.it577.decorate.activity.CollectionListActivity;
import net.it577.decorate.activity.HomeDetailActivity;
import net.it577.decorate.activity.ImageBrowseAcitvity;
import net.it577.decorate.activity.LogActivity;
import net.it577.decorate.activity.MyDiaryActivity;
import net.it577.decorate.activity.MyMatchActivity;
import net.it577.decorate.activity.OrderActivity;
import net.it577.decorate.activity.PictureDetailActivity;
import net.it577.decorate.activity.PictureDetailReplyActivity;
import net.it577.decorate.activity.PictureDetailYLActivity;
import net.it577.decorate.activity.TextListViewActivity;
import net.it577.decorate.fragment.PictureActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The case gallery, a case and its match comments, the diary preview, my matches, my favourites and booking. */
public class CasesTest extends AppTest {


	/**
	 * Checks the gallery's title and first row, the extras each case hands to its detail page, the
	 * style and house-type filters, and the booking entry.
	 */
	@Test
	public void caseGallery() throws Exception {
		PictureActivity gallery = gallery();
		XListView list = (XListView) gallery.findViewById(R.id.xlv_list);
		assertEquals("爱速配", text(gallery, R.id.title_name));
		// Row 1 is the first case, because position 0 is the list's refresh header.
		assertEquals("禅意茶室", text(row(list, 1), R.id.news_title));

		// a case without a log hands on only its own extras; one with a log adds the log's
		Intent plain = open(gallery, list, 0);
		assertEquals("221", plain.getStringExtra("picId"));
		assertFalse(plain.hasExtra("id"));
		Intent full = open(gallery, list, 1);
		assertEquals(PictureDetailActivity.class.getName(), full.getComponent().getClassName());
		assertEquals("142", full.getStringExtra("id"));
		assertEquals("118", full.getStringExtra("proId"));
		assertEquals("现代简约", full.getStringExtra("style"));
		assertEquals("一室", full.getStringExtra("house"));
		assertEquals(2, full.getStringArrayExtra("imgs").length);

		// style 中式 leaves three cases; house type 一室 with it none; 别墅 the three again
		ListView styles = filter(gallery, R.id.bt_picture_fg);
		// Six style choices; clicking position 1 reloads the list, puts the chosen label on the
		// button and closes the popup.
		assertEquals(6, styles.getCount());
		styles.performItemClick(null, 1, 0);
		waitFor(() -> rows(list) == 3);
		assertEquals("中式", text(gallery, R.id.bt_picture_fg));
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		// The filters combine: the style chosen above stays in force while the house type changes.
		filter(gallery, R.id.bt_picture_hx).performItemClick(null, 0, 0);
		waitFor(() -> rows(list) == 0);
		ListView houses = filter(gallery, R.id.bt_picture_hx);
		// The reopened popup marks the current choice, position 0, with a check image and leaves
		// the others, such as position 5, blank.
		assertNotNull(((ImageView) row(houses, 0).findViewById(R.id.img_textlist_checked)).getDrawable());
		assertNull(((ImageView) row(houses, 5).findViewById(R.id.img_textlist_checked)).getDrawable());
		// Position 5 brings the three cases of the chosen style back; the third is checked by its
		// title.
		houses.performItemClick(null, 5, 0);
		waitFor(() -> rows(list) == 3);
		assertEquals("日式原木风", text(row(list, 2), R.id.news_title));

		// On the gallery, right_title is the booking entry.
		gallery.findViewById(R.id.right_title).performClick();
		assertEquals(OrderActivity.class.getName(), next(gallery).getComponent().getClassName());
	}

	/**
	 * As user 102 on case 208, checks the header fields, the first match comment, liking it and
	 * opening its replies, then posting a match with text and a picked diary.
	 */
	@Test
	public void caseDetailWithMatchComments() throws Exception {
		login(102);
		PictureDetailActivity detail = detail();
		assertEquals("北欧风两居", text(detail, R.id.title_name));
		assertEquals("现代简约", text(detail, R.id.tv_picturedetail_fg));
		assertEquals("一室", text(detail, R.id.tv_picturedetail_hx));
		assertEquals("北欧风两居，70平米，一砖一瓦，都是家的模样。", text(detail, R.id.tv_picturedetail_info));
		ListView comments = (ListView) detail.findViewById(R.id.lv_picturedetail);
		// The first row is numbered floor 1, and a newly posted comment later lands in this slot.
		View first = row(comments, 0);
		assertEquals("1楼", text(first, R.id.tv_picturedetail_list_title));
		assertEquals("这个配色我也用了。", text(first, R.id.tv_picturedetail_list_content));
		// a row bound again to the comment whose diary has one image (log 130) keeps no pictures of the last
		View again = comments.getAdapter().getView(2, comments.getAdapter().getView(0, null, comments), comments);
		assertNull(((GridView) again.findViewById(R.id.gv_picturedetail_list)).getAdapter());

		// like the matched log (131, liked by 107 alone)
		first.findViewById(R.id.bt_picturedetail_list_good).performClick();
		// The like count moves from 1 to 2 once the server answers, and the backend's laudUsers
		// for log 131 then include 102.
		waitFor(() -> "2".equals(text(first, R.id.bt_picturedetail_list_good)));
		assertTrue(ask("log/info", "id", "131").getJSONObject("data").getJSONArray("laudUsers").toString().contains("\"102\""));

		// The reply button opens the reply thread with log id 131, a tid and the case name.
		first.findViewById(R.id.bt_picturedetail_list_ly).performClick();
		Intent thread = next(detail);
		assertEquals(PictureDetailReplyActivity.class.getName(), thread.getComponent().getClassName());
		assertEquals("131", thread.getStringExtra("id"));
		assertEquals("234", thread.getStringExtra("tid"));
		assertEquals("北欧风两居", thread.getStringExtra("name"));

		// match: no text, then no diary, are refused; a diary picked from MyDiaryActivity goes with the text
		View popup = match(detail);
		popup.findViewById(R.id.bt_message).performClick();
		assertEquals("请输入评论", ShadowToast.getTextOfLatestToast());
		((TextView) popup.findViewById(R.id.et_message)).setText("我家也是北欧风");
		popup.findViewById(R.id.bt_message).performClick();
		assertEquals("请选择日记", ShadowToast.getTextOfLatestToast());
		// pickDiary only records the start request, so the test builds MyDiaryActivity itself from
		// that same intent.
		Intent pick = pickDiary(detail, popup);
		MyDiaryActivity diaries = Robolectric.buildActivity(MyDiaryActivity.class, pick).setup().get();
		ListView lv = (ListView) diaries.findViewById(R.id.lv);
		waitFor(() -> rows(lv) == 10);
		// Position 1 is the first diary; the popup's pop_qr confirms the choice.
		lv.performItemClick(row(lv, 1), 1, 0);
		latestPopup().findViewById(R.id.pop_qr).performClick();
		// The picker answers with 1003, the same code pickDiary checked as the request code, and
		// the chosen diary's id 152.
		assertEquals(1003, shadowOf(diaries).getResultCode());
		Intent picked = shadowOf(diaries).getResultIntent();
		assertEquals("152", picked.getStringExtra("id"));
		assertTrue(diaries.isFinishing());
		// The result is delivered by hand, after which the popup shows the diary's title.
		shadowOf(detail).receiveResult(pick, 1003, picked);
		assertEquals("阳光花园·软装进场", text(popup, R.id.tv_message));
		popup.findViewById(R.id.bt_message).performClick();
		waitFor(() -> "成功!".equals(ShadowToast.getTextOfLatestToast()));
		// Three comments become four with the new one on top, and the backend's list for case 208
		// agrees, linking log 152.
		waitFor(() -> comments.getCount() == 4);
		assertEquals("我家也是北欧风", text(row(comments, 0), R.id.tv_picturedetail_list_content));
		JSONObject mine = ask("cases/commentList", "id", "208").getJSONArray("data").getJSONObject(0);
		assertEquals("我家也是北欧风", mine.getString("info"));
		assertEquals("152", mine.getJSONObject("log").getString("id"));
	}

	/**
	 * Choosing the preview option in the diary picker opens the diary under the case's title and
	 * style, with its images browsable.
	 */
	@Test
	public void diaryPreview() throws Exception {
		login(102);
		PictureDetailActivity detail = detail();
		Intent pick = pickDiary(detail, match(detail));
		MyDiaryActivity diaries = Robolectric.buildActivity(MyDiaryActivity.class, pick).setup().get();
		ListView lv = (ListView) diaries.findViewById(R.id.lv);
		waitFor(() -> rows(lv) == 10);
		lv.performItemClick(row(lv, 1), 1, 0);
		// pop_yl is the preview choice in the same popup where pop_qr confirms.
		latestPopup().findViewById(R.id.pop_yl).performClick();
		Intent show = next(diaries);
		assertEquals(PictureDetailYLActivity.class.getName(), show.getComponent().getClassName());

		PictureDetailYLActivity preview = Robolectric.buildActivity(PictureDetailYLActivity.class, show).setup().get();
		assertEquals("北欧风两居", text(preview, R.id.title_name));
		assertEquals("现代简约", text(preview, R.id.tv_picturedetail_fg));
		ListView one = (ListView) preview.findViewById(R.id.lv_picturedetail);
		View entry = row(one, 0);
		// The preview holds a single entry and hides its like button.
		assertEquals(1, one.getCount());
		assertEquals("窗帘沙发到位，家有了温度。", text(entry, R.id.tv_picturedetail_list_content));
		assertEquals(View.GONE, entry.findViewById(R.id.bt_picturedetail_list_good).getVisibility());
		GridView cells = (GridView) entry.findViewById(R.id.gv_picturedetail_list);
		// Three grid cells: clicking cell 1 opens the browser at i 2, while the main image opens
		// at i 0, so cell k maps to k + 1 among four images.
		assertEquals(3, cells.getAdapter().getCount());
		cells.performItemClick(null, 1, 0);
		Intent browse = next(preview);
		assertEquals(ImageBrowseAcitvity.class.getName(), browse.getComponent().getClassName());
		assertEquals(2, browse.getIntExtra("i", -1));
		assertEquals(4, browse.getStringArrayExtra("imgs").length);
		assertEquals("118", browse.getStringExtra("proId"));
		assertEquals(7, browse.getIntExtra("type", 0));
		entry.findViewById(R.id.img_picturedetail_list_content).performClick();
		assertEquals(0, next(preview).getIntExtra("i", -1));
	}

	/**
	 * As user 102, checks the first ten matches, loading more up to twelve, an empty last load
	 * with its toast, a refresh back to ten, and the image tap that fetches a case.
	 */
	@Test
	public void myMatches() throws Exception {
		login(102);
		MyMatchActivity matches = Robolectric.buildActivity(MyMatchActivity.class).setup().get();
		ListView list = (ListView) matches.findViewById(R.id.lv_match_content);
		waitFor(() -> rows(list) == 10);
		assertEquals("我的速配", text(matches, R.id.title_name));
		View first = row(list, 1);
		assertEquals("港式小户型", text(first, R.id.tv_match_list_title));
		assertEquals("我家的更温馨一点。", text(first, R.id.tv_match_list_content));
		assertEquals("1", text(first, R.id.bt_match_list_good));

		// Scrolling to the end and waiting out the 2 s delay adds two more entries.
		later(list, false);
		waitFor(() -> rows(list) == 12);
		// a row bound again to the entry with one image (row 12) keeps no pictures of the last
		View again = list.getAdapter().getView(12, list.getAdapter().getView(1, null, list), list);
		assertNull(((GridView) again.findViewById(R.id.gv_match_list)).getAdapter());
		// later always returns true, so inside waitFor it repeats the load until the end-of-data
		// toast appears.
		waitFor(() -> later(list, false) && "已经全部加载完毕".equals(ShadowToast.getTextOfLatestToast()));
		later(list, true);
		// A pull-down refresh resets the list to the first page of ten.
		waitFor(() -> rows(list) == 10);

		// the image asks cases/info and opens the case with all its extras
		row(list, 2).findViewById(R.id.img_match_list_content).performClick();
		// The image tap waits for a network reply before starting anything, so this polls for the
		// intent.
		waitFor(() -> shadowOf(matches).peekNextStartedActivity() != null);
		Intent open = next(matches);
		assertEquals("218", open.getStringExtra("picId"));
		assertEquals("现代黑白灰", open.getStringExtra("name"));
		assertEquals("140", open.getStringExtra("id"));
		assertEquals(3, open.getStringArrayExtra("imgs").length);
	}

	/**
	 * As user 102, checks the first page of favourites with its style and house labels, one more
	 * on load, the end toast, a refresh, and a row opening HomeDetailActivity.
	 */
	@Test
	public void myFavourites() throws Exception {
		login(102);
		CollectionListActivity favourites = Robolectric.buildActivity(CollectionListActivity.class).setup().get();
		ListView list = (ListView) favourites.findViewById(R.id.lv);
		waitFor(() -> rows(list) == 10);
		assertEquals("我的收藏", text(favourites, R.id.title_name));
		View first = row(list, 1);
		assertEquals("风格：地中海", text(first, R.id.tv_home_list_fg));
		assertEquals("户型:别墅", text(first, R.id.tv_home_list_hx));
		assertEquals("白墙木地板，阳光洒满窗。", text(first, R.id.tv_home_list_content));
		later(list, false);
		// The second page adds a single favourite, for 11 in all.
		waitFor(() -> rows(list) == 11);
		waitFor(() -> later(list, false) && "已经全部加载完毕".equals(ShadowToast.getTextOfLatestToast()));
		later(list, true);
		waitFor(() -> rows(list) == 10);
		// Position 1 is favourite index 0, whose id 129 goes to the detail page.
		list.performItemClick(row(list, 1), 1, 0);
		Intent open = next(favourites);
		assertEquals(HomeDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("129", open.getStringExtra("id"));
	}

	/**
	 * Checks the booking form's field checks, the city picker's result, and the booking the
	 * backend records on submit.
	 */
	@Test
	public void bookingWithCityPicker() throws Exception {
		login(102);
		OrderActivity order = Robolectric.buildActivity(OrderActivity.class).setup().get();
		View submit = order.findViewById(R.id.right_title);
		assertEquals("预约", text(order, R.id.title_name));
		submit.performClick();
		// Each missing field is refused with its own toast, checked in the order name, phone,
		// city.
		assertEquals("请输入姓名", ShadowToast.getTextOfLatestToast());
		((TextView) order.findViewById(R.id.et_order_name)).setText("赵六");
		submit.performClick();
		assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
		((TextView) order.findViewById(R.id.et_order_phone)).setText("13800000077");
		submit.performClick();
		assertEquals("请选择城市", ShadowToast.getTextOfLatestToast());

		order.findViewById(R.id.rl_order_city).performClick();
		// The city row starts TextListViewActivity for result; the test builds it by hand from
		// that intent.
		Intent pick = shadowOf(order).getNextStartedActivityForResult().intent;
		TextListViewActivity cities = Robolectric.buildActivity(TextListViewActivity.class, pick).setup().get();
		ListView list = (ListView) cities.findViewById(R.id.lv_listview);
		// Six cities; picking position 2 returns result code 1002 and finishes the picker.
		waitFor(() -> list.getCount() == 6);
		assertEquals("选择城市", text(cities, R.id.title_name));
		assertEquals("广州", text(row(list, 2), R.id.tv_textlist_content));
		list.performItemClick(row(list, 2), 2, 0);
		assertEquals(1002, shadowOf(cities).getResultCode());
		assertTrue(cities.isFinishing());
		// Delivering that result fills the city label with the picked name.
		shadowOf(order).receiveResult(pick, 1002, shadowOf(cities).getResultIntent());
		assertEquals("广州", text(order, R.id.tv_order_city));

		submit.performClick();
		waitFor(() -> "预约成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(order.isFinishing());
		// The backend records one line of uid, name, phone and the chosen city's id, which is 3
		// for this pick.
		assertEquals(Arrays.asList("102 赵六 13800000077 3"), server.bookings());
	}


	/** Page 1 replaces the gallery, later pages append, an empty page stops load-more until a refresh. */
	@Test
	public void galleryPagesReplaceAppendAndStop() throws Exception {
		// The gallery opens with page 1 already loaded, ten rows.
		PictureActivity gallery = gallery();
		XListView list = (XListView) gallery.findViewById(R.id.xlv_list);
		// Scrolling to the end loads page 2, which adds four cases for 14 rows.
		scrollToEnd(list);
		waitFor(() -> rows(list) == 14);
		assertEquals("禅意茶室", text(row(list, 1), R.id.news_title));
		// A second end scroll gets an empty page, so the loading dialog closes and the count stays
		// at 14.
		scrollToEnd(list);
		Dialog loading = ShadowDialog.getLatestDialog();
		waitFor(() -> !loading.isShowing());
		assertEquals(14, rows(list));
		// After the empty page, a further scroll shows 没有更多了 and opens no new dialog, since the
		// latest dialog is still the earlier one.
		scrollToEnd(list);
		assertTrue(shows(list, "没有更多了"));
		assertEquals(loading, ShadowDialog.getLatestDialog());
		// A pull-down refresh loads page 1 in place of all the rows, and load-more works again
		// afterwards.
		pullDown(list);
		waitFor(() -> rows(list) == 10);
		scrollToEnd(list);
		waitFor(() -> rows(list) == 14);
	}

	/** A picker left without a choice changes nothing; its result code brings the choice back. */
	@Test
	public void pickedResultsReachTheirCallers() throws Exception {
		login(102);
		OrderActivity order = Robolectric.buildActivity(OrderActivity.class).setup().get();
		order.findViewById(R.id.rl_order_city).performClick();
		Intent city = shadowOf(order).getNextStartedActivityForResult().intent;
		// A cancelled result with no intent leaves the label at its prompt, 选择城市.
		shadowOf(order).receiveResult(city, Activity.RESULT_CANCELED, null);
		assertEquals("选择城市", text(order, R.id.tv_order_city));
		// Any intent returned with code 1002 and a name extra sets the label, here to 成都.
		shadowOf(order).receiveResult(city, 1002, new Intent().putExtra("id", "6").putExtra("name", "成都"));
		assertEquals("成都", text(order, R.id.tv_order_city));

		PictureDetailActivity detail = detail();
		View popup = match(detail);
		Intent pick = pickDiary(detail, popup);
		// After a cancelled picker, sending still fails for lack of a diary even with text
		// entered.
		shadowOf(detail).receiveResult(pick, Activity.RESULT_CANCELED, null);
		((TextView) popup.findViewById(R.id.et_message)).setText("参考");
		popup.findViewById(R.id.bt_message).performClick();
		assertEquals("请选择日记", ShadowToast.getTextOfLatestToast());
		// Result 1003 with a name extra shows that name in the popup.
		shadowOf(detail).receiveResult(pick, 1003, new Intent(pick).putExtra("id", "130").putExtra("name", "量房"));
		assertEquals("量房", text(popup, R.id.tv_message));
	}

	/** Row clicks under the refresh header read data at position - 1 (first and last row). */
	@Test
	public void rowClicksSkipTheRefreshHeader() throws Exception {
		login(102);
		MyMatchActivity matches = Robolectric.buildActivity(MyMatchActivity.class).setup().get();
		ListView list = (ListView) matches.findViewById(R.id.lv_match_content);
		waitFor(() -> rows(list) == 10);
		// Position 1 is match index 0, which opens case 219; position 10 is index 9, which opens
		// case 210.
		list.performItemClick(null, 1, 0);
		Intent open = next(matches);
		assertEquals("219", open.getStringExtra("picId"));
		// PictureDetailActivity with only picId still lists that case's match comments
		PictureDetailActivity detail = Robolectric.buildActivity(PictureDetailActivity.class, open).setup().get();
		ListView comments = (ListView) detail.findViewById(R.id.lv_picturedetail);
		waitFor(() -> comments.getCount() == 1);
		assertEquals("我家的更温馨一点。", text(row(comments, 0), R.id.tv_picturedetail_list_content));
		list.performItemClick(null, 10, 0);
		assertEquals("210", next(matches).getStringExtra("picId"));

		CollectionListActivity favourites = Robolectric.buildActivity(CollectionListActivity.class).setup().get();
		ListView lv = (ListView) favourites.findViewById(R.id.lv);
		waitFor(() -> rows(lv) == 10);
		// Position 10 in favourites is the tenth favourite, id 120.
		lv.performItemClick(null, 10, 0);
		assertEquals("120", next(favourites).getStringExtra("id"));
	}

	/** Without a login, match, like and comment on a case lead to LogActivity and change nothing. */
	@Test
	public void caseDetailAsksForLogin() throws Exception {
		PictureDetailActivity detail = detail();
		View first = row((ListView) detail.findViewById(R.id.lv_picturedetail), 0);
		// Each of match, like and reply starts LogActivity instead of acting.
		detail.findViewById(R.id.right_title).performClick();
		assertEquals(LogActivity.class.getName(), next(detail).getComponent().getClassName());
		first.findViewById(R.id.bt_picturedetail_list_good).performClick();
		assertEquals(LogActivity.class.getName(), next(detail).getComponent().getClassName());
		first.findViewById(R.id.bt_picturedetail_list_ly).performClick();
		assertEquals(LogActivity.class.getName(), next(detail).getComponent().getClassName());
		// The looper is idled so any pending reply would land before the checks that the like
		// count is still 1 and the backend still lists only 107.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1", text(first, R.id.bt_picturedetail_list_good));
		assertEquals("[\"107\"]", ask("log/info", "id", "131").getJSONObject("data").getJSONArray("laudUsers").toString());
	}

	// ---------------------------------------------------------------- helpers

	/** The case gallery as HomeActivity starts it, with its first page. */
	private static PictureActivity gallery() throws Exception {
		// setup() creates, starts and resumes the activity; the first page comes over the network,
		// so the call waits for ten rows.
		PictureActivity gallery = Robolectric.buildActivity(PictureActivity.class).setup().get();
		ListView list = (ListView) gallery.findViewById(R.id.xlv_list);
		waitFor(() -> rows(list) == 10);
		return gallery;
	}

	/** Case 208 (北欧风两居, with its log 130) opened from the gallery filtered to 现代简约, with its match comments. */
	private static PictureDetailActivity detail() throws Exception {
		PictureActivity gallery = gallery();
		XListView list = (XListView) gallery.findViewById(R.id.xlv_list);
		// Style position 0 leaves three cases, and the third of them, index 2, is the one opened.
		filter(gallery, R.id.bt_picture_fg).performItemClick(null, 0, 0);
		waitFor(() -> rows(list) == 3);
		PictureDetailActivity detail = Robolectric.buildActivity(PictureDetailActivity.class, open(gallery, list, 2)).setup().get();
		ListView comments = (ListView) detail.findViewById(R.id.lv_picturedetail);
		// Returns only once the case's three match comments are listed.
		waitFor(() -> comments.getCount() == 3);
		return detail;
	}

	/** Taps the picture of that case and answers the intent it starts. */
	private static Intent open(Activity gallery, ListView list, int index) throws Exception {
		// index + 1 skips the refresh header at position 0; the tap goes to the row's picture,
		// which starts the detail page.
		row(list, index + 1).findViewById(R.id.news_pic).performClick();
		return next(gallery);
	}

	/** Taps a filter button and answers the popup's list once it is filled. */
	private static ListView filter(Activity gallery, int button) throws Exception {
		gallery.findViewById(button).performClick();
		// The popup's list may fill after the tap, so this waits for its six entries.
		ListView list = (ListView) latestPopup().findViewById(R.id.lv_poplistview);
		waitFor(() -> list.getCount() == 6);
		return list;
	}

	/** Taps 匹配 and answers the popup it shows. */
	private static View match(Activity detail) {
		// On the detail page, right_title is the match button, and it shows a popup rather than
		// starting an activity.
		detail.findViewById(R.id.right_title).performClick();
		return latestPopup();
	}

	/** Taps 选择日记 in the match popup and answers the MyDiaryActivity intent it starts for result 1003. */
	private static Intent pickDiary(Activity detail, View popup) {
		popup.findViewById(R.id.tv_message).performClick();
		// Also checks the request code 1003 and the type extra 1 that the picker is opened with.
		IntentForResult started = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals(1003, started.requestCode);
		assertEquals(MyDiaryActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(1, started.intent.getIntExtra("type", 0));
		return started.intent;
	}

	/** Pulls down (refresh) or scrolls to the end (load more), and lets the 2 s delay pass. */
	private static boolean later(ListView list, boolean refresh) {
		if (refresh) {
			pullDown(list);
		} else {
			scrollToEnd(list);
		}
		// Advances the main looper's clock by 2 s so work posted with that delay runs; returning
		// true lets callers use it inside waitFor.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return true;
	}

	private static View latestPopup() {
		// Fails unless the most recent popup is still showing, then returns its content view.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup.getContentView();
	}

	private static Intent next(Activity activity) {
		// Robolectric removes the intent from its queue, so each call sees the next one; fails if
		// nothing was started.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		return intent;
	}

	/** The row that the list shows at that position, scrolled into view. */
	private static View row(ListView list, int position) throws Exception {
		// setSelection takes effect at the next layout, so this waits until the child at that
		// offset really maps to the position.
		list.setSelection(position);
		// The child index is the position minus the first visible one: position 12 with position 9
		// first visible is child 3.
		waitFor(() -> list.getChildAt(position - list.getFirstVisiblePosition()) != null
				&& list.getPositionForView(list.getChildAt(position - list.getFirstVisiblePosition())) == position);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/**
	 * Depth-first search of the view tree for any TextView whose text matches exactly.
	 */
	private static boolean shows(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
			}
		}
		return false;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
