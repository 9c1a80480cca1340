/*
 * Shows a transparent full-screen activity with a loading indicator while a Billingclass purchase
 * flow runs, and closes it once that flow reports back through IapCallBack. onCreate builds an
 * invisible root layout and stores this instance in static fields. It then registers the callback
 * and only after that calls init to start billing. The static activity, context and rootlayout
 * fields always refer to the most recently created instance.
 */
package com.milelix.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.milelix.iap.Billingclass;
import com.milelix.iap.IapCallBack;
import com.milelix.tools.FParame;

@SuppressLint({ "HandlerLeak", "ClickableViewAccessibility" })
public class AppPurchase extends Activity  {

	private static Activity activity;
	public static Context context;
	public static RelativeLayout rootlayout;
	
	public static final String TAG = "AppPurchase";

	Billingclass iapDoIt;
	
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
    	// The window feature and the theme are applied before super.onCreate and before any
    	// content view is added, because requestWindowFeature throws once content exists.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        super.onCreate(savedInstanceState);
        // Integer.valueOf throws NumberFormatException unless getThisUnixTime returns a plain
        // integer string. The value serves only as the root view's id.
        final int unixTime = Integer.valueOf(FParame.getThisUnixTime());
        
        rootlayout = new RelativeLayout(this);
        rootlayout.setBackgroundResource(android.R.color.transparent);
        rootlayout.setId(unixTime);
        RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT);
        // getBackground is non-null here only because the background resource was set two lines
        // above.
        rootlayout.getBackground().setAlpha(0);
        addContentView(rootlayout, rootParams);
        
        rootlayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
               
            	// Returning false leaves every touch unconsumed, so the overlay never swallows
            	// input.
            	return false;
            }
        });
        
        FParame.showLoading(this, "Connect Google Play");
        
        activity = this;
        context = activity;
        
        //    建立callback函式
        IapCallBack callback = new IapCallBack() {
			
			@Override
			public void IapFinish(String strBack) {
				// Whatever strBack holds, the callback drops the Billingclass reference, hides the
				// loading indicator and ends this activity.
				if( iapDoIt != null ){
					iapDoIt = null;
				}
				
				FParame.CloseLoading();
				AppPurchase.this.finish();
			}
		};
		

        iapDoIt = new Billingclass();
		iapDoIt.registerCallBack(callback);
		iapDoIt.init( activity );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }
}
