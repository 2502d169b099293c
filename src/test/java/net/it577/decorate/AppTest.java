package net.it577.decorate;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

import backend.BackendServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
		}
		server.reset();
	}

	/** Idles the main looper until the condition holds; fails after ten seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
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
}
