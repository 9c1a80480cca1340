/*
 * Lazily created singleton that reports the display size in pixels and density values through the
 * stored Activity.
 */
package com.milelix.tools;

import android.app.Activity;

public class ScreenSize
{
  private static ScreenSize instance;
  private Activity activity;
  
  private ScreenSize(Activity activity)
  {
    this.activity = activity;
  }
  
  public int getScreenWidth()
  {
    return this.activity.getWindowManager().getDefaultDisplay().getWidth();
  }
  
  public int getScreenHeight()
  {
    return this.activity.getWindowManager().getDefaultDisplay().getHeight();
  }
  
  public int getDensityDpi()
  {
    return this.activity.getResources().getDisplayMetrics().densityDpi;
  }
  
  public float getXDpi()
  {
    return this.activity.getResources().getDisplayMetrics().xdpi;
  }
  
  public float getYDpi()
  {
    return this.activity.getResources().getDisplayMetrics().ydpi;
  }
  
  /**
   * Double-checked creation under the class lock. Only the first caller's activity is kept, and
   * later callers get that instance whichever activity they pass.
   */
  public static ScreenSize getInstance(Activity activity)
  {
    if (instance == null) {
      synchronized (ScreenSize.class)
      {
        if (instance == null) {
          instance = new ScreenSize(activity);
        }
      }
    }
    return instance;
  }
}
