/*
 * Turns H.264 frames into RGB565 bytes with the JCodec decoder. DecodeOneFrame feeds one frame to
 * the decoder and converts the cropped area of the returned YUV picture pixel by pixel. It then
 * writes the result into the caller's buffer from position 0 and reports the length and size.
 * Cleanup drops the decoder, so later calls return an info with DecodeLength 0.
 */
package com.video.h264;

import java.nio.ByteBuffer;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.Picture;

/**
 * Decodes one H.264 Annex-B frame at a time into RGB565, two bytes a pixel, low byte first, rows
 * top first. P-frames are decoded against the frames this decoder has already seen.
 */
public class H264decode 
{
	private H264Decoder decoder;
	private byte[][] planes;
	private byte[] rgb;
	
	public H264decode()
	{
		decoder = new H264Decoder();
		// room for pictures up to 1920x1088
		planes = new byte[][] { new byte[1920 * 1088], new byte[960 * 544], new byte[960 * 544] };
	}
	
	public VideoFrameInfor DecodeOneFrame(ByteBuffer h264, ByteBuffer out)
	{
		VideoFrameInfor info = new VideoFrameInfor();
		H264Decoder dec = decoder;
		// Works on local copies. After Cleanup the decoder is null and the method returns an empty
		// info without touching out.
		byte[][] buf = planes;
		if (dec == null) {
			return info;
		}
		try {
			Picture pic = dec.decodeFrame(h264, buf);
			if (pic == null) {
				return info;
			}
			int width = pic.getCroppedWidth();
			int height = pic.getCroppedHeight();
			int length = width * height * 2;
			// The RGB buffer is reused between frames and is reallocated only when the picture
			// size changes.
			if (rgb == null || rgb.length != length) {
				rgb = new byte[length];
			}
			
			// JCodec keeps samples as signed bytes, the sample minus 128
			byte[] y = pic.getPlaneData(0);
			byte[] u = pic.getPlaneData(1);
			byte[] v = pic.getPlaneData(2);
			int yStride = pic.getPlaneWidth(0);
			int cStride = pic.getPlaneWidth(1);
			int x0 = pic.getStartX();
			int y0 = pic.getStartY();
			int index = 0;
			for (int row = 0; row < height; row++) {
				int yLine = (row + y0) * yStride;
				// Chroma is halved in both directions (4:2:0), so the chroma row and column are
				// the luma ones shifted right by one.
				int cLine = ((row + y0) >> 1) * cStride;
				for (int col = 0; col < width; col++) {
					// Adding 112 turns the stored sample (Y - 128) into Y - 16. 298 is 1.164
					// scaled by 256, and the shifts below divide the 256 back out with rounding.
					int c = 298 * (y[yLine + col + x0] + 112);
					int d = u[cLine + ((col + x0) >> 1)];
					int e = v[cLine + ((col + x0) >> 1)];
					
					// BT.601, video range
					int r = (c + 409 * e + 128) >> 8;
					int g = (c - 100 * d - 208 * e + 128) >> 8;
					int b = (c + 516 * d + 128) >> 8;
					r = r < 0 ? 0 : (r > 255 ? 255 : r);
					g = g < 0 ? 0 : (g > 255 ? 255 : g);
					b = b < 0 ? 0 : (b > 255 ? 255 : b);
					
					// Keeps the top 5, 6 and 5 bits of red, green and blue. For example, white
					// (255, 255, 255) gives 0xFFFF and pure red gives 0xF800.
					int pixel = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
					rgb[index++] = (byte) (pixel & 0xff);
					rgb[index++] = (byte) (pixel >> 8 & 0xff);
				}
			}
			
			// out must have room for width * height * 2 bytes. Otherwise put throws, and the catch
			// turns that into DecodeLength 0.
			out.position(0);
			out.put(rgb, 0, length);
			
			info.DecodeLength = length;
			info.VideoWidth = width;
			info.VideoHeight = height;
		} catch (Exception e) {
			e.printStackTrace();
			info.DecodeLength = 0;
		}
		return info;
	}
	
	public void Cleanup()
	{
		decoder = null;
		planes = null;
		rgb = null;
	}
}
