/*
 * Builds the login TLV body. The name and password arrays are written whole, so the caller copies
 * its text in and leaves a zero after it. The device id and reserved field go out little-endian
 * through ChangeByteOrder. GetStructSize, 56, is the sum of the fields and is used as the TLV
 * length.
 */
package com.video.h264;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Fifty-six bytes: user name (32) and password (16), zero-padded, the byte-reversed device id,
 * flag, channel and two reserved bytes.
 */
class TLV_V_LoginRequest 
{
	byte[] userName = new byte[32];  	//用户名
	byte[] password = new byte[16];  	//密码
	int deviceId;  						//设备ID
	byte flag;  						//标志
	byte channel;  						//登录后要看的通道
	short reserve;  					//保留
	
	public static int GetStructSize( )
	{
		return 56;
	}
	public byte[] serialize( ) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream( ); 
		DataOutputStream dos = new DataOutputStream(baos);
		MyUtil m_util = new MyUtil();

		// Writing a fixed 32 and 16 bytes keeps the layout fixed. An array replaced by a shorter
		// one makes write throw.
		dos.write(userName, 0, 32);
		dos.write(password, 0, 16);
		// A device id of 1 goes out as 01 00 00 00.
		dos.write(m_util.ChangeByteOrder(m_util.int2bytes(deviceId), 4), 0,4);
		dos.writeByte(flag);
		dos.writeByte(channel);
		dos.write(m_util.ChangeByteOrder(m_util.short2bytes(reserve), 2), 0,2);
		
		baos.close( );
		dos.close( ); 
		
		return baos.toByteArray( );
	}

}
