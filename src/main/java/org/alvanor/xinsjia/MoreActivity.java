/*
 * Shows a full-screen page with a scrolling notice and asks for confirmation before the back key
 * ends the app. The TextCor view is handed the window manager through init and then started with
 * startScroll.
 */
package org.alvanor.xinsjia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.video.h264.TextCor;

public class MoreActivity extends Activity {
	private TextCor autoScrollTextView = null;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		int flag1 = WindowManager.LayoutParams.FLAG_FULLSCREEN;
		int flag2 = WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		getWindow().addFlags(flag1);
		getWindow().clearFlags(flag2);
		
		setContentView(R.layout.more);	
		
		// The layout must declare TextViewNotice as a TextCor, or this cast throws.
		autoScrollTextView =  (TextCor) findViewById(R.id.TextViewNotice);		//查找视图
		
		
		autoScrollTextView.init(getWindowManager());							    //获取WindowManager
		autoScrollTextView.startScroll();											//开始滚动
		
	
		
		
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bFlag = false;
		
		// Only the back key is intercepted; other keys keep their default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)  {
		
		
			new AlertDialog.Builder(this)
					.setTitle(getText(R.string.IDS_Out))
					.setPositiveButton(getText(R.string.IDS_Btn_OK),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Ends the whole app process, not just this activity, so any
									// other open activities go too.
									android.os.Process.killProcess(android.os.Process.myPid());
								}
							})
					.setNegativeButton(getText(R.string.IDS_Btn_Quit),
							new DialogInterface.OnClickListener() {
								// Doing nothing here just closes the dialog and keeps the page
								// open.
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).show();

			// Returning true consumes the back key, so the activity is not finished while the
			// dialog is showing.
			bFlag = true;
	}
		else
		{
			bFlag = super.onKeyDown(keyCode, event);
		}
		return bFlag;

	}

}
