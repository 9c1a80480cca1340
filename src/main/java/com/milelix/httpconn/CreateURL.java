/*
 * Builds the GET request URLs sent to the SDK backend. Each public builder fills a HashMap with
 * session values from FParame._LoginData, fixed group and api names and its own arguments. It then
 * merges in the device fields from CreateBasicParame and hands the map to CreateParame, which adds
 * the app fields, the time and the client key and joins the pairs into a query. FParame._LoginData
 * and FParame._appData are read at call time, so they must be filled before a builder runs. Any
 * value missing from them is dropped from the query rather than sent empty.
 */
package com.milelix.httpconn;

import android.content.Context;
import android.util.Log;

import com.milelix.login.Passport;
import com.milelix.login.RunupUserKey;
import com.milelix.main.Funmilyframework;
import com.milelix.tools.FParame;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class CreateURL {
    /**
     * Public literal holding the same method value that CreateTokenLoginURL writes into its map.
     */
    public static String APIMETHOD = "method=tokenLogin";
    public static String TAG = "FCreateURL";

    /**
     * Requests a token for an existing order under group Recharge and api Funtoken, sending
     * orderNO as orderno next to the player's uid, openid, sid and access token; a null orderNO is
     * dropped by getArrayURL instead of being sent.
     */
    @SuppressWarnings("unchecked")
    public static String CreateGetTokenURL(String orderNO)
    {
        Log.d(TAG, "CreateGetTokenURL #1");

        HashMap<String, String> Parameter = new HashMap<String, String>();

        Parameter.put("uid", FParame._LoginData.get("user_id"));
        Parameter.put("mode", FParame._LoginData.get("mode"));
        // openid is read from the game_account entry of the login data.
        Parameter.put("openid", FParame._LoginData.get("game_account"));
        Parameter.put("sid", FParame._LoginData.get("sid"));

        Parameter.put("access_token", FParame._LoginData.get("access_token"));
        Parameter.put("group", "Recharge");
        Parameter.put("api", "Funtoken");
        Parameter.put("orderno", orderNO);

        // The device fields are merged after the builder's own keys, so any key with the same
        // name, such as uuid, ends up holding the device value.
        Parameter.putAll(CreateBasicParame());
        String URLParameter = CreateParame(Parameter);
        // The full URL, including access token and client key, is logged only when
        // Funmilyframework.Runup_Debug is set.
        if (Funmilyframework.Runup_Debug) Log.d(TAG, FParame.APIURL + "?" + URLParameter);

        Parameter.clone();

        return FParame.APIURL + "?" + URLParameter;
    }

    /**
     * Asks for a new order number for game_pid under group Recharge and api Orderno, with pay_code
     * fixed to google.
     */
    @SuppressWarnings("unchecked")
    public static String CreateInvoiceNumURL(String game_pid, String conn_sales_number) {
        Log.d(TAG, "CreateInvoiceNumURL #1");

        HashMap<String, String> Parameter = new HashMap<String, String>();

        Parameter.put("product_id", game_pid);

        // coopersalesnumber is optional: with a null conn_sales_number the key is left out of the
        // map entirely.
        if (conn_sales_number != null)
            Parameter.put("coopersalesnumber", conn_sales_number);

        Parameter.put("uid", FParame._LoginData.get("user_id"));
        Parameter.put("mode", FParame._LoginData.get("mode"));
        Parameter.put("openid", FParame._LoginData.get("game_account"));
        Parameter.put("sid", FParame._LoginData.get("sid"));
        Parameter.put("pay_code", "google");

        Parameter.put("access_token", FParame._LoginData.get("access_token"));
        Parameter.put("group", "Recharge");
        Parameter.put("api", "Orderno");
        Parameter.putAll(CreateBasicParame());
        String URLParameter = CreateParame(Parameter);
        if (Funmilyframework.Runup_Debug) Log.d(TAG, FParame.APIURL + "?" + URLParameter);

        Parameter.clone();

        return FParame.APIURL + "?" + URLParameter;
    }

    /**
     * Assembled by hand instead of through CreateParame: a fixed host and query with only app_id
     * appended, and no time, device fields or client key. A null app_id becomes the text null in
     * the URL.
     */
    public static String CreateADCodeURL() {
        return "http://mobile.gamesdk.example/openapi/index.php?method=publicapi&api=tracker&app_id="
                + FParame._appData.get("app_id");
    }

    /**
     * A recovery produces exactly the same request as a purchase check, built by
     * CreatePurchaseURL.
     */
    public static String CreateRecoveryURL(String recovery_id, String recovery_signature, String recovery_sign) {
        return CreatePurchaseURL(recovery_id, recovery_signature, recovery_sign);
    }

    /**
     * Sends a completed purchase to api Checkgg, with the product id under productid; only the
     * signature and user token pass through FParame.UREncode before entering the map, and the
     * other values go in as stored.
     */
    @SuppressWarnings("unchecked")
    public static String CreatePurchaseURL(String recovery_id, String recovery_signature, String recovery_sign)
    {
        Log.d(TAG, "CreatePurchaseURL #1");

        HashMap<String, String> Parameter = new HashMap<String, String>();

        Parameter.put("productid", recovery_id);

        Parameter.put("uid", (String) FParame._LoginData.get("user_id"));
        Parameter.put("openid", (String) FParame._LoginData.get("game_account"));
        Parameter.put("mode", (String) FParame._LoginData.get("mode"));
        Parameter.put("sid", (String) FParame._LoginData.get("sid"));

        Parameter.put("signature", FParame.UREncode(recovery_signature));
        Parameter.put("usertoken", FParame.UREncode(recovery_sign));

        Parameter.put("access_token", (String) FParame._LoginData.get("access_token"));
        Parameter.put("group", "Recharge");
        Parameter.put("api", "Checkgg");

        Parameter.putAll(CreateBasicParame());
        String URLParameter = CreateParame((HashMap<String, String>) Parameter);

        if (Funmilyframework.Runup_Debug) Log.d(TAG, FParame.APIURL + "?" + URLParameter);

        Parameter.clone();

        return FParame.APIURL + "?" + URLParameter;
    }

    /**
     * Fetches the server list with only access_token and mode from the session; no uid or sid is
     * sent.
     */
    @SuppressWarnings("unchecked")
    public static String CreateServerListURL() {
        Log.d(TAG, " CreateServerListURL ");

        HashMap<String, String> Parameter = new HashMap<String, String>();

        Parameter.put("access_token", FParame._LoginData.get("access_token"));
        Parameter.put("mode", FParame._LoginData.get("mode"));
        Parameter.put("group", "game");
        Parameter.put("api", "server");
        Parameter.putAll(CreateBasicParame());

        String URLParameter = CreateParame(Parameter);

        if (Funmilyframework.Runup_Debug) Log.d(TAG, FParame.APIURL + "?" + URLParameter);

        Parameter.clone();

        return FParame.APIURL + "?" + URLParameter;
    }

    /**
     * Activation request for the current server; when FParame.SingleServerMode is set the sid sent
     * is "0" instead of the logged-in sid.
     */
    @SuppressWarnings("unchecked")
    public static String CreateOpenIdURL() {
        Log.d(TAG, " CreateOpenIdURL ");
        String serverid = (FParame.SingleServerMode) ? "0" : FParame._LoginData.get("sid");
        HashMap<String, String> Parameter = new HashMap<String, String>();

        Parameter.put("access_token", FParame._LoginData.get("access_token"));
        Parameter.put("mode", FParame._LoginData.get("mode"));
        Parameter.put("group", "game");
        Parameter.put("api", "active");
        Parameter.put("sid", serverid);
        Parameter.putAll(CreateBasicParame());

        String URLParameter = CreateParame(Parameter);

        if (Funmilyframework.Runup_Debug) Log.d(TAG, FParame.APIURL + "?" + URLParameter);

        Parameter.clone();

        return FParame.APIURL + "?" + URLParameter;
    }

    /**
     * Requests a recovery code for the logged-in uid under group game, api recover.
     */
    @SuppressWarnings({ "unchecked" })
    public static String CreateRecoverCodeURL() {
        Log.d(TAG, " CreateRecoverCodeURL  ");

        HashMap<String, String> Parameter = new HashMap<String, String>();

        Parameter.put("access_token", FParame._LoginData.get("access_token"));
        Parameter.put("mode", FParame._LoginData.get("mode"));
        Parameter.put("group", "game");
        Parameter.put("api", "recover");
        Parameter.put("uid", FParame._LoginData.get("user_id"));
        Parameter.putAll(CreateBasicParame());

        String URLParameter = CreateParame(Parameter);
        if (Funmilyframework.Runup_Debug) Log.d(TAG, FParame.APIURL + "?" + URLParameter);

        Parameter.clone();
        return FParame.APIURL + "?" + URLParameter;

    }

    /**
     * The caller's map supplies the role fields and is modified in place: it receives the session,
     * group, api, sid and device keys here and the app fields in CreateParame. Reusing one map
     * across calls therefore carries those keys forward.
     */
    @SuppressWarnings("unchecked")
    public static String CreateRoleURL(HashMap<String, String> parameters) {
        Log.d(TAG, " CreateRoleURL ");
        HashMap<String, String> Parameter = parameters;
        Parameter.put("access_token", FParame._LoginData.get("access_token"));
        Parameter.put("mode", FParame._LoginData.get("mode"));
        Parameter.put("group", "game");
        Parameter.put("api", "role");
        Parameter.put("sid", FParame._LoginData.get("sid"));
        Parameter.putAll(CreateBasicParame());

        String URLParameter = CreateParame(Parameter);
        if (Funmilyframework.Runup_Debug) Log.d(TAG, FParame.APIURL + "?" + URLParameter);

        Parameter.clone();
        return FParame.APIURL + "?" + URLParameter;
    }

    /**
     * Same request as CreateRoleURL except that sid is not taken from the session, so a server id
     * is sent only if the caller's map already holds sid.
     */
    @SuppressWarnings("unchecked")
    public static String CreateRoleASServerIdURL(HashMap<String, String> parameters) {
        Log.d(TAG, " CreateRoleURL ");
        HashMap<String, String> Parameter = parameters;

        Parameter.put("access_token", FParame._LoginData.get("access_token"));
        Parameter.put("mode", FParame._LoginData.get("mode"));
        Parameter.put("group", "game");
        Parameter.put("api", "role");
        Parameter.putAll(CreateBasicParame());

        String URLParameter = CreateParame(Parameter);
        if (Funmilyframework.Runup_Debug) Log.d(TAG, FParame.APIURL + "?" + URLParameter);

        Parameter.clone();
        return FParame.APIURL + "?" + URLParameter;
    }

    /**
     * Uses api active like CreateOpenIdURL but identifies the server by server_index instead of
     * sid.
     */
    @SuppressWarnings({ "unchecked" })
    public static String CreateActsIdURL(String server_index) {
        Log.d(TAG, " CreateActsIdURL ");

        HashMap<String, String> Parameter = new HashMap<String, String>();

        Parameter.put("access_token", FParame._LoginData.get("access_token"));
        Parameter.put("mode", FParame._LoginData.get("mode"));
        Parameter.put("group", "game");
        Parameter.put("api", "active");
        Parameter.put("server_index", server_index);
        Parameter.putAll(CreateBasicParame());

        String URLParameter = CreateParame(Parameter);

        if (Funmilyframework.Runup_Debug) Log.d(TAG, FParame.APIURL + "?" + URLParameter);

        Parameter.clone();
        return FParame.APIURL + "?" + URLParameter;
    }

    /**
     * First login against PlatformURL instead of FParame.APIURL. method is forced to firstLogin,
     * any mode in the caller's map is kept, and the map is modified in place.
     */
    @SuppressWarnings("unchecked")
    public static String CreateLoginURL(HashMap<String, String> parameters, String PlatformURL)
    {
        Log.d(TAG, "Login Step #1");

        Map<String, String> Parameter = parameters;
        Parameter.put("method", "firstLogin");
        Parameter.putAll(CreateBasicParame());
        String URLParameter = CreateParame((HashMap<String, String>) Parameter);
        if (Funmilyframework.Runup_Debug) Log.d(TAG, PlatformURL + "?" + URLParameter);

        return PlatformURL + "?" + URLParameter;
    }

    /**
     * uuid is put after the device fields here, so the supplied uuid replaces device_uuid instead
     * of being replaced by it.
     */
    @SuppressWarnings("unchecked")
    public static String CreateGGLoginURL(HashMap<String, String> parameters, String PlatformURL, String uuid) {
        Log.d(TAG, "Login Step #1");

        Map<String, String> Parameter = parameters;
        Parameter.put("method", "firstLogin");
        Parameter.putAll(CreateBasicParame());
        Parameter.put("uuid", uuid);
        String URLParameter = CreateParame((HashMap<String, String>) Parameter);
        if (Funmilyframework.Runup_Debug) Log.d(TAG, PlatformURL + "?" + URLParameter);

        return PlatformURL + "?" + URLParameter;
    }

    /**
     * login_token and method tokenLogin are written into the caller's map, which must already hold
     * the account fields the platform needs.
     */
    @SuppressWarnings("unchecked")
    public static String CreateTokenLoginURL(HashMap<String, String> parameters, String PlatformURL,String login_token) {
        Log.d(TAG, "CreateTokenLoginURL Step #1");
        Map<String, String> Parameter = parameters;
        Parameter.put("login_token", login_token);
        Parameter.put("method", "tokenLogin");

        Parameter.putAll(CreateBasicParame());
        String URLParameter = CreateParame((HashMap<String, String>) Parameter);
        if (Funmilyframework.Runup_Debug) {
            Log.d(TAG, PlatformURL + "?" + URLParameter);
        }

        return PlatformURL + "?" + URLParameter;
    }

    /**
     * Milelix and Unico logins start from an empty map. Only method, mode, the token (Unico only),
     * and the basic and app fields are sent.
     */
    @SuppressWarnings("unchecked")
    public static String CreateMilelixLoginURL(String PlatformURL) {
        Log.d(TAG, "CreateMilelixLoginURL Step #1");

        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("method", "firstLogin");
        // mode comes from the constant Passport.PLATFORM_MODE, not from the login data.
        parameters.put("mode", Passport.PLATFORM_MODE);
        parameters.putAll(CreateBasicParame());

        String URLParameter = CreateParame(parameters);
        if (Funmilyframework.Runup_Debug) {
            Log.d(TAG, PlatformURL + "?" + URLParameter);
        }

        return PlatformURL + "?" + URLParameter;
    }

    @SuppressWarnings("unchecked")
    public static String CreateUnicoLoginURL(String PlatformURL, String token) {
        Log.d(TAG, "CreateUnicoLoginURL Step #1");

        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("token", token);
        parameters.put("method", "firstLogin");
        // mode is the literal "5" here, where the sibling login builders read a Passport constant.
        parameters.put("mode", "5");
        parameters.putAll(CreateBasicParame());

        String URLParameter = CreateParame(parameters);
        if (Funmilyframework.Runup_Debug) {
            Log.d(TAG, PlatformURL + "?" + URLParameter);
        }

        return PlatformURL + "?" + URLParameter;
    }


        /**
         * Any mode already in the caller's map is overwritten with Passport.FACEBOOK_MODE, and
         * method is forced to firstLogin.
         */
        @SuppressWarnings("unchecked")
    public static String CreateFacebookLoginURL(HashMap<String, String> parameters, String PlatformURL) {
        Log.d(TAG, "CreateFacebookLoginURL Step #1");

        Map<String, String> Parameter = parameters;

        Parameter.put("method", "firstLogin");
        Parameter.put("mode", Passport.FACEBOOK_MODE);

        Parameter.putAll(CreateBasicParame());
        String URLParameter = CreateParame((HashMap<String, String>) Parameter);
        if (Funmilyframework.Runup_Debug) {
            Log.d(TAG, PlatformURL + "?" + URLParameter);
        }

        return PlatformURL + "?" + URLParameter;
    }

    /**
     * Sets only method, so unlike the Facebook builder the mode comes from whatever the caller's
     * map holds.
     */
    @SuppressWarnings("unchecked")
    public static String CreateGoogleLoginURL(HashMap<String, String> parameters,
                                              String PlatformURL) {
        Log.d(TAG, "CreateGoogleLoginURL Step #1");

        Map<String, String> Parameter = parameters;

        Parameter.put("method", "firstLogin");

        Parameter.putAll(CreateBasicParame());
        String URLParameter = CreateParame((HashMap<String, String>) Parameter);
        if (Funmilyframework.Runup_Debug) {
            Log.d(TAG, PlatformURL + "?" + URLParameter);
        }

        return PlatformURL + "?" + URLParameter;
    }

    /**
     * Returns a new map on each call with six keys read from FParame._appData. Some keys differ
     * from their sources: imei carries ad_id, uuid carries device_uuid and device_model reads
     * device_mode. Null lookups stay in the map and are dropped later by getArrayURL.
     */
    @SuppressWarnings("unchecked")
    public static HashMap<String, String> CreateBasicParame() {
        Map<String, String> BasicParame = new HashMap<String, String>();
        BasicParame.put("build_version", FParame._appData.get("build_version"));
        BasicParame.put("mac", FParame._appData.get("device_mac"));
        BasicParame.put("imei", FParame._appData.get("ad_id"));
        BasicParame.put("uuid", FParame._appData.get("device_uuid"));
        BasicParame.put("app_version", FParame._appData.get("app_version"));
        BasicParame.put("device_model", FParame._appData.get("device_mode"));
        return (HashMap<String, String>) BasicParame;
    }

    /**
     * Turns any builder's map into the query string without the leading '?'. It writes into arg,
     * so the caller's map ends up holding these fields as well. The app fields are put after the
     * caller's keys, so they override keys with the same name.
     */
    @SuppressWarnings("unchecked")
    public static String CreateParame(HashMap<String, String> arg) {

        HashMap<String, String> Parameter = arg;

        // One time value per call, put into the map before getClientKey runs, so the time sent is
        // the one present when the key was computed.
        String time = FParame.getUnixTime();
        Parameter.put("facebookappid",FParame._appData.get("fbappid"));
        Parameter.put("package", FParame._appData.get("app_name"));
        Parameter.put("cooper_id", FParame._appData.get("cooper_id"));
        Parameter.put("time", time);
        // getClientKey receives the whole map, so it sees every field put so far, including the
        // raw app_key held under app_secret.
        Parameter.put("app_secret", FParame._appData.get("app_key"));
        Parameter.put("app_id", FParame._appData.get("app_id"));
        Parameter.put("os", "android");

        // the app key is replaced by the signed client key before building the query
        String app_secret = null;
        // If either exception is thrown, app_secret stays null; the put below stores that null and
        // getArrayURL then leaves app_secret out of the query.
        try {
            app_secret = RunupUserKey.getClientKey(Parameter, 1);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Parameter.put("app_secret", app_secret);

        // HashMap iteration order is not defined, so the order of the pairs in the query may
        // differ between runs; nothing here sorts them.
        ArrayList<String> URLArray = getArrayURL(Parameter);
        String query = listToString(URLArray);
        Parameter.clone();
        return query;
    }

    /**
     * Turns the su check into "1" when isRoot is true and "0" otherwise.
     */
    private static String xRoot() {
        if (isRoot())
            return "1";
        else
            return "0";
    }

    /**
     * Checks two fixed su paths in order; the first path that exists and passes isExecutable gives
     * true, and if neither does the result is false.
     */
    private static boolean isRoot() {
        File suFile = new File("/system/bin/su");
        if (suFile.exists() && isExecutable("/system/bin/su")) {
            return true;
        } else if ((suFile = new File("/system/xbin/su")).exists()
                && isExecutable("/system/xbin/su")) {
            return true;
        }
        return false;
    }

    /**
     * Example: a listing line -rwsr-xr-x has 's' at index 3 and gives true, while -rw-r--r-- gives
     * false. Empty output, a line shorter than four characters or an IOException also give false.
     * The child process is destroyed in every case.
     */
    private static boolean isExecutable(String path) {

        Process process = null;
        String lsLine = null;
        char perType = '-';
        boolean result = false;
        try {
            process = Runtime.getRuntime().exec("ls -l " + path);
            BufferedReader buf = new BufferedReader(new InputStreamReader(
                    process.getInputStream()));
            lsLine = buf.readLine();
            // owner execute bit (or setuid) in the "ls -l" permission string
            if (lsLine != null && lsLine.length() >= 4) {
                perType = lsLine.charAt(3);
                if (perType == 's' || perType == 'x') {
                    result = true;
                }
            }

        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        return result;
    }

    /**
     * Builds key=value for each entry. The filter tests the FParame.ReplaceBlank form of the
     * value, but the pair keeps the original value, which this method does not escape. A value
     * that is null, or whose stripped form is empty, "null" or "Error", is dropped, so {a=1,
     * b=null, c=Error} yields only a=1.
     */
    private static ArrayList<String> getArrayURL(HashMap<String, String> arg) {
        ArrayList<String> pairs = new ArrayList<String>();
        for (Map.Entry<String, String> entry : arg.entrySet()) {

            String strippedValue = null;

            if (entry.getValue() != null)
                strippedValue = FParame.ReplaceBlank(entry.getValue().toString());

            if (entry.getValue() != null && strippedValue != null
                    && !strippedValue.equals("null") && !strippedValue.equals("")
                    && strippedValue.toString().length() > 0
                    && !strippedValue.equals("Error"))
                pairs.add(entry.getKey() + "=" + entry.getValue());
        }

        return pairs;
    }

    /**
     * Joins with '&' and adds no leading or trailing separator: [a=1, b=2] gives a=1&b=2, an empty
     * list gives an empty string, and null gives null.
     */
    private static String listToString(List<String> list) {
        if (list == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        boolean notFirst = false;
        Iterator<String> iterator = list.iterator();
        // 第一个前面不拼接"&"
        while (iterator.hasNext()) {
            if (notFirst) {
                result.append("&");
            } else {
                notFirst = true;
            }
            result.append(iterator.next());
        }
        return result.toString();
    }
    /**
     * Appends cooper and app_id with '&', so the result is a valid query only if
     * FParame.AppinfoURL already contains '?'. It bypasses CreateParame, so no time, device fields
     * or client key are added, and null values appear as the text null.
     */
    public static String CreateAppinfoURL(Context mContext)
    {

        if (Funmilyframework.Runup_Debug) {
            Log.d(TAG, FParame.AppinfoURL + "&cooper="
                    + FParame._appData.get("cooper_id") + "&app_id="
                    + FParame._appData.get("app_id"));
        }
        Log.d(TAG, FParame.AppinfoURL + "&cooper="
                + FParame._appData.get("cooper_id") + "&app_id="
                + FParame._appData.get("app_id"));
        return FParame.AppinfoURL + "&cooper="
                + FParame._appData.get("cooper_id") + "&app_id="
                + FParame._appData.get("app_id");
    }

    /**
     * Reports a share with event_type 1 under group fbevent, api share_invite;
     * CreateFbInviteGameURL uses the same api, and the two requests differ in their event_type.
     */
    @SuppressWarnings("unchecked")
    public static String CreateFbShareURL(String request_id) {
        Log.d(TAG, " CreateFbInviteGameURL  ");

        HashMap<String, String> Parameter = new HashMap<String, String>();

        Parameter.put("access_token", FParame._LoginData.get("access_token"));
        Parameter.put("mode", FParame._LoginData.get("mode"));
        Parameter.put("group", "fbevent");
        Parameter.put("api", "share_invite");
        Parameter.put("uid", FParame._LoginData.get("user_id"));
        Parameter.put("request_id", request_id);
        Parameter.put("event_type", "1");
        Parameter.putAll(CreateBasicParame());

        String URLParameter = CreateParame(Parameter);
        if (Funmilyframework.Runup_Debug) Log.d(TAG, FParame.APIURL + "?" + URLParameter);

        Parameter.clone();
        return FParame.APIURL + "?" + URLParameter;
    }

    /**
     * Invite event with event_type 2: the share request plus the friend count and friend ids,
     * under the keys frends_num and frends_fbid.
     */
    @SuppressWarnings("unchecked")
    public static String CreateFbInviteGameURL(String request_id, String friends_num,
                                               String friends_fbid) {
        Log.d(TAG, " CreateFbInviteGameURL  ");

        HashMap<String, String> Parameter = new HashMap<String, String>();

        Parameter.put("access_token", FParame._LoginData.get("access_token"));
        Parameter.put("mode", FParame._LoginData.get("mode"));
        Parameter.put("group", "fbevent");
        Parameter.put("api", "share_invite");
        Parameter.put("uid", FParame._LoginData.get("user_id"));
        Parameter.put("request_id", request_id);

        Parameter.put("frends_num", friends_num);
        Parameter.put("frends_fbid", friends_fbid);
        Parameter.put("event_type", "2");
        Parameter.putAll(CreateBasicParame());

        String URLParameter = CreateParame(Parameter);
        if (Funmilyframework.Runup_Debug) Log.d(TAG, FParame.APIURL + "?" + URLParameter);

        Parameter.clone();
        return FParame.APIURL + "?" + URLParameter;
    }

}
