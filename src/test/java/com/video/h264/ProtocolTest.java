/*
 * Checks the DVR wire format and the video path without a network. Packet and TLV headers are
 * serialized and read back, and a login packet is captured from getDvsRawStream2 through
 * reflection and checked field by field. RC4 and Base64 are round-tripped, and H264decode is fed
 * frames that jcodec encodes in-process. encode paints each frame as four flat quadrants, so
 * decoded RGB565 output can be checked at one point per quadrant with a per-channel tolerance. The
 * decoding tests depend on call order: a P-frame decodes only on a decoder that has already seen
 * the I-frame the same encoder produced before it.
 */
package com.video.h264;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.jcodec.codecs.h264.H264Encoder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
	/**
	 * Both sides are multiples of 16, and the quadrant split at x 80, y 64 falls on 16-pixel
	 * macroblock edges (40 and 32 in the half-size chroma planes, on 8-sample edges), so no block
	 * mixes two colours.
	 */
	private static final int W = 176, H = 144;
	// video-range YUV and RGB565 of red, green, blue, white
	private static final int[][] YUV = { { 81, 90, 240 }, { 145, 54, 34 }, { 41, 240, 110 }, { 235, 128, 128 } };
	/**
	 * Entry k is the colour painted from YUV[k]. Expanding the 5/6/5-bit fields by shifts of 3, 2
	 * and 3 gives, for 0xF800, the colour (248, 0, 0).
	 */
	private static final int[] RGB565 = { 0xF800, 0x07E0, 0x001F, 0xFFFF };

	@Test
	public void headerAndTlvRoundTrip() throws Exception {
		OwspPacketHeader head = new OwspPacketHeader();
		head.packet_length = 0x01020304;
		head.packet_seq = 5;
		TLV_HEADER tlv = new TLV_HEADER();
		tlv.tlv_type = 200;
		tlv.tlv_len = 40000;
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		wire.write(head.serialize());
		wire.write(tlv.serialize());
		byte[] b = wire.toByteArray();
		// packet_length is written big-endian (1,2,3,4) and packet_seq little-endian (5,0,0,0).
		// The TLV holds two little-endian 16-bit fields: 200 becomes (200,0) and 40000 = 0x9C40
		// becomes (0x40,0x9C), for 8 + 4 bytes in all.
		assertArrayEquals(bytes(1, 2, 3, 4, 5, 0, 0, 0, 200, 0, 0x40, 0x9C), b);

		OwspPacketHeader head2 = OwspPacketHeader.deserialize(b.clone(), 0);
		assertEquals(0x01020304, head2.packet_length);
		assertEquals(5, head2.packet_seq);
		TLV_HEADER tlv2 = TLV_HEADER.deserialize(b.clone(), 8);
		assertEquals(200, tlv2.tlv_type);
		assertEquals(40000, tlv2.tlv_len);
	}

	@Test
	public void loginPacketLayout() {
		// getDvsRawStream2 takes its user, password and channel from slot index 1, that is index 1
		// of these arrays and m_iCurChannelIndex2.
		GlobalUtil.UserName[1] = "admin";
		GlobalUtil.PassWorld[1] = "pw";
		GlobalUtil.m_iCurChannelIndex2 = 3;
		getDvsRawStream2 stream = new getDvsRawStream2(null);
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		// SendUserPass writes to m_Output, so putting a byte stream there captures the packet
		// without a socket.
		ReflectionHelpers.setField(stream, "m_Output", sent);
		ReflectionHelpers.callInstanceMethod(stream, "SendUserPass");

		byte[] p = sent.toByteArray();
		// The 112 bytes are an 8-byte header, TLV 40 (4+4), TLV 72 (4+32, two 16-byte strings) and
		// TLV 41 (4+56: a 32-byte user, a 16-byte password and 8 more bytes). packet_length 108
		// counts everything after the length field.
		assertEquals(112, p.length);
		assertArrayEquals(bytes(0, 0, 0, 108, 1, 0, 0, 0, 40, 0, 4, 0, 3, 0, 7, 0, 72, 0, 32, 0),
				Arrays.copyOfRange(p, 0, 20));
		assertEquals("0001000", cString(p, 20, 16));
		assertEquals("MOBILE", cString(p, 36, 16));
		assertArrayEquals(bytes(41, 0, 56, 0), Arrays.copyOfRange(p, 52, 56));
		assertEquals("admin", cString(p, 56, 32));
		assertEquals("pw", cString(p, 88, 16));
		// The channel index 3 set for slot index 1 shows up at byte 109.
		assertArrayEquals(bytes(1, 0, 0, 0, 0, 3, 0, 0), Arrays.copyOfRange(p, 104, 112));
	}

	@Test
	public void rc4AndBase64() {
		byte[] cipher = RC4Test.RC4("Plaintext".getBytes(), "Key");
		assertArrayEquals(bytes(0xBB, 0xF3, 0x16, 0xE8, 0xD9, 0x40, 0xAF, 0x0A, 0xD3), cipher);
		assertEquals("Plaintext", new String(RC4Test.RC4(Base64.decode(Base64.encode(cipher)), "Key")));
		// decode maps null to an empty array instead of throwing.
		assertEquals(0, Base64.decode(null).length);
	}

	@Test
	public void decodesIAndPFramesToRgb565AndUpsideDownBmp() {
		H264Encoder encoder = H264Encoder.createH264Encoder();
		H264decode decode = new H264decode();
		ByteBuffer out = ByteBuffer.allocate(912000);

		VideoFrameInfor info = decode.DecodeOneFrame(ByteBuffer.wrap(encode(encoder, 0)), out);
		assertEquals(W * H * 2, info.DecodeLength);
		assertEquals(W, info.VideoWidth);
		assertEquals(H, info.VideoHeight);
		// With first = 0 the frame is red top-left, green top-right, blue bottom-left and white
		// bottom-right.
		assertQuadrants(out.array(), 0);

		// rows come top first, the BMP has them bottom up
		Bitmap bitmap = BitmapFactory.decodeByteArray(
				new BMPImage(Arrays.copyOf(out.array(), info.DecodeLength), W, H).getByte(), 0,
				W * H * 2 + 66);
		assertEquals(W, bitmap.getWidth());
		assertEquals(H, bitmap.getHeight());
		// Bitmap row 0 shows frame row 143, which at x 40 lies in the blue bottom-left quadrant.
		// Bitmap row 143 at x 128 shows the green top-right quadrant.
		assertColor(RGB565[2], bitmap.getPixel(40, 0));
		assertColor(RGB565[1], bitmap.getPixel(128, H - 1));

		// the P-frame decodes against the I-frame before it
		info = decode.DecodeOneFrame(ByteBuffer.wrap(encode(encoder, 2)), out);
		assertEquals(W * H * 2, info.DecodeLength);
		// With first = 2 every quadrant moves two colours on, so top-left is (0+2)%4 = blue and
		// bottom-right is (3+2)%4 = green.
		assertQuadrants(out.array(), 2);
	}

	@Test
	public void noPictureGivesZeroLength() {
		H264Encoder encoder = H264Encoder.createH264Encoder();
		byte[] iFrame = encode(encoder, 0);
		// It is encoded second by the same encoder, so it predicts from iFrame.
		byte[] pFrame = encode(encoder, 1);
		ByteBuffer out = ByteBuffer.allocate(912000);
		// a P-frame without its I-frame: no picture
		assertEquals(0, new H264decode().DecodeOneFrame(ByteBuffer.wrap(pFrame), out).DecodeLength);
		// an I-frame whose slice data is zeroed: the decoder throws
		H264decode decode = new H264decode();
		byte[] broken = iFrame.clone();
		Arrays.fill(broken, 40, broken.length, (byte) 0);
		// DecodeOneFrame catches the failure and reports length 0 instead of letting it escape.
		assertEquals(0, decode.DecodeOneFrame(ByteBuffer.wrap(broken), out).DecodeLength);
		// cleaned up
		decode.Cleanup();
		// After Cleanup this instance gives no picture even for a valid I-frame.
		assertEquals(0, decode.DecodeOneFrame(ByteBuffer.wrap(iFrame), out).DecodeLength);
	}

	/** A frame whose four quadrants (split at x 80, y 64) take the colours first, first+1, ... */
	private static byte[] encode(H264Encoder encoder, int first) {
		org.jcodec.common.model.Picture pic = org.jcodec.common.model.Picture.create(W, H,
				org.jcodec.common.model.ColorSpace.YUV420J);
		for (int plane = 0; plane < 3; plane++) {
			// Luma is full size, while the 4:2:0 chroma planes are half size each way. Shifting a
			// chroma sample's position back by 1 finds the pixel it covers.
			int shift = plane == 0 ? 0 : 1;
			byte[] data = pic.getPlaneData(plane);
			int pw = W >> shift;
			for (int i = 0; i < data.length; i++) {
				int x = (i % pw) << shift;
				int y = (i / pw) << shift;
				// jcodec's 8-bit planes hold samples minus 128. For example, chroma index 100 with
				// pw 88 gives x = 12<<1 = 24 and y = 1<<1 = 2, which is quadrant 0, so with first
				// 0 plane 2 gets red's V, 240 - 128 = 112.
				data[i] = (byte) (YUV[(quadrant(x, y) + first) % 4][plane] - 128);
			}
		}
		// The 100000-byte buffer must hold the whole encoded frame. Its remaining bytes are copied
		// out, so the array holds only the frame.
		ByteBuffer frame = encoder.encodeFrame(pic, ByteBuffer.allocate(100000)).getData();
		byte[] b = new byte[frame.remaining()];
		frame.get(b);
		return b;
	}

	private static int quadrant(int x, int y) {
		// Quadrants are 0 top-left, 1 top-right, 2 bottom-left and 3 bottom-right; for example
		// (128, 104) gives 2 + 1 = 3.
		return (y < 64 ? 0 : 2) + (x < 80 ? 0 : 1);
	}

	private static void assertQuadrants(byte[] rgb, int first) {
		// Each point is the centre of a quadrant, away from the edges where compression can blend
		// colours.
		int[][] points = { { 40, 32 }, { 128, 32 }, { 40, 104 }, { 128, 104 } };
		for (int[] pt : points) {
			int i = (pt[1] * W + pt[0]) * 2;
			// Each pixel is two bytes, low byte first, at offset (y*W + x)*2.
			int pixel = (rgb[i] & 0xff) | (rgb[i + 1] & 0xff) << 8;
			int want = RGB565[(quadrant(pt[0], pt[1]) + first) % 4];
			assertColor(want, Color.rgb((pixel >> 11) << 3, (pixel >> 5 & 0x3f) << 2, (pixel & 0x1f) << 3));
		}
	}

	private static void assertColor(int want565, int argb) {
		int[] want = { (want565 >> 11) << 3, (want565 >> 5 & 0x3f) << 2, (want565 & 0x1f) << 3 };
		int[] got = { Color.red(argb), Color.green(argb), Color.blue(argb) };
		for (int c = 0; c < 3; c++) {
			// The slack of 16 per channel absorbs YUV-to-RGB rounding and the 5/6-bit precision of
			// RGB565.
			if (Math.abs(want[c] - got[c]) > 16) {
				throw new AssertionError("want " + Arrays.toString(want) + " got " + Arrays.toString(got));
			}
		}
	}

	private static byte[] bytes(int... v) {
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++) {
			// The narrowing cast lets expected bytes be written as unsigned 0-255 values; for
			// example, 200 matches the stored byte -56.
			b[i] = (byte) v[i];
		}
		return b;
	}

	private static String cString(byte[] b, int from, int size) {
		String s = new String(b, from, size);
		// Fields are NUL-padded. A field with no NUL inside its size would make indexOf return -1
		// and substring throw.
		return s.substring(0, s.indexOf(0));
	}
}
