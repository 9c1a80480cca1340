/*
 * Checks the server's response strings for web verification, Facebook, character creation, invoice
 * numbers, the server list, OpenID, app info, recover code, AD info, login and account binding,
 * and copies accepted fields into shared static state. Each handler parses the response with
 * FParame.GetJSONObject into a string map. It usually checks an "error" entry and
 * RunupUserKey.CheckClientKey, then required fields, and returns true or false. Most failures set
 * FParame.ErrorString instead of throwing. Results land in static fields of FParame, Billingclass,
 * Passport, LoginActivity and Funmilyframework, which callers read after a true return.
 */
package com.milelix.httpconn;

import android.app.Activity;
import android.util.Log;

import com.milelix.activity.LoginActivity;
import com.milelix.iap.Billingclass;
import com.milelix.login.Passport;
import com.milelix.login.RunupUserKey;
import com.milelix.main.Funmilyframework;
import com.milelix.tools.FParame;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class RequestHandle {
	public static String TAG = "RequestHandle";
	/**
	 * Holds the status string from the last web verification response, kept after the method
	 * returns.
	 */
	public static String WebVerifyReturn;

	/************ 網頁發卡驗證碼 ************/
	public static boolean RequestWebVerifyHandleDo(String DataWebVerify) {
		// The response is parsed before the client-key check, so a parse exception is swallowed by
		// the empty catch and returns false.
		HashMap<String, String> _Data = null;
		_Data = FParame.GetJSONObject(DataWebVerify);
		try {
			if (RunupUserKey.CheckClientKey(DataWebVerify, 1)) {
				// 判斷有無回傳錯誤訊息
				if (Error_DescriptionCheck(_Data)) {
					// A missing "status" gives null, and length() then throws; the empty catch
					// turns that into false without setting ErrorString.
					WebVerifyReturn = _Data.get("status");
					if (WebVerifyReturn.length() > 0) {
						// 判斷狀態碼
						if (WebVerifyReturn.equals("1")
								|| WebVerifyReturn.equals("10101")) {
							_Data.clear();
							return true;
						}
					} else
						FParame.ErrorString = "WebVerifyHandleDo Error";
				}
			} else
				FParame.ErrorString = "Verify Clint Key Error";
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * The error entry is checked before the client key, and any status other than "1" falls
	 * through to false without a log line.
	 */
	public static boolean RequestFbHandleDo(String resultData) {
		try {
			HashMap<String, String> _Data = null;
			_Data = FParame.GetJSONObject(resultData);
			if (_Data.get("error") != null) {
				Log.d(TAG, _Data.get("error"));
				return false;
			}

			if (!RunupUserKey.CheckClientKey(resultData, 1)) {
				Log.d(TAG, "client key error");
				return false;
			}
			if (_Data.get("status") == null) {
				Log.d(TAG, "status = null");
				return false;
			} else if (_Data.get("status").equals("1")) {
				Log.d(TAG, "status = 1");
				return true;
			}
		} catch (Exception e) {
			Log.d(TAG, "data error");
		}
		return false;
	}

	/**
	 * Follows the same steps and messages as RequestFbHandleDo, so both accept only status "1".
	 */
	public static boolean RequestCreateCharacterHandleDo(String resultData) {
		try {
			HashMap<String, String> _Data = null;
			_Data = FParame.GetJSONObject(resultData);
			if (_Data.get("error") != null) {
				Log.d(TAG, _Data.get("error"));
				return false;
			}

			if (!RunupUserKey.CheckClientKey(resultData, 1)) {
				Log.d(TAG, "client key error");
				return false;
			}
			if (_Data.get("status") == null) {
				Log.d(TAG, "status = null");
				return false;
			} else if (_Data.get("status").equals("1")) {
				Log.d(TAG, "status = 1");
				return true;
			}
		} catch (Exception e) {
			Log.d(TAG, "data error");
		}
		return false;
	}

	public static boolean RequestInvoiceNumHandleDo(String resultData) {
		HashMap<String, String> _Data = null;
		try {
			_Data = FParame.GetJSONObject(resultData);
			// A "sid" or "server_index" entry marks a billing error process (iserrorProcess = 1)
			// and rejects the response before the error and key checks.
			if (_Data.get("sid") != null) {
				Billingclass.iserrorProcess = 1;
				return false;
			} else if (_Data.get("server_index") != null) {
				Billingclass.iserrorProcess = 1;
				return false;
			} else if (Error_DescriptionCheck(_Data)) {
				if (RunupUserKey.CheckClientKey(resultData, 1)) {
					if (_Data.get("orderno") != null) {
						// The order number is stored before its length is checked, so a rejected
						// value stays in Billingclass.FunmilyorderNo.
						Billingclass.FunmilyorderNo = _Data.get("orderno");
						// Accepts lengths 16 to 25 inclusive: 20 characters pass, while 15 or 26
						// set "Invoice Num Length Error".
						if ((Billingclass.FunmilyorderNo.length() > 25)
								|| (Billingclass.FunmilyorderNo.length() < 16)) {
							FParame.ErrorString = "Invoice Num Length Error";
							return false;
						}
					}
					if (_Data.get("pay_amount") != null) {
						Billingclass._Price = _Data.get("pay_amount");
					}
					// Succeeds even when "orderno" or "pay_amount" is absent; in that case the
					// Billingclass fields keep their earlier values.
					return true;
				} else {
					FParame.ErrorString = "Invoice Num Clint Key Error";
					return false;
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "----Invoice Num System Error-----" + e.toString());
		}

		return false;
	}

	/**
	 * Returns false only for a non-empty "error" entry, copying it to ErrorString; a missing or
	 * zero-length entry counts as no error.
	 */
	private static boolean Error_DescriptionCheck(HashMap<String, String> _Data) {
		// 判斷有無回傳錯誤訊息
		if (_Data.get("error") != null) {
			if (_Data.get("error").length() > 0) {
				FParame.ErrorString = _Data.get("error");
				return false;
			}
		}
		return true;
	}

	/************ 伺服器選單 ************/
	public static boolean RequestServerListHandleDo(String resultData,
			Activity context) {
		HashMap<String, String> _Data = new HashMap<String, String>();
		try {
			_Data = FParame.GetJSONObject(resultData);
			if (Error_DescriptionCheck(_Data)) {
				// The key check runs on the URL-decoded response, while the map above was parsed
				// from the raw string.
				if (!RunupUserKey.CheckClientKey(URLDecoder.decode(resultData), 1)) {
					Log.d(TAG, "-----Server List Clint Key Error-----");
					FParame.ErrorString = "Server List Clint Key Error";
					return false;
				}
			} else
				return false;
		} catch (Exception e) {
			Log.d(TAG, "-----Server List data error-----" + e.toString());
			FParame.ErrorString = "Server List System Error";
			return false;
		}
		if (_Data.get("userver") != null) {
			FParame.FirstLogin = false;
			try {
				// Strips the brackets and splits on commas, so "[3,7]" becomes {"3","7"}; spaces
				// are kept, so "[3, 7]" gives {"3"," 7"}.
				FParame.Lastlogin = _Data.get("userver").replace("[", "").replace("]", "").split(",");
			} catch (Exception e) {
			}
		} else {
			FParame.FirstLogin = true;
		}

		HashMap<String, String> _slist = FParame.GetJSONObject(_Data.get("server_list"));

		// Only when exactly one server is listed is its sid stored in Passport.sId; both paths
		// return true.
		if (_slist.size() == 1) {
			for (Map.Entry<String, String> entry : _slist.entrySet()) {
				HashMap<String, String> _s = FParame.GetJSONObject(entry.getValue()
						.toString());
				if (_s.get("sid") != null) {
					Passport.sId = _s.get("sid");
					return true;
				}
			}
		}

		return true;
	}

	/************ OpenID取得 ************/
	public static boolean RequestOpenIdHandleDo(String resultData) {
		HashMap<String, String> _ODdata = new HashMap<String, String>();
		try {
			_ODdata = FParame.GetJSONObject(resultData);
			if (_ODdata.get("error") != null) 
			{
				FParame.ErrorString = _ODdata.get("error");
				return false;
			}
			// The client key is checked only after the error entry, so a server error message
			// takes precedence in ErrorString.
			if (!RunupUserKey.CheckClientKey(resultData, 1)) 
			{
				FParame.ErrorString = "OpenId Clint Key Error";
				return false;
			}
			else if (_ODdata.get("game_account") == null ||_ODdata.get("game_account").length() < 0) 
			{
				FParame.ErrorString = "OpenId Error";
				return false;
			}
			else if (_ODdata.get("game_check_key") == null ||_ODdata.get("game_check_key").length() < 0) 
			{
				FParame.ErrorString = "OpenId Error";
				return false;
			}
			else if (_ODdata.get("app_id") == null ||_ODdata.get("app_id").equals(
					FParame._appData.get("app_id")) == false) 
			{
				FParame.ErrorString = "app id Error";
				return false;
			}
			else if (_ODdata.get("cooper_id") == null|| _ODdata.get("cooper_id").equals(
					FParame._appData.get("cooper_id")) == false)
			{
				FParame.ErrorString = "cooper id Error";
				return false;
			}
			
		} 
		catch (Exception e)
		{
			FParame.ErrorString =  e.toString();
			return false;
		}
		 
		// Takes sid from the response when no sid is stored or the stored one is "0".
		if (FParame._LoginData.get("sid") != null)
		{
			if(FParame._LoginData.get("sid").equals("0"))
			{
				FParame._LoginData.put("sid", _ODdata.get("sid"));
			}
		 }
		else 
		{
			FParame._LoginData.put("sid", _ODdata.get("sid"));
		}

		FParame._LoginData.put("game_account", _ODdata.get("game_account"));
		FParame._LoginData
				.put("game_check_key", _ODdata.get("game_check_key"));
		// The response's "time" is stored under "game_account_time" so it does not clash with the
		// login "time" entry.
		FParame._LoginData.put("game_account_time", _ODdata.get("time"));
		FParame._LoginData.put("first_active", _ODdata.get("first_active"));
		FParame._LoginData.put("sid", _ODdata.get("sid"));
		System.out.println(FParame._LoginData.get("sid"));
		return true;
	}

	/************  AppInfo取得  ************/
	public static boolean RequestAppInfoHandleDo(Activity context,String resultData) {
		HashMap<String, String> _AIdata = null;
		try {
			// No error-entry or client-key check is made here; acceptance rests on the presence of
			// "mobile_config".
			_AIdata = FParame.GetJSONObject(resultData);
			if (_AIdata.containsKey("mobile_config")) {
				String mobileConfig = _AIdata.get("mobile_config");
				Funmilyframework.Game_Sign = _AIdata.get("app_sign");
			  
				HashMap<String, String> ConfigData = FParame.GetJSONObject(mobileConfig);
				
				ConfigData.put("client_time", FParame.getThisUnixTime());
				
				// putAll overwrites keys already in _appData, and it runs before the checks below,
				// so a rejected response still leaves its config merged.
				FParame._appData.putAll(ConfigData);
				
				// A missing "membercenter" makes trim() throw, which the catch reports as "AppInfo
				// System Error"; a blank one sets IskochavaGuId.
				if(FParame._appData.get("membercenter").trim().length()<1)
				{
					FParame.IskochavaGuId = true;
				}
				if(FParame._appData.get("stime")==null)
				{
					FParame.ErrorString = "Server Time Time is Null";
					return false;
				}
				if(FParame._appData.get("server_mode")==null)
				{
					FParame.ErrorString = "Server Mode Error！";
					return false;
				}
				System.out.println("Server Mode : "+FParame._appData.get("server_mode"));
				// Only "0" and "1" change SingleServerMode; any other server_mode value leaves it
				// as it was and still succeeds.
				if(FParame._appData.get("server_mode").equals("0"))
					FParame.SingleServerMode = false;
				else if(FParame._appData.get("server_mode").equals("1"))
					FParame.SingleServerMode = true;
				
				if(FParame._appData.get("isautologin")!=null&&FParame._appData.get("isautologin").equals("1"))
				{
					// Uses the framework's stored context, not the context parameter.
					LoginActivity.isCanLoginGoogleGame = FParame.isGoogleAccount(Funmilyframework._context);
				}

				return true;
			} else {
				FParame.ErrorString = "mobile_config Error (RequestAppInfoHandleDo)";
				return false;
			}
		} catch (Exception e) {
			Log.d(TAG, "-----Save AppInfo Error-----" + e.toString());
			FParame.ErrorString = "AppInfo System Error";
		}
		return false;
	}
	/************ 恢復碼  ************/
	public static boolean RequestRecoverCodeHandleDo(String resultData) {
		HashMap<String, String> _Data = null;
		try {
			// The key check runs before parsing. The code must be exactly 7 characters; otherwise
			// the method returns false without setting ErrorString.
			if (RunupUserKey.CheckClientKey(resultData, 1)) 
			{
				_Data = FParame.GetJSONObject(resultData);
				if (_Data.get("recover_code") != null&&_Data.get("recover_code").length()==7)
				{
					FParame._LoginData.put("recover_code", _Data.get("recover_code"));
					return true;
				}
			}
		} catch (Exception e) {
			FParame.ErrorString = " Recover Code Handle Error";
			System.out.println(FParame.ErrorString);
		}
		return false;
	}

	/************  AD資訊取得  ************/
	public static boolean RequestADInfoHandleDo(String ResultStr) {
		HashMap<String, String> _AIdata = null;
		try {
			_AIdata = FParame.GetJSONObject(ResultStr);
			System.out.println(_AIdata);
			// The nested "data" object becomes the AD label map, with no error or key check; any
			// exception gives false.
			FParame._ADidlabel = FParame.GetJSONObject(_AIdata.get("data"));
			
			
			return true;
		} catch (Exception e) {
			FParame.ErrorString = "ADInfo System Error";
		}
		return false;
	}

	public static boolean LoginDataHandleDo(String json, Activity context)
			throws UnsupportedEncodingException, JSONException {
		// the response carries access and login tokens, so only its size is logged
		if(Funmilyframework.Runup_Debug) Log.d(TAG, "LoginDataHandleDo :" + (json == null ? 0 : json.length()));
		// Parse errors are not caught here and propagate through the declared throws clause.
		HashMap<String, String> data = FParame.GetJSONObject(json);

		if (data.get("error") != null) {
			FParame.ErrorString = data.get("error");
		
			return false;
		} else {

			if (RunupUserKey.CheckClientKey(json, 1)) {
				String AccessToken = data.get("access_token");
				String UTime = data.get("time");
				String UserId = data.get("uid");
				String LToken = data.get("login_token");
				String RecoverCode = data.get("recover_code");

				// Requires access_token and login_token of at least 32 characters and a non-empty
				// uid; a 31-character access token gives "Access Token Error".
				if (AccessToken != null && AccessToken.length() >= 32) 
				{
					if (UserId != null && UserId.length() >= 1)
					{
						if (LToken != null && LToken.length() >= 32) 
						{
							// Replaces the whole login map, dropping entries such as
							// "game_account" or "sid" that RequestOpenIdHandleDo stored earlier.
							FParame._LoginData = new HashMap<String, String>();

							FParame._LoginData.put("access_token", AccessToken);
							FParame._LoginData.put("time", UTime);
							FParame._LoginData.put("user_id", UserId);
							FParame._LoginData.put("mode", data.get("mode"));
							FParame._LoginData.put("login_token", LToken);
							FParame._LoginData.put("recover_code",RecoverCode);

							try
							{
								// Tokens are saved before mode is compared, so a null mode throws
								// after those writes and after the map was replaced, returning
								// false.
								FParame.SavePreferences(context, "access_token",AccessToken);
								FParame.SavePreferences(context, "login_token",LToken);
								FParame.SavePreferences(context, "mode",data.get("mode"));
								if(data.get("mode").equals(Passport.GOOGLE_MODE))
								{
									FParame.SavePreferences(context, "gmail",Passport.GmailAccount);
								}
								if(data.get("mode").equals(Passport.GOOGLE_GAME_MODE))
								{
									FParame.SavePreferences(context, "ggameId",Passport.GGameId);
								}

							} 
							catch (Exception e)
							{
								FParame.ErrorString = "SavePreferences Error:"+ e.getMessage();
								return false;
							}
						} else {
							// A short or missing login_token reports the same message as a bad
							// uid.
							FParame.ErrorString = "User Id Error";

							return false;
						}
					} else {

						FParame.ErrorString = "User Id Error";
						
						return false;
					}
				} else {
					FParame.ErrorString = "Access Token Error";
					
					return false;
				}
			}
			else {
				FParame.ErrorString = "App Key Error";
				
				return false;
			}
		}
		return true;
	}
	/**
	 * Applies the same token and uid rules as LoginDataHandleDo.
	 */
	public static boolean BindDataHandleDo(String json, Activity context)
			throws UnsupportedEncodingException, JSONException {
		// the response carries access and login tokens, so only its size is logged
		if(Funmilyframework.Runup_Debug) Log.d(TAG, "BindDataHandleDo :" + (json == null ? 0 : json.length()));
		HashMap<String, String> _data = FParame.GetJSONObject(json);

		if (_data.get("error") != null) {
			FParame.ErrorString = _data.get("error");
			return false;
		} else {

			if (RunupUserKey.CheckClientKey(json, 1)) {
				String AccessToken = _data.get("access_token");
				String UserId = _data.get("uid");
				String LToken = _data.get("login_token");

				if (AccessToken != null && AccessToken.length() >= 32) 
				{
					if (UserId != null && UserId.length() >= 1)
					{
						if (LToken != null && LToken.length() >= 32) 
						{
							// Writes into the existing login map instead of replacing it, so
							// earlier entries such as "sid", "time" and "recover_code" are kept;
							// this requires _LoginData to be non-null already.
							FParame._LoginData.put("access_token", AccessToken);
							FParame._LoginData.put("user_id", UserId);
							FParame._LoginData.put("mode", _data.get("mode"));
							FParame._LoginData.put("login_token", LToken);
							try 
							{
								// Tokens are saved before mode is compared, so a null mode throws
								// after those writes and returns false with the map already
								// updated.
								FParame.SavePreferences(context, "access_token",AccessToken);
								FParame.SavePreferences(context, "login_token",LToken);
								FParame.SavePreferences(context, "mode",_data.get("mode"));
								if(_data.get("mode").equals(Passport.GOOGLE_MODE))
								{
									FParame.SavePreferences(context, "gmail",Passport.GmailAccount);
								}
								if(_data.get("mode").equals(Passport.GOOGLE_GAME_MODE))
								{
									FParame.SavePreferences(context, "ggameId",Passport.GGameId);
								}
							} catch (Exception e) 
							{
								FParame.ErrorString = "SavePreferences Error:"
										+ e.getMessage();
								return false;
							}
						} else {
							// A short or missing login_token reports the same message as a bad
							// uid.
							FParame.ErrorString = "User Id Error";

							return false;
						}
					} else {
						FParame.ErrorString = "User Id Error";

						return false;
					}
				} else {
					FParame.ErrorString = "Access Token Error";

					return false;
				}
			}
			else 
			{
				FParame.ErrorString = "App Key Error";
				return false;
			}
		}
		return true;
	}

}
