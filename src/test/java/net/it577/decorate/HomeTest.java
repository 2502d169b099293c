/*
 * Robolectric tests of the home screen and the screens it reaches: the feed with its city, stage
 * and keyword filters, the ticker of board posts, the title and bottom popups, the tabs, help
 * pages, push notifications, phone login, the personal centre, themes, paging, and the login
 * gates. Tests build activities, wait through `waitFor` for asynchronous data, and read started
 * intents from Robolectric shadows. The themed background is identified by the colour of one
 * pixel. The static helpers build rows through the adapter, pick popups as the application's
 * latest window, and consume started intents only after they appear.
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
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.easemob.chatuidemo.DemoHXSDKHelper;
import com.easemob.chatuidemo.activity.ChatActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;

import net.it577.decorate.activity.*;
import net.it577.decorate.fragment.PictureActivity;
import net.it577.decorate.util.UserService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends AppTest {
	/**
	 * Base of the help page URLs. The page file names are appended to it, for example "256.html".
	 */
	static final String HELP = "http://www.app.example/decorate/help/";
	/**
	 * Colours compared against pixel (1, 1) of the home background to tell which theme is shown.
	 */
	static final int THEME2 = 0xfff0e4c8, THEME3 = 0xffcdf0d7;

	/**
	 * Covers the feed and its filters, the ticker, picking a poem for a row, and tearing the view
	 * down and rebuilding it.
	 */
	@Test
	public void homeFeed() throws Exception {
		login(102);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView feed = (ListView) home.findViewById(R.id.lv_home_content);
		// The theme image loads separately from the feed, so both the rows and the background
		// pixel are awaited.
		waitFor(() -> rows(feed) == 10 && pixel(home.findViewById(R.id.img_home_bj)) == THEME2);
		// Positions count from 1 because the adapter's position 0 is the header.
		assertEquals("白墙木地板，阳光洒满窗。", text(feed, 1, R.id.tv_home_list_content));
		assertEquals("风格：欧式", text(feed, 10, R.id.tv_home_list_fg));

		// the ticker shows the board's five newest posts, slides every 5 s, and opens the board
		ViewPager ticker = (ViewPager) home.findViewById(R.id.vp_homef_text);
		waitFor(() -> ticker.getAdapter().getCount() == 5);
		TextView first = (TextView) ticker.getChildAt(0);
		assertEquals("张三:收房后第一件事做什么？", first.getText().toString());
		// Ten seconds of looper time move the ticker, and it then shows item 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(1, ticker.getCurrentItem());
		first.performClick();
		assertEquals(ComplainActivity.class.getName(), started(home).getComponent().getClassName());

		// city 上海: the logs of projects 119 and 125; a row opens its project at its stage
		Spinner city = (Spinner) home.findViewById(R.id.spinner_homef_city);
		waitFor(() -> city.getAdapter().getCount() == 6);
		city.setSelection(1);
		waitFor(() -> rows(feed) == 4);
		// A null view is enough for the item listener. Position 1 opens project 125 with type 3.
		feed.performItemClick(null, 1, 0);
		Intent detail = started(home);
		assertEquals(HomeDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("125", detail.getStringExtra("id"));
		assertEquals(3, detail.getIntExtra("type", 0));
		// stage 水电
		Spinner stage = (Spinner) home.findViewById(R.id.spinner_homef_type);
		waitFor(() -> stage.getAdapter().getCount() == 7);
		stage.setSelection(2);
		waitFor(() -> rows(feed) == 4 && text(feed, 2, R.id.tv_home_list_content).equals("简单的线条，温暖的光。"));
		// keyword
		((EditText) home.findViewById(R.id.et_homef_keywords)).setText("锦绣");
		waitFor(() -> rows(feed) == 2);
		String before = text(feed, 1, R.id.tv_home_list_content);

		// a row's text picks a poem for that row; backing out changes nothing
		feed.getAdapter().getView(2, null, feed).findViewById(R.id.tv_home_list_content).performClick();
		IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(MyPoetryActivity.class.getName(), pick.intent.getComponent().getClassName());
		assertEquals(1, pick.intent.getIntExtra("item", -1));
		assertEquals(1, pick.intent.getIntExtra("code", 0));
		// The request code is masked with 0xffff because the fragment started it, and the support
		// library keeps the fragment's index in the upper bits.
		assertEquals(1005, pick.requestCode & 0xffff);
		MyPoetryActivity poetry = Robolectric.buildActivity(MyPoetryActivity.class, pick.intent).setup().get();
		poetry.findViewById(R.id.back).performClick();
		// Backing out returns a code other than 1005, and the row's text stays the same.
		shadowOf(home).receiveResult(pick.intent, shadowOf(poetry).getResultCode(), shadowOf(poetry).getResultIntent());
		assertEquals(before, text(feed, 2, R.id.tv_home_list_content));
		poetry = Robolectric.buildActivity(MyPoetryActivity.class, pick.intent).setup().get();
		ListView poems = (ListView) poetry.findViewById(R.id.lv);
		waitFor(() -> rows(poems) > 5);
		// Picking a poem returns 1005. Only row 2 takes the new text, and row 1 keeps its own.
		poems.performItemClick(null, 1, 0);
		assertEquals(1005, shadowOf(poetry).getResultCode());
		shadowOf(home).receiveResult(pick.intent, 1005, shadowOf(poetry).getResultIntent());
		assertEquals("旧屋新颜，一如初见。", text(feed, 2, R.id.tv_home_list_content));
		assertEquals(before, text(feed, 1, R.id.tv_home_list_content));

		// the view torn down stops its ticker and theme receiver; built again, it has one ticker of five
		Fragment f = home.getSupportFragmentManager().findFragmentById(R.id.home_fl_content);
		ImageView background = (ImageView) home.findViewById(R.id.img_home_bj);
		// Detaching tears the fragment's view down. The theme broadcast and the ten looper seconds
		// that follow must then change neither the ticker page nor the background.
		home.getSupportFragmentManager().beginTransaction().detach(f).commit();
		home.getSupportFragmentManager().executePendingTransactions();
		int shown = ticker.getCurrentItem();
		LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("upTheme").putExtra("imgUrl", "http://www.app.example/decorate/img/theme3.png"));
		// `waitFor` here just spends one second of real time, so a network-driven theme load would
		// have had time to land.
		long end = System.currentTimeMillis() + 1000;
		waitFor(() -> System.currentTimeMillis() > end);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(shown, ticker.getCurrentItem());
		assertEquals(THEME2, pixel(background));
		// Attaching rebuilds the view, and a fresh ticker fills with five posts again.
		home.getSupportFragmentManager().beginTransaction().attach(f).commit();
		home.getSupportFragmentManager().executePendingTransactions();
		ViewPager rebuilt = (ViewPager) home.findViewById(R.id.vp_homef_text);
		waitFor(() -> rebuilt.getAdapter().getCount() == 5);
	}

	/**
	 * Covers the title popup's three buttons, the bottom popup's four entries and the tab
	 * switches. Account 101 is the service account.
	 */
	@Test
	public void homeTitlePopupsAndTabs() throws Exception {
		login(101);
		HomeActivity home = startHome();
		TextView right = (TextView) home.findViewById(R.id.tv_titlehome_rl);
		// the service account can't chat with itself
		PopupWindow pop = titlePopup(right);
		Button chat = (Button) pop.getContentView().findViewById(R.id.pop_qr);
		assertEquals("在线监理", chat.getText().toString());
		chat.performClick();
		assertEquals("不能和自己沟通", ShadowToast.getTextOfLatestToast());
		assertFalse(pop.isShowing());
		assertNull(shadowOf(home).getNextStartedActivity());

		login(102);
		// The chat SDK login is done by hand so the chat entry can open `ChatActivity`.
		DemoHXSDKHelper.getInstance().login("102");
		pop = titlePopup(right);
		pop.getContentView().findViewById(R.id.pop_qr).performClick();
		Intent it = started(home);
		assertEquals(ChatActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("客服", it.getStringExtra("username"));
		// The chat is opened with the service account, 101, which is why 101 itself is refused.
		assertEquals("101", it.getStringExtra("userId"));
		assertFalse(pop.isShowing());
		pop = titlePopup(right);
		pop.getContentView().findViewById(R.id.pop_yl).performClick();
		it = started(home);
		assertEquals(Intent.ACTION_CALL, it.getAction());
		assertEquals("tel:4000000000", it.getDataString());
		assertFalse(pop.isShowing());
		pop = titlePopup(right);
		// The cancel button only closes the popup and starts nothing.
		pop.getContentView().findViewById(R.id.pop_qx).performClick();
		assertFalse(pop.isShowing());
		assertNull(shadowOf(home).getNextStartedActivity());

		// the bottom popup's four entries
		View menu = bottomPopup(home);
		menu.findViewById(R.id.tv_home_pop_qbz).performClick();
		assertEquals(ComplainActivity.class.getName(), started(home).getComponent().getClassName());
		menu.findViewById(R.id.tv_home_pop_hzt).performClick();
		IntentForResult theme = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(ThemeActivity.class.getName(), theme.intent.getComponent().getClassName());
		// The theme screen is started for a result, with request code 1002.
		assertEquals(1002, theme.requestCode);
		menu.findViewById(R.id.tv_home_pop_xrj).performClick();
		assertEquals(CreateDiaryActivity.class.getName(), started(home).getComponent().getClassName());
		menu.findViewById(R.id.tv_home_pop_asp).performClick();
		assertEquals(PictureActivity.class.getName(), started(home).getComponent().getClassName());
		// After the last entry, the bottom popup is no longer showing.
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

		// the tabs: personal centre (title, 预约), and back home with one feed showing
		tab(home, R.id.rbt_personal);
		assertEquals(0, shownFeeds(home));
		assertEquals("个人中心", ((TextView) home.findViewById(R.id.tv_titlehome_name)).getText().toString());
		assertEquals("预约", right.getText().toString().trim());
		right.performClick();
		assertEquals(OrderActivity.class.getName(), started(home).getComponent().getClassName());
		// Switching tabs back and forth twice must still leave exactly one feed visible, with no
		// stacked copies.
		tab(home, R.id.rbt_home);
		tab(home, R.id.rbt_personal);
		tab(home, R.id.rbt_home);
		assertEquals("爱家日记", ((TextView) home.findViewById(R.id.tv_titlehome_name)).getText().toString());
		assertEquals(1, shownFeeds(home));
		// The personal list is hidden once the home tab is back.
		assertFalse(home.findViewById(R.id.lv_listview).isShown());
		titlePopup(right).getContentView().findViewById(R.id.pop_yl).performClick();
		assertEquals(Intent.ACTION_CALL, started(home).getAction());
	}

	@Test
	public void helpOpensWebPage() throws Exception {
		// With the network off, the help screen only toasts.
		offline(() -> { // the screen says so
			Robolectric.buildActivity(HelpActivity.class).setup();
			waitFor(() -> ShadowToast.showedToast("网络连接失败，请稍后再试"));
			return null;
		});
		// Counting threads before and after the load shows that requests reuse the existing queue.
		long threads = volleyThreads();
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		ListView list = (ListView) help.findViewById(R.id.lv_match_content);
		waitFor(() -> rows(list) == 10);
		assertEquals(threads, volleyThreads()); // the app's one queue, not a new one a request
		assertEquals("如何注册登录", text(list, 1, R.id.tv_personal_list));
		// Position 3 after the header opens "256.html", with the row's name as the title.
		list.performItemClick(null, 3, 0);
		Intent it = started(help);
		assertEquals(WebActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(HELP + "256.html", it.getStringExtra("url"));
		assertEquals("如何写装修日记", it.getStringExtra("name"));
		WebActivity web = Robolectric.buildActivity(WebActivity.class, it).setup().get();
		assertEquals("如何写装修日记", ((TextView) web.findViewById(R.id.title_name)).getText().toString());
		// The `WebView` is the content root's first child, and the URL it last loaded must be the
		// help page.
		WebView page = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(HELP + "256.html", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void pushOpensWebPageOfNotification() throws Exception {
		// Output is captured because both receivers only print the custom message. The `finally`
		// restores the stream.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			// a custom message is only logged, by both receivers
			push(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).putExtra(JPushInterface.EXTRA_MESSAGE, "你好"));
			// Splitting with limit -1 keeps trailing empty parts, so the number of parts minus one
			// is the number of occurrences. Two means both receivers printed it.
			assertEquals(2, printed.toString("UTF-8").split("消息内容是：你好", -1).length - 1);
			// an opened notification without its extra opens nothing
			push(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).putExtras(new Bundle()));
			assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		} finally {
			System.setOut(out);
		}
		// The extra's JSON "webUrl" becomes the web page's "url".
		push(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).putExtra(JPushInterface.EXTRA_EXTRA,
				"{\"webUrl\":\"" + HELP + "261.html\",\"code\":\"1\",\"msg\":\"换主题了\"}"));
		Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(HELP + "261.html", it.getStringExtra("url"));
		// Started from a receiver outside any activity, so the intent carries
		// `FLAG_ACTIVITY_NEW_TASK`.
		assertTrue((it.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// Only one activity was started.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/**
	 * Covers the empty-field toasts, the 60 s resend countdown, a wrong code, and a right code
	 * that logs in both the app and chat.
	 */
	@Test
	public void logInWithPhoneAndCode() throws Exception {
		LogActivity log = Robolectric.buildActivity(LogActivity.class).setup().get();
		EditText phone = (EditText) log.findViewById(R.id.et_log_phone), code = (EditText) log.findViewById(R.id.et_log_code);
		Button send = (Button) log.findViewById(R.id.bt_log_code), ok = (Button) log.findViewById(R.id.bt_log_login);
		ok.performClick();
		assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
		phone.setText("13800000001");
		ok.performClick();
		assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
		send.performClick();
		waitFor(() -> send.getText().toString().endsWith("秒后可重新发送"));
		assertFalse(send.isClickable());
		// Sixty-one seconds of looper time run the countdown out, and the button becomes clickable
		// again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals("重新获取验证码", send.getText().toString());
		assertTrue(send.isClickable());
		String sms = server.smsCode("13800000001");
		// Picks a code certain to differ from the one sent: "1111" when the code sent is "0000",
		// and "0000" otherwise.
		code.setText("0000".equals(sms) ? "1111" : "0000");
		ok.performClick();
		waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(UserService.getInstance(log).isLogin());
		code.setText(sms);
		ok.performClick();
		waitFor(() -> log.isFinishing());
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertTrue(UserService.getInstance(log).isLogin());
		assertEquals(102, UserService.getInstance(log).getUid());
		assertTrue(DemoHXSDKHelper.getInstance().isLogined());
	}

	/**
	 * User 114 has no project, so item 0 creates one with type 1 and no id. User 102 gets project
	 * 118, and items 1 to 5 open the listed screens in order.
	 */
	@Test
	public void personalCentre() throws Exception {
		login(114);
		HomeActivity home = startHome();
		tab(home, R.id.rbt_personal);
		ListView list = (ListView) home.findViewById(R.id.lv_listview);
		assertEquals("我的项目", text(list, 0, R.id.tv_personal_list));
		list.performItemClick(null, 0, 0);
		Intent it = started(home);
		assertEquals(CreateProjectActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(1, it.getIntExtra("type", 0));
		assertNull(it.getStringExtra("id"));
		login(102);
		// A login changed while the list is shown affects the next click.
		list.performItemClick(null, 0, 0);
		it = started(home);
		assertEquals(CreateProjectActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("118", it.getStringExtra("id"));
		Class<?>[] next = { MyDiaryActivity.class, MyMatchActivity.class, CollectionListActivity.class,
				MyPoetryActivity.class, HelpActivity.class };
		for (int i = 1; i <= 5; i++) {
			list.performItemClick(null, i, 0);
			assertEquals(next[i - 1].getName(), started(home).getComponent().getClassName());
		}
	}

	/**
	 * Choosing theme item 2 closes the theme screen and changes the home background. A freshly
	 * built home screen shows the same theme.
	 */
	@Test
	public void themeChangesHomeBackground() throws Exception {
		login(102);
		HomeActivity home = startHome();
		bottomPopup(home).findViewById(R.id.tv_home_pop_hzt).performClick();
		ThemeActivity theme = Robolectric.buildActivity(ThemeActivity.class,
				shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
		ListView list = (ListView) theme.findViewById(R.id.lv_listview);
		waitFor(() -> list.getAdapter().getCount() == 3);
		list.performItemClick(null, 2, 0);
		waitFor(() -> theme.isFinishing());
		waitFor(() -> pixel(home.findViewById(R.id.img_home_bj)) == THEME3);
		// the stand-in keeps it: a new home screen shows it too
		HomeActivity again = startHome();
		waitFor(() -> pixel(again.findViewById(R.id.img_home_bj)) == THEME3);
	}

	/** Home feed and Help: later pages append, page 1 replaces, an empty page stops load-more; clicks skip the header. */
	@Test
	public void pagingAndHeaderOffset() throws Exception {
		// Twelve rows after `more` means page 2 added two. Position 12 is the last data row and
		// opens project 118.
		HomeActivity home = startHome();
		ListView feed = (ListView) home.findViewById(R.id.lv_home_content);
		waitFor(() -> rows(feed) == 10);
		more(feed);
		waitFor(() -> rows(feed) == 12);
		feed.performItemClick(null, 12, 0);
		assertEquals("118", started(home).getStringExtra("id"));
		pullDown(feed);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitFor(() -> rows(feed) == 10);
		more(feed);
		waitFor(() -> rows(feed) == 12);
		((EditText) home.findViewById(R.id.et_homef_keywords)).setText("锦绣");
		// The keyword replaces the paged rows with its own two results.
		waitFor(() -> rows(feed) == 2 && text(feed, 2, R.id.tv_home_list_content).equals("把日子过成诗，从装修开始。"));

		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		ListView list = (ListView) help.findViewById(R.id.lv_match_content);
		waitFor(() -> rows(list) == 10);
		more(list);
		waitFor(() -> rows(list) == 12);
		// Help's position 12 is the last row of its second page.
		list.performItemClick(null, 12, 0);
		assertEquals("如何联系客服", started(help).getStringExtra("name"));
		// page 3 comes back empty; from then on a scroll to the end only says so
		waitFor(() -> {
			more(list);
			return "已经全部加载完毕".equals(ShadowToast.getTextOfLatestToast());
		});
		assertEquals(12, rows(list));
	}

	@Test
	public void loginGatesOfHomeAndPersonal() throws Exception {
		String log = LogActivity.class.getName();
		// The home screen is built while offline, before the service account is known, and the
		// chat button still leads to login.
		offline(() -> { // also before setting/appData has told the service account
			HomeActivity first = Robolectric.buildActivity(HomeActivity.class).setup().get();
			titlePopup((TextView) first.findViewById(R.id.tv_titlehome_rl)).getContentView().findViewById(R.id.pop_qr).performClick();
			assertEquals(log, started(first).getComponent().getClassName());
			return null;
		});
		HomeActivity home = startHome();
		titlePopup((TextView) home.findViewById(R.id.tv_titlehome_rl)).getContentView().findViewById(R.id.pop_qr).performClick();
		assertEquals(log, started(home).getComponent().getClassName());
		View menu = bottomPopup(home);
		// Three bottom entries need a login. The fourth, checked next, does not.
		for (int id : new int[] { R.id.tv_home_pop_qbz, R.id.tv_home_pop_hzt, R.id.tv_home_pop_xrj }) {
			menu.findViewById(id).performClick();
			assertEquals(log, started(home).getComponent().getClassName());
		}
		menu.findViewById(R.id.tv_home_pop_asp).performClick();
		assertEquals(PictureActivity.class.getName(), started(home).getComponent().getClassName());
		tab(home, R.id.rbt_personal);
		ListView list = (ListView) home.findViewById(R.id.lv_listview);
		// Personal items 0 to 4 need a login. Item 5, help, opens without one.
		for (int i = 0; i < 5; i++) {
			list.performItemClick(null, i, 0);
			assertEquals(log, started(home).getComponent().getClassName());
		}
		list.performItemClick(null, 5, 0);
		assertEquals(HelpActivity.class.getName(), started(home).getComponent().getClassName());
		tab(home, R.id.rbt_home);
		// With no login, clicking the title's right side on the home tab also leads to the login
		// screen.
		home.findViewById(R.id.tv_titlehome_rl).performClick();
		assertEquals(log, started(home).getComponent().getClassName());
	}

	static HomeActivity startHome() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Waits until the settings data has supplied the service account uid, which the chat and
		// gating tests depend on.
		waitFor(() -> !UserService.getInstance(home).getServiceUid().isEmpty());
		return home;
	}


	static String text(ListView list, int position, int id) {
		// Builds the row through the adapter, so the result does not depend on which rows are laid
		// out. Positions include the header.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	static int pixel(View image) {
		// Reads pixel (1, 1) of the image's bitmap. It throws when the drawable is not a
		// `BitmapDrawable`.
		return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap().getPixel(1, 1);
	}

	static Intent started(Activity activity) throws Exception {
		// A one-element array lets the lambda store the intent it consumes while waiting for one
		// to appear.
		Intent[] it = new Intent[1];
		waitFor(() -> (it[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return it[0];
	}

	static PopupWindow titlePopup(TextView right) {
		right.performClick();
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	static View bottomPopup(HomeActivity home) {
		// The dots image opens the bottom popup, which is the application's latest window.
		home.findViewById(R.id.img_home_dds).performClick();
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	static void tab(HomeActivity home, int id) {
		home.findViewById(id).performClick();
		// Idling runs the fragment transaction the tab click queued.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static int shownFeeds(HomeActivity home) {
		// Counts the content frame's children whose feed list is visible. More than one means
		// stacked fragments.
		ViewGroup content = (ViewGroup) home.findViewById(R.id.home_fl_content);
		int n = 0;
		for (int i = 0; i < content.getChildCount(); i++) {
			View feed = content.getChildAt(i).findViewById(R.id.lv_home_content);
			n += feed != null && feed.isShown() ? 1 : 0;
		}
		return n;
	}

	static void more(ListView list) {
		scrollToEnd(list);
		// The scroll triggers the load-more, and two seconds of looper time let it run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	static void push(Intent intent) {
		// Broadcasts with the package as its category, then idles so the receivers run before the
		// caller checks.
		RuntimeEnvironment.getApplication().sendBroadcast(intent.addCategory("net.it577.decorate"));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
