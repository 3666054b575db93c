/*
 * Standard RC4. The key bytes build the 256-entry state, and each data byte is then XORed with the
 * next keystream byte. Running the result through again with the same key gives back the data.
 */
package com.video.h264;

/**
 * RC4 with the bytes of key: the same call encrypts and decrypts.
 */
class RC4Test 
{
	public static byte[] RC4(byte[] data, String key)
	{
		byte[] k = key.getBytes();
		int[] s = new int[256];
		for (int i = 0; i < 256; i++) {
			s[i] = i;
		}
		int j = 0;
		int temp;
		// Key scheduling. The key repeats when it is shorter than 256 bytes, and an empty key
		// makes i % k.length throw ArithmeticException.
		for (int i = 0; i < 256; i++) {
			j = (j + s[i] + (k[i % k.length] & 0xff)) & 0xff;
			temp = s[i];
			s[i] = s[j];
			s[j] = temp;
		}
		
		byte[] res = new byte[data.length];
		int i = 0;
		j = 0;
		// A fresh state is built on every call, so each call starts at the beginning of the
		// keystream.
		for (int n = 0; n < data.length; n++) {
			i = (i + 1) & 0xff;
			j = (j + s[i]) & 0xff;
			temp = s[i];
			s[i] = s[j];
			s[j] = temp;
			res[n] = (byte) (data[n] ^ s[(s[i] + s[j]) & 0xff]);
		}
		return res;
	}
}
