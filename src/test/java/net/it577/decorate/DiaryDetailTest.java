/*
 * Robolectric tests of the diary detail screen, the image browser and its share popup, the comment
 * and reply threads, and the board screen, all run against the backend reached through the AppTest
 * helpers. Each test logs in or stays logged out on purpose, builds activities from intents, waits
 * for asynchronous data to reach the views, and then checks both what is shown and what the
 * backend stored, using the `ask` queries in the helpers. `browseIntent` captures the intent the
 * detail screen itself starts, so browser tests begin from the app's own extras. Some share paths
 * report only through printed lines, so `captureOut` redirects standard output and `restoreOut`
 * puts it back after every test.
 */
package net.it577.decorate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;

import net.it577.decorate.activity.ComplainActivity;
import net.it577.decorate.activity.HomeDetailActivity;
import net.it577.decorate.activity.HomeDetailReplyActivity;
import net.it577.decorate.activity.ImageBrowseAcitvity;
import net.it577.decorate.activity.LogActivity;
import net.it577.decorate.activity.OrderActivity;
import net.it577.decorate.activity.PictureDetailReplyActivity;
import net.it577.decorate.wxapi.WXEntryActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Diary detail, image browser and sharing, comment threads and the board. */
public class DiaryDetailTest extends AppTest {
	/**
	 * Expected share URL of diary 143. It is compared with intent extras and with the printed
	 * share lines.
	 */
	private static final String SHARE_143 = "http://www.app.example/decorate/share/143.html";
	/**
	 * Holds the real `System.out` while a capture is active. It stays null when a test never
	 * captures, and `restoreOut` relies on that.
	 */
	private PrintStream stdout;
	/**
	 * Collects everything printed after `captureOut`, and `printed()` decodes it as UTF-8.
	 */
	private ByteArrayOutputStream printed;

	/**
	 * Runs after every test so a redirected `System.out` does not leak into later tests.
	 */
	@After
	public void restoreOut() {
		// Skips the restore for tests that never called `captureOut`.
		if (stdout != null) {
			System.setOut(stdout);
		}
	}


	/**
	 * Project 118 opened with type 2 shows the stage with two diaries first. The comment button
	 * and a grid image must start the reply and browser screens with the newest diary's id, title,
	 * image list, tapped index and share URL. A stage tab change must then rebind the rows.
	 */
	@Test
	public void homeDetailShowsProjectStagesAndOpensCommentsAndImages() throws Exception {
		login(103);
		HomeDetailActivity detail = detail("118", 2);
		ListView list = detail.findViewById(R.id.lv_homedetail);
		// Title and rows arrive asynchronously. Waiting for both keeps the assertions from reading
		// views that are still empty.
		waitFor(() -> "阳光花园".equals(text(detail, R.id.title_name)) && list.getChildCount() == 2);
		assertEquals("拆改", text(detail, R.id.tv_homedetail_title));
		assertEquals("1篇", text(detail, R.id.tv_homedetail_zb));
		assertEquals("2篇", text(detail, R.id.tv_homedetail_cg));
		assertEquals("风格：现代简约", text(detail, R.id.tv_homedetail_fg));
		assertEquals("居然装饰", text(detail, R.id.tv_homedetail_gsname));
		assertEquals("阳光花园·砸墙拆旧", text(list.getChildAt(0), R.id.tv_homedetail_list_title));
		assertEquals("1", text(list.getChildAt(0), R.id.bt_homedetail_list_good));
		assertEquals("4", text(list.getChildAt(0), R.id.bt_homedetail_list_ly));

		// comments of the first diary (143, newest) and its second image
		list.getChildAt(0).findViewById(R.id.bt_homedetail_list_ly).performClick();
		// `getNextStartedActivity` consumes the intent, so each click's intent is read right after
		// that click.
		Intent reply = shadowOf(detail).getNextStartedActivity();
		assertEquals(HomeDetailReplyActivity.class.getName(), reply.getComponent().getClassName());
		assertEquals("143", reply.getStringExtra("id"));
		assertEquals("阳光花园·砸墙拆旧", reply.getStringExtra("title"));
		ViewGroup grid = list.getChildAt(0).findViewById(R.id.gv_homedetail_list_content);
		// Grid cells appear only once the row's images are bound. All three must exist before the
		// second cell, index 1, is tapped.
		waitFor(() -> grid.getChildCount() == 3);
		grid.getChildAt(1).performClick();
		Intent browse = shadowOf(detail).getNextStartedActivity();
		assertEquals(ImageBrowseAcitvity.class.getName(), browse.getComponent().getClassName());
		assertEquals(3, browse.getStringArrayExtra("imgs").length);
		// "i" carries the tapped position. The second cell gives 1, and the browser later opens on
		// that page.
		assertEquals(1, browse.getIntExtra("i", -1));
		assertEquals("118", browse.getStringExtra("proId"));
		assertEquals(SHARE_143, browse.getStringExtra("shareUrl"));

		// another stage tab: 泥木 (146 with 2 images, 147 with 3)
		((RadioGroup) detail.findViewById(R.id.rg_homedetail)).check(R.id.rbt_homedetail_nm);
		// After the tab change, the title, the first row's like count and the second row's grid
		// can update at different moments. All three are awaited together, and the second row must
		// show exactly two images.
		waitFor(() -> "泥木".equals(text(detail, R.id.tv_homedetail_title))
				&& "2".equals(text(list.getChildAt(0), R.id.bt_homedetail_list_good))
				&& ((ViewGroup) list.getChildAt(1).findViewById(R.id.gv_homedetail_list_content)).getChildCount() == 2);
		assertEquals("阳光花园·贴砖吊顶", text(list.getChildAt(1), R.id.tv_homedetail_list_title));
	}

	/**
	 * Covers the browser opened on page 1: counts, comments, booking, each share target with its
	 * cover image, the project link, and the goto variant that routes comments to the picture
	 * thread.
	 */
	@Test
	public void imageBrowserPagesCommentsProjectBookingAndShares() throws Exception {
		login(103);
		Intent started = browseIntent();
		// Weibo while the page's image is still loading: shared without it
		ImageLoader.getInstance().pause();
		try {
			ImageBrowseAcitvity early = Robolectric.buildActivity(ImageBrowseAcitvity.class, started).setup().get();
			early.findViewById(R.id.right_title).performClick();
			popup().findViewById(R.id.bt_share_wb).performClick();
			assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		} finally {
			ImageLoader.getInstance().resume();
		}
		// A fresh browser from the same intent, now with image loading running.
		ImageBrowseAcitvity browse = Robolectric.buildActivity(ImageBrowseAcitvity.class, started).setup().get();
		ViewPager pager = browse.findViewById(R.id.autoviewpager);
		assertEquals(3, pager.getAdapter().getCount());
		// The pager opens on the index passed as "i", which is 1 here.
		assertEquals(1, pager.getCurrentItem());
		assertEquals("阳光花园·砸墙拆旧", text(browse, R.id.tv_image_title));
		assertEquals("4", text(browse, R.id.bt_img_browser_ly));
		assertEquals("1", text(browse, R.id.bt_img_browser_good));

		View ly = browse.findViewById(R.id.bt_img_browser_ly);
		ly.performClick();
		Intent reply = shadowOf(browse).getNextStartedActivity();
		assertEquals(HomeDetailReplyActivity.class.getName(), reply.getComponent().getClassName());
		assertEquals("143", reply.getStringExtra("id"));
		((ViewGroup) ly.getParent()).getChildAt(2).performClick(); // 预约
		assertEquals(OrderActivity.class.getName(), next(browse));

		// Captured before the share taps because the QQ and Weibo paths are checked through
		// printed lines.
		captureOut();
		View share = browse.findViewById(R.id.right_title);
		share.performClick();
		popup().findViewById(R.id.bt_share_wx).performClick();
		Intent wx = shadowOf(browse).getNextStartedActivity();
		assertEquals(WXEntryActivity.class.getName(), wx.getComponent().getClassName());
		// The friend share sends type 1 and the page shown as cover, which is `imgs[1]` here.
		assertEquals(1, wx.getIntExtra("type", 0));
		assertEquals("阳光花园·砸墙拆旧", wx.getStringExtra("name"));
		assertEquals(SHARE_143, wx.getStringExtra("shareUrl"));
		assertEquals(started.getStringArrayExtra("imgs")[1], wx.getStringExtra("cover"));
		popup().findViewById(R.id.bt_share_wxcircle).performClick();
		Intent moments = shadowOf(browse).getNextStartedActivity();
		assertEquals(2, moments.getIntExtra("type", 0));
		// The moments share carries the first image, `imgs[0]`, even though page 1 is shown.
		assertEquals(started.getStringArrayExtra("imgs")[0], moments.getStringExtra("cover"));
		pager.setCurrentItem(2); // a swipe: the friend share now carries the page shown
		// The popup is taken again from the application's latest window, which is still the share
		// popup.
		popup().findViewById(R.id.bt_share_wx).performClick();
		assertEquals(started.getStringArrayExtra("imgs")[2], shadowOf(browse).getNextStartedActivity().getStringExtra("cover"));
		popup().findViewById(R.id.bt_share_qq).performClick();
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		popup().findViewById(R.id.bt_share_qzone).performClick();
		// Both QQ targets print the diary title followed by the share URL.
		assertTrue(printed().contains("QQ share to QQ: 阳光花园·砸墙拆旧 " + SHARE_143));
		assertTrue(printed().contains("QQ share to Qzone: 阳光花园·砸墙拆旧 " + SHARE_143));
		// Cleared so the following toast assertion can only see a toast from the Weibo share.
		ShadowToast.reset();
		// Weibo shares the bitmap of the page shown, once it has arrived
		waitFor(() -> {
			for (int p = 0; p < pager.getChildCount(); p++) {
				if (!(((ImageView) pager.getChildAt(p)).getDrawable() instanceof BitmapDrawable)) {
					return false;
				}
			}
			return true;
		});
		popup().findViewById(R.id.bt_share_wb).performClick();
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		assertTrue(printed().contains("Weibo share: 阳光花园·砸墙拆旧 " + SHARE_143));

		// the title opens the project's detail and closes the browser
		browse.findViewById(R.id.tv_image_title).performClick();
		Intent project = shadowOf(browse).getNextStartedActivity();
		assertEquals(HomeDetailActivity.class.getName(), project.getComponent().getClassName());
		assertEquals("118", project.getStringExtra("id"));
		// From the browser, the project detail is opened with type 7, not the type the browser
		// came from.
		assertEquals(7, project.getIntExtra("type", 0));
		// The browser finishes itself after starting the project screen.
		assertTrue(browse.isFinishing());

		// opened from a case (goto 0) the comments go to the picture thread
		started.putExtra("goto", 0);
		ImageBrowseAcitvity fromCase = Robolectric.buildActivity(ImageBrowseAcitvity.class, started).setup().get();
		fromCase.findViewById(R.id.bt_img_browser_ly).performClick();
		assertEquals(PictureDetailReplyActivity.class.getName(), next(fromCase));
	}

	/**
	 * Runs without a login. Each queued WeChat intent is fed into a real `WXEntryActivity`, which
	 * must print its share line and finish.
	 */
	@Test
	public void weChatEntrySharesToFriendAndMomentsAndCloses() throws Exception {
		Intent started = browseIntent();
		ImageBrowseAcitvity browse = Robolectric.buildActivity(ImageBrowseAcitvity.class, started).setup().get();
		captureOut();
		browse.findViewById(R.id.right_title).performClick();
		popup().findViewById(R.id.bt_share_wx).performClick();
		popup().findViewById(R.id.bt_share_wxcircle).performClick();
		// The order is Moments then friend because the started intents are read back most recent
		// first, and the friend tap came first.
		for (String to : new String[] { "Moments", "friend" }) {
			Intent intent = shadowOf(browse).getNextStartedActivity();
			WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
			// The entry screen prints its line before it finishes, so finishing is the signal that
			// the output can be checked.
			waitFor(entry::isFinishing);
			assertTrue(printed().contains("WeChat share to " + to + ": 阳光花园·砸墙拆旧 " + SHARE_143));
		}
	}

	/**
	 * A picture thread gets a new comment. Then a diary thread gets a reply to a comment and a
	 * reply to a reply. Blank text must post nothing.
	 */
	@Test
	public void commentThreadsPostCommentsAndReplies() throws Exception {
		login(103);
		// a case's match comment thread, with the extras PictureDetailActivity puts
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PictureDetailReplyActivity.class);
		// "tid" 222 names the thread that is queried afterwards. "name" becomes the screen title.
		intent.putExtra("title", "阳光花园·量房做预算").putExtra("id", "130").putExtra("tid", "222")
				.putExtra("content", "跑了三家公司量房，预算表改了五遍。").putExtra("xq", "阳光花园").putExtra("name", "北欧风两居");
		PictureDetailReplyActivity picture = Robolectric.buildActivity(PictureDetailReplyActivity.class, intent)
				.setup().get();
		ListView thread = picture.findViewById(R.id.lv_picturedetail_reply);
		waitFor(() -> thread.getAdapter() != null);
		// The adapter is set even when the thread is empty, so a count of 0 is awaited through a
		// non-null adapter.
		assertEquals(0, thread.getAdapter().getCount());
		assertEquals("北欧风两居", text(picture, R.id.title_name));
		// Tapping this bar opens the reply popup that `send` types into.
		picture.findViewById(R.id.rl_picturedetail_reply).performClick();
		send("也想要这样的");
		waitFor(() -> thread.getAdapter().getCount() == 1
				&& "也想要这样的".equals(text(thread.getChildAt(0), R.id.tv_homedetail_reply_into_content)));
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
		// The stored comment is read back from the backend. Its uid 103 is the logged-in user.
		JSONObject made = thread("222").getJSONObject(0);
		assertEquals("也想要这样的", made.getString("info"));
		assertEquals(103, made.getInt("uid"));

		// a diary's thread, opened from the diary's comment button: 142 has 201 and 199 (with reply 200 by 张三)
		HomeDetailActivity detail = detail("118", 2);
		ListView list = detail.findViewById(R.id.lv_homedetail);
		waitFor(() -> list.getChildCount() == 2);
		// Row 1 is the older diary, 142, whose thread has two comments.
		list.getChildAt(1).findViewById(R.id.bt_homedetail_list_ly).performClick();
		Intent opened = shadowOf(detail).getNextStartedActivity();
		HomeDetailReplyActivity home = Robolectric.buildActivity(HomeDetailReplyActivity.class, opened).setup().get();
		ListView comments = home.findViewById(R.id.lv_picturedetail_reply);
		waitFor(() -> comments.getChildCount() == 2);
		// Child 1 is comment 199, the one that already has a reply.
		View c199 = comments.getChildAt(1);
		assertEquals("看起来很不错！", text(c199, R.id.tv_homedetail_reply_into_content));
		// Tapping a comment's info area opens the popup aimed at that comment. After sending, its
		// backend `replyList` grows from 1 to 2.
		c199.findViewById(R.id.rl_homedetail_reply_info).performClick();
		send("谢谢");
		waitFor(() -> replies(thread("142").getJSONObject(1)) == 2);
		// The backend is checked first, then the nested list in the row, which has to show both
		// replies.
		waitFor(() -> ((ListView) comments.getChildAt(1).findViewById(R.id.lv_homedetail_reply_info)).getChildCount() == 2);
		ListView sub = comments.getChildAt(1).findViewById(R.id.lv_homedetail_reply_info);
		// Tapping the nested reply aims the next reply at that reply's author and not at the
		// comment's author.
		sub.performItemClick(sub.getChildAt(0), 0, 0); // the reply of 张三
		send("不客气");
		waitFor(() -> replies(thread("142").getJSONObject(1)) == 3);
		JSONArray r199 = thread("142").getJSONObject(1).getJSONArray("replyList");
		// The reply sent to the comment is addressed to the comment's author, while the reply sent
		// to a nested reply is addressed to that reply's author. Both keep pid 199.
		assertEquals("杨帆", r199.getJSONObject(1).getString("forUserName"));
		assertEquals("张三", r199.getJSONObject(2).getString("forUserName"));
		assertEquals(199, r199.getJSONObject(2).getInt("pid"));

		// blank text posts nothing and closes the popup
		comments.getChildAt(0).findViewById(R.id.rl_homedetail_reply_info).performClick();
		// The popup is taken before `send` because blank text should close it.
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		send("   ");
		assertFalse(pop.isShowing());
		// Comment 201, at index 0, still has no replies, so whitespace alone posts nothing.
		assertEquals(0, replies(thread("142").getJSONObject(0)));
	}

	/**
	 * Covers board replies to a post and to a reply, the empty-text guard, and a new post taking
	 * the top position.
	 */
	@Test
	public void boardPostsAndRepliesToPostsAndReplies() throws Exception {
		login(103);
		ComplainActivity board = Robolectric.buildActivity(ComplainActivity.class).setup().get();
		ListView lv = board.findViewById(R.id.lv);
		// The first page holds ten rows, header included.
		waitFor(() -> rows(lv) == 10);
		assertEquals("板砖吧", text(board, R.id.title_name));
		assertEquals("收房后第一件事做什么？", text(lv.getChildAt(1), R.id.complain));

		// reply to 张三's post (row 1, under the refresh header)
		lv.performItemClick(lv.getChildAt(1), 1, 0);
		// The same `EditText` is checked again after the nested tap, which shows the popup's view
		// is reused with a new hint.
		EditText edit = popup().findViewById(R.id.et_reply_content);
		assertEquals("回复:张三", edit.getHint().toString());
		send("先验房");
		// `board(0)` is the newest post, and its reply count goes from 1 to 2.
		waitFor(() -> replies(board(0)) == 2);
		assertEquals("张三", board(0).getJSONArray("replyList").getJSONObject(1).getString("forUserName"));

		// reply to 赵磊's reply under it
		waitFor(() -> ((ListView) lv.getChildAt(1).findViewById(R.id.child_lv)).getChildCount() == 2);
		ListView child = lv.getChildAt(1).findViewById(R.id.child_lv);
		child.performItemClick(child.getChildAt(0), 0, 0);
		assertEquals("回复:赵磊", edit.getHint().toString());
		send("同意");
		waitFor(() -> replies(board(0)) == 3);
		JSONObject r = board(0).getJSONArray("replyList").getJSONObject(2);
		assertEquals("赵磊", r.getString("forUserName"));
		// A reply to a nested reply is stored with pid 186 and is addressed to the nested reply's
		// author.
		assertEquals(186, r.getInt("pid"));
		waitFor(() -> ((ListView) lv.getChildAt(1).findViewById(R.id.child_lv)).getChildCount() == 3);

		// a new post of its own
		board.findViewById(R.id.right_title).performClick(); // 抢板砖
		// Empty text only toasts. The later counts show nothing was posted.
		send("");
		assertEquals("评论内容不能为空!", ShadowToast.getTextOfLatestToast());
		send("地漏选什么样的？");
		waitFor(() -> "地漏选什么样的？".equals(text(lv.getChildAt(1), R.id.complain)));
		assertEquals("发送成功!", ShadowToast.getTextOfLatestToast());
		// The new post becomes index 0 with no replies. The earlier post moves to index 1 with its
		// three replies kept.
		assertEquals(0, replies(board(0)));
		assertEquals(3, replies(board(1)));
	}


	/**
	 * The favourite flag starts on for user 103 and is toggled off and on. A diary like is toggled
	 * from the detail row and from the browser, and each toggle is checked against the backend.
	 */
	@Test
	public void favouriteAndLikesToggleBothWaysOnTheBackend() throws Exception {
		login(103); // 李四 has 阳光花园 among his favourites
		HomeDetailActivity detail = detail("118", 2);
		ListView list = detail.findViewById(R.id.lv_homedetail);
		TextView right = detail.findViewById(R.id.right_title);
		// The background's source resource, recorded by Robolectric, shows the initial highlighted
		// state. Waiting for two rows makes the like taps below safe.
		waitFor(() -> res(right.getBackground()) == R.drawable.favor_icon_highlight && list.getChildCount() == 2);
		right.performClick();
		waitFor(() -> res(right.getBackground()) == R.drawable.favor_icon);
		assertEquals("取消收藏", ShadowToast.getTextOfLatestToast());
		// The backend flag follows each tap: 0 after cancelling, 1 after favouriting again.
		assertEquals(0, favourite());
		right.performClick();
		waitFor(() -> res(right.getBackground()) == R.drawable.favor_icon_highlight);
		assertEquals("成功收藏", ShadowToast.getTextOfLatestToast());
		assertEquals(1, favourite());

		good(list).performClick();
		waitFor(() -> "2".equals(good(list).getText().toString()));
		// `lauds` returns JSON text, so the id is searched with its quotes to avoid matching
		// inside longer ids.
		assertTrue(lauds("143").contains("\"103\""));
		// the rows bound again keep the like, and the next tap takes it back
		((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Looked up again because the rebind may have replaced the row's child views.
		TextView good = good(list);
		assertEquals("2", good.getText().toString());
		// Index 0 of the compound drawables is the left icon.
		assertEquals(R.drawable.icon_favor_highlight, res(good.getCompoundDrawables()[0]));
		good.performClick();
		waitFor(() -> "1".equals(good.getText().toString()));
		assertEquals(R.drawable.icon_favor, res(good.getCompoundDrawables()[0]));
		assertFalse(lauds("143").contains("\"103\""));

		// the browser of the same diary
		ImageBrowseAcitvity browse = Robolectric.buildActivity(ImageBrowseAcitvity.class, browseIntent()).setup().get();
		TextView like = browse.findViewById(R.id.bt_img_browser_good);
		like.performClick();
		waitFor(() -> "2".equals(like.getText().toString()));
		assertTrue(lauds("143").contains("\"103\""));
		like.performClick();
		waitFor(() -> "1".equals(like.getText().toString()));
		assertEquals(R.drawable.icon_favor, res(like.getCompoundDrawables()[0]));
		assertFalse(lauds("143").contains("\"103\""));
	}

	/**
	 * Logged out, every like, comment and favourite tap starts the login screen and changes
	 * nothing locally or on the backend.
	 */
	@Test
	public void gatedActionsAskForLoginFirst() throws Exception {
		HomeDetailActivity detail = detail("118", 2);
		ListView list = detail.findViewById(R.id.lv_homedetail);
		waitFor(() -> list.getChildCount() == 2);
		View row = list.getChildAt(0);
		row.findViewById(R.id.bt_homedetail_list_good).performClick();
		assertEquals(LogActivity.class.getName(), next(detail));
		row.findViewById(R.id.bt_homedetail_list_ly).performClick();
		assertEquals(LogActivity.class.getName(), next(detail));
		TextView right = detail.findViewById(R.id.right_title);
		right.performClick();
		assertEquals(LogActivity.class.getName(), next(detail));
		// Gives any late response time to arrive before checking that the icon, the toast and the
		// count are unchanged.
		settle();
		assertEquals(R.drawable.favor_icon, res(right.getBackground()));
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals("1", text(row, R.id.bt_homedetail_list_good));

		ImageBrowseAcitvity browse = Robolectric.buildActivity(ImageBrowseAcitvity.class, browseIntent()).setup().get();
		browse.findViewById(R.id.bt_img_browser_good).performClick();
		assertEquals(LogActivity.class.getName(), next(browse));
		// Only the existing liker, 106, remains.
		assertEquals("[\"106\"]", lauds("143"));
	}

	/**
	 * The board's paging: page 2 appends, an empty page 3 stops further loads, a pull-down returns
	 * to page 1, and a new post reloads page 1.
	 */
	@Test
	public void boardPageOneReplacesAndLaterPagesAppend() throws Exception {
		login(103);
		ComplainActivity board = Robolectric.buildActivity(ComplainActivity.class).setup().get();
		ListView lv = board.findViewById(R.id.lv);
		waitFor(() -> rows(lv) == 10);
		scrollToEnd(lv);
		// Two seconds of looper time let the load-more request run. Fourteen rows afterwards mean
		// page 2 added four.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitFor(() -> rows(lv) == 14);
		// Without this frame the next scroll would not reach the newly added last row.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame lays out the new rows
		scrollToEnd(lv);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		settle(); // page 3 comes back empty
		assertEquals(14, rows(lv));
		// A scroll after the empty page only toasts and sends no request.
		scrollToEnd(lv);
		assertEquals("已经全部加载完毕", ShadowToast.getTextOfLatestToast());
		pullDown(lv);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Refreshing replaces the list with page 1, going from 14 rows to 10.
		waitFor(() -> rows(lv) == 10);
		// a post made with page 2 shown brings page 1 back, the post on top
		scrollToEnd(lv);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitFor(() -> rows(lv) == 14);
		// Posting while page 2 is shown reloads page 1, with the new post at row 1 under the
		// header.
		board.findViewById(R.id.right_title).performClick();
		send("新帖");
		waitFor(() -> rows(lv) == 10 && "新帖".equals(text(lv.getChildAt(1), R.id.complain)));
	}

	// ---- helpers ----

	private static HomeDetailActivity detail(String projectId, int type) {
		// Builds and sets up the detail screen with the given id and type extras. It returns
		// before any data arrives, so callers wait for rows themselves.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeDetailActivity.class);
		intent.putExtra("id", projectId).putExtra("type", type);
		return Robolectric.buildActivity(HomeDetailActivity.class, intent).setup().get();
	}

	/** What HomeDetailActivity starts when the second image of diary 143 is tapped. */
	private static Intent browseIntent() throws Exception {
		// Uses its own detail screen, so the browser intent always comes from the app's own code
		// for row 0's second image.
		HomeDetailActivity detail = detail("118", 2);
		ListView list = detail.findViewById(R.id.lv_homedetail);
		waitFor(() -> ((ViewGroup) list.getChildAt(0).findViewById(R.id.gv_homedetail_list_content))
				.getChildCount() == 3);
		((ViewGroup) list.getChildAt(0).findViewById(R.id.gv_homedetail_list_content)).getChildAt(1).performClick();
		// Returns the intent that the grid tap just started.
		return shadowOf(detail).getNextStartedActivity();
	}

	private static String text(Activity a, int id) {
		// Throws `ClassCastException` when the id is not a `TextView`, and `NullPointerException`
		// when the id is absent.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String next(Activity a) {
		// Fails with `NullPointerException` when nothing was started. It is used only after clicks
		// that start an activity synchronously.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	private static TextView good(ListView list) {
		// Always the first row, which is diary 143 on the stage shown first.
		return list.getChildAt(0).findViewById(R.id.bt_homedetail_list_good);
	}

	private static int res(Drawable d) {
		// Returns the resource id the drawable was inflated from, so icons can be compared without
		// comparing bitmaps.
		return shadowOf(d).getCreatedFromResId();
	}


	private static View popup() {
		// The latest popup of the whole application, so it is whichever popup opened last, from
		// any screen.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** Types into the shown reply popup and taps 发送. */
	private static void send(String text) {
		// Writes into the latest popup, so a popup must have been opened just before the call.
		View pop = popup();
		((EditText) pop.findViewById(R.id.et_reply_content)).setText(text);
		pop.findViewById(R.id.bt_reply_confirm).performClick();
		// Runs only the main-thread tasks the click posted. Server answers come later, so callers
		// use `waitFor`.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets answers that change nothing visible come back. */
	private static void settle() throws Exception {
		// Twenty rounds of a 25 ms sleep followed by an idle, about half a second of real time.
		// Answers posted from network threads get run on the main looper this way.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void captureOut() throws Exception {
		// Saves the real stream first, which `restoreOut` needs.
		stdout = System.out;
		printed = new ByteArrayOutputStream();
		// Autoflush makes every print visible in the buffer at once. UTF-8 matches the decoding in
		// `printed()`.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
	}

	private String printed() throws Exception {
		return printed.toString("UTF-8");
	}

	private static JSONArray thread(String tid) throws Exception {
		// The diary and picture comment table, filtered by thread id.
		return ask("comment/list", "table_name", "comment", "tid", tid).getJSONArray("data");
	}

	private static JSONObject board(int i) throws Exception {
		// The board table under tid 1. Index 0 is the newest post, as the tests' ordering shows.
		return ask("comment/list", "table_name", "commentBar", "tid", "1").getJSONArray("data").getJSONObject(i);
	}

	private static int replies(JSONObject comment) throws Exception {
		// Counts the replies nested under one comment or post.
		return comment.getJSONArray("replyList").length();
	}

	private static String lauds(String logId) throws Exception {
		// The `laudUsers` array rendered as JSON text, such as `["106"]`.
		return ask("log/info", "id", logId).getJSONObject("data").getJSONArray("laudUsers").toString();
	}

	private static int favourite() throws Exception {
		// Hard-wired to project 118 and user 103. It returns 1 while favourited and 0 otherwise.
		return ask("project/isCollectioned", "id", "118", "uid", "103").getJSONObject("data").getInt("isCollectioned");
	}
}
