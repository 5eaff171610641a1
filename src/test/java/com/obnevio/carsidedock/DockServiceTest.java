package com.obnevio.carsidedock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DockServiceTest {
    static final File DEVICE=new File(System.getenv("CARSIDEDOCK_DEVICE"));
    Application app; ServiceController<DockService> service;

    @Before public void setUp(){app=RuntimeEnvironment.getApplication();delete(DEVICE);ShadowSettings.setCanDrawOverlays(true);}
    @After public void tearDown(){if(service!=null)service.destroy();}

    @Test public void bootBroadcastStartsDockServiceOnlyWithOverlayPermission(){
        ShadowSettings.setCanDrawOverlays(false);app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));idle();
        assertNull(shadowOf(app).getNextStartedService());
        ShadowSettings.setCanDrawOverlays(true);app.sendBroadcast(new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));idle();
        assertEquals(DockService.class.getName(),shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test public void dockShowsConfiguredButtonsAndItsTouchWindows(){
        DockConfig.setOrder(app,Arrays.asList("recents","app1"));DockConfig.setEnabled(app,"app2",false);start();
        assertEquals("车机系统运行中",shadowOf(service.get()).getLastForegroundNotification().extras.getString("android.title"));
        assertEquals(Arrays.asList("最近任务","高德","优酷","应用分屏","主页","自动收起"),labels());
        assertEquals(View.GONE,bar().getVisibility());assertEquals(View.VISIBLE,dock().getChildAt(1).getVisibility());assertEquals(2,windows().size());
        service.destroy();DockConfig.setPinned(app,true);start();
        assertEquals(View.VISIBLE,bar().getVisibility());assertEquals(View.GONE,dock().getChildAt(1).getVisibility());assertEquals("常驻模式",labels().get(5));assertEquals(1+6,windows().size());
        service.destroy();ShadowSettings.setCanDrawOverlays(false);start();
        assertTrue(windows().isEmpty());
    }

    @Test public void triggerExpandsAndDelayKeyboardOrOutsideTouchCollapses() throws Exception{
        touchscreen();start();tapTrigger();assertEquals(View.VISIBLE,bar().getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DockConfig.getCollapseDelay(app)));assertEquals(View.GONE,bar().getVisibility());
        tapTrigger();write("dumpsys/input_method","  mInputShown=true\n");waitFor(()->bar().getVisibility()==View.GONE&&windows().size()==1);
        write("dumpsys/input_method","  mInputShown=false\n");waitFor(()->windows().size()==2);
        tapTrigger();dock().dispatchTouchEvent(MotionEvent.obtain(0,0,MotionEvent.ACTION_OUTSIDE,300,100,0));assertEquals("inside the grace period",View.VISIBLE,bar().getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        write("dev/input/event2",touch(0x384,0x1f4));
        waitFor(()->bar().getVisibility()==View.GONE);
    }

    @Test public void rightDockKeepsTouchesOnItselfAndCollapsesOnTouchesElsewhere() throws Exception{
        touchscreen();DockConfig.setPosition(app,"right");start();tapTrigger();shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        windows().get(2).dispatchTouchEvent(MotionEvent.obtain(0,0,MotionEvent.ACTION_OUTSIDE,300,200,0));assertEquals(View.VISIBLE,bar().getVisibility());
        write("dev/input/event2",touch(0x384,0x1f4));for(long end=System.currentTimeMillis()+1500;System.currentTimeMillis()<end;Thread.sleep(50)){idle();assertEquals("a touch on the dock",View.VISIBLE,bar().getVisibility());}
        write("dev/input/event2",touch(0x384,0x1f4)+touch(0x64,0x1f4));waitFor(()->bar().getVisibility()==View.GONE);
        tapTrigger();shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));windows().get(2).dispatchTouchEvent(MotionEvent.obtain(0,0,MotionEvent.ACTION_OUTSIDE,30,200,0));assertEquals(View.GONE,bar().getVisibility());
    }

    @Test public void appButtonForceStopsSplitGroupThenLaunchesApp() throws Exception{
        DockConfig.setApp(app,"app1","com.example.maps","地图");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.maps"),launcher("com.example.maps"));
        start();tap(0);waitFor(()->shadowOf(app).peekNextStartedActivity()!=null);
        assertEquals("am force-stop com.zte.mifavor.splitscreengroup\n",log());assertEquals("com.example.maps",shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        tap(1);assertEquals("酷狗未安装",ShadowToast.getTextOfLatestToast());
    }

    @Test public void splitButtonLaunchesGroupWithRootConfigAndRatioThenDragsDivider() throws Exception{
        File primary=new File(DEVICE,"data/adb/carsidedock_config/split_primary_component");primary.getParentFile().mkdirs();new ProcessBuilder("mkfifo",primary.getPath()).start().waitFor();
        CountDownLatch tapped=new CountDownLatch(1);new Thread(()->{try{tapped.await(5,TimeUnit.SECONDS);write("data/adb/carsidedock_config/split_primary_component","com.example.maps/.Main\n");}catch(Exception e){}}).start();
        DockConfig.setSplitRatio(app,60);start();tap(3);assertNull("the tap waits for no root read",shadowOf(app).peekNextStartedActivity());tapped.countDown();
        waitFor(()->shadowOf(app).peekNextStartedActivity()!=null);Intent i=shadowOf(app).getNextStartedActivity();assertEquals("com.zte.mifavor.splitscreengroup.LaunchGroupActivity",i.getComponent().getClassName());
        assertEquals("com.example.maps/.Main",i.getStringExtra("shortcut_component_primary"));assertEquals("cn.kuwo.kwmusiccaDM/cn.kuwo.kwmusiccar.ui.WelcomeActivity",i.getStringExtra("shortcut_component_secondary"));assertEquals(0.6f,i.getFloatExtra("split_ratio",0),0);
        waitFor(()->log().equals("input swipe 160 600 192 600 500\n"));
    }

    @Test public void recentsSendsKeyeventAndHomeStartsHomeIntent() throws Exception{
        start();tap(4);waitFor(()->log().equals("input keyevent 187\n"));
        tap(5);assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test public void pinToggleSavesAndHoldTogglesPinningAndOpensSettings(){
        start();tap(6);assertTrue(DockConfig.isPinned(app));assertEquals("常驻模式",labels().get(6));assertEquals(View.VISIBLE,bar().getVisibility());
        View home=windows().get(6);home.dispatchTouchEvent(MotionEvent.obtain(0,0,MotionEvent.ACTION_DOWN,1,1,0));shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));home.dispatchTouchEvent(MotionEvent.obtain(0,0,MotionEvent.ACTION_UP,1,1,0));idle();
        assertFalse(DockConfig.isPinned(app));assertEquals("自动收起",labels().get(6));
        assertEquals(MainActivity.class.getName(),shadowOf(app).getNextStartedActivity().getComponent().getClassName());assertNull("the release after a hold is no tap",shadowOf(app).getNextStartedActivity());
    }

    @Test public void configBroadcastRebuildsAndShowExpandsOnlyWithTouchPopup(){
        start();DockConfig.setEnabled(app,"split",false);app.sendBroadcast(new Intent(DockConfig.ACTION_CHANGED));idle();
        assertEquals(Arrays.asList("高德","酷狗","优酷","最近任务","主页","自动收起"),labels());
        app.sendBroadcast(new Intent("com.obnevio.carsidedock.SHOW"));idle();assertEquals(View.VISIBLE,bar().getVisibility());
        service.get().onConfigurationChanged(app.getResources().getConfiguration());idle();assertEquals(View.GONE,bar().getVisibility());
        DockConfig.setTouchPopupEnabled(app,false);app.sendBroadcast(new Intent("com.obnevio.carsidedock.SHOW"));idle();assertEquals(View.GONE,bar().getVisibility());
    }

    @Test public void destroyedServiceSchedulesRestartThatShowsDockAgain(){
        start();service.destroy();service=null;assertTrue(windows().isEmpty());
        AlarmManager am=app.getSystemService(AlarmManager.class);Intent i=shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
        service=Robolectric.buildService(DockService.class,i).create().startCommand(0,1);idle();assertEquals(2,windows().size());
    }

    void start(){service=Robolectric.buildService(DockService.class).create().startCommand(0,1);idle();}
    static void idle(){shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));}
    static void tapTrigger(){windows().get(1).dispatchTouchEvent(MotionEvent.obtain(0,0,MotionEvent.ACTION_UP,1,100,0));idle();}
    /** Expands the dock, then taps the touch window over bar button i, as a finger does. */
    static void tap(int i){if(bar().getVisibility()!=View.VISIBLE)tapTrigger();View t=windows().get(1+i);t.dispatchTouchEvent(MotionEvent.obtain(0,0,MotionEvent.ACTION_DOWN,1,1,0));t.dispatchTouchEvent(MotionEvent.obtain(0,0,MotionEvent.ACTION_UP,1,1,0));idle();}
    static void waitFor(BooleanSupplier done) throws InterruptedException{for(long end=System.currentTimeMillis()+10000;!done.getAsBoolean();Thread.sleep(50)){assertTrue("timed out",System.currentTimeMillis()<end);idle();}}
    /** A multitouch screen at dev/input/event2 with axes 0..999, and no touches yet. */
    static void touchscreen() throws Exception{write("dev/input/devices","add device 1: /dev/input/event1\n  name: \"keys\"\nadd device 2: /dev/input/event2\n  events:\n    ABS (0003): ABS_MT_POSITION_X : value 0, min 0, max 999, fuzz 0\n                ABS_MT_POSITION_Y : value 0, min 0, max 999, fuzz 0\nadd device 3: /dev/input/event3\n");write("dev/input/event2","");}
    /** getevent -lt lines for one finger down in slot 0 at raw x and y. */
    static String touch(int x,int y){return String.format("[  1.0] EV_ABS ABS_MT_SLOT 00000000\n[  1.0] EV_ABS ABS_MT_TRACKING_ID 00000007\n[  1.0] EV_ABS ABS_MT_POSITION_X %08x\n[  1.0] EV_ABS ABS_MT_POSITION_Y %08x\n[  1.0] EV_SYN SYN_REPORT 00000000\n",x,y);}
    static void write(String path,String text) throws Exception{File f=new File(DEVICE,path);f.getParentFile().mkdirs();Files.write(f.toPath(),text.getBytes(StandardCharsets.UTF_8));}
    static String log(){try{return new String(Files.readAllBytes(new File(DEVICE,"log").toPath()),StandardCharsets.UTF_8);}catch(Exception e){return "";}}
    static ResolveInfo launcher(String pkg){ResolveInfo r=new ResolveInfo();r.activityInfo=new ActivityInfo();r.activityInfo.packageName=pkg;r.activityInfo.name=pkg+".Main";return r;}
    /** The dock's overlay windows, in the order they were added: the dock first, then its touch windows. */
    static List<View> windows(){List<View> l=new ArrayList<>();for(View v:((ShadowWindowManagerImpl)Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(WindowManager.class))).getViews())if(((WindowManager.LayoutParams)v.getLayoutParams()).type==WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)l.add(v);return l;}
    static ViewGroup dock(){for(View v:windows())if((((WindowManager.LayoutParams)v.getLayoutParams()).flags&WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)!=0)return (ViewGroup)v;return null;}
    static ViewGroup bar(){return (ViewGroup)dock().getChildAt(0);}
    static List<String> labels(){List<String> l=new ArrayList<>();for(int i=0;i<bar().getChildCount();i++)l.add(((TextView)((ViewGroup)bar().getChildAt(i)).getChildAt(1)).getText().toString());return l;}
    static void delete(File f){File[] c=f.listFiles();if(c!=null)for(File x:c)delete(x);f.delete();}
}
