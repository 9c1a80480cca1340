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
   * Only the argument order differs from the main constructor.
   */
  public MilelixDialog(Context context, View view, int res, int w, int h)
  {
    this(context, w, h, view, res);
  }
  
  public MilelixDialog(Context context, int width, int height, View layout, int style)
  {
    super(context, style);
    // 1 is Window.FEATURE_NO_TITLE. It must be requested before setContentView.
    requestWindowFeature(1);
    setContentView(layout);
    Window win = getWindow();
    WindowManager.LayoutParams params = win.getAttributes();
    params.width = width;
    params.height = height;
    params.gravity = Gravity.CENTER;
    win.setAttributes(params);
    
  }
}
