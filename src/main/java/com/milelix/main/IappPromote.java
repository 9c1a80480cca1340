/*
 * Runs a billing promotion check on the UI thread, keeping one Billingclass while it is active.
 */
package com.milelix.main;

import android.app.Activity;

import com.milelix.iap.Billingclass;
import com.milelix.iap.IapCallBack;

public class IappPromote {

  // Billing check google payment
  Billingclass iapDoIt;

  
  IapCallBack iCallBack = new IapCallBack() {

    @Override
    public void IapFinish(String msg) {
      
      // Dropping the instance lets the next IappPromoteCheck start a fresh check; calls made
      // before this do nothing.
      if (iapDoIt != null) {
        
          iapDoIt = null;
      }            
      
      System.out.println( " IapCallBack end  " );
    }
    
  };
  
  
  public void  IappPromoteCheck( final Activity act ) { 
    
    act.runOnUiThread( new Runnable() {//執行緒     
      @Override
      public void run() {

        if (iapDoIt == null) {
          
          System.out.println( " start check  " );

          iapDoIt = new Billingclass();
          iapDoIt.Promote_Check = true;
          iapDoIt.registerCallBack(iCallBack);
          iapDoIt.init(act);
        }
      }
    });
    
  }
    
}
