/*
 * Runs one GET request on a background thread and reports the result to a single registered
 * listener. Gethttp starts a worker that fetches the static sUrl through GetHttpcommon, stores the
 * text in response and posts a Message to MessageHandler. handleResponse then sorts that text into
 * success or error, sets ErrorCode, and onRequest passes both to _httplistener. All of this state
 * is static and shared, so sUrl and the listener must be set first, and overlapping requests
 * overwrite each other's response.
 */
package com.milelix.httpconn;

import android.os.Handler;
import android.os.Message;

import com.milelix.tools.FParame;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class HttpConnect {
    private static final String TAG = "HttpClient";

    public HttpConnect() {
    }

    public static HttpListener _httplistener;

    private static String response;
    public static String sUrl;
    private static int ErrorCode;
    private static Thread thread;


    /**
     * Lines are concatenated without line breaks. The result is "Time Out " plus the status when
     * CheckHttpStatus does not give 200, and "TimeOut" on any exception, so a String always comes
     * back and errors can only be told apart by its text.
     */
    public String GetHttpcommon(String url) {
        try {
            URL u = new URL(url);

            StringBuffer sb = new StringBuffer();

            HttpURLConnection conn = (HttpURLConnection) u.openConnection();
            conn.setConnectTimeout(FParame.setConnectTimeout); //連接到所要連線的網址的連線時間
            conn.setReadTimeout(FParame.setReadTimeout);
            conn.setRequestMethod("GET");
            conn.connect();
            int iStatus = FParame.CheckHttpStatus(conn.getResponseCode());
            if (iStatus == HttpURLConnection.HTTP_OK) {

                InputStream istr = conn.getInputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(istr));
                String line = null;
                try {
                    while ((line = in.readLine()) != null) {
                        sb.append(line);
                    }
                } finally {
                    in.close();
                    conn.disconnect();
                }
                return sb.toString();
            } else {
                conn.disconnect();
                return "Time Out " + Integer.toString(iStatus);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return "TimeOut";
        }
    }

    public static boolean TestJson(String str) {
        boolean valid = true;
        try {
            JSONObject jsonObj = new JSONObject(str);
        } catch (Exception e) {
            valid = false;
        }
        return valid;
    }

    /**
     * Accepts text that parses as a whole or whose first braced slice parses, so junk{"a":1}tail
     * is accepted; the listener still receives the full, uncut response.
     */
    public static boolean TestJsonString(String res) {
        if (TestJson(res))//直接判斷
        {
            return true;
        } else//裁切判斷
        {
            String jsonPart = TestIndexOfJsonString(res);
            if (TestJson(jsonPart)) {
                jsonPart = TestIndexOfJsonString(res);
                return true;
            }
            return false;
        }

    }

    /**
     * Cuts from the first '{' to the first '}' after it, so nested objects are cut short: {"a":{"b":1}}
     * yields {"a":{"b":1}.
     */
    public static String TestIndexOfJsonString(String res) {
        String jsonPart = "";
        int iBegin = res.indexOf("{");
        int iEnd = res.indexOf("}", iBegin);
        if (iBegin >= 0 && iEnd >= 0) {
            jsonPart = res.substring(iBegin, iEnd + 1);
        } else {

            jsonPart = res;
        }

        return jsonPart;
    }

    /**
     * The request goes to the static sUrl, so sUrl must be set before this call.
     */
    public static void Gethttp(String url)//包thread
    {

        thread = new Thread() {
            public void run() {
                Message msg = new Message();
                try {

                    response = new HttpConnect().GetHttpcommon(sUrl);
                    msg.obj = "HttpClient";
                } catch (Exception e) {
                    msg.obj = "Error";
                    e.printStackTrace();
                }

                MessageHandler.sendMessage(msg);
            }
        };
        thread.start();
    }

    /**
     * Built with no Looper argument, so it binds to the looper of the thread that first loads
     * HttpConnect. handleMessage and the listener callback run on that thread, not on the worker.
     */
    static Handler MessageHandler = new Handler()//雙接port回傳(callback)
    {
        public void handleMessage(Message msg) {
            handleResponse(msg);
            thread.interrupt();
        }
    };

    /**
     * Only the exact text "TimeOut" counts as a timeout. A non-200 result such as "Time Out 404"
     * has no '{', fails the JSON test and is reported as "Data Error". Both failures set ErrorCode
     * to 1, and a JSON body sets it to 0.
     */
    private static void handleResponse(Message msg)//回傳值判斷
    {


        if (response.equals("TimeOut")) {
            FParame.ErrorString = "Time Out";
            ErrorCode = 1;
            onRequest();

        } else if (response.length() != 0 && TestJsonString(response)) {
            ErrorCode = 0;
            onRequest();
        } else
        {
            FParame.ErrorString = "Data Error";
            ErrorCode = 1;
            onRequest();
        }
    }


    public static void register_Listener(HttpListener httplistener) {
        _httplistener = httplistener;
    }

    /**
     * _httplistener is called without a null check, so register_Listener must run before any
     * response arrives.
     */
    public static void onRequest() {
        _httplistener.onRequest(response, ErrorCode);
    }

}
