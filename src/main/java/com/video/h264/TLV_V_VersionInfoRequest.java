/*
 * Builds the version TLV body. Each short is made little-endian by reversing short2bytes, so major
 * 3 and minor 7 go out as 03 00 07 00. GetStructSize gives the four bytes used as the TLV length.
 */
package com.video.h264;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Four-byte version request: major and minor version, each a byte-reversed short.
 */
class TLV_V_VersionInfoRequest 
{
	short versionMajor;  	//主版本号
	short versionMinor;  	//次版本号
	
	public static int GetStructSize( )
	{
		return 4;
	}
	public byte[] serialize( ) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream( ); 
		DataOutputStream dos = new DataOutputStream(baos);
		MyUtil m_util = new MyUtil();

		dos.write(m_util.ChangeByteOrder(m_util.short2bytes(versionMajor), 2), 0,2);
		dos.write(m_util.ChangeByteOrder(m_util.short2bytes(versionMinor), 2), 0,2);
		
		baos.close( );
		dos.close( ); 
		
		return baos.toByteArray( );
	}

}
