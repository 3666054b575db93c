/*
 * Launches the app as the system would. After Host.setUp, it takes the package's launch Intent
 * from the PackageManager and builds whichever activity that Intent names. It then runs one
 * simulated second of the main looper, prints what the screen shows and checks it against the main
 * screen's expected state.
 */
package org.alvanor.xinsjia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the app as a phone would. It does the host's part, starts the launcher activity
 * that the manifest names, and prints what the main screen shows (job 1).
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void start() throws Exception {
		Host.setUp();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("org.alvanor.xinsjia");
		// The class comes from the manifest; asSubclass throws ClassCastException if it is not an
		// Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Runs whatever setup posted to the main looper, up to one second of simulated time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		TextView status = activity.findViewById(R.id.help_msg);
		StringBuilder buttons = new StringBuilder();
		collectButtons(activity.getWindow().getDecorView(), buttons);
		System.out.println("launcher: " + launcher.getName());
		System.out.println("status line: " + status.getText());
		System.out.println("buttons:" + buttons);
		System.out.println("expiry check asked to finish: " + activity.isFinishing());

		assertEquals(uiActivity.class, launcher);
		assertEquals(activity.getString(R.string.weilianjie), status.getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.p2p_suf1).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.blog_myinfo_rlWeibo).getVisibility());
		// Labels are collected in depth-first view order, so this needs four visible buttons
		// labelled 1 to 4, one after another.
		assertTrue(buttons.toString().contains(" [1] [2] [3] [4] "));
		assertTrue(activity.isFinishing());
	}

	private static void collectButtons(View v, StringBuilder out) {
		// isShown also checks every ancestor, so buttons inside a hidden container are left out.
		if (v instanceof Button && v.isShown()) {
			out.append(" [").append(((Button) v).getText()).append(']');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collectButtons(g.getChildAt(i), out);
			}
		}
	}
}
