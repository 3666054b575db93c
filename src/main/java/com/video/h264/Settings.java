/*
 * Edits one connection record (record name, user, password, server, port, channel count), stores
 * it in SqlHelper rows and the "sharefile" SharedPreferences, copies it into GlobalUtil's arrays
 * and finishes with a result intent for the calling screen. InitViews binds the views and ends in
 * UpdateRecord, which loads the named record into preferences, and SetDefaultValue then shows
 * those preferences in the fields. Picking the spinner's first entry posts message 5, which starts
 * a worker thread that opens a socket, sends a login packet from SendUserPass, and passes what it
 * reads through OnReceiveDataPackage and onReceive; their TLV handlers post messages 3 or 4 to set
 * the spinner. A separate dialog runs autoSocket's HTTP lookup on another thread and posts message
 * 1 or 2. The handler, the worker threads and the listeners share totle, isSocket, autoIp, getport
 * and the receive buffer indexes.
 */
package com.video.h264;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.alvanor.xinsjia.InfoActivity;
import org.alvanor.xinsjia.ListActivity;
import org.alvanor.xinsjia.R;
import org.alvanor.xinsjia.uiActivity;


public class Settings extends Activity implements View.OnTouchListener{

	/**
	 * Keys into the "sharefile" preferences; UpdateSharePreference writes SET_DEFALTCHANNEL as 0
	 * while UpdateRecord writes the record's stored channel value.
	 */
	public static String shareFile = "sharefile";
	public static String SET_USERNAME = "username";
	public static String SET_PASSWORLD = "passworld";
	public static String SET_SERVER = "server";
	public static String SET_PORT = "port";
	public static String SET_DEFALTCHANNEL = "default_channel";
	public static String SET_RECORDNAME = "recordname";
	public static String SET_TOTALCOUNT = "totalcount";
	public static String SET_RECORDID = "record_id";
	
	public SharedPreferences settings;
	SqlHelper sqlHelper;

	private EditText username, passworld, server; 
	private EditText port;

	private Spinner channelCount;
	private EditText record;
	private Button playButton;
	private Button check;
	private Button autoButton;
	 /**
	  * Record name from the "current" extra; the save button's comefrom 4 path compares against it
	  * to tell an in-place update from a rename.
	  */
	 String current1 = null;
	 /**
	  * Caller code from the "comefrom" extra: 3 shows the play and auto buttons and makes Back
	  * return result 1, 4 means an existing record is edited and results go back with the record
	  * name.
	  */
	 int comefrom = 0;
	 public boolean gengxin = true;
	
	/**
	 * Channel count in use: 0 means auto-detect, otherwise 1, 4, 8, 16 or 32, matching spinner
	 * positions 1 to 5. The spinner listener writes it on the UI thread and OnDVSInforRequest
	 * writes it on the socket thread.
	 */
	private int totle = 0;
	
	/**
	 * Non-cancelable dialog shown while autoSocket runs; only messages 1 and 2 dismiss it.
	 */
	private ProgressDialog zoomProgressDialog1 = null;
	ProgressBar pro = null;
	/**
	 * Message codes: 0 opens the options menu, 1 saves the looked-up auto record, 2 reports lookup
	 * failure, 3 and 4 report channel detection success or failure, and any other code checks
	 * server and port, with only 5 then starting the socket probe.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			if(msg.what == 0){
				Log.e("", "openOptionsMenu");
				openOptionsMenu();
			}else if(msg.what == 1){
				// The row is keyed "ThisIsaAuto" plus the entered id, e.g. id "cam7" gives
				// "ThisIsaAutocam7"; an existing row is updated and a missing one inserted, both
				// with channel and count 0.
				if(sqlHelper.query("ThisIsaAuto"+autoString) != false){
					sqlHelper.update(String.format("recordname=\"%s\"", "ThisIsaAuto"+autoString), "ThisIsaAuto"+autoString, autoUser, autoPass, autoIp, getport,0,0);
				}else{
					sqlHelper.insert("ThisIsaAuto"+autoString, autoUser, autoPass, autoIp, getport,0,0);
				}
				// Only slot 0 of the GlobalUtil arrays receives the looked-up login, server and
				// port.
				GlobalUtil.UserName[0] = autoUser;
				GlobalUtil.PassWorld[0] = autoPass;
				GlobalUtil.ip_address[0] = autoIp;
				GlobalUtil.port[0] = getport;
				if (zoomProgressDialog1 != null) {
					zoomProgressDialog1.dismiss();

				}
				Saveingauto();
			}else if(msg.what == 2){
				if (zoomProgressDialog1 != null) {
					zoomProgressDialog1.dismiss();

				}
				isSocket = false;
				Toast.makeText(Settings.this, R.string.autoFail, Toast.LENGTH_SHORT).show();
			}else if(msg.what == 3){
				pro.setVisibility(View.GONE);
				isSocket = false;
				Toast.makeText(Settings.this, R.string.zidongchenggong, Toast.LENGTH_SHORT).show();
				// Maps a detected count to its spinner position, e.g. 16 selects position 4; any
				// count off the list, such as 2, selects position 5. Changing the selection runs
				// ChannelItemSelectedListener, which sets totle from the new position, so 2 ends
				// up as 32.
				if(totle == 1){
					channelCount.setSelection(1);
				}else if(totle == 4){
					channelCount.setSelection(2);
				}else if(totle == 8){
					channelCount.setSelection(3);
				}else if(totle == 16){
					channelCount.setSelection(4);
				}else if(totle == 32){
					channelCount.setSelection(5);
				}else{
					channelCount.setSelection(5);
				}
			}else if(msg.what == 4){
				pro.setVisibility(View.GONE);
				isSocket = false;
				Toast.makeText(Settings.this, R.string.zidongshibai, Toast.LENGTH_SHORT).show();
			}else{
				// Each check runs in order and the first failure shows its toast; no thread starts
				// unless all pass and the code is 5.
				isSocket = true;
				totle = 0;
				if(server.getText().toString().length() == 0){
					Toast.makeText(Settings.this, R.string.servernull, Toast.LENGTH_SHORT).show();
				}else if(port.getText().toString().length() == 0){
					Toast.makeText(Settings.this, R.string.portnull, Toast.LENGTH_SHORT).show();
				}else if(port.getText().toString().length() > 0 && Integer.parseInt(port.getText().toString()) > 65535){
					Toast.makeText(Settings.this, R.string.portError, Toast.LENGTH_SHORT).show();
				}else if(msg.what == 5){
					isSocket = true;
					totle = 0;
					pro.setVisibility(View.VISIBLE);
					// Network I/O must stay off the UI thread. The loop ends when isSocket is
					// cleared, the stream ends or a read fails; with a 10 s read timeout, 10 s
					// without data throws SocketTimeoutException, which lands in the catch and
					// posts message 4.
					new Thread(){
					    public void run(){
							Socket socket = new Socket();
							try {
								int mport = Integer.parseInt(port.getText().toString());
								
								socket.connect(new InetSocketAddress(server.getText().toString(), mport), 30000);
								socket.setKeepAlive(true);
								socket.setSoTimeout(10000);

								// The stream fields must be set before SendUserPass, which writes
								// through m_Output.
								m_Input = socket.getInputStream();
								m_Output = socket.getOutputStream();
								SendUserPass();
								
								// Each read takes up to 2048 bytes; OnReceiveDataPackage appends
								// them to data_Buf, since one read may hold part of a packet or
								// several packets.
								byte[] tempBuf = new byte[2048];
								int iGetLength;

								while(isSocket)
								{
									iGetLength = m_Input.read(tempBuf, 0, 2048);
									
									if(-1 == iGetLength)
									{
										break;
									}
									else
									{
										OnReceiveDataPackage(tempBuf, iGetLength);
									}
								}
							} catch (IOException e) {
								e.printStackTrace();
								handler.sendEmptyMessage(4);
							}
							// Runs after both the normal loop exit and the IOException path, so
							// the socket is closed either way.
							try {
								socket.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
					    }
					}.start();
				}
			}
		}
	};
	
	  /**
	   * Written by the lookup thread before it posts message 1; the handler then reads them on the
	   * UI thread.
	   */
	  String autoIp;
	  String autoUser;
	  String autoPass;
	  String autoString;
	
	  @Override
	protected void onCreate(Bundle savedInstanceState){
		  super.onCreate(savedInstanceState);
		  // requestWindowFeature has to come before setContentView, which throws if a feature is
		  // requested after content is set.
		  requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);  
		  setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen); 
		  getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		  getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN); 
		  setContentView(R.layout.settings);
		  getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		  
		  // sqlHelper and settings are created before InitViews because its last step,
		  // UpdateRecord, queries the database and writes preferences.
		  sqlHelper = new SqlHelper();
		settings = getSharedPreferences(shareFile, Activity.MODE_APPEND); 
		comefrom = this.getIntent().getIntExtra("comefrom", 0);
		
		InitViews();
	}
	  
	@Override
	protected void onResume(){
		super.onResume();
		
	}
		
		byte[] userID;
	/**
	 * With comefrom 4 the current text of the record field goes back as "current" with result 1;
	 * otherwise result 1 carries no extra.
	 */
	private void Back()
	{
		if(comefrom == 4){
			Intent intent = new Intent(Settings.this,InfoActivity.class);
			String record = this.record.getText().toString(); 
			intent.putExtra("current", record);
			setResult(1, intent);
	        finish();
		}else{
			Intent intent = new Intent(Settings.this,ListActivity.class);
			setResult(1, intent);
	        finish();
		
		}
			  
	}
	
	  /**
	   * RestoreValue copies the fields into GlobalUtil slot 0 and the preferences first, so the
	   * caller receiving result 2 and the record name sees the saved values.
	   */
	  private void Saveing()
	 {
		 RestoreValue();
		 String record = this.record.getText().toString(); 
		 Intent intent = new Intent(Settings.this,ListActivity.class);
		 intent.putExtra("current", record);
		 setResult(2, intent);
         finish();
	 }
	  
	  /**
	   * Result 2 carries the bare id typed in the dialog, not the "ThisIsaAuto" row name stored by
	   * message 1.
	   */
	  private void Saveingauto()
		 {
			 
			 Intent intent = new Intent(Settings.this,ListActivity.class);
			 intent.putExtra("current", autoString);
			 setResult(2, intent);
	         finish();
		 }
	
	  /**
	   * Shows the preference values, not the database row, so UpdateRecord has to write the row
	   * into preferences before this runs. A missing count defaults to 16, and a count off the
	   * list, such as 0, selects position 0, whose listener posts message 5 and starts a probe if
	   * server and port are filled.
	   */
	  private void SetDefaultValue(int m_iCurChannelIndex)
	  {
		  
		 gengxin = this.getIntent().getBooleanExtra("gengxin", true);
		  if(gengxin){
			  username.setText(settings.getString(SET_USERNAME, ""));
				
			  passworld.setText(settings.getString(SET_PASSWORLD, ""));
				
			  server.setText(settings.getString(SET_SERVER, ""));
				
			  int myport = settings.getInt(SET_PORT, 0);
			  port.setText(Integer.toString(myport));
			  
			  totle = settings.getInt(SET_TOTALCOUNT,16);
			  if(totle == 1){
					channelCount.setSelection(1);
				}else if(totle == 4){
					channelCount.setSelection(2);
				}else if(totle == 8){
					channelCount.setSelection(3);
				}else if(totle == 16){
					channelCount.setSelection(4);
				}else if(totle == 32){
					channelCount.setSelection(5);
				}else{
					channelCount.setSelection(0);
				}
		  }
			
	  }
		
	/**
	 * Binds the views first, builds the channel spinner and button listeners, and loads the
	 * incoming record last so the fields exist when UpdateRecord fills them.
	 */
	private void InitViews()
	{
		current1 = this.getIntent().getStringExtra("current");
		username = (EditText) findViewById(R.id.set_username);
		passworld = (EditText) findViewById(R.id.set_passworld);
		server = (EditText) findViewById(R.id.set_server);
		port = (EditText) findViewById(R.id.set_port);
		channelCount = (Spinner) findViewById(R.id.set_chanCount);
		pro = (ProgressBar)findViewById(R.id.progressBar1);
		
		  // Position i of this list matches the count the listener assigns, e.g. position 3 is "8"
		  // and sets totle to 8.
		  String[] channelList = new String[6];
		  for(int i = 0;i < 6;i++){
			  if(i == 0){
				  channelList[i] =  getResources().getText(R.string.zidong).toString();
			  }else if(i==1){
				  channelList[i] = "1";
			  }else if(i==2){
				  channelList[i] = "4";
			  }else if(i==3){
				  channelList[i] = "8";
			  }else if(i==4){
				  channelList[i] = "16";
			  }else if(i==5){
				  channelList[i] = "32";
			  }
		  }
		  ArrayAdapter<String> adapter = null;
			adapter = new  ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
		   					channelList);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			channelCount.setAdapter(adapter);
			channelCount.setSelection(0);
			channelCount.setOnItemSelectedListener(
					new ChannelItemSelectedListener());
		
		
		
		
		record = (EditText) findViewById(R.id.record_name);
		
		autoButton = (Button)findViewById(R.id.auto_dele);
		// The dialog's first field is the lookup id passed to autoSocket; the second and third
		// become autoUser and autoPass. An empty id only shows a toast, and the dialog still
		// closes.
		autoButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v)
			{
				LayoutInflater factory01 = LayoutInflater.from(Settings.this);   
				final View textEntryView = factory01.inflate(R.layout.dialog, null);   
				new AlertDialog.Builder(Settings.this)
				.setTitle(R.string.inputauto)   
				.setView(textEntryView)   
				.setPositiveButton(R.string.IDS_Connect,   
						new DialogInterface.OnClickListener() {   
					public void onClick(DialogInterface dialog, int whichButton) {  
						final EditText secondPwd = (EditText) textEntryView
						.findViewById(R.id.editText1);
						final EditText secondPwd2 = (EditText) textEntryView
						.findViewById(R.id.editText2);
						final EditText secondPwd3 = (EditText) textEntryView
						.findViewById(R.id.editText3);
						secondPwd.setSingleLine();
						secondPwd2.setSingleLine();
						secondPwd3.setSingleLine();
						Log.i("connect", secondPwd.getText().toString());
						if(secondPwd.getText().toString().length() == 0){
							Toast.makeText(Settings.this, R.string.autonull, Toast.LENGTH_SHORT).show();
						}else if(secondPwd.getText().toString().length() > 0){
							zoomProgressDialog1 = new ProgressDialog(Settings.this);
							zoomProgressDialog1.setCancelable(false);
							zoomProgressDialog1.show();
							
							new Thread(){
								public void run(){
									// autoSocket blocks on HTTP, so it runs on its own thread; the
									// fields are read on that thread and results return only
									// through the handler.
									if(autoSocket(secondPwd.getText().toString())){
										autoString = secondPwd.getText().toString();
										autoUser = secondPwd2.getText().toString();
										autoPass = secondPwd3.getText().toString();
										Log.i("autoId", "true");
										handler.sendEmptyMessage(1);
									}else{
										Log.i("autoId", "fail");
										handler.sendEmptyMessage(2);
									}
								}
							}.start();
							
						}
						
					}   
				})   
				.setNegativeButton(R.string.IDS_Btn_Quit,   
						new DialogInterface.OnClickListener() {   
					public void onClick(DialogInterface dialog, int whichButton) {   
						
					}   
				})   
				.show();   
			}
		});
		
		username.setSingleLine();
		   passworld.setSingleLine();
		   server.setSingleLine();
		   port.setSingleLine();
		   record.setSingleLine();
		   passworld.setInputType(InputType.TYPE_CLASS_TEXT|
				   InputType.TYPE_TEXT_VARIATION_PASSWORD);
		playButton = (Button) findViewById(R.id.play_dele);
		// Rejects a name holding any character from the punctuation set (ASCII and full-width),
		// e.g. "cam.1" fails on '.'. Then it checks name, server and port in order, updates or
		// inserts the row with channel 0 and the current totle, and finishes through Saveing with
		// result 2.
		playButton.setOnClickListener(new Button.OnClickListener() { 
			public void onClick(View v)
			{
				String record1 = record.getText().toString(); 
				for ( int j = 0; j < record1.length(); j++ ) {
					if( "~`!\\/@#$%^*()_-+={[}]\"|:;,。，、？；：‘“、|｝】｛【+=——-）（*&……%￥#@！~·.".indexOf( record1.charAt(j) ) >= 0) {
						Toast.makeText(Settings.this, R.string.jiluerror, Toast.LENGTH_SHORT).show(); 
						return;
					}
				}
				
				
				if(record1.length() == 0){
					Toast.makeText(Settings.this, R.string.IDS_Error_RecordNameNull, Toast.LENGTH_SHORT).show(); 
				}else if(server.getText().toString().length() == 0){
					Toast.makeText(Settings.this, R.string.servernull, Toast.LENGTH_SHORT).show(); 
				}else if(port.getText().toString().length() == 0){
					Toast.makeText(Settings.this, R.string.portnull, Toast.LENGTH_SHORT).show(); 
				}else if(port.getText().toString().length() > 0 && Integer.parseInt(port.getText().toString()) > 65535){
					Toast.makeText(Settings.this, R.string.portError, Toast.LENGTH_SHORT).show(); 
				}else{
					if (sqlHelper.query(record1) != false) {
	   					sqlHelper.update(String.format("recordname=\"%s\"", record1), record1, 
	   							username.getText().toString(), passworld.getText().toString(), 
	   							server.getText().toString(), Integer.parseInt(port.getText().toString()), 0,totle);
					} else {
						// Falls back to 100 only if the port text can't be parsed.
						int myport = 100;
						if(port.getText().toString().length() == 0){
							
						}else{
							try{
								myport = Integer.parseInt(port.getText().toString());
							}catch(Exception e){
								
							}
						}
						
						sqlHelper.insert(record1, username.getText().toString(), passworld.getText().toString(), 
								server.getText().toString(), myport,0,totle);
					}  
					Saveing();
				}
				
			}
		});
		   
		   // Play and auto buttons are shown only when the screen was opened with comefrom 3.
		   if(comefrom == 3){
			   playButton.setVisibility(View.VISIBLE);
			   autoButton.setVisibility(View.VISIBLE);
		   }else{
			   playButton.setVisibility(View.INVISIBLE);
			   autoButton.setVisibility(View.INVISIBLE);
		   }
		check = (Button) findViewById(R.id.save_dele);
		// Same name and field checks as the play button. With comefrom 4 an unchanged name updates
		// the row; a new name is refused if a row already has it, otherwise the old row is deleted
		// before the new one is inserted, so the record is never stored twice.
		check.setOnClickListener(new Button.OnClickListener() { 
			public void onClick(View v)
			{
				String record1 = record.getText().toString(); 
				for ( int j = 0; j < record1.length(); j++ ) {
					if( "~`!\\/@#$%^*()_-+={[}]\"|:;,。，、？；：‘“、|｝】｛【+=——-）（*&……%￥#@！~·.".indexOf( record1.charAt(j) ) >= 0) {
						Toast.makeText(Settings.this, R.string.jiluerror, Toast.LENGTH_SHORT).show(); 
						return;
					}
				}
				if(record1.length() == 0){
					Toast.makeText(Settings.this, R.string.IDS_Error_RecordNameNull, Toast.LENGTH_SHORT).show(); 
				}else if(server.getText().toString().length() == 0){
					Toast.makeText(Settings.this, R.string.servernull, Toast.LENGTH_SHORT).show(); 
				}else if(port.getText().toString().length() == 0){
					Toast.makeText(Settings.this, R.string.portnull, Toast.LENGTH_SHORT).show(); 
				}else if(port.getText().toString().length() > 0 && Integer.parseInt(port.getText().toString()) > 65535){
					Toast.makeText(Settings.this, R.string.portError, Toast.LENGTH_SHORT).show(); 
				}else{
					if(comefrom == 4){
						if(record1.equals(current1)){
							sqlHelper.update(String.format("recordname=\"%s\"", record1), record1, 
		   							username.getText().toString(), passworld.getText().toString(), 
		   							server.getText().toString(), Integer.parseInt(port.getText().toString()), 0,totle);
						}else{
							if (sqlHelper.query(record1) != false) {
								Toast.makeText(Settings.this, R.string.jilucfu, Toast.LENGTH_SHORT).show(); 
								return;
							} 
							sqlHelper.delete(String.format("recordname=\"%s\"", current1));
							sqlHelper.insert(record1, username.getText().toString(), passworld.getText().toString(), 
									server.getText().toString(), Integer.parseInt(port.getText().toString()),0,totle);
						}
						
						// Each of the four slots takes the new server, port, login and count; only
						// slots whose currentm held the old name are renamed.
						for(int index=0;index<4;index++){
							if(GlobalUtil.currentm[index].equals(current1))GlobalUtil.currentm[index] = record1;
							GlobalUtil.ip_address[index] = server.getText().toString();
							GlobalUtil.port[index] = Integer.parseInt(port.getText().toString());
							GlobalUtil.UserName[index] = username.getText().toString();
							GlobalUtil.PassWorld[index] = passworld.getText().toString();
							GlobalUtil.m_iTotalCount2[index] = totle;	
						}
						// move saved images and videos along with the renamed record
						if(!record1.equals(current1)){
							// Image and video folders are keyed by record name, so after a rename
							// they are moved to the new name to stay with the record.
							File ImageFile = new File("/sdcard/ImageSave/"+current1+"/");
							File VideoFile = new File("/sdcard/VideoSave/"+current1+"/");
							if(ImageFile.exists()){
								File newImageFile = new File("/sdcard/ImageSave/"+record1+"/");
								ImageFile.renameTo(newImageFile);
							}
							if(VideoFile.exists()){
								File newVideoFile = new File("/sdcard/VideoSave/"+record1+"/");
								VideoFile.renameTo(newVideoFile);
							}
							
							
						}
						// Returns result 1 with the new name and ends the comefrom 4 path here, so
						// the code below runs only for other callers.
						Toast.makeText(Settings.this, R.string.IDS_SAVE_RECORD, Toast.LENGTH_SHORT).show(); 
						Intent intent = new Intent(Settings.this,InfoActivity.class);
						intent.putExtra("current", record1);
						setResult(1, intent);
				        finish();
						return;
					}
					
					// Outside comefrom 4 an existing name asks before overwriting; a new name is
					// inserted and remembered as SET_RECORDNAME, and the screen stays open.
					if (sqlHelper.query(record1) != false) {
						ShowDialog(record1);		
					} else {
						Log.e("", "set record list");
						int myport = 100;
						if(port.getText().toString().length() == 0){
							
						}else{
							try{
								myport = Integer.parseInt(port.getText().toString());
							}catch(Exception e){
								
							}
						}
						sqlHelper.insert(record1, username.getText().toString(), passworld.getText().toString(), 
								server.getText().toString(), myport,0,totle);
						
						SharedPreferences.Editor editor = settings.edit();
						editor.putString(SET_RECORDNAME, record1);	
						editor.commit();
					
						SetRecordList(sqlHelper.getList().length - 1);
						
						Toast.makeText(Settings.this, R.string.IDS_SAVE_RECORD, Toast.LENGTH_SHORT).show(); 
					}
				}
				
			}
		});
		UpdateRecord(current1);
	}
		
	/**
	 * OK overwrites the existing row with the current fields, channel 0 and totle; the other
	 * button leaves the row as it is.
	 */
	private void ShowDialog(final String record1)
	{
		new AlertDialog.Builder(Settings.this) 
		.setMessage(R.string.IDS_DupRecord)
		.setPositiveButton(R.string.IDS_Btn_OK, new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int whichButton) {

					sqlHelper.update(String.format("recordname=\"%s\"", record1), record1, 
							username.getText().toString(), passworld.getText().toString(), 
							server.getText().toString(), Integer.parseInt(port.getText().toString()), 0,totle);
				
				Toast.makeText(Settings.this, R.string.IDS_SAVE_RECORD, Toast.LENGTH_SHORT).show(); 
			}
		})
		.setNegativeButton(R.string.IDS_Dispos, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		})
		.show();
	}
	
	/**
	 * Empties every text field; when sqlHelper.getList() returns null it builds an empty adapter,
	 * otherwise it calls SetRecordList(-1).
	 */
	private void ClearAll()
	{
		username.setText("");
		passworld.setText("");
		server.setText("");
		port.setText("");
		record.setText("");
		
		if (sqlHelper.getList() == null) {
		ArrayAdapter<String> nullArrayAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, new String[]{ });
 		nullArrayAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
		} else {
			SetRecordList(-1);
		}
	}
	private void SetRecordList(int position)
	{
		
	}
		
	/**
	 * Only slot 0 of each GlobalUtil array is set; an empty port becomes 100.
	 * UpdateSharePreference then writes the same values.
	 */
	private void RestoreValue()
	{
		GlobalUtil.UserName[0] = username.getText().toString();
		GlobalUtil.PassWorld[0] = passworld.getText().toString();
		GlobalUtil.ip_address[0] = server.getText().toString();
		String server_port = port.getText().toString();
		int myport = 100;
		if(server_port.length() == 0){
			
		}else{
			myport = Integer.parseInt(port.getText().toString());
		}
		GlobalUtil.port[0] = myport;
		GlobalUtil.m_iTotalCount2[0] = totle;	
		
		UpdateSharePreference();
	}
	
	/**
	 * An empty or unparseable port is stored as 100 and the default channel as 0, so the next
	 * SetDefaultValue shows these values.
	 */
	private void UpdateSharePreference()
	{
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(SET_USERNAME, username.getText().toString());
		
		editor.putString(SET_PASSWORLD, passworld.getText().toString());
		
		editor.putString(SET_SERVER, server.getText().toString());
		String server_port = port.getText().toString();
		int myport = 100;
		if(server_port.length() == 0){
			
		}else{
			try{
				myport = Integer.parseInt(port.getText().toString());
			}catch(Exception e){
				
			}
		}
				
		editor.putInt(SET_PORT, myport);
		
		editor.putInt(SET_DEFALTCHANNEL, 0);
		editor.putInt(SET_TOTALCOUNT, totle);
		editor.putInt(SET_DEFALTCHANNEL, 0);
		editor.commit();
	}
	
	/**
	 * Columns are read by index: 0 name, 1 user, 2 password, 3 server, 4 port, 5 channel, 6 count.
	 * If no row matches, the preferences keep their previous values, and SetDefaultValue shows the
	 * last saved settings under the given name.
	 */
	private void UpdateRecord(String current)
	{
		record.setText(current);
		
		int currentChannel = 0;
		
		Cursor cursor = sqlHelper.getCursor(String.format("recordname=\"%s\"",current));
		if(cursor.moveToFirst()) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(SET_RECORDNAME, cursor.getString(0));
		
			editor.putString(SET_USERNAME, cursor.getString(1));
			editor.putString(SET_PASSWORLD, cursor.getString(2));
			editor.putString(SET_SERVER, cursor.getString(3));
			editor.putInt(SET_PORT, cursor.getInt(4));
			currentChannel = cursor.getInt(5);
			editor.putInt(SET_DEFALTCHANNEL,currentChannel);
			int channelcount = cursor.getInt(6);
			
			editor.putInt(SET_TOTALCOUNT, channelcount);
			editor.commit();
		}
		cursor.close();
		SetDefaultValue(currentChannel);
	}
	
	protected void onDestroy()
	{
		super.onDestroy();
		
		
		// The helper opened in onCreate is closed when the activity goes away.
		sqlHelper.close();
	}
	
	/**
	 * Item id 0 is save and id 1 is quit; onOptionsItemSelected switches on these ids.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, R.string.IDS_Btn_Save);
		menu.add(0, 1, 0, R.string.IDS_Btn_Quit);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 0:
				if(server.getText().toString().length() == 0){
					Toast.makeText(Settings.this, R.string.servernull, Toast.LENGTH_SHORT).show(); 
					return false;
				}else if(port.getText().toString().length() == 0){
					Toast.makeText(Settings.this, R.string.portnull, Toast.LENGTH_SHORT).show(); 
					return false;
				}else if(port.getText().toString().length() > 0 && Integer.parseInt(port.getText().toString()) > 65535){
					Toast.makeText(Settings.this, R.string.portError, Toast.LENGTH_SHORT).show(); 
					return false;
				}
				Saveing();
				break;
			case 1:
				Back();
				break;
		default:
			break;	
		}	
		return super.onOptionsItemSelected(item);

	}
	/**
	 * The Back key is consumed. With comefrom 3 it returns result 1; with 4 it returns the name
	 * stored as SET_RECORDNAME, not the text field; otherwise it starts uiActivity and finishes.
	 * Other keys go to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if(comefrom == 3){
			if (keyCode == KeyEvent.KEYCODE_BACK) {
					Intent intent = new Intent(Settings.this,ListActivity.class);
					setResult(1, intent);
			        finish();
					return true;
			}
		}else{
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(comefrom == 4){
				Intent intent = new Intent(Settings.this,InfoActivity.class);
				String record = settings.getString(SET_RECORDNAME, ""); 
				intent.putExtra("current", record);
				setResult(1, intent);
		        finish();
			}else{
				Intent intent = new Intent(Settings.this,uiActivity.class);
			
				this.startActivity(intent);
				finish();
			}
			return true;
	}
		}
		     
	return super.onKeyDown(keyCode,event);
}
	/**
	 * Position 0 clears totle and posts message 5 to start detection; positions 1 to 5 set the
	 * fixed counts.
	 */
	class ChannelItemSelectedListener implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			if(position == 0){
				totle = 0;
				handler.sendEmptyMessage(5);
			}else if(position == 1){
				totle = 1;
			}else if(position == 2){
				totle = 4;
			}else if(position == 3){
				totle = 8;
			}else if(position == 4){
				totle = 16;
			}else if(position == 5){
				totle = 32;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
	}
	  /**
	   * Splits n into four bytes, least significant first, e.g. 0x12345678 gives {0x78, 0x56,
	   * 0x34, 0x12}.
	   */
	  private byte[] toLH(int n) {  
	        byte[] b = new byte[4];  
	        b[0] = (byte) (n & 0xff);  
	        b[1] = (byte) (n >> 8 & 0xff);  
	        b[2] = (byte) (n >> 16 & 0xff);  
	        b[3] = (byte) (n >> 24 & 0xff);  
	        return b;  
	    }
	  int iMessage;
	      /**
	       * Reads b[0] to b[3] as a little-endian int: {0x78, 0x56, 0x34, 0x12} gives 0x12345678.
	       * b must hold at least four bytes.
	       */
	      public int bytes2int(byte[] b) {  
	           int mask=0xff;  
	           int temp=0;  
	           int res=0;  
	           for(int i=0;i<4;i++){  
	                res<<=8;  
	                temp=b[3-i]&mask;  
	                res|=temp;  
	           }       
	           return res;  
	      }  
	      /**
	       * Reads two little-endian bytes, e.g. {0x90, 0x1F} gives 0x1F90 = 8080; since the result
	       * is a short, values from 0x8000 up come out negative.
	       */
	      public short bytes2short(byte[] b) {  
	           short mask=0xff;  
	           short temp=0;  
	           short res=0;  
	           for(int i=0;i<2;i++){  
	                res<<=8;  
	                temp=(short) (b[1-i]&mask);  
	                res|=temp;  
	           }       
	           return res;  
	      }  
	 int getport;   
	 long getIp;
	 BigInteger getIpp;
	 /**
	  * With asc true the last byte is most significant (little-endian), otherwise the first:
	  * {0x01, 0x02} gives 0x0201 = 513 or 0x0102 = 258. An empty array gives 0; null or more than
	  * 8 bytes throws.
	  */
	 public static final long getLong(byte[] buf, boolean asc) {   
		  
		    if (buf == null) {   
		  
		        throw new IllegalArgumentException("byte array is null!");   
		  
		    }   
		  
		    if (buf.length > 8) {   
		  
		        throw new IllegalArgumentException("byte array size > 8 !");   
		  
		    }   
		  
		    long r = 0;   
		  
		    if (asc) {   
		  
		        for (int i = buf.length - 1; i >= 0; i--) {   
		  
		            r <<= 8;   
		  
		            r |= (buf[i] & 0x00000000000000ff);   
		  
		        }   
		  
		    } else {   
		  
		        for (int i = 0; i < buf.length; i++) {   
		  
		            r <<= 8;   
		  
		            r |= (buf[i] & 0x00000000000000ff);   
		  
		        }   
		  
		    }   
		  
		  
		  
		    return r;   
		  
		} 
	 public boolean change(){
		
		 
		 long i0 = (getIp >> 24);
		 long i1 = (byte)((getIp >> 16) & 255);    
		 
		 long i2 = (byte) ((getIp >> 8) & 255);  
		
		 long i3 = (byte) ((getIp) & 255);
		 
	 	    autoIp = String.format("%d.%d.%d.%d", i3,i2,i1,i0);
	 		return true;
	 }
	 /**
	  * Byte sizes onReceive uses for the packet header and for each TLV header.
	  */
	 int OWSPACKETSIZE = 8 ;  
	 int TVLHEADERSIZE = 4 ;
	 
	 /**
	  * Takes a little-endian message id from bytes 0 to 3 of recv; only id 36 in a 56-byte buffer
	  * yields an address from bytes 44 to 47 and a port from bytes 48 to 49.
	  */
	 private boolean getauto(){
		 byte[] abyte = new byte[4];
		 boolean success = false;
		 abyte = new byte[4];   
		 System.arraycopy(recv, 0, abyte, 0, 4);  
		 iMessage = bytes2int(abyte);
		 
		 if(iMessage == 36 && recv.length == 56){
			 abyte = new byte[4]; 
			 
			 System.arraycopy(recv, 44, abyte, 0, 4);  
			 ip = abyte;
			 getIp = getLong(abyte,true);
			 abyte = new byte[2]; 
			 
			 System.arraycopy(recv, 48, abyte, 0, 2);    
			 getport = bytes2short(abyte);
			 success = change();
		 }else{
			 success = false;
		 } 
		 
		 return success;
	 }
	 /**
	  * Blocking lookup: posts an empty form to the lookup service with the id in the query. On
	  * status 200, a body containing the error phrase gives false; otherwise the text before the
	  * first blank line is split at its first ':', e.g. "host:9000\r\n\r\n" sets autoIp "host" and
	  * getport 9000. Any other status or an I/O error gives false.
	  */
	 public boolean autoSocket(String userid){
		
		 DefaultHttpClient mHttpClient = new DefaultHttpClient();  
		  HttpPost mPost; 
		  	
		  	String url;
		    url = "http://login.service.example/phonelogin.aspx?name="+userid;
	        // HttpPost throws IllegalArgumentException for an unparseable URI, e.g. an id
	        // containing a space, and that returns false.
	        try {  
	            mPost = new HttpPost(url);  
	        } catch (IllegalArgumentException e1) {   
	        	
	            return false;  
	        } 
	        
	       
	        List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
	        try {    
	            mPost.setEntity(new UrlEncodedFormEntity(pairs, HTTP.UTF_8));  
	        } catch (UnsupportedEncodingException e) {  
	            e.printStackTrace();  
	        } 
	        
	        int res = 0;
	        try {  
	        	
	            HttpResponse response = mHttpClient.execute(mPost);
	            res = response.getStatusLine()  
	                    .getStatusCode();  
	            
	           System.out.println("res-----resCode:" + res);  
	            if (res == HttpStatus.SC_OK) {  
	                HttpEntity entity = response.getEntity();  
	                if (entity != null) {  
	                    String info = EntityUtils.toString(entity);  
	                 
	                    System.out.println("info-----------" + info);  
	                    String ttt = new String(info.getBytes());
	                    int pos = ttt.indexOf("输入有误");
	                    if(pos != -1){
	                    	return false;
	                    }
	                    // reply is "ip:port" followed by a blank line
	                    pos = ttt.indexOf("\r\n\r\n");
	                    if (pos == -1) return false;
	                    String info2 = ttt.substring(0,pos);
	                    pos = info2.indexOf(":");
	                    if (pos == -1) return false;
	                    autoIp = info2.substring(0,pos);
	                     getport = Integer.valueOf(info2.substring(pos+1));
	                    
	                    return true;
	                }  
	            }  
	        } catch (ClientProtocolException e) {  
	            e.printStackTrace();  
	        } catch (IOException e) {  
	            e.printStackTrace();  
	        }  
	       
			
			
			return false;
		 
	 }
	 /**
	  * Set by the probe thread before SendUserPass; isSocket is checked by its read loop and by
	  * OnReceiveDataPackage between packets.
	  */
	 InputStream m_Input = null;
		OutputStream m_Output = null;
	byte[] recv = new byte[56];
	boolean isSocket = true;
	/**
	 * Builds one packet: the header with the next sequence number, a version TLV (type 40, 3.7), a
	 * phone-info TLV (type 72) and a login TLV (type 41). It then sends the packet in one write
	 * and flush. Strings are copied as NUL-terminated bytes into the fixed fields.
	 */
	private void SendUserPass() throws IOException {
		
		OwspPacketHeader owsheader = new OwspPacketHeader();
		owsheader.packet_seq = m_sequence++;
		
		int total = 0;
			int i;
			TLV_HEADER header = new TLV_HEADER(); 
			// version info request
			header.tlv_type = 40;
			
			TLV_V_VersionInfoRequest ver_request  = new TLV_V_VersionInfoRequest();
			ver_request.versionMajor = 3;
			ver_request.versionMinor = 7;
			
			header.tlv_len = TLV_V_VersionInfoRequest.GetStructSize();
			total += TLV_HEADER.GetStructSize()
					+ TLV_V_VersionInfoRequest.GetStructSize();
		
			TLV_HEADER phoneheader = new TLV_HEADER();
			// phone info request
			phoneheader.tlv_type = 72;
			phoneheader.tlv_len = TLV_V_PhoneInfoRequest.GetStructSize();
			
			TLV_V_PhoneInfoRequest phonerequest = new TLV_V_PhoneInfoRequest();
			
			String strBlackBerry = "MOBILE";
			byte[] m_temp = strBlackBerry.getBytes();
			for(i = 0; i < strBlackBerry.length(); i++)
				phonerequest.equipmentOS[i] = m_temp[i];
			phonerequest.equipmentOS[strBlackBerry.length()] = 0;

			
			String strMAc = "0001000";
			m_temp = strMAc.getBytes();
			for(i = 0; i < strMAc.length(); i++)
				phonerequest.equipmentIdentity[i] = m_temp[i];
			phonerequest.equipmentIdentity[strMAc.length()] = 0;
			
			total += TLV_HEADER.GetStructSize()
					+ TLV_V_PhoneInfoRequest.GetStructSize();
  
			
			TLV_HEADER loginheader = new TLV_HEADER();
			// login request
			loginheader.tlv_type = 41;
			
			TLV_V_LoginRequest login_request = new TLV_V_LoginRequest();
			
			m_temp = username.getText().toString().getBytes();
			// Copies at most one byte less than the field holds, so the closing 0 always fits;
			// e.g. with a 32-byte field a 40-byte name keeps 31 bytes.
			int length = Math.min(m_temp.length, login_request.userName.length - 1);
			for(i = 0; i < length ; i++)
				login_request.userName[i] = m_temp[i];
			login_request.userName[length] = 0;

			
			m_temp = passworld.getText().toString().getBytes();
			length = Math.min(m_temp.length, login_request.password.length - 1);
			for(i = 0; i < length; i++)
				login_request.password[i] = m_temp[i];
			login_request.password[length] = 0;
			
			login_request.channel = (byte)GlobalUtil.m_iCurChannelIndex;
			
			Log.e("","m_iCurChannelIndex:"+GlobalUtil.m_iCurChannelIndex);
			login_request.deviceId = 1;
			login_request.flag = 0;

			loginheader.tlv_len = TLV_V_LoginRequest.GetStructSize();	 
			
			// The length counts all three TLVs plus 4; onReceive subtracts the same 4 to find the
			// body, so the two must stay in step.
			owsheader.packet_length  = total 
					+ (TLV_HEADER.GetStructSize() + TLV_V_LoginRequest.GetStructSize())
					+ 4;
		
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bas);
			dos.write(owsheader.serialize());
			dos.write(header.serialize());
			dos.write(ver_request.serialize());
			dos.write(phoneheader.serialize());
			dos.write(phonerequest.serialize());
			dos.write(loginheader.serialize());
			dos.write(login_request.serialize());
			dos.close();
			bas.close();
			
			byte [] data = bas.toByteArray();
			
			m_Output.write(data, 0, data.length);
			m_Output.flush();
	}
	
	private final int MAXSIZE = 10240;
	byte[] ip = new byte[4];
	byte[] mobilePort = new byte[2];
	byte[] Reserve = new byte[6];
	int DVRSVRPORT = 8888;
	String DVRSVRURL1 = "www.remote-one.example";
	String DVRSVRURL2 = "www.remote-two.example";
	String DVRSVRURL3 = "203.0.113.10";
	private int m_sequence = 1;
	/**
	 * Reassembly buffer of 307200 bytes; unread bytes lie between m_DataBufReadIndex and
	 * m_DataBufWriteIndex.
	 */
	private byte[] data_Buf = new byte[300*1024];
	private int m_DataBufReadIndex = 0 ;
	private int m_DataBufWriteIndex = 0;
	/**
	 * If a chunk would pass the end, the unread bytes are moved to the start first, e.g. read
	 * 306990, write 307000 and 2048 new bytes leave 10 bytes at offset 0. If the chunk still
	 * doesn't fit, both indexes reset and buffered data is dropped. Whole packets are then parsed
	 * until onReceive returns false or isSocket is cleared.
	 */
	private void OnReceiveDataPackage(byte[] data, int iLength) {
		// compact unread data to the start of the buffer when it would overflow
		if(m_DataBufWriteIndex + iLength > 300*1024) {
			int iTan = m_DataBufWriteIndex - m_DataBufReadIndex;
			System.arraycopy(data_Buf, m_DataBufReadIndex, data_Buf, 0, iTan);
			m_DataBufWriteIndex = 0;
			m_DataBufReadIndex = 0;
			m_DataBufWriteIndex += iTan;
		}
		if(iLength < 0 || iLength > data_Buf.length - m_DataBufWriteIndex) {
			m_DataBufReadIndex = 0;
			m_DataBufWriteIndex = 0;
			if(iLength < 0 || iLength > data_Buf.length)
				return;
		}
		
		System.arraycopy(data, 0, data_Buf, m_DataBufWriteIndex, iLength);
		m_DataBufWriteIndex += iLength;
		while(onReceive()){
			if(isSocket){
				
			}else{
				break;
			}
			
		}
	}
	
	/**
	 * A failed parse returns quietly; result 1 only logs, and any other result posts message 4.
	 */
	private void OnLoginResponse(int iReadBeforeIndex)
	{
		TLV_V_LoginResponse loginRespond = null;
		try {
			loginRespond = TLV_V_LoginResponse.deserialize(data_Buf, iReadBeforeIndex);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(loginRespond == null){
			return;
		}
		
		if(loginRespond.result == 1){
			Log.e("","Login success");
		}else{
			Log.e("", "Login Fail");
			handler.sendEmptyMessage(4);
		}
	}
	/**
	 * Stores the device's channel count in totle from the socket thread; a positive count posts
	 * message 3 to select it on the spinner, zero or less posts message 4.
	 */
	public void OnDVSInforRequest(int iReadBeforeIndex){
			
		TLV_V_DVSInfoRequest dvsinfo = null;
		try {
			dvsinfo = TLV_V_DVSInfoRequest.deserialize(data_Buf, iReadBeforeIndex);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(dvsinfo == null){
			return;
		}
		
		totle = dvsinfo.channleNumber;
		if(totle > 0){
			handler.sendEmptyMessage(3);
		}else{
			handler.sendEmptyMessage(4);
		}
		Log.e("", "m_iTotalCount:"+totle);
				
	}
	
	/**
	 * Returns true after consuming one complete packet. It needs 8 header bytes, then 8 +
	 * packet_length - 4 bytes in all. Example: packet_length 28 means a 24-byte body holding one
	 * TLV with a 20-byte value, so 32 bytes are needed and the read index moves 24 then 8.
	 */
	private boolean onReceive(){
		if(m_DataBufReadIndex == m_DataBufWriteIndex)
			return false;
		if(m_DataBufWriteIndex - m_DataBufReadIndex >= OWSPACKETSIZE) {
			try {
			OwspPacketHeader m_head = OwspPacketHeader.deserialize(data_Buf, m_DataBufReadIndex);
			long packetBody = (long)m_head.packet_length - 4;
			if(packetBody < 0 || OWSPACKETSIZE + packetBody > data_Buf.length) {
				m_DataBufReadIndex = 0;
				m_DataBufWriteIndex = 0;
				return false;
			}
			// wait until the whole packet has arrived
			if(m_DataBufWriteIndex - m_DataBufReadIndex >= OWSPACKETSIZE + m_head.packet_length - 4) {
				int iLeft = m_head.packet_length - 4;
				while(iLeft >= TVLHEADERSIZE){
					TLV_HEADER header = null;
					try {
						// The next TLV header is always read at read index + 8 because the read
						// index has already been moved past earlier TLVs; the 8 header bytes are
						// skipped only after the loop.
						header = TLV_HEADER.deserialize(data_Buf, m_DataBufReadIndex + OWSPACKETSIZE);
					} catch (IOException e) {
						return false;
					}
					// A negative or oversized TLV length resets both indexes, dropping all
					// buffered data.
					if(header.tlv_len < 0 || TVLHEADERSIZE + header.tlv_len > iLeft) {
						m_DataBufReadIndex = 0;
						m_DataBufWriteIndex = 0;
						return false;
					}
					
					
					// Types other than 42 and 70 are skipped by their length.
					switch(header.tlv_type){
						
					// login response
					case 42:
						OnLoginResponse(m_DataBufReadIndex + OWSPACKETSIZE + TVLHEADERSIZE);
						break;
					// device info with channel count
					case 70:
						OnDVSInforRequest(m_DataBufReadIndex + OWSPACKETSIZE + TVLHEADERSIZE);
						System.out.println("返回通道");
						break;
					
					}
					iLeft -= TVLHEADERSIZE + header.tlv_len;
					m_DataBufReadIndex += TVLHEADERSIZE + header.tlv_len;
				}
				
				m_DataBufReadIndex += OWSPACKETSIZE;
				
				return true;
			}else 
				return false;
			} catch (IOException e) {
				return false;
			}
		}else{
			return false;
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}
}
