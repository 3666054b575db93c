package org.alvanor.xinsjia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.video.h264.GlobalUtil;
import com.video.h264.Settings;
import com.video.h264.SqlHelper;
import com.video.h264.SufFullActivity;
import com.video.h264.VideoView;
import com.video.h264.p2pUiEngine;
import com.video.h264.p2pUiEngine2;
import com.video.h264.p2pUiEngine3;
import com.video.h264.p2pUiEngine4;

import java.io.File;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;

/**
 * Implements View.OnTouchListener so the capture, record, full-screen and PTZ buttons share one
 * onTouch, which turns a press into downAction and a release into upAction.
 */
public class uiActivity extends Activity implements View.OnTouchListener{

    /**
     * Name of the SharedPreferences file that UpdateRecord fills from the database and
     * RestoreValue reads back; the SET_ keys below name its entries.
     */
    private static String shareFile = "sharefile";
    public static String SET_USERNAME = "username";
    public static String SET_PASSWORLD = "passworld";
    public static String SET_SERVER = "server";
    public static String SET_PORT = "port";
    public static String SET_DEFALTCHANNEL = "default_channel";
    public static String SET_RECORDNAME = "recordname";
    public static String SET_TOTALCOUNT = "totalcount";
    public static String SET_RECORDID = "record_id";
    private static String YEAR = "year";
    private static String MONTH = "month";
    private static String DAY = "day";
    private static String BANBEN = "banben";
    private static String TIME = "time";
    /**
     * Per-slot recording start and stop times in milliseconds, indexed by FoceId - 1; when
     * recording stops, their difference, cast to int, becomes GlobalUtil.time for that slot.
     */
    public static long[] start = new long[4];
    public static long[] end = new long[4];
    private ImageButton add1;
    private ImageButton add2;
    private ImageButton add3;
    private ImageButton add4;
    /**
     * Slot, 1 to 4, whose connection settings the next ListActivity result fills; values below 1
     * are raised to 1 before being used as addId - 1.
     */
    public int addId;
	Button btn_capture2;
	Button btn_down;
	Button btn_focus_add;
	Button btn_focus_sub;
	Button btn_full2;
	Button btn_group_1;
	Button btn_group_2;
	Button btn_group_3;
	Button btn_group_4;
	Button btn_group_move;
	Button btn_jujiao_add;
	Button btn_jujiao_sub;
	Button btn_left;
	Button btn_right;
	Button btn_settings2;
	Button btn_up;
	Button btn_zoom_add;
	Button btn_zoom_sub;
    private Button connectButton;
    private RelativeLayout connectView;
    private String current;
    private Button helpButton;
    private int id;
    private Button luxiangButton;
    private ImageView luxiangImage1;
    private ImageView luxiangImage2;
    private ImageView luxiangImage3;
    private ImageView luxiangImage4;
    private TextView mText;
    private VideoView mVideoView1;
    private VideoView mVideoView2;
    private VideoView mVideoView3;
    private VideoView mVideoView4;
    private TextView message;
    private Button nextButton;
    private LinearLayout nextView;
    LinearLayout ptzLayout;
    LinearLayout settLayout;
    private SharedPreferences settings;
    private SqlHelper sqlHelper;
    public Timer timer;
    private RelativeLayout video1;
    private RelativeLayout video2;
    private RelativeLayout video3;
    private RelativeLayout video4;
    public String view;
    private View view1;
    private View view2;
    /**
     * Focused slot, 1 to 4; nearly every array access uses FoceId - 1, so it must stay in that
     * range whenever those paths run.
     */
    private int FoceId=1;
    /**
     * Set when ListActivity returns code 2; while it is true, each UPDATACHANNEL message runs
     * setChannel, which clears it once any slot reports a channel count above zero.
     */
    public boolean gengxin=false;
    /**
     * One runnable reused for every connect or reconnect of slot 1.
     */
    thread1 athread1=new thread1();
    int number=0;
    private boolean isFull=false;
    /**
     * Per-slot recording state: 1 while a recording file is open for that slot, 0 otherwise.
     */
    private int[] luxiangId=new int[4];
    private int VideoId=1;
    /**
     * Cleared before ListActivity or SufFullActivity is launched and set to true again in
     * onResume.
     */
    private boolean isFinish=true;
    boolean shuaxin=true;//循环开关
    /**
     * Snapshot taken in onPause of whether each engine was running (1) or not (0); onResume uses
     * Socket1 to restart slot 1.
     */
    private int Socket1=0;
    private int Socket2=0;
    private int Socket3=0;
    private int Socket4=0;
    /**
     * Per-slot index of the channel group shown on the four number buttons; group g covers channel
     * indices 4g to 4g+3, and g must stay below 8, the length of the label arrays.
     */
    private int[]  groupId=new int[4];
    /**
     * One-based button labels per group: the button at position p in group g reads 4g + p + 1, so
     * group 2 shows 9, 10, 11 and 12.
     */
    String[] group_1_5_9_13={"1","5","9","13","17","21","25","29"};
    String[] group_2_6_10_14={"2","6","10","14","18","22","26","30"};
    String[] group_3_7_11_15={"3","7","11","15","19","23","27","31"};
    String[] group_4_8_12_16={"4","8","12","16","20","24","28","32"};
    /**
     * Background drawables for the four group buttons, rebuilt by group().
     */
    Integer[] group=new Integer[4];
    /**
     * Set to false for five seconds after a login or check failure, so that message 23 does not
     * overwrite the failure text.
     */
    boolean weilaijie=true;//判断是否连接完成--连接失败时
    private String text="";
    /**
     * Sets up a fullscreen window, binds the controls and video panes, and seeds slots 2 to 4 from
     * slot 1. It then runs the cutoff check in Time(), which may finish the activity at once.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so the fullscreen setup comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE); 

        setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        // id is fixed at 1, so the morenew layout is always the one loaded.
        id = 1;
        if(id == 1){
	    		setContentView(R.layout.morenew);
	    		 
		        ptzLayout = (LinearLayout) findViewById(R.id.control_linear1);
		        settLayout = (LinearLayout) findViewById(R.id.bottom);
		        InitAllButton();
		        getSufView();
		        
	        	// Slots start on consecutive channels 0 to 3 of the device in slot 1 and share its
	        	// address, port and login.
	        	GlobalUtil.m_iCurChannelIndex = 0;
	        	GlobalUtil.m_iCurChannelIndex2 = 1;
	        	GlobalUtil.m_iCurChannelIndex3 = 2;
	        	GlobalUtil.m_iCurChannelIndex4 = 3;
	        	GlobalUtil.ip_address[1] = GlobalUtil.ip_address[0];
	        	GlobalUtil.ip_address[2] = GlobalUtil.ip_address[0];
	        	GlobalUtil.ip_address[3] = GlobalUtil.ip_address[0];
	        	GlobalUtil.port[1] = GlobalUtil.port[0];
	        	GlobalUtil.port[2] = GlobalUtil.port[0];
	        	GlobalUtil.port[3] = GlobalUtil.port[0];
	        	GlobalUtil.UserName[1] = GlobalUtil.UserName[0];
	        	GlobalUtil.UserName[2] = GlobalUtil.UserName[0];
	        	GlobalUtil.UserName[3] = GlobalUtil.UserName[0];
	        	GlobalUtil.PassWorld[1] = GlobalUtil.PassWorld[0];
	        	GlobalUtil.PassWorld[2] = GlobalUtil.PassWorld[0];
	        	GlobalUtil.PassWorld[3] = GlobalUtil.PassWorld[0];
        }
        
      //2012年12月30号  到期自动退出。
        Time();
        
    }
	/**
	 * Formats the current wall-clock time with the given pattern.
	 */
	public static String getCurTime(SimpleDateFormat dateFormate) {
        Date date = new Date(System.currentTimeMillis());

        return dateFormate.format(date);
	}
	
	/**
	 * Returns the whole days from begin to end. The millisecond difference is divided by 3,600,000
	 * and then by 24, truncating, so 36 hours gives 1 and a negative span gives a negative count.
	 * If either string fails to parse, 0 is returned.
	 */
	public static long compareTime(String begin,String end,SimpleDateFormat dateFormate){
		long day = 0;
		Date date1;
		Date date2;
		try {
			date1 = dateFormate.parse(begin);
			date2 = dateFormate.parse(end);
			day = (date2.getTime()-date1.getTime()) /(60*60*1000) /24;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return day;
	}
	
    /**
     * Closes the activity when the current date is later than a fixed cutoff day. Calendar.MONTH
     * counts from 0, hence the + 1 before the comparison with 12.
     */
    private void Time(){
    	Calendar c = Calendar.getInstance();  
        int year=c.get(Calendar.YEAR);   
        int month=c.get(Calendar.MONTH);   
        int day=c.get(Calendar.DAY_OF_MONTH); 
        if(year > 2012){
			finish();	
		}else if(year == 2012){
			if((month+1) > 12){
				finish();
			}else if(((month+1) == 12)&&(day>30)){
				finish();
			}
		}
    }
    /**
     * Binds each VideoView to its engine with setSurface before any connection starts, gives all
     * four a videoOnTouch listener, and hides panes 2 to 4 so only the first is visible. fore2one
     * then sets isOne, which switches videoOnTouch to gesture mode.
     */
    private void getSufView() {
        view1 = findViewById(R.id.blog_myinfo_vVDivider1);
        view2 = findViewById(R.id.blog_myinfo_vHDivider2);
        video1 = (RelativeLayout)findViewById(R.id.blog_myinfo_llAttention);
        video2 = (RelativeLayout)findViewById(R.id.blog_myinfo_rlWeibo);
        video3 = (RelativeLayout)findViewById(R.id.blog_myinfo_llFans);
        video4 = (RelativeLayout)findViewById(R.id.blog_myinfo_llTopic);
        mVideoView1 = (VideoView)findViewById(R.id.p2p_suf1);
        p2pUiEngine.getSingleUiEngine().setSurface(mVideoView1);
        mVideoView1.setOnTouchListener(new videoOnTouch());
        mVideoView2 = (VideoView)findViewById(R.id.p2p_suf2);
        p2pUiEngine2.getSingleUiEngine().setSurface(mVideoView2);
        mVideoView2.setOnTouchListener(new videoOnTouch());
        mVideoView3 = (VideoView)findViewById(R.id.p2p_suf3);
        p2pUiEngine3.getSingleUiEngine().setSurface(mVideoView3);
        mVideoView3.setOnTouchListener(new videoOnTouch());
        mVideoView4 = (VideoView)findViewById(R.id.p2p_suf4);
        p2pUiEngine4.getSingleUiEngine().setSurface(mVideoView4);
        mVideoView4.setOnTouchListener(new videoOnTouch());
        mVideoView2.setVisibility(View.GONE);
		mVideoView3.setVisibility(View.GONE);
		mVideoView4.setVisibility(View.GONE);
		video2.setVisibility(View.GONE);
		video3.setVisibility(View.GONE);
		video4.setVisibility(View.GONE);
        fore2one(1);
	}
	/**
	 * Opens the device list for the current slot with comefrom 3; the result arrives in
	 * onActivityResult under request code 1.
	 */
	private void Settings(){
		if(addId <= 0){
			addId = 1;
		}
		isFinish = false;
		Intent intent = new Intent(uiActivity.this, ListActivity.class);
		intent.putExtra("comefrom", 3);
		startActivityForResult(intent, 1);
	}
    /**
     * Highlights one group button: i from 1 to 4 selects that button and 5 clears all four; any
     * other i keeps the previous array.
     */
    private void group(int i){
    	if(i == 1){
    		group= new Integer[]{R.drawable.bkchannel_selected,R.drawable.bkchannel_normal,R.drawable.bkchannel_normal,R.drawable.bkchannel_normal};
      	}
    	else if(i == 2){
    		group= new Integer[]{R.drawable.bkchannel_normal,R.drawable.bkchannel_selected,R.drawable.bkchannel_normal,R.drawable.bkchannel_normal};
    	}
    	else if(i == 3){
    		group= new Integer[]{R.drawable.bkchannel_normal,R.drawable.bkchannel_normal,R.drawable.bkchannel_selected,R.drawable.bkchannel_normal};
    	}
    	else if(i == 4){
    		group= new Integer[]{R.drawable.bkchannel_normal,R.drawable.bkchannel_normal,R.drawable.bkchannel_normal,R.drawable.bkchannel_selected};
    	}
    	else if(i == 5){
    		group=new Integer[]{R.drawable.bkchannel_normal,R.drawable.bkchannel_normal,R.drawable.bkchannel_normal,R.drawable.bkchannel_normal};
    	}
    	btn_group_1.setBackgroundResource(group[0]);
    	btn_group_2.setBackgroundResource(group[1]);
    	btn_group_3.setBackgroundResource(group[2]);
    	btn_group_4.setBackgroundResource(group[3]);
    }
    /**
     * Recomputes which number button to highlight for the focused slot. With channel index 6, id1
     * = 2 and id2 = 1; if that slot's groupId is also 1, message 28 highlights the third button,
     * labelled 7. If the engine is not running, id2 stays -1, which no groupId equals, so message
     * 30 clears every highlight.
     */
    private void ChangeGroup(){
    	int id1=-1;
  	  	int id2=-1;
    	if(this.FoceId == 1&&p2pUiEngine.getSingleUiEngine().getSocketRunning()){
        	  id1=GlobalUtil.m_iCurChannelIndex%4;
        	  id2=GlobalUtil.m_iCurChannelIndex/4;
          }
          else if(this.FoceId == 2&&p2pUiEngine2.getSingleUiEngine().getSocketRunning()){
        	  id1=GlobalUtil.m_iCurChannelIndex2%4;
        	  id2=GlobalUtil.m_iCurChannelIndex2/4;
          }
          else if(this.FoceId == 3&&p2pUiEngine3.getSingleUiEngine().getSocketRunning()){
        	  id1=GlobalUtil.m_iCurChannelIndex3%4;
        	  id2=GlobalUtil.m_iCurChannelIndex3/4;
          }
          else if(this.FoceId == 4&&p2pUiEngine4.getSingleUiEngine().getSocketRunning()){
        	  id1=GlobalUtil.m_iCurChannelIndex4%4;
        	  id2=GlobalUtil.m_iCurChannelIndex4/4;
          }
          if(groupId[this.FoceId-1] == id2){
        	  if(id1 ==0){
        		  handler.sendEmptyMessage(26);
        	  }
        	  else if(id1 ==1){
        		  handler.sendEmptyMessage(27);
        	  }
        	  else if(id1 ==2){
        		  handler.sendEmptyMessage(28);
        	  }
        	  else if(id1 ==3){          		 
        		  handler.sendEmptyMessage(29);
        	  }
        	  else{
        		  handler.sendEmptyMessage(30);
        	  }
          }
          else{
        	  handler.sendEmptyMessage(30);
          }
    }
    /**
     * Looks up every control and attaches listeners. Buttons that act on both press and release
     * use this activity as touch listener; the others use click listeners.
     */
    private void InitAllButton(){
    
        luxiangImage1 = (ImageView)this.findViewById(R.id.Luxiangyi);
        luxiangImage2 = (ImageView)this.findViewById(R.id.Luxianger);
        luxiangImage3 = (ImageView)this.findViewById(R.id.Luxiangsan);
        luxiangImage4 = (ImageView)this.findViewById(R.id.Luxiangsi);
        
        helpButton = (Button)this.findViewById(R.id.btn_linear_help);
        helpButton.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v) {
                Intent intent=new Intent(uiActivity.this,AboutActivity.class);
                startActivity(intent); 
            }
        });

        btn_group_1 = (Button)this.findViewById(R.id.btn_number_1);
        btn_group_1.setOnClickListener(new View.OnClickListener(){
            // Switches the focused slot to the first channel of its current group, index groupId *
            // 4, but only if that index is below the slot's channel count. With groupId 2 and 16
            // channels it asks for index 8, which the button shows as 9.
            public void onClick(View v) {
            	if(groupId[FoceId-1]*4 < GlobalUtil.m_iTotalCount2[FoceId-1]){
	            	if(FoceId==1){
	            		if(p2pUiEngine.getSingleUiEngine().getSocketRunning()){
		            		p2pUiEngine.getSingleUiEngine().changeChannel(groupId[FoceId-1]*4);
		                	GlobalUtil.m_iCurChannelIndex=groupId[FoceId-1]*4;
	            		}
	                }
	                else if(FoceId==2){
	                	if(p2pUiEngine2.getSingleUiEngine().getSocketRunning()){
	                		p2pUiEngine2.getSingleUiEngine().changeChannel(groupId[FoceId-1]*4);
	                    	GlobalUtil.m_iCurChannelIndex2=groupId[FoceId-1]*4;
	                	}
	                }
	                else if(FoceId==3){               	
	                	if(p2pUiEngine3.getSingleUiEngine().getSocketRunning()){
		                	p2pUiEngine3.getSingleUiEngine().changeChannel(groupId[FoceId-1]*4);
		                	GlobalUtil.m_iCurChannelIndex3=groupId[FoceId-1]*4;
	                	}
	                }
	            	else if(FoceId==4){
	            		if(p2pUiEngine4.getSingleUiEngine().getSocketRunning()){
		            		p2pUiEngine4.getSingleUiEngine().changeChannel(groupId[FoceId-1]*4);
		                	GlobalUtil.m_iCurChannelIndex4=groupId[FoceId-1]*4;
	            		}
	            	}
            	}
            	// Setting tongdao makes the onResume polling thread redraw the group highlight on
            	// its next pass.
            	tongdao=true;
            }
        });
        btn_group_2 = (Button)this.findViewById(R.id.btn_number_2);
        btn_group_2.setOnClickListener(new View.OnClickListener(){
            // Same as the first button with offset 1 inside the group; the request is skipped once
            // the index reaches the channel count.
            public void onClick(View v) {
            	if(groupId[FoceId-1]*4+1 < GlobalUtil.m_iTotalCount2[FoceId-1]){
	            	if(FoceId==1){
	            		p2pUiEngine.getSingleUiEngine().changeChannel(groupId[FoceId-1]*4+1);
	                	GlobalUtil.m_iCurChannelIndex=groupId[FoceId-1]*4+1;
	                }
	                if(FoceId==2){
	                	p2pUiEngine2.getSingleUiEngine().changeChannel(groupId[FoceId-1]*4+1);
	                	GlobalUtil.m_iCurChannelIndex2=groupId[FoceId-1]*4+1;
	                }
	                if(FoceId==3){
	                	p2pUiEngine3.getSingleUiEngine().changeChannel(groupId[FoceId-1]*4+1);
	                	GlobalUtil.m_iCurChannelIndex3=groupId[FoceId-1]*4+1;
	                }
	            	if(FoceId==4){
	            		p2pUiEngine4.getSingleUiEngine().changeChannel(groupId[FoceId-1]*4+1);
	                	GlobalUtil.m_iCurChannelIndex4=groupId[FoceId-1]*4+1;
	            	}
            	}
            	tongdao=true;
            } 
        });
        
        btn_group_3 = (Button)this.findViewById(R.id.btn_number_3);
        btn_group_3.setOnClickListener(new View.OnClickListener(){
            // Offset 2 inside the current group, bounded by the channel count in the same way.
            public void onClick(View v) {
            	if(groupId[FoceId-1]*4+2 < GlobalUtil.m_iTotalCount2[FoceId-1]){
	            	if(FoceId==1){
	            		p2pUiEngine.getSingleUiEngine().changeChannel(groupId[FoceId-1]*4+2);
	                	GlobalUtil.m_iCurChannelIndex=groupId[FoceId-1]*4+2;
	                }
	                if(FoceId==2){
	                	p2pUiEngine2.getSingleUiEngine().changeChannel(groupId[FoceId-1]*4+2);
	                	GlobalUtil.m_iCurChannelIndex2=groupId[FoceId-1]*4+2;
	                }
	                if(FoceId==3){
	                	p2pUiEngine3.getSingleUiEngine().changeChannel(groupId[FoceId-1]*4+2);
	                	GlobalUtil.m_iCurChannelIndex3=groupId[FoceId-1]*4+2;
	                }
	            	if(FoceId==4){
	            		p2pUiEngine4.getSingleUiEngine().changeChannel(groupId[FoceId-1]*4+2);
	                	GlobalUtil.m_iCurChannelIndex4=groupId[FoceId-1]*4+2;
	            	}
            	}
            	tongdao=true;
            } 
        });

        btn_group_4 = (Button)this.findViewById(R.id.btn_number_4);
        btn_group_4.setOnClickListener(new View.OnClickListener(){
            // Offset 3. With groupId 1 and 7 channels, index 7 is not below 7, so nothing is sent,
            // but tongdao is still set.
            public void onClick(View v) {
            	if(groupId[FoceId-1]*4+3 < GlobalUtil.m_iTotalCount2[FoceId-1]){
	            	if(FoceId==1){
	            		p2pUiEngine.getSingleUiEngine().changeChannel(groupId[FoceId-1]*4+3);
	                	GlobalUtil.m_iCurChannelIndex=groupId[FoceId-1]*4+3;
	                }
	                if(FoceId==2){
	                	p2pUiEngine2.getSingleUiEngine().changeChannel(groupId[FoceId-1]*4+3);
	                	GlobalUtil.m_iCurChannelIndex2=groupId[FoceId-1]*4+3;
	                }
	                if(FoceId==3){
	                	p2pUiEngine3.getSingleUiEngine().changeChannel(groupId[FoceId-1]*4+3);
	                	GlobalUtil.m_iCurChannelIndex3=groupId[FoceId-1]*4+3;
	                }
	            	if(FoceId==4){
	            		p2pUiEngine4.getSingleUiEngine().changeChannel(groupId[FoceId-1]*4+3);
	                	GlobalUtil.m_iCurChannelIndex4=groupId[FoceId-1]*4+3;
	            	}
            	}
            	tongdao=true;
            } 
        });
        // Capture, full screen, record and the PTZ buttons below are touch listeners, so onTouch
        // receives both the press and the release.
        btn_capture2 = (Button)this.findViewById(R.id.btn_linear_capture2);
        btn_capture2.setOnTouchListener(this);
        mText = (TextView)this.findViewById(R.id.ip_text);
        message = (TextView)this.findViewById(R.id.help_msg);
        
        btn_full2 = (Button)this.findViewById(R.id.btn_linear_full2);
        btn_full2.setOnTouchListener(this);
        
        luxiangButton = (Button)this.findViewById(R.id.luxiang);
        luxiangButton.setOnTouchListener(this);
        btn_settings2 = (Button)this.findViewById(R.id.btn_linear_setting2);
        btn_settings2.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
            	Settings();
            }
        });
        
        btn_up = (Button)this.findViewById(R.id.btn_control_up);
        btn_up.setOnTouchListener(this);
        btn_down = (Button)this.findViewById(R.id.btn_control_down);
        btn_down.setOnTouchListener(this);
        
        btn_left = (Button)this.findViewById(R.id.btn_control_left);
        btn_left.setOnTouchListener(this);
        
        btn_right = (Button)this.findViewById(R.id.btn_control_right);
        btn_right.setOnTouchListener(this);

        btn_zoom_add = (Button)this.findViewById(R.id.btn_control_zoomadd);
        btn_zoom_add.setOnTouchListener(this);
        
        btn_zoom_sub = (Button)this.findViewById(R.id.btn_control_zoom);
        btn_zoom_sub.setOnTouchListener(this);
        
        btn_focus_add = (Button)this.findViewById(R.id.btn_control_focusadd);
        btn_focus_add.setOnTouchListener(this);
        
        btn_focus_sub = (Button)this.findViewById(R.id.btn_control_focus);
        btn_focus_sub.setOnTouchListener(this);
        
       
        btn_jujiao_add = (Button)this.findViewById(R.id.btn_control_jujiaoadd);
        btn_jujiao_add.setOnTouchListener(this);
        
        btn_jujiao_sub = (Button)this.findViewById(R.id.btn_control_jujiao);
        btn_jujiao_sub.setOnTouchListener(this);
        
        
        nextView = (LinearLayout)findViewById(R.id.bottom2);
        connectButton = (Button)this.findViewById(R.id.ConnectButton);
        connectButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	// Toggle: a running engine is disconnected through CLOSESOCKET. For slot 1 a new
            	// connect thread starts when ip_address[0] is set.
            	if (FoceId == 1) 
				{
					if (p2pUiEngine.getSingleUiEngine().getSocketRunning() == true)
					{
						handler.sendEmptyMessage(GlobalUtil.CLOSESOCKET);
					}
					else
					{
						if (GlobalUtil.ip_address[0] != null) {
							new Thread(athread1).start();
							connectButton.setBackgroundResource(R.drawable.linear_play);
						}
					}
				}
                else if(FoceId == 2){
                	if (p2pUiEngine2.getSingleUiEngine().getSocketRunning() == true)
					{
						handler.sendEmptyMessage(GlobalUtil.CLOSESOCKET);
					}
					else
					{
						if (GlobalUtil.ip_address[1].length() > 0) {
							connectButton.setBackgroundResource(R.drawable.linear_play);
						}
					}
                }
                else if(FoceId == 3){
                	if (p2pUiEngine3.getSingleUiEngine().getSocketRunning() == true)
					{
						handler.sendEmptyMessage(GlobalUtil.CLOSESOCKET);
					}
					else
					{
						if (GlobalUtil.ip_address[2].length() > 0) {
							connectButton.setBackgroundResource(R.drawable.linear_play);
						}
					}
                }
                else if(FoceId == 4){
                	if (p2pUiEngine4.getSingleUiEngine().getSocketRunning() == true)
					{
						handler.sendEmptyMessage(GlobalUtil.CLOSESOCKET);
					}
					else
					{
						if (GlobalUtil.ip_address[3].length() > 0) {
							connectButton.setBackgroundResource(R.drawable.linear_play);
						}
					}
                }
            }
        });
        nextButton = (Button)this.findViewById(R.id.nextButton);
        nextButton.setOnClickListener(new View.OnClickListener()
        {
            // Advances the focused slot to its next group of four. It wraps to group 0 once the
            // next group would start at or beyond the channel count: with 10 channels, groupId
            // goes 0, 1, 2 and then back to 0, since 2 * 4 + 4 = 12 is not below 10. ChangeGroup
            // then highlights a button only if the playing channel is in the newly shown group.
            public void onClick(View v)
            {
            	System.out.println(GlobalUtil.m_iTotalCount2[FoceId-1]);
            	message.setText(R.string.nextChan);
            	if(FoceId > 0){
            		if(groupId[FoceId-1]*4+4<GlobalUtil.m_iTotalCount2[FoceId-1]){
            			groupId[FoceId-1]++;
                	}
                	else{
                		//走第一组
                		groupId[FoceId-1]=0;
                	}
            		//切换通道组后
            		ChangeGroup();
            	}
            }
        });
    }
    /**
     * OK disconnects the focused slot through CLOSESOCKET and also stops all four engines directly.
     */
    private void showDialog(String tmp) {
		new AlertDialog.Builder(uiActivity.this)
			.setMessage(R.string.IDS_INFO_HELP)
			.setPositiveButton(R.string.IDS_Btn_OK, new DialogInterface.OnClickListener() {		
				public void onClick(DialogInterface dialog, int which) {
					handler.sendEmptyMessage(GlobalUtil.CLOSESOCKET);
					p2pUiEngine.getSingleUiEngine().stopSocket();
					p2pUiEngine2.getSingleUiEngine().stopSocket();
					p2pUiEngine3.getSingleUiEngine().stopSocket();
					p2pUiEngine4.getSingleUiEngine().stopSocket();
					connectButton.setBackgroundResource(R.drawable.linear_left);
				}
			})
			.setNegativeButton(R.string.IDS_Btn_Quit, new DialogInterface.OnClickListener() {		
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.show();
	}
    /**
     * Runs only while gengxin is set. Takes the largest channel count over the four slots. gengxin
     * is cleared only once that count is above 0, so later UPDATACHANNEL messages retry until a count
     * arrives.
     */
    private void setChannel(){
    	if(gengxin){
			int chanCount = 0;
			for(int i = 0; i < 4; i++){
				if(GlobalUtil.m_iTotalCount2[i] > chanCount){
					chanCount = GlobalUtil.m_iTotalCount2[i];
				}
			}
			if(chanCount > 0){
				gengxin = false;
			}
			if(addId <= 1)
			{
				addId = 1;
			}
			if(sqlHelper == null){
				sqlHelper = new SqlHelper();
			}
			Cursor cursor;
			// Prefers the record named with the ThisIsaAuto prefix when one exists. Column 6 of
			// the row is the stored channel count, which is left at 0 when no row matches.
			if(sqlHelper.query("ThisIsaAuto"+current)){
				cursor = sqlHelper.getCursor(String.format("recordname=\"%s\"", "ThisIsaAuto"+current));
			}else {
				cursor = sqlHelper.getCursor(String.format("recordname=\"%s\"", GlobalUtil.currentm[addId-1]));
			}
			int currentChannelcount = 0;
			if(cursor.moveToFirst()){
				currentChannelcount = cursor.getInt(6);
			}
			cursor.close();
			// Only a record whose stored count is zero or less is rewritten, with channel 0 and
			// the largest count found above; counts of 0, 16, 0 and 0 store 16. Focus then returns
			// to slot 1.
			if(currentChannelcount <= 0){
				if(sqlHelper.query("ThisIsaAuto" + GlobalUtil.currentm[addId-1])){
					sqlHelper.update(String.format("recordname=\"%s\"","ThisIsaAuto" + GlobalUtil.currentm[addId-1]),"ThisIsaAuto"+GlobalUtil.currentm[addId-1],GlobalUtil.UserName[addId-1],GlobalUtil.PassWorld[addId-1],GlobalUtil.ip_address[addId-1],GlobalUtil.port[addId-1],0,chanCount);
				}else{
					sqlHelper.update(String.format("recordname=\"%s\"",GlobalUtil.currentm[addId-1]),GlobalUtil.currentm[addId-1],GlobalUtil.UserName[addId-1],GlobalUtil.PassWorld[addId-1],GlobalUtil.ip_address[addId-1],GlobalUtil.port[addId-1],0,chanCount);
				}
				//执行到这行  此时addid则对应到foreid一直为1
				setFoceId(1);
			}
		}
    }
    /**
     * Points the focused slot's group at the one holding GlobalUtil.m_iCurChannelIndex, so index 9
     * gives group 2. An index above the focused slot's channel count resets the group to 0.
     * ChangeGroup sets the highlight now, and tongdao asks the polling thread to redo it.
     */
    private void UpdataChannel(){
    	if(GlobalUtil.m_iCurChannelIndex > GlobalUtil.m_iTotalCount2[FoceId-1]){
    		groupId[FoceId-1] = 0;
    	}
    	else{
    		//通道组id
    		groupId[FoceId-1]=GlobalUtil.m_iCurChannelIndex/4;
    	}
    	ChangeGroup();
    	tongdao=true;
    }
    private void UpdataMessage(int i){
    	message.setText(i);
    }
    
	/**
	 * Created on the UI thread as a field initializer, so each message that worker threads post
	 * here is handled on the UI thread, where views may be changed. Besides the GlobalUtil codes,
	 * codes 21 to 25 update the status line and connect icon, and codes 26 to 30 set the group
	 * highlight and relabel the number buttons.
	 */
	public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
            // SHOW_ERROR and LINKERROR both put the connect icon back to its idle image.
            case GlobalUtil.SHOW_ERROR:
            	message.setText(R.string.do_not_support);
            	connectButton.setBackgroundResource(R.drawable.linear_left);
            	break;
            case GlobalUtil.LINKERROR:
            	message.setText(R.string.IDS_Connect_dispos);
            	connectButton.setBackgroundResource(R.drawable.linear_left);
            	break;
            case GlobalUtil.CONNECTION:
                UpdataMessage(R.string.IDS_ConnectServer);
				connectButton.setBackgroundResource(R.drawable.linear_play);
                break;
            case GlobalUtil.LINKSUCCESS:
                UpdataMessage(R.string.IDS_CONNECT_READY);
                break;
            case GlobalUtil.LOGINSUCCESS:
                UpdataMessage(R.string.IDS_LoginSerSuccess);
                break;
            // A five-second thread restores weilaijie; until then, message 23 leaves the failure
            // text on screen. Message 30 clears the group highlight.
            case GlobalUtil.LOGINFAIL:
            	weilaijie = false;
            	message.setText(R.string.IDS_LoginSerFail);
    			new Thread(){
    				public void run(){
    					try {
    						Thread.sleep(5000);
    						weilaijie = true;
    					} catch (InterruptedException e) {
    						e.printStackTrace();
    					}
    				}
    			}.start();
            	handler.sendEmptyMessage(30);
                break;
            // setChannel runs first, so a refreshed channel count is stored before the group is
            // recomputed.
            case GlobalUtil.UPDATACHANNEL:
            	setChannel();
            	UpdataChannel();
            	break;
            // Stops only the focused slot. An open recording is closed first: its duration is
            // stored, saveVideo is cleared, VideoEnd is set and the recording icon is hidden.
            case GlobalUtil.CLOSESOCKET:
            	if(luxiangId[FoceId-1]==1){
            		end[FoceId-1]=System.currentTimeMillis();
                	GlobalUtil.time[FoceId-1] = (int)(end[FoceId-1]-start[FoceId-1]);
                	luxiangId[FoceId-1]=0;
                	if(FoceId==1){
                		GlobalUtil.saveVideo=false;
                		GlobalUtil.VideoEnd=true;
                		luxiangImage1.setVisibility(View.GONE);
                	}
                	else if(FoceId==2){
                		GlobalUtil.saveVideo2=false;
                		GlobalUtil.VideoEnd2=true;
                		luxiangImage2.setVisibility(View.GONE);
                	}
                	else if(FoceId==3){
                		GlobalUtil.saveVideo3=false;
                		GlobalUtil.VideoEnd3=true;
                		luxiangImage3.setVisibility(View.GONE);
                	}
                	else if(FoceId==4){
                		GlobalUtil.saveVideo4=false;
                		GlobalUtil.VideoEnd4=true;
                		luxiangImage4.setVisibility(View.GONE);
                	}
    				// The engine is stopped 500 ms later on a separate thread, so the UI thread
    				// does not wait. setRunAgain(false) accompanies stopSocket, and the bitmap is
    				// cleared both before and after.
    				new Thread(){
    					public void run(){
    						try {
    							Thread.sleep(500);
    							if(FoceId == 1){
		    								p2pUiEngine.getSingleUiEngine().setBitmap(null);
		    								p2pUiEngine.getSingleUiEngine().stopSocket();
		                    				p2pUiEngine.getSingleUiEngine().setRunAgain(false);
		                    				p2pUiEngine.getSingleUiEngine().setBitmap(null);
    							}
                    			if(FoceId == 2){
                    				p2pUiEngine2.getSingleUiEngine().setBitmap(null);
	    							p2pUiEngine2.getSingleUiEngine().stopSocket();
	                				p2pUiEngine2.getSingleUiEngine().setRunAgain(false);
	                				p2pUiEngine2.getSingleUiEngine().setBitmap(null);
                    			}
                    			if(FoceId == 3){
                    				p2pUiEngine3.getSingleUiEngine().setBitmap(null);
	    							p2pUiEngine3.getSingleUiEngine().stopSocket();
	                					p2pUiEngine3.getSingleUiEngine().setRunAgain(false);
	                					p2pUiEngine3.getSingleUiEngine().setBitmap(null);
                    			}
                    			if(FoceId == 4){
                    				p2pUiEngine4.getSingleUiEngine().setBitmap(null);
	    							p2pUiEngine4.getSingleUiEngine().stopSocket();
	                					p2pUiEngine4.getSingleUiEngine().setRunAgain(false);
	                					p2pUiEngine4.getSingleUiEngine().setBitmap(null);
                    			}
    						} catch (InterruptedException e) {
    							e.printStackTrace();
    						}
    					}
    				}.start();
            	}	
            	else{
                	// With no recording open, the engine is stopped at once on the UI thread.
                	if(FoceId == 1){
                		p2pUiEngine.getSingleUiEngine().setBitmap(null);
                		p2pUiEngine.getSingleUiEngine().stopSocket();
        				p2pUiEngine.getSingleUiEngine().setRunAgain(false);
        				p2pUiEngine.getSingleUiEngine().setBitmap(null);
                	}
        			if(FoceId == 2){
        				p2pUiEngine2.getSingleUiEngine().setBitmap(null);
            			p2pUiEngine2.getSingleUiEngine().stopSocket();
            			p2pUiEngine2.getSingleUiEngine().setRunAgain(false);
            			p2pUiEngine2.getSingleUiEngine().setBitmap(null);
        			}
        			if(FoceId == 3){
        				p2pUiEngine3.getSingleUiEngine().setBitmap(null);
            			p2pUiEngine3.getSingleUiEngine().stopSocket();
            			p2pUiEngine3.getSingleUiEngine().setRunAgain(false);
            			p2pUiEngine3.getSingleUiEngine().setBitmap(null);
        			}
        			if(FoceId == 4){
        				p2pUiEngine4.getSingleUiEngine().setBitmap(null);
            			p2pUiEngine4.getSingleUiEngine().stopSocket();
            			p2pUiEngine4.getSingleUiEngine().setRunAgain(false);
            			p2pUiEngine4.getSingleUiEngine().setBitmap(null);
        			}
            	}
        			// In both branches the status text and icon switch to disconnected
        			// immediately, even before the delayed stop has run.
        			UpdataMessage(R.string.IDS_CLOSE_CONNECT);
        			connectButton.setBackgroundResource(R.drawable.linear_left);
        			handler.sendEmptyMessage(30);
            	break;
            // SAVEOK and SAVEING only change the status text; SAVEOK also posts message code 2
            // after 400 ms.
            case GlobalUtil.SAVEOK:
            	UpdataMessage(R.string.IDS_FILE);
    			sendEmptyMessageDelayed(2,400);
    			break;
            case GlobalUtil.SAVEING:
            	
            	UpdataMessage(R.string.IDS_Saveimg);
            	break;
            // Handled like LOGINFAIL: five seconds of weilaijie = false protect the check-failure
            // text.
            case GlobalUtil.CHECKFAIL:
            	weilaijie = false;
            	message.setText(R.string.IDS_CHECK_FAIL);
    			new Thread(){
    				public void run(){
    					try {
    						Thread.sleep(5000);
    						weilaijie = true;
    					} catch (InterruptedException e) {
    						e.printStackTrace();
    					}
    				}
    			}.start();
            	handler.sendEmptyMessage(30);
                break;
            // 21 is posted by the connect runnables just before an engine starts.
            case 21:
				connectButton.setBackgroundResource(R.drawable.linear_play);
				break;
            // 22 means the focused engine has a frame. The status line reads name/CHn/FPS:f W:w
            // H:h B:b, with a one-based channel and the bitrate divided by 1024, so 262144 shows
            // B:256.
            case 22:
            	connectButton.setBackgroundResource(R.drawable.linear_play);
            	if((FoceId == 1&&p2pUiEngine.getSingleUiEngine().Bitmap()!=null)||(FoceId == 2&&p2pUiEngine2.getSingleUiEngine().Bitmap()!=null)||(FoceId == 3&&p2pUiEngine3.getSingleUiEngine().Bitmap()!=null)||(FoceId == 4&&p2pUiEngine4.getSingleUiEngine().Bitmap()!=null)){
            		message.setText(getResources().getText(R.string.bofang));
            		String info =String.format("FPS:%d W:%d H:%d B:%d", 
            		GlobalUtil.m_iVideoFPS[FoceId-1],
            		GlobalUtil.m_iWidth[FoceId-1], 
            		GlobalUtil.m_iHeight[FoceId-1], 
            		(GlobalUtil.m_iVideoBitrate[FoceId-1])/1024);
            			if(FoceId == 1){
            				message.setText(""+GlobalUtil.currentm[0]+"/CH"+(GlobalUtil.m_iCurChannelIndex+1)+"/"+info);
            			}
            			else if(FoceId == 2){
            				message.setText(""+GlobalUtil.currentm[1]+"/CH"+(GlobalUtil.m_iCurChannelIndex2+1)+"/"+info);
            			}
            			if(FoceId == 3){
            				message.setText(""+GlobalUtil.currentm[2]+"/CH"+(GlobalUtil.m_iCurChannelIndex3+1)+"/"+info);
            			}
            			if(FoceId == 4){
            				message.setText(""+GlobalUtil.currentm[3]+"/CH"+(GlobalUtil.m_iCurChannelIndex4+1)+"/"+info);
            			}
            	}
            	break;
            // 23 means not connected; the text is replaced only while weilaijie is true.
            case 23:
            	connectButton.setBackgroundResource(R.drawable.linear_left);
            	if(weilaijie){
            		UpdataMessage(R.string.weilianjie);
            	}
        		break;
            // 24 is the recording status: the same line as 22 with the recording label appended,
            // kept in the text field.
            case 24:
        		String info =String.format("FPS:%d W:%d H:%d B:%d", 
            	GlobalUtil.m_iVideoFPS[FoceId-1],
                GlobalUtil.m_iWidth[FoceId-1], 
                GlobalUtil.m_iHeight[FoceId-1], 
                (GlobalUtil.m_iVideoBitrate[FoceId-1])/1024);
        			if(FoceId == 1){
        				text=""+GlobalUtil.currentm[0]+"/CH"+(GlobalUtil.m_iCurChannelIndex+1)+"/"+info+"/"+getResources().getText(R.string.luxiang).toString();
        			}
        			else if(FoceId == 2){
        				text=""+GlobalUtil.currentm[1]+"/CH"+(GlobalUtil.m_iCurChannelIndex2+1)+"/"+info+"/"+getResources().getText(R.string.luxiang).toString();
        			}
        			if(FoceId == 3){
        				text=""+GlobalUtil.currentm[2]+"/CH"+(GlobalUtil.m_iCurChannelIndex3+1)+"/"+info+"/"+getResources().getText(R.string.luxiang).toString();
        			}
        			if(FoceId == 4){
        				text=""+GlobalUtil.currentm[3]+"/CH"+(GlobalUtil.m_iCurChannelIndex4+1)+"/"+info+"/"+getResources().getText(R.string.luxiang).toString();
        			}
        		message.setText(text);
        		break;
            // 25 shows that recording has ended.
            case 25:

            	message.setText(getResources().getText(R.string.luxiangend));
            	break;
            // 26 to 29 highlight button 1 to 4 and 30 clears all four. Each relabels the buttons
            // from the focused slot's groupId, which must be 0 to 7.
            case 26:
            	group(1);
            	btn_group_1.setText(group_1_5_9_13[groupId[FoceId-1]]);
          	  	btn_group_2.setText(group_2_6_10_14[groupId[FoceId-1]]);
          	    btn_group_3.setText(group_3_7_11_15[groupId[FoceId-1]]);
          	  	btn_group_4.setText(group_4_8_12_16[groupId[FoceId-1]]);
            	break;
            case 27:
            	group(2);
            	btn_group_1.setText(group_1_5_9_13[groupId[FoceId-1]]);
          	  	btn_group_2.setText(group_2_6_10_14[groupId[FoceId-1]]);
          	  	btn_group_3.setText(group_3_7_11_15[groupId[FoceId-1]]);
          	  	btn_group_4.setText(group_4_8_12_16[groupId[FoceId-1]]);
          	 	break;
            case 28:
            	group(3);
            	btn_group_1.setText(group_1_5_9_13[groupId[FoceId-1]]);
          	  	btn_group_2.setText(group_2_6_10_14[groupId[FoceId-1]]);
          	  	btn_group_3.setText(group_3_7_11_15[groupId[FoceId-1]]);
          	  	btn_group_4.setText(group_4_8_12_16[groupId[FoceId-1]]);
          	 	break;
            case 29:
            	group(4);
            	btn_group_1.setText(group_1_5_9_13[groupId[FoceId-1]]);
          	  	btn_group_2.setText(group_2_6_10_14[groupId[FoceId-1]]);
          	  	btn_group_3.setText(group_3_7_11_15[groupId[FoceId-1]]);
          	  	btn_group_4.setText(group_4_8_12_16[groupId[FoceId-1]]);
          	 	break;
            case 30:
            	group(5);
            	btn_group_1.setText(group_1_5_9_13[groupId[FoceId-1]]);
          	  	btn_group_2.setText(group_2_6_10_14[groupId[FoceId-1]]);
          	  	btn_group_3.setText(group_3_7_11_15[groupId[FoceId-1]]);
          	  	btn_group_4.setText(group_4_8_12_16[groupId[FoceId-1]]);
          	 	break;
            }
        }
    };

    
    /**
     * keyOn is true between a press and its release, so the polling thread does not overwrite the
     * direction text set by downAction.
     */
    boolean keyOn = false;
    /**
     * tongdao requests one highlight refresh from the polling thread, which clears it after each
     * refresh.
     */
    boolean tongdao=true;
    /**
     * Polling interval in milliseconds.
     */
    int sleepTime=500;
    String con="portrait";
    boolean one1=false;
    boolean one2=false;
    boolean one3=false;
    boolean one4=false;
    int channel=0;
    
    /**
     * Starts a new polling thread on every resume; it loops every sleepTime milliseconds until
     * onPause clears shuaxin.
     */
    @Override
    protected void onResume() {
    	super.onResume();
    	shuaxin=true;
    	new Thread() {
    	    public void run() {
    	    	while(shuaxin){
    	            try {
    		    		sleep(sleepTime);
    		    	} catch (InterruptedException e) {
    		    		e.printStackTrace();
    		    	}
    	    		// Syncs groupId to the group of the playing channel and highlights its button.
    	    		// Channel 13 gives group 3 and button 2 (message 27, label 14); an idle engine
    	    		// leaves id1 at -1 and sends 30.
    	    		if(tongdao){
    	    			int id1=-1;
    	    			int id2=-1;
    	    			if(FoceId == 1&&p2pUiEngine.getSingleUiEngine().getSocketRunning()){
    	              	  id1=GlobalUtil.m_iCurChannelIndex%4;
    	              	  id2=GlobalUtil.m_iCurChannelIndex/4;
    	              	  groupId[FoceId-1] = id2;
	                	}
	                    else if(FoceId == 2&&p2pUiEngine2.getSingleUiEngine().getSocketRunning()){
	                  	  id1=GlobalUtil.m_iCurChannelIndex2%4;
	                  	  id2=GlobalUtil.m_iCurChannelIndex2/4;
	                  	groupId[FoceId-1] = id2;
	                    }
	                    else if(FoceId == 3&&p2pUiEngine3.getSingleUiEngine().getSocketRunning()){
	                	  id1=GlobalUtil.m_iCurChannelIndex3%4;
	                  	  id2=GlobalUtil.m_iCurChannelIndex3/4;
	                  	groupId[FoceId-1] = id2;
	                    }
	                    else if(FoceId == 4&&p2pUiEngine4.getSingleUiEngine().getSocketRunning()){
	                	  id1=GlobalUtil.m_iCurChannelIndex4%4;
	                  	  id2=GlobalUtil.m_iCurChannelIndex4/4;
	                  	groupId[FoceId-1] = id2;
	                    }
	                    if(id1 ==0){
	                   	  handler.sendEmptyMessage(26);
	                    }
	                    else if(id1 ==1){
	                   	  handler.sendEmptyMessage(27);
	                    }
	                    else if(id1 ==2){
	                   	  handler.sendEmptyMessage(28);
	                    }
	                    else if(id1 ==3){          		 
	                   	  handler.sendEmptyMessage(29);
	                    }
	                    else{
	                   	  handler.sendEmptyMessage(30);
	                    }
    	    			tongdao=false;
    	    		}
    	    		// Status priority for the focused slot: recording (24), recording ended (25),
    	    		// playing with a frame (22), running without a frame (CONNECTION), and not
    	    		// running (23, which also drops the stale bitmap).
    	    		if(keyOn == false){	
    	    			if((GlobalUtil.saveVideo&&FoceId==1)||(GlobalUtil.saveVideo2&&FoceId==2)||(GlobalUtil.saveVideo3&&FoceId==3)||(GlobalUtil.saveVideo4&&FoceId==4)){
    	    				handler.sendEmptyMessage(24);
    	    			}
    	    			else if((GlobalUtil.VideoEnd&&FoceId==1)||(GlobalUtil.VideoEnd2&&FoceId==2)||(GlobalUtil.VideoEnd3&&FoceId==3)||(GlobalUtil.VideoEnd4&&FoceId==4)){
    	    				handler.sendEmptyMessage(25);
    	    			}
    	    			else{ 
    	    				if(FoceId == 1){
    	    					if(p2pUiEngine.getSingleUiEngine().getSocketRunning() && p2pUiEngine.getSingleUiEngine().Bitmap()!=null){
    	    						handler.sendEmptyMessage(22);
    	    					}
    	    					else{
    	    						if (p2pUiEngine.getSingleUiEngine().getSocketRunning())
    	                            {
    								     handler.sendEmptyMessage(GlobalUtil.CONNECTION);
    							    }//开始连接
    	                            else if (p2pUiEngine.getSingleUiEngine().getSocketRunning() == false){
    								     handler.sendEmptyMessage(23);//"未连接"
    								     p2pUiEngine.getSingleUiEngine().setBitmap(null);
    								     }
    	    					}
    	    				}
    	    				if(FoceId == 2){
    	    					if(p2pUiEngine2.getSingleUiEngine().getSocketRunning() && p2pUiEngine2.getSingleUiEngine().Bitmap() !=null){
    	    						handler.sendEmptyMessage(22);
        		    			}else{
        		    				if (p2pUiEngine2.getSingleUiEngine().getSocketRunning())
                                    {
        							    handler.sendEmptyMessage(GlobalUtil.CONNECTION);
        						    }//开始连接
                                    else if (p2pUiEngine2.getSingleUiEngine().getSocketRunning() == false){
        							     handler.sendEmptyMessage(23);//"未连接"
        							     p2pUiEngine2.getSingleUiEngine().setBitmap(null);
        							     }
        		    				}
    	    					
        		    			}
    	    				if(FoceId == 3){
    	    					if(p2pUiEngine3.getSingleUiEngine().getSocketRunning() && p2pUiEngine3.getSingleUiEngine().Bitmap() !=null){
    	    						handler.sendEmptyMessage(22);
        		    			}else{
        		    				if (p2pUiEngine3.getSingleUiEngine().getSocketRunning())
                                    {
        							    handler.sendEmptyMessage(GlobalUtil.CONNECTION);
        						    }//开始连接
                                    else if (p2pUiEngine3.getSingleUiEngine().getSocketRunning() == false){ 
        							     handler.sendEmptyMessage(23);//"未连接"
        							     p2pUiEngine3.getSingleUiEngine().setBitmap(null);
        							     }
        		    				}
    	    					
        		    			}
    	    				if(FoceId == 4){
    	    					if(p2pUiEngine4.getSingleUiEngine().getSocketRunning() && p2pUiEngine4.getSingleUiEngine().Bitmap() !=null){
    	    						handler.sendEmptyMessage(22);
        		    			}else{
        		    				if (p2pUiEngine4.getSingleUiEngine().getSocketRunning())
                                    {
        							    handler.sendEmptyMessage(GlobalUtil.CONNECTION);
        						    }//开始连接
                                    else if (p2pUiEngine4.getSingleUiEngine().getSocketRunning() == false){
        							     handler.sendEmptyMessage(23);//"未连接"
        							     p2pUiEngine4.getSingleUiEngine().setBitmap(null);
        							     }
        		    				}
        		    			}
    	    			}
	    	    	}
    			}
    		}
    	}.start();
    	Log.i("onResume", "onResume");
        isFinish=true;

		// Each engine is given this activity as its context again on every resume.
		p2pUiEngine.getSingleUiEngine().setContext(this);
		p2pUiEngine2.getSingleUiEngine().setContext(this);
		p2pUiEngine3.getSingleUiEngine().setContext(this);
		p2pUiEngine4.getSingleUiEngine().setContext(this);
        // Slot 1 is reconnected if it was running when the activity paused but has stopped since.
        if(Socket1==1 && !p2pUiEngine.getSingleUiEngine().getSocketRunning()){
        	new Thread(athread1).start();
        }
    }
    
    /**
     * Clearing shuaxin ends the polling loop after its current sleep. Socket1 to Socket4 record
     * which engines were running, so onResume can restart slot 1.
     */
    @Override
    protected void onPause() {
    	super.onPause();
    	shuaxin=false;
    	if(isFinish && !p2pUiEngine.getSingleUiEngine().getSocketRunning()
    			&& !p2pUiEngine2.getSingleUiEngine().getSocketRunning()
    			&& !p2pUiEngine3.getSingleUiEngine().getSocketRunning()){
	        p2pUiEngine4.getSingleUiEngine().getSocketRunning();
    	}
    	System.out.println(Socket1);
        if(p2pUiEngine.getSingleUiEngine().getSocketRunning()){
        	Socket1=1;
        }else{
        	Socket1=0;
        }
        if(p2pUiEngine2.getSingleUiEngine().getSocketRunning()){
        	Socket2=1;
        }else{
        	Socket2=0;
        }
        if(p2pUiEngine3.getSingleUiEngine().getSocketRunning()){
        	Socket3=1;
        }else{
        	Socket3=0;
        }
        if(p2pUiEngine4.getSingleUiEngine().getSocketRunning()){
        	Socket4=1;
        }else{
        	Socket4=0;
        }
        System.out.println(Socket1);
    	Log.i("onPause", "uiActivity onPause");
    }
    /**
     * Back asks for confirmation and then runs Exit. A D-pad key is mapped to the matching PTZ
     * button, so keys and touch share downAction, and its release stops movement through upAction.
     * Both cases return true so the system does not also act on the key.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(uiActivity.this)
        	.setTitle(R.string.IDS_Out)
        	.setPositiveButton(R.string.IDS_Btn_OK, new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int whichButton) {
        			Exit();
        		}
        	})
        	.setNegativeButton(R.string.IDS_Btn_Quit, new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int whichButton) {
        		}
        	})
        	.show();
			return true;
		}else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_LEFT||keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
			int eventId = event.getAction();
			switch (eventId)
	        {
		        case KeyEvent.ACTION_UP: {					
		        	handler.sendEmptyMessage(2);
					upAction();
					break;
				}
		        case KeyEvent.ACTION_DOWN: {
					if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
						downAction(btn_down);		
					}else if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			        	downAction(btn_left);
					}else if(keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			        	downAction(btn_up);
					}else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			        	downAction(btn_right);
					}
					break;
				}
	        }
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * A D-pad release reaches onKeyUp, not onKeyDown, so it is handed to onKeyDown's ACTION_UP case.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_LEFT||keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
			return onKeyDown(keyCode, event);
		}
		return super.onKeyUp(keyCode, event);
	}
    /**
     * If any slot has a recording open, each slot whose saveVideo flag is set gets its duration
     * stored and its recording ended, and the process is killed one second later on another
     * thread. With no recording, the process is killed at once.
     */
    public void Exit(){
    	if(luxiangId[0]==1 || luxiangId[1]==1 || luxiangId[2]==1 || luxiangId[3]==1){
    		if(GlobalUtil.saveVideo){
				end[0]=System.currentTimeMillis();
            	GlobalUtil.time[0] = (int)(end[0]-start[0]);
				GlobalUtil.saveVideo=false;
				GlobalUtil.VideoEnd=true;
			}
			
    		if(GlobalUtil.saveVideo2){
				end[1]=System.currentTimeMillis();
            	GlobalUtil.time[1] = (int)(end[1]-start[1]);
				GlobalUtil.saveVideo2=false;
				GlobalUtil.VideoEnd2=true;
			}
			
    		if(GlobalUtil.saveVideo3){
				end[2]=System.currentTimeMillis();
            	GlobalUtil.time[2] = (int)(end[2]-start[2]);
				GlobalUtil.saveVideo3=false;
				GlobalUtil.VideoEnd3=true;
			}
			
    		if(GlobalUtil.saveVideo4){
				end[3]=System.currentTimeMillis();
            	GlobalUtil.time[3] = (int)(end[3]-start[3]);
				GlobalUtil.saveVideo4=false;
				GlobalUtil.VideoEnd4=true;
			}
			new Thread(){
				public void run(){
					try {
						Thread.sleep(1000);
						Process.killProcess(Process.myPid());
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
    	else{
    		Process.killProcess(Process.myPid());
    		Log.i("", "等待退出");
    	}
    }
	/**
	 * Passes a D-pad centre press to downAction under the same pane-1 condition that onTouch uses;
	 * the key is not consumed.
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if((p2pUiEngine.getSingleUiEngine().getSocketRunning() || v != mVideoView1 || isOne == true) && keyCode == KeyEvent.KEYCODE_DPAD_CENTER){
			int action = event.getAction();
			switch (action){
			case android.view.KeyEvent.ACTION_DOWN:
		        	downAction(v);
					break;
			}
		}
		return false;
	}	

	/**
	 * Handles a press for every control: add buttons open the device list, direction and lens
	 * buttons choose a PTZ action and its status text, capture and record toggle GlobalUtil flags,
	 * and full screen swaps the layout. keyOn is set first so the polling thread leaves the status
	 * text alone until upAction.
	 */
	private void downAction(View v) { 
		keyOn = true;
		String action = "";
		
		// Each add button records its slot in addId, opens ListActivity with comefrom 1 and hides
		// itself; the result is handled in onActivityResult.
		if (v == add1)
		{
			isFinish = false;
			addId = 1;
			Intent intent = new Intent(uiActivity.this, ListActivity.class);
			intent.putExtra("comefrom", 1);
			startActivityForResult(intent, 1);
			add1.setVisibility(View.INVISIBLE);
			return;
		}
		else if (v == add2)
		{
			isFinish = false;
			addId = 2;
			Intent intent = new Intent(uiActivity.this, ListActivity.class);
			intent.putExtra("comefrom", 1);
			startActivityForResult(intent, 1);
			add2.setVisibility(View.INVISIBLE);
			return;
		}
		else if (v == add3)
		{
			isFinish = false;
			addId = 3;
			Intent intent = new Intent(uiActivity.this, ListActivity.class);
			intent.putExtra("comefrom", 1);
			startActivityForResult(intent, 1);
			add3.setVisibility(View.INVISIBLE);
			return;
		}
		else if (v == add4)
		{
			isFinish = false;
			addId = 4;
			Intent intent = new Intent(uiActivity.this, ListActivity.class);
			intent.putExtra("comefrom", 1);
			startActivityForResult(intent, 1);
			add4.setVisibility(View.INVISIBLE);
			return;
		}
		
		
		
		
		else if(v == btn_up)
		{
			// Direction and lens buttons only choose the action string and status text; the ptz
			// gate at the end of the method sends the command.
			Log.w("", "上");
			action ="up";
			UpdataMessage(R.string.IDS_Up);
		}else if(v == btn_down) {
			Log.w("", "下");
			action ="down";
			UpdataMessage(R.string.IDS_Down);
		}else if(v == btn_left) {
			Log.w("", "左");
			action ="left";
			UpdataMessage(R.string.IDS_Left);
		}else if(v == btn_right) {
			Log.w("", "右");
			action ="right";
			UpdataMessage(R.string.IDS_Right);
		}else if(v == btn_jujiao_add) {
			action ="sub";
			UpdataMessage(R.string.IDS_OpticalIn);
		}else if(v == btn_jujiao_sub) {
        	action ="add";
        	UpdataMessage(R.string.IDS_OpticalOut);
		}else if(v == btn_focus_add) {
        	action ="focus_add";
        	UpdataMessage(R.string.IDS_FocusOut);
		}else if(v == btn_focus_sub) {
        	action ="focus_sub";
        	UpdataMessage(R.string.IDS_FocusIn);
		}else if(v == btn_zoom_add) {
			Log.i("", "放大");
        	action ="zoom_add";
        	UpdataMessage(R.string.IDS_ZoomOut);
		}else if(v == btn_zoom_sub) {
			Log.i("", "缩小");
        	action ="zoom_sub";
        	UpdataMessage(R.string.IDS_ZoomIn);
		}else if(v == btn_capture2 && GlobalUtil.cap == true) {

			// A snapshot needs mounted external storage; without it, a toast is shown and
			// GlobalUtil.cap stays set.
			String status = Environment.getExternalStorageState();
			if (!status.equals(Environment.MEDIA_MOUNTED)){
		    	Toast.makeText(this, R.string.nosdcard, Toast.LENGTH_SHORT).show();
		        return ;
		    }
			// Clearing cap makes further capture presses fall through until it is set again. The
			// CH label and the focused slot's saveImg flag carry the request; nothing in this
			// method writes the image.
			GlobalUtil.cap = false;
        	
        	if(FoceId==1){
        		GlobalUtil.CH="CH"+(GlobalUtil.m_iCurChannelIndex+1);
        		GlobalUtil.saveImg=true;
        	}			
			else if(FoceId==2){
				GlobalUtil.CH="CH"+(GlobalUtil.m_iCurChannelIndex2+1);
				GlobalUtil.saveImg2=true;
			}
			else if(FoceId==3){
				GlobalUtil.CH="CH"+(GlobalUtil.m_iCurChannelIndex3+1);
				GlobalUtil.saveImg3=true;
			}
			else if(FoceId==4){
				GlobalUtil.CH="CH"+(GlobalUtil.m_iCurChannelIndex4+1);
				GlobalUtil.saveImg4=true;
			}
			handler.sendEmptyMessage(GlobalUtil.SAVEING);
			return;
		
        }else if(v == luxiangButton) {
        	// Recording toggles per focused slot: state 0 starts a recording and state 1 stops it.
        	if(luxiangId[FoceId-1]==0){
            	if(FoceId==1){
            		GlobalUtil.CH="CH"+ (GlobalUtil.m_iCurChannelIndex+1);
            		luxiangImage1.setVisibility(View.VISIBLE);
            		GlobalUtil.saveVideo=true;
            	}
            	else if(FoceId==2){
            		GlobalUtil.CH="CH"+(GlobalUtil.m_iCurChannelIndex2+1);
            		luxiangImage2.setVisibility(View.VISIBLE);
            		GlobalUtil.saveVideo2=true;
            	}
            	else if(FoceId==3){
            		GlobalUtil.CH="CH"+(GlobalUtil.m_iCurChannelIndex3+1);
            		luxiangImage3.setVisibility(View.VISIBLE);
            		GlobalUtil.saveVideo3=true;
            	}
            	else if(FoceId==4){
            		GlobalUtil.CH="CH"+(GlobalUtil.m_iCurChannelIndex4+1);
            		luxiangImage4.setVisibility(View.VISIBLE);
            		GlobalUtil.saveVideo4=true;
            	}
            	GlobalUtil.i = 0;
				Time t=new Time();
				t.setToNow(); // 取得系统时间。
				int year = t.year;
				int month = t.month + 1;
				int date = t.monthDay;
				int hour = t.hour; // 0-23
				int minute = t.minute;
				int second = t.second;
				// The base name is the CH label followed by year, month (one-based), day, hour,
				// minute and second, joined by dashes without zero padding, so minute 4 appears as
				// -4 rather than -04.
				String time = GlobalUtil.CH+"-"+Integer.toString(year)+"-"+Integer.toString(month)+"-"+Integer.toString(date)+"-"+Integer.toString(hour)+"-"+Integer.toString(minute)+"-"+Integer.toString(second);
				
				String file_name = "/sdcard/VideoSave/";
				String mfile_name = "/sdcard/VideoSave/"+GlobalUtil.currentm[FoceId-1]+"/";
				String info_name = "/sdcard/VideoInfo/";
				try {
					  // mkdir creates one level only, so VideoSave is created before its
					  // per-device folder. The video goes to VideoSave/<device>/<name>.lrt and the
					  // info to VideoInfo/<name>.lrtIn, and both open streams are kept in
					  // GlobalUtil per slot.
					  File videoFile = new File(file_name);
					  File mvideoFile = new File(mfile_name);
					  File InfoFile = new File(info_name);						  
					  if (!videoFile.exists()){
						  videoFile.mkdir();
					  }
					  if (!mvideoFile.exists()){
						  mvideoFile.mkdir();
					  }
					  if (!InfoFile.exists()){
						  InfoFile.mkdir();
					  }
					  GlobalUtil.videoFile[FoceId-1] = new File("/sdcard/VideoSave/"+GlobalUtil.currentm[FoceId-1]+"/"+time + ".lrt");
					  if (!GlobalUtil.videoFile[FoceId-1].exists()){
						  GlobalUtil.videoFile[FoceId-1].createNewFile();
					  }
					  GlobalUtil.file_out[FoceId-1] = new FileOutputStream(GlobalUtil.videoFile[FoceId-1]);
					  
					  File info = new File("/sdcard/VideoInfo/"+time + ".lrtIn");
					  if (!info.exists()){
						  info.createNewFile();
					  }
					  GlobalUtil.info_out[FoceId-1] = new FileOutputStream(info);
				  }catch (Exception e){
					  // No file to write to: the slot does not record, and the status line says so.
					  if(FoceId==1){
						  GlobalUtil.saveVideo=false;
						  luxiangImage1.setVisibility(View.INVISIBLE);
					  }
					  else if(FoceId==2){
						  GlobalUtil.saveVideo2=false;
						  luxiangImage2.setVisibility(View.INVISIBLE);
					  }
					  else if(FoceId==3){
						  GlobalUtil.saveVideo3=false;
						  luxiangImage3.setVisibility(View.INVISIBLE);
					  }
					  else if(FoceId==4){
						  GlobalUtil.saveVideo4=false;
						  luxiangImage4.setVisibility(View.INVISIBLE);
					  }
					  message.setText(R.string.luxiangfail);
					  return;
				 }
			  
				GlobalUtil.string = new String();
				// start and luxiangId are set last; the CLOSESOCKET case, Exit and the stop branch read them to
				// compute the duration.
				start[FoceId-1]=System.currentTimeMillis();
				luxiangId[FoceId-1]=1;
				return;
           }else if(luxiangId[FoceId-1]==1){//录像结束后将录像的结束内容保存
        	   	// Stopping stores the elapsed milliseconds, ends the slot's recording, hides its
        	   	// icon and shows the ended text.
        	   	end[FoceId-1]=System.currentTimeMillis();
            	GlobalUtil.time[FoceId-1] = (int)(end[FoceId-1]-start[FoceId-1]);
				luxiangId[FoceId-1]=0;
				if(FoceId==1){
					GlobalUtil.saveVideo=false;
					GlobalUtil.VideoEnd=true;
					luxiangImage1.setVisibility(View.INVISIBLE);
				}
				else if(FoceId==2){
					GlobalUtil.saveVideo2=false;
					GlobalUtil.VideoEnd2=true;
					luxiangImage2.setVisibility(View.INVISIBLE);
				}
				else if(FoceId==3){
					GlobalUtil.saveVideo3=false;
					GlobalUtil.VideoEnd3=true;
					luxiangImage3.setVisibility(View.INVISIBLE);
				}
				else if(FoceId==4){
					GlobalUtil.saveVideo4=false;
					GlobalUtil.VideoEnd4=true;
					luxiangImage4.setVisibility(View.INVISIBLE);
				}
				message.setText(getResources().getText(R.string.luxiangend));
				return;
        	}
        	return;
        }
		else if (v== btn_full2)
		{	
			// Entering full screen needs slot 1's engine running with a frame; leaving it has no
			// condition. Both directions hide or show the same four views and mirror the state in
			// GlobalUtil.mFullMode.
			if (isFull != true && p2pUiEngine.getSingleUiEngine().getSocketRunning() == true && p2pUiEngine.getSingleUiEngine().Bitmap() != null)
			{
				mText.setVisibility(View.GONE);
				message.setVisibility(View.GONE);
				ptzLayout.setVisibility(View.GONE);
				settLayout.setVisibility(View.GONE);
				
				isFull = true;
				GlobalUtil.mFullMode = true;
				return;
			}
			
			else if (isFull)
			{
				
				mText.setVisibility(View.VISIBLE);
				message.setVisibility(View.VISIBLE);
				ptzLayout.setVisibility(View.VISIBLE);
				settLayout.setVisibility(View.VISIBLE);
				
				isFull = false;
				GlobalUtil.mFullMode = false;
				return;
			}
			return;
		}
		
		// ptz lets one command out per press: it is cleared here and set again in upAction, so a
		// held button does not resend. The command reaches the focused engine only while that
		// engine is running.
		if (ptz)
		{
			ptz = false; 
			if(FoceId == 1&&p2pUiEngine.getSingleUiEngine().getSocketRunning()){
				p2pUiEngine.getSingleUiEngine().onEventAction(action);
				}
			else if(FoceId == 2&&p2pUiEngine2.getSingleUiEngine().getSocketRunning()){
				p2pUiEngine2.getSingleUiEngine().onEventAction(action);
				}
			else if(FoceId == 3&&p2pUiEngine3.getSingleUiEngine().getSocketRunning()){
				p2pUiEngine3.getSingleUiEngine().onEventAction(action);
				}
			else if(FoceId == 4&&p2pUiEngine.getSingleUiEngine().getSocketRunning()){
				p2pUiEngine4.getSingleUiEngine().onEventAction(action);
				}
		}
		
	}
	private boolean isOne = false;
			
	/**
	 * i is fixed at 1, so only the first branch runs: the dividers and panes 2 to 4 are hidden,
	 * VideoId becomes 1, and isOne switches touch handling to gestures.
	 */
	private void fore2one(int id) {
		isOne = true;
		
		int i = 1;
		view1.setVisibility(View.GONE);
		view2.setVisibility(View.GONE);
		if(i == 1){
			video2.setVisibility(View.GONE);
			video3.setVisibility(View.GONE);
			video4.setVisibility(View.GONE);
			VideoId = 1;
		}
		if(i == 2){
			video1.setVisibility(View.GONE);
			video3.setVisibility(View.GONE);
			video4.setVisibility(View.GONE);
			VideoId = 2;
		}
		if(i == 3){
			video2.setVisibility(View.GONE);		
			video1.setVisibility(View.GONE);
			video4.setVisibility(View.GONE);
			VideoId = 3;
		}
		if(i == 4){
			video2.setVisibility(View.GONE);
			video3.setVisibility(View.GONE);
			video1.setVisibility(View.GONE);
			VideoId = 4;
		}
	}
	/**
	 * Acts only when a slot is focused, that slot's engine is running and VideoId is set; a press
	 * goes to downAction and a release to upAction. Returning false leaves the event to the
	 * button's own handling.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if((p2pUiEngine.getSingleUiEngine().getSocketRunning() || v != mVideoView1 || isOne == true) 
				&& (this.getFoceId()!=0
				&& (this.getFoceId()!=1 || p2pUiEngine.getSingleUiEngine().getSocketRunning()) 
				&& (this.getFoceId()!=2 || p2pUiEngine2.getSingleUiEngine().getSocketRunning()) 
				&& (this.getFoceId()!=3 || p2pUiEngine3.getSingleUiEngine().getSocketRunning()) 
				&& (this.getFoceId()!=4 || p2pUiEngine4.getSingleUiEngine().getSocketRunning())) 
				&& VideoId != 0){
			int eventId = event.getAction();
			switch (eventId)
	        {
	        case MotionEvent.ACTION_DOWN: 
				downAction(v);
				break;
	        case MotionEvent.ACTION_UP: 
	        	handler.sendEmptyMessage(2);
				upAction(v);
				break;
	        }
        }
		return false;
	}

	boolean ptz = true;
	/**
	 * Ends a press: keyOn is cleared so status polling resumes, the focused engine gets ptzStop if
	 * it is running, and ptz is re-armed for the next press.
	 */
	private void upAction(View v) {
		keyOn = false;
		if (FoceId== 1&&p2pUiEngine.getSingleUiEngine().getSocketRunning())
		{
			p2pUiEngine.getSingleUiEngine().ptzStop();
		}
		else if(FoceId == 2&&p2pUiEngine2.getSingleUiEngine().getSocketRunning())
		{
			p2pUiEngine2.getSingleUiEngine().ptzStop();

		}
		else if(FoceId == 3&&p2pUiEngine3.getSingleUiEngine().getSocketRunning())
		{
			p2pUiEngine3.getSingleUiEngine().ptzStop();

		}
		else if(FoceId == 4&&p2pUiEngine4.getSingleUiEngine().getSocketRunning())
		{
			p2pUiEngine4.getSingleUiEngine().ptzStop();

		}
		
			Log.w("", "云台停止");
		ptz = true;
	}
	
	/**
	 * Same as upAction(View), for key releases, which carry no view.
	 */
	private void upAction() {
		keyOn = false;
		if (FoceId== 1&&p2pUiEngine.getSingleUiEngine().getSocketRunning())
		{
			p2pUiEngine.getSingleUiEngine().ptzStop();
		}
		else if(FoceId == 2&&p2pUiEngine2.getSingleUiEngine().getSocketRunning())
		{
			p2pUiEngine2.getSingleUiEngine().ptzStop();

		}
		else if(FoceId == 3&&p2pUiEngine3.getSingleUiEngine().getSocketRunning())
		{
			p2pUiEngine3.getSingleUiEngine().ptzStop();

		}
		else if(FoceId == 4&&p2pUiEngine4.getSingleUiEngine().getSocketRunning())
		{
			p2pUiEngine4.getSingleUiEngine().ptzStop();

		}
		
			Log.w("", "云台停止");
		ptz = true;
	}
	
	
	/**
	 * Clears isFinish and opens SufFullActivity with the view name, orientation string and layout
	 * id as extras.
	 */
	private void changeToFullMode()
	{
		isFinish = false;
		moveToFull();
	}
	private void moveToFull()
	{
		Intent intent = new Intent(uiActivity.this, SufFullActivity.class);
		
		intent.putExtra("view", view);
		intent.putExtra("con", con);
		intent.putExtra("id", id);
		
		startActivity(intent);
	}
	/**
	 * Handles ListActivity results. Code 1 loads one device into slot addId: UpdateRecord must run
	 * before RestoreValue, which reads the preferences it writes and needs settings to be
	 * non-null, and ViewValue then publishes the values to GlobalUtil. Code 2 puts slot 1's device
	 * in all four slots on channels 0 to 3. Code 9 closes and ends the process. A cancelled result
	 * changes nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode != RESULT_CANCELED){
			
			if(resultCode == 1){
				gengxin = false;
				current = data.getStringExtra("current");
				channel = data.getIntExtra("channel", 0);
				Log.i("current:", current);
				System.out.println(addId);
				UpdateRecord(current);
				RestoreValue(addId);
				ViewValue(addId);
				System.out.println("ip:"+GlobalUtil.ip_address[addId-1]+"port:"+GlobalUtil.port[addId-1]);
				setTitle(GlobalUtil.ip_address[addId-1]);
				// Only slot 1 connects here, through thread1.
				if(FoceId == 1 ){
					GlobalUtil.currentm[0] = current;
					connectButton.setBackgroundResource(R.drawable.linear_play);
					new Thread(athread1).start();
                }	
			}else if(resultCode == 2){
				//四通道一样
				gengxin = true;
				current = data.getStringExtra("current");
				// Every slot gets the chosen name plus slot 1's address, port, login and channel
				// count. All four can flags are set, and gengxin lets the next UPDATACHANNEL store
				// the channel count.
				GlobalUtil.currentm[0] = current;
				GlobalUtil.currentm[1] = current;
				GlobalUtil.currentm[2] = current;
				GlobalUtil.currentm[3] = current;
				GlobalUtil.m_iCurChannelIndex = 0;
	        	GlobalUtil.m_iCurChannelIndex2 = 1;
	        	GlobalUtil.m_iCurChannelIndex3 = 2;
	        	GlobalUtil.m_iCurChannelIndex4 = 3;
				GlobalUtil.ip_address[1] = GlobalUtil.ip_address[0];
	        	GlobalUtil.ip_address[2] = GlobalUtil.ip_address[0];
	        	GlobalUtil.ip_address[3] = GlobalUtil.ip_address[0];
				GlobalUtil.port[1] = GlobalUtil.port[0];
	        	GlobalUtil.port[2] = GlobalUtil.port[0];
	        	GlobalUtil.port[3] = GlobalUtil.port[0];
				GlobalUtil.UserName[1] = GlobalUtil.UserName[0];
	        	GlobalUtil.UserName[2] = GlobalUtil.UserName[0];
	        	GlobalUtil.UserName[3] = GlobalUtil.UserName[0];
				GlobalUtil.PassWorld[1] = GlobalUtil.PassWorld[0];
	        	GlobalUtil.PassWorld[2] = GlobalUtil.PassWorld[0];
	        	GlobalUtil.PassWorld[3] = GlobalUtil.PassWorld[0];
				GlobalUtil.m_iTotalCount2[1] = GlobalUtil.m_iTotalCount2[0];
	        	GlobalUtil.m_iTotalCount2[2] = GlobalUtil.m_iTotalCount2[0];
	        	GlobalUtil.m_iTotalCount2[3] = GlobalUtil.m_iTotalCount2[0];
				GlobalUtil.can[0] = true;
				GlobalUtil.can[1] = true;
				GlobalUtil.can[2] = true;
				GlobalUtil.can[3] = true;
				
				
				connectButton.setBackgroundResource(R.drawable.linear_play);
				new Thread(athread1).start();
			}else if(resultCode == 9){
				finish();
				 Process.killProcess(Process.myPid());//杀掉自己进程，而不影响其他进程。
			}
			
			
		}
		
	}
	/**
	 * Copies one device row into the preferences, with a record named ThisIsaAuto plus the name
	 * taking precedence over the plain name. Columns 1 to 6 are user name, password, server, port,
	 * default channel and channel count. With no row, the preferences keep their previous values,
	 * and RestoreValue reads those.
	 */
	private void UpdateRecord(String current){
		if(sqlHelper == null){
			sqlHelper = new SqlHelper();
		}
		if(settings == null){
			settings = getSharedPreferences(shareFile, MODE_APPEND);
		}
		Cursor cursor;
		if(sqlHelper.query("ThisIsaAuto"+current)){
			 cursor = sqlHelper.getCursor(String.format("recordname=\"%s\"", "ThisIsaAuto"+current));
		}else{
			cursor = sqlHelper.getCursor(String.format("recordname=\"%s\"", current));
		}
		if(cursor.moveToFirst()){
  			SharedPreferences.Editor editor = settings.edit();
  			editor.putString(SET_USERNAME, cursor.getString(1));
  			editor.putString(SET_PASSWORLD, cursor.getString(2));
  			editor.putString(SET_SERVER, cursor.getString(3));
  			editor.putInt(SET_PORT, cursor.getInt(4));
  			int currentChannel = cursor.getInt(5);
  			editor.putInt(Settings.SET_DEFALTCHANNEL,currentChannel);
  			int currentChannelcount = cursor.getInt(6);
  			editor.putInt(Settings.SET_TOTALCOUNT,currentChannelcount);
  			editor.commit();
  		}
		cursor.close();
	}
	/**
	 * Per-slot copies of the loaded settings, indexed by slot - 1.
	 */
	private String userName[] = new String[4];
	private String passWord[] = new String[4];
	private String ip[] = new String[4];
	private int port[] = new int[4];
	private int m_channel[] = new int[4];
	private int channelCount[] = new int[4];
	/**
	 * Reads the preference values for slot id, 1 to 4; missing entries become an empty string or
	 * 0. The current channel comes from the list result rather than from the stored default
	 * channel.
	 */
	private void RestoreValue(int id) {
		System.out.println("id:"+id);
		userName[id-1] = settings.getString(SET_USERNAME, "");
		passWord[id-1] = settings.getString(SET_PASSWORLD, "");
		ip[id-1] = settings.getString(SET_SERVER, "");
		port[id-1] = settings.getInt(SET_PORT, 0);
		m_channel[id-1] = channel;
		channelCount[id-1] = settings.getInt(SET_TOTALCOUNT, 0);
	}
	/**
	 * Publishes slot id's values to GlobalUtil, where the engines read them, and sets that slot's
	 * current channel index.
	 */
	private void ViewValue(int id) {
		System.out.println("id:"+id);
		GlobalUtil.UserName[id-1] = userName[id-1];
		GlobalUtil.PassWorld[id-1] = passWord[id-1];
		GlobalUtil.ip_address[id-1] = ip[id-1];
		GlobalUtil.port[id-1] = port[id-1];
		GlobalUtil.m_iTotalCount2[id-1] = channelCount[id-1];
		if(id == 1){
			GlobalUtil.m_iCurChannelIndex = m_channel[id-1];
		}else if(id==2){
			GlobalUtil.m_iCurChannelIndex2 = m_channel[id-1];
		}else if(id==3){
			GlobalUtil.m_iCurChannelIndex3 = m_channel[id-1];
		}else if(id==4){
			GlobalUtil.m_iCurChannelIndex4 = m_channel[id-1];
		}
	}
	/**
	 * Closes the database helper if one was created.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(sqlHelper != null)
			sqlHelper.close();
		Log.e("", "sqlHelper close");
	}
	/**
	 * ChangeGroup runs before FoceId changes, so it uses the previous focus; afterwards the group
	 * of the new focus is recomputed and highlighted. Only id 1 has a branch that updates FoceId,
	 * addId, VideoId, the can flags and the connect icon.
	 */
	private void setFoceId(int id) {
		this.message.setText("");//开始连接 在挑组前先清空
		//切换点击后  挑组
		ChangeGroup();
		if(id == 1){
			VideoId = 1;
			FoceId = 1;
			addId = id;
			setCan(FoceId);
			if(p2pUiEngine.getSingleUiEngine().getSocketRunning()&&p2pUiEngine.getSingleUiEngine().Bitmap()!=null){
				connectButton.setBackgroundResource(R.drawable.linear_play);
				this.message.setText(this.getResources().getText(R.string.bofang));
			}else{
				connectButton.setBackgroundResource(R.drawable.linear_left);
			}
		}
    	int id1=-1;
	  	int id2=-1;
		if(FoceId == 1&&p2pUiEngine.getSingleUiEngine().getSocketRunning()){
      	  id1=GlobalUtil.m_iCurChannelIndex%4;
      	  id2=GlobalUtil.m_iCurChannelIndex/4;
      	  groupId[FoceId-1] = id2;
          }
          else if(FoceId == 2&&p2pUiEngine2.getSingleUiEngine().getSocketRunning()){
        	  id1=GlobalUtil.m_iCurChannelIndex2%4;
        	  id2=GlobalUtil.m_iCurChannelIndex2/4;
        	  groupId[FoceId-1] = id2;
          }
          else if(FoceId == 3&&p2pUiEngine3.getSingleUiEngine().getSocketRunning()){
        	  id1=GlobalUtil.m_iCurChannelIndex3%4;
        	  id2=GlobalUtil.m_iCurChannelIndex3/4;
        	  groupId[FoceId-1] = id2;
          }
          else if(FoceId == 4&&p2pUiEngine4.getSingleUiEngine().getSocketRunning()){
        	  id1=GlobalUtil.m_iCurChannelIndex4%4;
        	  id2=GlobalUtil.m_iCurChannelIndex4/4;
        	  groupId[FoceId-1] = id2;
          }
    	  if(id1 ==0){
    		  handler.sendEmptyMessage(26);
    	  }
    	  else if(id1 ==1){
    		  handler.sendEmptyMessage(27);
    	  }
    	  else if(id1 ==2){
    		  handler.sendEmptyMessage(28);
    	  }
    	  else if(id1 ==3){          		 
    		  handler.sendEmptyMessage(29);
    	  }
    	  else{
    		  handler.sendEmptyMessage(30);
    	  }
	}
	private int getFoceId() {
		return this.FoceId;
	}
	/**
	 * Touch handler for the video panes. Before fore2one sets isOne, a release on pane 1 opens the
	 * device list when the pane has no picture, or focuses it. Afterwards it reads gestures: a tap
	 * toggles full screen, a one-finger drag sends pan steps and a two-finger pinch sends zoom
	 * steps, each as downAction followed by upAction. It always consumes the event.
	 */
	class videoOnTouch implements View.OnTouchListener{
		/**
		 * Drag origin in pixels; after each step it moves to that step's end point.
		 */
		public int start = 0;
		public int end = 0;
		public int startY = 0;
		public int endY = 0;
		public int pointerCount = 0;
		/**
		 * Finger distance at the last zoom step.
		 */
		public double m_Line = 0;
		public double n_Line = 0;
		/**
		 * Stays true only for a one-finger touch with no drag or pinch, which counts as a tap on
		 * release.
		 */
		public boolean back = true;
		/**
		 * Minimum displacement for a pan step: 0 for the first step after touch-down, 20 for each
		 * later step.
		 */
		public int m_Long = 0;
		/**
		 * Extra spread needed for the next zoom step in each direction; it grows by 10 per step in
		 * the same direction and resets when the direction flips.
		 */
		public int sub = 0;
		public int add = 0;
		/**
		 * tip1 is set by a pinch and blocks dragging, and tip2 is set by a drag and blocks
		 * pinching, until the next ACTION_DOWN.
		 */
		boolean tip1=false;//操作限制
		boolean tip2=false;//操作限制
		int ji=0;
		int count=0;
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			System.out.println("begin 2");
			if(isOne == false){
				switch (event.getAction()){
				case MotionEvent.ACTION_UP:
					Log.i("up", "up");
					if(v==mVideoView1){
						view = "mVideoView1";
                        //该控件没有图像--放大进入系统
						if(p2pUiEngine.getSingleUiEngine().Bitmap()==null){
							setFoceId(1);
							Settings();
						}else if(getFoceId()==1){
							if(p2pUiEngine.getSingleUiEngine().getSocketRunning()){
								fore2one(1);
							}
						}else{
							setFoceId(1);
						}
					}
					break;
				case MotionEvent.ACTION_DOWN:
					Log.i("down", "down");
					break;
				default:
				}
			}else{
				pointerCount = event.getPointerCount();
				System.out.println("触点数量"+pointerCount);
				switch (event.getAction()){
				case MotionEvent.ACTION_DOWN:
					tip1=false;
					tip2=false;
					Log.i("", "按下");
					if(pointerCount == 1){
						start =(int)event.getX();
						startY =(int)event.getY();
						System.out.println("start"+start);
						System.out.println("startY"+startY);
						back = true;
					}else if(pointerCount > 1){
						m_Line = Math.sqrt(Math.pow(event.getX(0)-event.getX(1), 2)+ Math.pow(event.getY(0)-event.getY(1), 2));
						back = false;
					}
					m_Long = 0;
					sub = 0;
					add = 0;
					break;
				case MotionEvent.ACTION_POINTER_2_DOWN:
					// The second finger lands here, not in ACTION_DOWN: the pinch starts from this distance.
					m_Line = Math.sqrt(Math.pow(event.getX(0)-event.getX(1), 2)+ Math.pow(event.getY(0)-event.getY(1), 2));
					back = false;
					break;
				case MotionEvent.ACTION_UP:
					Log.i("", "松开");
					// A release counts as a tap only if one finger touched and no drag or pinch
					// cleared back. The tap enters full screen only when slot 1 is playing with a
					// frame; otherwise it leaves full screen if full screen is on.
					if(back == true && pointerCount == 1){
						tip1=false;
						tip2=false;
						if(isFull != true && p2pUiEngine.getSingleUiEngine().getSocketRunning() == true && p2pUiEngine.getSingleUiEngine().Bitmap() != null)
						{
							mText.setVisibility(View.GONE);
					        message.setVisibility(View.GONE);
					        ptzLayout.setVisibility(View.GONE);
					        settLayout.setVisibility(View.GONE);
							
							isFull = true;
					        GlobalUtil.mFullMode = true;
					        break;
						}
						else if (isFull)
						{
							mText.setVisibility(View.VISIBLE);
							message.setVisibility(View.VISIBLE);
							ptzLayout.setVisibility(View.VISIBLE);
							settLayout.setVisibility(View.VISIBLE);
							GlobalUtil.mFullMode = false;
							isFull = false;
						}
					}
					break;
				case MotionEvent.ACTION_MOVE:
					Log.i("", "移动中");
						if(pointerCount == 1&&tip1==false){
							tip2=true;
							end = (int)event.getX();
							endY = (int)event.getY();
							System.out.println("end"+end);
							System.out.println("endY"+endY);
							int x = end - start;
							int y = endY - startY;
							System.out.println("x"+x);
							System.out.println("y"+y);
							// Moves within 10 pixels in both axes are ignored, so a slightly shaky
							// tap still counts as a tap.
							if(x < 10 && x > -10 && y <10 && y >-10){
								Log.i("", "划屏失败");
							}else{
								back = false;
								Log.i("", "划屏控制云台");
									// Picks the dominant direction. Starting at (100, 100) and
									// moving to (130, 110) gives x = 30 and y = 10; both are at
									// least m_Long 0 and x >= y, so a right step is sent, or up in
									// full screen. The origin then moves to (130, 110) and m_Long
									// becomes 20. In full screen each direction is turned: right
									// becomes up, down becomes right, left becomes down and up
									// becomes left.
									if(x >= m_Long && y >= m_Long){
										if(x >= y){
											if(isFull){
												downAction(btn_up); 
											}else{
												downAction(btn_right);
											} 
										}else{
											if(isFull){
												downAction(btn_right);
											}else{
												downAction(btn_down);
											}
										}
										handler.sendEmptyMessage(2);
										upAction(v);
										m_Long = 20;
										start = end;
										startY = endY;
									}else if(x <= -m_Long && y <= -m_Long){
										// Up-left drag: x <= y means the horizontal part is
										// larger, so x = -30, y = -10 picks left.
										if(x <= y){
											if(isFull){
												downAction(btn_down); 
											}else{
												downAction(btn_left);
											}
										}else{
											if(isFull){
												downAction(btn_left); 
											}else{
												downAction(btn_up);
											}
										}
										handler.sendEmptyMessage(2);
										upAction(v);
										m_Long = 20;
										start = end;
										startY = endY;
									}else if(x >= m_Long && y <= -m_Long){
										// Right-and-up drag: x >= -y picks horizontal, so x = 15,
										// y = -40 picks up.
										if(x >= -y){
											if(isFull){
												downAction(btn_up); 
											}else{
												downAction(btn_right);
											}
										}else{
											if(isFull){
												downAction(btn_left); 
											}else{
												downAction(btn_up);
											}
										}
										handler.sendEmptyMessage(2);
										upAction(v);
										m_Long = 20;
										start = end;
										startY = endY;
									}else if(x <= -m_Long && y >= m_Long){
										if(-x > y){
											if(isFull){
												downAction(btn_down); 
											}else{
												downAction(btn_left);
											}
										}else{
											if(isFull){
												downAction(btn_right);
											}else{
												downAction(btn_down);
											}
										}
										handler.sendEmptyMessage(2);
										upAction(v);
										m_Long = 20;
										start = end;
										startY = endY;
									}else if(x >= m_Long){
										if(isFull){
											downAction(btn_up); 
										}else{
											downAction(btn_right);
										}
										handler.sendEmptyMessage(2);
										upAction(v);
										m_Long = 20;
										start = end;
										startY = endY;
									}else if(x <= -m_Long){
										if(isFull){
											downAction(btn_down); 
										}else{
											downAction(btn_left);
										}
										handler.sendEmptyMessage(2);
										upAction(v);
										m_Long = 20;
										start = end;
										startY = endY;
									}else if(y >= m_Long){
										if(isFull){
											downAction(btn_right);
										}else{
											downAction(btn_down); 
										}
										handler.sendEmptyMessage(2);
										upAction(v);
										m_Long = 20;
										start = end;
										startY = endY;
									}else if(y <= -m_Long){
										if(isFull){
											downAction(btn_left);
										}else{
											downAction(btn_up); 
										}
										handler.sendEmptyMessage(2);
										upAction(v);
										m_Long = 20;
										start = end;
										startY = endY;
									}
								} 
							}else if(pointerCount > 1&&tip2==false){
								
								// A pinch sets tip1, so dragging stays off until the next
								// touch-down.
								tip1=true;
								back = false; 
								//两点触点距离
								n_Line = Math.sqrt(Math.pow(event.getX(0)-event.getX(1), 2)+ Math.pow(event.getY(0)-event.getY(1), 2));
								// Zoom steps by spread. With m_Line 200 and add 0, a distance of
								// 205 sends zoom_add, sets m_Line to 205 and add to 10, so the
								// next zoom-in needs more than 215. Shrinking below m_Line minus
								// sub sends zoom_sub in the same way.
								if(n_Line > m_Line + add){
									//升高
									downAction(btn_zoom_add);
									handler.sendEmptyMessage(2);
									upAction(v);
									m_Line = n_Line;
									add += 10;
									sub = 0;
								}else if(n_Line < m_Line - sub){//降低
									downAction(btn_zoom_sub);
									handler.sendEmptyMessage(2);
									upAction(v);
									m_Line = n_Line;
									sub += 10;
									add = 0;
								}
							}
					break;
				case MotionEvent.ACTION_CANCEL:
					Log.i("", "取消");
					break;
				}
			}
			return true;
		}
	}
	
	/**
	 * Connects or reconnects slot 1 on the calling thread. An idle engine is started after message
	 * 21 sets the playing icon, and start() runs on this thread. A running engine gets
	 * setRunAgain(false) and setnewsocket(true), and stopSocket follows 800 ms later on another
	 * thread.
	 */
	public class thread1 implements Runnable {

	public void run() {
				Log.i("","thread1 start");
				if (p2pUiEngine.getSingleUiEngine().getSocketRunning() == false) 
				{
					handler.sendEmptyMessage(21);
					p2pUiEngine.getSingleUiEngine().start();

					
				}
				else {//换台走这个方法
					p2pUiEngine.getSingleUiEngine().setRunAgain(false);
					p2pUiEngine.getSingleUiEngine().setnewsocket(true);
					new Thread(){
						public void run(){
							try {
								sleep(800);
								p2pUiEngine.getSingleUiEngine().stopSocket();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}.start();
				}

			

		}
	}
	/**
	 * The same connect or reconnect sequence for slot 2's engine.
	 */
	public class thread2 implements Runnable {

	public void run() {
				Log.i("","thread2 start");
				if (p2pUiEngine2.getSingleUiEngine().getSocketRunning() == false) 
				{
					handler.sendEmptyMessage(21);
					p2pUiEngine2.getSingleUiEngine().start();
				}
				else {
					p2pUiEngine2.getSingleUiEngine().setRunAgain(false);
					p2pUiEngine2.getSingleUiEngine().setnewsocket(true);
					new Thread(){
						public void run(){
							try {
								sleep(800);
								p2pUiEngine2.getSingleUiEngine().stopSocket();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}.start();
				}

			

		}
	}
	/**
	 * The same connect or reconnect sequence for slot 3's engine.
	 */
	public class thread3 implements Runnable {

	public void run() {
				Log.i("","thread3 start");
				if (p2pUiEngine3.getSingleUiEngine().getSocketRunning() == false) 
				{
					handler.sendEmptyMessage(21);
					p2pUiEngine3.getSingleUiEngine().start();
				}
				else {
					
					p2pUiEngine3.getSingleUiEngine().setRunAgain(false);
					p2pUiEngine3.getSingleUiEngine().setnewsocket(true);
					new Thread(){
						public void run(){
							try {
								sleep(800);
								p2pUiEngine3.getSingleUiEngine().stopSocket();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}.start();
				}

			

		}
	}
	/**
	 * The same connect or reconnect sequence for slot 4's engine.
	 */
	public class thread4 implements Runnable {

	public void run() {
				Log.i("","thread4 start");
				if (p2pUiEngine4.getSingleUiEngine().getSocketRunning() == false) 
				{
					handler.sendEmptyMessage(21);
					p2pUiEngine4.getSingleUiEngine().start();
				}
				else {
					
					p2pUiEngine4.getSingleUiEngine().setRunAgain(false);
					p2pUiEngine4.getSingleUiEngine().setnewsocket(true);
					new Thread(){
						public void run(){
							try {
								sleep(800);
								p2pUiEngine4.getSingleUiEngine().stopSocket();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}.start();
				}

			

		}
	}
	/**
	 * Sets exactly one of the four GlobalUtil.can flags, for slot 1 to 4, and clears the other
	 * three; any other value leaves all four unchanged.
	 */
	private void setCan(int i){
		if(i == 1){
			GlobalUtil.can[0] = true;
			GlobalUtil.can[1] = false;
			GlobalUtil.can[2] = false;
			GlobalUtil.can[3] = false;
		}
		if(i == 2){
			GlobalUtil.can[0] = false;
			GlobalUtil.can[1] = true;
			GlobalUtil.can[2] = false;
			GlobalUtil.can[3] = false;
		}
		if(i == 3){
			GlobalUtil.can[0] = false;
			GlobalUtil.can[1] = false;
			GlobalUtil.can[2] = true;
			GlobalUtil.can[3] = false;
		}
		if(i == 4){
			GlobalUtil.can[0] = false;
			GlobalUtil.can[1] = false;
			GlobalUtil.can[2] = false;
			GlobalUtil.can[3] = true;
		}
	}

	
	/**
	 * On release of an add button, records the slot in addId, hides the button and opens
	 * ListActivity with comefrom 1; the event is always consumed.
	 */
	class addOnTouch implements View.OnTouchListener{

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			switch (event.getAction())
			{
			case MotionEvent.ACTION_UP:
				if(view == add1)
				{
					isFinish = false;
					addId = 1;
					add1.setVisibility(View.INVISIBLE);
					Intent intent = new Intent(uiActivity.this, ListActivity.class);
					intent.putExtra("comefrom", 1);
					startActivityForResult(intent, 1);
				}
				else if(view == add2)
				{
					isFinish = false;
					addId = 2;
					add2.setVisibility(View.INVISIBLE);
					Intent intent = new Intent(uiActivity.this, ListActivity.class);
					intent.putExtra("comefrom", 1);
					startActivityForResult(intent, 1);
				}
				else if(view == add3)
				{
					isFinish = false;
					addId = 3;
					add3.setVisibility(View.INVISIBLE);
					Intent intent = new Intent(uiActivity.this, ListActivity.class);
					intent.putExtra("comefrom", 1);
					startActivityForResult(intent, 1);
				}
				else if(view == add4)
				{
					isFinish = false;
					addId = 4;
					add4.setVisibility(View.INVISIBLE);
					Intent intent = new Intent(uiActivity.this, ListActivity.class);
					intent.putExtra("comefrom", 1);
					startActivityForResult(intent, 1);
				}
				break;
			}
			
			return true;
		}
		
	}
	
}
