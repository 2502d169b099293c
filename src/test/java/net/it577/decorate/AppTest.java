package net.it577.decorate;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.Callable;

import backend.BackendServer;

import net.it577.decorate.entity.Login;
import net.it577.decorate.util.UserService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the backend stand-in once for the test run, points the JVM's HTTP proxy at it, and
 * resets its data before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static BackendServer server;

	@Before
	public void startBackend() {
		if (server == null) {
			server = BackendServer.start(0);
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(server.port()));
			System.setProperty("https.proxyHost", "127.0.0.1");
			System.setProperty("https.proxyPort", String.valueOf(server.tlsPort()));
		}
		server.reset();
	}

	/** Idles the main looper until the condition holds; fails after thirty seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				if (Boolean.TRUE.equals(condition.call())) {
					return;
				}
			} catch (RuntimeException notYet) {
				// views or data not there yet
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/** Keeps this user as the logged-in one, as LogActivity does after a good code. */
	public static void login(int uid) {
		UserService.getInstance(RuntimeEnvironment.getApplication())
				.login(new Gson().fromJson("{\"uid\":" + uid + "}", Login.class));
	}

	/** Scrolls the list back to its top, pulls it down and lets go, as a finger would. */
	public static void pullDown(ListView list) {
		for (int i = 0; i < 50 && list.getFirstVisiblePosition() > 0; i++) {
			list.scrollListBy(-list.getHeight() / 2);
		}
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 60; y <= 610; y += 50) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 610, 0));
	}

	/** Scrolls the list to its last row and lets it come to rest there. */
	public static void scrollToEnd(ListView list) {
		for (int i = 0; i < 50 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
			list.scrollListBy(list.getHeight() / 2);
		}
		((AbsListView.OnScrollListener) list).onScrollStateChanged(list,
				AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** Asks the backend stand-in directly, not through the app. */
	public static JSONObject ask(String call, String... keysAndValues) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=')
					.append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port()
				+ "/decorate/index.php/" + call).openConnection(Proxy.NO_PROXY);
		c.setDoOutput(true);
		c.getOutputStream().write(body.toString().getBytes("UTF-8"));
		try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
			return new JSONObject(s.useDelimiter("\\A").next());
		}
	}

	/** Runs the steps with the JVM's HTTP proxy pointed at a closed port: no way to the backend. */
	public static <T> T offline(Callable<T> steps) throws Exception {
		String port = System.getProperty("http.proxyPort");
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		try {
			return steps.call();
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	/** Volley's network threads now running. */
	public static long volleyThreads() {
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t instanceof com.android.volley.NetworkDispatcher).count();
	}

	/** The list's data rows, without the refresh header and load-more footer; -1 before it has an adapter. */
	public static int rows(ListView list) {
		return list.getAdapter() == null ? -1
				: list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}
}
