/*
 * Keeps camera rows with cam_name, cam_did and cam_pwd text columns in one SQLite table, created
 * through the nested SQLiteOpenHelper. The static insert, update, delete and getCount methods each
 * open their own connection and close it before returning. An instance instead holds one writable
 * connection, opened by its constructor, for loadAll and both query overloads until close() is
 * called. Cursors from those instance methods read through that connection, so callers must finish
 * with them before close().
 */
package com.prirotro.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper {
	//数据库字段定义
    public static String sql_create = 
    "CREATE TABLE TabCameras("+
    "_id INTEGER NOT NULL " +
    "PRIMARY KEY AUTOINCREMENT," +
    "cam_name\tVARCHAR(32) NULL," +
    " cam_did\tVARCHAR(32) NULL," +
    " cam_pwd \tVARCHAR(32) NULL" +
    ");";
    public static String sql_insert_emptyrec = 
        "insert into " +
            "TabCameras(cam_name) values('');";
    /**
     * Run only by onUpgrade, which then recreates the table, so every stored row is lost when
     * DATABASE_VERSION rises.
     */
    public static String sql_drop = "drop table if EXISTS TabCameras;";
    
    //用户可操作对象
    protected SQLiteDatabase mSqlitedb;
    public DatabaseHelper(Context context) {
		// Opening here creates the table on first use through Helper.onCreate. The connection
		// stays open until close().
		mSqlitedb=new Helper(context).getWritableDatabase();
    }
    
	/* ------------------------------------------------------------------------
	/* 插入新数据
	/* ------------------------------------------------------------------------*/
	public static long insert(Context context,String table,ContentValues values) throws Exception{
		// SQLiteDatabase.insert returns the new row id, or -1 if the insert fails. Exceptions
		// propagate after finally closes the connection.
		long num=-1;
		SQLiteDatabase db=null;
		try{
			db=new Helper(context).getWritableDatabase();
			num = db.insert(table, null, values);
		}catch(Exception e){
			throw e;
		}finally{
			if (db!=null) db.close();
		}
		return num;
	}

	/* ------------------------------------------------------------------------
	/* 更新数据
	/* ------------------------------------------------------------------------*/
	public static long update(Context context,String table,ContentValues values,int id) throws Exception{
		int num=-1;
		SQLiteDatabase db=null;
		try{
			db=new Helper(context).getWritableDatabase();
			// Matches by primary key. The int id is bound as an argument rather than spliced into
			// the SQL text.
			String WHERE_CONDITION=" _id = ?";
			String[] whereArgs = {String.valueOf(id)};

			// Returns the number of rows changed, which is 0 when no row has this id; the int is
			// widened to the long return type.
			num=db.update(table, values, WHERE_CONDITION , whereArgs);
		}catch(Exception e){
			throw e;
		}finally{
			if (db!=null) db.close();
		}
		return num;
	}

	/* ------------------------------------------------------------------------
	/* 删除数据
	/* ------------------------------------------------------------------------*/
	public static void delete(Context context,int id) throws Exception{
		SQLiteDatabase db=null;
		try{
			Helper h=new Helper(context);
			db=h.getWritableDatabase();
			// Unlike insert and update, the table name is fixed here rather than passed in.
			String table="TabCameras";
			String WHERE_CONDITION=" _id = ?";
			String[] whereArgs = {String.valueOf(id)};

			db.delete(table, WHERE_CONDITION , whereArgs);
		}catch(Exception e){
			throw e;
		}finally{
			if (db!=null) db.close();
		}
	}
	/* ------------------------------------------------------------------------
	/* 获取表总记录数
	/* ------------------------------------------------------------------------*/
	public static int getCount(Context context,String TableName) throws Exception{
		SQLiteDatabase db=null;
		Cursor cur=null;
		try{
			db=new Helper(context).getReadableDatabase();
			// Counts rows by opening a cursor over the whole table. The named table must have _id
			// and cam_name columns, or the query throws.
			cur = db.query(TableName, 
				new String[] { "_id", "cam_name" },
				null, null, null, null, null);
			// The count is read before finally runs, so the cursor is still open at that point.
			return cur.getCount();
		}catch(Exception e){
			throw e;
		}finally{
			if (cur!=null) cur.close();
			if (db!=null) db.close();
		}
	}

    /* ------------------------------------------------------------------------
    /* 加载全部数据
    /* ------------------------------------------------------------------------*/
    public Cursor loadAll() throws Exception{
        Cursor cur;
        try{
            // Rows come back ordered by _id. The caller owns the cursor and must close it.
            cur = mSqlitedb.query("TabCameras", 
                    new String[] { "_id", "cam_name", "cam_did" , "cam_pwd"},
                    null, null, null, null, "_id ASC");
            return cur;
        }catch(Exception e){
            throw e;
        }
    }

    /* ------------------------------------------------------------------------
    /* 关闭数据库
    /* ------------------------------------------------------------------------*/
    public void close()
    {
        // Closing invalidates cursors from loadAll and query. The field is not reopened, so this
        // instance cannot query again.
        if (mSqlitedb!=null) {
            mSqlitedb.close();
        } 
    }

    /* ------------------------------------------------------------------------
    /* 查询数据
    /* ------------------------------------------------------------------------*/
    public Cursor query(int id) throws Exception{
        Cursor cur;
        try{
            
            String WHERE_CONDITION=" _id = ?";
            String[] whereArgs = {String.valueOf(id)};
            
            cur = mSqlitedb.query("TabCameras", 
                    new String[] { "_id", "cam_name", "cam_did" , "cam_pwd"},
                    WHERE_CONDITION, whereArgs, null, null, "_id ASC");
            return cur;
        }catch(Exception e){
            throw e;
        }
    }
    
    /* ------------------------------------------------------------------------
    /* 查询记录
    /* ------------------------------------------------------------------------*/
    public Cursor query(String cameraName) throws Exception{
        Cursor cur;
        try{
            
            String WHERE_CONDITION=" cam_name = ?";
            String[] whereArgs = {cameraName};
            
            // Only _id and cam_name are returned. cam_name has no unique constraint, so the cursor
            // may hold several rows.
            cur = mSqlitedb.query("TabCameras", 
                    new String[] { "_id", "cam_name"},
                    WHERE_CONDITION, whereArgs, null, null, "_id ASC");
            return cur;
        }catch(Exception e){
            throw e;
        }
    }
    
    /* ------------------------------------------------------------------------
    /* 数据库助手类
    /* ------------------------------------------------------------------------*/
    static class Helper extends SQLiteOpenHelper {
		/**
		 * Static and instance access both open this database name, so they see the same table.
		 */
		private static final String DATABASE_NAME="CameraDataBase";
		private static final int DATABASE_VERSION=1;

    		  public Helper(Context context) {
    		    super(context, DATABASE_NAME, null, DATABASE_VERSION);
    		  }

    		  @Override
    		  public void onCreate(SQLiteDatabase db) {
    		    try {
    		      // Errors are swallowed, so a failed create leaves no table and later queries on
    		      // it throw instead.
    		      db.execSQL(sql_create);
    		    } catch (Exception e) {
    		      // ignore
    		    }
    		  }

    		  @Override
    		  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    		    db.execSQL(sql_drop);
    		    onCreate(db);
    		  }
    }

}
