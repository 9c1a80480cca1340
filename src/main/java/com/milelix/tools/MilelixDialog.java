/*
 * Dialog without a title bar that shows the given view in a window of the requested width and
 * height, centred on screen.
 */
package com.milelix.tools;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class MilelixDialog
  extends Dialog
{
  /**
   * Takes the view and style before the size, and forwards everything to the other constructor.
   */
  public MilelixDialog(Context context, View view, int style, int width, int height)
  {
    this(context, width, height, view, style);
  }
  
  public MilelixDialog(Context context, int width, int height, View layout, int style)
  {
    super(context, style);
    // It must be requested before setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(layout);
    Window win = getWindow();
    WindowManager.LayoutParams params = win.getAttributes();
    // Width and height may be pixel values or the LayoutParams MATCH_PARENT and WRAP_CONTENT
    // constants.
    params.width = width;
    params.height = height;
    params.gravity = Gravity.CENTER;
    win.setAttributes(params);
    
  }
}
