/*
 * Sends one queued API record as a GET request and deletes it from the local store once the
 * response is accepted. SendAPIData reads the record, turns its status into an attempt count and
 * builds fields for its api. CreateAPIURL then adds the token, group and basic parameters, and
 * SendDataHttpConn makes the call. The incremented count goes with the request so that a non-200
 * reply can write it back to the row.
 */
package com.milelix.main;

import android.util.Log;

import com.milelix.httpconn.CreateURL;
import com.milelix.httpconn.RequestHandle;
import com.milelix.tools.FParame;
import com.milelix.tools.SqlLiteComm;

import java.util.HashMap;

class APIConnHttp {  

	
	public static String TAG = "APIConnHttp";
	
	String  APIName;
	String  APItmpId;
	

	public void SendAPIData( HashMap<String, String> record ) {
		
		    String Status =null;
		    String Gameaccount =null;
		    String Mode=null;
		    String Gameuid=null;
		    String Sid=null;
		    String GameName=null;
		    String requestId=null;
		    String event_type = null,  frends_num = null, frends_fbid= null;
		// A null record makes these reads throw, and the method returns without touching the
		// store.
		try{
			
			 Status = record.get("status");
			 APItmpId   = record.get("tmpid");
			 Gameaccount = record.get("gameaccount");
			 Mode=record.get("mode");
			 Gameuid=record.get("gameuid");
			 APIName   = record.get("api");
			 Sid=record.get("sid");
			 GameName=record.get("gamename");
			 requestId=record.get("request_id");
			 event_type=record.get("event_type");
			 frends_num=record.get("frends_num");
			 frends_fbid=record.get("frends_fbid");
			
		} catch (Exception e) {
			return;

		}
		
		// status counts earlier attempts: "3" passes the limit check below and is sent as "4".
		int attemptCount = Integer.parseInt(Status);
		
		// Records that reached retryCountSetting (120) attempts are deleted without another
		// request.
		if( attemptCount >= MilelixService.retryCountSetting ) {
			
			SqlLiteComm.apideletedata(APItmpId);
			
			return;
		}
		
		attemptCount+=1;
		Status=String.valueOf(attemptCount);
				
		HashMap<String, String>  map = new HashMap<String, String>();
		
		// Only role, active and share_invite add their own fields; any other api name is sent with
		// just the common fields.
		if(  APIName.equals("role") ){
			
			map.put("user_id",  Gameuid);
			map.put("role_name", GameName);
			map.put("sid", Sid);
	
		}else if( APIName.equals("active") ){
			
			map.put("server_index", Sid);
		}else if( APIName.equals("share_invite") ){
			
			map.put("tmpid", APItmpId);
			map.put("request_id", requestId);
			map.put("event_type", event_type);
			
			// Friend count and ids are sent only for event type "2".
			if( event_type.equals("2") ) {
			
				map.put("frends_num", frends_num);
				map.put("frends_fbid", frends_fbid);
			
			}
			
			
			
		}
		
    	map.put("api",  APIName);
    	map.put("openid",  Gameaccount);
    	map.put("mode",  Mode);
		
    	try {
    		Thread.sleep(5);
    	} catch (InterruptedException e) {
    		e.printStackTrace();
    	}
		
    	
    	SendDataHttpConn conn = new SendDataHttpConn();
    	// response is the body on HTTP 200, otherwise the string "TimeOut".
    	String response = conn.GetHttpcommon(CreateAPIURL(map), APItmpId, Status);
    			
    	Log.d(TAG, response );
    			
    	// The row is deleted only when the matching handler accepts the response; otherwise it
    	// stays queued for the next pass.
    	if(  APIName.equals("role") ){
    		
    		if( RequestHandle.RequestCreateCharacterHandleDo( response ) ) {
    			
    			// A successful role call also runs CheckIap before the row is removed.
    			Funmilyframework.CheckIap();
    			
    			SqlLiteComm.apideletedata(APItmpId);
    		}
    		
    	}else if( APIName.equals("active") ){
    	
    		if( RequestHandle.RequestOpenIdHandleDo( response ) ) {
    			
    			SqlLiteComm.apideletedata(APItmpId);
    				
    		}
    	}else if( APIName.equals("share_invite") ){
    		
    		if( RequestHandle.RequestFbHandleDo( response ) ) {
    			
    			SqlLiteComm.apideletedata(APItmpId);
    		}
    	}

	}
	
	public String CreateAPIURL( HashMap<String, String> map ) {

	    Log.d(TAG , "MilelixService CreateAPIURL #1" );
	    
	    String value;
	      
	    // Writes into the caller's map; basic parameters are merged last, so any that share a key
	    // set above replace it.
	    map.put("access_token" , FParame._LoginData.get("access_token") );
	    map.put("group",  "game");  
	      
	      
	    map.putAll( CreateURL.CreateBasicParame() );
	      
	      
	    value   = CreateURL.CreateParame( map );
	      
	    if(  Funmilyframework.Runup_Debug ) {
	    
	        Log.d(TAG , FParame.APIURL + "?" +  value );
	          
	    }

	    map.clone();
                
	    return FParame.APIURL + "?" +   value ;
	}
	

}
