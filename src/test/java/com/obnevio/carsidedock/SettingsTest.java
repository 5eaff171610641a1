package com.obnevio.carsidedock;

import static com.obnevio.carsidedock.DockServiceTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    Application app; ServiceController<DockService> service;

    @Before public void setUp(){app=RuntimeEnvironment.getApplication();delete(DEVICE);ShadowSettings.setCanDrawOverlays(true);}
    @After public void tearDown(){if(service!=null)service.destroy();}

    @Test public void startAsksForOverlayPermissionThenStartsDock(){
        ShadowSettings.setCanDrawOverlays(false);ActivityController<MainActivity> c=Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(shadowOf(app).getNextStartedService());click(c.get(),"授予悬浮窗权限后启动侧边栏");
        Intent i=shadowOf(app).getNextStartedActivity();assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,i.getAction());assertEquals("package:com.obnevio.carsidedock",i.getDataString());
        ShadowSettings.setCanDrawOverlays(true);c.pause().resume();
        assertEquals(DockService.class.getName(),shadowOf(app).getNextStartedService().getComponent().getClassName());assertNull(find(c.get(),"授予悬浮窗权限后启动侧边栏"));
    }

    @Test public void changedDockSettingsReachDockConfigAndTheRunningDock(){
        service=Robolectric.buildService(DockService.class).create();MainActivity a=Robolectric.buildActivity(MainActivity.class).setup().get();
        click(row(a,"主页"),"上移");switchIn(a,"应用分屏").setChecked(false);
        click(row(a,"高德"),"选择应用");ShadowActivity.IntentForResult pick=shadowOf(a).getNextStartedActivityForResult();assertEquals(Intent.ACTION_PICK_ACTIVITY,pick.intent.getAction());
        shadowOf(a).receiveResult(pick.intent,Activity.RESULT_OK,new Intent().setComponent(new ComponentName("com.example.maps","com.example.maps.Main")));idle();
        assertEquals("com.example.maps",DockConfig.getPackage(app,"app1"));assertEquals(Arrays.asList("com.example.maps","酷狗","优酷","主页","最近任务","自动收起"),labels());
        click(a,"底部");field(a,"展开宽度 (dp)").setText("90");click(a,"保存数值");idle();
        assertEquals(LinearLayout.HORIZONTAL,((LinearLayout)bar()).getOrientation());assertEquals(90,dock().getLayoutParams().height);assertEquals("90",field(a,"展开宽度 (dp)").getText().toString());
        switchIn(a,"常驻显示（不自动收起）").setChecked(true);idle();assertEquals(View.VISIBLE,bar().getVisibility());
    }

    @Test public void unparsableNumberIsRefusedAndResetShowsDefaults(){
        MainActivity a=Robolectric.buildActivity(MainActivity.class).setup().get();
        field(a,"展开宽度 (dp)").setText("90");field(a,"把手高度 (dp)").setText("12x");click(a,"保存数值");
        assertEquals("把手高度 (dp) 请输入整数",shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());assertEquals(70,DockConfig.getExpandedWidthDp(app));
        click(a,"右侧");field(a,"展开宽度 (dp)").setText("90");click(a,"保存数值");assertEquals("right",DockConfig.getPosition(app));
        click(a,"恢复默认设置");assertEquals("left",DockConfig.getPosition(app));assertEquals("70",field(a,"展开宽度 (dp)").getText().toString());
    }

    @Test public void integrationScreenOpensFromDockSettingsAndGoesBack(){
        MainActivity a=Robolectric.buildActivity(MainActivity.class).setup().get();click(a,"车机一体化功能");
        Intent open=shadowOf(app).getNextStartedActivity();assertEquals(IntegrationSettingsActivity.class.getName(),open.getComponent().getClassName());
        IntegrationSettingsActivity s=Robolectric.buildActivity(IntegrationSettingsActivity.class,open).setup().get();click(s,"返回");
        Intent back=shadowOf(app).getNextStartedActivity();assertEquals(MainActivity.class.getName(),back.getComponent().getClassName());assertTrue((back.getFlags()&Intent.FLAG_ACTIVITY_CLEAR_TOP)!=0);assertTrue(s.isFinishing());
    }

    @Test public void integrationToggleWritesItsFileAndReadsItBack() throws Exception{
        IntegrationSettingsActivity a=Robolectric.buildActivity(IntegrationSettingsActivity.class).setup().get();
        switchIn(a,"车机插拔自动化").setChecked(false);switchIn(a,"禁止桌面/云电脑模式选择页").setChecked(false);
        waitFor(()->"0".equals(config("automation_master"))&&"0".equals(config("disable_mode_chooser"))&&log().contains("pm enable --user 0 com.zte.usmartlauncher/.activity.CloudComputerSelectActivity"));
        a=Robolectric.buildActivity(IntegrationSettingsActivity.class).setup().get();
        assertFalse(switchIn(a,"车机插拔自动化").isChecked());assertFalse(switchIn(a,"禁止桌面/云电脑模式选择页").isChecked());assertTrue(switchIn(a,"开启充电分离").isChecked());
    }

    @Test public void splitAppIsSavedOnlyWhenDumpsysSaysResizeable() throws Exception{
        write("dumpsys/package com.example.maps","    resizeMode=ACTIVITIES_RESIZE_MODE_RESIZEABLE\n");IntegrationSettingsActivity a=Robolectric.buildActivity(IntegrationSettingsActivity.class).setup().get();
        click(a,"左侧：高德地图");shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent,Activity.RESULT_OK,new Intent().setComponent(new ComponentName("com.example.maps","com.example.maps.Main")));
        waitFor(()->"com.example.maps/com.example.maps.Main".equals(config("split_primary_component")));assertNotNull(find(a,"左侧：com.example.maps"));
        click(a,"右侧：酷我音乐");shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent,Activity.RESULT_OK,new Intent().setComponent(new ComponentName("com.example.video","com.example.video.Main")));
        assertEquals("不支持分屏",shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());assertNotNull(find(a,"右侧：酷我音乐"));assertNull(config("split_secondary_component"));
    }

    @Test public void ratioSpinnerSavesPercentAndFraction() throws Exception{
        IntegrationSettingsActivity a=Robolectric.buildActivity(IntegrationSettingsActivity.class).setup().get();Spinner sp=spinner(a.getWindow().getDecorView());
        assertEquals(0,sp.getSelectedItemPosition());sp.setSelection(2);idle();
        assertEquals(33,DockConfig.getSplitRatio(app));waitFor(()->"0.3333".equals(config("split_ratio")));
        assertEquals(2,spinner(Robolectric.buildActivity(IntegrationSettingsActivity.class).setup().get().getWindow().getDecorView()).getSelectedItemPosition());
    }

    @Test public void brightnessTasksAreRefusedWhenInvalidAndSavedWhenValid() throws Exception{
        IntegrationSettingsActivity a=Robolectric.buildActivity(IntegrationSettingsActivity.class).setup().get();
        field(a,"07:00").setText("7:5");assertRefused(a,"时间请使用 HH:mm 格式");field(a,"7:5").setText("07:00");
        field(a,"255").setText("256");assertRefused(a,"任务 1 的时间或亮度无效");field(a,"256").setText("255");
        field(a,"18:00").setText("18:30");assertRefused(a,"三个任务的时间不能重叠");field(a,"18:30").setText("18:00");
        assertNull(config("brightness_task1"));click(a,"保存三个亮度任务");waitFor(()->"亮度任务已保存".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue("1,420,1080,255".equals(config("brightness_task1"))&&"1,1080,1439,1".equals(config("brightness_task2"))&&"1,1439,420,1".equals(config("brightness_task3")));
    }

    @Test public void failedRootWritesAreShownAndNotTakenAsSaved() throws Exception{
        write("data/adb/carsidedock_config","");IntegrationSettingsActivity a=Robolectric.buildActivity(IntegrationSettingsActivity.class).setup().get();
        switchIn(a,"车机插拔自动化").setChecked(false);waitFor(()->switchIn(a,"车机插拔自动化").isChecked());assertEquals("保存失败，请检查 Root 权限",ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();click(a,"保存三个亮度任务");waitFor(()->ShadowToast.shownToastCount()==3);idle();assertEquals(3,ShadowToast.shownToastCount());assertEquals("保存失败，请检查 Root 权限",ShadowToast.getTextOfLatestToast());
    }

    static void assertRefused(Activity a,String message){click(a,"保存三个亮度任务");assertEquals(message,shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());}
    static String config(String key){try{return new String(Files.readAllBytes(new File(DEVICE,"data/adb/carsidedock_config/"+key).toPath()),"UTF-8");}catch(Exception e){return null;}}
    static TextView find(Object root,String text){View v=root instanceof Activity?((Activity)root).getWindow().getDecorView():(View)root;if(v instanceof TextView&&text.equals(((TextView)v).getText().toString()))return (TextView)v;if(v instanceof ViewGroup)for(int i=0;i<((ViewGroup)v).getChildCount();i++){TextView t=find(((ViewGroup)v).getChildAt(i),text);if(t!=null)return t;}return null;}
    static Spinner spinner(View v){if(v instanceof Spinner)return (Spinner)v;if(v instanceof ViewGroup)for(int i=0;i<((ViewGroup)v).getChildCount();i++){Spinner s=spinner(((ViewGroup)v).getChildAt(i));if(s!=null)return s;}return null;}
    static void click(Object root,String text){assertTrue(text,find(root,text).performClick());idle();}
    static ViewGroup row(Activity a,String label){return (ViewGroup)find(a,label).getParent();}
    static Switch switchIn(Activity a,String label){ViewGroup r=row(a,label);return (Switch)r.getChildAt(r.getChildCount()-1);}
    static EditText field(Activity a,String labelOrText){TextView t=find(a,labelOrText);return t instanceof EditText?(EditText)t:(EditText)((ViewGroup)t.getParent()).getChildAt(1);}
}
