/*
 * Custom view that draws the latest decoded bitmap stretched over its whole area and flipped
 * vertically; in full-screen mode it is also rotated by Rotate degrees. Engines hand it frames
 * through setBitmap and request a redraw. The static GlobalUtil.mFullMode flag picks the drawing
 * path.
 */
package com.video.h264;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

public class VideoView extends View {
	private Bitmap bitmap;
	/**
	 * Degrees of rotation applied after the vertical flip; used only in full-screen mode.
	 */
	public int Rotate = 90;
	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VideoView(Context context) {
		super(context);
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Bitmap Bitmap() {
		return this.bitmap;
	}
	/**
	 * Holds the last flipped copy from the normal-mode path; the full-mode path uses its own local
	 * variable instead.
	 */
	Bitmap  temp = null;
	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap != null) {
			if (GlobalUtil.mFullMode) {
				// 准备要显示的底图
				Matrix matrix = new Matrix();
				// postScale and postRotate append to the matrix, so the flip is applied first and
				// the rotation second.
				matrix.postScale(1, -1);
				matrix.postRotate(Rotate);
				Bitmap temp = Bitmap.createBitmap(bitmap, 0, 0,
						bitmap.getWidth(), bitmap.getHeight(), matrix, true);

				Rect src_rect = new Rect(0, 0, temp.getWidth(), temp.getHeight());
				// 设置显示底图的位置
				RectF dst_rect = new RectF(0, 0, getWidth(), getHeight());
				// 绘制底图
				canvas.drawBitmap(temp, src_rect, dst_rect, null);
			} else {
				Matrix matrix = new Matrix();
				matrix.postScale(1, -1);
				if(bitmap == null){
					return;
				}
				// A bitmap that cannot be copied skips this frame instead of ending the draw with
				// an exception.
				try{
				temp = Bitmap.createBitmap(bitmap, 0, 0,
						bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				}catch( IllegalArgumentException e){
					e.printStackTrace();
					return;
				}
				if (temp == null) {
					return;
				}
				Rect src_rect = new Rect(0, 0, temp.getWidth(), temp.getHeight());
				// 设置显示底图的位置
				RectF dst_rect = new RectF(0, 0, getWidth(), getHeight());
				// 绘制底图
				if (temp == null) {
					return;
				}
				canvas.drawBitmap(temp, src_rect, dst_rect, null);
			}
			super.onDraw(canvas);
		}
	}
	private void SaveVideo() throws IOException{
		Random ran = new Random();
		// nextInt() % 10000 lies in -9999..9999, so abs gives 0..9999; for example -123456 gives
		// -3456, then the file 3456.mp4. A repeated number writes over the older file.
		int index = Math.abs(ran.nextInt()%10000);
		String file_name = "/sdcard/VideoSave/";
		File m_file = new File(file_name);
		if(!m_file.exists()){
			m_file.mkdir();
		}
		m_file = new File("/sdcard/VideoSave/"+index+".mp4");
		if(!m_file.exists()){
			m_file.createNewFile();
		}
		FileOutputStream file_out = new FileOutputStream(m_file);
		file_out.write(GlobalUtil.videoBuf);
		file_out.close();
		// VIDEOOK is sent only after the buffer has been written and closed.
		p2pUiEngine.getSingleUiEngine().onGetHandlerMessage(GlobalUtil.VIDEOOK);
	}
}
