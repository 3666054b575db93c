/*
 * Runs uiActivity against local DvrStub servers and checks the slot connections that follow from
 * results delivered back to it. Every test resets the static GlobalUtil slot arrays and builds the
 * activity. It also records each status-line text through a TextWatcher, so a message can be
 * asserted even after later text replaces it. The four p2pUiEngine singletons outlive any test, so
 * tearDown stops each one's socket with rerun off, then closes stubs and raw sockets and waits for
 * threads to settle. Network outcomes are polled for through Host.until with a 10 s limit.
 */
package org.alvanor.xinsjia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.TextView;

import com.video.h264.GlobalUtil;
import com.video.h264.SqlHelper;
import com.video.h264.VideoView;
import com.video.h264.p2pUiEngine;
import com.video.h264.p2pUiEngine2;
import com.video.h264.p2pUiEngine3;
import com.video.h264.p2pUiEngine4;

import java.io.Closeable;
import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.DvrStub;

/**
 * Connecting slot 1 from the main screen against the DVR stand-in: the list's and Settings' results,
 * login, device info, the licence check and the connect button; and slots 2-4's engines (jobs 3-8, 29).
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
	/**
	 * Everything in these lists is closed in tearDown, which also runs when a test fails.
	 */
	private final List<DvrStub> stubs = new ArrayList<DvrStub>();
	private final List<Closeable> sockets = new ArrayList<Closeable>();
	/** Every text the status line showed, in order. */
	private final List<String> status = new ArrayList<String>();
	private ActivityController<uiActivity> c;
	private uiActivity ui;

	@Before
	public void setUp() {
		// These arrays are static and shared between tests, so they are replaced before the
		// activity reads them.
		GlobalUtil.ip_address = new String[4];
		GlobalUtil.port = new int[] { 1591, 1591, 1591, 1591 };
		GlobalUtil.UserName = new String[4];
		GlobalUtil.PassWorld = new String[4];
		GlobalUtil.m_iTotalCount2 = new int[4];
		GlobalUtil.currentm = new String[] { "", "", "", "" };
		GlobalUtil.can = new boolean[] { true, false, false, false };
		Host.setUp();
		c = Robolectric.buildActivity(uiActivity.class).setup();
		ui = c.get();
		((TextView) ui.findViewById(R.id.help_msg)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int a, int b, int n) {
			}

			public void onTextChanged(CharSequence s, int a, int b, int n) {
			}

			public void afterTextChanged(Editable s) {
				// afterTextChanged fires once per change, so the list keeps every status text in
				// the order shown.
				status.add(s.toString());
			}
		});
	}

	@After
	public void tearDown() throws Exception {
		c.pause();
		// The engines are singletons shared by every test, so each is told not to run again and
		// has its socket stopped.
		p2pUiEngine.getSingleUiEngine().setRunAgain(false);
		p2pUiEngine.getSingleUiEngine().stopSocket();
		p2pUiEngine2.getSingleUiEngine().setRunAgain(false);
		p2pUiEngine2.getSingleUiEngine().stopSocket();
		p2pUiEngine3.getSingleUiEngine().setRunAgain(false);
		p2pUiEngine3.getSingleUiEngine().stopSocket();
		p2pUiEngine4.getSingleUiEngine().setRunAgain(false);
		p2pUiEngine4.getSingleUiEngine().stopSocket();
		for (DvrStub s : stubs) {
			s.stop();
		}
		for (Closeable s : sockets) {
			s.close();
		}
		// Gives engine threads time to act on the stop before the next test begins.
		pass(300);
	}

	private DvrStub stub(String user, String password) throws Exception {
		// Port 0 lets the stub take a free port, which port() reads back.
		DvrStub s = new DvrStub(0, user, password, 8);
		s.start();
		stubs.add(s);
		return s;
	}

	private static boolean until(BooleanSupplier done) throws Exception {
		// Unlike SettingsTest's await, this returns the outcome and leaves the assertion to the
		// caller.
		return Host.until(done, 10000);
	}

	private static void pass(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		// Waits out ms by polling the clock through Host.until instead of sleeping.
		until(() -> System.currentTimeMillis() > end);
	}

	private static boolean running() {
		// Only slot 1's engine is checked.
		return p2pUiEngine.getSingleUiEngine().getSocketRunning();
	}

	/** The settings button opens the list; the list (or Settings behind it) comes back with code. */
	private void result(int code, Intent data) {
		ui.findViewById(R.id.btn_linear_setting2).performClick();
		Intent list = shadowOf(ui).getNextStartedActivityForResult().intent;
		// The result is delivered while the activity is paused, and the activity is then resumed,
		// the order Android uses when returning from another activity.
		c.pause();
		shadowOf(ui).receiveResult(list, code, data);
		c.resume();
	}

	private static Intent pick(String current, int channel) {
		return new Intent().putExtra("current", current).putExtra("channel", channel);
	}

	private String text(int id) {
		return ((TextView) ui.findViewById(id)).getText().toString();
	}

	private int background(int id) {
		// The resource the background came from tells bkchannel_selected from bkchannel_normal.
		return shadowOf(((Button) ui.findViewById(id)).getBackground()).getCreatedFromResId();
	}

	// job 3
	@Test
	public void pickedRecordLoadsSlotOneAndConnects() throws Exception {
		DvrStub dvr = stub("admin", "123");
		new SqlHelper().insert("home", "admin", "123", "127.0.0.1", dvr.port(), 0, 8);
		// Result 1 carries a record name and channel 2. Slot 0 is loaded from the row, and the
		// stub sees a login for that channel.
		result(1, pick("home", 2));
		assertEquals("127.0.0.1", GlobalUtil.ip_address[0]);
		assertEquals(dvr.port(), GlobalUtil.port[0]);
		assertEquals("admin", GlobalUtil.UserName[0]);
		assertEquals("123", GlobalUtil.PassWorld[0]);
		assertEquals(2, GlobalUtil.m_iCurChannelIndex);
		assertEquals("home", GlobalUtil.currentm[0]);
		assertTrue(until(() -> dvr.loginChannel == 2));
	}

	// jobs 4 and 6
	@Test
	public void settingsResultFillsAllSlotsAndStoresChannelCount() throws Exception {
		DvrStub dvr = stub("admin", "123");
		new SqlHelper().insert("home", "admin", "123", "127.0.0.1", dvr.port(), 0, 0);
		// Settings' Play has filled slot 1 (its RestoreValue); the count is automatic.
		GlobalUtil.UserName[0] = "admin";
		GlobalUtil.PassWorld[0] = "123";
		GlobalUtil.ip_address[0] = "127.0.0.1";
		GlobalUtil.port[0] = dvr.port();
		// Starts at 6 so the assertion below shows that the result resets it.
		GlobalUtil.m_iCurChannelIndex = 6;
		result(2, new Intent().putExtra("current", "home"));
		int[] channels = { GlobalUtil.m_iCurChannelIndex, GlobalUtil.m_iCurChannelIndex2,
				GlobalUtil.m_iCurChannelIndex3, GlobalUtil.m_iCurChannelIndex4 };
		for (int i = 0; i < 4; i++) {
			assertEquals("127.0.0.1", GlobalUtil.ip_address[i]);
			assertEquals(dvr.port(), GlobalUtil.port[i]);
			assertEquals("admin", GlobalUtil.UserName[i]);
			assertEquals("123", GlobalUtil.PassWorld[i]);
			assertEquals("home", GlobalUtil.currentm[i]);
			// Slot i gets channel i, so the four slots show channels 0-3 of one device.
			assertEquals(i, channels[i]);
		}
		assertTrue(until(() -> dvr.loginChannel == 0));
		// The device reports 8 channels: the record, which had none, keeps them.
		assertTrue(until(() -> storedCount("home") == 8));
	}

	private static int storedCount(String name) {
		Cursor cursor = new SqlHelper().getCursor("recordname=?", new String[] { name });
		// The result of moveToFirst is ignored, so the row must exist for getInt to succeed.
		cursor.moveToFirst();
		int n = cursor.getInt(6);
		cursor.close();
		return n;
	}

	// job 5
	@Test
	public void wrongPasswordFailsOnceRightOneSucceeds() throws Exception {
		DvrStub dvr = stub("admin", "123");
		SqlHelper sql = new SqlHelper();
		sql.insert("bad", "admin", "456", "127.0.0.1", dvr.port(), 0, 8);
		sql.insert("home", "admin", "123", "127.0.0.1", dvr.port(), 0, 8);
		String fail = ui.getString(R.string.IDS_LoginSerFail), ok = ui.getString(R.string.IDS_LoginSerSuccess);
		// The password 456 in the "bad" row differs from the stub's 123.
		result(1, pick("bad", 0));
		assertTrue(until(() -> status.contains(fail)));
		// The extra 1.5 s shows that the failed login is not retried: one login, no running
		// socket, no success text, and the failure still on the status line.
		pass(1500);
		assertEquals(1, dvr.logins.get());
		assertFalse(running());
		assertFalse(status.contains(ok));
		assertEquals(fail, text(R.id.help_msg));

		// After the failure the right record still connects.
		result(1, pick("home", 0));
		assertTrue(until(() -> status.contains(ok)));
	}

	// job 6
	@Test
	public void channelCountSetsLabelsAndHighlight() throws Exception {
		DvrStub dvr = stub("admin", "123");
		new SqlHelper().insert("home", "admin", "123", "127.0.0.1", dvr.port(), 0, 0);
		result(1, pick("home", 5));
		// Index 5 lies within the 8 reported channels: the buttons show its group, 5-8.
		assertTrue(until(() -> GlobalUtil.m_iTotalCount2[0] == 8 && "5".equals(text(R.id.btn_number_1))));
		assertEquals("6", text(R.id.btn_number_2));
		assertEquals("7", text(R.id.btn_number_3));
		assertEquals("8", text(R.id.btn_number_4));
		// The licence check stopped the socket, so nothing is highlighted.
		dvr.stop();
		assertTrue(until(() -> !running()));
		pass(700);
		// Index 5 falls second in the group 5-8, on btn_number_2. With the socket stopped it stays
		// normal.
		assertEquals(R.drawable.bkchannel_normal, background(R.id.btn_number_2));

		// Behind the check: device info reaching a running stream highlights the current channel.
		p2pUiEngine.getSingleUiEngine().socketRunning();
		// Marks the socket running and calls the engine's handler directly, with no socket
		// traffic.
		p2pUiEngine.getSingleUiEngine().onGetHandlerMessage(9);
		assertTrue(until(() -> background(R.id.btn_number_2) == R.drawable.bkchannel_selected));
		assertEquals(R.drawable.bkchannel_normal, background(R.id.btn_number_1));
		assertEquals(R.drawable.bkchannel_normal, background(R.id.btn_number_3));
		assertEquals(R.drawable.bkchannel_normal, background(R.id.btn_number_4));
	}

	// job 7
	@Test
	public void licenceCheckRefusesAndSocketStops() throws Exception {
		DvrStub dvr = stub("admin", "123");
		new SqlHelper().insert("home", "admin", "123", "127.0.0.1", dvr.port(), 0, 8);
		String refused = ui.getString(R.string.IDS_CHECK_FAIL);
		result(1, pick("home", 0));
		// Both must hold: the refusal text was shown and slot 1 is no longer running.
		assertTrue(until(() -> status.contains(refused) && !running()));
		// The login count at refusal is kept to show that no reconnect is tried in the next 1.5 s.
		int logins = dvr.logins.get();
		pass(1500);
		assertFalse(running());
		assertEquals(logins, dvr.logins.get());
		assertEquals(refused, text(R.id.help_msg));
	}

	// job 8
	@Test
	public void connectButtonDisconnectsAndReconnects() throws Exception {
		// A DVR that accepts and stays silent keeps the slot running.
		ServerSocket dvr = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
		// accept gives up after 5 s instead of hanging if the engine never connects.
		dvr.setSoTimeout(5000);
		sockets.add(dvr);
		new SqlHelper().insert("home", "admin", "123", "127.0.0.1", dvr.getLocalPort(), 0, 8);
		result(1, pick("home", 0));
		// This server never answers, so the login neither succeeds nor fails and the slot keeps
		// running.
		Socket first = dvr.accept();
		sockets.add(first);
		assertTrue(until(() -> running()));

		ui.findViewById(R.id.ConnectButton).performClick();
		assertTrue(until(() -> status.contains(ui.getString(R.string.IDS_CLOSE_CONNECT))));
		assertFalse(running());
		// Closing the server side after the disconnect does not bring the slot back.
		first.close();
		pass(500);
		assertFalse(running());

		ui.findViewById(R.id.ConnectButton).performClick();
		// The second click reconnects and sends a fresh login.
		Socket second = dvr.accept();
		sockets.add(second);
		byte[] head = new byte[10];
		// The 10 bytes cover the 8-byte packet header and the first TLV's type, whose low byte
		// sits at index 8.
		new DataInputStream(second.getInputStream()).readFully(head);
		assertEquals(40, head[8]); // the login packet begins with the version TLV
		assertTrue(running());
	}

	// job 29
	@Test
	public void otherEnginesConnectTheirOwnSlots() throws Exception {
		DvrStub[] dvr = new DvrStub[4];
		for (int i = 1; i < 4; i++) {
			// Slots 2-4 each get their own stub and credentials, so a login succeeds only with
			// that slot's settings. dvr[0] stays empty so indices match slots.
			dvr[i] = stub("user" + i, "pass" + i);
			GlobalUtil.ip_address[i] = "127.0.0.1";
			GlobalUtil.port[i] = dvr[i].port();
			GlobalUtil.UserName[i] = "user" + i;
			GlobalUtil.PassWorld[i] = "pass" + i;
		}
		GlobalUtil.m_iCurChannelIndex2 = 5;
		GlobalUtil.m_iCurChannelIndex3 = 6;
		GlobalUtil.m_iCurChannelIndex4 = 7;
		// Each engine is given a surface and context before start.
		p2pUiEngine2.getSingleUiEngine().setSurface(new VideoView(ui));
		p2pUiEngine2.getSingleUiEngine().setContext(ui);
		p2pUiEngine2.getSingleUiEngine().start();
		p2pUiEngine3.getSingleUiEngine().setSurface(new VideoView(ui));
		p2pUiEngine3.getSingleUiEngine().setContext(ui);
		p2pUiEngine3.getSingleUiEngine().start();
		p2pUiEngine4.getSingleUiEngine().setSurface(new VideoView(ui));
		p2pUiEngine4.getSingleUiEngine().setContext(ui);
		p2pUiEngine4.getSingleUiEngine().start();
		// Channels 5, 6 and 7 reaching stubs 1-3 show that each engine reads its own
		// m_iCurChannelIndex field.
		assertTrue(until(() -> dvr[1].loginChannel == 5 && dvr[2].loginChannel == 6 && dvr[3].loginChannel == 7));
	}
}
