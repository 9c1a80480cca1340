package com.milelix.tools;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the one open helper of the api and iap record tables, so the UI thread and the
 * MilelixService worker threads share a single connection. MilelixDBHandle.init hands it the
 * helper of the logged-in user's file.
 */
public class DatabaseManager
{
  private static DatabaseManager instance;
  private SQLiteOpenHelper mDatabaseHelper;

  private DatabaseManager(SQLiteOpenHelper helper)
  {
    this.mDatabaseHelper = helper;
  }

  /**
   * A helper for the same file as the current one is ignored, so the open connection (and an
   * in-memory database's rows) survive a repeated init. A helper for another file, after a switch
   * of account, replaces the current one and closes it.
   */
  public static synchronized void initializeInstance(SQLiteOpenHelper helper)
  {
    if (instance == null)
    {
      instance = new DatabaseManager(helper);
      return;
    }

    String current = instance.mDatabaseHelper.getDatabaseName();
    String next = helper.getDatabaseName();
    if (current == null ? next == null : current.equals(next)) {
      return;
    }

    instance.mDatabaseHelper.close();
    instance.mDatabaseHelper = helper;
  }

  /**
   * Throws IllegalStateException before the first initializeInstance.
   */
  public static synchronized DatabaseManager getInstance()
  {
    if (instance == null) {
      throw new IllegalStateException(DatabaseManager.class.getSimpleName() + " is not initialized, call SqlLiteComm.init first.");
    }
    return instance;
  }

  /**
   * The helper keeps the writable database open and hands the same one back on every call.
   */
  public synchronized SQLiteDatabase openDatabase()
  {
    return mDatabaseHelper.getWritableDatabase();
  }
}
