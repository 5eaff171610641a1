package com.obnevio.carsidedock;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DockConfigTest {
    final Context c=RuntimeEnvironment.getApplication();

    @Test public void orderDropsUnknownAndRepeatedIdsAndAppendsMissingOnes(){
        DockConfig.setOrder(c,Arrays.asList("home","foo","home","app2"));
        assertEquals(Arrays.asList("home","app2","app1","app3","split","recents"),DockConfig.getOrder(c));
    }

    @Test public void appsDefaultByIndexAndOtherIdsKeepFixedLabels(){
        assertEquals("com.kugou.android",DockConfig.getPackage(c,"app2"));assertEquals("优酷",DockConfig.getLabel(c,"app3"));assertEquals("",DockConfig.getPackage(c,"split"));
        DockConfig.setApp(c,"recents","com.example","其他");assertEquals("最近任务",DockConfig.getLabel(c,"recents"));
        DockConfig.setApp(c,"app2","com.example","示例");assertEquals("com.example",DockConfig.getPackage(c,"app2"));assertEquals("示例",DockConfig.getLabel(c,"app2"));
    }

    @Test public void sizesAndOpacityAreClampedIntoTheirRanges(){
        DockConfig.setPinnedBackgroundOpacity(c,150);DockConfig.setTopClearDp(c,-1);DockConfig.setExpandedWidthDp(c,200);DockConfig.setCollapsedTriggerDp(c,121);DockConfig.setHandleWidthDp(c,1);DockConfig.setHandleHeightDp(c,400);
        assertEquals(100,DockConfig.getPinnedBackgroundOpacity(c));assertEquals(0,DockConfig.getTopClearDp(c));assertEquals(160,DockConfig.getExpandedWidthDp(c));assertEquals(120,DockConfig.getCollapsedTriggerDp(c));assertEquals(2,DockConfig.getHandleWidthDp(c));assertEquals(400,DockConfig.getHandleHeightDp(c));
    }

    @Test public void resetRestoresEveryDefault(){
        DockConfig.setOrder(c,Arrays.asList("home"));DockConfig.setEnabled(c,"home",false);DockConfig.setPinned(c,true);DockConfig.setPosition(c,"bottom");DockConfig.setExpandedWidthDp(c,90);DockConfig.reset(c);
        assertEquals(Arrays.asList(DockConfig.DEFAULT_ORDER),DockConfig.getOrder(c));assertTrue(DockConfig.isEnabled(c,"home"));assertFalse(DockConfig.isPinned(c));assertEquals("left",DockConfig.getPosition(c));assertEquals(70,DockConfig.getExpandedWidthDp(c));
    }
}
