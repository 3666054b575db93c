/*
 * Plain result holder, filled by H264decode.DecodeOneFrame and read by the stream code to size the
 * BMP.
 */
package com.video.h264;

/**
 * What DecodeOneFrame gives back: the bytes written (0 when there is no picture) and the size.
 */
public class VideoFrameInfor 
{
	public int DecodeLength;
	public int VideoWidth;
	public int VideoHeight;
}
