/*
 * Shows one of four live video streams full screen. onCreate reads the "view", "con" and "id"
 * intent extras and hands its VideoView to the matching p2pUiEngine, p2pUiEngine2, p2pUiEngine3 or
 * p2pUiEngine4 singleton, rotated 90 degrees for portrait. onResume registers this activity with
 * the first engine and sets GlobalUtil.mFullMode. Leaving goes through endFull, and the
 * portrait-only checks mean a click or Back press in landscape keeps the view. The
 * p2pEventListener callbacks and the UPDATAIMAGE handler do nothing.
 */
package com.video.h264;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import org.alvanor.xinsjia.R;

public class SufFullActivity extends Activity implements p2pEventListener,View.OnClickListener{
    /**
     * Orientation tag from the caller; only the value "portrait" lets a click or Back press leave
     * full screen.
     */
    String con=null;
    int id=0;
    VideoView videoView;
    Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {			
			super.handleMessage(msg);
			
			switch (msg.what) 
			{
			case GlobalUtil.UPDATAIMAGE:
				
				updataFullSuf();
				break;
			}
		}
	};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or Android throws.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);	 
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.suffull);
		String view=getIntent().getStringExtra("view");
		con=getIntent().getStringExtra("con");
		id=getIntent().getIntExtra("id", 0);
		videoView=(VideoView) findViewById(R.id.sufFull);
		
		
		// The "con" and "view" extras must be supplied, because equals is called on both.
		Log.i("con", con);
		if(con.equals("portrait"))
			videoView.Rotate=90;
		else
			videoView.Rotate=0;
		videoView.setOnClickListener(this);
		
		// A view value that matches none of the four names attaches the VideoView to no engine.
		if(view.equals("mVideoView1"))
		{
			p2pUiEngine.getSingleUiEngine().setFullVideoView(videoView);
		}
		else if(view.equals("mVideoView2"))
		{
			p2pUiEngine2.getSingleUiEngine().setFullVideoView(videoView);
		}
		else if(view.equals("mVideoView3"))
		{
			p2pUiEngine3.getSingleUiEngine().setFullVideoView(videoView);
		}
		else if(view.equals("mVideoView4"))
		{
			p2pUiEngine4.getSingleUiEngine().setFullVideoView(videoView);
		}
	}
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Turning to portrait leaves full screen at once, while turning to landscape only resets
        // the rotation to 0.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {   
        	Log.w("","portrait");     
            con="portrait";
            videoView.Rotate=90;
            endFull();
           
            
        }  
        else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	Log.w("","landscape");         
        	 con="landscape";
        	 videoView.Rotate=0;
            
        }   
      super.onConfigurationChanged(newConfig);
    }  
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
    }
    @Override
    public void onGetDvsInfoEvent(byte[] ipChar, int count,
    		int port) {
    }
    @Override
    public void onGetHandlerMessage(int what) {
    }
    @Override
    public void onGetIFrameEvent(byte[] frameBuffer, int iFrameIndex,
    		int iFrameLength) {
    }
    @Override
    public void onGetPFrameEvent(byte[] frameBuffer, int iFrameIndex,
    		int iFrameLength) {
    }
    @Override
    public void onClick(View v) {
    	if(con.equals("portrait"))
    	{
    		endFull();
    	}
    }
    @Override
    protected void onDestroy() {
    	super.onDestroy();
	}

    private void endFull()
    {
    	// Only the first engine is told to leave full mode, whichever engine received the view in
    	// onCreate.
    	p2pUiEngine.getSingleUiEngine().backToUnFullMode();
    	this.finish();
    }
    
    @Override
	protected void onResume() {	
		super.onResume();
		
		p2pUiEngine.getSingleUiEngine().setFullContext(this);
		
		GlobalUtil.mFullMode = true;
		
		Log.e("", "onResume");

	}
    private void updataFullSuf()
    {
    }
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retValue = true;
		// Back is consumed even in landscape, where nothing else happens, so the activity stays
		// open.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			if(con.equals("portrait"))
	    	{
	    		endFull();
	    	}
		}
		else{
			retValue = super.onKeyDown(keyCode, event);
		}
		return retValue;
	}
	
   
    
    
}
