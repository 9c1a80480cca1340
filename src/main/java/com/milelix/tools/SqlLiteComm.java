package com.milelix.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.milelix.iap.Billingclass;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.TreeMap;

/**
 * Reads and writes the api and iap retry queues of MilelixDBHandle. Rows are handed to
 * MilelixService as JSON text keyed 0..n-1 in insertion order, with the keys that APIConnHttp and
 * IAPConnHttp read.
 */
public class SqlLiteComm
{
  public static String TAG = "SqlLiteComm";

  /**
   * Opens the record file of the user in FParame._LoginData.
   */
  public static void init(Context context)
  {
    MilelixDBHandle.init(context);
  }

  private static SQLiteDatabase getDb()
  {
    return DatabaseManager.getInstance().openDatabase();
  }

  /**
   * Queues a consumed purchase before it is reported. The player fields come from the login data,
   * status starts at 0. orderno is the order in progress; without one the purchase is a promotion
   * ("Promote"), which IAPConnHttp sends to redeem instead of Checkgg.
   */
  public static void Iapinsertdata(String sign, String receipt, String productmark, String tmpid)
  {
    String orderno = Billingclass.FunmilyorderNo;
    if (orderno == null) {
      orderno = "Promote";
    }

    ContentValues values = new ContentValues();
    values.put("orderno", orderno);
    values.put("uid", (String) FParame._LoginData.get("user_id"));
    values.put("sid", (String) FParame._LoginData.get("sid"));
    values.put("sign", sign);
    values.put("productmark", productmark);
    values.put("status", 0);
    values.put("gameaccount", (String) FParame._LoginData.get("game_account"));
    values.put("mode", (String) FParame._LoginData.get("mode"));
    values.put("tmpid", tmpid);
    values.put("receipt", receipt);

    getDb().insert(MilelixDBHandle.IAP_TABLE_NAME, null, values);
  }

  /**
   * Stored purchases in insertion order. sign and receipt are URL-encoded here, as Billingclass
   * does for its first send, because the request URL carries them unencoded further on.
   */
  public static TreeMap<Integer, String> GetIpaData()
  {
    TreeMap<Integer, String> maplist = new TreeMap<Integer, String>();

    Cursor cursor = getDb().query(MilelixDBHandle.IAP_TABLE_NAME,
        new String[] { "orderno", "uid", "sid", "sign", "productmark", "status", "gameaccount", "mode", "tmpid", "receipt" },
        null, null, null, null, "id_");
    try
    {
      int i = 0;
      while (cursor.moveToNext())
      {
        JSONObject row = new JSONObject();
        row.put("orderno", cursor.getString(0));
        row.put("uid", cursor.getString(1));
        row.put("sid", cursor.getString(2));
        row.put("sign", cursor.isNull(3) ? null : FParame.UREncode(cursor.getString(3)));
        row.put("productmark", cursor.getString(4));
        row.put("status", cursor.getString(5));
        row.put("gameaccount", cursor.getString(6));
        row.put("mode", cursor.getString(7));
        row.put("tmpid", cursor.getString(8));
        row.put("receipt", cursor.isNull(9) ? null : FParame.UREncode(cursor.getString(9)));
        maplist.put(i, row.toString());
        i++;
      }
    }
    catch (JSONException e)
    {
      Log.d(TAG, "GetIpaData " + e.getMessage());
    }
    finally
    {
      cursor.close();
    }
    return maplist;
  }

  /**
   * Queued API records in insertion order. status is the number of attempts made so far.
   */
  public static TreeMap<Integer, String> GetApiData()
  {
    TreeMap<Integer, String> maplist = new TreeMap<Integer, String>();

    String[] columns = { "uid", "sid", "gameaccount", "mode", "api", "tmpid", "status", "gamename", "gameuid", "event_type", "request_id", "frends_num", "frends_fbid" };
    Cursor cursor = getDb().query(MilelixDBHandle.API_TABLE_NAME, columns, null, null, null, null, "id_");
    try
    {
      int i = 0;
      while (cursor.moveToNext())
      {
        JSONObject row = new JSONObject();
        for (int c = 0; c < columns.length; c++) {
          row.put(columns[c], cursor.getString(c));
        }
        maplist.put(i, row.toString());
        i++;
      }
    }
    catch (JSONException e)
    {
      Log.d(TAG, "GetApiData " + e.getMessage());
    }
    finally
    {
      cursor.close();
    }
    return maplist;
  }

  public static void Iapdeletedata(String tmpid)
  {
    getDb().delete(MilelixDBHandle.IAP_TABLE_NAME, "tmpid = ?", new String[] { tmpid });
  }

  public static void apideletedata(String tmpid)
  {
    getDb().delete(MilelixDBHandle.API_TABLE_NAME, "tmpid = ?", new String[] { tmpid });
  }

  /**
   * Writes the attempt count of one queued record of the given table ("api").
   */
  public static void apiupdate(String table, String tmpid, String status)
  {
    ContentValues values = new ContentValues();
    values.put("status", status);
    getDb().update(table, values, "tmpid = ?", new String[] { tmpid });
  }
}
