package com.video.h264;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import org.alvanor.xinsjia.uiActivity;

/**
 * Single eager instance reached through getSingleUiEngine; it uses slot 3 of GlobalUtil.can and a
 * getDvsRawStream4 stream.
 */
public class p2pUiEngine4 implements p2pEventListener {
	private p2pUiEngine4() {

	}

	private static p2pUiEngine4 engine = new p2pUiEngine4();
	private static Object syn_object = new Object();
	private VideoView mSurface;
	VideoView videoFull;
	private TextView mFpsMessage;
	private boolean isSocketRunning = false;
	private getDvsRawStream4 dvsControl = null;
	private Context mContext;
	private uiActivity activity;
	private SufFullActivity full;
	private Context mFullContext;

	public void setContext(uiActivity c) {
		activity = c;
		mContext = c;
	}
	public void setFullContext(SufFullActivity c) {
		full = c;
		mFullContext = c;
	}

	/**
	 * Clears only mSurface; the full-screen view keeps its bitmap.
	 */
	public void setNullBitmap() {
		mSurface.setBitmap(null);
		mSurface.postInvalidate();
	}

	public void setnewsocket(boolean newsocket) {
		// Call only after start(), since dvsControl is created there.
		dvsControl.setNewSocket(newsocket);
	}

	/**
	 * Chosen by the global full-mode flag, which all three engines share.
	 */
	public Context getContext() {
		if (GlobalUtil.mFullMode) {
			return mFullContext;
		} else {
			return mContext;
		}
	}
	public static p2pUiEngine4 getSingleUiEngine() {
		return engine;
	}

	public Bitmap Bitmap() {
		return mSurface.Bitmap();
	}

	/**
	 * Resets the running flag and clears the small view before connecting. The stream object is
	 * created on the first start and reused afterwards.
	 */
	public void start() {
		isSocketRunning = false;
		mSurface.setBitmap(null);
		mSurface.postInvalidate();
		for (int i = 0; i < 1000; i++) {
		}
		if (dvsControl == null)
			dvsControl = new getDvsRawStream4(this);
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

	public void setSurface(VideoView suf) {
		this.mSurface = suf;
	}

	public void setFpsMessage(TextView msg) {
		mFpsMessage = msg;
	}

	public void setText(String text) {
		// Needs setFpsMessage first.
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

	public void setRunAgain(boolean val) {
		if (dvsControl != null) {
			dvsControl.setRunAgain(val);
		}
	}

	public void setFullVideoView(VideoView suf) {
		videoFull = suf;
	}

	public void setBitmap(Bitmap bitmap) {
		// While full mode is on, frames go to the full-screen view; otherwise they go to mSurface.
		// A missing target is only logged.
		if (GlobalUtil.mFullMode) {
			if (videoFull == null) {
				Log.e("", "video full null");
			} else {
				videoFull.setBitmap(bitmap);
				videoFull.postInvalidate();
			}
		} else {
			if (mSurface == null) {
				Log.e("", "suf null");
			} else {
				mSurface.setBitmap(bitmap);
				mSurface.postInvalidate();
			}
		}
	}

	// 界面相关

	@Override
	public void onGetHandlerMessage(int msgWhat) {
		// In full mode the message goes at once to the full-screen activity, which needs
		// setFullContext. Otherwise it is posted 500 ms late, and only while can[3] is set.
		if (GlobalUtil.mFullMode) {
			full.handler.sendEmptyMessage(msgWhat);
		} else if (GlobalUtil.can[3]) {
			Message message = new Message();
			message.what = msgWhat;
			activity.handler.sendMessageDelayed(message, 500);
		}
	}

	public void moveToFullMode() {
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
		// Ignored until socketRunning() has been called.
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
