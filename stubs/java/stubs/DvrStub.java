// Stands in for a DVR: the device the app logs in to over TCP (GlobalUtil.port, 1591 by default).
// It speaks the wire format of PROJECT.md with its own byte handling (no com.video.h264 classes):
// login (40/72/41 in, 42 out), device info 70, stream format 200, then one packet a frame
// (99 frame info + 100 I-frame or 102 P-frame, H.264 Annex-B from JCodec, a solid colour per
// channel), and it answers channel requests (64 in, 65 out) and records PTZ commands (51 in).
package stubs;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder.EncodedFrame;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

public class DvrStub {
	public static final int WIDTH = 176;
	public static final int HEIGHT = 144;
	public static final int FPS = 10;
	/** An I-frame every GOP frames, P-frames between. */
	public static final int GOP = 5;
	public static final int BITRATE = 256 * 1024;

	private final int port;
	private final String user;
	private final String password;
	private final int channels;

	/** PTZ commands received, as {channel, cmdCode}, in order. */
	public final BlockingQueue<int[]> ptz = new LinkedBlockingQueue<int[]>();
	/** The channel being sent (set by the last login or channel request). */
	public volatile int channel = -1;
	/** The channel byte of the last login packet with the right user and password. */
	public volatile int loginChannel = -1;
	/** Login packets received, right or wrong. */
	public final AtomicInteger logins = new AtomicInteger();

	private ServerSocket server;
	private volatile boolean running;
	private final List<Socket> sockets = new ArrayList<Socket>();

	public DvrStub(int port, String user, String password, int channels) {
		this.port = port;
		this.user = user;
		this.password = password;
		this.channels = channels;
	}

	public synchronized void start() throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress("127.0.0.1", port));
		running = true;
		Thread t = new Thread("DvrStub-accept") {
			public void run() {
				while (running) {
					final Socket s;
					try {
						s = server.accept();
					} catch (IOException e) {
						break;
					}
					synchronized (sockets) {
						sockets.add(s);
					}
					Thread c = new Thread("DvrStub-conn") {
						public void run() {
							serve(s);
						}
					};
					c.setDaemon(true);
					c.start();
				}
			}
		};
		t.setDaemon(true);
		t.start();
		log("listening on 127.0.0.1:" + server.getLocalPort() + " (user " + user + ", " + channels + " channels)");
	}

	/** The port listened on (useful when constructed with port 0). */
	public int port() {
		return server.getLocalPort();
	}

	public synchronized void stop() {
		running = false;
		try {
			if (server != null) {
				server.close();
			}
		} catch (IOException e) {
		}
		synchronized (sockets) {
			for (Socket s : sockets) {
				close(s);
			}
			sockets.clear();
		}
		log("stopped");
	}

	/** The solid colour (0xRRGGBB) that a channel's picture shows. */
	public static int rgb(int channel) {
		int[] base = { 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0x00FFFF, 0xFF00FF, 0xFFFFFF, 0xFF8000 };
		int[] level = { 100, 50, 75, 30 };
		int c = base[channel & 7];
		int l = level[(channel >> 3) & 3];
		int r = ((c >> 16) & 0xFF) * l / 100;
		int g = ((c >> 8) & 0xFF) * l / 100;
		int b = (c & 0xFF) * l / 100;
		return (r << 16) | (g << 8) | b;
	}

	// One connection: state shared by its frame loop and its request reader.
	private class Conn {
		final Socket socket;
		final OutputStream out;
		volatile int channel;
		boolean forceIFrame = true;
		volatile boolean closed;
		int seq = 1;

		Conn(Socket socket) throws IOException {
			this.socket = socket;
			this.out = socket.getOutputStream();
		}
	}

	private void serve(Socket s) {
		String peer = s.getRemoteSocketAddress().toString();
		log("connection from " + peer);
		try {
			InputStream in = s.getInputStream();
			byte[] body = readPacket(in);
			if (body == null) {
				log(peer + " closed before login");
				return;
			}
			String u = null;
			String p = null;
			int ch = 0;
			for (int i = 0; i + 4 <= body.length;) {
				int type = le16(body, i);
				int len = le16(body, i + 2);
				if (type == 41 && len >= 56) {
					u = cstr(body, i + 4, 32);
					p = cstr(body, i + 4 + 32, 16);
					ch = body[i + 4 + 53] & 0xFF;
				}
				i += 4 + len;
			}
			logins.incrementAndGet();
			Conn conn = new Conn(s);
			if (u == null || !u.equals(user) || !p.equals(password)) {
				log("login " + u + " refused");
				send(conn, tlv(42, new byte[] { 0, 0, 0, 0 }));
				return;
			}
			log("login " + u + " ok, channel " + ch);
			loginChannel = ch;
			conn.channel = ch;
			channel = ch;
			send(conn, tlv(42, new byte[] { 1, 0, 0, 0 }));
			send(conn, tlv(70, deviceInfo()));
			send(conn, tlv(200, streamFormat()));
			startReader(conn, in, peer);
			frames(conn);
		} catch (IOException e) {
			// the peer went away or stop() closed the socket
		} catch (InterruptedException e) {
		} finally {
			close(s);
			synchronized (sockets) {
				sockets.remove(s);
			}
			log("connection " + peer + " closed");
		}
	}

	private void frames(Conn conn) throws IOException, InterruptedException {
		H264Encoder encoder = null;
		Picture picture = null;
		int pictureChannel = -1;
		int index = 0;
		long start = System.currentTimeMillis();
		while (running && !conn.closed) {
			synchronized (conn) {
				if (conn.forceIFrame) {
					conn.forceIFrame = false;
					encoder = null;
				}
				if (encoder == null) {
					encoder = H264Encoder.createH264Encoder();
					encoder.setKeyInterval(GOP);
				}
				if (pictureChannel != conn.channel) {
					pictureChannel = conn.channel;
					picture = picture(rgb(pictureChannel));
				}
				ByteBuffer buf = ByteBuffer.allocate(encoder.estimateBufferSize(picture));
				EncodedFrame f = encoder.encodeFrame(picture, buf);
				ByteBuffer data = f.getData();
				byte[] h264 = new byte[data.remaining()];
				data.get(h264);
				int time = (int) (System.currentTimeMillis() - start);
				byte[] info = new byte[12];
				info[0] = (byte) pictureChannel;
				putLe32(info, 4, index);
				putLe32(info, 8, time);
				send(conn, tlv(99, info), tlv(f.isKeyFrame() ? 100 : 102, h264));
			}
			index++;
			long wait = start + index * 1000L / FPS - System.currentTimeMillis();
			if (wait > 0) {
				Thread.sleep(wait);
			}
		}
	}

	private void startReader(final Conn conn, final InputStream in, final String peer) {
		Thread t = new Thread("DvrStub-read") {
			public void run() {
				try {
					byte[] body;
					while ((body = readPacket(in)) != null) {
						for (int i = 0; i + 4 <= body.length;) {
							int type = le16(body, i);
							int len = le16(body, i + 2);
							int v = i + 4;
							if (type == 64 && v + 2 <= body.length) {
								int dest = body[v + 1] & 0xFF;
								synchronized (conn) {
									conn.channel = dest;
									conn.forceIFrame = true;
									channel = dest;
									send(conn, tlv(65, new byte[] { 1, 0, (byte) dest, 0 }));
								}
								log("channel request " + (body[v] & 0xFF) + " -> " + dest);
							} else if (type == 51 && v + 6 <= body.length) {
								int ch = body[v + 4] & 0xFF;
								int cmd = body[v + 5] & 0xFF;
								ptz.add(new int[] { ch, cmd });
								log("PTZ channel " + ch + " command " + cmd + " (" + ptzName(cmd) + ")");
							} else {
								log("TLV " + type + " ignored");
							}
							i = v + len;
						}
					}
				} catch (IOException e) {
				}
				conn.closed = true;
				close(conn.socket);
			}
		};
		t.setDaemon(true);
		t.start();
	}

	static String ptzName(int cmd) {
		switch (cmd) {
		case 0: return "stop";
		case 5: return "zoom_sub";
		case 6: return "zoom_add";
		case 7: return "focus_sub";
		case 8: return "focus_add";
		case 9: return "up";
		case 10: return "down";
		case 11: return "left";
		case 12: return "right";
		case 13: return "add";
		case 14: return "sub";
		default: return "?";
		}
	}

	private byte[] deviceInfo() {
		byte[] v = new byte[72];
		putStr(v, 0, 16, "STUB");
		putStr(v, 16, 16, "DVRSTUB0001");
		putStr(v, 32, 16, "DvrStub");
		putStr(v, 48, 16, "1.0");
		v[64] = (byte) 2012;
		v[65] = (byte) (2012 >> 8);
		v[66] = 1;
		v[67] = 1;
		v[68] = (byte) channels;
		return v;
	}

	private static byte[] streamFormat() {
		byte[] v = new byte[40];
		// video part: videoChannel, audioChannel, dataType, reserve, codecId, videobitrate,
		// width, height, framerate, colorDepth, reserve; the audio part stays zero
		putLe32(v, 8, BITRATE);
		v[12] = (byte) WIDTH;
		v[13] = (byte) (WIDTH >> 8);
		v[14] = (byte) HEIGHT;
		v[15] = (byte) (HEIGHT >> 8);
		v[16] = FPS;
		v[17] = 24;
		return v;
	}

	private static Picture picture(int rgb) {
		int r = (rgb >> 16) & 0xFF;
		int g = (rgb >> 8) & 0xFF;
		int b = rgb & 0xFF;
		// full-range (JPEG) YUV; JCodec keeps samples as value - 128
		int y = clip((int) Math.round(0.299 * r + 0.587 * g + 0.114 * b));
		int u = clip((int) Math.round(-0.168736 * r - 0.331264 * g + 0.5 * b + 128));
		int w = clip((int) Math.round(0.5 * r - 0.418688 * g - 0.081312 * b + 128));
		Picture pic = Picture.create(WIDTH, HEIGHT, ColorSpace.YUV420J);
		java.util.Arrays.fill(pic.getPlaneData(0), (byte) (y - 128));
		java.util.Arrays.fill(pic.getPlaneData(1), (byte) (u - 128));
		java.util.Arrays.fill(pic.getPlaneData(2), (byte) (w - 128));
		return pic;
	}

	private static int clip(int v) {
		return v < 0 ? 0 : v > 255 ? 255 : v;
	}

	// Wire format: packet_length (4 bytes big-endian, 4 + TLV bytes), packet_seq (4 bytes LE),
	// then TLVs: type LE16, length LE16, value.
	private static byte[] readPacket(InputStream in) throws IOException {
		DataInputStream dis = new DataInputStream(in);
		byte[] head = new byte[8];
		try {
			dis.readFully(head);
		} catch (EOFException e) {
			return null;
		}
		int length = ((head[0] & 0xFF) << 24) | ((head[1] & 0xFF) << 16) | ((head[2] & 0xFF) << 8) | (head[3] & 0xFF);
		if (length < 4 || length > (1 << 20)) {
			throw new IOException("bad packet_length " + length);
		}
		byte[] body = new byte[length - 4];
		try {
			dis.readFully(body);
		} catch (EOFException e) {
			return null;
		}
		return body;
	}

	private void send(Conn conn, byte[]... tlvs) throws IOException {
		int n = 0;
		for (byte[] t : tlvs) {
			n += t.length;
		}
		byte[] p = new byte[8 + n];
		int length = 4 + n;
		p[0] = (byte) (length >> 24);
		p[1] = (byte) (length >> 16);
		p[2] = (byte) (length >> 8);
		p[3] = (byte) length;
		int off = 8;
		for (byte[] t : tlvs) {
			System.arraycopy(t, 0, p, off, t.length);
			off += t.length;
		}
		synchronized (conn.out) {
			putLe32(p, 4, conn.seq++);
			conn.out.write(p);
			conn.out.flush();
		}
	}

	private static byte[] tlv(int type, byte[] value) {
		if (value.length > 0xFFFF) {
			throw new IllegalArgumentException("TLV value too long: " + value.length);
		}
		byte[] t = new byte[4 + value.length];
		t[0] = (byte) type;
		t[1] = (byte) (type >> 8);
		t[2] = (byte) value.length;
		t[3] = (byte) (value.length >> 8);
		System.arraycopy(value, 0, t, 4, value.length);
		return t;
	}

	private static int le16(byte[] b, int off) {
		return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8);
	}

	private static void putLe32(byte[] b, int off, int v) {
		b[off] = (byte) v;
		b[off + 1] = (byte) (v >> 8);
		b[off + 2] = (byte) (v >> 16);
		b[off + 3] = (byte) (v >> 24);
	}

	private static void putStr(byte[] b, int off, int max, String s) {
		byte[] a = s.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(a, 0, b, off, Math.min(a.length, max - 1));
	}

	private static String cstr(byte[] b, int off, int max) {
		int n = 0;
		while (n < max && off + n < b.length && b[off + n] != 0) {
			n++;
		}
		return new String(b, off, n, StandardCharsets.UTF_8);
	}

	private static void close(Socket s) {
		try {
			s.close();
		} catch (IOException e) {
		}
	}

	private static void log(String text) {
		System.out.println("DvrStub: " + text);
	}

	/** Usage: DvrStub port user password channels */
	public static void main(String[] args) throws Exception {
		if (args.length < 4) {
			System.out.println("usage: DvrStub port user password channels");
			return;
		}
		DvrStub dvr = new DvrStub(Integer.parseInt(args[0]), args[1], args[2], Integer.parseInt(args[3]));
		dvr.start();
		Thread.currentThread().join();
	}
}
