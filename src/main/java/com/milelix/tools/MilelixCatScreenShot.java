/*
 * Makes an account-recovery image for a login without registration. It draws the user id, recover
 * code and game name onto a bundled PNG template, writes the result as a PNG, adds it to the
 * device's image gallery and shows a notice dialog. start picks the path. With no recover code in
 * FParame._LoginData and no saved recover file, it fetches the code over HTTP, and
 * recoverCodeListener then resumes with _StartScreenShot. With a code present, it deletes the old
 * recover file, makes the image and saves the code again. FParame supplies login and app data, the
 * storage directory and the loading indicator.
 */
package com.milelix.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.util.Log;

import com.milelix.httpconn.CreateURL;
import com.milelix.httpconn.HttpConnect;
import com.milelix.httpconn.HttpListener;
import com.milelix.httpconn.RequestHandle;
import com.milelix.main.Funmilyframework;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MilelixCatScreenShot
{
  final String TAG = "MilelixCatScreenShot";
  Drawable logoImage = null;
  Activity activity;
  Context context;
  String messageString = "為了帳號安全，建議盡快在遊戲內綁定正式帳號，同時我們會將免註冊帳號資料保存到您的相冊，方便找回帳號！";
  
  public void start(Activity activity)
  {
    this.activity = activity;
    this.context = activity;
    
    // CheckFile reads the file named Recover_<user_id>, so it reflects only the current user.
    boolean hasRecoverFile = CheckFile();
    Log.d("MilelixCatScreenShot","#1");
    // Three cases: no code and no file fetches the code; a code present regenerates the image; no
    // code but a saved file only logs.
    if ((GetRecoverCode() == null) && (!hasRecoverFile))
    {
      httpGetRecoverCode();
      return;
    } 
    if (GetRecoverCode() != null) {
      // The old recover file is removed here and written again by _StartScreenShot only after the
      // image is saved.
      DeleteRecover(context);
      _StartScreenShot();
    } else {
    	Log.d("MilelixCatScreenShot","#2");
      }
    	
  }
  
  public void _StartScreenShot()
  {
    // On success the recover file is written, and the temporary PNG is removed because the gallery
    // entry was already created from it. On failure only the loading indicator closes.
    if (startScreenShot())
    {
      SaveRecover(context, GetRecoverCode());
      Deletetmpfile(context);
      MessageDialog(messageString);
      FParame.CloseLoading();
    } else {
    	FParame.CloseLoading();
      }
    	
  }
  
  public boolean startScreenShot()
  {
	// The indicator opened here is closed by _StartScreenShot in both branches.
	FParame.showLoading(activity, "      Wait..         ");
    Bitmap bmp = CutScreenDo();
    return savePic(bmp);
  }
  
  public Bitmap CutScreenDo()
  {
    Bitmap srcPic = getBitmapFromAsset();
    Bitmap bmp_final = null;
    Rect srcRect = null;
    Rect dstRect = null;
    
    int width = srcPic.getWidth();
    int height = srcPic.getHeight();
    
    // A new ARGB_8888 bitmap is drawn on because BitmapFactory returns an immutable bitmap, and
    // Canvas needs a mutable one.
    bmp_final = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    
    Canvas cas = new Canvas(bmp_final);
    Paint pt = new Paint();
    pt.setDither(true);
    pt.setFilterBitmap(true);
    
    // Source and destination are both the full image, so the template is copied 1:1 without
    // scaling.
    srcRect = new Rect(0, 0, width, height);
    dstRect = new Rect(0, 0, width, height);
    cas.drawBitmap(srcPic, srcRect, dstRect, pt);
    
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
    String userId = FParame._LoginData.get("user_id");
    String recoverString = GetRecoverCode();
    String gameName = GetGamename();
    
    // Text size and y positions are absolute pixels of the template. With centre alignment, x is
    // the middle of the image, so a 1080-wide template centres each text at x=540.
    paint.setTextSize(50.0F);
    paint.setTypeface(Typeface.DEFAULT_BOLD);
    paint.setTextAlign(Paint.Align.CENTER);
    paint.setColor(Color.BLACK);
    // user id, recover code and game name are drawn centered over the account template
    cas.drawText(userId, srcPic.getWidth()/2, 675, paint);
    cas.drawText(recoverString, srcPic.getWidth()/2, 920, paint);
    cas.drawText(gameName, srcPic.getWidth()/2, srcPic.getHeight()-220, paint);
    cas.save();
    cas.restore();
    
    return bmp_final;
  }
  
  public Bitmap getBitmapFromAsset()
  {
    AssetManager assetManager = context.getAssets();
    
    InputStream istr = null;
    Bitmap bitmap = null;
    try
    {
      // An error opening or decoding the asset leaves the result null.
      istr = assetManager.open("milelix/images/account.png");
      bitmap = BitmapFactory.decodeStream(istr);
      istr.close();
    }
    catch (IOException e) {}
    return bitmap;
  }
  private boolean savePic(Bitmap bmp)
  {
    if (bmp == null) {
      return false;
    }
    FileOutputStream fos = null;
    try
    {
      // The PNG is written to <dir>/<game_name>_<user_id>.png, so each user and game gets its own
      // file. The quality value 90 has no effect for lossless PNG.
      fos = new FileOutputStream(GetTmpFilepath());
      bmp.compress(Bitmap.CompressFormat.PNG, 90, fos);
      fos.flush();
      fos.close();
      // Adds a copy of the written file to the gallery with the title Milelix and the description
      // Account.
      MediaStore.Images.Media.insertImage(context.getContentResolver(), GetTmpFilepath(), "Milelix", "Account");
      return true;
    }
    catch (FileNotFoundException e)
    {
      e.printStackTrace();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    return false;
  }
  
  /**
   * An errorCode above zero means the request failed. The loading indicator is closed either way,
   * and the screenshot runs only when the handler accepts the data.
   */
  HttpListener recoverCodeListener = new HttpListener()
  {
    @Override
    public void onRequest(String response, int errorCode)
    {
      if (Funmilyframework.Runup_Debug)
        Log.d("MilelixCatScreenShot", response);
      FParame.CloseLoading();
      if (errorCode > 0) {
        return;
      }
      if (RequestHandle.RequestRecoverCodeHandleDo(response)) {
        _StartScreenShot();
      }
    }
  };
  
  public void httpGetRecoverCode()
  {
	  FParame.showLoading(activity, "      Wait..         ");
    // The listener is registered before the URL is set and the request is sent, so the response
    // reaches recoverCodeListener.
    HttpConnect.register_Listener(recoverCodeListener);
    HttpConnect.sUrl = CreateURL.CreateRecoverCodeURL();
    HttpConnect.Gethttp("MilelixCatScreenShot");
  }
  
  /**
   * Returns null on any error, including a missing file. The whole file is read in one go using
   * available().
   */
  public String ReadRecover(Context context)
  {
    File dir = FParame.GetDir(context);
    
    File file = new File(dir, GetSavefilename());
    FileInputStream fis;
    try
    {
      fis = new FileInputStream(file);
      int length = fis.available();
      byte[] buffer = new byte[length];
      fis.read(buffer);
      fis.close();
      String recoverCode = new String(buffer, "UTF-8");
      // The pattern removes all whitespace, so a file holding "AB12 \n" yields "AB12".
      return recoverCode.replaceAll("\\s*|\t|\r|\n", "");
    }
    catch (Exception e) {}
    return null;
  }
  
  public void SaveRecover(Context context, String recoverCode)
  {
    File dir = FParame.GetDir(context);
    File savefile = new File(dir, GetSavefilename());
    try
    {
      // createNewFile does nothing if the file exists; the stream below truncates it in either
      // case.
      savefile.createNewFile();
    }
    catch (IOException e)
    {
      e.printStackTrace();
      System.out.println(e.toString());
    }
    try
    {
      FileOutputStream output = new FileOutputStream(savefile);
      output.write(recoverCode.getBytes());
      
      output.close();
    }
    catch (IOException e)
    {
      e.printStackTrace();
      System.out.println(e.toString());
    }
  }
  
  public void DeleteRecover(Context context)
  {
    File dir = FParame.GetDir(context);
    File file = new File(dir, GetSavefilename());
    try
    {
      file.delete();
    }
    catch (Exception e)
    {
      System.out.println(e.toString());
    }
  }
  
  public void Deletetmpfile(Context context)
  {
    File file = new File(GetTmpFilepath());
    try
    {
      file.delete();
    }
    catch (Exception e)
    {
      System.out.println(e.toString());
    }
  }
  
  /**
   * True only when ReadRecover returned text, which means the per-user recover file exists and is
   * readable.
   */
  public boolean CheckFile()
  {
    String recoverCode = null;
    try
    {
      recoverCode = ReadRecover(context);
    }
    catch (Exception e)
    {
      return false;
    }
    if (recoverCode != null) {
      return true;
    }
    return false;
  }
  
  /**
   * Including user_id keeps the images of different accounts apart.
   */
  private String GetImagename()
  {
    return GetGamename() + "_" + FParame._LoginData.get("user_id") + ".png";
  }
  
  private String GetTmpFilepath()
  {
    return FParame.GetDir(context) + "/" + GetImagename();
  }
  
  private String GetRecoverCode()
  {
    return FParame._LoginData.get("recover_code");
  }
  
  private String GetSavefilename()
  {
    return "Recover_" + FParame._LoginData.get("user_id");
  }
  
  private String GetGamename()
  {
    return FParame._appData.get("game_name");
  }
  
  public void MessageDialog(String message)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle("將以免註冊帳號進入遊戲");
    builder.setMessage(message);
    // Not cancelable, so only the OK button closes the dialog.
    builder.setCancelable(false);
    builder.setPositiveButton("O K", new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        dialog.dismiss();
      }
    });
    AlertDialog recoverDialog = builder.create();
    recoverDialog.show();
  }
}
