/*
 * Builds the phone-info TLV body. Both 16-byte arrays are written exactly as they stand: the text
 * the caller copied in, followed by zero fill. GetStructSize returns the 32 used as the TLV
 * length.
 */
package com.video.h264;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Thirty-two bytes: the equipment identity, then the equipment OS, 16 zero-padded bytes each.
 */
class TLV_V_PhoneInfoRequest 
{
	byte[] equipmentIdentity = new byte[16];  	//设备标识
	byte[] equipmentOS = new byte[16];  		//设备系统
	
	public static int GetStructSize( )
	{
		return 32;
	}
	public byte[] serialize( ) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream( ); 
		DataOutputStream dos = new DataOutputStream(baos);

		dos.write(equipmentIdentity, 0, 16);
		dos.write(equipmentOS, 0, 16);
		
		baos.close( );
		dos.close( ); 
		
		return baos.toByteArray( );
	}

}
