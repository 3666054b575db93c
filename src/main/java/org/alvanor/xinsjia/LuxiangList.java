/*
 * Lists the recordings in one folder under /sdcard/VideoSave, chosen by the "current" intent
 * extra, and lets the user play or delete them. onCreate shows a progress dialog and scans the
 * folder on a background thread with getPicInfo, which fills nlist and a name array in the same
 * order. The main-thread handler then binds the names to the ListView, or shows a toast and
 * finishes when nothing was found. Tapping a row stores its position and name and opens the
 * options menu. Deleting asks for confirmation, then mHandler1 rescans and rebinds the list.
 */
package org.alvanor.xinsjia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class LuxiangList extends Activity implements AdapterView.OnItemClickListener {
	ArrayList<HashMap<String, Object>> listItem;
	SimpleAdapter listItemAdapter;// 适配器
	ArrayAdapter<String> adapter;
	ListView luxianglist = null;

	private int luxiangitem = 0;// 选中项id
	/**
	 * Name of the tapped row, sent to the player as the "fileName" extra.
	 */
	String luxiangcurrent = null;
	/**
	 * Folder name from the "current" extra; it picks the scanned folder and is sent to the player
	 * as "deveName".
	 */
	String luxiangcurrent1 = null;
	/**
	 * File names at the same indexes as nlist, so a list position also indexes nlist.
	 */
	String[] luxianglistInfo;
	/**
	 * Count of files from the last scan; 0 when the folder is missing or cannot be listed.
	 */
	int luxiangnumber = 0;
	private ImageView aImage = null;
	ProgressDialog zoomProgressDialog;

	private File mfile;
	private File[] nlist;
	Bitmap[] tupian;

	/**
	 * Created while the activity is built on the main thread, so its messages run there and may
	 * touch views; 0 means files were found, 1 means none were.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				adapter = new ArrayAdapter<String>(LuxiangList.this,android.R.layout.simple_list_item_1, luxianglistInfo);
				adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
				luxianglist.setAdapter(adapter);
				luxianglist.setOnItemClickListener(LuxiangList.this);
				// Closes the dialog opened in onCreate once the list is bound.
				zoomProgressDialog.dismiss();				
				break;
			case 1:
				// After a deletion no dialog is showing, so it is checked before dismissing.
				if (zoomProgressDialog != null && zoomProgressDialog.isShowing()) {
					zoomProgressDialog.dismiss();
				}
				Toast.makeText(LuxiangList.this, getText(R.string.luxiangtunull),Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        // Must come before setContentView, or Android throws when the feature is requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		int flag1 = WindowManager.LayoutParams.FLAG_FULLSCREEN;
		int flag2 = WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		getWindow().addFlags(flag1);
		getWindow().clearFlags(flag2);
		setContentView(R.layout.luxianglist);
		luxianglist = (ListView) findViewById(R.id.luxiangList);
		// Indeterminate dialog that stays up until the handler dismisses it on message 0 or 1.
		zoomProgressDialog = ProgressDialog.show(LuxiangList.this,getText(R.string.wait), getText(R.string.jiazai), true);
		//new 一个线程
		new Thread()
		{
			public void run()
			{
				// With no recordings getPicInfo has already sent message 1.
				getPicInfo();
				// With 3 files, luxiangnumber is 3 and message 0 binds a three-row list; with 0
				// nothing is sent here.
				if(luxiangnumber>0){
					handler.sendEmptyMessage(0);
					}
					
			}
		}.start();

	}

	public void onItemClick(AdapterView<?> parent, View view, int itemId,
			long id) {
		// Kept so a later delete finds the same entry in nlist.
		luxiangitem = itemId;
		System.out.println("列表id" + luxiangitem);
		// Both places that set an adapter use ArrayAdapter<String>, so this cast holds.
		ArrayAdapter<String> array = (ArrayAdapter<String>) parent.getAdapter();
		luxiangcurrent = array.getItem(itemId);
		// Opening the menu from the tap makes the chosen action apply to the row just clicked.
		openOptionsMenu();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Add menu items
		menu.add(0, 0, 0, R.string.ckan);
		menu.add(0, 1, 0, R.string.IDS_DELETE);
		menu.add(0, 2, 0, R.string.IDS_Dispos);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			seeLuxiang();
			break;
		case 1:
			delePic();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void seeLuxiang() {
		Intent intent = new Intent(LuxiangList.this, LuxiangPlay.class);
		intent.putExtra("fileName", luxiangcurrent);
		intent.putExtra("deveName", luxiangcurrent1);
		startActivity(intent);
	}

	/**
	 * 获得录像目录下所有文件信息
	 */
	private void getPicInfo() {
		// Read again on every scan, including the rescan after a delete.
		luxiangcurrent1 = getIntent().getStringExtra("current");
		mfile = new File("/sdcard/VideoSave/" + luxiangcurrent1 + "/");
		if (mfile.exists()) {
			nlist = mfile.listFiles();
			// luxiangnumber stays 0 if the folder does not exist, and is 0 if it cannot be listed.
			luxiangnumber = nlist == null ? 0 : nlist.length;
			luxianglistInfo = new String[luxiangnumber];
			// Names keep listFiles order, so nlist and the list rows share indexes.
			for (int j = 0; j < luxiangnumber; j++) {
				luxianglistInfo[j] = nlist[j].getName();
				Log.i("listInfo" + j, luxianglistInfo[j]);
			}
			if(luxiangnumber<=0){handler.sendEmptyMessage(1);}
		}else{handler.sendEmptyMessage(1);}
		
	}

	/**
	 * 删除录像文件
	 */
	private void delePic() {
		new AlertDialog.Builder(this).setTitle(R.string.IDS_DELETE)
		.setPositiveButton(R.string.IDS_Sure,
		new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog,int whichButton) {
		// 点击“确定”按钮删除录像文件及其附带的"In"文件
		if(nlist[luxiangitem].delete()){
			// The companion file has the recording's name plus "In" in another folder; it is
			// removed only if it exists and only after the recording itself was deleted.
			File file = new File("/sdcard/VideoInfo/"+nlist[luxiangitem].getName()+"In");
			if(file.exists()){file.delete();}
			Log.i("", "delete succ");
			// Triggers a rescan: with 3 files, deleting one leaves two rows, and deleting the last
			// makes getPicInfo send message 1 so the activity closes.
			simpleTip(1);
			}
			}
			})
			.setNegativeButton(R.string.IDS_Btn_Quit,
			new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
			int whichButton) {
			// 点击“返回”按钮取消对话框
			}
			}).show(); 
	}

	/**
	 * This rescan runs on the main thread, unlike the one in onCreate, and rebinds a fresh adapter
	 * without using the progress dialog.
	 */
	private Handler mHandler1 = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				getPicInfo();
				ArrayAdapter<String> adp = new ArrayAdapter<String>(LuxiangList.this,android.R.layout.simple_list_item_1, luxianglistInfo);
				luxianglist.setAdapter(adp);
			}
		}

	};

	private void simpleTip(int msgNum) {

		Message msg = new Message();
		msg.what = msgNum;
		// Posting the message lets the dialog click handler return before the list is rebuilt.
		mHandler1.sendMessage(msg);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
}
