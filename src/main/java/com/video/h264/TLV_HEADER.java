/*
 * Converts a 4-byte TLV header, a 2-byte type and a 2-byte length, to and from bytes. deserialize
 * reads the type through bytes2short, but it rebuilds the length from single bits using get, so
 * the length comes out unsigned.
 */
package com.video.h264;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class TLV_HEADER 
{
	short tlv_type;
	int tlv_len;
	
	public static int GetStructSize( )
	{
		return 4;
	}
	public byte[] serialize( ) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream( ); 
		DataOutputStream dos = new DataOutputStream(baos);
		MyUtil m_util = new MyUtil();

		// tlv_len is cast to short, so only its low 16 bits are written.
		dos.write	(m_util.ChangeByteOrder(m_util.short2bytes(tlv_type), 2),0,2);                 			
		dos.write	(m_util.ChangeByteOrder(m_util.short2bytes((short)tlv_len), 2),0,2);	
		
		baos.close( );
		dos.close( ); 
		
		return baos.toByteArray( );
	}
	/**
	 * Returns bit which of num, counting 0 as the lowest bit; a which outside 0 to 7 leaves the
	 * mask at 0, so the result is 0.
	 */
	public static int get(byte num, int which) {
		int index = 0;
		switch(which){
		case 0:
			index = 1;
			break;
		case 1:
			index = 2;
			break;
		case 2:
			index = 4;
			break;
		case 3:
			index = 8;
			break;
		case 4:
			index = 16;
			break;
		case 5:
			index = 32;
			break;
		case 6:
			index = 64;
			break;
		case 7:
			index = 128;
			break;
		default:
			break;
		}
		return (num & index) == 0 ? 0 : 1;

	}
	public static TLV_HEADER deserialize( byte[ ] data , int iReadBefore ) throws IOException
	{
		
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream( bais );
		
		TLV_HEADER daHead = new TLV_HEADER( );	
		MyUtil m_util = new MyUtil();
		
		dis.read(data, 0, iReadBefore);
		byte[] testbyte = new byte[2];
		
		dis.read(testbyte, 0, 2);
		daHead.tlv_type = m_util.bytes2short(testbyte);		

		dis.read(testbyte, 0, 2);	
		// This value is replaced a few lines below by the length rebuilt from bits.
		daHead.tlv_len = m_util.bytes2short(testbyte);			
		int leng1 = 0;
		int leng2 = 0;
		// rebuild the length bit by bit: testbyte[0] low byte, testbyte[1] high byte
		byte[] byte_1 = new byte[8];
 	 	byte[] byte_2 = new byte[8];
 	 	// byte_2[i] holds bit 7-i, so the next loop weights byte_2[7-i] by 2^i and turns
 	 	// testbyte[0] into 0 to 255; (byte)0x90, which is -112, gives 16 + 128 = 144.
 	 	for (int i = 0; i < 8; i++) {	
			 byte_2[i] = (byte) get(testbyte[0], 7 - i);			 
		}
 	 	
 	 	for (int i = 0; i < 8; i++) {
			leng1 += byte_2[7-i] * Math.pow(2, i);	
		}
 		 
 		for (int i = 0; i < 8; i++) {	
			 byte_1[i] = (byte) get(testbyte[1], 7 - i);
		}
 		// testbyte[1] is weighted from 2^8 upward, so the bytes {0x10, 0x02} give 16 + 512 = 528.
 		for (int i = 0; i < 8; i++) {	 
			leng2 += byte_1[7-i] * Math.pow(2, (i + 8));	
		}		
		leng2 += leng1;		
		daHead.tlv_len = leng2;

		
		bais.close( );
		dis.close( ); 
		
		return daHead;
	}			
}
