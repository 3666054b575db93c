/*
 * Parses a 72-byte device information block after skipping iReadBefore bytes. The block is four
 * 16-byte identity fields (64 bytes), a 2-byte year, then month, day, channel count and three
 * reserved bytes (6 bytes). The byte arrays are filled in place and are not converted to strings
 * here.
 */
package com.video.h264;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

class TLV_V_DVSInfoRequest 
{
	byte[] companyIdentity = new byte[16];  	//DVS厂商标识
	byte[] equipmentIdentity = new byte[16];   	//DVS设备标识
	byte[] equipmentName = new byte[16];		//DVS中文设备名字
	byte[] equipmentVersion = new byte[16]; 	//DVS设备版本号
	short m_year;          					//出厂时间:年
	byte m_month;         					//出厂时间:月
	byte m_day;
	byte channleNumber;   				//通道总数	
	byte reserve1;	
	byte reserve2;	
	byte reserve3;	
	public static int GetStructSize( )
	{
		return 72;
	}
	
	public static TLV_V_DVSInfoRequest deserialize( byte[ ] data , int iReadBefore ) throws IOException
	{
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream( bais );
		
		TLV_V_DVSInfoRequest daHead = new TLV_V_DVSInfoRequest( );	
		MyUtil m_util = new MyUtil();
		
		dis.read(data, 0, iReadBefore);
		byte[] testbyte = new byte[2];
		
		dis.read(daHead.companyIdentity, 0, 16);
		dis.read(daHead.equipmentIdentity, 0, 16);
		dis.read(daHead.equipmentName, 0, 16);
		dis.read(daHead.equipmentVersion, 0, 16);
		// testbyte is used only for the year, which goes through bytes2short without
		// ChangeByteOrder.
		dis.read(testbyte, 0, 2);
		daHead.m_year = m_util.bytes2short(testbyte);
		daHead.m_month = dis.readByte();
		daHead.m_day = dis.readByte();
		daHead.channleNumber = dis.readByte();
		daHead.reserve1 = dis.readByte();
		daHead.reserve2 = dis.readByte();
		daHead.reserve3 = dis.readByte();
		
		bais.close( );
		dis.close( ); 
		
		return daHead;
	}		
}
