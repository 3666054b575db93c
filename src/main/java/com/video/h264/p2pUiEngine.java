/*
 * Process-wide singleton that links one camera stream, run by a getDvsRawStream it creates, to the
 * screen. It stores the VideoView, the FPS label and the activity, forwards channel and pan-tilt
 * commands to the stream, and passes message codes to the activity's handler. Several members are
 * used without null checks, so the call order matters: set the surface before start, setNullBitmap
 * or Bitmap; set the activity before onGetHandlerMessage; and call start before setnewsocket.
 * Command methods act only after socketRunning has marked the socket live, and start and
 * stopSocket clear that mark.
 */
package com.video.h264;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import org.alvanor.xinsjia.uiActivity;

public class p2pUiEngine implements p2pEventListener {

	private p2pUiEngine() {

	}

	/**
	 * Built eagerly when the class loads; the private constructor leaves getSingleUiEngine as the
	 * only way to reach it.
	 */
	private static p2pUiEngine engine = new p2pUiEngine();
	private static Object syn_object = new Object();
	private VideoView mSurface;
	VideoView videoFull;
	private TextView mFpsMessage;
	private boolean isSocketRunning = false;
	private getDvsRawStream dvsControl = null;
	private Context mContext;
	private Context mFullContext;
	private SufFullActivity full;
	private uiActivity activity;

	public void setContext(uiActivity c) {
		activity = c;
		mContext = c;
	}

	public void setFullContext(SufFullActivity c) {
		full = c;
		mFullContext = c;
	}

	
	public Context getContext() {
		if (GlobalUtil.mFullMode) {
			return mFullContext;
		} else {
			return mContext;
		}
	}

	public static p2pUiEngine getSingleUiEngine() {
		return engine;
	}

	public void setnewsocket(boolean newsocket) {
		dvsControl.setNewSocket(newsocket);
	}

	public void start() {
		isSocketRunning = false;
		mSurface.setBitmap(null);
		mSurface.postInvalidate();
		for (int i = 0; i < 1000; i++) {
		}
		if (dvsControl == null)
			dvsControl = new getDvsRawStream(this);
		dvsControl.startSocket();
	}

	public void socketRunning() {
		isSocketRunning = true;
	}

	public void setRunAgain() {
		if (dvsControl != null) {
			dvsControl.run_again();
		}
	}

	public void setRunAgain(boolean val) {
		if (dvsControl != null) {
			dvsControl.setRunAgain(val);
		}
	}

	public void setSurface(VideoView suf) {
		this.mSurface = suf;
	}

	public void setFpsMessage(TextView msg) {
		mFpsMessage = msg;
	}

	public void setText(String text) {
		mFpsMessage.setText(text);
		mFpsMessage.postInvalidate();
	}

	@Override
	public void onGetIFrameEvent(byte[] frameBuf, int offset, int offlen) {

	}

	@Override
	public void onGetPFrameEvent(byte[] frameBuf, int offset, int offlen) {

	}

	@Override
	public void onGetDvsInfoEvent(byte[] ipChar, int count, int port) {

	}

	public boolean getSocketRunning() {
		return this.isSocketRunning;
	}

	public void stopSocket() {
		isSocketRunning = false;
	}

	public void setNullBitmap() {
		mSurface.setBitmap(null);
		mSurface.postInvalidate();
	}

	public void setFullVideoView(VideoView suf) {
		videoFull = suf;
	}

	/**
	 * Unlike the other two engines, this one always sends frames to the small surface, whatever
	 * the full-screen flag says.
	 */
	public void setBitmap(Bitmap bitmap) {
		if (mSurface == null) {
			Log.e("", "suf null");
		} else {
			mSurface.setBitmap(bitmap);
			mSurface.postInvalidate();
		}
	}

	public Bitmap Bitmap() {
		return mSurface.Bitmap();
	}

	// 界面相关

	@Override
	public void onGetHandlerMessage(int msgWhat) {
		// Only acts while the first slot of GlobalUtil.can is set; the message reaches the
		// activity's handler 500 ms later.
		if (GlobalUtil.can[0]) {
			Message message = new Message();
			message.what = msgWhat;
			activity.handler.sendMessageDelayed(message, 500);
		}
	}

	public void moveToFullMode() {
		// Sets a static flag shared with VideoView and all three engines, not state of this
		// object.
		GlobalUtil.mFullMode = true;
	}

	public void backToUnFullMode() {
		GlobalUtil.mFullMode = false;
	}

	public Object getSynObject() {
		return syn_object;
	}

	// 切换镜头
	public void changeChannel(int num) {
		if (isSocketRunning) {
			dvsControl.changeChannel(num);
		}
	}

	// 云台控制
	public void ptzStop() {
		if (isSocketRunning) {
			dvsControl.PtzStop();
		}
	}

	public void onEventAction(String dir) {
		if (isSocketRunning) {
			if (dvsControl != null) {
				dvsControl.PtzCommand(dir);
			}
		}
	}

	public void onEventRelease() {

	}

	private boolean isBackgroundMode = false;

	public void MoveIntoBackgroundMode() {
		isBackgroundMode = true;
	}

	public boolean isInBackgroundMode() {
		return isBackgroundMode;
	}

	public void backtoForground() {
		isBackgroundMode = false;
	}
}
