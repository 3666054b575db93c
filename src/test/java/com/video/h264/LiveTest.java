package com.video.h264;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.File;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.alvanor.xinsjia.Host;
import org.alvanor.xinsjia.R;
import org.alvanor.xinsjia.uiActivity;
import org.jcodec.codecs.h264.H264Encoder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.DvrStub;

/**
 * Slot 1 on the main screen behind the licence check (jobs 9-15): the test logs in to the stub over
 * its own socket and hands the stream every packet but device info.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveTest {
	private final p2pUiEngine engine = p2pUiEngine.getSingleUiEngine();
	private DvrStub dvr;
	private ActivityController<uiActivity> ctl;
	private uiActivity act;
	private Socket sock;
	private DataInputStream in;
	private getDvsRawStream stream;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		GlobalUtil.saveVideo = GlobalUtil.VideoEnd = GlobalUtil.saveImg = GlobalUtil.mFullMode = false;
		GlobalUtil.cap = true;
		GlobalUtil.m_iWidth[0] = GlobalUtil.m_iHeight[0] = 0;
		engine.stopSocket();
		dvr = new DvrStub(0, "admin", "123", 8);
		dvr.start();
		GlobalUtil.ip_address[0] = "127.0.0.1";
		GlobalUtil.port[0] = dvr.port();
		GlobalUtil.UserName[0] = "admin";
		GlobalUtil.PassWorld[0] = "123";
		GlobalUtil.currentm[0] = "dvr";
		GlobalUtil.m_iTotalCount2[0] = 8;
		GlobalUtil.can[0] = true;
		ctl = Robolectric.buildActivity(uiActivity.class).setup();
		act = ctl.get();
	}

	@After
	public void tearDown() throws Exception {
		engine.stopSocket();
		ctl.pause();
		if (sock != null) {
			sock.close();
		}
		dvr.stop();
		// a stream the app started itself (onResume) retries a few times and then ends
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end && Thread.getAllStackTraces().values().stream().anyMatch(s -> Arrays
				.stream(s).anyMatch(f -> (f.getClassName() + f.getMethodName()).equals("com.video.h264.getDvsRawStreamrun")))) {
			Thread.sleep(20);
		}
	}

	// Slot 1's stream logged in over the test's socket, running until the first picture.
	private void live() throws Exception {
		sock = new Socket("127.0.0.1", dvr.port());
		in = new DataInputStream(sock.getInputStream());
		stream = new getDvsRawStream(engine);
		ReflectionHelpers.setField(engine, "dvsControl", stream);
		ReflectionHelpers.setField(stream, "Decode", new H264decode());
		ReflectionHelpers.setField(stream, "m_Output", sock.getOutputStream());
		engine.socketRunning();
		ReflectionHelpers.callInstanceMethod(stream, "SendUserPass");
		pump(() -> engine.Bitmap() != null);
	}

	// Hands the stream what has come, except device info (70), until done (10 s at most).
	private void pump(BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			while (in != null && in.available() >= 8) {
				byte[] head = new byte[8];
				in.readFully(head);
				byte[] p = Arrays.copyOf(head, ByteBuffer.wrap(head).getInt() + 4);
				in.readFully(p, 8, p.length - 8);
				if ((p[8] & 0xFF | (p[9] & 0xFF) << 8) != 70) {
					feed(p);
				}
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void feed(byte[] p) {
		ReflectionHelpers.callInstanceMethod(stream, "OnReceiveDataPackage", ClassParameter.from(byte[].class, p),
				ClassParameter.from(int.class, p.length));
	}

	// An I-frame light above and dark below, with a frame time after the stub's.
	private void feedTwoTone() throws Exception {
		org.jcodec.common.model.Picture pic = org.jcodec.common.model.Picture.create(176, 144,
				org.jcodec.common.model.ColorSpace.YUV420J);
		byte[] y = pic.getPlaneData(0);
		Arrays.fill(y, 0, y.length / 2, (byte) 100);
		Arrays.fill(y, y.length / 2, y.length, (byte) -100);
		ByteBuffer f = H264Encoder.createH264Encoder().encodeFrame(pic, ByteBuffer.allocate(65536)).getData();
		byte[] h264 = new byte[f.remaining()];
		f.get(h264);
		byte[] info = new byte[12];
		info[11] = 0x40;
		byte[] a = tlv(99, info), b = tlv(100, h264);
		ByteBuffer p = ByteBuffer.allocate(8 + a.length + b.length).putInt(4 + a.length + b.length).putInt(0);
		feed(p.put(a).put(b).array());
	}

	private static byte[] tlv(int type, byte[] v) {
		return ByteBuffer.allocate(4 + v.length).put((byte) type).put((byte) 0).put((byte) v.length)
				.put((byte) (v.length >> 8)).put(v).array();
	}

	private static void assertLightAboveDark(Bitmap b) {
		int x = b.getWidth() / 2, h = b.getHeight();
		assertTrue((b.getPixel(x, h / 4) & 0xFF) > 200 && (b.getPixel(x, h * 3 / 4) & 0xFF) < 60);
	}

	private static boolean near(int rgb, int pixel) {
		for (int shift = 0; shift < 24; shift += 8) {
			if (Math.abs((rgb >> shift & 0xFF) - (pixel >> shift & 0xFF)) > 48) {
				return false;
			}
		}
		return true;
	}

	private Bitmap tile() {
		View v = act.findViewById(R.id.p2p_suf1);
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	private String status() {
		return ((TextView) act.findViewById(R.id.help_msg)).getText().toString();
	}

	private String labels() {
		String s = "";
		for (int id : new int[] { R.id.btn_number_1, R.id.btn_number_2, R.id.btn_number_3, R.id.btn_number_4 }) {
			s += ((TextView) act.findViewById(id)).getText();
		}
		return s;
	}

	private static MotionEvent ev(int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			(pp[i] = new MotionEvent.PointerProperties()).id = i;
			(pc[i] = new MotionEvent.PointerCoords()).x = xy[2 * i];
			pc[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, 0, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private void touch(int id, int action) {
		act.findViewById(id).dispatchTouchEvent(ev(action, 5, 5));
	}

	private void press(int id) {
		touch(id, MotionEvent.ACTION_DOWN);
		touch(id, MotionEvent.ACTION_UP);
	}

	private void expectPtz(int... cmds) throws InterruptedException {
		for (int c : cmds) {
			int[] got = dvr.ptz.poll(5, TimeUnit.SECONDS);
			assertNotNull("no PTZ " + c, got);
			assertArrayEquals(new int[] { 0, c }, got);
		}
	}

	// job 9
	@Test
	public void framesFillTileOneRightWayUpAndStatusLineTellsStream() throws Exception {
		live();
		assertEquals(176, engine.Bitmap().getWidth());
		assertEquals(144, engine.Bitmap().getHeight());
		pump(() -> status().equals("dvr/CH1/FPS:10 W:176 H:144 B:256"));
		Bitmap shot = tile();
		assertTrue(near(DvrStub.rgb(0), shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2)));
		feedTwoTone();
		assertLightAboveDark(tile());
	}

	// job 10
	@Test
	public void channelButtonAsksForChannelAndNextMovesGroups() throws Exception {
		live();
		pump(() -> !(Boolean) ReflectionHelpers.getField(act, "tongdao"));
		act.findViewById(R.id.btn_number_2).performClick();
		assertEquals(1, GlobalUtil.m_iCurChannelIndex);
		pump(() -> dvr.channel == 1 && near(DvrStub.rgb(1), tile().getPixel(10, 10)));
		pump(() -> !(Boolean) ReflectionHelpers.getField(act, "tongdao"));

		View next = act.findViewById(R.id.nextButton);
		next.performClick();
		idle();
		assertEquals("5678", labels());
		act.findViewById(R.id.btn_number_1).performClick();
		assertEquals(4, GlobalUtil.m_iCurChannelIndex);
		pump(() -> near(DvrStub.rgb(4), tile().getPixel(10, 10)) && !(Boolean) ReflectionHelpers.getField(act, "tongdao"));
		next.performClick();
		idle();
		assertEquals("1234", labels());
	}

	// job 11
	@Test
	public void padKeysSwipeAndPinchSendPtz() throws Exception {
		live();
		int[][] pad = { { R.id.btn_control_up, 9 }, { R.id.btn_control_down, 10 }, { R.id.btn_control_left, 11 },
				{ R.id.btn_control_right, 12 }, { R.id.btn_control_zoomadd, 6 }, { R.id.btn_control_zoom, 5 },
				{ R.id.btn_control_focusadd, 8 }, { R.id.btn_control_focus, 7 }, { R.id.btn_control_jujiaoadd, 14 },
				{ R.id.btn_control_jujiao, 13 } };
		for (int[] b : pad) {
			touch(b[0], MotionEvent.ACTION_DOWN);
			expectPtz(b[1]);
			touch(b[0], MotionEvent.ACTION_UP);
			expectPtz(0);
		}
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		expectPtz(11);
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
		expectPtz(0);

		View video = act.findViewById(R.id.p2p_suf1);
		video.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 100, 100));
		video.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, 105, 103));
		video.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, 130, 105));
		expectPtz(12, 0);
		video.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, 130, 140));
		expectPtz(10, 0);
		video.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 130, 140));
		video.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 100, 100));
		video.dispatchTouchEvent(ev(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 100, 200, 100));
		video.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, 110, 100, 190, 100));
		expectPtz(5, 0);
		video.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, 110, 100, 190, 100));
		video.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, 120, 100, 180, 100));
		expectPtz(5, 0);
		video.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, 90, 100, 210, 100));
		expectPtz(6, 0);
		video.dispatchTouchEvent(ev(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 90, 100, 210, 100));
		video.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 90, 100));
		assertTrue(dvr.ptz.isEmpty());
	}

	// jobs 11 and 29: slots 2-4 behind the check; a PTZ packet numbered past 127 reaches the DVR whole.
	@Test
	public void otherSlotsSendPtzPastSequence127() throws Exception {
		p2pEventListener[] engines = { p2pUiEngine2.getSingleUiEngine(), p2pUiEngine3.getSingleUiEngine(),
				p2pUiEngine4.getSingleUiEngine() };
		Object[] streams = { new getDvsRawStream2(engines[0]), new getDvsRawStream3(engines[1]), new getDvsRawStream4(engines[2]) };
		for (int i = 0; i < 3; i++) {
			GlobalUtil.UserName[i + 1] = "admin";
			GlobalUtil.PassWorld[i + 1] = "123";
			try (Socket s = new Socket("127.0.0.1", dvr.port())) {
				ReflectionHelpers.setField(engines[i], "dvsControl", streams[i]);
				ReflectionHelpers.setField(streams[i], "m_Output", s.getOutputStream());
				ReflectionHelpers.callInstanceMethod(streams[i], "SendUserPass");
				ReflectionHelpers.setField(streams[i], "m_sequence", 200);
				ReflectionHelpers.callInstanceMethod(engines[i], "socketRunning");
				ReflectionHelpers.callInstanceMethod(engines[i], "onEventAction", ClassParameter.from(String.class, "up"));
				int[] got = dvr.ptz.poll(5, TimeUnit.SECONDS);
				ReflectionHelpers.callInstanceMethod(engines[i], "stopSocket");
				assertNotNull("slot " + (i + 2), got);
				assertEquals(9, got[1]);
			}
		}
	}

	// job 12
	@Test
	public void snapshotSavesNextFrameRightWayUp() throws Exception {
		live();
		touch(R.id.btn_linear_capture2, MotionEvent.ACTION_DOWN);
		idle();
		assertEquals(act.getString(R.string.IDS_Saveimg), status());
		feedTwoTone();
		pump(() -> status().equals(act.getString(R.string.IDS_FILE)));
		touch(R.id.btn_linear_capture2, MotionEvent.ACTION_UP);
		assertTrue(GlobalUtil.cap);
		File[] saved = new File("/sdcard/ImageSave/dvr").listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName(), saved[0].getName().matches("CH1-\\d{4}(-\\d{1,2}){5}\\.jpg"));
		byte[] b = Files.readAllBytes(saved[0].toPath());
		Bitmap jpg = BitmapFactory.decodeByteArray(b, 0, b.length);
		assertEquals(176, jpg.getWidth());
		assertEquals(144, jpg.getHeight());
		assertLightAboveDark(jpg);
	}

	// job 13
	@Test
	public void recordingWritesFramesAndInfo() throws Exception {
		live();
		View mark = act.findViewById(R.id.Luxiangyi);
		File folder = new File("/sdcard/VideoSave");
		folder.createNewFile();
		press(R.id.luxiang);
		assertEquals(View.INVISIBLE, mark.getVisibility());
		assertFalse(GlobalUtil.saveVideo);
		assertEquals(act.getString(R.string.luxiangfail), status());
		folder.delete();
		press(R.id.luxiang);
		assertEquals(View.VISIBLE, mark.getVisibility());
		String rec = act.getString(R.string.luxiang);
		pump(() -> GlobalUtil.i >= 3 && status().equals("dvr/CH1/FPS:10 W:176 H:144 B:256/" + rec));
		press(R.id.luxiang);
		assertEquals(View.INVISIBLE, mark.getVisibility());
		assertEquals(act.getString(R.string.luxiangend), status());
		pump(() -> !GlobalUtil.VideoEnd);

		File[] lrt = new File("/sdcard/VideoSave/dvr").listFiles();
		assertEquals(1, lrt.length);
		assertTrue(lrt[0].getName(), lrt[0].getName().matches("CH1-\\d{4}(-\\d{1,2}){5}\\.lrt"));
		File info = new File("/sdcard/VideoInfo/" + lrt[0].getName() + "In");
		String[] f = new String(Files.readAllBytes(info.toPath())).split("\\|");
		assertEquals(Arrays.asList("10", "176", "144"), Arrays.asList(f).subList(0, 3));
		int frames = Integer.parseInt(f[3]);
		assertTrue(frames >= 3);
		assertTrue(Integer.parseInt(f[4]) > 0);
		int bmp = 66 + 176 * 2 * 144;
		assertEquals(bmp, Integer.parseInt(f[5]));
		assertEquals((long) frames * bmp, lrt[0].length());
	}

	// job 14
	@Test
	public void fullButtonAndTapToggleControls() throws Exception {
		int[] ids = { R.id.control_linear1, R.id.bottom, R.id.help_msg, R.id.ip_text };
		live();
		engine.setBitmap(null);
		press(R.id.btn_linear_full2);
		assertEquals(View.VISIBLE, act.findViewById(R.id.bottom).getVisibility());
		pump(() -> engine.Bitmap() != null);
		View video = act.findViewById(R.id.p2p_suf1);
		for (int round = 0; round < 4; round++) {
			if (round < 2) {
				press(R.id.btn_linear_full2);
			} else {
				video.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 100, 100));
				video.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 102, 101));
			}
			int shown = round % 2 == 0 ? View.GONE : View.VISIBLE;
			for (int id : ids) {
				assertEquals(shown, act.findViewById(id).getVisibility());
			}
			assertEquals(round % 2 == 0, GlobalUtil.mFullMode);
		}
	}

	// job 15
	@Test
	public void backAsksThenEndsAtOnceOrAfterClosingRecording() throws Exception {
		int pid = Process.myPid();
		act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(act.getString(R.string.IDS_Out), shadowOf(d).getTitle().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(ShadowProcess.wasKilled(pid));

		ShadowProcess.clearKilledProcesses();
		live();
		press(R.id.luxiang);
		act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
				.performClick();
		idle();
		assertTrue(GlobalUtil.VideoEnd);
		assertFalse(GlobalUtil.saveVideo);
		assertFalse(ShadowProcess.wasKilled(pid));
		pump(() -> ShadowProcess.wasKilled(pid));
	}

	@Test
	public void listResultNineEnds() {
		act.findViewById(R.id.btn_linear_setting2).performClick();
		shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivity(), 9, null);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void pausedRunningSlotReconnectsOnResume() throws Exception {
		ctl.pause().resume();
		Thread.sleep(300);
		assertEquals(-1, dvr.loginChannel);
		engine.socketRunning();
		ctl.pause();
		engine.stopSocket();
		ctl.resume();
		pump(() -> dvr.loginChannel == 0);
	}
}
