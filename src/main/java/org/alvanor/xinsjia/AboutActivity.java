package org.alvanor.xinsjia;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends Activity {
	private TextView aboutText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		int flag1 = WindowManager.LayoutParams.FLAG_FULLSCREEN;
		int flag2 = WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		getWindow().addFlags(flag1);
		getWindow().clearFlags(flag2);
		setContentView(R.layout.about);

		aboutText = (TextView) findViewById(R.id.aboutText);
		aboutText.setText(getText(R.string.app_name) + "\n" + getText(R.string.banben));
	}
}
