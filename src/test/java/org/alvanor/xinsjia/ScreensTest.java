/*
 * Drives the screens around the main one, one activity at a time, after Host.setUp has reset
 * storage. Each test seeds records through SqlHelper or files under /sdcard and builds the
 * activity from an Intent made by with. It then clicks views, menu items or dialog buttons and
 * reads the outcome from the activity shadow: the next started Intent, the result code and Intent,
 * finishing, toasts and view text. Timed behaviour advances through idle, which moves the looper's
 * simulated clock instead of waiting.
 */
package org.alvanor.xinsjia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.video.h264.BMPImage;
import com.video.h264.GlobalUtil;
import com.video.h264.Settings;
import com.video.h264.SqlHelper;
import com.video.h264.SufFullActivity;
import com.video.h264.TextCor;
import com.video.h264.VideoView;
import com.video.h264.p2pUiEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The screens around the main one: device list, record info, about, recordings and their
 * playback, the notice and full screen (jobs 2, 16, 17, 24-28).
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Before
	public void setUp() {
		Host.setUp();
	}

	private static void idle(long ms) {
		// Runs every main-looper message due within ms of simulated time; idle(0) runs only what
		// is already due, such as work a click posted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static <T extends Activity> T start(Class<T> c, Intent intent) {
		// setup() takes the activity through create, start and resume and makes it visible, so
		// views are laid out and any toast or finish from onCreate has already happened.
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	private static Intent with(Class<?> c, String... extras) {
		Intent intent = new Intent();
		intent.setClassName("org.alvanor.xinsjia", c.getName());
		// Extras come as key, value pairs: with(InfoActivity.class, "current", "home") puts
		// "current" = "home". An odd count throws ArrayIndexOutOfBoundsException at extras[i + 1],
		// so integer extras are added with putExtra on the result.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return intent;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
	}

	// job 2
	@Test
	public void mainScreenOpensAboutAndDeviceList() {
		uiActivity ui = Robolectric.buildActivity(uiActivity.class).setup().get();
		ui.findViewById(R.id.btn_linear_help).performClick();
		// getNextStartedActivity pops the oldest recorded start, so the about Intent is read
		// before the list is triggered.
		Intent about = shadowOf(ui).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
		AboutActivity aboutActivity = start(AboutActivity.class, about);
		assertEquals("远程监控\n版本 1.0.1", text(aboutActivity, R.id.aboutText));

		ui.findViewById(R.id.btn_linear_setting2).performClick();
		Intent list = shadowOf(ui).getNextStartedActivity();
		assertEquals(ListActivity.class.getName(), list.getComponent().getClassName());
		// The list is opened with comefrom 3, the same value the list later passes on to Settings.
		assertEquals(3, list.getIntExtra("comefrom", 0));
	}

	// job 16
	@Test
	public void tapReturnsRecordAndChannel() {
		// The sixth insert argument comes back as "channel" and the seventh is shown as the
		// channel count on the info screen.
		new SqlHelper().insert("home", "admin", "pw", "dvr.example", 1591, 0, 4);
		new SqlHelper().insert("shop", "admin", "pw", "dvr.example", 1591, 2, 8);
		ListActivity list = start(ListActivity.class, with(ListActivity.class).putExtra("comefrom", 3));
		ListView lv = list.findViewById(R.id.lvCommonListView);
		assertEquals(2, lv.getAdapter().getCount());

		// Position 1 is the second row, "shop", taking rows in insertion order; the list finishes
		// with result 1, that name and its channel 2.
		lv.performItemClick(null, 1, 1);
		assertEquals(1, shadowOf(list).getResultCode());
		assertEquals("shop", shadowOf(list).getResultIntent().getStringExtra("current"));
		assertEquals(2, shadowOf(list).getResultIntent().getIntExtra("channel", -1));
		assertTrue(list.isFinishing());
	}

	@Test
	public void emptyListSaysNoDevice() {
		ListActivity list = start(ListActivity.class, with(ListActivity.class));
		// An empty database still gives an adapter, with no rows, plus the 没有设备 toast.
		assertEquals(0, ((ListView) list.findViewById(R.id.lvCommonListView)).getAdapter().getCount());
		assertEquals("没有设备", ShadowToast.getTextOfLatestToast());
	}

	// job 17
	@Test
	public void addPassesPlayOnAndSavedRecordShows() {
		ActivityController<ListActivity> c = Robolectric.buildActivity(ListActivity.class, with(ListActivity.class)).setup();
		ListActivity list = c.get();
		list.findViewById(R.id.addButton).performClick();
		// Settings was started for result, so its Intent is taken from the for-result queue.
		Intent settings = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(Settings.class.getName(), settings.getComponent().getClassName());
		assertEquals(3, settings.getIntExtra("comefrom", 0));

		// Settings saved a record and came back with 1: the list shows it and stays.
		c.pause().stop();
		new SqlHelper().insert("home", "admin", "pw", "dvr.example", 1591, 0, 4);
		shadowOf(list).receiveResult(settings, 1, new Intent());
		c.restart().resume();
		assertEquals(1, ((ListView) list.findViewById(R.id.lvCommonListView)).getAdapter().getCount());
		assertFalse(list.isFinishing());

		// Play in Settings gives 2, which goes on to the main screen.
		shadowOf(list).receiveResult(settings, 2, new Intent().putExtra("current", "home"));
		assertEquals(2, shadowOf(list).getResultCode());
		assertEquals("home", shadowOf(list).getResultIntent().getStringExtra("current"));
		assertTrue(list.isFinishing());
	}

	@Test
	public void longPressOpensInfoAndMenuOpensMoreOrExits() {
		new SqlHelper().insert("home", "admin", "pw", "dvr.example", 1591, 0, 4);
		ListActivity list = start(ListActivity.class, with(ListActivity.class));
		ListView lv = list.findViewById(R.id.lvCommonListView);
		lv.getChildAt(0).performLongClick();
		Intent info = shadowOf(list).getNextStartedActivity();
		assertEquals(InfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals("home", info.getStringExtra("current"));
		assertFalse(list.isFinishing());

		// clickMenuItem selects by item id: id 0 starts MoreActivity, and id 1 finishes the list
		// with result 9.
		shadowOf(list).clickMenuItem(0);
		assertEquals(MoreActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		shadowOf(list).clickMenuItem(1);
		assertEquals(9, shadowOf(list).getResultCode());
		assertTrue(list.isFinishing());
	}

	// job 24
	@Test
	public void infoShowsEditsAndOpensRecordings() {
		new SqlHelper().insert("home", "admin", "pw", "dvr.example", 1591, 0, 0);
		InfoActivity info = start(InfoActivity.class, with(InfoActivity.class, "current", "home"));
		assertEquals("记录名: home", text(info, R.id.blog_myinfo_tvNick));
		assertEquals("服务器: dvr.example:1591", text(info, R.id.blog_myinfo_tvServer));
		assertEquals("用户名: admin", text(info, R.id.blog_myinfo_tvUser));
		// A channel count of 0 shows as 自动 rather than a number, unlike the 16 shown after the
		// edit.
		assertEquals("通道数: 自动", text(info, R.id.blog_myinfo_tvCount));

		info.findViewById(R.id.blog_myinfo_btnEdit).performClick();
		Intent edit = shadowOf(info).getNextStartedActivityForResult().intent;
		assertEquals(Settings.class.getName(), edit.getComponent().getClassName());
		assertEquals(4, edit.getIntExtra("comefrom", 0));
		assertEquals("home", edit.getStringExtra("current"));
		// Settings renamed it and gave back the new name.
		SqlHelper sql = new SqlHelper();
		sql.delete("recordname=?", new String[] { "home" });
		sql.insert("office", "root", "pw", "dvr.example", 6000, 0, 16);
		shadowOf(info).receiveResult(edit, 1, new Intent().putExtra("current", "office"));
		assertEquals("记录名: office", text(info, R.id.blog_myinfo_tvNick));
		assertEquals("通道数: 16", text(info, R.id.blog_myinfo_tvCount));

		info.findViewById(R.id.blog_myinfo_btnplay).performClick();
		Intent rec = shadowOf(info).getNextStartedActivity();
		assertEquals(LuxiangList.class.getName(), rec.getComponent().getClassName());
		assertEquals("office", rec.getStringExtra("current"));
	}

	@Test
	public void infoDeletesOnlyAfterConfirm() {
		new SqlHelper().insert("home", "admin", "pw", "dvr.example", 1591, 0, 4);
		InfoActivity info = start(InfoActivity.class, with(InfoActivity.class, "current", "home"));
		info.findViewById(R.id.blog_myinfo_btndel).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(new SqlHelper().query("home"));
		assertFalse(info.isFinishing());

		info.findViewById(R.id.blog_myinfo_btndel).performClick();
		confirm();
		// getList gives null, not an empty list, once the last record is gone.
		assertNull(new SqlHelper().getList());
		assertTrue(info.isFinishing());
	}

	// job 25
	private static void touch(String path) throws Exception {
		File f = new File(path);
		f.getParentFile().mkdirs();
		// Creates an empty file, making any missing parent folders first.
		new FileOutputStream(f).close();
	}

	private static LuxiangList recordings(String current) {
		LuxiangList l = start(LuxiangList.class, with(LuxiangList.class, "current", current));
		// Polls up to 100 times, each with a 20 ms real sleep and a run of due looper messages,
		// until the adapter field is set or the activity finishes. After about 2 s without either,
		// it returns anyway and the caller's assertions fail.
		for (int i = 0; i < 100 && l.adapter == null && !l.isFinishing(); i++) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
			idle(0);
		}
		return l;
	}

	@Test
	public void recordingsListPlaysAndDeletesAfterConfirm() throws Exception {
		touch("/sdcard/VideoSave/home/CH1-a.lrt");
		touch("/sdcard/VideoSave/home/CH1-b.lrt");
		// Only CH1-a has an info file, so deleting it must remove both the recording and its
		// .lrtIn.
		touch("/sdcard/VideoInfo/CH1-a.lrtIn");
		LuxiangList l = recordings("home");
		ListView lv = l.findViewById(R.id.luxiangList);
		assertEquals(2, lv.getAdapter().getCount());
		// Listing order is not fixed, so the row holding CH1-a.lrt is located first.
		int a = "CH1-a.lrt".equals(lv.getAdapter().getItem(0)) ? 0 : 1;

		// A click selects the row; menu item 0 then plays it, passing the file as fileName and the
		// record as deveName.
		lv.performItemClick(null, a, a);
		shadowOf(l).clickMenuItem(0);
		Intent play = shadowOf(l).getNextStartedActivity();
		assertEquals(LuxiangPlay.class.getName(), play.getComponent().getClassName());
		assertEquals("CH1-a.lrt", play.getStringExtra("fileName"));
		assertEquals("home", play.getStringExtra("deveName"));

		shadowOf(l).clickMenuItem(1);
		// Deletion waits for the confirm; afterwards one row remains and the list stays open.
		confirm();
		assertFalse(new File("/sdcard/VideoSave/home/CH1-a.lrt").exists());
		assertFalse(new File("/sdcard/VideoInfo/CH1-a.lrtIn").exists());
		assertEquals(1, lv.getAdapter().getCount());
		assertFalse(l.isFinishing());
	}

	@Test
	public void emptyOrUnlistableRecordingsFolderClosesWithToast() throws Exception {
		// "home" is an empty folder and "plain" is a file, which has nothing to list; both close
		// the screen with the 没有录像 toast.
		new File("/sdcard/VideoSave/home/").mkdirs();
		touch("/sdcard/VideoSave/plain");
		for (String current : new String[] { "home", "plain" }) {
			LuxiangList l = recordings(current);
			assertTrue(l.isFinishing());
			assertEquals("没有录像", ShadowToast.getTextOfLatestToast());
		}
	}

	// job 26
	@Test
	public void playbackShowsFramesAtTheirRate() throws Exception {
		int w = 4, h = 2;
		// Two bytes per pixel, so each 4 x 2 frame is 16 bytes of pixel data.
		byte[] red = new byte[w * h * 2], blue = new byte[w * h * 2];
		for (int i = 0; i < w * h; i++) {
			red[2 * i + 1] = (byte) 0xF8; // RGB565 little-endian, 0xF800
			blue[2 * i] = (byte) 0x1F; // 0x001F
		}
		byte[] f1 = new BMPImage(red, w, h).getByte(), f2 = new BMPImage(blue, w, h).getByte();
		new File("/sdcard/VideoSave/home/").mkdirs();
		new File("/sdcard/VideoInfo/").mkdirs();
		FileOutputStream out = new FileOutputStream("/sdcard/VideoSave/home/CH1-a.lrt");
		out.write(f1);
		out.write(f2);
		out.close();
		out = new FileOutputStream("/sdcard/VideoInfo/CH1-a.lrtIn");
		// Both frames are the same size, so the one frame length written at the end of the info
		// line fits f2 too.
		out.write(("2|4|2|2|65000|" + f1.length).getBytes());
		out.close();

		LuxiangPlay p = start(LuxiangPlay.class, with(LuxiangPlay.class, "fileName", "CH1-a.lrt", "deveName", "home"));
		VideoView v = p.findViewById(R.id.luxiangPlay);
		Bitmap first = v.Bitmap();
		assertEquals(Color.RED, first.getPixel(0, 0));
		assertEquals("01:05", text(p, R.id.timeTotle));
		assertEquals("暂停", text(p, R.id.csplay));

		// Half a second of simulated time brings the blue second frame and the clock to 00:01.
		idle(500);
		assertEquals(Color.BLUE, v.Bitmap().getPixel(0, 0));
		assertEquals("00:01", text(p, R.id.showTime));

		// Pause holds the frame; the end of the file stops and rewinds.
		p.findViewById(R.id.csplay).performClick();
		// While paused, 2 s of looper time changes neither the frame nor the clock.
		idle(2000);
		assertEquals("00:01", text(p, R.id.showTime));
		p.findViewById(R.id.csplay).performClick();
		idle(500);
		// The file has no third frame, so playback stops, the clock goes back to 00:00 and the
		// button reads 播放.
		assertEquals("00:00", text(p, R.id.showTime));
		assertEquals("播放", text(p, R.id.csplay));
		p.findViewById(R.id.csplay).performClick();
		idle(0);
		assertEquals(Color.RED, v.Bitmap().getPixel(0, 0));
	}

	@Test
	public void playbackWithoutInfoCloses() {
		// No files exist, so the info file is missing and the screen closes at once with a toast.
		LuxiangPlay p = start(LuxiangPlay.class, with(LuxiangPlay.class, "fileName", "CH1-a.lrt", "deveName", "home"));
		assertTrue(p.isFinishing());
		assertEquals("没有录像信息", ShadowToast.getTextOfLatestToast());
	}

	// job 27
	@Test
	public void noticeScrollsAndBackAsks() {
		MoreActivity m = start(MoreActivity.class, with(MoreActivity.class));
		TextCor notice = m.findViewById(R.id.TextViewNotice);
		// Robolectric does not run the draw pass, so the frames are drawn here: each one moves the
		// text left, and once it has left the screen it comes back at the right edge.
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 40, Bitmap.Config.ARGB_8888));
		// x is a private field of TextCor, so it is read through reflection.
		float start = ReflectionHelpers.<Float>getField(notice, "x");
		notice.draw(canvas);
		float x = ReflectionHelpers.<Float>getField(notice, "x");
		assertTrue(start + " -> " + x, x < start);
		float last = x;
		// Draws until x stops falling, which marks the wrap to the right edge; the 100000 cap
		// stops a notice that never wraps from hanging the test.
		for (int i = 0; i < 100000 && x <= last; i++) {
			last = x;
			notice.draw(canvas);
			x = ReflectionHelpers.<Float>getField(notice, "x");
		}
		// The last position before the wrap is past the left edge, and the restart is exactly at
		// the starting x.
		assertTrue(last < 0);
		assertEquals(start, x, 0);

		// Back shows a dialog and leaves the screen open.
		m.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(m.isFinishing());
	}

	// job 28
	@Test
	public void fullScreenBindsAndPortraitTapEnds() {
		Intent i = with(SufFullActivity.class, "view", "mVideoView1", "con", "portrait").putExtra("id", 1);
		SufFullActivity f = start(SufFullActivity.class, i);
		VideoView v = f.findViewById(R.id.sufFull);
		// The activity's VideoView becomes the shared engine's full-screen view, and the static
		// full-mode flag is set.
		assertSame(v, ReflectionHelpers.getField(p2pUiEngine.getSingleUiEngine(), "videoFull"));
		assertTrue(GlobalUtil.mFullMode);
		v.performClick();
		assertFalse(GlobalUtil.mFullMode);
		assertTrue(f.isFinishing());
	}

	@Test
	public void fullScreenBackInPortraitEnds() {
		SufFullActivity f = start(SufFullActivity.class, with(SufFullActivity.class, "view", "mVideoView1", "con", "portrait"));
		// Returning true shows that onKeyDown consumed the back key, here by finishing.
		assertTrue(f.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(f.isFinishing());
	}

	@Test
	public void fullScreenLandscapeStaysUntilTurnedToPortrait() {
		ActivityController<SufFullActivity> c = Robolectric.buildActivity(SufFullActivity.class,
				with(SufFullActivity.class, "view", "mVideoView1", "con", "landscape")).setup();
		SufFullActivity f = c.get();
		VideoView v = f.findViewById(R.id.sufFull);
		// Landscape starts with Rotate 0, and neither a tap nor back closes it.
		assertEquals(0, v.Rotate);
		v.performClick();
		assertTrue(f.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(f.isFinishing());

		Configuration portrait = new Configuration(f.getResources().getConfiguration());
		portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
		c.configurationChange(portrait);
		// Only the turn to portrait sets Rotate to 90 and closes the screen.
		assertEquals(90, v.Rotate);
		assertTrue(f.isFinishing());
	}
}
