/*
 * Gives each test a fresh emulated phone. setUp must run before any activity is built: it clears
 * the database and save folders, marks storage mounted and supplies a device ID. until waits for
 * work that other threads post to the main looper.
 */
package org.alvanor.xinsjia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part, which a phone gives the app: its data folder, a mounted /sdcard and an IMEI.
 * Each test starts from an empty database and empty save folders.
 */
public class Host {
	public static void setUp() {
		new File("/data/data/org.alvanor.xinsjia/").mkdirs();
		new File("/data/data/org.alvanor.xinsjia/tooutp2pUp.db").delete();
		new File("/sdcard/").mkdirs();
		for (String dir : new String[] { "ImageSave", "VideoSave", "VideoInfo" }) {
			delete(new File("/sdcard/" + dir));
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		// Granted on the application before the ID is set, because getDeviceId requires
		// READ_PHONE_STATE.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("356938035643809");
	}

	/**
	 * Runs the main looper, where socket threads post their messages, until done or ms of real time
	 * have passed.
	 */
	public static boolean until(BooleanSupplier done, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		// On timeout the final check returns false rather than throwing.
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			// The real sleep lets socket threads post their messages, then the looper runs 100 ms
			// of simulated time.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		return done.getAsBoolean();
	}

	/**
	 * Deletes children first, since File.delete fails on a non-empty folder. listFiles gives null
	 * for a plain file or a missing path, which ends the recursion.
	 */
	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		f.delete();
	}
}
