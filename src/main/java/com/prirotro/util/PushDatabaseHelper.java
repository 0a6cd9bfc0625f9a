/*
 * Logs push messages, each a did, a param and an integer time, in a separate SQLite database. One
 * writable connection is opened by the constructor and held until close(). insert adds a row, then
 * trims the table to the newest thousand times once the row count reaches MAX_MSG_COUNT. query
 * reports whether a given did and time pair is already stored.
 */
package com.prirotro.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class PushDatabaseHelper
{
    //数据库字段定义
	public static String sql_table="TablePushMsg";
    public static String sql_create = 
    "CREATE TABLE "+sql_table+"("+
        "_id INTEGER NOT NULL " +
        "PRIMARY KEY AUTOINCREMENT," +
        "msg_did\tVARCHAR(32) NULL," +
        " msg_param  VARCHAR(32) NULL," +
        " msg_time INTEGER NOT NULL" +
        ");";
    public static String sql_drop = "drop table if EXISTS "+sql_table+";";
    
    /**
     * Keeps rows whose msg_time is among the 1000 largest values. Rows that share a kept time all
     * survive, so more than 1000 rows can remain. The 1000 is written into the SQL and must be
     * kept equal to MAX_MSG_COUNT by hand.
     */
    public static String sql_delete="DELETE FROM "+sql_table+" WHERE msg_time " +
    		"NOT IN (SELECT msg_time FROM "+sql_table+" ORDER BY msg_time DESC LIMIT 1000);";//删除老于1000个的记录

    public static int MAX_MSG_COUNT=1000;
    
    //用户可操作对象
    protected SQLiteDatabase mSqlitedb=null;
    public PushDatabaseHelper(Context context) {
		mSqlitedb=new Helper(context).getWritableDatabase();
    }
    
	/* ------------------------------------------------------------------------
	/* 插入新数据
	/* ------------------------------------------------------------------------*/
	public long insert(Context context,String did,String param,long timedate) throws Exception
	{
		long num=0;
		Cursor cur=null;
		try{
			ContentValues values=new ContentValues();
			values.put("msg_did", did);
			values.put("msg_param", param);
			values.put("msg_time", timedate);

			// Returns the new row id, or -1 if SQLite rejects the row; the trim below still runs
			// either way.
			num = mSqlitedb.insert(sql_table, null, values);
			//删除老于1000个的记录
			cur=mSqlitedb.query(sql_table,
						new String[] { "msg_time"},
		        	    null, null, null, null, null);
			// Example: with distinct times, the delete runs after the 1000th row is inserted but
			// removes nothing. At 1001 rows it drops the single oldest row.
			if ((cur!=null) && (cur.getCount()>=MAX_MSG_COUNT))
			{
				// getCount opens and closes its own cursor on the same connection, so these log
				// lines do not disturb cur.
				Log.d("PushDB", "Before Delete "+this.getCount(context));
				mSqlitedb.execSQL(sql_delete);
				Log.d("PushDB", "After Delete "+this.getCount(context));
			}
		}catch(Exception e){
			throw e;
		}finally{
			if (cur!=null) cur.close();
		}
		return num;
	}


	/* ------------------------------------------------------------------------
	/* 获取表总记录数
	/* ------------------------------------------------------------------------*/
	public int getCount(Context context) throws Exception{
		Cursor cur =null;
		try{
			cur = mSqlitedb.query(sql_table,
					new String[] { "msg_time"},
	        	    null, null, null, null, null);
			int count=0;
			if (cur!=null)
				count = cur.getCount();
			return count;
		}catch(Exception e){
			throw e;
		}finally{
			if (cur!=null) cur.close();
		}
	}

    /* ------------------------------------------------------------------------
    /* 关闭数据库
    /* ------------------------------------------------------------------------*/
    public void close()
    {
        if (mSqlitedb!=null) {
            mSqlitedb.close();
        } 
    }

    /**
     * Any exception, including one from a closed connection, is swallowed and reported as false.
     */
    public boolean query(String did,long time) {
        Cursor cur;
        boolean exist=false;
        try{
        	// Both values are bound as arguments, and a match needs both the exact did and the
        	// exact time.
        	String WHERE_CONDITION=" msg_did = ? and msg_time = ?";
        	String[] whereArgs = {did,String.valueOf(time)};
            
            cur = mSqlitedb.query(sql_table, 
                new String[] {"msg_time"},
        	    WHERE_CONDITION, whereArgs, null, null, "msg_time DESC");
            
            //能查询到匹配包，则返回true
            if (cur!=null)
            {
                if (cur.getCount()>0)
                	exist=true;
                else
                	exist=false;
                cur.close();
            }
        }catch(Exception e){
        }
        
        return exist;
    }
    
    
    /* ------------------------------------------------------------------------
    /* 数据库助手类
    /* ------------------------------------------------------------------------*/
    static class Helper extends SQLiteOpenHelper {
		private static final String DATABASE_NAME="PushDB";
		private static final int DATABASE_VERSION=1;

    		  public Helper(Context context) {
    		    super(context, DATABASE_NAME, null, DATABASE_VERSION);
    		  }

    		  @Override
    		  public void onCreate(SQLiteDatabase db) {
    		    try {
    		      db.execSQL(sql_create);
    		    } catch (Exception e) {
    		      // ignore
    		    }
    		  }

    		  @Override
    		  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    		    // Drops every stored message when DATABASE_VERSION rises, then recreates an empty
    		    // table.
    		    db.execSQL(sql_drop);
    		    onCreate(db);
    		  }
    }
}
