/*
 * Stores saved connection records in one SQLite table and looks them up by record name. A record
 * holds a name, user, password, address, port and two integers. Each instance opens the database
 * and creates the table if it is missing, and every other method relies on that handle until close
 * is called. Lookups by name scan every row and compare the first column in Java rather than
 * through a WHERE clause, so the order the query returns rows decides indices and list order.
 */
package com.video.h264;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

public class SqlHelper {
	public static final String CURRENT_RECORD = "current_record";
	public static final String LISTRECORD = "slect_record";
	public static final String RECORD_NAME = "recordname";
	public static final String USERNAME = "username";
	public static final String PASSWORD = "passwrold";
	public static final String IPADDRESS = "ipadress";
	public static final String PORT = "port";
	public static final String DEFAULT_CHANNEL = "default_channel";
	public static final String DEFAULT_RECORD = "default_record";
	public static final String TOTAL_COUNT = "total_count"; 
	private String table = "tablename";
	
	/**
	 * The database is opened during field initialisation, before the constructor body runs the
	 * create statement.
	 */
	private SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase("/data/data/org.alvanor.xinsjia/tooutp2pUp.db", null);
	public SqlHelper(){
		
		// RECORD_NAME is the first column here, which is why query, queryIndex and getList read
		// column 0.
		String sql = "create table if not exists " + table + "(" +
					RECORD_NAME + " text not null," +
					USERNAME + " text not null," + 
					PASSWORD + " text not null," +
					IPADDRESS+ " text not null," +
					PORT + " integer," +
					DEFAULT_RECORD+" integer,"+
					TOTAL_COUNT+" integer)";
		db.execSQL(sql);
	}
	private ContentValues MakeContentValues(String recordname,String username,String passwrold,String ipadress,int port,int default_record,int total_count){
		ContentValues values = new ContentValues();	
		values.put(RECORD_NAME, recordname);
		values.put(USERNAME, username);
		values.put(PASSWORD, passwrold);
		values.put(IPADDRESS, ipadress);
		values.put(PORT, port);
		values.put(DEFAULT_RECORD,default_record);
		values.put(TOTAL_COUNT,total_count);
		return values;
	}
	public void insert(String recordname,String username,String passwrold,String ipadress,int port,int default_record,int total_count){	
		ContentValues values = MakeContentValues(recordname,username,passwrold,ipadress,port,default_record,total_count);
		db.insert(table, null, values);
	}
		
	/**
	 * selection is passed as a raw WHERE clause with no bound arguments, and every column is
	 * overwritten in each row it matches.
	 */
	public void  update(String selection,String recordname,String username,String passwrold,String ipadress,int port,int default_record,int total_count) {	
		ContentValues values = MakeContentValues(recordname,username,passwrold,ipadress,port,default_record,total_count);	   
		   db.update(table, values, selection,null);
		    	   	
	}
	public void delete(String selection) {	
		db.delete(table, selection, null);
		 	   	
	}
	public void delete(String selection,String[] args) {	
		db.delete(table, selection, args);
	}
	/**
	 * Here selection is a record name, not a WHERE clause: the method returns true at the first
	 * row whose name equals it, and false for an empty table.
	 */
	public boolean query(String selection)
	{
		Log.e("", "selection:"+selection);
		Cursor cursor=db.query(table, null, null, null, null, null, null);
		boolean rtmp=false;
		if(cursor.moveToFirst())
		{
			String value;
			do
			{
				value=cursor.getString(0);
				Log.e("", "value:"+value);
				// value comes from a text not null column, so equals is called on a non-null
				// string.
				if(value.equals(selection))
				{
					rtmp=true;
					Log.e("", "find it");				
					break;
				}
			}while(cursor.moveToNext());
		}
		cursor.close();
		return rtmp;
	}
    /**
     * Returns the zero-based position of the first row with that record name; with rows A, B, C, a
     * lookup of C returns 2, and a miss returns the same 0 as a match on A.
     */
    public int queryIndex(String selection)
	{
		int i=0;
		Cursor cursor=db.query(table, null, null, null, null, null, null);
		if(cursor.moveToFirst())
		{
			String value;
			do
			{
				value=cursor.getString(0);
				if(value.equals(selection))
				{
					cursor.close();
					return i;
				}
				i++;
			}while(cursor.moveToNext());
		}
		cursor.close();
		// not found: index 0
		return 0;		
	}
	public Cursor getCursor(String selection){  
	    return db.query(table, null, selection, null, null, null, null);    
	}
	public Cursor getCursor(String selection,String[] args){  
	    return db.query(table, null, selection, args, null, null, null);    
	}
	/**
	 * Returns the record names in query order, or null rather than an empty array when the table
	 * has no rows.
	 */
	public String[] getList()
	{
		Cursor cursor=db.query(table, null, null, null, null, null, null);
		int i=0;
		String[] str=null;
		if(cursor.moveToFirst())
		{
			ArrayList<String> mList=new ArrayList<String>();
			String value;
			do
			{
				value=cursor.getString(0);
				mList.add(value);
				i++;
			}while(cursor.moveToNext());
			if(i!=0)
			{
				str=new String[i];
				for(int j=0;j<i;j++)
				{
					str[j]=mList.get(j);
				}
			}
		}
		cursor.close();
		return str;
		
	}
	/**
	 * db is never reopened, so this instance cannot be used after close.
	 */
	public void close()
	{
		if(db.isOpen())
			db.close();
	}
	


}
