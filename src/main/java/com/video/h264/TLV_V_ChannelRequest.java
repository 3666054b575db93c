/*
 * Builds the body of a channel-switch TLV. GetStructSize must equal the four bytes serialize
 * writes, because callers put it in the TLV length.
 */
package com.video.h264;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Four bytes: the channel being watched, the channel wanted, and two reserved bytes.
 */
class TLV_V_ChannelRequest 
{
	byte sourceChannel;  	//当前通道
	byte destChannel;  		//要切换到的通道
	short reserve;  		//保留
	
	public static int GetStructSize( )
	{
		return 4;
	}
	public byte[] serialize( ) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream( ); 
		DataOutputStream dos = new DataOutputStream(baos);
		MyUtil m_util = new MyUtil();

		dos.writeByte(sourceChannel);
		dos.writeByte(destChannel);
		// short2bytes gives the high byte first, and reversing it puts the reserved field on the
		// wire low byte first.
		dos.write(m_util.ChangeByteOrder(m_util.short2bytes(reserve), 2), 0,2);
		
		baos.close( );
		dos.close( ); 
		
		return baos.toByteArray( );
	}

}
