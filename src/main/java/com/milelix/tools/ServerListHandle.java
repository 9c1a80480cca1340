/*
 * Rebuilds the local server table from a JSON server list and reads it back in display order. The
 * constructor empties the table and resets its id counter. makeServerList parses the nested JSON
 * and inserts one row per server through SetValue. GetServerList returns the rows keyed 0..n-1 as
 * text entries. A server whose sid appears in FParame.Lastlogin gets its position there stored in
 * the last_login column, which drives the sort order.
 */
package com.milelix.tools;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.milelix.main.Funmilyframework;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

@SuppressLint("UseValueOf")
public class ServerListHandle
{
  int lastRank;
  /**
   * Static, so all instances share it. makeServerList resets it, and SetValue sets it to 1 on a
   * sid of "null".
   */
  private static int errorcode = 0;
  private SQLiteDatabase db;
  private ContentValues values;
  
  public ServerListHandle(Context context)
  {
    this.db = DBHandle.getDatabase(context);
    
    clearFeedTable();
  }
  
  public void close()
  {
    this.db.close();
  }
  
  public TreeMap<Integer, String> GetServerList()
  {
    // Sorted by last_login ascending, then by rank descending.
    String sqlstr = "select sid,ser_name,server_index,protect,first_login from " + DBHandle.S_TABLE_NAME + " ORDER BY " + DBHandle.last_login + "," + DBHandle.rank + " DESC";
    
    Cursor cursor = this.db.rawQuery(sqlstr, null);
    
    TreeMap<Integer, String> maplist = new TreeMap();
    
    int rowCount = cursor.getCount();
    if (rowCount != 0)
    {
      cursor.moveToFirst();
      for (int i = 0; i < rowCount; i++)
      {
        // Entries look like {sid:12,ser_name:...,server_index:3,protect:0}. The values are not
        // quoted, and first_login is selected but left out.
        String serverEntry = "{sid:" + cursor.getString(0) + ",ser_name:" + cursor.getString(1) + ",server_index:" + cursor.getString(2) + ",protect:" + cursor.getString(3) + "}";
        
        // Integer keys in a TreeMap keep the cursor order when the map is iterated.
        maplist.put(new Integer(i), serverEntry);
        if (Funmilyframework.Runup_Debug) {
          System.out.println(maplist.get(Integer.valueOf(i)).toString());
        }
        cursor.moveToNext();
      }
    }
    cursor.close();
    return maplist;
  }
  
  /**
   * Stores one row per server. Only keys accepted by DBHandle.isTextColumn are kept, and values
   * are URL-decoded.
   */
  @SuppressWarnings({"rawtypes" })
  private void SetValue(HashMap<String, String> rowValue){
	    values = new ContentValues();
	    String decodedSid = null;
	    Iterator iterator = rowValue.entrySet().iterator();
	    while (iterator.hasNext()) {
	      Map.Entry entry = (Map.Entry)iterator.next();
	      if (DBHandle.isTextColumn(entry.getKey().toString()))
	      {
	        // Returning here skips the insert for this server only and sets errorcode, so
	        // makeServerList returns false. The other servers are still stored.
	        if ((entry.getKey().toString().equals("sid")) && String.valueOf(entry.getValue()).equals("null"))
	        {
	          FParame.ErrorString = "SID is Null";
	          errorcode = 1;
	          return;
	        }
	        // Each row that carries first_login overwrites FirstLoginServerId, so the row iterated
	        // last decides it.
	        if ((entry.getKey().toString().equals("first_login")) && (entry.getValue().toString() != null)) {
	          FParame.FirstLoginServerId = entry.getValue().toString();
	        }
	        if (entry.getKey().toString().equals("sid"))
	        {
	          decodedSid = URLDecoder.decode(entry.getValue().toString());
	          // findLastLoginRank sets lastRank as a side effect before it returns true.
	          if (findLastLoginRank(decodedSid)) {
	            values.put(DBHandle.last_login, Integer.toString(lastRank));
	          }
	        }
	        values.put(entry.getKey().toString(), URLDecoder.decode(entry.getValue().toString()));
	      }
	    }
	    // A row with no accepted keys is not inserted.
	    if (values.size() > 0) {
	      this.db.insert(DBHandle.S_TABLE_NAME, null, values);
	    }
	  }
  
  
  @SuppressWarnings({ "rawtypes" })
  public boolean makeServerList(String json)
  {
    errorcode = 0;
    // server_list is itself a JSON string and is parsed a second time. Each of its values is
    // parsed again into a row map.
    Object serverListJson = FParame.GetJSONObject(json).get("server_list");
    HashMap<Object, Object> serverlist = FParame.GetJSONObject((String)serverListJson);
    Iterator iterator = serverlist.entrySet().iterator();
    while (iterator.hasNext())
    {
      Map.Entry entry = (Map.Entry)iterator.next();
      SetValue(FParame.GetJSONObject(entry.getValue().toString()));
    }
    if (errorcode == 0) {
      return true;
    }
    return false;
  }
  
  public void clearFeedTable()
  {
    String sql = "DELETE FROM " + DBHandle.S_TABLE_NAME + ";";
    this.db.execSQL(sql);
    // DELETE does not reset AUTOINCREMENT, so the sqlite_sequence entry is zeroed and new ids
    // start again at 1.
    revertSeq();
  }
  
  private void revertSeq()
  {
    String sql = "update sqlite_sequence set seq=0 where name='" + DBHandle.S_TABLE_NAME + "'";
    this.db.execSQL(sql);
  }
  
private boolean findLastLoginRank(String sid){
    
    System.out.println("FParame.Lastlogin.length : "+FParame.Lastlogin);
    int i;
    try
    {
      // Index 0 is never compared. For Lastlogin {"x","5","9"} and sid "9", lastRank becomes 2. A
      // null array or element is caught here and gives false.
      for (i = 1; i <= FParame.Lastlogin.length - 1; i++)
      {
        if (FParame.Lastlogin[i].equals(sid)) {
          lastRank = i;
          return true;
        }
      }
    }
    catch (Exception e)
    {
      Log.d("ServerListHandle : getLastloginString : ", e.toString());
    }
    return false;
  }

  
}
