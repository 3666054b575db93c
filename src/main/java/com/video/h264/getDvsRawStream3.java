package com.video.h264;

import android.app.Service;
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

public class getDvsRawStream3 implements Runnable {
	InputStream mReceInput;
	OutputStream mSendOutput;
	/**
	 * Streams of the current socket, set in run and written by SendUserPass, SendChannelRequest
	 * and SendPtzCommand.
	 */
	private InputStream m_Input;
	private OutputStream m_Output;

	private p2pEventListener listener;
	/**
	 * timeNow holds the timestamp of the latest type-99 record and timeLast the timestamp of the
	 * last accepted frame. A frame is decoded only while timeNow >= timeLast, so both are reset to
	 * 0 on connect, on channel change and on device info.
	 */
	private int timeNow, timeLast;

	private final int timeout = 30000;
	/**
	 * Each automatic restart at the end of run decrements this, and a restart happens only while
	 * it is above 5. Starting from 10, at most five restarts happen in a row (10 to 5). Every
	 * chunk read resets it to 10.
	 */
	private int connectTime = 10;
	/**
	 * Set by startSocket and by the newSocket restart. The first device-info record after that
	 * starts one background report and clears it.
	 */
	private boolean sendInfo = false;
	/**
	 * When set and no automatic restart is taken, run rebuilds the decoder and the state and opens
	 * a new connection.
	 */
	private boolean newSocket = false;
	/**
	 * Cleared by a failed login or a failed device check, so the end of run does not retry.
	 */
	private boolean run_again = false;
	/**
	 * Set by a failed login so that the end-of-stream path does not also send LINKERROR.
	 */
	boolean isLoginErr = false;
	getDvsRawStream3(p2pEventListener listener) {
		this.listener = listener;
	}

	/**
	 * Bytes between the read and write index have been received but not yet parsed. The code keeps
	 * read <= write <= data_Buf.length.
	 */
	private int m_DataBufReadIndex = 0;
	private int m_DataBufWriteIndex = 0;

	private final int MAXSIZE = 11024;
	private byte[] data_Buf = new byte[330720];

	private boolean m_bGetIFrame = false;
	private H264decode Decode = null;
	private int Buflength = 0;

	/**
	 * The packet header takes 8 bytes and each TLV header 4. A packet's payload is packet_length -
	 * 4 bytes after its header, so packet_length 24 means 8 + 20 bytes in total.
	 */
	int OWSPACKETSIZE = 8;
	int TVLHEADERSIZE = 4;

	/**
	 * Sequence number written into outgoing packet headers. SendUserPass and SendPtzCommand
	 * advance it.
	 */
	private int m_sequence = 1;

	TLV_V_DVSInfoRequest dvsinfo = null;



	public void run_again() {
		run_again = true;

	}

	public void setNewSocket(boolean socket) {
		newSocket = socket;

	}

	public void setRunAgain(boolean runagain) {
		run_again = runagain;
	}

	public void startSocket() {
		if (Decode != null) {
			Decode.Cleanup();
			Decode = null;
		}

		newSocket = false;
		Decode = new H264decode();
		connectTime = 10;
		run_again = true;
		sendInfo = true;
		m_bGetIFrame = false;
		Thread s = new Thread(this);
		s.start();

	}

	@Override
	public void run() {
		timeLast = 0;
		timeNow = 0;
		p2pUiEngine3.getSingleUiEngine().socketRunning();
		Socket socket = null;
		boolean errHappen = false;
		// Retrying is the default for every attempt. Only a login failure or a failed device check
		// during this connection turns it off.
		run_again = true;
		isLoginErr = false;
		try {
			listener.onGetHandlerMessage(GlobalUtil.CONNECTION);

			// Resetting the indexes keeps leftover bytes from an earlier connection from being
			// parsed as part of this one.
			m_DataBufWriteIndex = 0;
			m_DataBufReadIndex = 0;

			
			socket = new Socket();
			// The connect attempt waits up to 30000 ms. Reads time out after 10000 ms with an
			// IOException, which ends the loop as an error.
			socket.connect(new InetSocketAddress(GlobalUtil.ip_address[2],
					GlobalUtil.port[2]), timeout);
			socket.setKeepAlive(true);
			socket.setSoTimeout(10000);
			m_Input = socket.getInputStream();
			m_Output = socket.getOutputStream();

			
			
			
			// The login packet must go out first, because the device sends its TLV replies only in
			// response to it.
			SendUserPass();
			byte[] tempBuf = new byte[2048];
			int iGetLength = 0;
			p2pUiEngine3.getSingleUiEngine().socketRunning();
			while (p2pUiEngine3.getSingleUiEngine().getSocketRunning()) {
				// A read of -1 means the peer closed the stream. That stops the socket and reports
				// LINKERROR unless the login had already failed.
				iGetLength = m_Input.read(tempBuf, 0, 2048);
				if (iGetLength == -1) {
					p2pUiEngine3.getSingleUiEngine().stopSocket();
					if (!isLoginErr) {
						listener.onGetHandlerMessage(GlobalUtil.LINKERROR);
					}
					break;
				}
				OnReceiveDataPackage(tempBuf, iGetLength);
				connectTime = 10;
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
			errHappen = true;
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("", "io ex:" + e.getMessage());
			errHappen = true;
			p2pUiEngine3.getSingleUiEngine().stopSocket();
		} catch (Exception e) {
			errHappen = true;
			p2pUiEngine3.getSingleUiEngine().stopSocket();
		}

		// Input and output are shut down before the socket is closed in the finally block, so the
		// close still runs if a shutdown throws.
		try {
			if (socket != null) {
				try {
					socket.shutdownInput();
					socket.shutdownOutput();
				} finally {
					socket.close();
				}
			}
			
			
			if (m_Input != null && m_Output != null) {
				m_Input.close();
				m_Output.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (errHappen) {
			listener.onGetHandlerMessage(GlobalUtil.LINKERROR);
		}

		// An automatic retry needs run_again still true and connectTime above 5. Otherwise, a
		// pending newSocket request starts a completely fresh session with the bitmap cleared.
		if (run_again && connectTime > 5) {
			connectTime--;
			run_again = false;
			Thread s = new Thread(this);
			s.start();
		} else {
			if (newSocket) {
				if (Decode != null) {
					Decode.Cleanup();
					Decode = null;
				}
				Decode = new H264decode();
				newSocket = false;
				connectTime = 10;
				run_again = true;
				sendInfo = true;
				m_bGetIFrame = false;
				p2pUiEngine3.getSingleUiEngine().setBitmap(null);
				Thread s = new Thread(this);
				s.start();
			}
		}

	}

	/**
	 * Appends one received chunk, first compacting data_Buf when the chunk would run past its end.
	 * Example: with write at 330000, read at 329000 and 2048 new bytes, the 1000 unparsed bytes
	 * move to the start, write becomes 1000 and then 3048. If the chunk still does not fit after
	 * compaction, the socket is stopped.
	 */
	private void OnReceiveDataPackage(byte[] data, int iLength) {
		if (m_DataBufWriteIndex + iLength > 330720) {
			// 缓冲区不足，将未处理的数据移到开头
			int iTan = m_DataBufWriteIndex - m_DataBufReadIndex;

			System.arraycopy(data_Buf, m_DataBufReadIndex, data_Buf, 0, iTan);
			m_DataBufWriteIndex = 0;
			m_DataBufReadIndex = 0;
			m_DataBufWriteIndex += iTan;
			if (m_DataBufWriteIndex + iLength > data_Buf.length) {
				p2pUiEngine3.getSingleUiEngine().stopSocket();
				return;
			}
		}

		System.arraycopy(data, 0, data_Buf, m_DataBufWriteIndex, iLength);
		m_DataBufWriteIndex += iLength;

		// Parses one complete packet per call until more bytes are needed or the socket has been
		// stopped.
		while (onReceive()) {
			if(!p2pUiEngine3.getSingleUiEngine().getSocketRunning()) {
				break;
			}
		}
	}

	/**
	 * Returns true after consuming one whole packet, or after skipping a packet with a bad TLV.
	 * Returns false when the buffer is empty or holds only part of a packet, or when parsing must
	 * stop.
	 */
	private boolean onReceive() {
		if (m_DataBufReadIndex == m_DataBufWriteIndex) {
			// 全部读取完成
			return false;
		}
		if (m_DataBufWriteIndex - m_DataBufReadIndex >= OWSPACKETSIZE) {// owsheader完整
			try {
				OwspPacketHeader m_head = OwspPacketHeader.deserialize(
						data_Buf, m_DataBufReadIndex);
				// A packet_length below 4, or one whose payload could never fit in data_Buf, stops
				// the socket, because such a packet could never be completed.
				if (m_head.packet_length < 4
						|| m_head.packet_length - 4 > data_Buf.length - OWSPACKETSIZE) {
					p2pUiEngine3.getSingleUiEngine().stopSocket();
					return false;
				}
				int packetEnd = m_DataBufReadIndex + OWSPACKETSIZE
						+ m_head.packet_length - 4;
				// Nothing is consumed until the whole packet is in the buffer. A partial packet
				// waits for the next chunk.
				if (m_DataBufWriteIndex - m_DataBufReadIndex >= OWSPACKETSIZE
						+ m_head.packet_length - 4) {// 剩下的包满足数据完整
					int iLeft = m_head.packet_length - 4;
					TLV_HEADER header = null;
					// The read index advances by each TLV's full length, so read index + 8 always
					// points at the next TLV header. Example: TLVs with tlv_len 10 and 20 at read
					// r are found at r+8 and r+22, leaving read at r+38. The final +8 then gives
					// r+46, the packet's end for packet_length 42.
					while (iLeft >= TVLHEADERSIZE) {
						// 解析一个TLV
						try {
							header = TLV_HEADER
									.deserialize(data_Buf, m_DataBufReadIndex
											+ OWSPACKETSIZE);
						} catch (IOException e) {
							return false;
						}
						int length = TVLHEADERSIZE + header.tlv_len;
						// A negative length or a TLV running past the packet abandons the rest of
						// this packet by jumping straight to its computed end.
						if (header.tlv_len < 0 || length > iLeft) {
							m_DataBufReadIndex = packetEnd;
							return true;
						}
						iLeft -= length;

						// Each handler receives the offset just past the TLV header. Type 64 is
						// sent by SendChannelRequest and answers are handled as type 65.
						switch (header.tlv_type) {
						case 199:
						case 200: {
							OnStreamFormatInfo(m_DataBufReadIndex
									+ OWSPACKETSIZE + TVLHEADERSIZE);
						}
							break;
						case 42:
							OnLoginResponse(m_DataBufReadIndex + OWSPACKETSIZE
									+ TVLHEADERSIZE);
							break;

						case 65:
							OnChannelDataResponse(m_DataBufReadIndex
									+ OWSPACKETSIZE + TVLHEADERSIZE);
							break;
						case 100: {
							OnVideoIFrameData(
									m_DataBufReadIndex + OWSPACKETSIZE
											+ TVLHEADERSIZE, header.tlv_len);

						}
							break;
						case 102: {
							OnVideoPFrameData(
									m_DataBufReadIndex + OWSPACKETSIZE
											+ TVLHEADERSIZE, header.tlv_len);
						}
							break;
						case 99: {

							OnvideoFrameInfo(m_DataBufReadIndex
									+ OWSPACKETSIZE + TVLHEADERSIZE);

						}
							break;
						case 70: {
							OnDVSInforRequest(m_DataBufReadIndex + OWSPACKETSIZE + TVLHEADERSIZE);
						}
							break;
						default:
							break;
						}
						m_DataBufReadIndex += length;
					}
					m_DataBufReadIndex += OWSPACKETSIZE;
					return true;
				} else {
					return false;
				}
			} catch (IOException e) {
				return false;
			}

		} else {
			return false;
		}
	}

	private void OnvideoFrameInfo(int iReadBeforeIndex) throws IOException {
		TLV_V_VideoFrameInfo stream_format = null;
		try {
			stream_format = TLV_V_VideoFrameInfo.deserialize(data_Buf,
					iReadBeforeIndex);
		} catch (IOException e) {
			e.printStackTrace();
		}
		timeNow = stream_format.time;
	
		System.out.println("时间戳:"+timeNow);

	}

	public void OnVideoPFrameData(int iReadBeforeIndex, int iFrameLen)
			throws IOException {
		if (timeNow >= timeLast) {
			timeLast = timeNow;
			if (m_bGetIFrame) {
				byte[] m_OneFrameBuffer = new byte[iFrameLen];
				System.arraycopy(data_Buf, iReadBeforeIndex, m_OneFrameBuffer,
						0, iFrameLen);
				startDecode(m_OneFrameBuffer);
			}
		}
	}

	/**
	 * Stores the frame rate, bitrate and size for slot 2. When a size is already stored and both
	 * width and height differ from it, the stored size is zeroed, the socket stops and SHOW_ERROR
	 * is sent. A change in only one dimension is accepted.
	 */
	public void OnStreamFormatInfo(int iReadBeforeIndex) {

		TLV_V_StreamDataFormat stream_format = null;
		try {
			stream_format = TLV_V_StreamDataFormat.deserialize(data_Buf,
					iReadBeforeIndex);
		} catch (IOException e) {
			e.printStackTrace();
		}
		GlobalUtil.m_iVideoFPS[2] = stream_format.framerate;
		int videoWidth = stream_format.width;
		int videoHeight = stream_format.height;

		GlobalUtil.m_iVideoBitrate[2] = stream_format.videobitrate;

		if (GlobalUtil.m_iWidth[2] == 0) {
			GlobalUtil.m_iWidth[2] = videoWidth;
			GlobalUtil.m_iHeight[2] = videoHeight;
		} else if (videoWidth != GlobalUtil.m_iWidth[2]
				&& videoHeight != GlobalUtil.m_iHeight[2]) {
			GlobalUtil.m_iWidth[2] = 0;
			GlobalUtil.m_iHeight[2] = 0;
			p2pUiEngine3.getSingleUiEngine().stopSocket();
			listener.onGetHandlerMessage(GlobalUtil.SHOW_ERROR);
			return;
		}
		GlobalUtil.m_iWidth[2] = videoWidth;
		GlobalUtil.m_iHeight[2] = videoHeight;

		listener.onGetHandlerMessage(GlobalUtil.UPDATAFPS);
	}

	public void OnVideoIFrameData(int iReadBeforeIndex, int iFrameLen)
			throws IOException {

		if (timeNow >= timeLast) {
			timeLast = timeNow;
			byte[] m_OneFrameBuffer = new byte[iFrameLen];
			System.arraycopy(data_Buf, iReadBeforeIndex, m_OneFrameBuffer, 0,
					iFrameLen);
			m_bGetIFrame = true;
			startDecode(m_OneFrameBuffer);
		}
	}

	/**
	 * Skips decoding in background mode. Otherwise it decodes into a 912000-byte buffer, copies
	 * DecodeLength bytes into a BMPImage and converts that to a Bitmap for the UI engine. Decoding
	 * also requires the socket to be running.
	 */
	private void startDecode(byte[] m_OneFrameBuffer) throws IOException {
		if(p2pUiEngine3.getSingleUiEngine().isInBackgroundMode()) {
			return;
		}
		ByteBuffer rgbBuffer = ByteBuffer.allocate(912000);
		ByteBuffer h264Buffer = ByteBuffer.wrap(m_OneFrameBuffer);
		VideoFrameInfor frameInfo;
		if(p2pUiEngine3.getSingleUiEngine().getSocketRunning()) {
			frameInfo = Decode.DecodeOneFrame(h264Buffer,
					rgbBuffer);
			
			if (frameInfo.DecodeLength > 0) {
				int frameWidth = frameInfo.VideoWidth;
				int frameHeight = frameInfo.VideoHeight;

				byte[] bmpBuf = new byte[frameInfo.DecodeLength];
				rgbBuffer.position(0);
				rgbBuffer.get(bmpBuf, 0, frameInfo.DecodeLength);	
			
				BMPImage bmpImg = new BMPImage(bmpBuf, frameWidth, frameHeight);	
				Bitmap bitmap = BitmapFactory.decodeByteArray(bmpImg.getByte(),
						0, bmpImg.getByte().length);
				if (bitmap != null) {
					p2pUiEngine3.getSingleUiEngine().setBitmap(bitmap);
				}
				// saveImg3 is cleared before saving, so each request produces exactly one
				// snapshot.
				if (GlobalUtil.can[2] == true && GlobalUtil.saveImg3 == true) {
					GlobalUtil.saveImg3 = false;
					try {
						SaveImg(bitmap);
					} catch (IOException e) {
						e.printStackTrace();
					}
					GlobalUtil.cap = true;
				}
				// Each decoded frame's BMP bytes are appended to file_out[2], and GlobalUtil.i
				// counts the frames written.
				if (GlobalUtil.saveVideo3) {
					this.Buflength = bmpImg.getByte().length;
					try {
						GlobalUtil.file_out[2].write(bmpImg.getByte(), 0, bmpImg.getByte().length);
						GlobalUtil.i++;
					} catch (Exception e) {
					}
				}
				// Ending a recording closes the frame file and writes one line to info_out[2] as
				// fps|width|height|frame count|time[2]|bytes of the last frame.
				if (GlobalUtil.VideoEnd3) {
					try {
						GlobalUtil.file_out[2].close();
						StringBuilder infbuffer = new StringBuilder();
						String infoma = infbuffer
								.append(GlobalUtil.m_iVideoFPS[2]).append("|")
								.append(GlobalUtil.m_iWidth[2]).append("|")
								.append(GlobalUtil.m_iHeight[2]).append("|")
								.append(GlobalUtil.i).append("|")
								.append(GlobalUtil.time[2]).append("|")
								.append(this.Buflength).toString();
						GlobalUtil.info_out[2].write(infoma.getBytes());
						GlobalUtil.info_out[2].close();
						GlobalUtil.VideoEnd3 = false;
					} catch (Exception e) {
						GlobalUtil.VideoEnd3 = false;
					}
				}
			} else {
				Log.e("", "decode fail");
			}
		}
		
	}

	/**
	 * Names the file from GlobalUtil.CH and the current local time, adding 1 to the month because
	 * Time counts months from 0. The folder and subfolder are created when missing, and the image
	 * is saved only when external storage is mounted.
	 */
	private void SaveImg(Bitmap map) throws IOException {
		Time t = new Time();
		t.setToNow();
		int year = t.year;
		int month = t.month + 1;
		int date = t.monthDay;
		int hour = t.hour; // 24小时制
		int minute = t.minute;
		int second = t.second;
		String time = new StringBuilder().append(GlobalUtil.CH).append("-")
				.append(Integer.toString(year)).append("-").append(month)
				.append("-").append(date).append("-").append(hour).append("-")
				.append(minute).append("-").append(second).toString();
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			String file_name = new StringBuilder().append("/sdcard/ImageSave/")
					.toString();
			File m_file = new File(file_name);
			if (!m_file.exists()) {
				m_file.mkdir();
			}

			File mm_file = new File(new StringBuilder()
					.append("/sdcard/ImageSave/").append(GlobalUtil.currentm[2])
					.append("/").toString());
			if (!mm_file.exists()) {
				mm_file.mkdir();
			}

			File m_file2 = new File(new StringBuilder()
					.append("/sdcard/ImageSave/").append(GlobalUtil.currentm[2])
					.append("/").append(time).append(".jpg").toString());
			if (!m_file2.exists()) {
				m_file2.createNewFile();
			}
			Bitmap createBit = null;
			Matrix matrix = new Matrix();
			// A scale of (1, -1) mirrors the bitmap top to bottom before it is compressed.
			matrix.postScale(1f, -1f);

			if (map != null) {
				try {
					createBit = Bitmap.createBitmap(map, 0, 0, map.getWidth(),
							map.getHeight(), matrix, true);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					return;
				}
				BufferedOutputStream bos = null;
				try {
					bos = new BufferedOutputStream(new FileOutputStream(m_file2));
					try {
						// SAVEOK is reported only when JPEG compression at quality 100 succeeds.
						if (createBit.compress(Bitmap.CompressFormat.JPEG, 100, bos)) {
							bos.flush();
							p2pUiEngine3.getSingleUiEngine().onGetHandlerMessage(GlobalUtil.SAVEOK);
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
	 * Logs the result of a channel request and clears the pending changeChannel flag.
	 */
	public void OnChannelDataResponse(int iReadBeforeIndex) {
		TLV_V_ChannelResponse channel_res = null;
		try {
			channel_res = TLV_V_ChannelResponse.deserialize(data_Buf,
					iReadBeforeIndex);
		} catch (IOException e) {
			
			e.printStackTrace();
		}
		
		if (channel_res.result == 1) {
			Log.e("", "channel request succ");
		} else {
			Log.e("", "channel request fail");
		}
		changeChannel = false;
	}

	/**
	 * A result of 1 reports LOGINSUCCESS. Anything else reports LOGINFAIL and disables the retry
	 * and the end-of-stream LINKERROR.
	 */
	private void OnLoginResponse(int iReadBeforeIndex) {
		TLV_V_LoginResponse loginRespond = null;
		try {
			loginRespond = TLV_V_LoginResponse.deserialize(data_Buf,
					iReadBeforeIndex);
		} catch (IOException e) {
			
			e.printStackTrace();
		}
		if (loginRespond.result == 1) {

			listener.onGetHandlerMessage(GlobalUtil.LOGINSUCCESS);
			Log.e("", "Login success");
		} else {
			listener.onGetHandlerMessage(GlobalUtil.LOGINFAIL);
			run_again = false;
			isLoginErr = true;
			Log.e("", "Login Fail");
		}
	}

	/**
	 * Builds one packet holding three TLVs: type 40 carrying version 3.7, type 72 carrying the
	 * phone info, and type 41 carrying the login. total sums each TLV header and body size, and
	 * packet_length is total + 4 to match the -4 that onReceive applies.
	 */
	private void SendUserPass() throws IOException {
		Log.e("", "User:" + GlobalUtil.UserName + "-" + "Pass:" + GlobalUtil.PassWorld);
		
		OwspPacketHeader owsheader = new OwspPacketHeader();
		owsheader.packet_seq = m_sequence++;

		int total = 0;

		TLV_HEADER header = new TLV_HEADER();
		header.tlv_type = 40;

		TLV_V_VersionInfoRequest ver_request = new TLV_V_VersionInfoRequest();
		ver_request.versionMajor = 3;
		ver_request.versionMinor = 7;

		header.tlv_len = TLV_V_VersionInfoRequest.GetStructSize();

		total += TLV_HEADER.GetStructSize()
				+ TLV_V_VersionInfoRequest.GetStructSize();

		TLV_HEADER phoneheader = new TLV_HEADER();
		phoneheader.tlv_type = 72;
		phoneheader.tlv_len = TLV_V_PhoneInfoRequest.GetStructSize();

		TLV_V_PhoneInfoRequest phonerequest = new TLV_V_PhoneInfoRequest();

		// 固定字符串
		String strBlackBerry = "MOBILE";
		byte[] m_temp = strBlackBerry.getBytes();
		int i = 0;
		for (i = 0; i < strBlackBerry.length(); i++) {
			phonerequest.equipmentOS[i] = m_temp[i];
		}
		phonerequest.equipmentOS[strBlackBerry.length()] = 0;

		// 测试Mac
		String strMAc = "0001000";
		m_temp = strMAc.getBytes();
		for (i = 0; i < strMAc.length(); i++) {
			phonerequest.equipmentIdentity[i] = m_temp[i];
		}
		phonerequest.equipmentIdentity[strMAc.length()] = 0;

		total += TLV_HEADER.GetStructSize()
				+ TLV_V_PhoneInfoRequest.GetStructSize();

		TLV_HEADER loginheader = new TLV_HEADER();
		loginheader.tlv_type = 41;

		TLV_V_LoginRequest login_request = new TLV_V_LoginRequest();

		// USERNAME
		m_temp = GlobalUtil.UserName[2].getBytes();
		// The copy stops one byte short of the field so a terminating zero always fits. With a
		// 32-byte field and a 40-byte name, 31 bytes are copied and byte 31 is set to 0.
		int length = Math.min(m_temp.length, login_request.userName.length - 1);
		for (i = 0; i < length; i++) {
			login_request.userName[i] = m_temp[i];
		}
		login_request.userName[length] = 0;

		// PASS
		m_temp = GlobalUtil.PassWorld[2].getBytes();
		length = Math.min(m_temp.length, login_request.password.length - 1);
		for (i = 0; i < length; i++) {
			login_request.password[i] = m_temp[i];
		}
		login_request.password[length] = 0;

		// CHANNEL
		login_request.channel = (byte) GlobalUtil.m_iCurChannelIndex3;
		Log.e("", "m_iCurChannelIndex:" + GlobalUtil.m_iCurChannelIndex3);
		login_request.deviceId = 1;
		login_request.flag = 0;

		loginheader.tlv_len = TLV_V_LoginRequest.GetStructSize();

		total += TLV_HEADER.GetStructSize()
				+ TLV_V_LoginRequest.GetStructSize();

		// Adding 4 gives the packet_length that onReceive reads back, since it subtracts 4 to get
		// the payload size.
		owsheader.packet_length = total + 4;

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
		
		Log.e("", "username:" + GlobalUtil.UserName + ";passwrold:" + GlobalUtil.PassWorld);
		byte[] data = bas.toByteArray();
		
		m_Output.write(data, 0, data.length);
		m_Output.flush();	
	}

	/**
	 * Keeps the device info, takes the channel count only when none is known yet, sends
	 * UPDATACHANNEL and resets the timestamps. In checkMode 2, CheckLt runs a blocking HTTP
	 * request on the receive thread, and a failure stops the socket, disables retries and sends
	 * message 14.
	 */
	public void OnDVSInforRequest(int iReadBeforeIndex) {
		{

			try {
				dvsinfo = TLV_V_DVSInfoRequest.deserialize(data_Buf,
						iReadBeforeIndex);
			} catch (IOException e) {
				
				e.printStackTrace();
			}

			if (GlobalUtil.m_iTotalCount2[2] <= 0) {
				GlobalUtil.m_iTotalCount2[2] = dvsinfo.channleNumber;
			}

			Log.e("", "m_iTotalCount:" + GlobalUtil.m_iTotalCount2[2]);

			String equID = new String(dvsinfo.companyIdentity);

			listener.onGetHandlerMessage(GlobalUtil.UPDATACHANNEL);
			GlobalUtil.CheckSuccess = true;
			timeLast = 0;
			timeNow = 0;
			if (GlobalUtil.checkMode == 0 || GlobalUtil.checkMode == 1) {// 不检测
			} else if (GlobalUtil.checkMode == 2) {
				if(!CheckLt(dvsinfo.equipmentIdentity, dvsinfo.companyIdentity)) {
					GlobalUtil.CheckSuccess = false;
					run_again = false;
					p2pUiEngine3.getSingleUiEngine().stopSocket();
					listener.onGetHandlerMessage(14);
					
				}
			}

			if (sendInfo) {
				sendInfo = false;
				new Thread() {
					public void run() {
						// Each value is passed through RC4Test.RC4 with KEY and then
						// Base64-encoded before it is placed in the query string of a POST sent
						// off the receive thread.
						String KEY = "COMAUTH_KEY_PLACEHOLDER";
						String mac = new String(Base64.encode(RC4Test.RC4(
								dvsinfo.equipmentIdentity, KEY)));
						String imei = new String(Base64.encode(RC4Test.RC4(
								dvsinfo.companyIdentity, KEY)));
						String shouji = new String(Base64.encode(RC4Test.RC4(
								"Android".getBytes(), KEY)));
						String bofangqi = new String(Base64.encode(RC4Test.RC4(
								"eyePlay".getBytes(), KEY)));
						String bofangbanben = new String(
								Base64.encode(RC4Test.RC4("1.0.1".getBytes(),
										KEY)));
						String url = String
								.format("http://wap.service.example/p2p_count.php?M=%s&L=%s&P=%s&PN=%s&PV=%s",
										mac, imei, shouji, bofangqi,
										bofangbanben);
						

						DefaultHttpClient mHttpClient = new DefaultHttpClient();
						HttpPost mPost = new HttpPost(url);
						// 获取HttpPost对象

						List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
						try {
							mPost.setEntity(new UrlEncodedFormEntity(pairs,
									"UTF-8"));
						} catch (UnsupportedEncodingException e1) {
							e1.printStackTrace();
						}
						try {
							HttpResponse response = mHttpClient.execute(mPost);
							int res = response
									.getStatusLine().getStatusCode();// 如果状态码为200,就是正常返回
							if (res == 200) {
								HttpEntity entity = response.getEntity();
								if (entity != null) {
									String restult = EntityUtils
											.toString(entity);
								}
							}
						} catch (ClientProtocolException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}

						

					}
				}.start();
			}
		}
	}

	/**
	 * Sends six fields, each passed through RC4 with KEY and Base64, as a GET query. It then
	 * decodes the reply with a second key and parses it as XML. The result is true only when the
	 * last Result element seen has value 1, and a parse error leaves value at 0, which gives
	 * false.
	 */
	public boolean CheckLt(byte[] equipmentIdentity, byte[] companyIdentity) {
		String KEY = "AUTH_KEY_PLACEHOLDER";
		String mac = new String(Base64.encode(RC4Test.RC4(equipmentIdentity,
				KEY)));
		String imei = new String(Base64.encode(RC4Test.RC4(getIMEI().getBytes(),
				KEY)));
		String ip = new String(Base64.encode(RC4Test.RC4(GlobalUtil.ip_address[2]
				.getBytes(), KEY)));
		String port = new String(Base64.encode(RC4Test.RC4((GlobalUtil.port[2] + "")
				.getBytes(), KEY)));
		String name = new String(Base64.encode(RC4Test.RC4("DemoClient"
				.getBytes(), KEY)));

		String shibiema = new String(Base64.encode(RC4Test.RC4(companyIdentity,
				KEY)));

		String url = String
				.format("http://wap.service.example/p2p_com_auth.php?M=%s&I=%s&P=%s&D=%s&N=%s&L=%s",
						mac, imei, ip, port, name, shibiema);
		Log.e("", "url:" + url);
		byte[] data = getString(url);
		KEY = "COMAUTH_KEY_PLACEHOLDER";
		String response = new String(RC4Test.RC4(Base64.decode(data), KEY));
		Log.e("", "response:" + response);
		XmlPullParser parser = Xml.newPullParser();
		int value = 0;
		try {
			parser.setInput(new StringReader(response));
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String tag = parser.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if (tag.equals("Result")) {
						value = Integer.parseInt(parser.getAttributeValue(null,
								"value"));
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				}
				parser.next();
				eventType = parser.getEventType();
			}
		} catch (XmlPullParserException e2) {
			e2.printStackTrace();
		} catch (IOException e2) {
			e2.printStackTrace();
		}
		Log.e("", "value:" + value);
		return value == 1;
	}

	/**
	 * Reads the device identifier through the TelephonyManager of the UI engine's context.
	 */
	public String getIMEI() {
		TelephonyManager tm = (TelephonyManager) p2pUiEngine3.getSingleUiEngine().getContext()
				.getSystemService(Service.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	/**
	 * Cuts the identity at its first zero byte before encoding. The result is false only when "-1"
	 * occurs in the decoded reply at index 1 or later.
	 */
	private boolean CheckMac(byte[] equipmentIdentity) {
		String test = new String(equipmentIdentity);
		int index = test.indexOf(0);
		String sub = test.substring(0, index);
		System.out.println("sbu:" + sub);
		String KEY = "P2P_AUTH_KEY_PLACEHOLDER";
		String mac = new String(Base64.encode(RC4Test.RC4(sub.getBytes(), KEY)));
		String imei = new String(Base64.encode(RC4Test.RC4(getIMEI().getBytes(),
				KEY)));
		String ip = new String(Base64.encode(RC4Test.RC4(GlobalUtil.ip_address[2]
				.getBytes(), KEY)));
		String port = new String(Base64.encode(RC4Test.RC4(("" + GlobalUtil.port)
				.getBytes(), KEY)));

		String url = String.format(
				"http://wap.service.example/p2p_auth.php?mac=%s&imei=%s&ip=%s&port=%s",
				mac, imei, ip, port);
		System.out.println("url:" + url);
		byte[] data = getString(url);
		KEY = "P2P_RESP_KEY_PLACEHOLDER";
		String response = new String(RC4Test.RC4(data, KEY));
		System.out.println("response:" + response);
		if (response.indexOf("-1") > 0) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the full response body for HTTP 200, and null for any other status or on an error.
	 */
	private byte[] getString(String aUrl) {
		try {
			URL url = new URL(aUrl);
			HttpURLConnection http_get = (HttpURLConnection) url
					.openConnection();
			int respondCode = http_get.getResponseCode();
			if (respondCode == 200) {
				InputStream is = http_get.getInputStream();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int n;
				while ((n = is.read(buf)) != -1) {
					bos.write(buf, 0, n);
				}
				is.close();
				return bos.toByteArray();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	private DatagramSocket udpReceiveSocket = null;
	private DatagramPacket udpReceivePacket = null;

	byte[] frameBuffer = new byte[10240];
	private final int MAXFRAMESIZE = 20480;

	/**
	 * Binds the UDP port 2110 and the packet buffer only once, on the first call.
	 */
	private void InitReceiveDataSocket() throws SocketException {
		if (udpReceiveSocket == null) {
			udpReceiveSocket = new DatagramSocket(2110);
			udpReceivePacket = new DatagramPacket(frameBuffer,
					frameBuffer.length);
		}

	}

	/**
	 * Set when a channel request is sent and cleared when its type-65 reply is handled.
	 */
	private boolean changeChannel = false;

	public void changeChannel(int num) {

		SendChannelRequest((byte) GlobalUtil.m_iCurChannelIndex3, (byte) num);
		changeChannel = true;
		Log.e("", "change channel to :" + num);
	}

	public boolean SendChannelRequest(byte srcChannel, byte destChannel) {

		ByteArrayOutputStream bas = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bas);

		// 组包，发出网络请求（包括查询和切换）

		// 预计报长为owshead+tlvhead+channelrequest

		TLV_HEADER header = new TLV_HEADER();
		header.tlv_type = 0x40;
		header.tlv_len = TLV_V_ChannelRequest.GetStructSize();

		TLV_V_ChannelRequest channel_request = new TLV_V_ChannelRequest();

		channel_request.sourceChannel = srcChannel;
		channel_request.destChannel = destChannel;

		try {
			// ISO-8859-1 maps each byte to one char, so the length counts bytes.
			String sour = new String(header.serialize(), StandardCharsets.ISO_8859_1).concat(
					new String(channel_request.serialize(), StandardCharsets.ISO_8859_1));

			int total_len = sour.length() + 4;

			OwspPacketHeader owsheader = new OwspPacketHeader();
			owsheader.packet_length = total_len;
			owsheader.packet_seq = m_sequence;
			dos.write(owsheader.serialize());

			dos.write(header.serialize());
			dos.write(channel_request.serialize());

		} catch (IOException e1) {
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

		m_bGetIFrame = false;
		GlobalUtil.m_iCurChannelIndex3 = destChannel;
		Log.e("", "change Channel");
		timeLast = 0;
		timeNow = 0;
		return true;
	}

	@SuppressWarnings("static-access")
	private boolean SendPtzCommand(int iDeviceID, byte iChannel, byte iCommand) {
		if (p2pUiEngine3.getSingleUiEngine().getSocketRunning() && m_Output != null) {
			// 发送云台控制命令
			TLV_HEADER header = new TLV_HEADER();
			header.tlv_type = 0x33;
			header.tlv_len = TLV_V_ControlRequest.GetStructSize();

			TLV_V_ControlRequest ctrl_request = new TLV_V_ControlRequest();
			ctrl_request.cmdCode = iCommand;
			ctrl_request.deviceId = iDeviceID;
			ctrl_request.channel = iChannel;

			// ISO-8859-1 maps each byte to one char and back, so the packet's bytes and length survive.
			String strMessage = null;

			try {
				strMessage = new String(header.serialize(), StandardCharsets.ISO_8859_1).concat(new String(ctrl_request
						.serialize(), StandardCharsets.ISO_8859_1));
			} catch (IOException e) {
				e.printStackTrace();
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
	 * Sends command 0 for device 1 on the current channel. Byte.parseByte throws when the channel
	 * index is outside -128..127.
	 */
	void PtzStop() {
		SendPtzCommand(
				1,
				Byte.parseByte(Integer
						.toString(GlobalUtil.m_iCurChannelIndex3)),
				Byte.parseByte(Integer.toString(0)));
	}

	/**
	 * Maps the action to a command code: up 9, down 10, left 11, right 12, add 13, sub 14,
	 * focus_add 8, focus_sub 7, zoom_add 6 and zoom_sub 5. "capture", "full" and unknown actions
	 * send nothing.
	 */
	void PtzCommand(String action) {
		if (action.equals("up")) {

			SendPtzCommand(
					1,
					Byte.parseByte(Integer
							.toString(GlobalUtil.m_iCurChannelIndex3)),
					Byte.parseByte(Integer.toString(9)));

		} else if (action.equals("down")) {

			SendPtzCommand(
					1,
					Byte.parseByte(Integer
							.toString(GlobalUtil.m_iCurChannelIndex3)),
					Byte.parseByte(Integer.toString(10)));

		} else if (action.equals("left")) {

			SendPtzCommand(
					1,
					Byte.parseByte(Integer
							.toString(GlobalUtil.m_iCurChannelIndex3)),
					Byte.parseByte(Integer.toString(11)));

		} else if (action.equals("right")) {

			SendPtzCommand(
					1,
					Byte.parseByte(Integer
							.toString(GlobalUtil.m_iCurChannelIndex3)),
					Byte.parseByte(Integer.toString(12)));

		} else if (action.equals("add")) {

			SendPtzCommand(
					1,
					Byte.parseByte(Integer
							.toString(GlobalUtil.m_iCurChannelIndex3)),
					Byte.parseByte(Integer.toString(13)));

		} else if (action.equals("sub")) {

			SendPtzCommand(
					1,
					Byte.parseByte(Integer
							.toString(GlobalUtil.m_iCurChannelIndex3)),
					Byte.parseByte(Integer.toString(14)));

		} else if (action.equals("focus_add")) {

			SendPtzCommand(
					1,
					Byte.parseByte(Integer
							.toString(GlobalUtil.m_iCurChannelIndex3)),
					Byte.parseByte(Integer.toString(8)));

		} else if (action.equals("focus_sub")) {

			SendPtzCommand(
					1,
					Byte.parseByte(Integer
							.toString(GlobalUtil.m_iCurChannelIndex3)),
					Byte.parseByte(Integer.toString(7)));

		} else if (action.equals("zoom_add")) {

			SendPtzCommand(
					1,
					Byte.parseByte(Integer
							.toString(GlobalUtil.m_iCurChannelIndex3)),
					Byte.parseByte(Integer.toString(6)));

		} else if (action.equals("zoom_sub")) {

			SendPtzCommand(
					1,
					Byte.parseByte(Integer
							.toString(GlobalUtil.m_iCurChannelIndex3)),
					Byte.parseByte(Integer.toString(5)));

		} else if (action.equals("capture")) {

		} else if (action.equals("full")) {

		}
	}
}
