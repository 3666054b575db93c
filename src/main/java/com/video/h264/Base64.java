/*
 * Thin wrapper over java.util.Base64: encode uses the basic encoder, and decode uses the MIME
 * decoder after mapping null to an empty array.
 */
package com.video.h264;

/**
 * Plain Base64. decode skips characters outside the alphabet (such as line breaks), and null
 * (nothing came back from the server) decodes to an empty array.
 */
class Base64 
{
	public static byte[] encode(byte[] data)
	{
		return java.util.Base64.getEncoder().encode(data);
	}
	public static byte[] decode(byte[] data)
	{
		if (data == null) {
			return new byte[0];
		}
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
