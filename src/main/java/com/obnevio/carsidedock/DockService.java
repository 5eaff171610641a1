/*
 * Runs a foreground service that draws a dock overlay on the left, right or bottom edge. The dock
 * holds app launchers, a split-screen launcher, recents and home keys, and a pin toggle, and it
 * shrinks to a thin edge handle unless pinned. The visible dock window never takes touches; input
 * goes through separate near-transparent windows that refreshInteractionWindows lays over each
 * button, or over the collapsed trigger strip. Two background threads run root shell commands, one
 * reading raw touchscreen events and one polling keyboard state, and both post their results to
 * the main-thread handler. Config broadcasts and configuration changes tear every window down and
 * rebuild it from DockConfig.
 */
package com.obnevio.carsidedock;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * START_STICKY, plus alarm-driven restarts on destroy and on task removal, keep this service
 * coming back after it stops.
 */
public class DockService extends Service {
    private static final String CHANNEL="dock_active";
    private static final String ACTION_SHOW="com.obnevio.carsidedock.SHOW";
    /**
     * All of this state is used on the main thread except destroyed, which is volatile because the
     * monitor threads poll it. expanded and pinned decide whether the bar or the handle shows and
     * which touch windows exist. lastExpandedAt feeds the 400 ms grace period that ignores outside
     * touches right after expanding. touchLayout caches the last serialized button geometry so
     * touch windows are rebuilt only when positions move.
     */
    private WindowManager wm; private View dock; private LinearLayout bar; private View edgeHandle; private WindowManager.LayoutParams dockParams; private boolean expanded; private boolean pinned; private Process touchMonitor; private volatile boolean destroyed; private long lastExpandedAt; private View triggerView; private final ArrayList<View> buttonTouchViews=new ArrayList<>(); private String touchLayout=""; private boolean imeShown; private ValueAnimator widthAnimator;
    /**
     * autoCollapse is one shared instance, so scheduleCollapse and collapseDock can remove a
     * pending post before adding a new one or skipping it.
     */
    private final Handler handler=new Handler(Looper.getMainLooper()); private final Runnable autoCollapse=this::collapseDock;
    /**
     * ACTION_SHOW expands the dock only when the touch popup setting is on; the other registered
     * action, config-changed, rebuilds the whole dock so new settings take effect.
     */
    private final BroadcastReceiver configReceiver=new BroadcastReceiver(){@Override public void onReceive(Context c,Intent i){if(ACTION_SHOW.equals(i.getAction())){if(DockConfig.isTouchPopupEnabled(DockService.this))expandDock();}else rebuildDock();}};
    /**
     * The channel is created first so the ongoing notification can be posted, and startForeground
     * runs before any overlay or monitor work.
     */
    @Override public void onCreate(){super.onCreate();createChannel();Notification n=new Notification.Builder(this,CHANNEL).setContentTitle("车机系统运行中").setSmallIcon(android.R.drawable.ic_menu_compass).setOngoing(true).build();startForeground(1001,n);
        IntentFilter f=new IntentFilter(DockConfig.ACTION_CHANGED);f.addAction(ACTION_SHOW);registerReceiver(configReceiver,f);
        // Without overlay permission no dock is shown here, and onStartCommand retries later; the
        // two monitors start either way.
        if(Settings.canDrawOverlays(this))showDock(); startImeMonitor(); startOutsideMonitor();
    }
    /**
     * The first phase scans `getevent -lp` output device by device. Each "add device" line records
     * the device path and resets both axis maxima. The scan stops at the next device after one
     * reports both ABS_MT_POSITION_X and Y maxima, so dev ends up as that multitouch screen. For
     * example, a block with max 1919 on X and max 1079 on Y sets mx=1919 and my=1079 and selects
     * that device.
     */
    private void startOutsideMonitor(){new Thread(()->{try{Process p=new ProcessBuilder("su","-c","getevent -lp").start();String dev=null,line;int mx=0,my=0;try(BufferedReader r=new BufferedReader(new InputStreamReader(p.getInputStream()))){String current=null;while((line=r.readLine())!=null){if(line.startsWith("add device")){if(mx>0&&my>0)break;current=line.substring(line.indexOf("/dev/input/"));mx=0;my=0;}Matcher m=Pattern.compile("max (\\d+)").matcher(line);if(m.find()){if(line.contains("ABS_MT_POSITION_X"))mx=Integer.parseInt(m.group(1));if(line.contains("ABS_MT_POSITION_Y"))my=Integer.parseInt(m.group(1));}if(mx>0&&my>0)dev=current;}}
        // The path must match /dev/input/eventN before it goes into a shell command; otherwise the
        // thread just ends. Only slot 0 is tracked, and any tracking id other than ffffffff marks
        // a finger down. The first SYN_REPORT after a touch-down normalizes x and y and clears
        // down, so each contact is checked once. On the main thread, rotation 90 maps (nx,ny) to
        // (ny,1−nx), 180 to (1−nx,1−ny) and 270 to (1−ny,nx). If those fractions times the real size
        // fall outside the bar after the grace period, the dock collapses. For example, nx=0.5 on a
        // 1920-pixel screen gives x=960.
        p.destroy();if(dev==null||!dev.matches("/dev/input/event[0-9]+"))return;touchMonitor=new ProcessBuilder("su","-c","getevent -lt "+dev).start();int slot=0,x=0,y=0;boolean down=false;try(BufferedReader r=new BufferedReader(new InputStreamReader(touchMonitor.getInputStream()))){while(!destroyed&&(line=r.readLine())!=null){String[] tokens=line.trim().split("\\s+");String value=tokens[tokens.length-1];if(line.contains("ABS_MT_SLOT"))slot=(int)Long.parseLong(value,16);if(slot==0){if(line.contains("ABS_MT_TRACKING_ID"))down=!value.equals("ffffffff");if(line.contains("ABS_MT_POSITION_X"))x=(int)Long.parseLong(value,16);if(line.contains("ABS_MT_POSITION_Y"))y=(int)Long.parseLong(value,16);}if(line.contains("SYN_REPORT")&&down){down=false;float nx=x/(float)mx,ny=y/(float)my;handler.post(()->{if(destroyed||!expanded||pinned||wm==null)return;Display d=wm.getDefaultDisplay();Point s=new Point();d.getRealSize(s);float lx,ly;switch(d.getRotation()){case Surface.ROTATION_90:lx=ny;ly=1f-nx;break;case Surface.ROTATION_180:lx=1f-nx;ly=1f-ny;break;case Surface.ROTATION_270:lx=1f-ny;ly=nx;break;default:lx=nx;ly=ny;}if(outsideBar(s.x*lx,s.y*ly)&&SystemClock.uptimeMillis()-lastExpandedAt>400)collapseDock();});}}}
        }catch(Exception e){Log.w("CarDock","Outside monitor unavailable",e);}},"DockOutsideMonitor").start();}
    /**
     * Polls `dumpsys input_method` once a second and treats any mInputShown=true line as a visible
     * keyboard. Only changes are applied, on the main thread: a newly shown keyboard collapses an
     * unpinned dock, and the refresh then leaves out the collapsed trigger while the keyboard
     * stays up. Any exception, including interruption, ends this thread for good.
     */
    private void startImeMonitor(){new Thread(()->{while(!destroyed){try{boolean shown=false;Process p=new ProcessBuilder("su","-c","dumpsys input_method").start();try(BufferedReader r=new BufferedReader(new InputStreamReader(p.getInputStream()))){String l;while((l=r.readLine())!=null)if(l.contains("mInputShown=true"))shown=true;}p.waitFor();boolean visible=shown;handler.post(()->{if(!destroyed&&imeShown!=visible){imeShown=visible;if(visible&&!pinned)collapseDock();refreshInteractionWindows();}});Thread.sleep(1000);}catch(Exception e){return;}}},"DockImeMonitor").start();}
    /**
     * Rotation changes the screen size and every window's position, so the dock is rebuilt rather
     * than patched.
     */
    @Override public void onConfigurationChanged(Configuration c){super.onConfigurationChanged(c);rebuildDock();}
    /**
     * dock also serves as the is-shown flag, so a second call does nothing while a dock exists;
     * rebuildDock nulls it first.
     */
    private void showDock(){if(dock!=null)return; wm=(WindowManager)getSystemService(WINDOW_SERVICE); FrameLayout root=new FrameLayout(this){
        // ACTION_OUTSIDE collapses an unpinned dock once the 400 ms grace period has passed, and
        // it is never consumed.
        @Override public boolean dispatchTouchEvent(MotionEvent ev){if(ev.getActionMasked()==MotionEvent.ACTION_OUTSIDE){if(!pinned&&SystemClock.uptimeMillis()-lastExpandedAt>400)collapseDock();return false;}return super.dispatchTouchEvent(ev);}};
    bar=new LinearLayout(this);
    // The corner radii round only the top-right and bottom-right corners, whatever the position. A
    // pinned bar scales the configured opacity percent to 0–255, so 60 gives round(153.0)=153; an
    // auto-collapsing bar is opaque.
    boolean b="bottom".equals(DockConfig.getPosition(this)); boolean rt="right".equals(DockConfig.getPosition(this)); bar.setOrientation(b ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL); bar.setGravity(Gravity.CENTER); bar.setPadding(dp(7),dp(9),dp(7),dp(9)); pinned=DockConfig.isPinned(this); GradientDrawable g=new GradientDrawable(); int barAlpha=pinned?Math.round(DockConfig.getPinnedBackgroundOpacity(this)*255f/100f):255; g.setColor(Color.argb(barAlpha,22,25,30)); g.setCornerRadii(new float[]{0,0,dp(18),dp(18),dp(18),dp(18),0,0}); bar.setBackground(g);
    // Buttons follow the configured order and skip disabled ids; an id that is not an app, split,
    // recents or home adds nothing.
    for(String id:DockConfig.getOrder(this)) if(DockConfig.isEnabled(this,id)){if(DockConfig.isApp(id))addAppButton(bar,DockConfig.getPackage(this,id),DockConfig.getLabel(this,id));else if("split".equals(id))addSplitButton(bar);
        else if("recents".equals(id))addDrawableButton(bar,R.drawable.recents_color,"最近任务",KeyEvent.KEYCODE_APP_SWITCH);
        else if("home".equals(id))addDrawableButton(bar,R.drawable.home_color,"主页",KeyEvent.KEYCODE_HOME);}
    // The pin toggle always comes last. The bar fills the window along the edge and is the
    // expanded width thick, anchored to the configured side.
    addPinToggle(bar); root.addView(bar,b?new FrameLayout.LayoutParams(-1,dp(DockConfig.getExpandedWidthDp(this)),Gravity.BOTTOM|Gravity.LEFT):new FrameLayout.LayoutParams(dp(DockConfig.getExpandedWidthDp(this)),-1,rt?Gravity.RIGHT|Gravity.TOP:Gravity.LEFT|Gravity.TOP));
    // The handle is centered on the real display height, minus the top clearance because the
    // window itself starts that far down. For example, a 1080-pixel display, a 200-pixel handle
    // and 40 pixels of clearance give round(440)−40=400. Bottom docks swap width and height and
    // use no margin.
    edgeHandle=new View(this); GradientDrawable eh=new GradientDrawable(); eh.setColor(Color.rgb(22,25,30)); eh.setCornerRadii(new float[]{0,0,dp(7),dp(7),dp(7),dp(7),0,0}); edgeHandle.setBackground(eh); edgeHandle.setOnClickListener(v->expandDock()); int hsize=dp(DockConfig.getHandleHeightDp(this)); Point display=new Point(); wm.getDefaultDisplay().getRealSize(display); int topMargin=Math.max(0,Math.round((display.y-hsize)/2f)-dp(DockConfig.getTopClearDp(this))); FrameLayout.LayoutParams ehl=b?new FrameLayout.LayoutParams(hsize,dp(DockConfig.getHandleWidthDp(this)),Gravity.BOTTOM|Gravity.LEFT):new FrameLayout.LayoutParams(dp(DockConfig.getHandleWidthDp(this)),hsize,rt?Gravity.RIGHT|Gravity.TOP:Gravity.LEFT|Gravity.TOP); if(!b)ehl.topMargin=topMargin; root.addView(edgeHandle,ehl);
    // Exactly one of bar and handle is visible; expandDock and collapseDock swap them later.
    bar.setVisibility(pinned?View.VISIBLE:View.GONE); edgeHandle.setVisibility(pinned?View.GONE:View.VISIBLE);
        // FLAG_NOT_TOUCHABLE makes the dock window purely visual, so all input arrives through the
        // windows from refreshInteractionWindows. A side dock's height is the display height less
        // the top clearance, with a floor of 1 dp.
        int dh=b ? dp(DockConfig.getExpandedWidthDp(this)) : Math.max(dp(1),display.y-dp(DockConfig.getTopClearDp(this))); int dw=b ? display.x : dp(DockConfig.getExpandedWidthDp(this)); dockParams=new WindowManager.LayoutParams(dw,dh,WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE|WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL|WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,PixelFormat.TRANSLUCENT);
    dockParams.gravity=b?Gravity.BOTTOM|Gravity.LEFT:rt?Gravity.RIGHT|Gravity.TOP:Gravity.LEFT|Gravity.TOP; dockParams.layoutInDisplayCutoutMode=WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS; dockParams.x=0; dockParams.y=b?0:dp(DockConfig.getTopClearDp(this));
    // expanded starts equal to pinned, so expandDock and collapseDock see the state that matches
    // what is visible.
    dockParams.alpha=0.8f; dock=root; expanded=pinned; wm.addView(dock,dockParams);
    // On every layout pass, each bar child's screen rect is serialized, for example
    // "0,40,100,140;". Touch windows are rebuilt only when that string changes. The dock!=root
    // check leaves listeners from a replaced dock doing nothing.
    root.getViewTreeObserver().addOnGlobalLayoutListener(()->{if(dock!=root||bar==null)return;StringBuilder s=new StringBuilder();int[] p=new int[2];for(int i=0;i<bar.getChildCount();i++){View child=bar.getChildAt(i);child.getLocationOnScreen(p);s.append(p[0]).append(',').append(p[1]).append(',').append(child.getWidth()).append(',').append(child.getHeight()).append(';');}String next=s.toString();if(!next.equals(touchLayout)){touchLayout=next;root.post(this::refreshInteractionWindows);}});
    // This first refresh runs even when the first layout string matches the cached one carried
    // over from a previous dock.
    root.post(this::refreshInteractionWindows);
    }
    /**
     * Touch windows are positioned in absolute screen pixels from the top-left. They are nearly
     * transparent (alpha 0.01) but still take touches, unlike the dock window.
     */
    private WindowManager.LayoutParams touchParams(int w,int h,int x,int y){WindowManager.LayoutParams p=new WindowManager.LayoutParams(w,h,WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL|WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,PixelFormat.TRANSLUCENT);p.gravity=Gravity.LEFT|Gravity.TOP;p.layoutInDisplayCutoutMode=WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;p.x=x;p.y=y;p.alpha=.01f;return p;}
    /**
     * Old windows are always cleared first, so each call leaves one consistent set. While
     * collapsed with a keyboard showing, no trigger is added. A positive collapsed-trigger setting
     * makes a strip along the whole edge, at least as thick as the handle; zero or less falls back
     * to a handle-sized window at the handle's own spot. On the left side, touches beyond the
     * allowed width are swallowed without expanding, while an ACTION_UP inside it expands the
     * dock. If adding the window fails, triggerView stays null.
     */
    private void refreshInteractionWindows(){clearInteractionWindows();if(wm==null||dock==null)return;if(!expanded){if(imeShown)return;int configuredTriggerDp=DockConfig.getCollapsedTriggerDp(this);int triggerDp=configuredTriggerDp>0?configuredTriggerDp:DockConfig.getHandleWidthDp(this);int allowedWidth=dp(triggerDp);boolean bottomSide="bottom".equals(DockConfig.getPosition(this));boolean rightSide="right".equals(DockConfig.getPosition(this));triggerView=new View(this){@Override public boolean onTouchEvent(MotionEvent e){if(!bottomSide&&!rightSide&&e.getX()>allowedWidth)return true;if(e.getActionMasked()==MotionEvent.ACTION_UP)performClick();return true;}@Override public boolean performClick(){super.performClick();expandDock();return true;}};triggerView.setBackgroundColor(Color.TRANSPARENT);try{Point display=new Point();wm.getDefaultDisplay().getRealSize(display);int fullH=Math.max(dp(1),display.y-dp(DockConfig.getTopClearDp(this)));int coreDp=DockConfig.getHandleWidthDp(this);int touchDp=Math.max(configuredTriggerDp,coreDp);if(configuredTriggerDp>0){if(bottomSide)wm.addView(triggerView,touchParams(display.x,dp(touchDp),0,display.y-dp(touchDp)));else wm.addView(triggerView,touchParams(dp(touchDp),fullH,rightSide?display.x-dp(touchDp):0,dp(DockConfig.getTopClearDp(this))));}else{int hh=dp(DockConfig.getHandleHeightDp(this));int tm=Math.max(0,Math.round((display.y-hh)/2f)-dp(DockConfig.getTopClearDp(this)));if(bottomSide)wm.addView(triggerView,touchParams(hh,dp(coreDp),0,display.y-dp(coreDp)));else wm.addView(triggerView,touchParams(dp(coreDp),hh,rightSide?display.x-dp(coreDp):0,dp(DockConfig.getTopClearDp(this))+tm));}}catch(Exception ignored){triggerView=null;}
            return;}
    // While expanded, one overlay sits over each visible, clickable bar child and forwards a tap
    // to that child's click handler. Holding for 3 seconds instead toggles pinning and opens
    // settings, and the release after that, or a cancel, is swallowed. These windows also watch
    // outside touches, collapsing an unpinned dock when the raw point is outside the bar after the
    // grace period. A window that fails to add is skipped, so its button stays untappable.
    int[] p=new int[2];for(int i=0;bar!=null&&i<bar.getChildCount();i++){View visual=bar.getChildAt(i);if(visual.getVisibility()!=View.VISIBLE||!visual.isClickable())continue;visual.getLocationOnScreen(p);View touch=new View(this){private boolean consumedLongPress;private final Runnable longPress=()->{consumedLongPress=true;togglePinnedAndOpenSettings();};@Override public boolean onTouchEvent(MotionEvent e){if(e.getActionMasked()==MotionEvent.ACTION_DOWN){consumedLongPress=false;handler.postDelayed(longPress,3000);return true;}if(e.getActionMasked()==MotionEvent.ACTION_UP||e.getActionMasked()==MotionEvent.ACTION_CANCEL){handler.removeCallbacks(longPress);if(consumedLongPress||e.getActionMasked()==MotionEvent.ACTION_CANCEL)return true;performClick();return true;}if(e.getActionMasked()==MotionEvent.ACTION_OUTSIDE){if(!pinned&&outsideBar(e.getRawX(),e.getRawY())&&SystemClock.uptimeMillis()-lastExpandedAt>400)collapseDock();return false;}return true;}};touch.setBackgroundColor(Color.TRANSPARENT);touch.setOnClickListener(v->visual.performClick());try{WindowManager.LayoutParams l=touchParams(visual.getWidth(),visual.getHeight(),p[0],p[1]);l.flags|=WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;wm.addView(touch,l);buttonTouchViews.add(touch);}catch(Exception ignored){}}}
    /**
     * Whether a screen point lies beyond the bar's thickness from the configured edge: for example,
     * with a 70-pixel bar on the right of a 1920-pixel screen, x below 1850.
     */
    private boolean outsideBar(float x,float y){Point s=new Point();wm.getDefaultDisplay().getRealSize(s);int w=dp(DockConfig.getExpandedWidthDp(this));String at=DockConfig.getPosition(this);return "bottom".equals(at)?y<s.y-w:"right".equals(at)?x<s.x-w:x>=w;}
    /**
     * removeViewImmediate detaches at once, so the refresh that follows can add new windows
     * without overlapping old ones; errors for windows already gone are ignored.
     */
    private void clearInteractionWindows(){if(wm==null)return;if(triggerView!=null){try{wm.removeViewImmediate(triggerView);}catch(Exception ignored){}triggerView=null;}for(View v:buttonTouchViews){try{wm.removeViewImmediate(v);}catch(Exception ignored){}}buttonTouchViews.clear();}
    /**
     * A missing package gets the default app icon. A tap first force-stops a fixed split-screen
     * package through root on a worker thread, then launches the app on the main thread. A package
     * with no launch intent shows a not-installed toast instead.
     */
    private void addAppButton(LinearLayout bar,String p,String l){PackageManager pm=getPackageManager();Drawable icon;try{icon=pm.getApplicationIcon(p);}catch(Exception e){icon=getDrawable(android.R.drawable.sym_def_app_icon);}bar.addView(makeButton(icon,l,v->{Intent i=pm.getLaunchIntentForPackage(p);if(i==null){Toast.makeText(this,l+"未安装",Toast.LENGTH_SHORT).show();return;}i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);new Thread(()->{try{new ProcessBuilder("su","-c","am force-stop com.zte.mifavor.splitscreengroup").start().waitFor();}catch(Exception e){}handler.post(()->{try{startActivity(i);}catch(Exception e){}});},"LaunchStandaloneApp").start();}));}
    private void addSystemButton(LinearLayout bar,int icon,String label,int key){bar.addView(makeButton(getDrawable(icon),label,v->rootKey(key)));}
    private void addDrawableButton(LinearLayout bar,int icon,String label,int key){bar.addView(makeButton(getDrawable(icon),label,v->rootKey(key)));}
    /**
     * The two component names come from root-readable files, with built-in fallbacks, read on a
     * worker thread before the launch is posted back to the main thread. The
     * configured ratio percent becomes a fraction, so 60 gives 0.6, and the divider is dragged to
     * match after the launch.
     */
    private void addSplitButton(LinearLayout bar){bar.addView(makeButton(getDrawable(R.drawable.ic_split_apps),"应用分屏",v->new Thread(()->{String primary=readRootConfig("split_primary_component","com.autonavi.amapautp/com.autonavi.auto.remote.fill.UsbFillActivity");String secondary=readRootConfig("split_secondary_component","cn.kuwo.kwmusiccaDM/cn.kuwo.kwmusiccar.ui.WelcomeActivity");Intent i=new Intent(Intent.ACTION_VIEW);i.setComponent(new ComponentName("com.zte.mifavor.splitscreengroup","com.zte.mifavor.splitscreengroup.LaunchGroupActivity"));i.putExtra("split_ratio",DockConfig.getSplitRatio(this)/100f);i.putExtra("shortcut_component_primary",primary);i.putExtra("shortcut_component_secondary",secondary);i.putExtra("shortcut_user_primary",0);i.putExtra("shortcut_user_secondary",0);i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);handler.post(()->{try{startActivity(i);resizeSplitDivider();}catch(Exception e){Toast.makeText(this,"无法启动分屏组合",Toast.LENGTH_SHORT).show();}});},"LaunchSplitGroup").start()));}
    /**
     * Only the first line is read; a missing, blank or unreadable file returns the fallback.
     */
    private String readRootConfig(String key,String fallback){try{String value;Process p=new ProcessBuilder("su","-c","cat /data/adb/carsidedock_config/"+key).start();try(BufferedReader r=new BufferedReader(new InputStreamReader(p.getInputStream()))){value=r.readLine();}p.waitFor();p.destroy();return value!=null&&!value.trim().isEmpty()?value.trim():fallback;}catch(Exception e){return fallback;}}
    /**
     * Waits 3 seconds for the split screen to appear, then swipes at y=600 from mid-screen to the
     * ratio times the width, clamped to 1..width−1. For example, width 1920 and ratio 0.6 swipe
     * from 960 to 1152.
     */
    private void resizeSplitDivider(){new Thread(()->{try{Thread.sleep(3000);Point display=new Point();wm.getDefaultDisplay().getRealSize(display);float ratio=DockConfig.getSplitRatio(this)/100f;int target=Math.max(1,Math.min(display.x-1,Math.round(display.x*ratio)));int fromX=display.x/2;new ProcessBuilder("su","-c","input swipe "+fromX+" 600 "+target+" 600 500").start().waitFor();}catch(Exception ignored){}}).start();}
    /**
     * bar.addView keeps the layout params set here, sizing each cell to the bar thickness by 70 dp
     * along the bar. Every button collapses an unpinned dock after running its action.
     */
    private View makeButton(Drawable icon,String text,View.OnClickListener c){LinearLayout item=new LinearLayout(this);item.setOrientation(LinearLayout.VERTICAL);item.setGravity(Gravity.CENTER);ImageView i=new ImageView(this);i.setImageDrawable(icon);i.setScaleType(ImageView.ScaleType.CENTER_INSIDE);item.addView(i,new LinearLayout.LayoutParams(dp(40),dp(40)));TextView t=new TextView(this);t.setText(text);t.setTextColor(Color.WHITE);t.setTextSize(11);t.setGravity(Gravity.CENTER);t.setMaxLines(2);item.addView(t,new LinearLayout.LayoutParams(-1,dp(22)));item.setOnClickListener(v->{c.onClick(v);if(!pinned)collapseDock();});item.setBackgroundResource(android.R.drawable.list_selector_background);item.setPadding(0,dp(2),0,dp(2));if("bottom".equals(DockConfig.getPosition(this)))item.setLayoutParams(new LinearLayout.LayoutParams(dp(70),dp(DockConfig.getExpandedWidthDp(this))));else item.setLayoutParams(new LinearLayout.LayoutParams(dp(DockConfig.getExpandedWidthDp(this)),dp(70)));return item;}
    /**
     * Home is sent as a home-category activity intent. Other keys are injected with `input
     * keyevent` through root on a worker thread, and failures are ignored.
     */
    private void rootKey(int key){if(key==KeyEvent.KEYCODE_HOME){Intent h=new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);startActivity(h);return;}new Thread(()->{try{Runtime.getRuntime().exec(new String[]{"su","-c","input keyevent "+key}).waitFor();}catch(Exception e){}}).start();}
    private void createChannel(){NotificationChannel c=new NotificationChannel(CHANNEL,"侧边栏服务",NotificationManager.IMPORTANCE_MIN);c.setShowBadge(false);getSystemService(NotificationManager.class).createNotificationChannel(c);}
    /**
     * dp rounds to the nearest pixel, so 18 dp at density 1.5 is 27. The service is started, not
     * bound, so onBind returns null.
     */
    private int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);} @Override public IBinder onBind(Intent i){return null;}
    /**
     * Any start, including the alarm from scheduleRestart, shows the dock only if none exists and
     * overlay permission is granted.
     */
    @Override public int onStartCommand(Intent i,int f,int s){if(dock==null&&Settings.canDrawOverlays(this))showDock();return START_STICKY;}
    @Override public void onTaskRemoved(Intent rootIntent){scheduleRestart();super.onTaskRemoved(rootIntent);}
    /**
     * destroyed is set first so the monitor threads and posted callbacks stop, and destroying the
     * touch process ends its blocking read. A restart is still scheduled.
     */
    @Override public void onDestroy(){destroyed=true;if(touchMonitor!=null)touchMonitor.destroy();handler.removeCallbacks(autoCollapse);cancelWidthAnimation();try{unregisterReceiver(configReceiver);}catch(Exception ignored){}if(dock!=null&&wm!=null)wm.removeView(dock);clearInteractionWindows();dock=null;scheduleRestart();super.onDestroy();}
    /**
     * The same request code with FLAG_UPDATE_CURRENT makes repeated calls replace one pending
     * alarm instead of stacking. It fires one second later, even while the device is idle.
     */
    private void scheduleRestart(){Intent i=new Intent(this,DockService.class);PendingIntent p=PendingIntent.getService(this,1002,i,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);AlarmManager alarm=(AlarmManager)getSystemService(Context.ALARM_SERVICE);if(alarm!=null)alarm.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,SystemClock.elapsedRealtime()+1000,p);}
    /**
     * The pending collapse and any animation are cancelled before the windows go, so nothing acts
     * on old views. dock is nulled so showDock rebuilds from the current config.
     */
    private void rebuildDock(){handler.removeCallbacks(autoCollapse);cancelWidthAnimation();if(dock!=null&&wm!=null)try{wm.removeViewImmediate(dock);}catch(Exception ignored){}clearInteractionWindows();dock=null;if(Settings.canDrawOverlays(this))showDock();}
    /**
     * Nothing happens when the dock is already expanded, not shown, or a keyboard is visible. The
     * timestamp starts the 400 ms grace window that the outside-touch checks use. Touch windows
     * are rebuilt after the next layout so they read the bar's new positions.
     */
    private void expandDock(){if(dock==null||wm==null||expanded||imeShown)return;expanded=true;lastExpandedAt=SystemClock.uptimeMillis();edgeHandle.setVisibility(View.GONE);bar.setVisibility(View.VISIBLE);dock.post(this::refreshInteractionWindows);scheduleCollapse();}
    /**
     * The pending auto-collapse is removed even when the method returns early, so a pinned or
     * already collapsed dock keeps no stale timer.
     */
    private void collapseDock(){handler.removeCallbacks(autoCollapse);if(pinned||dock==null||wm==null||!expanded)return;expanded=false;cancelWidthAnimation();bar.setVisibility(View.GONE);edgeHandle.setVisibility(View.VISIBLE);dock.requestLayout();dock.post(this::refreshInteractionWindows);}
    /**
     * The pin state is saved before rebuilding because showDock reads pinned back from DockConfig.
     */
    private void togglePinnedAndOpenSettings(){if(dock==null)return;pinned=!pinned;DockConfig.setPinned(this,pinned);Intent i=new Intent(this,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);startActivity(i);rebuildDock();}
    /**
     * Pinning, or a delay of zero or less, disables auto-collapse.
     */
    private void scheduleCollapse(){handler.removeCallbacks(autoCollapse);int delay=DockConfig.getCollapseDelay(this);if(!pinned&&delay>0)handler.postDelayed(autoCollapse,delay);}
    /**
     * A tap toggles and saves pinning, then rebuilds, because the bar background, visibility and
     * this label are all chosen at build time.
     */
    private void addPinToggle(LinearLayout parent){LinearLayout item=new LinearLayout(this);item.setOrientation(LinearLayout.VERTICAL);item.setGravity(Gravity.CENTER);ImageView icon=new ImageView(this);icon.setImageResource(pinned?R.drawable.ic_mode_pinned:R.drawable.ic_mode_auto);icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);item.addView(icon,new LinearLayout.LayoutParams(dp(36),dp(34)));TextView text=new TextView(this);text.setText(pinned?"常驻模式":"自动收起");text.setTextColor(pinned?Color.rgb(75,190,255):Color.WHITE);text.setTextSize(10);text.setGravity(Gravity.CENTER);item.addView(text,new LinearLayout.LayoutParams(-1,dp(20)));item.setBackgroundResource(android.R.drawable.list_selector_background);item.setOnClickListener(v->{pinned=!pinned;DockConfig.setPinned(this,pinned);rebuildDock();});if("bottom".equals(DockConfig.getPosition(this)))parent.addView(item,new LinearLayout.LayoutParams(dp(58),dp(DockConfig.getExpandedWidthDp(this))));else parent.addView(item,new LinearLayout.LayoutParams(dp(DockConfig.getExpandedWidthDp(this)),dp(58)));}

    /**
     * Animates dockParams.width over 220 ms and updates the window on each frame. The
     * widthAnimator check makes frames from a superseded animator do nothing.
     */
    private void animateWidth(int fromWidth,int toWidth,boolean showHandleAtEnd){cancelWidthAnimation();ValueAnimator animator=ValueAnimator.ofInt(fromWidth,toWidth);widthAnimator=animator;animator.setDuration(220);animator.addUpdateListener(frame->{if(dock==null||wm==null||widthAnimator!=animator)return;dockParams.width=(Integer)frame.getAnimatedValue();try{wm.updateViewLayout(dock,dockParams);}catch(Exception ignored){}});
        // At the end, if the dock is still collapsed, the bar is swapped for the handle and the
        // window narrows to the handle width.
        if(showHandleAtEnd)animator.addListener(new AnimatorListenerAdapter(){@Override public void onAnimationEnd(Animator ended){if(widthAnimator==ended&&!expanded&&bar!=null&&edgeHandle!=null){bar.setVisibility(View.GONE);edgeHandle.setVisibility(View.VISIBLE);dockParams.width=dp(DockConfig.getHandleWidthDp(DockService.this));try{wm.updateViewLayout(dock,dockParams);}catch(Exception ignored){}}}});
        // The field is cleared only if this animator is still current, so a newer one is not lost.
        animator.addListener(new AnimatorListenerAdapter(){@Override public void onAnimationEnd(Animator ended){if(widthAnimator==ended)widthAnimator=null;}});animator.start();}
    /**
     * The field is cleared before cancel, so end listeners that run during cancel see a different
     * animator and skip their work.
     */
    private void cancelWidthAnimation(){ValueAnimator animator=widthAnimator;widthAnimator=null;if(animator!=null)animator.cancel();}
}
