/*
 * End-to-end checks of the data SDK against the local backend: the openid report limit, ad-show
 * buckets and video plays, the conversion channel, and the reports sent from the lifecycle.
 */
package demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import demo.AppSySDK.AppsSySDK;
import demo.AppSySDK.DataUpload;
import demo.Utils.CommonUtils;
import demo.Utils.SPUtils;
import demo.game.GameUpload;
import demo.topon.SplashAdShowActivity;
import demo.topon.SyAdManager;

import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Date;

public class DataSdkTest extends AppTestCase {

    /**
     * The preferences file is named by key, and its int "isuploaddevice" counts the reports sent,
     * so the test can wait for each one.
     */
    private int stored(String key) {
        return activity.getSharedPreferences(key, 0).getInt("isuploaddevice", 0);
    }

    @Test
    public void openIdIsReportedAtMostTwice() throws Exception {
        start();
        AppsSySDK.getInstance().uploadOpenId("u1");
        waitFor("first report", () -> stored("userInfo") == 1);
        AppsSySDK.getInstance().uploadOpenId("u1");
        waitFor("second report", () -> stored("userInfo") == 2);
        AppsSySDK.getInstance().uploadOpenId("u1");
        // After two reports the third call must not send anything. The sleep gives it time to show
        // up if it did.
        Thread.sleep(300);

        assertEquals(2, server.received("sdk/userInfoV2").size());
        assertEquals("u1", server.received("sdk/userInfoV2").get(1).getString("openid"));
    }

    @Test
    public void adShowsAreBucketedAndSentOnceThereIsAnOpenid() throws Exception {
        start();
        AppsSySDK sdk = AppsSySDK.getInstance();
        sdk.uploadAdStartData(3, 1.236);
        Thread.sleep(200);
        // With no openid the show is kept but not sent.
        assertEquals(0, server.received("sdk/advertData").size());

        sdk.openid = "u1";
        sdk.uploadAdStartData(3, 1.24);
        JSONObject ads = received("sdk/advertData", 1).get(0).getJSONObject("ads_data");
        // Both shows land in one bucket under ad id "3": 1.236 rounds to 1.24, so the count is 2.
        assertEquals(2, ads.getJSONObject("3").getInt("1.24"));

        sdk.uploadAdEndData(1, 1.24);
        assertEquals("u1", received("sdk/userPlay", 1).get(0).getString("openid"));
    }

    @Test
    public void channelComesFromTheServerForThisDevice() throws Exception {
        // The server maps "android-1" to "ch-7" before the app starts.
        server.setChannel(ANDROID_ID, "ch-7");
        start();
        String[] channel = new String[1];
        AppsSySDK.getInstance().getConversionChannel(data -> channel[0] = data);
        waitFor("the channel", () -> channel[0] != null);
        assertEquals("ch-7", channel[0]);
    }

    @Test
    public void lifecycleReachesTheAdManagerGameUploadAndTheDurationTimer() throws Exception {
        start();
        SPUtils.put(activity, "user_openid", "o1");
        SPUtils.put(activity, "user_unionid", "u1");
        AppsSySDK.getInstance().openid = "u1";
        // With openid and unionid stored and 100/40 added, the pause sends updateDiamond with
        // total 100 and one userProfit.
        GameUpload.getInstance().addBTC("100", "40");
        Field durationStart = DataUpload.class.getDeclaredField("durationStart");
        durationStart.setAccessible(true);
        int now = CommonUtils.getSecondTimestampTwo(new Date());
        // The start time is moved back 8 s, so the duration sent on pause is at least 8.
        durationStart.setInt(DataUpload.getInstance(), now - 8);
        // The splash state and the list of started activities are cleared, so the activity checked
        // later comes from the resume.
        SyAdManager.resetShowSplashAd();
        shadowOf(activity).clearNextStartedActivities();

        controller.pause();
        assertTrue(received("sdk/userDuration", 1).get(0).getInt("duration") >= 8);
        assertEquals(100, received("game/updateDiamond", 1).get(0).getInt("total_diamond"));
        received("game/userProfit", 1);

        // Back after more than 60 s in the background: the splash again.
        setStatic(SyAdManager.class, "pauseTime", now - 61);
        // pauseTime is moved back 61 s, past the 60 s limit, so the resume starts
        // SplashAdShowActivity.
        controller.resume();
        Intent splash = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashAdShowActivity.class.getName(), splash.getComponent().getClassName());

        controller.pause();
        controller.stop().destroy();
        // A second pause and then stop and destroy bring the userProfit reports up to three.
        received("game/userProfit", 3);
    }
}
