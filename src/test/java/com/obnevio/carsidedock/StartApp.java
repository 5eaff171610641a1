/*
 * The start (README): runs the app on Robolectric, its host here, the way a user meets it, and
 * writes a PNG of each screen and of the dock under target/screens. Its name keeps it out of the
 * plain test run; `mvn -q test -Dtest=StartApp` runs it.
 */
package com.obnevio.carsidedock;

import static com.obnevio.carsidedock.DockServiceTest.*;
import static com.obnevio.carsidedock.SettingsTest.click;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Runs on a landscape 1280x720dp screen in native graphics mode, so draw() in show paints real
 * pixels into the bitmaps.
 */
@RunWith(RobolectricTestRunner.class) @GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(qualifiers="w1280dp-h720dp-land")
public class StartApp {
    @Test public void start() throws Exception{
        Application app=RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start and resume, so its decor view is laid
        // out with a nonzero size before show draws it.
        ActivityController<MainActivity> main=Robolectric.buildActivity(MainActivity.class,new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        show("settings-without-permission",main.get().getWindow().getDecorView());
        // The shadow application records the activity this click starts instead of opening it;
        // getNextStartedActivity pulls and prints that intent.
        click(main.get(),"授予悬浮窗权限后启动侧边栏");System.out.println("opened: "+shadowOf(app).getNextStartedActivity());
        // The pause-resume cycle gives MainActivity a fresh resume with the overlay permission
        // granted; the next line takes the service intent the app started.
        ShadowSettings.setCanDrawOverlays(true);main.pause().resume();
        // Robolectric only records started services, so DockService is built from that intent and
        // given a start command (flags 0, start id 1) before the dock is drawn.
        Robolectric.buildService(DockService.class,shadowOf(app).getNextStartedService()).create().startCommand(0,1);idle();
        show("dock-collapsed",dock());tapTrigger();show("dock-expanded",dock());
        show("settings",main.get().getWindow().getDecorView());
        // The integration screen is built by hand from the intent the click recorded, in the same
        // way.
        click(main.get(),"车机一体化功能");show("integration",Robolectric.buildActivity(IntegrationSettingsActivity.class,shadowOf(app).getNextStartedActivity()).setup().get().getWindow().getDecorView());
    }

    /**
     * A view with zero width or height makes createBitmap throw, so the view must already be laid
     * out; PNG ignores the quality of 100.
     */
    static void show(String name,View v) throws Exception{
        File png=new File("target/screens/"+name+".png");png.getParentFile().mkdirs();Bitmap b=Bitmap.createBitmap(v.getWidth(),v.getHeight(),Bitmap.Config.ARGB_8888);v.draw(new Canvas(b));
        try(FileOutputStream out=new FileOutputStream(png)){b.compress(Bitmap.CompressFormat.PNG,100,out);}
        StringBuilder texts=new StringBuilder();texts(v,texts);System.out.println(png.getAbsolutePath()+" ("+v.getWidth()+"x"+v.getHeight()+"):"+texts);
    }
    /**
     * Walks depth-first and skips an invisible or gone view with its whole subtree, e.g. a visible
     * group holding TextView "A" and gone "B" yields " [A]".
     */
    static void texts(View v,StringBuilder out){if(v.getVisibility()!=View.VISIBLE)return;if(v instanceof TextView)out.append(" [").append(((TextView)v).getText()).append(']');if(v instanceof ViewGroup)for(int i=0;i<((ViewGroup)v).getChildCount();i++)texts(((ViewGroup)v).getChildAt(i),out);}
}
