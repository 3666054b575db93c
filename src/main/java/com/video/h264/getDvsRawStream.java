/*
 * Runs a device connection on its own thread. It connects over TCP, sends the login packet, and
 * then appends the received chunks to data_Buf, where onReceive splits them into packets of TLVs
 * and passes each TLV to a handler. Video TLVs are decoded by H264decode, wrapped in a BMP and
 * turned into a Bitmap for the UI engine, and can also be saved as a JPEG or appended to a
 * recording. When the read loop ends, run may start itself again on a new thread while run_again
 * and connectTime allow it, or start fresh when newSocket is set. The read buffer, its indexes,
 * the decoder and the timestamps are fields shared by all these steps.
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

public class getDvsRawStream implements Runnable {
	/**
	 * Receives the GlobalUtil message codes (connection, link error, login result, channel and fps
	 * updates) that the UI side acts on.
	 */
	private p2pEventListener listener;

	getDvsRawStream(p2pEventListener listener) {// 向主线程发送消息

		this.listener = listener;

	}

	/**
	 * timeNow is the time from the last frame-info TLV, and timeLast is the time of the last frame
	 * passed to the decoder. A frame is used only when timeNow >= timeLast. Both are reset to 0 on
	 * device info and on channel change.
	 */
	private int timeLast;
	private int timeNow;
	private final int timeout = 30000;// 连接超时时间
	/**
	 * Retry budget. run restarts while this is above 5, so a connection that keeps failing is
	 * tried five more times (10 down to 6). Each received chunk refills it to 10.
	 */
	private int connectTime = 10;// 重连计数
	/**
	 * Set at each start. The first device-info TLV clears it and sends the usage report, so the
	 * report goes out once per startSocket.
	 */
	private boolean sendInfo = false;
	OutputStream mSendOutput;// 发送消息流
	InputStream mReceInput;// 接收消息流
	private boolean newSocket = false;// 重新创建一个socket标识
	/**
	 * run sets this true at its start. Only a failed login, a failed check in checkMode 2, or
	 * setRunAgain(false) can stop the retries.
	 */
	private boolean run_again = false;// socket GO_ON状态标识

	public void run_again() {
		this.run_again = true;
	}

	public void setRunAgain(boolean runagain) {
		this.run_again = runagain;
	}

	// 重新创建一个socket
	public void setNewSocket(boolean socket) {
		// Honoured only when the ending run does not retry: it then starts a new connection with a
		// fresh decoder.
		newSocket = socket;
	}

	// 开始socket
	public void startSocket() {
		// Replaces the decoder and resets the retry state before starting run. m_bGetIFrame false
		// makes P-frames wait for the next I-frame.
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
		new Thread(this).start();
	}

	/**
	 * Set by a failed login, so that the stream closing afterwards is not also reported as
	 * LINKERROR.
	 */
	boolean isLoginErr = false;
	private InputStream m_Input;
	private OutputStream m_Output;

	/**
	 * One connection attempt from connect to close. Any exception ends it as a link error, and the
	 * tail decides whether a new thread runs it again.
	 */
	@Override
	public void run() {
		timeLast = 0;
		timeNow = 0;
		p2pUiEngine.getSingleUiEngine().socketRunning();// socket 运行状态
		boolean errHappen = false;
		Socket socket = null;
		isLoginErr = false;
		run_again = true;
		// 向主线程传送消息
		try {
			listener.onGetHandlerMessage(GlobalUtil.CONNECTION);
			// The indexes are reset here because a retry reuses this object and its buffer.
			m_DataBufWriteIndex = 0;
			m_DataBufReadIndex = 0;
			socket = new Socket();
			socket.connect(new InetSocketAddress(GlobalUtil.ip_address[0],
					GlobalUtil.port[0]), timeout);

			socket.setKeepAlive(true);
			// A read that waits more than 10 s throws SocketTimeoutException, an IOException,
			// which ends the attempt as a link error.
			socket.setSoTimeout(10000);

			m_Input = socket.getInputStream();
			m_Output = socket.getOutputStream();

			// Login, version and phone info go out together before any read. The replies are
			// handled through OnReceiveDataPackage.
			SendUserPass();

			byte[] tempBuf = new byte[2048];

			p2pUiEngine.getSingleUiEngine().socketRunning();

			// 进入主循环
			while (p2pUiEngine.getSingleUiEngine().getSocketRunning()) {
				int iGetLength = m_Input.read(tempBuf, 0, 2048);

				// -1 means the device closed the connection. After a failed login, LINKERROR is
				// skipped because LOGINFAIL was already sent.
				if (iGetLength == -1) {
					p2pUiEngine.getSingleUiEngine().stopSocket();
					if (isLoginErr == false) {
						listener.onGetHandlerMessage(GlobalUtil.LINKERROR);
					}
					break;
				}
				OnReceiveDataPackage(tempBuf, iGetLength);

				// Any received data refills the retry budget, so a link that dropped after working
				// is retried five more times.
				connectTime = 10;
			}
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
			errHappen = true;

		} catch (IOException e3) {
			e3.printStackTrace();
			Log.e("", "io ex:" + e3.getMessage());
			errHappen = true;
			p2pUiEngine.getSingleUiEngine().stopSocket();
		} catch (Exception e) {
			errHappen = true;
			p2pUiEngine.getSingleUiEngine().stopSocket();
		}

		// 关闭socket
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

		// run_again is cleared here, but the new run sets it again at its start, so the retries
		// continue until the budget runs out.
		if (run_again && connectTime > 5) {
			connectTime--;
			run_again = false;
			new Thread(this).start();
		} else if (newSocket == true) {
			if (Decode != null) {// 清除Decode
				Decode.Cleanup();
				Decode = null;
			}
			Decode = new H264decode();

			newSocket = false;
			connectTime = 10;
			run_again = true;
			sendInfo = true;
			m_bGetIFrame = false;
			p2pUiEngine.getSingleUiEngine().setBitmap(null);
			new Thread(this).start();
		}

	}

	/**
	 * data_Buf holds 30 * MAXSIZE = 330720 bytes. Chunks are appended at the write index and
	 * parsed from the read index.
	 */
	private final int MAXSIZE = 11024;

	private byte[] data_Buf = new byte[MAXSIZE * 30];
	private int m_DataBufReadIndex = 0;// 读指针
	private int m_DataBufWriteIndex = 0;// 写指针
	/**
	 * Set by the first accepted I-frame. Until then P-frames are dropped, because they cannot be
	 * decoded without a reference.
	 */
	private boolean m_bGetIFrame = false;

	/**
	 * Replaced on every start and new socket, so each connection decodes with fresh reference
	 * pictures.
	 */
	private H264decode Decode = null;// 从native获取数据

	/**
	 * Appends one read and then parses every complete packet it finishes. A packet split across
	 * reads waits in the buffer for the next chunk.
	 */
	private void OnReceiveDataPackage(byte[] data, int iLength) {

		// When the chunk would run past the end, the unread bytes are moved to the front. For
		// example, with read at 300000, write at 330000 and 2048 new bytes, 30000 bytes move to 0
		// and writing goes on at 30000. If even that cannot fit, the connection is stopped.
		if ((m_DataBufWriteIndex + iLength) > (MAXSIZE * 30)) {
			int iTan = (m_DataBufWriteIndex - m_DataBufReadIndex);
			if (iTan + iLength > data_Buf.length) {
				p2pUiEngine.getSingleUiEngine().stopSocket();
				return;
			}
			System.arraycopy(data_Buf, m_DataBufReadIndex, data_Buf, 0, iTan);
			m_DataBufWriteIndex = 0;
			m_DataBufReadIndex = 0;
			m_DataBufWriteIndex += iTan;
		}

		System.arraycopy(data, 0, data_Buf, m_DataBufWriteIndex, iLength);
		m_DataBufWriteIndex += iLength;

		// Each true return means one whole packet was consumed. The loop ends on an incomplete
		// packet, an error, or a stopped socket.
		while ((onReceive() == true)
				&& p2pUiEngine.getSingleUiEngine().getSocketRunning()) {

		}
	}

	private boolean onReceive() {

		// At least the 8-byte packet header must be present before it can be read.
		if ((m_DataBufReadIndex) == m_DataBufWriteIndex) {
			return false;
		}

		if (m_DataBufWriteIndex - m_DataBufReadIndex < OWSPACKETSIZE) {
			return false;
		}

		try {
			OwspPacketHeader m_head = OwspPacketHeader.deserialize(data_Buf,
					m_DataBufReadIndex);

			// packet_length counts 4 bytes of the header plus the TLVs, so a whole packet takes
			// packet_length + 4 bytes. A length that could never fit in the buffer stops the
			// connection instead of waiting forever.
			if (m_head.packet_length < 4
					|| m_head.packet_length > data_Buf.length - OWSPACKETSIZE + 4) {
				p2pUiEngine.getSingleUiEngine().stopSocket();
				return false;
			}

			if (m_DataBufWriteIndex - m_DataBufReadIndex >= m_head.packet_length
					+ OWSPACKETSIZE - 4) {

				// iLeft is the number of TLV bytes in this packet. For example, packet_length 72
				// leaves 68: a 4-byte TLV header and a 64-byte value.
				int iLeft = m_head.packet_length - 4;

				while (iLeft >= TVLHEADERSIZE) {

					TLV_HEADER header = null;

					try {
						// The offset is read index + 8 because the read index moves past each TLV
						// inside this loop while the packet header is still in front. The header
						// is skipped only after the loop.
						header = TLV_HEADER.deserialize(data_Buf,
								m_DataBufReadIndex + OWSPACKETSIZE);
					} catch (IOException e) {
						return false;
					}

					// A TLV claiming more bytes than the packet has left stops the connection
					// before any handler reads past the packet.
					if (header.tlv_len < 0
							|| header.tlv_len > iLeft - TVLHEADERSIZE) {
						p2pUiEngine.getSingleUiEngine().stopSocket();
						return false;
					}

					// Each handler gets the offset of the TLV's value in data_Buf. Unknown types
					// are skipped by their length.
					switch (header.tlv_type) {
					case 42:
						OnLoginResponse(m_DataBufReadIndex + OWSPACKETSIZE
								+ TVLHEADERSIZE);
						break;

					case 70:
						OnDVSInforRequest(m_DataBufReadIndex + OWSPACKETSIZE
								+ TVLHEADERSIZE);
						break;

					case 65:
						OnChannelDataResponse(m_DataBufReadIndex + OWSPACKETSIZE
								+ TVLHEADERSIZE);
						break;

					case 199:
					case 200:

					{
						OnStreamFormatInfo(m_DataBufReadIndex + OWSPACKETSIZE
								+ TVLHEADERSIZE);
						break;
					}
					case 99:
						OnvideoFrameInfo(m_DataBufReadIndex + OWSPACKETSIZE
								+ TVLHEADERSIZE);
						break;

					case 100:
						OnVideoIFrameData(m_DataBufReadIndex + OWSPACKETSIZE
								+ TVLHEADERSIZE, header.tlv_len);
						break;

					case 102:
						OnVideoPFrameData(m_DataBufReadIndex + OWSPACKETSIZE
								+ TVLHEADERSIZE, header.tlv_len);
						break;

					default:
						break;
					}

					iLeft -= (TVLHEADERSIZE);
					iLeft -= header.tlv_len;

					m_DataBufReadIndex += (TVLHEADERSIZE + header.tlv_len);

				}

				m_DataBufReadIndex += OWSPACKETSIZE;

				return true;
			}
		} catch (IOException e) {
			return false;
		}

		return false;

	}

	/**
	 * Stores the timestamp that the following I- or P-frame TLV is checked against.
	 */
	private void OnvideoFrameInfo(int iReadBeforeIndex) throws IOException {
		TLV_V_VideoFrameInfo stream_format = null;

		try {
			stream_format = TLV_V_VideoFrameInfo.deserialize(data_Buf,
					iReadBeforeIndex);

		} catch (IOException e) {
			e.printStackTrace();
		}

		timeNow = stream_format.time;
		System.out.println("时间戳:" + timeNow);

	}

	/**
	 * P-frames are decoded only after an I-frame and only when they are not older than the last
	 * decoded frame. The bytes are copied out because data_Buf is compacted later.
	 */
	public void OnVideoPFrameData(int iReadBeforeIndex, int iFrameLen)
			throws IOException {
		if (m_bGetIFrame) {
			if (timeNow >= timeLast) {
				timeLast = timeNow;

				byte[] m_OneFrameBuffer;

				m_OneFrameBuffer = new byte[iFrameLen];

				System.arraycopy(data_Buf, iReadBeforeIndex, m_OneFrameBuffer,
						0, iFrameLen);
				startDecode(m_OneFrameBuffer);
			}

		}
	}

	/**
	 * Stores fps and bitrate and keeps the picture size in slot 0. The first report sets the size.
	 * A later one matching in width or height replaces it. One that differs in both clears the
	 * size and stops the stream with SHOW_ERROR.
	 */
	public void OnStreamFormatInfo(int iReadBeforeIndex) {
		TLV_V_StreamDataFormat stream_format = null;
		try {
			stream_format = TLV_V_StreamDataFormat.deserialize(data_Buf,
					iReadBeforeIndex);
		} catch (IOException e) {
			e.printStackTrace();
		}
		GlobalUtil.m_iVideoFPS[0] = stream_format.framerate;

		int videoWidth = stream_format.width;
		int videoHeight = stream_format.height;

		GlobalUtil.m_iVideoBitrate[0] = stream_format.videobitrate;

		if (GlobalUtil.m_iWidth[0] == 0) {
			GlobalUtil.m_iWidth[0] = videoWidth;
			GlobalUtil.m_iHeight[0] = videoHeight;
		} else {
			if ((videoWidth == GlobalUtil.m_iWidth[0])
					|| (videoHeight == GlobalUtil.m_iHeight[0])) {

			} else {
				GlobalUtil.m_iWidth[0] = 0;
				GlobalUtil.m_iHeight[0] = 0;
				p2pUiEngine.getSingleUiEngine().stopSocket();
				listener.onGetHandlerMessage(GlobalUtil.SHOW_ERROR);
				return;
			}
		}
		GlobalUtil.m_iWidth[0] = videoWidth;
		GlobalUtil.m_iHeight[0] = videoHeight;
		listener.onGetHandlerMessage(GlobalUtil.UPDATAFPS);

	}

	/**
	 * Uses the same timestamp check as P-frames. An accepted I-frame enables P-frame decoding.
	 */
	public void OnVideoIFrameData(int iReadBeforeIndex, int iFrameLen)
			throws IOException {
		if (timeNow >= timeLast) {

			timeLast = timeNow;
			byte[] m_OneFrameBuffer;
			m_OneFrameBuffer = new byte[iFrameLen];
			System.arraycopy(data_Buf, iReadBeforeIndex, m_OneFrameBuffer, 0,
					iFrameLen);
			m_bGetIFrame = true;
			startDecode(m_OneFrameBuffer);
		}

	}

	private int Buflength = 0;

	/**
	 * Decodes one frame and fans the picture out to the UI, a snapshot and a recording. Nothing is
	 * decoded in background mode or after the socket has stopped.
	 */
	private void startDecode(byte[] m_OneFrameBuffer) throws IOException {
		if (p2pUiEngine.getSingleUiEngine().isInBackgroundMode()) {
			return;
		}
		// 912000 bytes holds an RGB565 picture of up to 456000 pixels. For example, 720x576 needs
		// 829440 and fits, while 800x600 needs 960000 and makes DecodeOneFrame return 0.
		ByteBuffer rgbBuffer = ByteBuffer.allocate(912000);
		ByteBuffer h264Buffer = ByteBuffer.wrap(m_OneFrameBuffer);

		if (p2pUiEngine.getSingleUiEngine().getSocketRunning() == false) {
			return;
		}

		VideoFrameInfor frameInfo = Decode.DecodeOneFrame(h264Buffer, rgbBuffer);

		if (frameInfo.DecodeLength > 0) {
			int frameWidth = frameInfo.VideoWidth;
			int frameHeight = frameInfo.VideoHeight;

			byte[] bmpBuf = new byte[frameInfo.DecodeLength];
			rgbBuffer.position(0);

			rgbBuffer.get(bmpBuf, 0, frameInfo.DecodeLength);
			// The BMP rows are stored bottom-up while the decoder's rows are top first, so the
			// Bitmap comes out vertically flipped. SaveImg flips it back.
			BMPImage bmpImg = new BMPImage(bmpBuf, frameWidth, frameHeight);
			Bitmap bitmap = BitmapFactory.decodeByteArray(bmpImg.getByte(), 0,
					bmpImg.getByte().length);

			if (bitmap != null) {
				p2pUiEngine.getSingleUiEngine().setBitmap(bitmap);
			}

			// A snapshot request is served by the next decoded frame. saveImg is cleared first so
			// that only one frame is saved, and cap is set afterwards.
			if (GlobalUtil.can[0] == true
					&& GlobalUtil.saveImg == true) {
				GlobalUtil.saveImg = false;
				try {
					SaveImg(bitmap);
				} catch (IOException e) {
					e.printStackTrace();
				}

				GlobalUtil.cap = true;

			}

			// Each whole BMP file is appended to file_out. Buflength keeps the size of the last
			// one for the info line.
			if (GlobalUtil.saveVideo) {
				Buflength = bmpImg.getByte().length;
				try {

					GlobalUtil.file_out[0].write(bmpImg.getByte(), 0,
							bmpImg.getByte().length);
					GlobalUtil.i++;
				} catch (Exception e) {
				}
			}

			// When recording ends, the info line reads fps|width|height|frames|time|bmp size. For
			// example, 25 fps at 704x576 over 250 frames gives 25|704|576|250|, then time[0], then
			// |811074.
			if (GlobalUtil.VideoEnd) {
				try {
					GlobalUtil.file_out[0].close();

					String infoma = String
							.valueOf(GlobalUtil.m_iVideoFPS[0])
							+ "|"
							+ GlobalUtil.m_iWidth[0]
							+ "|"
							+ GlobalUtil.m_iHeight[0]
							+ "|"
							+ GlobalUtil.i
							+ "|"
							+ GlobalUtil.time[0]
							+ "|"
							+ Buflength;

					GlobalUtil.info_out[0].write(infoma.getBytes());

					GlobalUtil.info_out[0].close();

					GlobalUtil.VideoEnd = false;

				} catch (Exception e) {
					GlobalUtil.VideoEnd = false;
				}
			}

		} else {
			Log.e("", "decode fail");
		}

	}

	// 分别截取图片分别以ch1-date开头
	private void SaveImg(Bitmap map) throws IOException {
		// The name is built from CH and the local time, with fields not zero-padded, so minute 5
		// appears as -5- rather than -05-.
		Time t = new Time();
		t.setToNow();
		int year = t.year;
		int month = t.month + 1;
		int date = t.monthDay;
		int hour = t.hour;
		int minute = t.minute;
		int second = t.second;

		String time = GlobalUtil.CH + "" + "-"
				+ Integer.toString(year) + "-" + Integer.toString(month) + "-"
				+ Integer.toString(date) + "-" + Integer.toString(hour) + "-"
				+ Integer.toString(minute) + "-" + Integer.toString(second);

		String status = Environment.getExternalStorageState();
		// Writes only when external storage is mounted. The ImageSave folder and the currentm[0]
		// folder under it are each created with mkdir, one level at a time.
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			File m_file;
			String file_name = "/sdcard/ImageSave/";
			m_file = new File(file_name);
			if (!m_file.exists()) {
				m_file.mkdir();
			}

			file_name = "/sdcard/ImageSave/" + GlobalUtil.currentm[0] + "/";
			m_file = new File(file_name);
			if (!m_file.exists()) {
				m_file.mkdir();
			}
			m_file = new File(file_name + time + ".jpg");
			if (!m_file.exists()) {
				m_file.createNewFile();
			}

			Matrix matrix = new Matrix();
			// Flips vertically to undo the bottom-up BMP rows before the JPEG is written at
			// quality 100.
			matrix.postScale(1, -1);

			Bitmap bitmap = null;
			if (map != null) {

				try {
					bitmap = Bitmap.createBitmap(map, 0, 0, map.getWidth(),
							map.getHeight(), matrix, true);
				} catch (IllegalArgumentException e) {

					e.printStackTrace();
					return;
				}

				try {

					BufferedOutputStream bos = new BufferedOutputStream(
							new FileOutputStream(m_file));
					try {
						if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos)) {
							bos.flush();
							p2pUiEngine.getSingleUiEngine().onGetHandlerMessage(GlobalUtil.SAVEOK);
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
	 * A result of 1 is logged as success. Either way, the pending change flag is cleared.
	 */
	public void OnChannelDataResponse(int iReadBeforeIndex) {
		TLV_V_ChannelResponse channel_res = null;
		try {
			channel_res = TLV_V_ChannelResponse.deserialize(data_Buf,
					iReadBeforeIndex);
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (channel_res.result == 0x1) {
			Log.e("", "channel request succ");
		} else {
			Log.e("", "channel request fail");
		}

		changeChannel = false;
	}

	/**
	 * A failed login sends LOGINFAIL, clears run_again so that the ending run does not retry, and
	 * sets isLoginErr.
	 */
	private void OnLoginResponse(int iReadBeforeIndex) {
		TLV_V_LoginResponse loginRespond = null;
		try {
			loginRespond = TLV_V_LoginResponse.deserialize(data_Buf,
					iReadBeforeIndex);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (loginRespond.result == 0x1) {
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
	 * Incremented for each login and channel packet sent by this object. It is not reset on
	 * reconnect.
	 */
	private int m_sequence = 1;// 序列号

	/**
	 * Sends one packet: an 8-byte header, then the version (4 + 4), phone info (4 + 32) and login
	 * (4 + 56) TLVs. That totals 104, so packet_length is 108, the TLV bytes plus 4, matching what
	 * onReceive expects.
	 */
	private void SendUserPass() throws IOException {

		Log.e("", "User:" + GlobalUtil.UserName+"-Pass:"+GlobalUtil.PassWorld);
		OwspPacketHeader owsheader = new OwspPacketHeader();
		owsheader.packet_seq = m_sequence++;
		int total = 0;

		TLV_HEADER header = new TLV_HEADER();
		header.tlv_type = 40;

		TLV_V_VersionInfoRequest ver_request = new TLV_V_VersionInfoRequest();
		ver_request.versionMajor = 3;
		ver_request.versionMinor = 7;

		header.tlv_len = TLV_V_VersionInfoRequest.GetStructSize();

		total += (TLV_HEADER.GetStructSize() + TLV_V_VersionInfoRequest
				.GetStructSize());

		TLV_HEADER phoneheader = new TLV_HEADER();
		phoneheader.tlv_type = 72;
		phoneheader.tlv_len = TLV_V_PhoneInfoRequest
				.GetStructSize();

		TLV_V_PhoneInfoRequest phonerequest = new TLV_V_PhoneInfoRequest();

		String strBlackBerry = "MOBILE";
		byte[] m_temp = strBlackBerry.getBytes();
		// Copies the text and puts a zero after it. The rest of the 16-byte array is already zero.
		for (int i = 0; i < strBlackBerry.length(); i++) {
			phonerequest.equipmentOS[i] = m_temp[i];
		}
		phonerequest.equipmentOS[strBlackBerry.length()] = 0;

		String strMAc = "0001000";
		m_temp = strMAc.getBytes();

		for (int i = 0; i < strMAc.length(); i++) {
			phonerequest.equipmentIdentity[i] = m_temp[i];
		}
		phonerequest.equipmentIdentity[strMAc.length()] = 0;

		total += (TLV_HEADER.GetStructSize() + TLV_V_PhoneInfoRequest
				.GetStructSize());

		TLV_HEADER loginheader = new TLV_HEADER();
		loginheader.tlv_type = 41;

		TLV_V_LoginRequest login_request = new TLV_V_LoginRequest();

		m_temp = GlobalUtil.UserName[0].getBytes();
		// At most 31 name bytes (15 for the password) are copied, so there is always room for the
		// terminating zero.
		int len = Math.min(m_temp.length, login_request.userName.length - 1);

		for (int i = 0; i < len; i++) {
			login_request.userName[i] = m_temp[i];
		}
		login_request.userName[len] = 0;

		m_temp = GlobalUtil.PassWorld[0].getBytes();
		len = Math.min(m_temp.length, login_request.password.length - 1);
		for (int i = 0; i < len; i++) {
			login_request.password[i] = m_temp[i];
		}
		login_request.password[len] = 0;

		// The device is asked to send the current channel right after login. The index is cut to a
		// byte.
		login_request.channel =  ((byte) GlobalUtil.m_iCurChannelIndex);
		Log.e("", "m_iCurChannelIndex:" +  GlobalUtil.m_iCurChannelIndex);
		login_request.deviceId = 0x1;
		login_request.flag = 0;

		loginheader.tlv_len = TLV_V_LoginRequest
				.GetStructSize();

		total += (TLV_HEADER.GetStructSize() + TLV_V_LoginRequest
				.GetStructSize());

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

		Log.e("", "username:" + GlobalUtil.UserName
				+";passwrold:"+GlobalUtil.PassWorld);

		byte[] data = bas.toByteArray();

		m_Output.write(data, 0, data.length);
		m_Output.flush();

	}

	TLV_V_DVSInfoRequest dvsinfo = null;

	/**
	 * Handles the device-info TLV. It takes the channel count if none is known yet, and resets the
	 * timestamps. In checkMode 2 it runs CheckLt on this thread before going on and stops the
	 * stream with message 14 when the check fails.
	 */
	public void OnDVSInforRequest(int iReadBeforeIndex) {

		try {
			dvsinfo = TLV_V_DVSInfoRequest
					.deserialize(data_Buf, iReadBeforeIndex);
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (GlobalUtil.m_iTotalCount2[0] <= 0) {
			GlobalUtil.m_iTotalCount2[0] = dvsinfo.channleNumber;

		}
		Log.e("", "m_iTotalCount:" + GlobalUtil.m_iTotalCount2[0]);

		String strAuth = new String(dvsinfo.companyIdentity);

		listener.onGetHandlerMessage(GlobalUtil.UPDATACHANNEL);

		GlobalUtil.CheckSuccess = true;
		timeLast = 0;
		timeNow = 0;
		switch (GlobalUtil.checkMode) {
		case 0:
			break;
		case 1:
			break;
		case 2:
			boolean dd = CheckLt(dvsinfo.equipmentIdentity,
					dvsinfo.companyIdentity);
			if (dd == false) {
				GlobalUtil.CheckSuccess = false;
				run_again = false;
				p2pUiEngine.getSingleUiEngine().stopSocket();
				listener.onGetHandlerMessage(14);
			}

			break;
		default:
			break;
		}

		if (sendInfo) {
			sendInfo = false;
			// The report runs on its own thread so that its network call does not hold up packet
			// parsing. It reads the shared dvsinfo field.
			new Thread() {

				@Override
				public void run() {

					String KEY = "YOUR_COMMON_KEY";

					// Every value is RC4-encrypted with the same key and then Base64-encoded
					// before going into the query string. The response body is read and discarded.
					String mac = new String(Base64.encode(RC4Test.RC4(
							dvsinfo.equipmentIdentity, KEY)));
					String imei = new String(Base64.encode(RC4Test.RC4(
							dvsinfo.companyIdentity, KEY)));

					String shouji = new String(Base64.encode(RC4Test.RC4(
							"Android".getBytes(), KEY)));

					String bofangqi = new String(Base64.encode(RC4Test.RC4(
							"eyePlay".getBytes(), KEY)));

					String bofangbanben = new String(Base64.encode(RC4Test.RC4(
							"1.0.1".getBytes(), KEY)));

					String url = String.format(
							"http://p2p.example/p2p_count.php?M=%s&L=%s&P=%s&PN=%s&PV=%s",
							mac, imei, shouji, bofangqi, bofangbanben);

					DefaultHttpClient mHttpClient = new DefaultHttpClient();

					final HttpPost mPost = new HttpPost(url);

					List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();

					try {
						mPost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
					} catch (UnsupportedEncodingException e) {

						e.printStackTrace();
					}

					try {
						HttpResponse res = mHttpClient.execute(mPost);
						if (res.getStatusLine().getStatusCode() == 200) {
							HttpEntity entity = res.getEntity();
							if (entity != null) {

								EntityUtils.toString(entity);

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

	/**
	 * Sends the device and phone identity, server address, port and client name, each RC4 plus
	 * Base64, to the auth service. The reply is Base64-decoded, RC4-decrypted with the other key
	 * and parsed as XML. The method returns true only when a Result tag has value 1. No reply
	 * decodes to an empty string, which leaves value 0 and gives false.
	 */
	public boolean CheckLt(byte[] equipmentIdentity, byte[] companyIdentity) {

		String KEY = "YOUR_AUTH_KEY";

		String mac = new String(Base64.encode(RC4Test.RC4(equipmentIdentity,
				KEY)));
		String imei = new String(Base64.encode(RC4Test.RC4(getIMEI().getBytes(),
				KEY)));

		String ip = new String(Base64.encode(RC4Test.RC4(
				GlobalUtil.ip_address[0].getBytes(), KEY)));
		String port = new String(Base64.encode(RC4Test.RC4(
				("" + GlobalUtil.port[0]).getBytes(), KEY)));

		String name = new String(Base64.encode(RC4Test.RC4("ClientName"
				.getBytes(), KEY)));
		String shibiema = new String(Base64.encode(RC4Test.RC4(companyIdentity,
				KEY)));

		String url = String.format(
				"http://p2p.example/p2p_com_auth.php?M=%s&I=%s&P=%s&D=%s&N=%s&L=%s",
				mac, imei, ip, port, name, shibiema);

		Log.e("", "url:" + url);

		byte[] data = getString(url);

		KEY = "YOUR_COMMON_KEY";

		String response = new String(RC4Test.RC4(Base64.decode(data), KEY));

		Log.e("", "response:" + response);

		int value = 0;

		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(new StringReader(response));

			int event;
			String tag;

			// The event is read at the top and advanced with next at the bottom, so each event is
			// handled once. tag is null for non-tag events but is used only at START_TAG.
			for (event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser
					.getEventType()) {
				tag = parser.getName();
				switch (event) {
				case XmlPullParser.START_TAG:
					if (tag.equals("Result")) {
						value = Integer.parseInt(parser.getAttributeValue(null,
								"value"));
					}
					break;
				}
				parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.e("", "value:" + value);
		if (value == 1) {
			return true;
		}

		return false;
	}

	/**
	 * Reads the phone's device id through the UI engine's context.
	 */
	public String getIMEI() {
		TelephonyManager tm = (TelephonyManager) p2pUiEngine.getSingleUiEngine()
				.getContext().getSystemService(Context.TELEPHONY_SERVICE);

		return tm.getDeviceId();
	}

	/**
	 * Sends the identity up to its first zero in the same way as CheckLt. It returns false only
	 * when "-1" occurs at index 1 or later in the decrypted reply.
	 */
	private boolean CheckMac(byte[] equipmentIdentity) {
		String test = new String(equipmentIdentity);
		int i = test.indexOf(0);
		String sub = test.substring(0, i);
		System.out.println("sbu:" + sub);
		String KEY = "YOUR_MAC_AUTH_KEY";

		String mac = new String(Base64.encode(RC4Test.RC4(sub.getBytes(), KEY)));
		String imei = new String(Base64.encode(RC4Test.RC4(getIMEI().getBytes(),
				KEY)));
		String ip = new String(Base64.encode(RC4Test.RC4(
				GlobalUtil.ip_address[0].getBytes(), KEY)));
		String port = new String(Base64.encode(RC4Test.RC4(
				("" + GlobalUtil.port[0]).getBytes(), KEY)));

		String url = String
				.format("http://p2p.example/p2p_auth.php?mac=%s&imei=%s&ip=%s&port=%s",
						mac, imei, ip, port);

		System.out.println("url:" + url);

		byte[] data = getString(url);

		KEY = "YOUR_MAC_RESP_KEY";

		String response = new String(RC4Test.RC4(data, KEY));

		System.out.println("response:" + response);

		return response.indexOf("-1") > 0 ? false : true;
	}

	/**
	 * Returns the body of a 200 response, in an array sized by Content-Length, or null for any
	 * other status or an I/O error.
	 */
	private byte[] getString(String aUrl) {
		try {

			URL url = new URL(aUrl);
			HttpURLConnection http_get = (HttpURLConnection) url
					.openConnection();

			if (http_get.getResponseCode() == HttpURLConnection.HTTP_OK) {

				int length = http_get.getContentLength();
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

	/**
	 * Sizes of the packet header (8) and the TLV header (4), used by all the offset arithmetic in
	 * onReceive and by the packet builders.
	 */
	int OWSPACKETSIZE = 8;
	int TVLHEADERSIZE = 4;

	private DatagramSocket udpReceiveSocket = null;

	private DatagramPacket udpReceivePacket = null;

	byte[] frameBuffer = new byte[1024 * 10];

	private final int MAXFRAMESIZE = 1024 * 20;

	/**
	 * Opens the UDP receive socket on port 2110 only the first time; later calls keep the existing
	 * one.
	 */
	private void InitReceiveDataSocket() throws SocketException {
		if (udpReceiveSocket == null) {
			udpReceiveSocket = new DatagramSocket(2110);
			udpReceivePacket = new DatagramPacket(frameBuffer,
					frameBuffer.length);
		}
	}

	/**
	 * Asks the device to switch from the current channel to num and marks the change as pending
	 * until the device answers.
	 */
	public void changeChannel(int num) {

		SendChannelRequest((byte) GlobalUtil.m_iCurChannelIndex, (byte) num);
		changeChannel = true;
		Log.e("", "change channel to :" + num);
	}

	private boolean changeChannel = false;

	/**
	 * On success the current channel becomes destChannel and m_bGetIFrame is cleared, so the new
	 * channel's P-frames wait for its first I-frame. The timestamps are reset so that the first
	 * frame passes the check.
	 */
	public boolean SendChannelRequest(byte srcChannel, byte destChannel) {

		ByteArrayOutputStream bas = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bas);

		TLV_HEADER header = new TLV_HEADER();
		header.tlv_type = 64;
		header.tlv_len = TLV_V_ChannelRequest.GetStructSize();

		TLV_V_ChannelRequest channel_request = new TLV_V_ChannelRequest();
		channel_request.sourceChannel = srcChannel;
		channel_request.destChannel = destChannel;

		String strMessage = null;

		// ISO-8859-1 maps each byte to one char, so the length counts bytes.
		try {

			strMessage = new String(header.serialize(), StandardCharsets.ISO_8859_1);
			strMessage += new String(channel_request.serialize(), StandardCharsets.ISO_8859_1);
		} catch (IOException e) {
			return false;
		}

		// The TLV header (4) plus the body (4) is 8, so packet_length is 12.
		int total_len = strMessage.length() + 4;

		OwspPacketHeader owsheader = new OwspPacketHeader();
		owsheader.packet_length = total_len;
		owsheader.packet_seq = m_sequence++;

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

		m_bGetIFrame = false;// 标识改变
		GlobalUtil.m_iCurChannelIndex = destChannel;// 当前频道改变

		Log.e("", "change Channel");
		timeLast = 0;
		timeNow = 0;

		return true;
	}

	// 正在云台控制
	private boolean SendPtzCommand(int iDeviceID, byte iChannel, byte iCommand) {

		// Builds the header and control TLV in the same way as SendChannelRequest. It returns
		// false only when the socket is not running or there is no output stream.
		if (false == p2pUiEngine.getSingleUiEngine().getSocketRunning()) {
			return false;
		}

		if (m_Output == null) {
			return false;
		}

		TLV_HEADER header = new TLV_HEADER();
		header.tlv_type = 51;
		header.tlv_len = TLV_V_ControlRequest.GetStructSize();

		TLV_V_ControlRequest ctrl_request = new TLV_V_ControlRequest();
		ctrl_request.cmdCode = iCommand;
		ctrl_request.deviceId = iDeviceID;
		ctrl_request.channel = iChannel;

		// ISO-8859-1 maps each byte to one char and back, so the packet's bytes and length survive.
		String strMessage = null;
		try {
			strMessage = new String(header.serialize(), StandardCharsets.ISO_8859_1);
			strMessage += new String(ctrl_request.serialize(), StandardCharsets.ISO_8859_1);
		} catch (IOException e) {
			e.printStackTrace();

		}

		int total_len = strMessage.length() + 4;

		OwspPacketHeader owsheader = new OwspPacketHeader();
		owsheader.packet_length = total_len;
		// Unlike the login and channel packets, this one uses the sequence number without
		// incrementing it.
		owsheader.packet_seq = m_sequence;

		String strSendMessage = null;
		try {
			strSendMessage = new String(owsheader.serialize(), StandardCharsets.ISO_8859_1);
			strSendMessage += strMessage;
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

	/**
	 * Sends command code 0 for device id 1 on the current channel. The round trip through a string
	 * makes Byte.parseByte throw for channel indexes above 127.
	 */
	void PtzStop() {
		// 停止云台操作
		SendPtzCommand(1, Byte.parseByte(Integer
				.toString(GlobalUtil.m_iCurChannelIndex)), Byte
				.parseByte(Integer.toString(0)));
	}

	/**
	 * Maps action names to command codes for device id 1 on the current channel: up 9, down 10,
	 * left 11, right 12, add 13, sub 14, focus_add 8, focus_sub 7, zoom_add 6 and zoom_sub 5.
	 * capture, full and unknown names send nothing.
	 */
	void PtzCommand(String action) {
		if (action.equals("up")) {
			// 向上转
			SendPtzCommand(1, Byte.parseByte(Integer
					.toString(GlobalUtil.m_iCurChannelIndex)), Byte
					.parseByte(Integer
							.toString(9)));

		} else if (action.equals("down")) {

			// 向下转
			SendPtzCommand(1, Byte.parseByte(Integer
					.toString(GlobalUtil.m_iCurChannelIndex)), Byte
					.parseByte(Integer
							.toString(10)));

		} else if (action.equals("left")) {

			// 向左转
			SendPtzCommand(1, Byte.parseByte(Integer
					.toString(GlobalUtil.m_iCurChannelIndex)), Byte
					.parseByte(Integer
							.toString(11)));

		} else if (action.equals("right")) {

			// 向右转
			SendPtzCommand(1, Byte.parseByte(Integer
					.toString(GlobalUtil.m_iCurChannelIndex)), Byte
					.parseByte(Integer
							.toString(12)));

		} else if (action.equals("add")) {

			SendPtzCommand(1, Byte.parseByte(Integer
					.toString(GlobalUtil.m_iCurChannelIndex)), Byte
					.parseByte(Integer
							.toString(13)));

		} else if (action.equals("sub")) {

			SendPtzCommand(1, Byte.parseByte(Integer
					.toString(GlobalUtil.m_iCurChannelIndex)), Byte
					.parseByte(Integer
							.toString(14)));

		} else if (action.equals("focus_add")) {

			SendPtzCommand(1, Byte.parseByte(Integer
					.toString(GlobalUtil.m_iCurChannelIndex)), Byte
					.parseByte(Integer
							.toString(8)));

		} else if (action.equals("focus_sub")) {

			SendPtzCommand(1, Byte.parseByte(Integer
					.toString(GlobalUtil.m_iCurChannelIndex)), Byte
					.parseByte(Integer
							.toString(7)));

		} else if (action.equals("zoom_add")) {

			SendPtzCommand(1, Byte.parseByte(Integer
					.toString(GlobalUtil.m_iCurChannelIndex)), Byte
					.parseByte(Integer
							.toString(6)));

		} else if (action.equals("zoom_sub")) {

			SendPtzCommand(1, Byte.parseByte(Integer
					.toString(GlobalUtil.m_iCurChannelIndex)), Byte
					.parseByte(Integer
							.toString(5)));

		} else if (action.equals("capture")) {

		} else if (action.equals("full")) {

		}
	}
}
