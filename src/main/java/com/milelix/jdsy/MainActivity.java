/*
 * Connects a Unity game to a login and payment framework. Unity-side scripts call the public
 * methods Login, LoginOut, Pay and SubmitExtraData. Each one parses its arguments and passes them
 * to Funmilyframework, Passport or MilelixAdvertising, and results go back to Unity through
 * UnityPlayer.UnitySendMessage. Game start waits on storage permissions: onCreate,
 * onRequestPermissionsResult and onRestart each call StartGame once both read and write are
 * granted. The static _activity is set in onCreate and used by the login listener, Login,
 * LoginOut, the pay runnable, SubmitExtraData and CheckLoginSign, so none of these may run before
 * onCreate.
 */
package com.milelix.jdsy;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Window;
import android.widget.RelativeLayout;

import com.milelix.listener.MilelixLoginListener;
import com.milelix.listener.MilelixRechargeListener;
import com.milelix.login.Passport;
import com.milelix.main.Funmilyframework;
import com.milelix.tools.FParame;
import com.milelix.tools.MilelixAdvertising;
import com.unity3d.player.UnityPlayer;

import java.util.TreeMap;

public class MainActivity extends com.unity3d.player.UnityPlayerActivity {

	private static String TAG =MainActivity.class.getSimpleName();
	private static RelativeLayout rootlayout; //游戏画面显示所使用的UI容器
	/**
	 * Holds the most recently created instance; it is reassigned on every onCreate.
	 */
	private static Activity _activity;      //创建全局Activity用来操作。

    /**
     * Stays null until the first onUserLogin callback.
     */
    public static String _MILELIX_GAME_ACCOUNT;  //登录成功后分配的PUID

    /**
     * Static listener handed to Funmilyframework.Init in Login; its callbacks depend on _activity
     * already being set.
     */
    static MilelixLoginListener RunupLoginListener = new MilelixLoginListener(){
        @Override
        public void onError(String s) {
            Log.d(TAG,"onError : "+s);
            // A login error closes the activity instead of retrying.
            _activity.finish();
        }

        @Override
        public void onUserLogin(String PUID, int sid, String DeviceDis, String PSU, String ext)  //登陆成功
        {
            //发送消息通知 Unity 端登陆成功
            _MILELIX_GAME_ACCOUNT = PUID; //设置登陆用的PUID
            // Four fields are joined with ';', so PUID "u1", sid 3, DeviceDis "d", PSU "p" becomes
            // "u1;3;d;p"; ext is not sent.
            UnityPlayer.UnitySendMessage("GameManager",
                    "LoginResultCallback", PUID+";"+sid+";"+DeviceDis+";"+PSU);
        }

        @Override
        public void onLoadingComplete() {
            Log.d(TAG,"onLoadingComplete");
        }

        @Override
        public void SendServerList(TreeMap<Integer, String>  lists, Boolean loadstate,int id) {
            // The server id is adopted only when loading succeeded and the id is at least 1; a
            // failed load or an id of 0 leaves the server unchanged.
            if (loadstate && id >= 1){
                Funmilyframework.SetServerId(id);
                return;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Assigned before super.onCreate so the static reference exists for everything that
        // follows.
        _activity = this;
        super.onCreate(savedInstanceState);
        // If this returns false, checkPermission has already requested access, and the game start
        // waits for onRequestPermissionsResult.
        if (checkPermission()) {
            StartGame();
        }
    }

    //检查存储读写权限，未授权时发起请求（请求码 1）
    protected boolean checkPermission() {
        // Below API 23 permissions are granted at install time, so this returns true at once;
        // request code 1 is the value onRequestPermissionsResult matches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted request delivers empty arrays: nothing to act on.
        if (requestCode == 1 && grantResults.length > 0) {
            // Only the first result is inspected, so both permissions are checked again before
            // starting and requested again if either is still missing.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                            "android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
                    return;
                }
                StartGame();
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")
                    && ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.READ_EXTERNAL_STORAGE")) {
                // This branch runs when the system would still show a rationale for both
                // permissions, meaning the user denied without choosing "don't ask again".
                System.exit(0);
                finish();
            } else {
                //打开应用详情设置页，让用户手动授权
                Intent intent = new Intent();
                // Reached when at least one permission no longer shows a rationale; the app's
                // details settings screen is opened, and toSettings tells onRestart to check again
                // on return.
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.setData(Uri.parse("package:" + getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(intent);
                toSettings = true;
            }
        }
    }

    //从设置页返回后再检查权限
    private boolean toSettings;

    @Override
    protected void onRestart() {
        super.onRestart();
        // The flag is cleared first so later restarts skip the check; if access is still missing,
        // checkPermission requests it again.
        if (toSettings) {
            toSettings = false;
            if (checkPermission()) {
                StartGame();
            }
        }
    }

    //通知 Unity 端开始游戏
    protected void StartGame() {
        // Reached from onCreate, onRequestPermissionsResult or onRestart, once each path has
        // confirmed the permissions.
        UnityPlayer.UnitySendMessage("Main Camera", "StartGameCallBack", "");
    }


    public void Init()
    {
    }


    //进行游戏登陆
    public void Login()
    {
        // Framework initialisation is posted to the UI thread; if Init throws, the activity
        // finishes.
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                try {
                    Funmilyframework.Init(_activity, RunupLoginListener);
                } catch (Exception e) {
                    e.printStackTrace();
                    _activity.finish();
                    return;
                }
            }});
    }

    //游戏登出
    public void LoginOut()
    {
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                Passport.LogOut(_activity);
            }});
    }



    //进行游戏充值
    String orderID ="";//milelix orderID
    String serverID="";//游戏服务器标识识别
    String productID = "";//商品标识
    public void Pay(String payInfo)
    {

        // payInfo needs at least 12 ';'-separated fields, and fields 1, 7 and 11 must parse as
        // integers, otherwise parsing throws. For example, "p1;1;o9;5;..." yields product "p1",
        // order "o9" and server "5".
        String[] infos = payInfo.split(";");
        String pPID = infos[0].toString();		//ProductPID 商品识别
        Integer.parseInt(infos[1]);
        String order = infos[2].toString();
        String serID = infos[3].toString();		//服务器ID
        infos[4].toString();	//服务器名
        infos[5].toString();	//角色名
        infos[6].toString();	//角色ID
        Integer.parseInt(infos[7]);	//角色等级
        infos[8].toString();	//玩家的账户ID
        infos[9].toString();
        infos[10].toString();
        Integer.parseInt(infos[11]);

        // These values are copied into fields that the runnable below reads when it runs.
        this.orderID = order;
        this.serverID = serID;
        this.productID = pPID;

        runOnUiThread(new Runnable(){
            @Override
            public void run() {

                // serverID must parse as an integer; the parse happens inside the runnable on the
                // UI thread.
                Funmilyframework.SetServerId(Integer.parseInt(serverID));
                // The recharge listener is registered on every Pay call, before Recharge starts.
                Funmilyframework.register_recharge_listener(RunupRechListener);  //注册充值回调侦听
                Funmilyframework.Recharge(orderID, productID, _activity); //充值（订单号，商品pid，当前主Activity）
            }});


    }
    //充值回调结果
    MilelixRechargeListener RunupRechListener = new MilelixRechargeListener(){
        @Override
        public void onRecharge(int code) {
            // Unity receives "1" only for code 1; any other code maps to "0".
            if(code == 1)   //充值成功
            {
                UnityPlayer.UnitySendMessage("GameManager", "PayResultCallback", "1");
            }
            else          	//充值失败
            {
                UnityPlayer.UnitySendMessage("GameManager", "PayResultCallback", "0");
            }
        }
    };


    //打点信息
    public void SubmitExtraData(String extraData)
    {
        // extraData needs at least 8 ';'-separated fields, and fields 0, 1 and 7 must be integers.
        String[] infos = extraData.split(";");
        int	category   =  Integer.parseInt(infos[0]);//1创建角色
        int	serverId   =  Integer.parseInt(infos[1]);
        infos[2].toString();
        String	roleName     =  infos[3].toString();
        String	roleId     =  infos[4].toString();
        String	progress    =  infos[5].toString();
        infos[6].toString();
        Integer.parseInt(infos[7]);

        // Categories 0 and 1 set the server and report character creation, and category 10 only
        // sets the server. Category 2 reports progress "30" as a completed tutorial and "100" or
        // "128" as an achievement. Any other category or progress value does nothing.
        if(0 == category || 1 == category)
        {
            Funmilyframework.SetActionServerId(_activity, String.valueOf(serverId));
            Funmilyframework.CreateCharacter(roleName,roleId,String.valueOf(serverId));
        }
        else if(10 == category)
        {
            Funmilyframework.SetActionServerId(_activity, String.valueOf(serverId));
        }
        else if(2 == category)
        {
            if("30".equals(progress))
            {
                MilelixAdvertising.MilelixCompletedTutorial(progress, true, 1.0);
            }else if ("100".equals(progress) || "128".equals(progress))
            {
                MilelixAdvertising.MilelixAchievementEvent(progress,1.0);
            }
        }
    }



    //存储判断 -----------------存储判断-----------------
    //是否存在SD卡
    public static boolean isSDCardMounted() {
        return Environment.getExternalStorageState().
                equals(Environment.MEDIA_MOUNTED);
    }

    //获取SD卡根目录
    public static String getSDCardBaseDir() {
        // Returns null when external storage is not mounted.
        if (isSDCardMounted()) {
            return Environment.getExternalStorageDirectory().
                    getAbsolutePath();
        }
        return null;
    }

    //获取SD卡剩余空间大小（MB）
    public static long getSDCardFreeSize() {
        if (isSDCardMounted()) {
            StatFs fs = new StatFs(getSDCardBaseDir());
            // Free blocks times block size, then integer division to MB. For example, 1536 blocks
            // of 4096 bytes give 6,291,456 bytes, which is 6 MB. Returns 0 when nothing is
            // mounted.
            long freeBytes = fs.getFreeBlocksLong() * fs.getBlockSizeLong();
            return freeBytes / 1024L / 1024L;
        }
        return 0L;
    }



    //校验登录签名：MD5(prepsuid + puid + exFlags + deviceDib + milelix_app_key) 与 sign 比对
    protected static boolean CheckLoginSign(String puid,int exFlags,String deviceDib,String sign,String prepsuid)
    {
        ApplicationInfo applicationInfo;
        try {
            // The app's manifest metadata supplies the key appended to the signed string.
            applicationInfo = _activity.getPackageManager().getApplicationInfo(_activity.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            applicationInfo = null;
        }
        // The parts are concatenated without separators, so prepsuid "a", puid "b", exFlags 7 and
        // deviceDib "d" give "ab7d" plus the key before hashing. The digest must equal sign
        // exactly.
        if (FParame.getMD5Str(prepsuid + puid + exFlags + deviceDib + applicationInfo.metaData.getString("milelix_app_key")).equals(sign)) {
            return true;
        }
        return false;

    }
}
