/*
 * Keeps one TCP session to the device at slot 3 of GlobalUtil's address tables, logs in, and turns
 * the received packet stream into decoded bitmaps for p2pUiEngine4. startSocket starts run() on a
 * new thread. run() connects, sends the login packet through SendUserPass, then feeds each read
 * into OnReceiveDataPackage. That method appends to data_Buf, and onReceive takes off complete
 * packets and sends each TLV record, by type, to handlers for stream format, frame info, I/P
 * frames, device info, login and channel replies. Frame handlers pass copies to startDecode, which
 * decodes them with H264decode, shows the result and can save snapshots or recorded frames.
 * Channel-change and PTZ packets go out over the same m_Output from other threads, and run() may
 * restart itself when a session ends, depending on run_again, connectTime and newSocket.
 */
package com.video.h264;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class getDvsRawStream4 implements Runnable {
	/**
	 * Set by run() from the socket it opens; SendChannelRequest and SendPtzCommand write to
	 * m_Output from other threads, so they reach whichever session run() opened last.
	 */
	private InputStream  m_Input  = null;
	private OutputStream m_Output = null;

	InputStream mReceInput = null;
	OutputStream mSendOutput = null;

	/**
	 * Used only as the connect timeout; reads use the separate 10-second SO timeout set in run().
	 */
	private final int timeout = 30000; // milisecond
	/**
	 * Retry budget: reset to 10 by startSocket, by every received chunk and by the newSocket
	 * restart, and lowered by one per retry while above 5. So from 10 the retries go 10→9, 9→8,
	 * 8→7, 7→6, 6→5, and the next failure stops them: at most five retries without data in
	 * between.
	 */
	private int connectTime = 10;
	/**
	 * When true, the next device-info record starts the one-off HTTP report in OnDVSInforRequest,
	 * which clears it.
	 */
	private boolean sendInfo = false;
	/**
	 * Read only after a session ends and the retry branch was not taken; it then triggers a full
	 * restart with a fresh decoder.
	 */
	private boolean newSocket = false;
	private  boolean run_again = false;
	/**
	 * Set on login failure so that the end-of-stream branch in run() does not also post LINKERROR
	 * after LOGINFAIL.
	 */
	boolean isLoginErr = false;
	/**
	 * timeNow holds the timestamp from the latest frame-info record and timeLast that of the last
	 * frame passed on; a frame whose timestamp is below timeLast is dropped. Both are zeroed at
	 * session start, on device info and on a channel switch.
	 */
	private int timeNow;
	private int timeLast;

	/**
	 * The listener receives every status code and must be non-null, because run() calls it before
	 * connecting.
	 */
	getDvsRawStream4(p2pEventListener listener) {
		this.listener = listener;
	}

	private p2pEventListener listener;

	public void setNewSocket(boolean socket) {
		this.newSocket = socket;
	}

	public void run_again() {
		this.run_again  = true;
	}

	public void setRunAgain(boolean runagain) {
		this.run_again = runagain;
	}

	/**
	 * Replaces the decoder, restores the retry budget, clears the I-frame flag and starts run() on
	 * a new thread; it does not stop a session that is already running.
	 */
	public void startSocket() {
		if(Decode!=null){
			Decode.Cleanup();
			Decode = null;
		}

		newSocket=false;
		Decode = new H264decode();
		connectTime = 10;
		run_again = true;
		sendInfo=true;
		this.m_bGetIFrame = false;
		new Thread(this).start();
	}

	/**
	 * Runs one session from connect to close, then decides whether to start another; every failure
	 * ends up in the shared cleanup and restart code below the try block.
	 */
	@Override
	public void run() {
		timeLast =0;
		timeNow =0;
		// The read loop below runs only while p2pUiEngine4 reports the socket as running; a
		// stopSocket call ends it after the current read returns.
		p2pUiEngine4.getSingleUiEngine().socketRunning();
		boolean errHappen = false;
		run_again = true;
		isLoginErr = false;
		Socket sock = null;
		try {
			listener.onGetHandlerMessage(GlobalUtil.CONNECTION);
			// Resetting both indices stops leftover bytes from an earlier session being parsed as
			// part of the new stream.
			m_DataBufWriteIndex = 0;
			m_DataBufReadIndex = 0;

			sock = new Socket();
			sock.connect(new InetSocketAddress(GlobalUtil.ip_address[3],
					GlobalUtil.port[3]), timeout);
			sock.setKeepAlive(true);
			// With a 10-second read timeout, a silent device makes read throw, which ends the
			// session through the IOException branch and the retry logic.
			sock.setSoTimeout(10000);
			m_Input = sock.getInputStream();   
			m_Output = sock.getOutputStream();
			// Login has to go out before reading; the device then answers with the login (42) and
			// device-info (70) records the parser handles.
			SendUserPass();
			int iGetLength;
			final int MAXSIZE = 2048;
			byte[] tempBuf = new byte[MAXSIZE];
			p2pUiEngine4.getSingleUiEngine().socketRunning();
			while (p2pUiEngine4.getSingleUiEngine().getSocketRunning()) {
				// A read returns up to 2048 bytes with no regard to packet boundaries;
				// OnReceiveDataPackage puts packets back together.
				iGetLength = m_Input.read(tempBuf, 0, MAXSIZE);
				// -1 means the device closed the connection; LINKERROR is posted here unless a
				// login failure was already reported.
				if (iGetLength == -1) {
					p2pUiEngine4.getSingleUiEngine().stopSocket();
					if(!isLoginErr){
						listener.onGetHandlerMessage(GlobalUtil.LINKERROR);
					}
					break;
				}
				OnReceiveDataPackage(tempBuf, iGetLength);
				// Any data received restores the full retry budget.
				connectTime = 10;

			}
		}	
		catch (UnknownHostException e1)
		{
			e1.printStackTrace();
			errHappen=true;
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
			Log.e("","io ex:" + e1.getMessage());
			errHappen=true;
			p2pUiEngine4.getSingleUiEngine().stopSocket();
		}
		catch (Exception e) {		
			errHappen=true;
			p2pUiEngine4.getSingleUiEngine().stopSocket();
		}

		try {
			if(sock!=null){
				try {
					sock.shutdownInput();
					sock.shutdownOutput();
				} finally {
					sock.close();
				}
			}
			// The streams belong to the socket and are closed after it.
			if (m_Input != null && m_Output != null)
			{
				m_Input.close();
				m_Output.close();
			}
		}
		catch (IOException e2) {
			e2.printStackTrace();
		}

		// Only exceptions set errHappen; a clean end of stream posted its own LINKERROR inside the
		// loop.
		if(errHappen) {
			listener.onGetHandlerMessage(GlobalUtil.LINKERROR);
		}
		// Retries on a new thread instead of looping. run_again is cleared here, but the new run()
		// sets it true again; login failure and a failed CheckLt clear it so that no retry
		// happens.
		if(run_again && connectTime > 5) {
			run_again = false;
			connectTime --;
			new Thread(this).start();
		}  else if(newSocket) {
			if(Decode != null) {
				Decode.Cleanup();
				Decode = null;
			}

			Decode = new H264decode();
			newSocket = false;
			connectTime = 10;
			run_again = true;
			sendInfo = true;
			this.m_bGetIFrame = false;
			p2pUiEngine4.getSingleUiEngine().setBitmap(null);
			new Thread(this).start();
		}
	}

	// /////////////////////////////////////////////////////////////处理socket数据接受///////////////////////////////////////////////////////

	private int m_DataBufReadIndex  = 0;
	/**
	 * Unparsed bytes lie in data_Buf between the read index (start of the next packet) and the
	 * write index (end of stored data), with read never past write.
	 */
	private int m_DataBufWriteIndex = 0;

	private final int  MAXSIZE      = 11024;	                   //连帧大小
	/**
	 * 11024 × 30 = 330720 bytes of reassembly space.
	 */
	private byte[]     data_Buf     = new byte[MAXSIZE*30];       //缓存帧数据，用于解码

	/**
	 * Before appending, if the chunk would run past the buffer end, the unparsed bytes are moved
	 * to the front. Example: write 330000, read 329000, chunk 2048 gives 332048 > 330720, so 1000
	 * bytes move to offset 0, write becomes 1000 and the chunk lands at 1000–3047.
	 */
	private void OnReceiveDataPackage(byte[] data, int iLength) {		
		// 缓冲区不够，则进行一次缓冲区的数据左边移位
		if (m_DataBufWriteIndex + iLength > (MAXSIZE*30)) {
			int iTan = m_DataBufWriteIndex - m_DataBufReadIndex;
			System.arraycopy(data_Buf, m_DataBufReadIndex, data_Buf, 0, iTan);
			m_DataBufWriteIndex = 0;
			m_DataBufReadIndex  = 0;
			m_DataBufWriteIndex += iTan;
		}

		// 缓冲区数据处理完后，对新读取到的数据进行处理
		System.arraycopy(data, 0, data_Buf, m_DataBufWriteIndex, iLength);
		m_DataBufWriteIndex += iLength;		

		// Parses packets until onReceive reports that none is complete, or until the socket is
		// marked as not running.
		while (onReceive()){
			if (!p2pUiEngine4.getSingleUiEngine().getSocketRunning()) break;		
		}   
	}	

	/**
	 * Consumes at most one packet. It returns true when a packet was parsed and false when more
	 * data is needed or the buffer was dropped. A packet is an 8-byte OwspPacketHeader followed by
	 * packet_length − 4 bytes of TLV records, so packet_length 20 means 16 record bytes and 24
	 * bytes in all.
	 */
	private boolean onReceive() {
		TLV_HEADER tlvHead;             

		if(m_DataBufReadIndex == m_DataBufWriteIndex) { 	        
			return false;
		}		
		if((m_DataBufWriteIndex - m_DataBufReadIndex) < OWSPACKETSIZE)
			return false;

		try {
			OwspPacketHeader m_head = OwspPacketHeader.deserialize(data_Buf,m_DataBufReadIndex);  
			// A length that cannot fit means the stream is out of step, so everything buffered is
			// dropped by moving the read index up to the write index.
			if (m_head.packet_length < 4 || m_head.packet_length - 4 > data_Buf.length - OWSPACKETSIZE) {
				m_DataBufReadIndex = m_DataBufWriteIndex;
				return false;
			}
			// Waits for the whole packet before parsing any record of it.
			if((m_DataBufWriteIndex - m_DataBufReadIndex) < (OWSPACKETSIZE +m_head.packet_length - 4))
				return false;
			// one packet carries one or more TLV records after its header
			int iLeft= m_head.packet_length - 4;          
			// Each record is a 4-byte header plus tlv_len bytes; fewer than 4 remaining bytes end
			// the loop.
			while(iLeft >= TVLHEADERSIZE){	        
				try {
					tlvHead = TLV_HEADER.deserialize(data_Buf, m_DataBufReadIndex+OWSPACKETSIZE);
				} catch (IOException e) {
					return false;				
				} 	
				iLeft -= TVLHEADERSIZE;
				// A record claiming more bytes than the packet has left is treated like a bad
				// packet length: the whole buffer is dropped.
				if (tlvHead.tlv_len < 0 || tlvHead.tlv_len > iLeft) {
					m_DataBufReadIndex = m_DataBufWriteIndex;
					return false;
				}
				iLeft -= tlvHead.tlv_len;

				// Unknown types fall through and are skipped by their length.
				switch(tlvHead.tlv_type){
				case 199:
				case 200:
					OnStreamFormatInfo(m_DataBufReadIndex + OWSPACKETSIZE + TVLHEADERSIZE);
					break;
				case 99:
					OnvideoFrameInfo(m_DataBufReadIndex + OWSPACKETSIZE + TVLHEADERSIZE);
					break;
				case 100: 
					OnVideoIFrameData(m_DataBufReadIndex + OWSPACKETSIZE + TVLHEADERSIZE,tlvHead.tlv_len);
					break;
				case 102:
					OnVideoPFrameData(m_DataBufReadIndex + OWSPACKETSIZE + TVLHEADERSIZE,tlvHead.tlv_len);
					break;
				case 70:    
					OnDVSInforRequest(m_DataBufReadIndex + OWSPACKETSIZE + TVLHEADERSIZE);
					break;
				case 42:
					OnLoginResponse(m_DataBufReadIndex + OWSPACKETSIZE + TVLHEADERSIZE);
					break;
				case 65:
					OnChannelDataResponse(m_DataBufReadIndex + OWSPACKETSIZE + TVLHEADERSIZE);		
					break;
				}	    
				// The read index moves over each record while the packet header is skipped only
				// once after the loop, which is why every record is read at read index +
				// OWSPACKETSIZE.
				m_DataBufReadIndex += (TVLHEADERSIZE + tlvHead.tlv_len);
			}

			// Example: packet_length 20 holding one 12-byte record: the loop adds 4 + 12 = 16,
			// this adds 8, and 24 bytes are consumed.
			m_DataBufReadIndex += OWSPACKETSIZE;

			return true;
		} catch (IOException e) {
			return false;				
		} 
	}

	/**
	 * P-frames are dropped until an I-frame has been passed on since the last start or channel
	 * switch, because an H.264 P-frame can only be decoded against earlier frames.
	 */
	private boolean m_bGetIFrame       = false;
	/**
	 * Size of the last recorded frame, written into the info line when recording ends.
	 */
	private int     Buflength          = 0;
	/**
	 * Only records the timestamp that the following I/P-frame handlers compare against timeLast.
	 */
	private void OnvideoFrameInfo(int iReadBeforeIndex)  throws IOException {
		TLV_V_VideoFrameInfo stream_format = null;
		try {
			stream_format = TLV_V_VideoFrameInfo.deserialize(data_Buf, iReadBeforeIndex);
		} catch (IOException e) {
			e.printStackTrace();
		}
		timeNow = stream_format.time;
		System.out.println("时间戳:"+timeNow);
	}

	/**
	 * Copies the payload out because data_Buf is reused and moved by later reads.
	 */
	public void OnVideoPFrameData(int iReadBeforeIndex,int iFrameLen) throws IOException 	{
		if ((this.m_bGetIFrame) && (timeNow >= timeLast)) {
			timeLast = timeNow;
			byte[] m_OneFrameBuffer = new byte[iFrameLen];
			System.arraycopy(data_Buf, iReadBeforeIndex, m_OneFrameBuffer, 0,iFrameLen);
			startDecode(m_OneFrameBuffer);
		}
	}

	/**
	 * Publishes frame rate, bitrate and size to slot 3. The first report sets the size; a later
	 * one with both width and height changed stops the session, clears the size and posts
	 * SHOW_ERROR. Example: stored 704×576 and new 352×288 stops it, while new 704×288 passes and
	 * overwrites the size.
	 */
	public void OnStreamFormatInfo(int iReadBeforeIndex) {
		TLV_V_StreamDataFormat stream_format = null;
		try {
			stream_format = TLV_V_StreamDataFormat.deserialize(data_Buf, iReadBeforeIndex);
		} catch (IOException e) {
			e.printStackTrace();
		}   

		GlobalUtil.m_iVideoFPS[3] = stream_format.framerate;

		int videoWidth = stream_format.width;
		int videoHeight = stream_format.height;

		GlobalUtil.m_iVideoBitrate[3] = stream_format.videobitrate;

		if (0 == GlobalUtil.m_iWidth[3]) {
			GlobalUtil.m_iWidth[3]     = videoWidth;
			GlobalUtil.m_iHeight[3]    = videoHeight ;
		} else if (videoWidth!= GlobalUtil.m_iWidth[3]  && videoHeight  != GlobalUtil.m_iHeight[3]) {
			//视频分辨率发生变化	
			GlobalUtil.m_iWidth[3]  = 0;
			GlobalUtil.m_iHeight[3] = 0;
			p2pUiEngine4.getSingleUiEngine().stopSocket();		
			listener.onGetHandlerMessage(GlobalUtil.SHOW_ERROR);
			return;
		}
		GlobalUtil.m_iWidth[3]        = videoWidth;
		GlobalUtil.m_iHeight[3]       = videoHeight;
		listener.onGetHandlerMessage(GlobalUtil.UPDATAFPS);
	}
	/**
	 * Same timestamp rule as P-frames; passing an I-frame on unlocks the P-frames that follow.
	 */
	public void OnVideoIFrameData(int iReadBeforeIndex,int iFrameLen) throws IOException {
		if (timeNow >= timeLast) {
			timeLast = timeNow;
			byte[] m_OneFrameBuffer = new byte[iFrameLen];
			System.arraycopy(data_Buf, iReadBeforeIndex, m_OneFrameBuffer, 0,iFrameLen);
			m_bGetIFrame = true;
			startDecode(m_OneFrameBuffer);
		}

	}

	/****************对帧数据进行解码****************/
	private boolean 		         changeChannel =false;
	/**
	 * Replaced by startSocket and the newSocket restart, which call Cleanup on the old instance
	 * first.
	 */
	private H264decode               Decode        = null;	
	private final int                MAXFRAMESIZE  = 20480;
	/**
	 * Skipped while the UI is in background mode or the socket is stopped. The decoder writes
	 * DecodeLength bytes into a fresh 912000-byte buffer per frame; BMPImage wraps them with the
	 * frame size into bytes BitmapFactory can decode.
	 */
	private void startDecode(byte[] m_OneFrameBuffer) throws IOException {
		if(false==p2pUiEngine4.getSingleUiEngine().isInBackgroundMode())
		{
			ByteBuffer out_Buffer      =ByteBuffer.allocate(912000);
			ByteBuffer m_inBuffer = ByteBuffer.wrap(m_OneFrameBuffer);
			if (p2pUiEngine4.getSingleUiEngine().getSocketRunning()){
				VideoFrameInfor FrameInfor = Decode.DecodeOneFrame(m_inBuffer,out_Buffer); 	

				if (FrameInfor.DecodeLength > 0) {	

					int frameWidth = FrameInfor.VideoWidth;
					int frameHeight = FrameInfor.VideoHeight;
					byte[]  temp = new byte[FrameInfor.DecodeLength];
					out_Buffer.position(0);
					out_Buffer.get(temp, 0, FrameInfor.DecodeLength);		
					BMPImage m_image = new BMPImage(temp,frameWidth,frameHeight);
					Bitmap bmpout = BitmapFactory.decodeByteArray(m_image.getByte(), 0, m_image.getByte().length);
					if (bmpout != null) p2pUiEngine4.getSingleUiEngine().setBitmap(bmpout);
					// A snapshot happens only when can[3] and saveImg4 are both set; the flag is
					// cleared first, so one frame is saved per request, and cap is set even if
					// saving failed.
					if (GlobalUtil.can[3])
					{
						if (GlobalUtil.saveImg4)
						{
							GlobalUtil.saveImg4 = false;
							try {
								SaveImg(bmpout);
							} catch (IOException e) {
								e.printStackTrace();
							}
							GlobalUtil.cap=true;
						}            	
					}

					// While recording, each decoded frame's BMPImage bytes are appended to
					// file_out[3] and counted in GlobalUtil.i; write errors are ignored.
					if (GlobalUtil.saveVideo4)
					{
						Buflength=m_image.getByte().length;   

						try {
							GlobalUtil.file_out[3].write(m_image.getByte(), 0, m_image.getByte().length);
							GlobalUtil.i++;
						} catch (Exception e) {
						}	            	  
					}

					// Ends the recording by closing the frame file and writing one info line of
					// fps|width|height|frame count|time|last frame size. The flag is cleared even
					// on failure so the close is not retried on every frame.
					if (GlobalUtil.VideoEnd4)
					{
						try {
							GlobalUtil.file_out[3].close();
							String infoma = GlobalUtil.m_iVideoFPS[3] + "|" + GlobalUtil.m_iWidth[3] + "|" + GlobalUtil.m_iHeight[3]
									+ "|" + GlobalUtil.i + "|" +GlobalUtil.time[3] + "|" + Buflength;
							GlobalUtil.info_out[3].write(infoma.getBytes());
							GlobalUtil.info_out[3].close();
							GlobalUtil.VideoEnd4 = false;
						} catch (Exception e) 
						{
							GlobalUtil.VideoEnd4 = false;
						}
					}
				} else {
					Log.e("","decode fail");
				}			
			}
		}
	}

	/**
	 * The file name is built from CH and the local time, with month + 1 because Time.month counts
	 * from 0; two saves in the same second share a name and the second overwrites the first. The
	 * bitmap is flipped vertically and stored as JPEG quality 100. SAVEOK is posted only when
	 * compress succeeds, and nothing is saved without mounted external storage.
	 */
	private void  SaveImg(Bitmap map) throws IOException  {
		Time now=new Time();
		now.setToNow();
		int vYear=now.year;
		int vMonth=now.month+1;
		int vDay=now.monthDay;
		int vHour=now.hour;
		int vMin=now.minute;
		int vSec=now.second;
		String m_szBmpname=GlobalUtil.CH+"-"+Integer.toString(vYear)+"-"+Integer.toString(vMonth)+"-"+Integer.toString(vDay)+"-"+Integer.toString(vHour)+"-"+Integer.toString(vMin)+"-"+Integer.toString(vSec);
		String status=Environment.getExternalStorageState();
		if(status.equals(Environment.MEDIA_MOUNTED))
		{ 	
			String file_name="/sdcard/ImageSave/";
			File m_file=new File(file_name);
			if (!m_file.exists()) {
				m_file.mkdir();
			}
			File mm_file=new File("/sdcard/ImageSave/"+GlobalUtil.currentm[3]+"/");
			if (!mm_file.exists()) {
				mm_file.mkdir();
			}

			File imageFile=new File("/sdcard/ImageSave/"+GlobalUtil.currentm[3]+"/"+m_szBmpname+".jpg");
			if (!imageFile.exists()) {
				imageFile.createNewFile();
			}
			Matrix matrix = new Matrix();
			matrix.postScale(1, -1);

			if (map != null) {
				Bitmap myBitmap = null;
				try {
					myBitmap = Bitmap.createBitmap(map, 0, 0,
							map.getWidth(), map.getHeight(), matrix,
							true);
				} catch (IllegalArgumentException e1) {
					e1.printStackTrace();
					return;
				}
				try {
					BufferedOutputStream bos=new BufferedOutputStream(new FileOutputStream(imageFile));
					try {
						boolean saveres=myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
						if (saveres) {
							bos.flush();
							p2pUiEngine4.getSingleUiEngine().onGetHandlerMessage(GlobalUtil.SAVEOK);
						}
					} finally {
						bos.close();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}		
		}		
	}

	/**
	 * Logs the result (1 means success) and clears changeChannel whatever the outcome.
	 */
	public void OnChannelDataResponse(int iReadBeforeIndex)
	{
		TLV_V_ChannelResponse channel_res = null;
		try {
			channel_res = TLV_V_ChannelResponse.deserialize(data_Buf, iReadBeforeIndex);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(channel_res.result == 1){
			Log.e("","channel request succ");
		} else {
			Log.e("","channel request fail");
		}
		changeChannel = false;
	}

	/////////////////////////////////////////用户登入设备////////////////////////////////////////////////////////	
	private void OnLoginResponse(int iReadBeforeIndex) {
		TLV_V_LoginResponse loginRespond = null;
		try {
			loginRespond = TLV_V_LoginResponse.deserialize(data_Buf, iReadBeforeIndex);
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (loginRespond.result == 1) {
			listener.onGetHandlerMessage(GlobalUtil.LOGINSUCCESS);
			Log.e("","Login success");
		} else {
			listener.onGetHandlerMessage(GlobalUtil.LOGINFAIL);
			run_again = false;
			isLoginErr = true;
			Log.e("","Login Fail");
		}

	}

	/**
	 * Byte sizes used by the parser; they must match the serialized sizes of OwspPacketHeader and
	 * TLV_HEADER.
	 */
	int OWSPACKETSIZE = 8;
	int TVLHEADERSIZE = 4;
	/**
	 * Raised by SendUserPass and SendPtzCommand; SendChannelRequest sends the current value
	 * without raising it.
	 */
	private int m_sequence = 1;
	/**
	 * Builds one packet with three records: type 40 (version 3.7), type 72 (phone info) and type
	 * 41 (login). packet_length is the sum of their header-plus-body sizes plus 4, which matches
	 * what onReceive expects.
	 */
	private void SendUserPass() throws IOException {
		Log.e("","User:"+GlobalUtil.UserName+"-Pass:"+GlobalUtil.PassWorld);
		OwspPacketHeader owsheader = new OwspPacketHeader();
		owsheader.packet_seq = m_sequence++;

		int total =0;
		TLV_HEADER header = new TLV_HEADER();       
		header.tlv_type = 40;       		
		TLV_V_VersionInfoRequest ver_request = new TLV_V_VersionInfoRequest();
		ver_request.versionMajor = 3;
		ver_request.versionMinor = 7;
		header.tlv_len = TLV_V_VersionInfoRequest.GetStructSize();		
		total = total + TLV_HEADER.GetStructSize() + TLV_V_VersionInfoRequest.GetStructSize();

		TLV_HEADER phoneheader = new TLV_HEADER();       
		phoneheader.tlv_type = 72;
		phoneheader.tlv_len  = TLV_V_PhoneInfoRequest.GetStructSize();
		TLV_V_PhoneInfoRequest phonerequest = new TLV_V_PhoneInfoRequest();
		int i  = 0;
		String strBlackBerry = "MOBILE" ; 
		byte[]  m_temp = strBlackBerry.getBytes();

		// Copies a fixed ASCII string followed by a zero terminator; equipmentOS must be longer
		// than the string.
		for(i = 0;i<strBlackBerry.length();++i){
			phonerequest.equipmentOS[i] = m_temp[i];		
		}
		phonerequest.equipmentOS[strBlackBerry.length()] = 0;
		String strMAc = "0001000";
		m_temp = strMAc.getBytes();
		for(i = 0;i<strMAc.length();++i){
			phonerequest.equipmentIdentity[i] = m_temp[i];		
		}
		phonerequest.equipmentIdentity[strMAc.length()] = 0;
		total = total + TLV_HEADER.GetStructSize() + TLV_V_PhoneInfoRequest.GetStructSize();


		TLV_HEADER loginheader = new TLV_HEADER();       
		loginheader.tlv_type = 41;
		TLV_V_LoginRequest login_request = new TLV_V_LoginRequest();

		i = 0;

		m_temp = GlobalUtil.UserName[3].getBytes();
		// Leaves room for the terminator: with a 32-byte field and a 40-byte name, 31 bytes are
		// copied and byte 31 is set to 0.
		int length = Math.min(m_temp.length, login_request.userName.length - 1);
		for(i = 0;i<length;++i){
			login_request.userName[i] = m_temp[i];		
		}
		login_request.userName[length] = 0;

		m_temp = GlobalUtil.PassWorld[3].getBytes();
		length = Math.min(m_temp.length, login_request.password.length - 1);
		for(i = 0;i<length;++i){
			login_request.password[i] = m_temp[i];		
		}
		login_request.password[length] = 0;

		login_request.channel = (byte)GlobalUtil.m_iCurChannelIndex4;
		Log.e("","m_iCurChannelIndex:"+GlobalUtil.m_iCurChannelIndex4);
		login_request.deviceId  = 1 ;
		login_request.flag  = 0 ;
		loginheader.tlv_len = TLV_V_LoginRequest.GetStructSize();

		owsheader.packet_length = total + (TLV_HEADER.GetStructSize() + 
				TLV_V_LoginRequest.GetStructSize())+4 ;


		ByteArrayOutputStream bas = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bas);
		dos.write(owsheader.serialize());
		dos.write(header.serialize());
		dos.write(ver_request.serialize());
		dos.write(phoneheader.serialize());
		dos.write(phonerequest.serialize());
		dos.write(loginheader.serialize());
		dos.write(login_request.serialize());
		dos.close();
		bas.close();
		Log.e("","username:"+GlobalUtil.UserName+";passwrold:"+GlobalUtil.PassWorld);
		byte[] data = bas.toByteArray();
		m_Output.write(data, 0, data.length); 
		m_Output.flush();
	}
	////////////////////////////////////////////处理远程端数据反馈///////////////////////////////////////////////////////////////////////

	TLV_V_DVSInfoRequest dvsinfo = null; 
	/**
	 * Stores the channel count only if none is stored yet and resets the timestamps. checkMode 2
	 * runs CheckLt on this receive thread, so parsing waits for its HTTP request; a failed check
	 * stops the socket, blocks retries and posts 14.
	 */
	public void OnDVSInforRequest(int iReadBeforeIndex) {
		try {
			dvsinfo = TLV_V_DVSInfoRequest.deserialize(data_Buf, iReadBeforeIndex);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(GlobalUtil.m_iTotalCount2[3] <= 0) {
			GlobalUtil.m_iTotalCount2[3] =dvsinfo.channleNumber;		
		}
		Log.e("","m_iTotalCount:" + GlobalUtil.m_iTotalCount2[3]);
		String shibiema = new String(dvsinfo.companyIdentity);
		listener.onGetHandlerMessage(GlobalUtil.UPDATACHANNEL);
		GlobalUtil.CheckSuccess = true;
		timeLast = 0;
		timeNow = 0;
		if (GlobalUtil.checkMode == 0)  {

		} else if (GlobalUtil.checkMode == 1) {

		} else if (GlobalUtil.checkMode == 2) {
			if(!CheckLt(dvsinfo.equipmentIdentity,dvsinfo.companyIdentity)){
				GlobalUtil.CheckSuccess = false;
				run_again = false;
				p2pUiEngine4.getSingleUiEngine().stopSocket();
				listener.onGetHandlerMessage(14);	
			}
		}

		// Once per start or newSocket restart, a background thread sends the device identifiers
		// and fixed client strings, each RC4-encrypted and Base64-encoded, as query parameters of
		// a POST; the reply body is read but not used.
		if(sendInfo){
			sendInfo = false;
			new Thread(){
				public void run() {			
					String KEY = "AUTH_REQUEST_KEY_PLACEHOLDER";	
					String mac = new String(Base64.encode(RC4Test.RC4(dvsinfo.equipmentIdentity, KEY))); 
					String imei = new String(Base64.encode(RC4Test.RC4(dvsinfo.companyIdentity, KEY)));
					String shouji = new String(Base64.encode(RC4Test.RC4("Android".getBytes(), KEY)));
					String bofangqi =  new String(Base64.encode(RC4Test.RC4("eyePlay".getBytes(), KEY)));
					String bofangbanben = new String(Base64.encode(RC4Test.RC4("1.0.1".getBytes(), KEY)));
					String url = String.format("http://wap.p2p-service.example/p2p_count.php?M=%s&L=%s&P=%s&PN=%s&PV=%s",mac,imei,shouji,bofangqi,bofangbanben);
					DefaultHttpClient mHttpClient = new DefaultHttpClient();
					HttpPost mPost = new HttpPost(url);
					List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();					
					try {
						mPost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					try {
						HttpResponse response=mHttpClient.execute(mPost);
						int res=response.getStatusLine().getStatusCode();
						if (res==200) {
							HttpEntity entity=response.getEntity();
							String retString=null;
							if (entity!=null) {
								retString=EntityUtils.toString(entity);
							}
						}
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				};
			}.start();  
		}


	}

	/**
	 * Encrypts each value with the request key and Base64-encodes it, fetches the reply through
	 * getString, then Base64-decodes and decrypts it with the response key and parses it as XML.
	 * It returns true only if the last Result element seen has value 1; parse errors leave value
	 * at 0 and so return false.
	 */
	public  boolean CheckLt(byte[] equipmentIdentity,byte[] companyIdentity){
		String KEY = "AUTH_REQUEST_KEY_PLACEHOLDER";
		String mac = new String(Base64.encode(RC4Test.RC4(equipmentIdentity, KEY))); 

		String imei = new String(Base64.encode(RC4Test.RC4(getIMEI().getBytes(),KEY)));
		String ip = new String(Base64.encode(RC4Test.RC4(GlobalUtil.ip_address[3].getBytes(),KEY)));
		String port = new String(Base64.encode(RC4Test.RC4((""+GlobalUtil.port[3]).getBytes(),KEY)));
		String name = new String(Base64.encode(RC4Test.RC4("SampleBrand".getBytes(),KEY)));
		String shibiema = new String(Base64.encode(RC4Test.RC4(companyIdentity,KEY)));

		String url = String.format("http://wap.p2p-service.example/p2p_com_auth.php?M=%s&I=%s&P=%s&D=%s&N=%s&L=%s",mac,imei,ip,port,name,shibiema);
		Log.e("","url:"+url);
		byte[] data = getString(url);		
		KEY = "AUTH_RESPONSE_KEY_PLACEHOLDER";
		String response = new String(RC4Test.RC4(Base64.decode(data),KEY));
		Log.e("","response:"+response);
		int value=0;
		XmlPullParser parser= Xml.newPullParser();
		try {
			parser.setInput(new StringReader(response));
			int eventType=parser.getEventType();
			while (eventType!=XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String strTag=parser.getName();
					if (strTag.equals("Result")) {
						value=Integer.parseInt(parser.getAttributeValue(null,"value"));
					}
					break;
				}
				parser.next();
				eventType=parser.getEventType();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.e("","value:"+value);
		if(value==1){
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reads the device ID through TelephonyManager, which needs the phone-state permission on
	 * Android.
	 */
	public String getIMEI(){
		Context context =p2pUiEngine4.getSingleUiEngine().getContext();
		TelephonyManager tm = (TelephonyManager) context  
				.getSystemService(Context.TELEPHONY_SERVICE);  
		String imei = tm.getDeviceId(); 
		return imei;

	}

	/**
	 * Uses the identifier bytes before the first zero. The result is false only when "-1" appears
	 * in the decrypted reply at a position after its first character.
	 */
	private boolean CheckMac(byte[] equipmentIdentity) {
		String test = new String(equipmentIdentity);
		int index = test.indexOf((char)0);
		String sub = test.substring(0, index);
		System.out.println("sbu:"+sub);
		String KEY = "MAC_REQUEST_KEY_PLACEHOLDER";
		String mac = new String(Base64.encode(RC4Test.RC4(sub.getBytes(), KEY))); 

		String imei = new String(Base64.encode(RC4Test.RC4(getIMEI().getBytes(),KEY)));
		String ip = new String(Base64.encode(RC4Test.RC4(GlobalUtil.ip_address[3].getBytes(),KEY)));
		String port = new String(Base64.encode(RC4Test.RC4((""+GlobalUtil.port).getBytes(),KEY)));
		String url = String.format("http://wap.p2p-service.example/p2p_auth.php?mac=%s&imei=%s&ip=%s&port=%s",mac,imei,ip,port);
		System.out.println("url:"+url);
		byte[] data = getString(url);		
		KEY = "MAC_RESPONSE_KEY_PLACEHOLDER";
		String response = new String(RC4Test.RC4(data,KEY));
		System.out.println("response:"+response);
		return (response.indexOf("-1") <= 0);
	}

	/**
	 * Returns the body only on HTTP 200 and null otherwise; the array is sized from Content-Length
	 * and filled by a single read call.
	 */
	private byte[] getString(String aUrl) {
		try {			
			URL url = new URL(aUrl);
			HttpURLConnection http_get = (HttpURLConnection) url.openConnection();
			if (http_get.getResponseCode() == 200) {
				int length =	http_get.getContentLength();
				byte[] data = new byte[length];
				InputStream is = http_get.getInputStream();
				is.read(data);				
				return data;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	//////////////////////////////////////////////////udp 接受视频数据////////////////////////////////////////////////////
	private DatagramSocket udpReceiveSocket  = null;
	private DatagramPacket udpReceivePacket  = null;
	byte[] frameBuffer=new byte[10240];
	/**
	 * Binds UDP port 2110 once; the packet reuses the 10240-byte frameBuffer for every receive.
	 */
	private void InitReceiveDataSocket() throws SocketException
	{
		if(udpReceiveSocket == null) {
			udpReceiveSocket = new DatagramSocket(2110);
			udpReceivePacket = new DatagramPacket(frameBuffer,frameBuffer.length);	
		}
	}
	/**
	 * changeChannel stays true until OnChannelDataResponse clears it.
	 */
	public void changeChannel(int num){
		SendChannelRequest((byte)GlobalUtil.m_iCurChannelIndex4, (byte)num);
		changeChannel = true;
		Log.e("","change channel to :"+num);
	}
	////////////////////////////////////////////////发送切换频道信息///////////////////////////////////////////////////////////////////////////////
	public boolean SendChannelRequest(byte srcChannel,byte destChannel) {
		ByteArrayOutputStream bas = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bas);
		TLV_HEADER    header  = new TLV_HEADER();
		header.tlv_type = 64;
		header.tlv_len  = TLV_V_ChannelRequest.GetStructSize();
		TLV_V_ChannelRequest channel_request = new TLV_V_ChannelRequest();
		channel_request.sourceChannel = srcChannel;
		channel_request.destChannel   = destChannel;
		int total_len = 0;
		try {
			// ISO-8859-1 maps each byte to one char, so the length counts bytes.
			total_len = new String(header.serialize(), StandardCharsets.ISO_8859_1).concat(new String(channel_request.serialize(), StandardCharsets.ISO_8859_1)).length()+4;
		} catch (IOException e) {
			return false;
		}
		OwspPacketHeader owsheader = new OwspPacketHeader();
		owsheader.packet_length    = total_len;
		owsheader.packet_seq       = m_sequence;
		try {
			dos.write(owsheader.serialize());	
			dos.write(header.serialize());	
			dos.write(channel_request.serialize());
		} catch (IOException e) {
			return false;
		}	  
		try {
			m_Output.write(bas.toByteArray());
			m_Output.flush();
			bas.close();
			dos.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} 
		this.m_bGetIFrame = false;
		GlobalUtil.m_iCurChannelIndex4 = destChannel;
		Log.e("","change Channel");
		timeLast = 0;
		timeNow = 0;
		return true;
	}

	/**
	 * Sends a type 51 control record only while the socket runs and an output stream exists. It
	 * returns true even when the write failed; false means nothing was sent.
	 */
	private boolean SendPtzCommand(int iDeviceID, byte iChannel, byte iCommand)
	{			
		if ((p2pUiEngine4.getSingleUiEngine().getSocketRunning()) && (m_Output != null)) 
		{   	    			
			TLV_HEADER header = new TLV_HEADER();
			header.tlv_type = 51;			
			header.tlv_len = TLV_V_ControlRequest.GetStructSize();
			TLV_V_ControlRequest ctrl_request = new TLV_V_ControlRequest();
			ctrl_request.cmdCode = iCommand;
			ctrl_request.deviceId  = iDeviceID;
			ctrl_request.channel = iChannel;
			// ISO-8859-1 maps each byte to one char and back, so the packet's bytes and length survive.
			String strMessage = null;
			try {
				strMessage = new String(header.serialize(), StandardCharsets.ISO_8859_1).concat(new String(ctrl_request.serialize(), StandardCharsets.ISO_8859_1));
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			int total_len = strMessage.length() + 4;
			OwspPacketHeader owsheader = new OwspPacketHeader();
			owsheader.packet_length = total_len;
			owsheader.packet_seq = m_sequence++;
			String strSendMessage = null;
			try {
				strSendMessage = new String(owsheader.serialize(), StandardCharsets.ISO_8859_1).concat(strMessage);
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				m_Output.write(strSendMessage.getBytes(StandardCharsets.ISO_8859_1));
			} catch (IOException e) {
				e.printStackTrace();
			} 		
			return true;
		}		
		return false;
	}

	/**
	 * Byte.parseByte(Integer.toString(x)) gives (byte) x for −128..127 and throws
	 * NumberFormatException outside that range, so a channel index above 127 throws.
	 */
	void PtzStop() {
		SendPtzCommand(1, Byte.parseByte(Integer.toString(GlobalUtil.m_iCurChannelIndex4)), Byte.parseByte(Integer.toString(0)));
	}

	/**
	 * Maps action names to command codes: up 9, down 10, left 11, right 12, add 13, sub 14,
	 * focus_add 8, focus_sub 7, zoom_add 6, zoom_sub 5. "capture", "full" and unknown names send
	 * nothing.
	 */
	void PtzCommand(String action) {		
		if (action.equals("up")){
			SendPtzCommand(1, Byte.parseByte(Integer.toString(GlobalUtil.m_iCurChannelIndex4)), Byte.parseByte(Integer.toString(9)));
		} else if (action.equals("down")){
			SendPtzCommand(1, Byte.parseByte(Integer.toString(GlobalUtil.m_iCurChannelIndex4)), Byte.parseByte(Integer.toString(10)));
		} else if (action.equals("left")){
			SendPtzCommand(1, Byte.parseByte(Integer.toString(GlobalUtil.m_iCurChannelIndex4)), Byte.parseByte(Integer.toString(11)));
		} else if (action.equals("right")){
			SendPtzCommand(1, Byte.parseByte(Integer.toString(GlobalUtil.m_iCurChannelIndex4)), Byte.parseByte(Integer.toString(12)));
		} else if (action.equals("add")){
			SendPtzCommand(1, Byte.parseByte(Integer.toString(GlobalUtil.m_iCurChannelIndex4)), Byte.parseByte(Integer.toString(13)));
		} else if (action.equals("sub")){
			SendPtzCommand(1, Byte.parseByte(Integer.toString(GlobalUtil.m_iCurChannelIndex4)), Byte.parseByte(Integer.toString(14)));
		} else if (action.equals("focus_add")){
			SendPtzCommand(1, Byte.parseByte(Integer.toString(GlobalUtil.m_iCurChannelIndex4)), Byte.parseByte(Integer.toString(8)));
		} else if (action.equals("focus_sub")){
			SendPtzCommand(1, Byte.parseByte(Integer.toString(GlobalUtil.m_iCurChannelIndex4)), Byte.parseByte(Integer.toString(7)));
		} else if (action.equals("zoom_add")){
			SendPtzCommand(1, Byte.parseByte(Integer.toString(GlobalUtil.m_iCurChannelIndex4)), Byte.parseByte(Integer.toString(6)));
		} else if (action.equals("zoom_sub")){
			SendPtzCommand(1, Byte.parseByte(Integer.toString(GlobalUtil.m_iCurChannelIndex4)), Byte.parseByte(Integer.toString(5)));			
		} else if (action.equals("capture")){

		} else if (action.equals("full")){
		}
	}


}
