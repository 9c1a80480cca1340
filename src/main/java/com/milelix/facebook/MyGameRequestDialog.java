/*
 * Extends GameRequestDialog with its own result processor so that the success callback gets this
 * class's Result, holding the request id and the recipient ids read from the result bundle.
 * FacebookCore.inviteGame creates it, registers through registerMyCallback with a fresh
 * CallbackManager, and then shows it. A result arrives when the activity forwards onActivityResult
 * to that manager, which runs the handler registered under this dialog's request code.
 */
package com.milelix.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.AppCall;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.internal.ResultProcessor;
import com.facebook.share.internal.ShareInternalUtility;
import com.facebook.share.widget.GameRequestDialog;

import java.util.ArrayList;

public class MyGameRequestDialog extends GameRequestDialog {
    public MyGameRequestDialog(Activity activity) {
        super(activity);
    }

    /**
     * Only managers made by CallbackManager.Factory are CallbackManagerImpl instances; any other
     * manager causes a FacebookException.
     */
    public final void registerMyCallback(CallbackManager callbackManager, FacebookCallback<MyGameRequestDialog.Result> callback) {
        if (!(callbackManager instanceof CallbackManagerImpl)) {
            throw new FacebookException("Unexpected CallbackManager, please use the provided Factory.");
        } else {
            this.registerMyCallbackImpl((CallbackManagerImpl) callbackManager, callback);
        }
    }

    protected void registerMyCallbackImpl(CallbackManagerImpl callbackManager, final FacebookCallback<MyGameRequestDialog.Result> callback) {
        // A null callback gives a null processor, but the handler is still registered and still
        // calls handleActivityResult.
        final ResultProcessor resultProcessor = callback == null ? null : new ResultProcessor(callback) {
            public void onSuccess(AppCall appCall, Bundle results) {
                if (results != null) {
                    ArrayList to = new ArrayList();

                    // recipient ids arrive as to[0], to[1], ...
                    for(int i = 0; i < 50; ++i) {
                        String key = "to[" + i + "]";
                        String value = results.getString(key);
                        if (value == null) {
                            break;
                        }

                        to.add(value);
                    }

                    String requestId = results.getString("request");
                    callback.onSuccess(new MyGameRequestDialog.Result(requestId, to));
                } else {
                    // A null result bundle is reported as a cancellation.
                    this.onCancel(appCall);
                }

            }
        };
        callbackManager.registerCallback(this.getRequestCode(), new CallbackManagerImpl.Callback() {
            public boolean onActivityResult(int resultCode, Intent data) {
                return ShareInternalUtility.handleActivityResult(MyGameRequestDialog.this.getRequestCode(), resultCode, data, resultProcessor);
            }
        });
    }

    /**
     * The constructor is private, so only this dialog creates results; the fields are public and
     * can be modified after delivery.
     */
    public static final class Result {
        public String requestId;
        public ArrayList<String> toIds;

        private Result(String requestId, ArrayList<String> toIds) {
            this.requestId = requestId;
            this.toIds = toIds;
        }

        public String getRequestId() {
            return this.requestId;
        }

        public ArrayList<String> getToIds() {
            return this.toIds;
        }
    }
}
