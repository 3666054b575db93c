/*
 * Drives the Settings activity under Robolectric. Each test starts it with a comefrom extra (3 for
 * a new record, 4 with a current name to edit, 0 in one back-key case), types into its fields and
 * clicks. It then checks the latest toast, the row read back through SqlHelper, the static
 * GlobalUtil slots, shared preferences and the result the activity finishes with. Host.setUp runs
 * before every test. Clicks are followed by idling the paused main looper so posted work has run,
 * while lookups against LookupServer or DvrStub are polled for with await.
 */
package com.video.h264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.alvanor.xinsjia.Host;
import org.alvanor.xinsjia.R;
import org.alvanor.xinsjia.uiActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.DvrStub;
import stubs.LookupServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Before
	public void setUp() {
		Host.setUp();
	}

	private static Settings start(int comefrom, String current) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Settings.class).putExtra("comefrom", comefrom);
		// setup() takes the activity through create, start and resume before the looper is idled.
		Settings a = Robolectric.buildActivity(Settings.class, current == null ? i : i.putExtra("current", current)).setup().get();
		idle();
		return a;
	}

	private static void idle() {
		// The main looper is paused under Robolectric; this moves its clock 100 ms on and runs
		// whatever falls due, such as toasts, dialogs and spinner callbacks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// Fails the test unless the condition holds within 20 s.
		assertTrue(Host.until(done, 20000));
	}

	private static void set(Object a, int id, String text) {
		// Anything that is not a Settings is cast to AlertDialog, so only those two kinds may be
		// passed.
		EditText e = a instanceof Settings ? ((Settings) a).findViewById(id) : ((AlertDialog) a).findViewById(id);
		e.setText(text);
	}

	/** name, user, password, server, port */
	private static void fill(Settings a, String... v) {
		int[] ids = { R.id.record_name, R.id.set_username, R.id.set_passworld, R.id.set_server, R.id.set_port };
		// Fewer than five values fill only the leading fields and leave the rest as typed before;
		// for example, fill(a, "dvr", "guest") changes only the name and user.
		for (int i = 0; i < v.length; i++) {
			set(a, ids[i], v[i]);
		}
	}

	private static void click(Settings a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	private static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static void assertToast(int id) {
		assertEquals(str(id), ShadowToast.getTextOfLatestToast());
	}

	/** The stored row as "user|password|server|port|channel|count", or null. */
	private static String row(String name) {
		SqlHelper h = new SqlHelper();
		Cursor c = h.getCursor("recordname=?", new String[] { name });
		String r = c.moveToFirst() ? c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3) + "|" + c.getInt(4) + "|" + c.getInt(5) + "|" + c.getInt(6) : null;
		c.close();
		h.close();
		return r;
	}

	private static void assertResult(Settings a, int code, String current) {
		assertTrue(a.isFinishing());
		assertEquals(code, shadowOf(a).getResultCode());
		assertEquals(current, shadowOf(a).getResultIntent().getStringExtra("current"));
	}

	@Test
	public void saveRefusesEachBadField() {
		Settings a = start(3, null);
		String[][] cases = { { "a/b", "u", "p", "h", "1" }, { "", "u", "p", "h", "1" }, { "n", "u", "p", "", "1" },
				{ "n", "u", "p", "h", "" }, { "n", "u", "p", "h", "65536" } };
		// One toast per case, in order: a '/' in the name, an empty name, an empty server, an
		// empty port, and port 65536, one above the largest TCP port.
		int[] toasts = { R.string.jiluerror, R.string.IDS_Error_RecordNameNull, R.string.servernull, R.string.portnull, R.string.portError };
		for (int i = 0; i < cases.length; i++) {
			fill(a, cases[i]);
			click(a, R.id.save_dele);
			assertToast(toasts[i]);
		}
		// No case got past validation, so the table holds no rows and the activity stays open.
		assertNull(new SqlHelper().getList());
		assertFalse(a.isFinishing());
	}

	@Test
	public void saveStoresNewRecordAndOverwritesOnlyAfterConfirm() {
		Settings a = start(3, null);
		fill(a, "dvr", "admin", "123", "10.0.0.5", "1591");
		click(a, R.id.save_dele);
		assertToast(R.string.IDS_SAVE_RECORD);
		// With the channel-count spinner untouched, the record stores channel 0 and count 16.
		assertEquals("admin|123|10.0.0.5|1591|0|16", row("dvr"));

		fill(a, "dvr", "guest");
		click(a, R.id.save_dele);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(str(R.string.IDS_DupRecord), shadowOf(d).getMessage().toString());
		// While the duplicate dialog is open the row is unchanged; only its positive button writes
		// the new user, and the other fields carry over.
		assertEquals("admin|123|10.0.0.5|1591|0|16", row("dvr"));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("guest|123|10.0.0.5|1591|0|16", row("dvr"));
		assertFalse(a.isFinishing());
	}

	@Test
	public void playSavesFillsSlotOneAndReturnsResult2() {
		Settings a = start(3, null);
		fill(a, "home", "admin", "123", "10.0.0.7", "8000");
		((Spinner) a.findViewById(R.id.set_chanCount)).setSelection(2);
		idle();
		click(a, R.id.play_dele);
		assertEquals("admin|123|10.0.0.7|8000|0|4", row("home"));
		assertEquals("10.0.0.7", GlobalUtil.ip_address[0]);
		assertEquals(8000, GlobalUtil.port[0]);
		assertEquals("admin", GlobalUtil.UserName[0]);
		assertEquals("123", GlobalUtil.PassWorld[0]);
		assertEquals(4, GlobalUtil.m_iTotalCount2[0]);
		SharedPreferences p = a.getSharedPreferences("sharefile", 0);
		assertEquals("admin|123|10.0.0.7|8000|4", p.getString("username", null) + "|" + p.getString("passworld", null) + "|"
				+ p.getString("server", null) + "|" + p.getInt("port", 0) + "|" + p.getInt("totalcount", 0));
		// Play finishes with result 2 and the record name as "current".
		assertResult(a, 2, "home");
	}

	private static Settings edit() {
		SqlHelper h = new SqlHelper();
		// insert takes the name, user, password, server, port, channel and count.
		h.insert("old", "admin", "123", "10.0.0.5", 1591, 0, 8);
		h.insert("taken", "x", "y", "10.0.0.6", 1591, 0, 8);
		h.close();
		// comefrom 4 with current "old" opens that record for editing, with the form prefilled
		// from its row.
		return start(4, "old");
	}

	@Test
	public void editSameNameUpdatesRecordAndAllSlots() {
		Settings a = edit();
		assertEquals("10.0.0.5", ((EditText) a.findViewById(R.id.set_server)).getText().toString());
		fill(a, "old", "guest");
		click(a, R.id.save_dele);
		assertEquals("guest|123|10.0.0.5|1591|0|8", row("old"));
		// Slot index 3 also takes the new user, so the edit reaches the last slot as well.
		assertEquals("guest", GlobalUtil.UserName[3]);
		assertToast(R.string.IDS_SAVE_RECORD);
		assertResult(a, 1, "old");
	}

	@Test
	public void editNewNameRefusedIfTakenElseRenamesRecordAndFolders() {
		new File("/sdcard/ImageSave/old").mkdirs();
		new File("/sdcard/VideoSave/old").mkdirs();
		// Slot 0 names "old", so the rename can be seen to follow into it.
		GlobalUtil.currentm[0] = "old";
		Settings a = edit();
		fill(a, "taken");
		click(a, R.id.save_dele);
		// Renaming onto a name already in use is refused, and neither row changes.
		assertToast(R.string.jilucfu);
		assertFalse(a.isFinishing());
		assertEquals("x|y|10.0.0.6|1591|0|8", row("taken"));

		fill(a, "renamed");
		click(a, R.id.save_dele);
		assertNull(row("old"));
		// The renamed row keeps every other value of "old", since only the name field changed.
		assertEquals("admin|123|10.0.0.5|1591|0|8", row("renamed"));
		assertEquals("renamed", GlobalUtil.currentm[0]);
		// The record's image and video folders move to the new name with it.
		assertFalse(new File("/sdcard/ImageSave/old").exists());
		assertTrue(new File("/sdcard/ImageSave/renamed").isDirectory());
		assertTrue(new File("/sdcard/VideoSave/renamed").isDirectory());
		assertResult(a, 1, "renamed");
	}

	private static AlertDialog lookup(Settings a, String id) {
		// auto_dele opens the lookup dialog, whose three fields are the id, user and password.
		click(a, R.id.auto_dele);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		set(d, R.id.editText1, id);
		set(d, R.id.editText2, "admin");
		set(d, R.id.editText3, "123");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return d;
	}

	@Test
	public void lookupByIdStoresAutoRecordAndReturnsResult2() throws Exception {
		LookupServer server = new LookupServer(80);
		server.start();
		try {
			Settings a = start(3, null);
			lookup(a, "1001");
			// The lookup completes asynchronously, so the test polls until the activity finishes.
			await(a::isFinishing);
			// The row is named from the id with a fixed prefix and stores port 1591, channel 0 and
			// count 0. The result's "current" carries the bare id instead.
			assertEquals("admin|123|127.0.0.1|1591|0|0", row("ThisIsaAuto1001"));
			assertEquals("127.0.0.1", GlobalUtil.ip_address[0]);
			assertResult(a, 2, "1001");
		} finally {
			server.stop();
		}
	}

	@Test
	public void lookupEmptyOrUnknownIdToasts() throws Exception {
		LookupServer server = new LookupServer(80);
		server.start();
		try {
			Settings a = start(3, null);
			lookup(a, "");
			// An empty id is refused at once, before any network work.
			assertToast(R.string.autonull);
			lookup(a, "4242");
			// An unknown id fails asynchronously, so the toast is polled for.
			await(() -> str(R.string.autoFail).equals(ShadowToast.getTextOfLatestToast()));
			assertNull(new SqlHelper().getList());
			assertFalse(a.isFinishing());
		} finally {
			server.stop();
		}
	}

	@Test
	public void automaticChannelCountLogsInAndSelectsReportedCount() throws Exception {
		// a user name of more bytes than characters
		DvrStub dvr = new DvrStub(0, "管理员", "123", 8);
		dvr.start();
		try {
			Settings a = start(3, null);
			Spinner s = a.findViewById(R.id.set_chanCount);
			for (String pass : new String[] { "bad", "123" }) {
				fill(a, "dvr", "管理员", pass, "127.0.0.1", Integer.toString(dvr.port()));
				// setSelection(int) calls the listener itself under Robolectric, then again after
				// layout; the two-argument form calls it once, as a user's pick does.
				s.setSelection(1, false);
				idle();
				// Counting the toasts already shown lets await wait for a new toast instead of
				// matching the previous pass's.
				int shown = ShadowToast.shownToastCount();
				// The toast is awaited only after position 0 is picked. Selecting 1 first makes
				// that pick a change.
				s.setSelection(0, false);
				await(() -> ShadowToast.shownToastCount() > shown);
				// The wrong password toasts failure, and the right one toasts success.
				assertToast(pass.equals("bad") ? R.string.zidongshibai : R.string.zidongchenggong);
			}
			// The device's 8 channels end up as spinner position 3, and Play carries them into
			// slot 0.
			assertEquals(3, s.getSelectedItemPosition());
			idle();
			click(a, R.id.play_dele);
			assertEquals(8, GlobalUtil.m_iTotalCount2[0]);
		} finally {
			dvr.stop();
		}
	}

	@Test
	public void optionsMenuSavesAfterChecksOrGoesBack() {
		Settings a = start(3, null);
		Menu menu = new PopupMenu(a, a.findViewById(R.id.save_dele)).getMenu();
		a.onCreateOptionsMenu(menu);
		// Menu item 0 is Save and item 1 is Quit.
		assertEquals(str(R.string.IDS_Btn_Save), menu.findItem(0).getTitle().toString());
		assertEquals(str(R.string.IDS_Btn_Quit), menu.findItem(1).getTitle().toString());
		fill(a, "menu", "admin", "123", "", "1591");
		shadowOf(a).clickMenuItem(0);
		// Save from the menu runs the same field checks as the button.
		assertToast(R.string.servernull);
		assertFalse(a.isFinishing());
		// Only four values are given, so the port keeps 1591.
		fill(a, "menu", "admin", "123", "10.0.0.9");
		shadowOf(a).clickMenuItem(0);
		assertEquals("10.0.0.9", GlobalUtil.ip_address[0]);
		assertResult(a, 2, "menu");

		Settings b = start(3, null);
		// Quit finishes with result 1 without any field checks.
		shadowOf(b).clickMenuItem(1);
		assertTrue(b.isFinishing());
		assertEquals(1, shadowOf(b).getResultCode());
	}

	@Test
	public void backKeyAnswersPerComefrom() {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		Settings list = start(3, null);
		assertTrue(list.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertTrue(list.isFinishing());
		assertEquals(1, shadowOf(list).getResultCode());

		Settings info = edit();
		fill(info, "unsaved");
		// Back during an edit discards the typed name, so the result still names "old".
		info.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertResult(info, 1, "old");

		Settings other = start(0, null);
		other.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(other.isFinishing());
		// From comefrom 0, Back starts uiActivity instead of returning a result.
		assertEquals(uiActivity.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());
	}
}
