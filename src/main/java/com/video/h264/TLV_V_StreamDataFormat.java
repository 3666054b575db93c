/*
 * Decodes a 40-byte stream-format record from a buffer at a given offset, reading a video part and
 * then an audio part in fixed order. Single bytes come from readByte. Two- and four-byte fields
 * are read into one scratch array and converted by MyUtil.
 */
package com.video.h264;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

class TLV_V_StreamDataFormat {
	byte videoChannel;
	byte audioChannel;
	byte dataType;
	byte reserve;
	int codecId;
	int videobitrate;
	short width;
	short height;
	byte framerate;
	byte colorDepth;

	short videoreserve;
	int samplesPerSecond;
	int audiobitrate;
	short waveFormat;
	short channelNumber;
	short blockAlign;
	short bitsPerSample;
	short frameInterval;
	short audioreserve;
	public static int GetStructSize() {
		// 40 = 20 video bytes (four single bytes, codecId 4, bitrate 4, width 2, height 2,
		// framerate 1, colorDepth 1, reserve 2) plus 20 audio bytes (rate 4, bitrate 4 and six
		// 2-byte fields).
		return 40;
	}
	public static TLV_V_StreamDataFormat deserialize(byte[] data,int iReadBefore) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        TLV_V_StreamDataFormat daHead = new TLV_V_StreamDataFormat();
        byte[] testbyte;
        MyUtil m_util = new MyUtil();
        
        // Skips the iReadBefore bytes that come before this record; the bytes are copied onto
        // themselves, so data is left as it was.
        dis.read(data,0,iReadBefore);
       
        // The reads below must follow the sender's field order exactly; moving or dropping one
        // read shifts every later field.
        testbyte = new byte[4];
        daHead.videoChannel = dis.readByte();
        daHead.audioChannel = dis.readByte();
        daHead.dataType = dis.readByte();
        daHead.reserve = dis.readByte();

        dis.read(testbyte,0,4);
        daHead.codecId = m_util.bytes2int(testbyte);

        dis.read(testbyte,0,4);
        daHead.videobitrate = m_util.bytes2int(testbyte);

        dis.read(testbyte,0,2);
        daHead.width = m_util.bytes2short(testbyte);

        dis.read(testbyte,0,2);
        daHead.height = m_util.bytes2short(testbyte);

        daHead.framerate = dis.readByte();
        daHead.colorDepth = dis.readByte();
        
        dis.read(testbyte,0,2);
        daHead.videoreserve = m_util.bytes2short(testbyte);
        
        dis.read(testbyte,0,4);
        daHead.samplesPerSecond = m_util.bytes2int(testbyte);
        
        dis.read(testbyte,0,4);
        daHead.audiobitrate = m_util.bytes2int(testbyte);
        
        dis.read(testbyte,0,2);
        daHead.waveFormat = m_util.bytes2short(testbyte);
        
        dis.read(testbyte,0,2);
        daHead.channelNumber = m_util.bytes2short(testbyte);
        
        dis.read(testbyte,0,2);
        daHead.blockAlign = m_util.bytes2short(testbyte);
        
        dis.read(testbyte,0,2);
        daHead.bitsPerSample = m_util.bytes2short(testbyte);
        
        dis.read(testbyte,0,2);
        daHead.frameInterval = m_util.bytes2short(testbyte);
        
        dis.read(testbyte,0,2);
        daHead.audioreserve = m_util.bytes2short(testbyte);
        
        bais.close();
        dis.close();
        return daHead;
    }
	
}
