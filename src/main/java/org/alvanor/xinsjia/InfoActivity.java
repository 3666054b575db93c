package org.alvanor.xinsjia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.video.h264.Settings;
import com.video.h264.SqlHelper;

/**
 * One record: name, server and port, user and channel count, with edit, delete and its
 * recordings. The "current" extra names the record.
 */
public class InfoActivity extends Activity {
	private SqlHelper sqlHelper;
	private String current;
	private TextView nameText;
	private TextView serverText;
	private TextView userText;
	private TextView countText;
	private Button editButton;
	private Button delButton;
	private Button playButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		int flag1 = WindowManager.LayoutParams.FLAG_FULLSCREEN;
		int flag2 = WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		getWindow().addFlags(flag1);
		getWindow().clearFlags(flag2);
		setContentView(R.layout.newinfo);

		sqlHelper = new SqlHelper();
		nameText = (TextView) findViewById(R.id.blog_myinfo_tvNick);
		serverText = (TextView) findViewById(R.id.blog_myinfo_tvServer);
		userText = (TextView) findViewById(R.id.blog_myinfo_tvUser);
		countText = (TextView) findViewById(R.id.blog_myinfo_tvCount);

		editButton = (Button) findViewById(R.id.blog_myinfo_btnEdit);
		editButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(InfoActivity.this, Settings.class);
				intent.putExtra("comefrom", 4);
				intent.putExtra("current", current);
				startActivityForResult(intent, 1);
			}
		});
		delButton = (Button) findViewById(R.id.blog_myinfo_btndel);
		delButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				deleRecord();
			}
		});
		playButton = (Button) findViewById(R.id.blog_myinfo_btnplay);
		playButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(InfoActivity.this, LuxiangList.class);
				intent.putExtra("current", current);
				startActivity(intent);
			}
		});

		ShowInfo(getIntent().getStringExtra("current"));
	}

	/**
	 * Columns by position: 0 name, 1 user, 3 server, 4 port, 6 channel count (0 is automatic).
	 */
	private void ShowInfo(String name) {
		current = name;
		Cursor cursor = sqlHelper.getCursor("recordname=?", new String[] { name });
		if (cursor.moveToFirst()) {
			nameText.setText(getText(R.string.IDS_RecordName) + ": " + cursor.getString(0));
			serverText.setText(getText(R.string.IDS_Server) + ": " + cursor.getString(3) + ":" + cursor.getInt(4));
			userText.setText(getText(R.string.IDS_UserName) + ": " + cursor.getString(1));
			int count = cursor.getInt(6);
			if (count == 0) {
				countText.setText(getText(R.string.IDS_ChannelNum) + ": " + getText(R.string.zidong));
			} else {
				countText.setText(getText(R.string.IDS_ChannelNum) + ": " + count);
			}
		}
		cursor.close();
	}

	/**
	 * Settings (comefrom 4) returns 1 with the name the record has now, which may be a new one.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 1) {
			ShowInfo(data.getStringExtra("current"));
		}
	}

	private void deleRecord() {
		new AlertDialog.Builder(this).setTitle(R.string.IDS_DELETE)
		.setMessage(R.string.IDS_DELETE_RECORD)
		.setPositiveButton(R.string.IDS_Sure,
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				sqlHelper.delete("recordname=?", new String[] { current });
				finish();
			}
		})
		.setNegativeButton(R.string.IDS_Btn_Quit,
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		}).show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		sqlHelper.close();
	}
}
