/*
 * Drives two background send loops, one for queued API records and one for queued purchases. Each
 * loop is a Runnable on a Handler. A tick starts a worker thread to send every stored row unless a
 * pass is already running, then reschedules itself: 6 s apart for the first 20 ticks and 30 s
 * apart after that. The Apiruning and Iapruning flags are shared between each tick and its worker
 * thread.
 */
package com.milelix.main;

import android.content.Context;
import android.os.Handler;

import com.milelix.tools.FParame;
import com.milelix.tools.GooglemTracker;
import com.milelix.tools.SqlLiteComm;

import java.util.HashMap;
import java.util.TreeMap;

public class MilelixService {
  
  public static String TAG = "MilelixService";
  public static boolean Apiruning = false;
  public static boolean Iapruning = false;
  
  public static Context context = null;
  
  static int retryCountSetting =  120; 
  
  /**
   * Falls back to GooglemTracker.getInstance() when no context was set; a null result makes ticks
   * skip their pass.
   */
  public static Context Getcontext() {
    
    if( context == null ) {
      
      context = GooglemTracker.getInstance();
    }
    
    return context;
  }
  
  
  
  //---api---
  
  public static Handler apihandler = new Handler();       
  
  static int tryCount = 0; 
  
  /**
   * Both branches add one, so the count runs 1, 2, 3 and so on; it is never reset, and each
   * GetTime call uses up one step.
   */
  public static int GetTryCount(){
    
    if( tryCount == 0 ){
      
      tryCount = 1;
      
    }else {
      
      tryCount+=1;
    }
    
    return tryCount;
  }
  
  /**
   * For example, ticks one to twenty wait 6000 ms, and the twenty-first and later wait 30000 ms.
   */
  public static int GetTime() {
    
   if( GetTryCount() <= 20 ){
     return 6000;
   }else{
     return 30000;
   } 
  }
  
  
  
  private static Runnable RunapiSendData = new Runnable(){

     
    public void run() {
      
            // Clearing pending copies leaves only the one posted below, even if StartAPI posted
            // extra ticks.
            apihandler.removeCallbacks(RunapiSendData);
            
            // Apiruning keeps passes from overlapping. The worker thread clears it when the pass
            // ends.
            if( (Apiruning == false)  &&   (Getcontext() != null)  ) {
              
              Apiruning = true;
              //SelectAPIData
              SelectAPIData(Getcontext());
              
            }
            
      // The tick reschedules even while a pass runs, so the loop never stops once started.
      apihandler.postDelayed( RunapiSendData , GetTime() );      
   }
  };
    
  public static void StartAPI(){
      
      if( Apiruning == false ){
          apihandler.postDelayed( RunapiSendData , 1 );
        
      }
  }

  //----------------
  
  public static void SelectAPIData( final Context cont) {
    
    new Thread(new Runnable() {

      @Override
      public void run() {

        if( FParame.checkNetwork( cont ) ){
          
          TreeMap<Integer , String> m =  SqlLiteComm.GetApiData();
          
          if(  m.size() > 0 ) {
            
        
            // Rows are looked up as keys 0 to size-1, so GetApiData is expected to number them
            // that way; rows are sent one after another on this thread.
            for ( int i = 0 ; i <=  (m.size()-1) ; i++ ){

              HashMap<String, String> map = FParame.GetJSONObject( m.get(i) );
              
              APIConnHttp apiConn = new APIConnHttp(); 
              apiConn.SendAPIData( map );
                
            }
            
            // Clearing the flag after the loop lets the next tick start another pass.
            Apiruning = false;
            
          }else{
            
            Apiruning = false;
          }
          
          
        }else{
          
          // Offline: nothing is sent, and the next timer tick tries again.
          Apiruning = false;
        }
        
        
      }
  
    }).start();
    
  }
  
  
  
  
  //-------------------------
  
  static int IaptryCount = 0; 
  
  public static int IapGetTryCount(){
    
    if( IaptryCount == 0 ){
      
      IaptryCount = 1;
      
    }else {
      
      IaptryCount+=1;
    }
    
    return IaptryCount;
  }
  
  public static int IapGetTime() {
    
   if( IapGetTryCount() <= 20 ){
     return 6000;
   }else{
     return 30000;
   } 
  }
  
  private static Handler iaphandler = new Handler(); 
  
  private static Runnable RunIapSendData = new Runnable(){

  
    public void run() {
      
      iaphandler.removeCallbacks(RunIapSendData);
            
            if( (Iapruning == false)  &&   (Getcontext() != null)  ) {
              
              Iapruning = true;
              //完賣掉iap
              SelectIapData( Getcontext() );
              
            }
            
            iaphandler.postDelayed( RunIapSendData , IapGetTime() );
   }
  };
    
  public static void StartIAP(){
    
    // Unlike StartAPI, this always refreshes context from GooglemTracker.
    context = GooglemTracker.getInstance();
      
      if( Iapruning == false ){
        iaphandler.postDelayed( RunIapSendData , 1 );
        
      }
  }
  
  //-----
  
  public static boolean sendIAP( String data ){

    // Sends one purchase at once on the calling thread, outside the queue loop, and returns
    // whether the server accepted it.
    HashMap<String, String> map = FParame.GetJSONObject( data );
    
    IAPConnHttp conn = new IAPConnHttp();
    return conn.SendPurchase( map );
    
  }
  
  
public static void SelectIapData( final Context cont) {
    
    new Thread(new Runnable() {

      @Override
      public void run() {

        if( FParame.checkNetwork( cont ) ){
          
          TreeMap<Integer , String> m =  SqlLiteComm.GetIpaData();
          
          if(  m.size() > 0 ) {
             
        
            for ( int i = 0 ; i <=  (m.size()-1) ; i++ ){
              
              HashMap<String, String> map = FParame.GetJSONObject( m.get(i) );
              
              IAPConnHttp conn = new IAPConnHttp();
              // The result is ignored; rejected purchases stay stored for the next pass.
              conn.SendPurchase( map );
                
            }
            
            Iapruning = false;
            
          }else{
            
            Iapruning = false;
          }
          
          
        }else{
          
          Iapruning = false;
        }
        
        
      }
  
    }).start();
    
  }
  
}
