package com.milelix.webview;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.milelix.tools.FParame;

/**
 * Shows the SDK's loading indicator while a page loads and closes it when the page is complete.
 * Nothing is shown once MilelixWebView.isFinish is set, so a closing web activity that still
 * loads a blank page does not bring the indicator back. Titles are left to the activities.
 */
public class MilelixWebChromeClient extends WebChromeClient
{
  private boolean isLoading = false;

  @Override
  public void onProgressChanged(WebView view, int newProgress)
  {
    if (newProgress >= 100)
    {
      if (isLoading)
      {
        isLoading = false;
        FParame.CloseLoading();
      }
    }
    else if (!isLoading && !MilelixWebView.isFinish)
    {
      Activity activity = getActivity(view.getContext());
      if (activity != null && !activity.isFinishing())
      {
        isLoading = true;
        FParame.showLoading(activity, "      Loading         ");
      }
    }
    super.onProgressChanged(view, newProgress);
  }

  /**
   * The view's context is the hosting activity, possibly behind a wrapper (a dialog's theme).
   */
  static Activity getActivity(Context context)
  {
    while (context instanceof ContextWrapper)
    {
      if (context instanceof Activity) {
        return (Activity) context;
      }
      context = ((ContextWrapper) context).getBaseContext();
    }
    return null;
  }
}
