package org.alvanor.xinsjia;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.video.h264.VideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Plays /sdcard/VideoSave/<deveName>/<fileName>. The recording is BMP frames back to back, each
 * "bytes per frame" long; /sdcard/VideoInfo/<fileName>In holds
 * fps|width|height|frames|milliseconds|bytes per frame.
 */
public class LuxiangPlay extends Activity {
	private VideoView luxiangPlay;
	private Button playButton;
	private Button stopButton;
	private TextView showTime;
	private TextView timeTotle;

	private String fileName;
	private String deveName;
	private int fps;
	private int totalTime;
	private int bufLength;
	private byte[] buf;
	private FileInputStream in = null;
	/**
	 * Frames shown since the start; the elapsed time is index*1000/fps.
	 */
	private int index = 0;
	private boolean playing = false;

	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Shows one frame and schedules the next 1000/fps ms later. At the end of the file it stops.
	 */
	private Runnable frame = new Runnable() {
		public void run() {
			try {
				if (in.read(buf, 0, bufLength) == bufLength) {
					Bitmap bitmap = BitmapFactory.decodeByteArray(buf, 0, bufLength);
					luxiangPlay.setBitmap(bitmap);
					luxiangPlay.postInvalidate();
					index++;
					showTime.setText(timeString(index * 1000 / fps));
					handler.postDelayed(frame, 1000 / fps);
				} else {
					stopPlay();
				}
			} catch (IOException e) {
				e.printStackTrace();
				stopPlay();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		int flag1 = WindowManager.LayoutParams.FLAG_FULLSCREEN;
		int flag2 = WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		getWindow().addFlags(flag1);
		getWindow().clearFlags(flag2);
		setContentView(R.layout.luxplay);

		luxiangPlay = (VideoView) findViewById(R.id.luxiangPlay);
		showTime = (TextView) findViewById(R.id.showTime);
		timeTotle = (TextView) findViewById(R.id.timeTotle);
		playButton = (Button) findViewById(R.id.csplay);
		playButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (playing) {
					pausePlay();
				} else {
					startPlay();
				}
			}
		});
		stopButton = (Button) findViewById(R.id.cs_stop);
		stopButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopPlay();
			}
		});

		fileName = getIntent().getStringExtra("fileName");
		deveName = getIntent().getStringExtra("deveName");
		if (!readInfo()) {
			Toast.makeText(LuxiangPlay.this, R.string.meiyouxinxi, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		buf = new byte[bufLength];
		showTime.setText(timeString(0));
		timeTotle.setText(timeString(totalTime));
		startPlay();
	}

	/**
	 * Reads fps, length in ms and bytes per frame from the info file. False when it is missing.
	 */
	private boolean readInfo() {
		File info = new File("/sdcard/VideoInfo/" + fileName + "In");
		if (!info.exists()) {
			return false;
		}
		try {
			FileInputStream infoIn = new FileInputStream(info);
			byte[] b = new byte[(int) info.length()];
			infoIn.read(b);
			infoIn.close();
			String[] infoma = new String(b).split("\\|");
			Log.i("luxiang info", new String(b));
			fps = Integer.parseInt(infoma[0]);
			totalTime = Integer.parseInt(infoma[4]);
			bufLength = Integer.parseInt(infoma[5]);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Goes on from the current frame, or from the first one after a stop.
	 */
	private void startPlay() {
		if (in == null) {
			try {
				in = new FileInputStream("/sdcard/VideoSave/" + deveName + "/" + fileName);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			index = 0;
		}
		playing = true;
		playButton.setText(R.string.IDS_Pause);
		handler.post(frame);
	}

	private void pausePlay() {
		playing = false;
		handler.removeCallbacks(frame);
		playButton.setText(R.string.bofang);
	}

	/**
	 * Closes the file and goes back to 00:00; the next play starts from the first frame.
	 */
	private void stopPlay() {
		pausePlay();
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			in = null;
		}
		index = 0;
		showTime.setText(timeString(0));
	}

	/**
	 * mm:ss, for example 65000 ms gives 01:05.
	 */
	private String timeString(int ms) {
		int s = ms / 1000;
		return String.format("%02d:%02d", s / 60, s % 60);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopPlay();
	}
}
