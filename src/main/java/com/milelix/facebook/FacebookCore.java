/*
 * A lazily created singleton wraps the Facebook SDK for login, app invites, game requests, link
 * sharing and Graph API calls. Callers run init once with a Context and then call the action
 * methods, each of which creates a fresh callbackManager or loginCallbackManager and registers a
 * caller-supplied or default callback. The hosting activity must pass its results to
 * onActivityResult, which hands them to both managers, and onComplete drops both. Game requests,
 * shares and friend lookups test accessToken through isLoggedIn and, when it is null, log in first
 * and continue from the login success callback. The static isRunning flag is raised by these
 * actions.
 */
package com.milelix.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.milelix.facebook.callback.GetInvitableFriendCallback;
import com.milelix.facebook.callback.MyFacebookGameInviteCallback;
import com.milelix.facebook.callback.MyFacebookGetUserInfoCallback;
import com.milelix.facebook.callback.MyFacebookInviteCallback;
import com.milelix.facebook.callback.MyFacebookLoginCallback;
import com.milelix.facebook.callback.MyFacebookShareCallback;
import com.milelix.facebook.vo.UserInfoVo;
import com.milelix.listener.FacebookGameRequestListener;
import com.milelix.listener.FacebookGetInvitableFriendListener;
import com.milelix.listener.FacebookShareListener;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class FacebookCore {

    /**
     * Created on the first getInstance call; the constructor is protected, so outside code obtains
     * the shared object through getInstance.
     */
    protected static FacebookCore _instance;

    /**
     * Token passed to every Graph request and tested by isLoggedIn; within this class it is only
     * read, and logout sets it to null.
     */
    public AccessToken accessToken;
    public Context context;
    /**
     * Static and shared by all callers; invite, inviteGame, share and getInvitableFriends set it
     * to true, and only the login success path of getInvitableFriends sets it back to false.
     */
    public static boolean isRunning = false;
    public String preInvitableFriendsURL = "";
    public String nextInvitableFriendsURL = "";
    /**
     * Sent as the "limit" parameter by getInvitableFriends.
     */
    public int pageSize = 5;
    public UserInfoVo userInfoVo = new UserInfoVo();
    /**
     * Replaced by every invite, inviteGame and share call, so only the most recent dialog's
     * callback is reachable through onActivityResult.
     */
    public CallbackManager callbackManager;
    /**
     * Set by each login and cleared by onActivityResult after one result.
     */
    public CallbackManager loginCallbackManager;

    protected FacebookCore() {
    }

    /**
     * The context is stored only when the SDK was not yet initialized, so if the SDK was already
     * initialized, context keeps its previous value and may stay null.
     */
    public void init(Context context) {

        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(context);
            FacebookSdk.setIsDebugEnabled(true);
            this.context = context;
        }

    }

    /**
     * Each call creates a fresh loginCallbackManager, so only the latest login's callback receives
     * the result through onActivityResult. A null callback falls back to MyFacebookLoginCallback.
     * An exception is reported to the callback's onError.
     */
    public void login(final Activity activity, FacebookCallback<LoginResult> callback) {
        try {
            LoginManager loginManager = LoginManager.getInstance();
            loginCallbackManager = CallbackManager.Factory.create();

            if (callback == null) {
                callback = new MyFacebookLoginCallback();
            }

            loginManager.registerCallback(loginCallbackManager, callback);

            loginManager.logInWithReadPermissions(activity,
                    Arrays.asList("public_profile", "user_friends"));
        } catch (Exception ex) {
            // If LoginManager.getInstance or the factory throws before the default callback is
            // assigned, callback can still be null here, hence the check.
            if (callback != null) {
                callback.onError(new FacebookException(ex.toString()));
            }
        }
    }

    /**
     * Clearing the token makes isLoggedIn false, so later invites and shares go through login
     * first.
     */
    public void logout() {
        LoginManager.getInstance().logOut();
        accessToken = null;
        userInfoVo = new UserInfoVo();
    }

    /**
     * Returns true once the invite dialog is shown, and false when AppInviteDialog.canShow is
     * false or any exception is thrown and swallowed. Unlike inviteGame and share, it does not
     * check isLoggedIn first.
     */
    public boolean invite(final Activity activity, String appLinkUrl, String previewImageUrl, FacebookCallback<AppInviteDialog.Result> callback) {
        try {

            if (AppInviteDialog.canShow()) {
                AppInviteContent content = new AppInviteContent.Builder()
                        .setApplinkUrl(appLinkUrl)
                        .setPreviewImageUrl(previewImageUrl)
                        .build();

                AppInviteDialog dialog = new AppInviteDialog(activity);

                if (callback == null) {
                    callback = new MyFacebookInviteCallback();
                }

                callbackManager = CallbackManager.Factory.create();

                dialog.registerCallback(callbackManager, callback);
                // isRunning is set only after canShow passes, so a false return leaves the flag
                // unchanged.
                isRunning = true;

                AppInviteDialog.show(activity, content);

                return true;
            }

        } catch (Exception ex) {

        }

        return false;

    }


    /**
     * Passes null object_id and actionType, so the request carries neither an object nor an action
     * type.
     */
    public boolean inviteGame(final Activity activity, String message, FacebookCallback<MyGameRequestDialog.Result> callback, String title, String data, String to, final FacebookGameRequestListener mListener) {
        return inviteGame(activity, message, callback, title, data, to, null, null, mListener);
    }

    /**
     * Returns true once the dialog is shown or a login is started for it, and false if canShow
     * fails or anything throws, including the object_id check below. isRunning is set before
     * canShow, so it stays true even when false is returned.
     */
    public boolean inviteGame(final Activity activity, String message, FacebookCallback<MyGameRequestDialog.Result> callback, String title, String data, String to, String object_id, GameRequestContent.ActionType actionType, final FacebookGameRequestListener mListener) {

        try {
            isRunning = true;

            if (GameRequestDialog.canShow()) {
                GameRequestContent.Builder builder = new GameRequestContent.Builder().setMessage(message);
                if (!isEmpty(to)) {
                    builder = builder.setTo(to);
                }

                if (!isEmpty(title)) {
                    builder = builder.setTitle(title);
                }

                if (!isEmpty(data)) {
                    builder = builder.setData(data);
                }

                // SEND or ASKFOR without an object_id throws here; the catch below turns this into
                // a false return with no dialog shown.
                if (GameRequestContent.ActionType.SEND.equals(actionType) ||
                        GameRequestContent.ActionType.ASKFOR.equals(actionType)) {
                    if (object_id == null || object_id.length() < 1) {
                        throw new FacebookException("object_id is empty!");
                    }
                }

                // An object_id given without an action type defaults to SEND, for example
                // object_id "42" with null actionType is sent as SEND for "42".
                if (object_id != null && actionType == null) {
                    actionType = GameRequestContent.ActionType.SEND;
                }

                if (null != object_id) {
                    builder = builder.setObjectId(object_id);
                }

                if (actionType != null) {
                    builder = builder.setActionType(actionType);
                }

                final GameRequestContent content = builder.build();

                if (callback == null) {
                    callback = new MyFacebookGameInviteCallback(mListener);
                }

                callbackManager = CallbackManager.Factory.create();

                final MyGameRequestDialog dialog = new MyGameRequestDialog(activity);

                // Uses the subclass registration so the callback receives
                // MyGameRequestDialog.Result with the recipient ids.
                dialog.registerMyCallback(callbackManager, callback);

                // When logged out, the dialog opens only from the login success callback; a
                // cancelled or failed login reaches just MyFacebookLoginCallback's own handling,
                // yet this method has already returned true.
                if (!isLoggedIn()) {
                    this.login(activity, new MyFacebookLoginCallback() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            super.onSuccess(loginResult);
                            dialog.show(content);
                        }
                    });
                } else {
                    dialog.show(content);
                }
                return true;
            }
        } catch (Exception ex) {

        }
        return false;

    }

    /**
     * Supplies null peopleIds, placeId and ref; isRunning is set both here and in the full
     * overload.
     */
    public boolean share(String contentTitle, String contentDescription, String contentUrl, String imageUrl, Activity activity, FacebookCallback<Sharer.Result> callback, final FacebookShareListener mListener) {
        isRunning = true;
        return share(contentTitle, contentDescription, contentUrl, imageUrl, activity, callback, null, null, null, mListener);
    }

    public boolean share(String contentTitle, String contentDescription, String contentUrl, String imageUrl, Activity activity, FacebookCallback<Sharer.Result> callback, List<String> peopleIds, String placeId, String ref, final FacebookShareListener mListener) {
        isRunning = true;

        try {


            // The manager and dialog are created before the canShow check, so callbackManager is
            // replaced even when this method returns false.
            callbackManager = CallbackManager.Factory.create();
            final ShareDialog dialog = new ShareDialog(activity);
            if (callback == null) {
                callback = new MyFacebookShareCallback(mListener);
            }

            dialog.registerCallback(callbackManager, callback);

            if (ShareDialog.canShow(ShareLinkContent.class)) {
                ShareLinkContent.Builder builder = new ShareLinkContent.Builder()
                        .setContentTitle(contentTitle)
                        .setContentDescription(contentDescription)
                        .setContentUrl(Uri.parse(contentUrl))
                        .setImageUrl(Uri.parse(imageUrl));
                if (peopleIds != null) {
                    builder = builder.setPeopleIds(peopleIds);
                }

                if (!isEmpty(placeId)) {
                    builder = builder.setPlaceId(placeId);
                }
                if (!isEmpty(ref)) {
                    builder = builder.setRef(ref);
                }

                final ShareLinkContent content = builder.build();

                // As in inviteGame, a logged-out caller gets true immediately, and the share
                // dialog opens only after login succeeds.
                if (!isLoggedIn()) {
                    this.login(activity, new MyFacebookLoginCallback() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            super.onSuccess(loginResult);
                            dialog.show(content);
                        }
                    });
                } else {
                    dialog.show(content);
                }
                return true;
            }


        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Every result is offered to both managers. loginCallbackManager is nulled after its first
     * result, while callbackManager persists until onComplete or the next dialog call replaces it.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (callbackManager != null)
            callbackManager.onActivityResult(requestCode, resultCode, data);
        if (loginCallbackManager != null) {
            loginCallbackManager.onActivityResult(requestCode, resultCode, data);
            loginCallbackManager = null;
        }
    }


    /**
     * Dropping both managers means later results passed to onActivityResult reach no callback
     * until a new action registers one.
     */
    public void onComplete() {
        callbackManager = null;
        loginCallbackManager = null;
    }


    /**
     * A null token falls back to the cached accessToken, and a null or empty fields value becomes
     * the default field list. The request runs asynchronously and its result goes only to
     * MyFacebookGetUserInfoCallback.
     */
    public void getUserInfo(AccessToken at, String fields) {

        if (at == null) {
            at = accessToken;
        }

        if (isEmpty(fields)) {
            fields = "id,name,link,gender,email,picture,locale";
        }

        GraphRequest request = GraphRequest.newMeRequest(at, new MyFacebookGetUserInfoCallback());
        Bundle parameters = new Bundle();
        parameters.putString("fields", fields);
        request.setParameters(parameters);
        request.executeAsync();

    }

    /**
     * Not synchronized, so concurrent first calls from different threads could each create an
     * instance.
     */
    public static FacebookCore getInstance() {
        if (_instance == null) {
            _instance = new FacebookCore();
        }
        return _instance;
    }

    /**
     * Requests up to pageSize entries (5 by default) from /me/invitable_friends, logging in first
     * when no token is cached; isRunning is set while the login screen is open. Login cancel or
     * error is forwarded to mListener when it is not null.
     */
    public void getInvitableFriends(Activity activity, final FacebookGetInvitableFriendListener mListener) {

        // Declared final so the login success callback can reuse the same parameters after logging
        // in.
        final Bundle bundle = new Bundle();
        bundle.putInt("limit", pageSize);

        final GraphRequest.Callback callback = new GetInvitableFriendCallback(mListener);


        if (!isLoggedIn()) {
            isRunning = true;
            this.login(activity, new MyFacebookLoginCallback() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    super.onSuccess(loginResult);
                    isRunning = false;
                    // Goes through getInstance rather than this, which is the same object whenever
                    // this one came from getInstance.
                    FacebookCore.getInstance().api("/me/invitable_friends", bundle, callback);
                }

                @Override
                public void onCancel() {
                    super.onCancel();
                    if (mListener != null)
                        mListener.onCancel();
                }

                @Override
                public void onError(FacebookException ex) {
                    super.onError(ex);
                    if (mListener != null)
                        mListener.onError(ex.getMessage());
                }
            });
        } else {
            api("/me/invitable_friends", bundle, callback);
        }
    }

    /**
     * Sends a request for the path with the cached accessToken and the given parameters; it runs
     * asynchronously and returns nothing, so results arrive only through callback.
     */
    public void api(String graphPath, Bundle parameters, GraphRequest.Callback callback) {
        GraphRequest request;

        request = GraphRequest.newGraphPathRequest(accessToken, graphPath, callback);
        request.setParameters(parameters);
        request.executeAsync();

    }


    /**
     * Sends a POST to the path with the JSON object as the body, using the cached accessToken,
     * asynchronously.
     */
    public void api(String graphPath, JSONObject parameters, GraphRequest.Callback callback) {
        GraphRequest request;

        request = GraphRequest.newPostRequest(accessToken, graphPath, parameters, callback);
        request.executeAsync();

    }

    /**
     * Tests only that a token is cached; it does not check expiry.
     */
    public boolean isLoggedIn() {
        return accessToken != null;
    }

    /**
     * Whitespace-only strings count as non-empty.
     */
    public boolean isEmpty(String str) {
        return str == null || "".equals(str);
    }

    public Bundle parseURL(String url) {
        Bundle params = new Bundle();
        if (isEmpty(url))
            return params;
        // Only text after the first "?" is parsed; without a "?", the whole string is treated as
        // the query.
        int index = url.indexOf("?");
        if (index != -1) {
            url = url.substring(index + 1);
        }
        String[] items = url.split("&");
        for (String item : items) {
            index = item.indexOf("=");
            // Items with no "=" or with "=" at position 0 (an empty key) are skipped.
            if (index > 0) {
                try {
                    // Each key and value is decoded after splitting, so an encoded "%26" or "%3D"
                    // stays in its value. If decoding fails, the raw item is kept.
                    params.putString(URLDecoder.decode(item.substring(0, index), "UTF-8"),
                            URLDecoder.decode(item.substring(index + 1), "UTF-8"));
                } catch (Exception ex) {
                    params.putString(item.substring(0, index), item.substring(index + 1));
                }
            }
        }
        return params;
    }

}
