/*
 * Runs one GET with the configured timeouts and returns the body on HTTP 200, or "TimeOut"
 * otherwise; a non-200 reply also writes the new attempt count back to the API row.
 */
package com.milelix.main;

import com.milelix.tools.FParame;
import com.milelix.tools.SqlLiteComm;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

@SuppressWarnings("unused")
class SendDataHttpConn {  

  public String GetHttpcommon(String url ,String TmpId , String StatusValue ) {
     
      String returnCode = "TimeOut";;
      String line;
      StringBuffer result=new StringBuffer();  
      InputStream content=null;
    
      try{
        
          URL u = new URL(url);  
          HttpURLConnection connHttp = (HttpURLConnection) u.openConnection();
          connHttp.setRequestMethod("GET");
          
          connHttp.setConnectTimeout( FParame.setConnectTimeout );  
          connHttp.setReadTimeout( FParame.setReadTimeout );  
          connHttp.connect();   
          
          // HttpURLConnection's getInputStream throws for statuses of 400 and up, so those go to
          // the catch and the stored count is not updated.
          int responseCode = connHttp.getResponseCode();
          
          content=connHttp.getInputStream();  
          BufferedReader in=new BufferedReader(new InputStreamReader (content));  
          
          //readLine  
          while( ( line=in.readLine() ) != null  ){  
              result.append(line);  
          }  

          in.close();
          connHttp.disconnect();
          
          if( responseCode != HttpURLConnection.HTTP_OK ) {

              SqlLiteComm.apiupdate("api" , TmpId , StatusValue );
              return returnCode;
          }
          
          return result.toString();  
          
        } catch (Exception e) {  
              // Any failure, including a bad URL or a timeout, returns "TimeOut" without touching
              // the store.
              e.printStackTrace();  

              return returnCode;
        }

  }
  
}
