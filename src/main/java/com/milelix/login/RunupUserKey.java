/*
 * Signs parameter maps through native key routines. SortString drops empty entries, URL-encodes
 * the rest, joins them in descending key order and passes the result to the QR routine or, in mode
 * 1, to a routine chosen by the length of cooper_key in FParame._appData. getClientKey returns
 * that signature for outgoing data, and CheckClientKey recomputes it for a received JSON payload
 * and compares it with the payload's app_secret.
 */
package com.milelix.login;

import com.milelix.tools.FParame;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;

public class RunupUserKey {

	private static String TAG = "KeySet";
	/**
	 * _value is scratch for the current entry's blank-replaced value in SortString;
	 * SERVER_CLIENT_KEY holds the app_secret from the last CheckClientKey payload.
	 */
	private static String _value, SERVER_CLIENT_KEY;
	
	
	/**
	 * Implemented in native code; the matching library must be loaded before any of these is
	 * called, or an UnsatisfiedLinkError is thrown.
	 */
	public native String getRunupKey(String id, String password);
	
	public native String getQRURLKey(String id, String password);
	
	public native String getRunupURLKey(String id, String password, String cooper_key, byte[] key, long timestamp);
	
	public static final int ENCRYPT = 0;
	public static final int DECRYPT = 1;
	
	
	public static String getqrcodekey(String _key, String usedata){
		
		String tmpkey = "";
		
		RunupUserKey Runup = new RunupUserKey();
		
		tmpkey = Runup.getQRURLKey("16503251", usedata);
		
		return tmpkey;
	}
	
	public static String geturlkey(String _key, String usedata){
		
		String tmpkey = "";
		
		RunupUserKey Runup = new RunupUserKey();
		
		// A 32-character cooper_key is signed with getRunupKey; a key of any other length is
		// hex-decoded to bytes and signed with getRunupURLKey together with the key string.
		if(FParame._appData.get("cooper_key").length() == 32){
		
			tmpkey = Runup.getRunupKey("16503251", usedata);
			
		}else{
			
			byte[] key = RunupUserKey.hexStr2Bytes(FParame._appData.get("cooper_key"));

			tmpkey = Runup.getRunupURLKey("16503251", usedata, FParame._appData.get("cooper_key"), key, 146762218l);
		}
		
		return tmpkey;
	}
	
	// Builds the URL-encoded, reverse-sorted parameter string and signs it through the native key routines.
	private static String SortString(HashMap<String, String> _LoginData, int _mode) throws JSONException, UnsupportedEncodingException {
		
		String _optionValueIndex ;

		HashMap<String, String> mOptionList = new HashMap<String, String>();
	     
	    Iterator<Map.Entry<String, String>> mEntries = _LoginData.entrySet().iterator();
	     
		   while(mEntries.hasNext()) {
		     
		    Map.Entry<String, String> entry = mEntries.next();
		     
		    _value = null;
		      
		    if(entry.getValue() != null){
		    	
		    	_value = FParame.ReplaceBlank(entry.getValue().toString());
		    }
		    
		    // Null values, and values that after ReplaceBlank are null, "null", empty or "Error",
		    // are left out of the signed string.
		    if(entry.getValue() == null || _value == null || _value.equals("null") || _value.equals("") || _value.toString().length() == 0 || _value.equals("Error")){
		    	
		    	
		    }else{
		    	
		    	// server_list, notify and userver are signed with the literal value "Array"
		    	// instead of their contents, and method is left out.
		    	if(entry.getKey().toString().equals("server_list")){
		    		
		    		mOptionList.put(URLEn("server_list"), URLEn("Array"));
		    		
		    	}else if(entry.getKey().toString().equals("notify")){
		    		
		    		mOptionList.put(URLEn("notify"), URLEn("Array"));
		    		
		    	}else if(entry.getKey().toString().equals("userver")){
		    		
		    		mOptionList.put(URLEn("userver"), URLEn("Array"));
		    		
		    	}else if(entry.getKey().toString().equals("method")){
		    		
		    		
		    	}else{
		    	
		    		mOptionList.put(URLEn(entry.getKey().toString()), URLEn(entry.getValue().toString()));
		    	}
		    }
		}
		
		
		// Mode 1 signs with app_secret set to the unencoded cooper_key, which replaces any
		// app_secret entry taken from the input map.
		if(_mode == 1){
			
			mOptionList.put("app_secret", FParame._appData.get("cooper_key"));
		}
		
		String separator = URLEn("&");
        String equalizer = URLEn("=");
        
        Object[] _key =  mOptionList.keySet().toArray();
        
        // For example, {a=1, b=2} gives "b%3D2%26a%3D1" once the trailing separator is removed.
        Arrays.sort(_key, Collections.reverseOrder());  

        StringBuilder param = new StringBuilder();
        
        for(int i = 0 ; i < _key.length ; i ++){
        	
		    param.append(_key[i]);
		    param.append(equalizer);
		    param.append(mOptionList.get(_key[i]));
		    param.append(separator);
		    
        }

        String _opTionString = param.toString();
        
        // Drops the trailing "%26". An input with no signable entry stays an empty string.
        _opTionString = _opTionString.substring(0, Math.max(0, _opTionString.length() - 3));
        
        // Any literal "~" still present, such as in an unencoded app_secret, becomes "%7E".
        _optionValueIndex = _opTionString.replace("~", "%7E");
        
        String OptionSource = "165032" ;
        
        mOptionList = null;
        _opTionString = null;
        
        
		if(_mode == 1){
			
			OptionSource =  geturlkey(OptionSource, _optionValueIndex) ;
			
		}else{
			
			OptionSource =  getqrcodekey(OptionSource, _optionValueIndex);
		}
				
		return OptionSource;
	}

	
	 /**
	  * URLEncoder writes spaces as "+" and leaves "*" as is; both are rewritten to percent form,
	  * so "a b*" becomes "a%20b%2A".
	  */
	 protected static String URLEn(String s) {  
		  
         try {  
             return URLEncoder.encode(s, "UTF-8")  
                     .replace("+", "%20")  
                     .replace("*", "%2A");  
         } catch (UnsupportedEncodingException e) {  
             e.printStackTrace();  
         }  
         return null;  
     }  
	 
     public static String getClientKey(HashMap<String, String> _LoginData, int mode)  throws UnsupportedEncodingException, JSONException{
    	 
    	 return SortString(_LoginData, mode);
     }
     
     /**
      * Signs the whole parsed payload, app_secret included, and compares the result with that
      * payload's app_secret; in mode 1 the local cooper_key takes the place of that entry. A null
      * parse result gives false.
      */
     public static boolean CheckClientKey(String jsonString, int mode) throws UnsupportedEncodingException, JSONException {

   	  SERVER_CLIENT_KEY = "";
   	  String client_key;
   	  HashMap<String,String> map = FParame.GetJSONObject(jsonString);
   	  
   	  if(map != null) {
   		  
   		  SERVER_CLIENT_KEY = map.get("app_secret");
   		  
   		  client_key  = SortString(map, mode);
   		  
   		  
   		  if(client_key.equals(SERVER_CLIENT_KEY) || client_key == SERVER_CLIENT_KEY ){
   			  return true;
   		  }else{
   			  return false;
   		  }
   	  }


   	  return false;
     }
     
     /**
      * Reads two hex digits per byte, so "0aff" gives {0x0a, (byte) 0xff}. An empty string returns
      * null, an odd final digit is ignored and a non-hex digit throws NumberFormatException.
      */
     public static byte[] hexStr2Bytes(String src)
     {
         if (src.length() < 1)
         {
             return null;
         }

         int m=0,n=0;
         int l=src.length()/2;
         byte[] ret = new byte[l];
         for (int i = 0; i < l; i++)
         {
             m=i*2+1;
             n=m+1;
             ret[i] = (byte)(Integer.parseInt(src.substring(i*2, m), 16)*16+ Integer.parseInt(src.substring(m, n), 16));
         }
         return ret;
     }
     
     /**
      * Writes two lowercase hex digits per byte, padding values below 0x10, so {0x05, (byte) 0xff}
      * gives "05ff".
      */
     public static String bytes2HexStr(byte[] b) 
     {
         if (b == null || b.length == 0) 
         {
             return null;
         }

         StringBuffer sb = new StringBuffer();
         for (int i = 0; i < b.length; i++) 
         {
             if ((255 & b[i]) < 0x10) 
             {
                 sb.append("0");
             }
             sb.append(Long.toHexString(0xFF & b[i]));
         }
         return sb.toString();
     }

}
