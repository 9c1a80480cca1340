package com.milelix.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The web view of the SDK's pages (login, member centre, like dialog). The pages run script, keep
 * state in DOM storage and cookies, and have form fields that need focus when touched.
 */
public class MilelixWebView extends WebView
{
  /**
   * Set when a web activity closes itself after login or exit. While it is set, resumed web
   * activities finish at once and the chrome client shows no loading. onDestroy clears it.
   */
  public static boolean isFinish = false;

  public MilelixWebView(Context context)
  {
    super(context);
    setUp();
  }

  /**
   * Used when the view is inflated from a layout (likebutton's likewebView).
   */
  public MilelixWebView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    setUp();
  }

  @SuppressLint({ "SetJavaScriptEnabled", "ClickableViewAccessibility" })
  private void setUp()
  {
    WebSettings settings = getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    CookieManager.getInstance().setAcceptCookie(true);

    setFocusable(true);
    setFocusableInTouchMode(true);
    setOnTouchListener(new View.OnTouchListener()
    {
      @Override
      public boolean onTouch(View v, MotionEvent event)
      {
        // Focus on touch lets the soft keyboard open for the page's input fields.
        if ((event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) && !v.hasFocus()) {
          v.requestFocus();
        }
        return false;
      }
    });
  }
}
