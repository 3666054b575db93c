/*
 * Builds the 8-byte control message sent to a device: a 4-byte device ID, a channel byte, a
 * command code byte and a 2-byte data size. The two multi-byte fields pass through ChangeByteOrder
 * before they are written, and the two single bytes are written unchanged.
 */
package com.video.h264;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class TLV_V_ControlRequest 
{		
	int deviceId;  	//设备ID
	byte channel;  	//表示要给哪个通道发送控制信息
	byte cmdCode;  	//命令码，摄像头控制命令(左，右，上，下)	
	short size;  	//数据大小
	
	public static int GetStructSize( )
	{
		return 8;
	}
	public byte[] serialize( ) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream( ); 
		DataOutputStream dos = new DataOutputStream(baos);
		MyUtil m_util = new MyUtil();

		dos.write(m_util.ChangeByteOrder(m_util.int2bytes(deviceId), 4), 0,4);
		dos.writeByte(channel);
		dos.writeByte(cmdCode);
		dos.write(m_util.ChangeByteOrder(m_util.short2bytes(size), 2), 0,2);
		
		
		baos.close( );
		dos.close( ); 
		
		return baos.toByteArray( );
	}

}
