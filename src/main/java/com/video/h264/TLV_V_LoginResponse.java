/*
 * Decodes a 4-byte login reply from a buffer at a given offset: a two-byte result code, then a
 * two-byte reserved field.
 */
package com.video.h264;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

class TLV_V_LoginResponse {
	short result;
	short reserve;
	public static int GetStructSize() {
		return 4;
	}
	public static TLV_V_LoginResponse deserialize(byte[] data,int iReadBefore) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        TLV_V_LoginResponse daHead = new TLV_V_LoginResponse();
        byte[] testbyte;
        MyUtil m_util = new MyUtil();
        
        // Reading iReadBefore bytes back into data copies them onto themselves, so this only moves
        // the stream past the bytes before this record.
        dis.read(data,0,iReadBefore);
       
        testbyte = new byte[2];
        dis.read(testbyte,0,2);
        daHead.result = m_util.bytes2short(testbyte);

        dis.read(testbyte,0,2);
        daHead.reserve = m_util.bytes2short(testbyte);

        bais.close();
        dis.close();
        return daHead;
    }
}
