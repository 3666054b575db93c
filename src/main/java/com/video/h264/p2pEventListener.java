/*
 * Callbacks through which a stream source passes I-frames, P-frames, device address data and UI
 * message codes.
 */
package com.video.h264;

public interface p2pEventListener {
	public void onGetIFrameEvent(byte[] frameBuf,int offset,int offlen);
	
	public void onGetPFrameEvent(byte[] frameBuf,int offset,int offlen);
	
	public void onGetDvsInfoEvent(byte[] ipChar,int count,int port);
	
	public void onGetHandlerMessage(int msg);
}
