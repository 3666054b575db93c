/*
 * Converts an 8-byte packet header, a 4-byte length followed by a 4-byte sequence number, to and
 * from bytes. serialize builds a fresh array, and deserialize reads the header out of a larger
 * buffer after skipping a given number of leading bytes.
 */
package com.video.h264;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class OwspPacketHeader 
{
	int packet_length; 	//OWSP数据长度               	
	int packet_seq;  	//包序号	
	
	public static int GetStructSize( )
	{
		return 8;
	}
	public byte[] serialize( ) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream( ); 
		DataOutputStream dos = new DataOutputStream( baos );
		MyUtil m_util = new MyUtil();
		
		// Here only packet_seq passes through ChangeByteOrder, while deserialize applies
		// ChangeByteOrder only to packet_length, so each field is converted differently on the way
		// out than on the way in.
		dos.write(m_util.int2bytes(packet_length), 0, 4);
		dos.write(m_util.ChangeByteOrder(m_util.int2bytes(packet_seq), 4), 0, 4);

		
		baos.close( );
		dos.close( );  
		
		return baos.toByteArray( );
	}

	public static OwspPacketHeader deserialize( byte[ ] data , int iReadBefore ) throws IOException
	{
		
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream( bais );
		
		OwspPacketHeader daHead = new OwspPacketHeader( );	
		MyUtil m_util = new MyUtil();
		// Reading iReadBefore bytes back into data moves the stream past them, so the header is
		// taken from offset iReadBefore.
		dis.read(data, 0, iReadBefore);

		byte[] testbyte = new byte[4];
		dis.read(testbyte, 0, 4);
		daHead.packet_length = m_util.bytes2int(m_util.ChangeByteOrder(testbyte, 4));
		
		dis.read(testbyte, 0, 4);
		daHead.packet_seq = m_util.bytes2int(testbyte);
			
		bais.close( );
		dis.close( );  
		
		return daHead;
	}			
}
