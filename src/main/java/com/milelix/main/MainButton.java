/*
 * Puts a member button over an activity's content and opens the member web page from it.
 * MemberButton loads the normal and pressed icons and stores size and padding. showBarIcon then
 * builds a full-size FrameLayout holding the button and attaches a touch listener. A fixed button
 * opens the page on touch-down, while a movable one drags within the screen, snaps to the nearer
 * side on release and opens the page on a tap. A delayed tuckAway later slides a movable button
 * half off its edge and dims it. All state is static and shared by the listener, the runnable and
 * onConfigurationChanged, so MemberButton must run before the others.
 */
package com.milelix.main;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.milelix.tools.FParame;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class MainButton {
  
  @SuppressWarnings("unused")
  final static String TAG = "Launcher";

  public static int leftMargin;
  public static int topMargin;
  static long DownTime;
  
  static int height;
  static int width;
  static FrameLayout.LayoutParams params;
  static FrameLayout.LayoutParams barparams;
  static View view;
  static HashMap<String, Integer> screen;
  
  static int releaseX;
  private static Activity mActivity;
  /**
   * Used as a flag: 1 lets the delayed tuckAway runnable tuck the button away, and 0 (set by any
   * touch) makes it do nothing.
   */
  private static int tuckAwayFlag;
  private static boolean _isCanMove ;
  /**
   * new Handler() binds to the Looper of the thread that first loads this class, and that thread
   * then runs tuckAway.
   */
  private static Handler handler = new Handler();
  private static Drawable iconImage = null;
  private static Drawable pressedIconImage = null;
  private static ImageButton bar;
  private static FrameLayout rootlayout;
  private static int _Iconwidth,_Iconheight,_paddingLeft,_paddingTop,_paddingRight,_paddingBottom;

  @SuppressWarnings("deprecation")
public static void MemberButton( Activity act , boolean isCanMove,  int Iconheight,int Iconwidth, int paddingLeft,int paddingTop,int paddingRight,int paddingBottom ) {
    _isCanMove = isCanMove;
    mActivity = act;
    
    if( rootlayout != null ) {
      
      // A second call takes the earlier button off its window first.
      if( rootlayout.getParent() != null ) {
        ((ViewGroup) rootlayout.getParent()).removeView(rootlayout);
      }
      rootlayout = null;
    }

    if( iconImage != null ) {
      iconImage = null ;
    }
    
    if( pressedIconImage != null ) {
        pressedIconImage = null ;
    }
    
    
    // If either asset fails to load, the error is only printed and the missing icon stays null.
    try {
      InputStream in = mActivity.getAssets().open("milelix/images/main.png");
      iconImage = Drawable.createFromStream(in, null);
      in.close();
      in = mActivity.getAssets().open("milelix/images/main2.png");
      pressedIconImage = Drawable.createFromStream(in, null);
      in.close();
      
    } catch (IOException e) {
      e.printStackTrace();
    }
    
    
    tuckAwayFlag = 100;
    
    _Iconheight = Iconheight;
    _Iconwidth = Iconwidth;
    
    _paddingLeft = paddingLeft;
    _paddingTop = paddingTop;
    _paddingRight = paddingRight;
    _paddingBottom = paddingBottom;
    
    showBarIcon( mActivity );
    
  }

  @SuppressLint("NewApi")
  public static void showBarIcon( Activity activity) {

    int viewId = Integer.valueOf( FParame.getThisUnixTime() );
    
    // The root layout fills the content area, and the button's margins inside it set its position;
    // gravity TOP makes topMargin count from the top edge.
    params = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    rootlayout = new FrameLayout(mActivity);

    
    barparams = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    barparams.gravity = Gravity.TOP;    
    barparams.height = _Iconheight;
    barparams.width = _Iconwidth;
    
    bar = new ImageButton(mActivity);
    bar.setBackground(iconImage);
    bar.setId( viewId );
               
    bar.setPadding(_paddingLeft, _paddingTop, _paddingRight, _paddingBottom);
    bar.setAdjustViewBounds(true); 
    bar.setScaleType(ImageView.ScaleType.FIT_XY);
    
    rootlayout.addView( bar , barparams);
    mActivity.addContentView(rootlayout, params);
    
    // width and height bound the drag and set the mid-screen line for snapping and tucking.
    screen = FParame.getScreen(mActivity);
    width = screen.get( "width" );
    height = screen.get( "height" );
    
    rootlayout.bringToFront();
    
    if( _isCanMove == false ){
      
      // A fixed button never tucks away, and each touch opens the member page once, on its
      // down event.
      tuckAwayFlag = 0 ;
      
      bar.setOnTouchListener( new View.OnTouchListener() {        
        @Override
        public boolean onTouch(View v, MotionEvent event) {

          if (event.getAction() == MotionEvent.ACTION_DOWN) {
            bar.setBackground( pressedIconImage );
            CallWebView();
          }
          
          return false;
        }        
      });
      
    }else{
      
      // Every event on a movable button cancels any pending tuck by clearing the flag, and
      // restores full opacity.
      bar.setOnTouchListener( new View.OnTouchListener() {
          // lastX and lastY hold the raw position of the last handled event; downX and downY keep
          // the touch-down point.
          int lastX, lastY, downX, downY ;
          
          @Override
          public boolean onTouch(View v, MotionEvent event) {

            bar.setBackground( pressedIconImage );
            
            
            tuckAwayFlag = 0 ;
            iconImage.setAlpha(255);
            
            
            int action = event.getAction();
            
      
            // On release movedX is the lift-off x, which decides the snap side.
            int movedX = (int) event.getRawX();
            int movedY = (int) event.getRawY();
            switch (action) {
            case MotionEvent.ACTION_DOWN:
              
              DownTime = Long.parseLong(FParame.getThisUnixTime()) ;
              
              lastX = (int) event.getRawX();// 获取触摸事件触摸位置的原始X坐标
              lastY = (int) event.getRawY();

              downX = (int) event.getRawX();
              downY = (int)event.getRawY();
              break;

            case MotionEvent.ACTION_MOVE:
              // Moves in the first 100 ms after touch-down are ignored and lastX is not updated,
              // so the first handled move applies the whole distance travelled so far.
              if (event.getEventTime() - event.getDownTime() < 100) {
                break;
              }
              
              int dx = (int) event.getRawX() - lastX;
              int dy = (int) event.getRawY() - lastY;

              int left = v.getLeft() + dx;
              int top = v.getTop() + dy;
              int right = v.getRight() + dx;
              int bottom = v.getBottom() + dy;
              
              // 设置不能出界
              if (left < 0) {
                // Each edge clamp keeps the button's size: left -15 with width 120 becomes 0 to
                // 120.
                left = 0;
                right = left + v.getWidth();
              }

              if (right > width) {
                right = width;
                left = right - v.getWidth();
              }

              if (top < 0) {
                top = 0;
                bottom = top + v.getHeight();
              }

              if (bottom > height) {
                bottom = height;
                top = bottom - v.getHeight();
              }
                
              // Margins store the new spot for later layout passes, while v.layout below moves the
              // button at once.
              barparams.topMargin = top ;
              barparams.leftMargin = left;
              v.setLayoutParams(barparams);
              rootlayout.requestLayout();

              lastX = (int) event.getRawX();// 重新设置开始拖动的X坐标
              lastY = (int) event.getRawY();

              v.layout(left, top, right, bottom);// 设置左上右下的坐标
              v.postInvalidate();
              break;

            case MotionEvent.ACTION_UP:
              
              bar.setBackground(iconImage);
              
              view = v;
              long touchDuration = event.getEventTime() - event.getDownTime();

               // A tap is a touch under 150 ms or one lifted exactly where it went down; for
               // example, a 400 ms press without movement still opens the page, and the button
               // snaps in either case.
               if( (touchDuration < 150)  ||  ( ( downX == (int)event.getRawX() )  && (downY == (int)event.getRawY())  )   ) {
                 
                 CallWebView();
               } 
               
              int buttonWidth = v.getWidth();
              
              TranslateAnimation anim = null;
                            
              int from = barparams.leftMargin;
              int to = 0;
              
              barparams.leftMargin = 0; //init
              
              // Release past mid-screen snaps right to leftMargin width - buttonWidth, otherwise
              // left to 0. For example, width 1080 and buttonWidth 120 give 960.
              if (movedX > width / 2) {//右
                to = width - buttonWidth;
                // If the button at the release point already reaches the right edge, it is placed
                // there without animation; otherwise it slides in from one button width to the
                // left.
                if( v.getWidth() + movedX >= width ) {
                  
                  anim = new TranslateAnimation(0, 0, 0, 0);  
                                      
                }else{
                  
                  anim = new TranslateAnimation(-( buttonWidth ) , 0, 0, 0);
                }
                
              } else {
                
                // On the left side the animation starts from the old left margin, so the button
                // appears to slide back to 0.
                anim = new TranslateAnimation( (from) , 0 , 0, 0);
              }
              anim.setDuration(300);
              bar.startAnimation(anim);  
              
              barparams.leftMargin = to;
              rootlayout.requestLayout();
    
              // Release re-arms the tuck, three seconds later, against the release x.
              tuckAwayFlag = 1 ;
              
              onStart( movedX );            

            }
            return false;
          }
      });       
      
    }

    // After setup a tuck is scheduled from the button's current screen x.
    tuckAwayFlag = 1 ;
    
    int [] location = new int[2];
    bar.getLocationOnScreen(location);    
    
    onStart( location[0] );
    
  }
  
  /**
   * Puts back the normal icon, replacing the pressed one shown on touch-down, then opens the page.
   */
  public static void CallWebView() {    
    
    bar.setBackground( iconImage );
    
    Funmilyframework.OpenMemberWeb( mActivity );
  }
  
  
  public static void hideBarIcon( ) {
    
    // Removal is posted to the UI thread; rootlayout is kept, so a later MemberButton call checks
    // for a parent before removing it.
    if (rootlayout != null ) {
      
      mActivity.runOnUiThread(new Runnable() {
        public void run() {
          
            ((ViewGroup) (rootlayout.getParent())).removeView(rootlayout);
          
        }
      });
    }
  }

    
  /**
   * releaseX selects the edge tuckAway uses. Once tuckAway runs, it removes any pending copies of
   * itself.
   */
  public static void onStart( int x ) {
    
    // Each call posts another delayed run without removing earlier ones.
    releaseX = x;
    handler.postDelayed( tuckAway , 3000);
    
  }  
 
  
  
  // Slides a movable button half off the nearest screen edge and dims it.
  private static Runnable  tuckAway  = new Runnable() {
    
   public void run () {
    
     // Does nothing for a fixed button, or while a touch holds the flag at 0, apart from clearing
     // pending runs.
     if( tuckAwayFlag == 1 && _isCanMove ){
       
       // halfWidth is half the icon width, computed with integer division: 125/10*5 gives 60,
       // not 62.
       int halfWidth = _Iconwidth/10*5,  from,to;
       
       int buttonWidth = _Iconwidth;
       from = barparams.leftMargin;
       to = 0;
       
       barparams.leftMargin = 0; //init
       
       
       TranslateAnimation anim = null;
       
       if( releaseX > width/2 ) {
                     
         // Leaves halfWidth pixels off the right edge. For example, width 1080, buttonWidth 120
         // and halfWidth 60 give leftMargin 1020. On the left side the margin is -halfWidth.
         to = width + halfWidth - buttonWidth;
         
         if( releaseX + _Iconwidth >= width) {
        
           anim = new TranslateAnimation(  -(halfWidth)   , 0 , 0 , 0  );
     
         }else{
           
           anim = new TranslateAnimation(  -halfWidth   , 0 , 0 , 0 );
         }
         
       }else{
         
         to =  0 - halfWidth ;
         // The animation starts halfWidth right of the new margin of -halfWidth, so the button
         // moves from 0 to half off-screen.
         anim = new TranslateAnimation(halfWidth , 0, 0, 0);
         
       }//end if
         
       anim.setDuration(200);
       bar.startAnimation(anim);  
     
       barparams.leftMargin = to;
       rootlayout.requestLayout();
       
       
       // Alpha 60 of 255 dims the icon; the next touch on a movable button sets it back to 255.
       iconImage.setAlpha( 60 );
       
       handler.removeCallbacks( tuckAway );
       
     }else{
       
       handler.removeCallbacks( tuckAway );           
     }
    }    
  };
 
  

  /**
   * Rereads the screen size, then schedules a tuck from the button's current x so it settles
   * against the new width; bar must already exist.
   */
  public static void onConfigurationChanged(Configuration newConfig) {

    screen = FParame.getScreen(mActivity);
    width = screen.get( "width" );
    height = screen.get( "height" );
         
    tuckAwayFlag = 1 ;    
    int [] location = new int[2];
    bar.getLocationOnScreen(location);    
    
    onStart( location[0] );
  }
  
}
