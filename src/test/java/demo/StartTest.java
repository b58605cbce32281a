/*
 * Checks one cold start. MainActivity registers itself, fills the data SDK singleton with game,
 * os, device and signing values, hands itself to WxRegApi and launches the splash. It then posts
 * device data once and stores a flag in the initDevice preferences that stops the upload on the
 * next start.
 */
package demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import demo.AppSySDK.AppsSySDK;
import demo.topon.SplashAdShowActivity;
import demo.wxapi.WxRegApi;

import org.json.JSONObject;
import org.junit.Test;

public class StartTest extends AppTestCase {

    @Test
    public void startFillsTheDataSdkOpensTheSplashAndReportsTheDeviceOnce() throws Exception {
        start();

        assertSame(activity, MainActivity.m_mainActivity);
        AppsSySDK sdk = AppsSySDK.getInstance();
        assertEquals("YOUR_GAME_ID", sdk.game);
        assertEquals(1, sdk.os);
        assertEquals(ANDROID_ID, sdk.androidId);
        assertEquals("YOUR_SDK_SIGN_KEY", sdk.signKey);
        assertSame(activity, WxRegApi.contexts);
        Intent splash = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashAdShowActivity.class.getName(), splash.getComponent().getClassName());

        JSONObject device = received("sdk/deviceDataV2", 1).get(0);
        assertEquals(ANDROID_ID, device.getString("androidid"));
        // The flag is written only after the upload is answered, off the test thread, so it is
        // polled.
        waitFor("the device flag", () -> activity.getSharedPreferences("initDevice", 0).getInt("isuploaddevice", 0) == 1);

        // A second start finds the flag stored and sends nothing.
        controller.pause().stop().destroy();
        start();
        // Gives a second upload time to arrive, if one were sent, before the count.
        Thread.sleep(300);
        assertEquals(1, server.received("sdk/deviceDataV2").size());
    }
}
