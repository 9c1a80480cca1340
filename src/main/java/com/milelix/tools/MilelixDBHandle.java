/*
 * SQLite helper for a record database with two tables, api and iap. Each table has an
 * autoincrement id_, text columns and an integer status. init names the file after the logged-in
 * user id, so each user id gets its own database, and passes the helper to DatabaseManager.
 * Raising VERSION makes existing files go through onUpgrade, which drops both tables and creates
 * them again, so every stored row is lost.
 */
package com.milelix.tools;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class MilelixDBHandle extends SQLiteOpenHelper
{
  public static final int VERSION = 3;
  /**
   * The CREATE strings below concatenate these names once, when the class loads.
   */
  public static  String API_TABLE_NAME = "api";
  public static  String IAP_TABLE_NAME = "iap";
  public static  String DATABASE_NAME = "funmilyrecord.db";
  

  /**
   * IF NOT EXISTS lets this statement run against a database that already has the table without
   * failing.
   */
  private static String CREATE_TABLE_API ="CREATE TABLE IF NOT EXISTS "+API_TABLE_NAME+" ( id_  INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT"
                                                                                                                                 +" , sid TEXT"
                                                                                                                                 +" , gameaccount TEXT"
                                                                                                                                 +" ,mode TEXT"
                                                                                                                                 +" ,api TEXT"
                                                                                                                                 +" ,tmpid TEXT"
                                                                                                                                 +" ,status INTEGER"
                                                                                                                                 +" ,gamename TEXT"
                                                                                                                                 +" ,gameuid TEXT"
                                                                                                                                 +",event_type TEXT"
                                                                                                                                 +",request_id TEXT"
                                                                                                                                 +",frends_num TEXT"
                                                                                                                                 +",frends_fbid TEXT)";
  
  private static String CREATE_TABLE_IAP="CREATE TABLE IF NOT EXISTS "+IAP_TABLE_NAME+" ( id_  INTEGER PRIMARY KEY AUTOINCREMENT, orderno TEXT"
                                                                                                                             +" , uid TEXT"
                                                                                                                             +" , sid TEXT"
                                                                                                                             +" , sign TEXT"
                                                                                                                             +" , productmark TEXT"
                                                                                                                             +" , status INTEGER"
                                                                                                                             +" ,gameaccount TEXT"
                                                                                                                             +" ,mode TEXT"
                                                                                                                             +" ,tmpid TEXT"
                                                                                                                             +" ,receipt TEXT)";
  
  public static void init(Context context)
  {
    FParame.GetDir(context);
   
    String filename = null;
    // With user_id "1234" the file is "1234_funmilyrecord.db". Without a user id the name stays
    // null, and SQLiteOpenHelper then uses an in-memory database that is not kept on disk.
    if(FParame._LoginData.get("user_id")!=null)
    {
      filename = FParame._LoginData.get("user_id") + "_" +DATABASE_NAME ;
    }
    
    // Each call builds a new helper and hands it to DatabaseManager.
    DatabaseManager.initializeInstance(new MilelixDBHandle(context,filename,null,VERSION));
  }
  
  public MilelixDBHandle(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
  {
    super(context, name, factory, version);
  }
  
  @Override
  public void onCreate(SQLiteDatabase db)
  {
    db.execSQL(CREATE_TABLE_IAP);
    db.execSQL(CREATE_TABLE_API);
  }
  
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    System.out.println(" onCreate ");
    // Both tables are dropped whatever the old and new versions are, and onCreate then rebuilds
    // them empty.
    db.execSQL("DROP TABLE IF EXISTS "+ API_TABLE_NAME);
    db.execSQL("DROP TABLE IF EXISTS "+ IAP_TABLE_NAME);
    onCreate(db);
  }
}
