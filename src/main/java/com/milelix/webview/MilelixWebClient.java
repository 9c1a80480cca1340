package com.milelix.webview;

import android.util.Log;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.milelix.tools.FParame;

/**
 * Base client of the SDK's web views. The activities decide about each address themselves
 * (shouldOverrideUrlLoading); this keeps the page's cookies, which the SDK reads back for
 * CookIeDomain, written through after every page, and closes the loading indicator when a page
 * fails, since a failed page may never report completion.
 */
public class MilelixWebClient extends WebViewClient
{
  private static String TAG = "MilelixWebClient";

  @Override
  public void onPageFinished(WebView view, String url)
  {
    CookieSyncManager.createInstance(view.getContext());
    CookieSyncManager.getInstance().sync();
    super.onPageFinished(view, url);
  }

  @Override
  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
  {
    Log.d(TAG, "onReceivedError " + errorCode + " " + description + " : " + failingUrl);
    FParame.CloseLoading();
    super.onReceivedError(view, errorCode, description, failingUrl);
  }
}
