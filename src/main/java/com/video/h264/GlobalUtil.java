/*
 * Process-wide static state shared by the network, UI and recording code; the class has no
 * instances or methods. The int constants are message codes, and SufFullActivity's Handler
 * compares msg.what against UPDATAIMAGE. Most per-connection values are four-element arrays, so
 * slot 0 to 3 of ip_address, port, UserName, PassWorld, the video size arrays and the file streams
 * all describe the same one of up to four streams. The single-valued flags come in numbered sets
 * of four instead. Any class can read or write these fields, so a reader sees whatever was stored
 * last.
 */
package com.video.h264;

import java.io.File;
import java.io.FileOutputStream;

public class GlobalUtil {
	//消息响应
	public static final int CONNECTION = 0;
	public static final int LINKERROR = -1;
	public static final int LINKSUCCESS = 1;
	public static final int SHOW_ERROR = -2;
	public static final int UPDATAFPS = 2;
	public static final int PTZ_UP = 3;
	public static final int PTZ_DOWN = 4;
	public static final int PTZ_LEFT = 5;
	public static final int LOGINSUCCESS = 6;
	public static final int LOGINFAIL = 7;
	public static final int UPDATAIMAGE = 8;
	public static final int UPDATACHANNEL = 9;
	public static final int CLOSESOCKET = 10;
	public static final int SAVEIMAGE = 11;
	public static final int SAVEOK = 12;
	public static final int SAVEING = 13;
	public static final int CHECKFAIL = 14;
	public static final int VIDEOOK = 20;
	public static final int VIDEOING = 21;
	
	public static String string;	
	//连接变量
	public static String[] ip_address = new String[4];
	/**
	 * Each of the four slots starts on port 1591 until something overwrites it.
	 */
	public static int[] port = {1591, 1591, 1591, 1591};
	
	//认证参数
	public static String[] UserName = new String[4];
	public static String[] PassWorld = new String[4];
	
	//视频相关
	public static int[] m_iVideoFPS = new int[4];   //帧率
	public static int[] m_iWidth = new int[4];      //视频宽
	public static int[] m_iHeight = new int[4]; 	//视频高
	public static int[] m_iVideoBitrate = new int[4]; 
	
	public static boolean cap = true;
	/**
	 * The four channel-index fields start at 0, 1, 2 and 3, one starting value per slot.
	 */
	public static int m_iCurChannelIndex = 0;		//当前的通道
	public static int m_iCurChannelIndex2 = 1;		//当前的通道
	public static int m_iCurChannelIndex3 = 2;
	public static int m_iCurChannelIndex4 = 3;
	public static String CH = "CH0";
	public static String current=null;				//当前的选中的连接
	public static String[] currentm = {"", "", "", ""};
	public static int[] m_iTotalCount2 = new int[4];
	/**
	 * SufFullActivity sets this to true in onResume.
	 */
	public static boolean mFullMode = false;
	
	//验证相关
	public static int checkMode = 2;
	public static String companyIdentity = "LT4a7a46c56cd2e";
	
	public static boolean CheckSuccess = true;
	
	public static String bmpTemp = "temp.dat";
	public static byte[] imgBuf = null;
	public static boolean DEBUG = false;
	public static int TimeLimit = 30;
	
	public static byte[] videoBuf = null;

	//视频相关的变量
	public static boolean saveVideo = false;
	public static boolean VideoEnd = false;
	public static boolean saveImg = false;
	public static boolean saveVideo2 = false;
	public static boolean VideoEnd2 = false;
	public static boolean saveImg2 = false;
	public static boolean saveVideo3 = false;
	public static boolean VideoEnd3 = false;
	public static boolean saveImg3 = false;
	public static boolean saveVideo4 = false;
	public static boolean VideoEnd4 = false;
	public static boolean saveImg4 = false;
	
	/**
	 * videoFile, file_out and info_out use the same slot number as the arrays above, and their
	 * entries stay null until something assigns them.
	 */
	public static File[] videoFile = new File[4];
	public static FileOutputStream[] file_out = new FileOutputStream[4];
	public static FileOutputStream[] info_out = new FileOutputStream[4];
	public static int i = 0;
	
	/**
	 * Only slot 0 starts true.
	 */
	public static boolean[] can = {true, false, false, false};
	public static int[] time = new int[4];

}
