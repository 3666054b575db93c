/*
 * Converts ints and shorts to and from byte arrays for the packet classes. The serializers pass
 * int2bytes or short2bytes through ChangeByteOrder to get little-endian wire bytes, which is the
 * order bytes2int and bytes2short expect.
 */
package com.video.h264;

/**
 * Byte helpers for the packets: int2bytes/short2bytes give the bytes most significant first,
 * bytes2int/bytes2short read them least significant first, so a value written through
 * ChangeByteOrder(int2bytes(..)) reads back with bytes2int.
 */
class MyUtil 
{
	public byte[] int2bytes(int n)
	{
		byte[] b = new byte[4];
		b[0] = (byte) (n >> 24 & 0xff);
		b[1] = (byte) (n >> 16 & 0xff);
		b[2] = (byte) (n >> 8 & 0xff);
		b[3] = (byte) (n & 0xff);
		return b;
	}
	public byte[] short2bytes(short n)
	{
		byte[] b = new byte[2];
		b[0] = (byte) (n >> 8 & 0xff);
		b[1] = (byte) (n & 0xff);
		return b;
	}
	/**
	 * Reads b[3] first, so b[0] ends up in the low byte. For example, {1, 0, 0, 0} gives 1.
	 */
	public int bytes2int(byte[] b)
	{
		int mask = 0xff;
		int temp = 0;
		int res = 0;
		for (int i = 0; i < 4; i++) {
			res <<= 8;
			temp = b[3 - i] & mask;
			res |= temp;
		}
		return res;
	}
	public short bytes2short(byte[] b)
	{
		short mask = 0xff;
		short temp = 0;
		short res = 0;
		for (int i = 0; i < 2; i++) {
			res <<= 8;
			// The 0xff mask keeps a negative byte's sign from filling the upper bits before it is
			// or-ed in.
			temp = (short) (b[1 - i] & mask);
			res |= temp;
		}
		return res;
	}
	/**
	 * Returns a new array holding the first n bytes of b in reverse order.
	 */
	public byte[] ChangeByteOrder(byte[] b, int n)
	{
		byte[] res = new byte[n];
		for (int i = 0; i < n; i++) {
			res[i] = b[n - 1 - i];
		}
		return res;
	}
}
