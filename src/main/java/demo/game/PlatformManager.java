/*
 * Static hooks for the game: a flag that turns off all ads, a refresh of the more-games list that
 * only logs, and Umeng custom events.
 */
package demo.game;

import android.util.Log;

import com.umeng.analytics.MobclickAgent;

import demo.MainActivity;

public class PlatformManager {

    private static String TAG = "PlatformManager::";

    // 1: 关闭所有广告
    public static int isGreen = 0;

    // 刷新更多游戏列表 (called when an APK download completes)
    public static void refreshMoreGameList() {
        Log.d(TAG, "refreshMoreGameList");
    }

    // 友盟自定义事件
    public static void statisticalYMEvents(String event, String value) {
        // The event is sent through the activity that MainActivity.onCreate stored.
        MobclickAgent.onEvent(MainActivity.m_mainActivity, event, value);
    }
}
