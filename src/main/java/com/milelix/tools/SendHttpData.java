/*
 * Sends a GET to a stored URL on a new thread, and retries when the attempt fails. A failed or
 * non-200 attempt sleeps 20 seconds on its own thread, then starts another thread. On HTTP 200,
 * apiType decides what happens to the body: "active" passes it to the open-id handler and sets
 * Funmilyframework.jdxy on success. "role" runs the IAP check and reports role creation when the
 * response marks a first character.
 */
package com.milelix.tools;

import com.milelix.httpconn.RequestHandle;
import com.milelix.main.Funmilyframework;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class SendHttpData
{
  Thread thread;
  String sUrl;
  int _count;
  String apiType;
  
  /**
   * Resets the retry count, so reusing the object starts a new series of attempts.
   */
  public void Start(String sUrl, String apitype)
  {
    this.sUrl = sUrl;
    this._count = 0;
    this.apiType = apitype;
    SendDataToWeb();
  }
  
  public void SendDataToWeb()
  {
    this.thread = new Thread(new Runnable()
    {
      public void run()
      {
        SendHttpData.this.get_url_contents(SendHttpData.this.sUrl);
      }
    });
    this.thread.start();
  }
  
  public void CountAct()
  {
    this._count += 1;
    System.out.println("CountAct() ---- : " + String.valueOf(this._count) + " ------ ");
    // The first attempt is followed by at most ten retries. A failure with _count at 10 still
    // retries, and the next failure makes it 11 and stops, for 11 requests in total.
    if (this._count <= 10)
    {
      try
      {
        // The sleep runs on the failed attempt's worker thread, so the thread that called Start is
        // not held up.
        Thread.sleep(20000L);
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
      SendDataToWeb();
    }
  }
  
  /**
   * True only when isfirst is absent. "1001", any other value and a parse failure all give false.
   */
  public static boolean IsFirstCreateCharacter(String json)
  {
    try
    {
      HashMap<Object, Object> request = FParame.GetJSONObject(json);
      if (request.get("isfirst") == null)
      {
        System.out.println("IsFirstCreateCharacter status: " + (String)request.get("status"));
        return true;
      }
      if (((String)request.get("isfirst")).equals("1001"))
      {
        System.out.println(" request.get(isfirst) not null ");
        return false;
      }
    }
    catch (Exception e) {}
    return false;
  }
  
  
  public void get_url_contents(String urlString)
  {
    HttpURLConnection conn = null;
    try
    {
      URL url = new URL(urlString);
      StringBuffer sb = new StringBuffer();
      conn = (HttpURLConnection)url.openConnection();
      conn.setRequestMethod("GET");
      conn.setConnectTimeout(FParame.setConnectTimeout);
      conn.setReadTimeout(FParame.setReadTimeout);
      conn.connect();
      int responseCode = conn.getResponseCode();
      System.out.println(" ------ responseCode --------" + responseCode);
      // For error status codes this throws, which sends control to the catch and then to a retry.
      InputStream is = conn.getInputStream();
      BufferedReader in = new BufferedReader(new InputStreamReader(is));
      
      String line = "";
      while ((line = in.readLine()) != null) {
        sb.append(line);
      }
      in.close();
      
      conn.disconnect();
      if (responseCode == HttpURLConnection.HTTP_OK)
      {
        if (this.apiType.equals("active"))
        {
          if (RequestHandle.RequestOpenIdHandleDo(sb.toString()))
          {
            Funmilyframework.jdxy = 1;
            System.out.println(" RequestOpenIdHandleDo OK " + sb.toString());
          }
          else
          {
            System.out.println(" RequestOpenIdHandleDo Error " + sb.toString());
          }
        }
        else if(this.apiType.equals("role"))
        {
            Funmilyframework.CheckIap();
        	System.out.println(" RequestCreateCharacterdHandleDo " + sb.toString());
        	if(IsFirstCreateCharacter(sb.toString()))
        	{
        		MilelixAdvertising.AppCreateRole();
        	}
        }
        return;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      if (conn != null) {
        conn.disconnect();
      }
    }
    // failed or non-200 request: retry later
    CountAct();
  }
}
