/*
 * Checks a cold start under Robolectric: the package's launch intent must open HomeActivity, whose
 * title, feed list and stored serviceUid are checked. It then follows the first-run dialog to
 * HelpActivity and builds a second HomeActivity to confirm the dialog stays away.
 */
package net.it577.decorate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import net.it577.decorate.activity.HelpActivity;
import net.it577.decorate.activity.HomeActivity;
import net.it577.decorate.util.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends AppTest {

	@Test
	public void launcherStartsHomeWithFeedFromBackend() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage("net.it577.decorate");
		final HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
		assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());
		assertEquals("爱家日记", ((TextView) home.findViewById(R.id.tv_titlehome_name)).getText().toString());
		final ListView feed = (ListView) home.findViewById(R.id.lv_home_content);
		// The feed and the user details are polled with waitFor, since neither need be ready when
		// setup returns.
		waitFor(() -> feed.getAdapter() != null && feed.getAdapter().getCount() > 2);
		waitFor(() -> "101".equals(app.getSharedPreferences(Constants.USER_DETAILS, 0).getString("serviceUid", null)));

		// first run: the 新手必读 dialog leads to HelpActivity, and it shows only once
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The dialog's button runs its listener from a posted message, so the looper must idle
		// before the started activity is looked up.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(HelpActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// Forgetting the first dialog lets the null check below see only what the second
		// HomeActivity shows.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(HomeActivity.class, launch).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
