/*
 * Decodes a 12-byte per-frame header from a buffer at a given offset: channel, reserved byte,
 * checksum, frame index and time, read in that order.
 */
package com.video.h264;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

class TLV_V_VideoFrameInfo {
	byte   channelId;
	byte   reserve;
	short  checksum;
	int  frameIndex;
	int time;
	public static int GetStructSize() {
		// 12 = 1 channel byte + 1 reserved byte + 2 checksum bytes + 4 for frameIndex + 4 for
		// time.
		return 12;
	}
	public static TLV_V_VideoFrameInfo deserialize(byte[] data,int iReadBefore) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        TLV_V_VideoFrameInfo daHead = new TLV_V_VideoFrameInfo();
        byte[] testbyte;
        MyUtil m_util = new MyUtil();
        
        dis.read(data,0,iReadBefore);
       
        testbyte = new byte[4];
        // readByte throws EOFException when the buffer holds nothing past the skipped bytes.
        daHead.channelId = dis.readByte();

        daHead.reserve = dis.readByte();

        dis.read(testbyte,0,2);
        daHead.checksum = m_util.bytes2short(testbyte);

        dis.read(testbyte,0,4);
        daHead.frameIndex = m_util.bytes2int(testbyte);
        
        dis.read(testbyte,0,4);
        daHead.time = m_util.bytes2int(testbyte);
        
        bais.close();
        dis.close();
        return daHead;
    }
}
