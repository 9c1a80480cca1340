/*
 * Background task that turns a Google account email and an OAuth scope into the account's Google
 * id. doInBackground asks the subclass for a token and calls the Google userinfo endpoint with it.
 * It then reads the id field from the JSON reply and returns it together with the email, starting
 * GoogleAuth.GoPassport on success. Any reply other than OK sends LoginActivity back to its main
 * URL, and an unauthorized reply also invalidates the token.
 */
package com.milelix.google;

import android.os.AsyncTask;
import android.util.Log;

import com.milelix.activity.LoginActivity;
import com.google.android.gms.auth.GoogleAuthUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractGetNameTask extends AsyncTask<Void, Void, String[]> {
    private static final String TAG = "TokenInfoTask";
    private static final String NAME_KEY = "given_name";

    protected String   mScope;
    protected String	mEmail;

    /**
     * Package-private, so only classes in this package can build the task; subclasses read mScope
     * and mEmail in fetchToken.
     */
    AbstractGetNameTask(String email, String scope) {
        this.mScope = scope;
        this.mEmail = email;
    }

    @Override
    protected String[] doInBackground(Void... params) {
        try {
            // The id slot is null when no token was obtained or the server refused. In that case
            // callers get a non-null array whose first element is null, while a null array means
            // an exception.
            return new	String[] { fetchGoogleIdFromProfileServer(), mEmail } ;
        } catch (IOException ex) {
            Log.i(TAG, " try doInBackground false #1");
            return null;
        }catch (JSONException ex) {
            Log.i(TAG, " try doInBackground false #2");
            return null;
        }
    }

    /** Where the Google userinfo is asked for; a run on this machine points it at the backend stand-in. */
    public static String USERINFO_URL = "https://www.googleapis.com/oauth2/v2/userinfo?";

    private String fetchGoogleIdFromProfileServer() throws IOException, JSONException {
        String token = fetchToken();
        if (token == null) {
             Log.i(TAG,  "token == null" );
            // error already handled in fetchToken()
            return null;
        }

        // USERINFO_URL ends in "?", so the request reads "...userinfo?access_token=TOKEN".
        URL url = new URL(USERINFO_URL + "access_token=" + token);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        int sc = con.getResponseCode();
        if (sc == HttpURLConnection.HTTP_OK) {
            InputStream	is = con.getInputStream();
            String googleId;
            try {
                googleId =	getGoogleId(readResponse(is));
            } finally {
                is.close();
            }
            GoogleAuth.GoPassport();
            return	googleId;
        }
        else if	(sc ==	HttpURLConnection.HTTP_UNAUTHORIZED) {
            // Invalidating drops the cached token, so a later fetchToken gets a fresh one instead
            // of the rejected value.
            GoogleAuthUtil.invalidateToken(LoginActivity._activity,	token);
            LoginActivity.ReturnMainURL();
            Log.i(TAG,  "Server auth error: " + readResponse(con.getErrorStream()) );
            return null;
        }
        else {
            Log.i(TAG,  "Server auth error: " + readResponse(con.getErrorStream()) );
            LoginActivity.ReturnMainURL();
            return null;
        }
    }

    private static String readResponse(InputStream is) throws IOException {
        ByteArrayOutputStream	bos =	new ByteArrayOutputStream();
        byte[] data	= new byte[2048];
        int len	= 0;
        // read returns -1 at end of stream, which ends the loop. The bytes are decoded as UTF-8
        // only once at the end, so a multi-byte character split across two reads stays whole.
        while	((len	=	is.read(data, 0, data.length))	>=	0) {
            bos.write(data, 0, len);
        }
        return new	String(bos.toByteArray(), "UTF-8");
    }

    private String getFirstName(String jsonData) throws JSONException {
        JSONObject profile = new JSONObject(jsonData);
        return	profile.getString(NAME_KEY);
    }

    private String getGoogleId(String jsonData) throws JSONException {
        JSONObject profile = new JSONObject(jsonData);
        // getString throws JSONException when id is absent, and doInBackground turns that into a
        // null result.
        return	profile.getString("id");
    }

    /**
     * Gets an authentication token; returns null if it could not be obtained.
     */
    protected abstract String fetchToken() throws IOException;
}
