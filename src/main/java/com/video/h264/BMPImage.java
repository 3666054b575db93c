/*
 * Packs RGB565 pixel rows into a complete 16-bit BMP file held in memory, ready for a bitmap
 * decoder. The constructor fills the headers, the three colour masks and the padded rows in one
 * pass, and getByte hands back that same array.
 */
package com.video.h264;

/**
 * Wraps RGB565 rows in a 16-bit BMP (BITMAPINFOHEADER, BI_BITFIELDS F800/07E0/001F). The height
 * is written positive, so the first row given ends up at the bottom of the picture.
 */
public class BMPImage 
{
	private byte[] data;
	
	public BMPImage(byte[] pixels, int width, int height)
	{
		// Each row is padded to a multiple of four bytes. For width 5 that is (10 + 3) / 4 * 4 =
		// 12 bytes, of which 2 are padding.
		int rowSize = (width * 2 + 3) / 4 * 4;
		// The file header (14 bytes), the info header (40) and the three 4-byte masks (12) come
		// before the pixels, so pixels start at 66.
		int offset = 14 + 40 + 12;
		int imageSize = rowSize * height;
		data = new byte[offset + imageSize];
		
		// BITMAPFILEHEADER
		data[0] = 'B';
		data[1] = 'M';
		putInt(2, offset + imageSize);
		putInt(10, offset);
		
		// BITMAPINFOHEADER
		putInt(14, 40);
		putInt(18, width);
		putInt(22, height);
		putShort(26, 1);
		putShort(28, 16);
		putInt(30, 3);			// BI_BITFIELDS
		putInt(34, imageSize);
		putInt(38, 2835);
		putInt(42, 2835);
		
		// red, green, blue masks
		putInt(54, 0xF800);
		putInt(58, 0x07E0);
		putInt(62, 0x001F);
		
		// Rows are copied unpadded from pixels, so pixels must hold width * height * 2 bytes. The
		// padding bytes stay zero.
		for (int row = 0; row < height; row++) {
			System.arraycopy(pixels, row * width * 2, data, offset + row * rowSize, width * 2);
		}
	}
	
	public byte[] getByte()
	{
		return data;
	}
	
	/**
	 * Writes the value little-endian, low byte first, as every BMP field needs.
	 */
	private void putInt(int pos, int value)
	{
		data[pos] = (byte) (value & 0xff);
		data[pos + 1] = (byte) (value >> 8 & 0xff);
		data[pos + 2] = (byte) (value >> 16 & 0xff);
		data[pos + 3] = (byte) (value >> 24 & 0xff);
	}
	
	private void putShort(int pos, int value)
	{
		data[pos] = (byte) (value & 0xff);
		data[pos + 1] = (byte) (value >> 8 & 0xff);
	}
}
