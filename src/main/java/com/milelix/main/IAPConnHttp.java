/*
 * Verifies one stored purchase with the server. SendPurchase renames the record's fields to the
 * request's names (productmark to productid, receipt to usertoken, gameaccount to openid, sign to
 * signature). CreatePurchaseURL picks the endpoint from the order number and adds the token and
 * basic parameters, and HttpConnect runs the GET. An accepted response deletes the purchase row
 * and returns true; anything else leaves the row and returns false.
 */
package com.milelix.main;

import android.util.Log;

import com.milelix.httpconn.CreateURL;
import com.milelix.httpconn.HttpConnect;
import com.milelix.httpconn.RequestHandle;
import com.milelix.tools.FParame;
import com.milelix.tools.SqlLiteComm;

import java.util.HashMap;

class IAPConnHttp {
  
  public static String TAG = "IAPConnHttp";
  
  
  String IAPtmpId;

  //gameaccount : 玩家openid
  //sid : 用戶手機的uuid
  //uid : game Role Unique ID
  //mode : Android/IOS
  //orderno : 訂單編號
  //productmark : googleiap ID text
  //sign : iap sign
  //receipt : iap 回傳的一長串東西
  
  public boolean  SendPurchase( HashMap<String, String> mapx ){
    
    String Productmark=null;
    String Sign=null;
    String Receipt=null;
    String Sid=null;
    String Uid=null;
    String Gameaccount =null;
    String Mode=null;
    String Ordrno=null;
    // A null map throws here and the purchase is reported as not sent.
    try{
      
       IAPtmpId = mapx.get("tmpid");
       Productmark = mapx.get("productmark");
       Sign = mapx.get("sign");
       Receipt=mapx.get("receipt");
       Sid=mapx.get("sid");
       Uid=mapx.get("uid");
       Gameaccount = mapx.get("gameaccount");
       Mode=mapx.get("mode");
       Ordrno=mapx.get("orderno");

    } catch (Exception e) {
      
      return false;
    }

    HashMap<String, String>  map = new HashMap<String, String>();    
    map.put("productid",  Productmark);
    map.put("uid",  Uid);
    
    map.put("openid",  Gameaccount);
    
    map.put("mode",  Mode);
    map.put("sid",  Sid);
    map.put("signature",  Sign);
    map.put("usertoken",  Receipt);
  
    try {
      Thread.sleep( 5 );
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  

    HttpConnect conn = new HttpConnect();
    
    String response = conn.GetHttpcommon( CreatePurchaseURL( map ,Ordrno ) );
    
    
    Log.d(TAG, response );
        
    // A false result leaves the row for the next SelectIapData pass.
    if(  RequestHandle.RequestWebVerifyHandleDo( response ) ){
      
      SqlLiteComm.Iapdeletedata(IAPtmpId);
      return true;
    }else{
      
      return false;
    }

    
  }
  
  
  //------------------------------------------------------------------
  
  public String CreatePurchaseURL( HashMap<String, String> map ,String ordernamer ) {
    
    Log.d(TAG , "MilelixService CreatePurchaseURL #1" );
    
    String value;
      
    map.put( "access_token" , FParame._LoginData.get("access_token") );
      
    // An order number of exactly "Promote" selects the redeem call; any other value is submitted
    // as a purchase check.
    if( ordernamer.equals("Promote") ) {
      //取促銷資料
       map.put("group",  "Register");
       map.put("api",  "redeem");
         
    }else{
      //google 提交
       map.put("group",  "Recharge");
       map.put("api",  "Checkgg");
         
    }
      
    // Basic parameters are merged last and replace any same-named key set above.
    map.putAll( CreateURL.CreateBasicParame() );
      
    value = CreateURL.CreateParame( map );
      
    if(  Funmilyframework.Runup_Debug ) {
        
        Log.d(TAG , FParame.APIURL + "?" +  value );
          
    }
      
    map.clone();
      
    return FParame.APIURL + "?" +   value ;
  }
  
}
