/*
 * Parses a 4-byte channel response from a buffer after skipping iReadBefore bytes: a 2-byte result
 * read through bytes2short, then the current channel index and a reserved byte.
 */
package com.video.h264;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

class TLV_V_ChannelResponse 
{
	short result;  
	byte currentChannel; //当前通道索引
	byte reserve;	//保留
	
	public static int GetStructSize( )
	{
		return 4;
	}
	public static TLV_V_ChannelResponse deserialize( byte[ ] data , int iReadBefore ) throws IOException
	{
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream( bais );
		
		TLV_V_ChannelResponse daHead = new TLV_V_ChannelResponse( );	
		MyUtil m_util = new MyUtil();
		
		// Reading into data itself only advances the stream past the leading bytes.
		dis.read(data, 0, iReadBefore);
		byte[] testbyte = new byte[2];
		
		dis.read(testbyte, 0, 2);	
		daHead.result = m_util.bytes2short(testbyte);
		daHead.currentChannel = dis.readByte();
		daHead.reserve = dis.readByte();

		bais.close( );
		dis.close( ); 
		
		return daHead;
	}

}
