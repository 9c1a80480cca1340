/*
 * Runs a Facebook action chosen by the launching intent's "action" extra and reports the outcome
 * to static listeners: 1 shares a link, 2 sends a game request, and 3 opens a WebView friend
 * picker that ends in a game request. The static isRunning flag keeps only one instance working at
 * a time. In the picker, the page calls JSInterface: onLoadCompleted fetches invitable friends
 * through FacebookCore and pushes the JSON back with setJSONData, prePage and nextPage fetch other
 * pages, and onSubmit turns the selection into a game request. The share and request callbacks
 * finish the activity after reporting.
 */
package com.milelix.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.milelix.facebook.FacebookCore;
import com.milelix.facebook.callback.GetInvitableFriendCallback;
import com.milelix.listener.FacebookGameRequestListener;
import com.milelix.listener.FacebookGetInvitableFriendListener;
import com.milelix.listener.FacebookShareListener;
import com.milelix.tools.FParame;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class FbActivity extends Activity {

	private String friendsJson;
	private FacebookCore core = FacebookCore.getInstance();

	// invitable friends page url
	private String web_url = FParame.FacebookFriendListURL;
	public static final String TAG = "FbActivity";

	/**
	 * Because it is static, it spans instances: the first onCreate sets it, and it is cleared in
	 * onDestroy only by the instance that got past the guard.
	 */
	private static boolean isRunning = false;

	public Context context;
	public Activity activity;
	public RelativeLayout rootlayout;

    private WebView webView;

	/**
	 * The caller sets these before launch. Every callback checks them for null, so a result with
	 * no listener is dropped and the activity still finishes.
	 */
	public static FacebookShareListener fbsharelistener;
	public static FacebookGameRequestListener fbgamerequestlistener;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// A second launch while one is running must still call super.onCreate, which Android
		// requires, before it finishes at once.
		if (isRunning) {
			super.onCreate(savedInstanceState);
			finish();
			return;
		}

		FacebookCore.getInstance().init(
				FbActivity.this.getApplicationContext());

		isRunning = true;
		// Like the window feature, the theme must be set before super.onCreate and before any
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		super.onCreate(savedInstanceState);

		int unixTime = Integer.valueOf(FParame.getThisUnixTime());

		activity = this;
		context = activity;

		// getExtras returns null when the intent has no extras, and getInt would then throw. A
		// missing "action" reads as 0, which draws the transparent layout, starts nothing and
		// leaves the activity open.
		Bundle bundle = getIntent().getExtras();
		int action = bundle.getInt("action");
		// drawLayout runs before the switch because action 3 needs the WebView it creates before
		// openWebView touches it.
		drawLayout(action);
		switch (action) {
		case 1:
			share(bundle);
			break;
		case 2:
			gameRequest(bundle);
			break;
		case 3:
			gameRequestForCustomUI(bundle);
			break;
		default:
			break;
		}
	}

	private void share(Bundle bundle) {
		// Missing keys default to empty strings rather than null.
		String title = bundle.getString("title", "");
		String description = bundle.getString("description", "");
		String url = bundle.getString("url", "");
		String imageurl = bundle.getString("imageurl", "");
		FacebookCore.getInstance().share(title, description, url, imageurl,
				FbActivity.this, null, new FacebookShareListener() {
					@Override
					public void onSuccess(String postId) {
						if (fbsharelistener != null) {
							fbsharelistener.onSuccess(postId);
						}
						FbActivity.this.finish();
					}

					@Override
					public void onCancel() {
						if (fbsharelistener != null) {
							fbsharelistener.onCancel();
						}
						FbActivity.this.finish();
					}

					@Override
					public void onError(String message) {
						if (fbsharelistener != null) {
							fbsharelistener.onError(message);
						}
						FbActivity.this.finish();
					}
				});
	}

	private void gameRequest(Bundle bundle) {
		String title = bundle.getString("title", "");
		String message = bundle.getString("message", "");
		String to = bundle.getString("to", "");
		System.out.println("facebook #1");
		// to is empty for a plain request, or holds the selection handed in from the picker
		// through onSelectedResult.
		FacebookCore.getInstance().inviteGame(activity, message, null, title,
				null, to, new FacebookGameRequestListener() {
					@Override
					public void onSuccess(String requestid,
							ArrayList<String> recipients) {
						if (fbgamerequestlistener != null) {
							fbgamerequestlistener.onSuccess(requestid,
									recipients);
						}
						FbActivity.this.finish();
					}

					@Override
					public void onCancel() {
						if (fbgamerequestlistener != null) {
							fbgamerequestlistener.onCancel();
						}
						FbActivity.this.finish();
					}

					@Override
					public void onError(String message) {
						if (fbgamerequestlistener != null) {
							fbgamerequestlistener.onError(message);
						}
						FbActivity.this.finish();
					}
				});
	}

	private void gameRequestForCustomUI(Bundle bundle) {
		String webUrl = bundle.getString("webUrl", "");
		// Adds app_id as a new query or appends it to an existing one. A URL ending in "?lang=en"
		// gets "&app_id=" plus the value, and one with no '?' gets "?app_id=" instead.
		if (web_url.indexOf("?") != -1) {
			web_url += "&app_id=" + FParame._appData.get("app_id");
		} else {
			web_url += "?app_id=" + FParame._appData.get("app_id");
		}

		openWebView(web_url);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void openWebView(final String webUrl) {
		
		// JavaScript and the JSInterface bridge are set up before the load so the page can call
		// back from its first script. The load itself is posted to the UI thread.
		webView.getSettings().setJavaScriptEnabled( true );
        webView.addJavascriptInterface(new JSInterface(), "JSInterface");
        webView.setWebChromeClient( new MyWebChromeClient(webView.getContext()) );
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                    webView.loadUrl( webUrl );
            }
        });
	}

	private void getInvitableFriends() {
		System.out.println(" 1111111 ");
		FacebookCore
				.getInstance()
				.getInvitableFriends(this,
						new MyFacebookGetInvitableFriendListener());
	}

	private void getPreInvitableFriends() {
		FacebookCore fb = FacebookCore.getInstance();
		// q is the query string that JSInterface.prePage stored. When it is empty, no request is
		// made and the shown page stays as it is.
		String q = fb.preInvitableFriendsURL;
		if (!fb.isEmpty(q)) {
			fb.api("/me/invitable_friends", fb.parseURL(q),
					new GetInvitableFriendCallback(
							new MyFacebookGetInvitableFriendListener()));
		}
	}

	private void getNextInvitableFriends() {
		FacebookCore fb = FacebookCore.getInstance();
		// Same as getPreInvitableFriends, but uses the query stored by JSInterface.nextPage.
		String q = fb.nextInvitableFriendsURL;
		if (!fb.isEmpty(q)) {
			fb.api("/me/invitable_friends", fb.parseURL(q),
					new GetInvitableFriendCallback(
							new MyFacebookGetInvitableFriendListener()));
		}
	}

	/**
	 * Receives each page of invitable friends. On success it stores the JSON and pushes it into
	 * the page, a cancel ends the flow as a cancelled request, and an error goes to the page's
	 * onSDKError.
	 */
	private class MyFacebookGetInvitableFriendListener implements
			FacebookGetInvitableFriendListener {

		@Override
		public void onCompleted(String jsonvalue) {

			friendsJson = jsonvalue;
			System.out.println("------------------ : " + friendsJson);
			setHtmlList();
		}

		@Override
		public void onCancel() {
			onSelectedResult(null);
		}

		@Override
		public void onError(String message) {

			// Escaping keeps the message inside the single-quoted javascript: literal built on the
			// next line.
			message = escapeJsString(message);
			final String js = "javascript:onSDKError('" + message + "')";

			webView.loadUrl(js);
		}

	}

	private void setHtmlList() {
		Log.d("FbActivity", friendsJson);
		// friendsJson is read only when the Runnable runs on the UI thread, so a newer page stored
		// in the meantime is the one sent.
		FbActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				final String js = "javascript:setJSONData('" + escapeJsString(friendsJson) + "')";

				webView.loadUrl(js);

			}
		});
	}

	/**
	 * Keeps letters, digits, space and , . : _ - { } [ ] as they are, and writes every other char
	 * as a backslash-u escape with four hex digits. This stops quotes, backslashes and line breaks
	 * from ending the literal; an apostrophe, code 0x27, becomes the escape for 0027. A character
	 * outside the BMP is already two chars, and each is escaped separately. Null yields an empty
	 * string.
	 */
	private static String escapeJsString(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
					|| (c >= '0' && c <= '9') || c == ' ' || c == ','
					|| c == '.' || c == ':' || c == '_' || c == '-'
					|| c == '{' || c == '}' || c == '[' || c == ']') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	public void onDestroy() {
		// Clearing the static listeners stops a later launch from reporting to stale ones.
		// Releasing isRunning allows the next launch. A refused second launch never set activity,
		// and leaves both to the instance still running.
		if (activity != null) {
			fbsharelistener = null;
			fbgamerequestlistener = null;
			isRunning = false;
		}
		// webView exists only for action 3. Its clients are detached and its child views removed
		// before destroy is called.
		if (webView != null) {
			webView.setWebChromeClient(null);
			webView.setWebViewClient(null);
			webView.removeAllViews();
			webView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed for every action. It reports a cancel to the game request listener if
		// one is set, and then finishes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onSelectedResult(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every activity result is handed to FacebookCore before the default handling.
		FacebookCore.getInstance().onActivityResult(requestCode, resultCode,
				data);

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void drawLayout(int action) {
		final int unixTime = Integer.valueOf(FParame.getThisUnixTime());
		// Action 3 gets a layout holding a full-screen WebView. Other actions get an invisible
		// overlay whose touch listener returns false, so the overlay never consumes touches.
		if (action == 3) {
			rootlayout = new RelativeLayout(this);
			rootlayout.setId(unixTime);
			RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.FILL_PARENT,
					android.view.ViewGroup.LayoutParams.FILL_PARENT);
			addContentView(rootlayout, rootParams);

			webView = new WebView(this);

			ViewGroup.LayoutParams webParams = new ViewGroup.LayoutParams(
					android.view.ViewGroup.LayoutParams.FILL_PARENT,
					android.view.ViewGroup.LayoutParams.FILL_PARENT);
			webView.setLayoutParams(webParams);
			rootlayout.addView(webView);

		} else {

			rootlayout = new RelativeLayout(this);
			rootlayout.setBackgroundResource(android.R.color.transparent);
			rootlayout.setId(unixTime);
			RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.FILL_PARENT,
					android.view.ViewGroup.LayoutParams.FILL_PARENT);
			// getBackground is non-null only because the transparent resource was set above.
			rootlayout.getBackground().setAlpha(0);
			addContentView(rootlayout, rootParams);

			rootlayout.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					return false;
				}
			});

		}

	}

	/**
	 * A null or empty selection reports a cancel and finishes. Otherwise the intent's extras are
	 * reused with "to" set to the selection and "action" forced to 2, and the request dialog
	 * starts. The WebView is then removed on the UI thread while the request is pending, and the
	 * request callbacks finish the activity.
	 */
	private void onSelectedResult(String selection) {

		if (selection == null || selection.length() < 1) {

			if (fbgamerequestlistener != null) {
				fbgamerequestlistener.onCancel();
			}
			this.finish();
		} else {
			Bundle bundle = this.getIntent().getExtras();
			bundle.putString("to", selection);
			bundle.putInt("action", 2);
			gameRequest(bundle);

			FbActivity.this.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	                    try {
	                    	// Both Exception and Error are caught, so a failed removal is only
	                    	// printed and the request still goes ahead.
	                    	rootlayout.removeView(webView);
	                    }  catch (Exception e) {
	                        e.printStackTrace();
	                    } catch (Error e){
	                        e.printStackTrace();
	                    }
	            }
	    	});
		}
	}
	
	/**
	 * The picker page calls these methods through the name JSInterface. WebView runs them on its
	 * own background thread, not the UI thread, which is why later view changes are posted with
	 * runOnUiThread.
	 */
	private class JSInterface {
        @JavascriptInterface
        public void onSubmit(final String selection) {
            Log.d("FbActivity", selection);
            if (selection == null || selection.length() < 0) {
                onSelectedResult(null);
            } else {
                onSelectedResult(selection);
            }
        }

        @JavascriptInterface
        public void onLoadCompleted(final int pageSize) {
            Log.d("FbActivity", String.valueOf(pageSize));
            // A page size of 0 or less keeps FacebookCore's current pageSize. The friend fetch
            // runs in either case.
            if(pageSize > 0){
                core.pageSize = pageSize;
            }
            getInvitableFriends();
        }


        @JavascriptInterface
        public void onCancel() {
            onSelectedResult(null);
        }

        @JavascriptInterface
        public void prePage(String q) {
            if (!core.isEmpty(q)) {
                // Keeps only the query after the first '?'. For "list?after=AB" the index is 4, so
                // substring(5) gives "after=AB"; a string with no '?' is stored whole.
                int index = q.indexOf("?");
                if (index != -1) {
                    q = q.substring(++index);
                }
                core.preInvitableFriendsURL = q;
                getPreInvitableFriends();
            }
        }

        @JavascriptInterface
        public void nextPage(String q) {
            if (!core.isEmpty(q)) {
                int index = q.indexOf("?");
                if (index != -1) {
                    q = q.substring(++index);
                }
                core.nextInvitableFriendsURL = q;
                getNextInvitableFriends();
            }
        }

        @JavascriptInterface
        public void onError(String message) {
            // An error from the page ends the flow with onError to the game request listener, if
            // one is set.
            if (fbgamerequestlistener != null) {
                fbgamerequestlistener.onError(message);
            }
            FbActivity.this.finish();
        }
        
        @JavascriptInterface
        public void showMessage(String message) {
            Toast.makeText(FbActivity.this.getBaseContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    private class MyWebChromeClient extends WebChromeClient {
        private Context _context;
        public MyWebChromeClient(Context context) {
            this._context = context;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // The dialog can't be cancelled and is closed only by OK. But result.confirm() runs
            // right after show, so the page's script resumes without waiting for the tap.
            AlertDialog.Builder b = new AlertDialog.Builder(view.getContext());
            b.setTitle("").setMessage(message).setPositiveButton("OK", null);

            // swallow all keys so the alert cannot be dismissed by back
            b.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return true;
                }
            });
            b.setCancelable(false);
            b.create().show();
            result.confirm();
            return true;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            // The remaining callbacks defer to WebChromeClient's default handling.
            return super.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        @Override
        public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
            return super.onJsBeforeUnload(view, url, message, result);
        }

        @Override
        public void onCloseWindow(WebView w) {
            super.onCloseWindow(w);
        }
    }
	
}
