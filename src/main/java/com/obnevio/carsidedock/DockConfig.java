/*
 * Keeps all dock settings in one device-protected SharedPreferences file. Each getter falls back
 * to a fixed default when its key is absent, and each setter writes asynchronously with apply().
 * Dock items are identified by the ids in DEFAULT_ORDER. The three ids in APP_IDS map by index to
 * default package and label arrays, while the other ids get fixed labels. Some setters clamp
 * values into a range before storing, and others store what they are given. reset clears every
 * key, so all getters return defaults again.
 */
package com.obnevio.carsidedock;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class DockConfig {
    static final String ACTION_CHANGED = "com.obnevio.carsidedock.CONFIG_CHANGED";
    static final String[] DEFAULT_ORDER = {"app1", "app2", "app3", "split", "recents", "home"};
    static final String[] APP_IDS = {"app1", "app2", "app3"};
    private static final String[] DEFAULT_PACKAGES = {"com.autonavi.amapautp", "com.kugou.android", "com.youku.phone"};
    private static final String[] DEFAULT_LABELS = {"高德", "酷狗", "优酷"};

    private DockConfig() {}

    /**
     * Device-protected storage can be read before the user first unlocks after boot. Every
     * accessor reaches the same dock_config file through this method.
     */
    private static SharedPreferences prefs(Context context) {
        return context.createDeviceProtectedStorageContext()
                .getSharedPreferences("dock_config", Context.MODE_PRIVATE);
    }

    static List<String> getOrder(Context context) {
        String stored = prefs(context).getString("order", "");
        // A missing or empty order yields a fresh mutable copy of the default order.
        if (stored.isEmpty()) return new ArrayList<>(Arrays.asList(DEFAULT_ORDER));
        ArrayList<String> ordered = new ArrayList<>();
        for (String id : stored.split(",")) {
            // Unknown ids and repeats are dropped, so a stored "home,foo,home,app2" keeps home,
            // then app2.
            if (Arrays.asList(DEFAULT_ORDER).contains(id) && !ordered.contains(id)) ordered.add(id);
        }
        // Missing default ids are appended in default order, so every known id appears exactly
        // once. The example above ends as home, app2, app1, app3, split, recents.
        for (String id : DEFAULT_ORDER) if (!ordered.contains(id)) ordered.add(id);
        return ordered;
    }

    static void setOrder(Context context, List<String> order) {
        // The joined string is not validated here, because getOrder cleans it on read.
        prefs(context).edit().putString("order", TextUtils.join(",", order)).apply();
    }

    static boolean isEnabled(Context context, String id) {
        // An id with no stored flag counts as enabled.
        return prefs(context).getBoolean("enabled_" + id, true);
    }

    static void setEnabled(Context context, String id, boolean enabled) {
        prefs(context).edit().putBoolean("enabled_" + id, enabled).apply();
    }

    static String getPackage(Context context, String id) {
        // The position in APP_IDS picks the default, so app2 falls back to DEFAULT_PACKAGES[1].
        int index = Arrays.asList(APP_IDS).indexOf(id);
        // Non-app ids such as split have no package and get an empty string.
        if (index < 0) return "";
        return prefs(context).getString("package_" + id, DEFAULT_PACKAGES[index]);
    }

    static String getLabel(Context context, String id) {
        int index = Arrays.asList(APP_IDS).indexOf(id);
        // Non-app ids ignore any stored label and use the fixed label for their id.
        if (index < 0) return fixedLabel(id);
        return prefs(context).getString("label_" + id, DEFAULT_LABELS[index]);
    }

    static void setApp(Context context, String id, String packageName, String label) {
        // The id is not checked here, but the getters read these keys only for ids in APP_IDS.
        prefs(context).edit().putString("package_" + id, packageName).putString("label_" + id, label).apply();
    }

    static String fixedLabel(String id) {
        if ("split".equals(id)) return "应用分屏";
        if ("recents".equals(id)) return "最近任务";
        if ("home".equals(id)) return "主页";
        // Ids without a fixed label, including app ids, return the id itself.
        return id;
    }

    static boolean isApp(String id) {
        return Arrays.asList(APP_IDS).contains(id);
    }

    static boolean isPinned(Context context) {
        return prefs(context).getBoolean("pinned", false);
    }

    static void setPinned(Context context, boolean pinned) {
        prefs(context).edit().putBoolean("pinned", pinned).apply();
    }

    static int getCollapseDelay(Context context) {
        return prefs(context).getInt("collapse_delay", 5000);
    }

    static void setCollapseDelay(Context context, int delayMs) {
        prefs(context).edit().putInt("collapse_delay", delayMs).apply();
    }

    static boolean isTouchPopupEnabled(Context context) {
        return prefs(context).getBoolean("touch_popup", true);
    }

    static void setTouchPopupEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("touch_popup", enabled).apply();
    }

    static String getPosition(Context context) {
        return prefs(context).getString("position", "left");
    }

    static void setPosition(Context context, String position) {
        prefs(context).edit().putString("position", position).apply();
    }

    static int getSplitRatio(Context context) {
        return prefs(context).getInt("split_ratio_percent", 66);
    }

    static void setSplitRatio(Context context, int percent) {
        prefs(context).edit().putInt("split_ratio_percent", percent).apply();
    }

    static int getPinnedBackgroundOpacity(Context context) {
        return prefs(context).getInt("pinned_bg_opacity", 0);
    }

    static void setPinnedBackgroundOpacity(Context context, int percent) {
        // Clamped to 0..100, so 150 is saved as 100 and -5 as 0.
        prefs(context).edit().putInt("pinned_bg_opacity", Math.max(0, Math.min(100, percent))).apply();
    }

    // 展开条顶部留空高度（缺省 120dp）
    static int getTopClearDp(Context context) {
        return prefs(context).getInt("top_clear_dp", 120);
    }
    static void setTopClearDp(Context context, int dp) {
        prefs(context).edit().putInt("top_clear_dp", clamp(dp, 0, 400)).apply();
    }

    // 展开条固定宽度（缺省 70dp）
    static int getExpandedWidthDp(Context context) {
        return prefs(context).getInt("expanded_width_dp", 70);
    }
    static void setExpandedWidthDp(Context context, int dp) {
        prefs(context).edit().putInt("expanded_width_dp", clamp(dp, 50, 160)).apply();
    }

    // 收起模式触发区尺寸（缺省 50dp）
    static int getCollapsedTriggerDp(Context context) {
        return prefs(context).getInt("collapsed_trigger_dp", 50);
    }
    static void setCollapsedTriggerDp(Context context, int dp) {
        prefs(context).edit().putInt("collapsed_trigger_dp", clamp(dp, 0, 120)).apply();
    }

    // 拖拽把手宽度（缺省 6dp）
    static int getHandleWidthDp(Context context) {
        return prefs(context).getInt("handle_width_dp", 6);
    }
    static void setHandleWidthDp(Context context, int dp) {
        prefs(context).edit().putInt("handle_width_dp", clamp(dp, 2, 30)).apply();
    }

    // 把手高度（缺省 120dp）
    static int getHandleHeightDp(Context context) {
        return prefs(context).getInt("handle_height_dp", 120);
    }
    static void setHandleHeightDp(Context context, int dp) {
        prefs(context).edit().putInt("handle_height_dp", clamp(dp, 40, 400)).apply();
    }

    /**
     * Bounds are inclusive: clamp(200, 50, 160) gives 160, and clamp(10, 50, 160) gives 50.
     */
    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    static void reset(Context context) {
        // Removes every key, including the order and app choices, so each getter returns its
        // default.
        prefs(context).edit().clear().apply();
    }
}
