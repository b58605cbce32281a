/*
 * Tests SyAdManager's splash, reward video, native, interstitial and full-screen ads.
 * Per-placement eCPM is set through ATSDK.setPlacementEcpm, and null leaves a placement unfilled.
 * Each format shows the ready placement with the highest eCPM and reports it to the data SDK in
 * advertData buckets keyed to two decimals. Reward videos also count plays per type in SPUtils
 * against caps from the server setting. Further checks cover the splash coming back after more
 * than a minute away, daily count resets and the offerwall init log.
 */
package demo.topon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.anythink.core.api.ATSDK;
import com.anythink.nativead.api.ATNativeAdView;
import com.fkxgsc.sy.R;
import com.umeng.analytics.MobclickAgent;

import demo.AppSySDK.AppsSySDK;
import demo.AppTestCase;
import demo.Utils.DateUtils;
import demo.Utils.SPUtils;
import demo.game.GameUpload;
import demo.game.SDKConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

public class AdsTest extends AppTestCase {

    /**
     * One-slot holder for the latest show callback's answer, reused across calls within a test.
     */
    private String[] played = new String[1];

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The ad buckets the data SDK sent for one ad type, once the user has an openid. */
    private JSONObject adsSent(int type) throws Exception {
        // Buckets are keyed by eCPM with two decimals, so 20.0 becomes "20.00", and each holds a
        // count of shows.
        return received("sdk/advertData", 1).get(0).getJSONObject("ads_data").getJSONObject("" + type);
    }

    @Test
    public void splashShowsReportsAndFinishesAndComesBackAfterAMinuteAway() throws Exception {
        // Set before start, so the splash placement already has a fill when the splash activity
        // loads.
        ATSDK.setPlacementEcpm(SDKConfig.topon_splashId, 20.0);
        start();
        AppsSySDK.getInstance().openid = "u1";
        Intent intent = shadowOf(activity).getNextStartedActivity();
        SplashAdShowActivity splash = Robolectric.buildActivity(SplashAdShowActivity.class, intent).setup().get();
        FrameLayout container = splash.findViewById(R.id.splash_ad_container);
        waitFor("the splash to finish", splash::isFinishing);
        // The shown ad view is attached to the splash container.
        assertEquals(1, container.getChildCount());
        assertEquals(1, adsSent(SyAdManager.SPLASH).getInt("20.00"));

        // With no fill, the splash finishes by itself once the looper idles, without adding an ad.
        ATSDK.setPlacementEcpm(SDKConfig.topon_splashId, null);
        splash = Robolectric.buildActivity(SplashAdShowActivity.class, intent).setup().get();
        idle();
        assertTrue(splash.isFinishing());

        controller.pause();
        // pauseTime is held in whole seconds, so moving it 61 seconds back makes resume treat the
        // app as away for over a minute and start the splash again.
        setStatic(SyAdManager.class, "pauseTime", (int) (System.currentTimeMillis() / 1000) - 61);
        controller.resume();
        assertEquals(SplashAdShowActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rewardVideoPlaysTheBestReadyTypeCountsThePlayAndStopsAtTheCap() throws Exception {
        start();
        String[] ids = {"A", "B", "C", "D", "E", "F"};
        // B has the top eCPM, then C, then A, while D to F stay unfilled.
        Double[] ecpms = {10.0, 30.0, 20.0, null, null, null};
        for (int i = 0; i < ids.length; i++) {
            ATSDK.setPlacementEcpm(SyAdManager.rewardVideoId(ids[i]), ecpms[i]);
        }
        Map<String, Object> setting = new HashMap<>();
        // A cap of 1 for B, named by the lower-case letter in the setting.
        setting.put("b_video_limit", 1);
        SyAdManager.loadRewardVideoAdResoures(setting, System.currentTimeMillis());
        idle();

        SyAdManager.showRewardVideoAd("1", data -> played[0] = data);
        idle();
        // 30.0 is B's eCPM, and B's play count in video_B becomes 1.
        assertEquals("{\"ecpm\":\"30.0\",\"type\":\"success\"}", played[0]);
        assertEquals(1, SPUtils.get(activity, "video_B", 0));
        assertEquals(30.0, received("game/videoEcpm", 1).get(0).getDouble("ecpm"), 0);
        received("sdk/userPlay", 1);
        // The recorded analytics events include the eCPM of the play.
        assertTrue(MobclickAgent.events.contains("ecpm=30.0"));

        // B has reached its cap of 1 and loads no more: C is the best now.
        SyAdManager.showRewardVideoAd("1", data -> played[0] = data);
        idle();
        assertEquals("{\"ecpm\":\"20.0\",\"type\":\"success\"}", played[0]);

        // With "0" the failed answer comes back synchronously, before any idle.
        SyAdManager.showRewardVideoAd("0", data -> played[0] = data);
        assertEquals("{\"type\":\"failed\"}", played[0]);
    }

    @Test
    public void aNewDayStartsTheCountsAgain() throws Exception {
        start();
        ATSDK.setPlacementEcpm(SyAdManager.rewardVideoId("B"), null);
        ATSDK.setPlacementEcpm(SyAdManager.rewardVideoId("C"), null);
        // Five plays saved two days ago equal the cap of 5, but the old save_time makes loading
        // reset video_A to 0.
        SPUtils.put(activity, "video_A", 5);
        SPUtils.put(activity, "save_time", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
        Map<String, Object> setting = new HashMap<>();
        setting.put("a_video_limit", 5);
        SyAdManager.loadRewardVideoAdResoures(setting, System.currentTimeMillis());
        idle();

        assertEquals(0, SPUtils.get(activity, "video_A", -1));
        // Only A is filled, so success proves that A plays again after the reset.
        SyAdManager.showRewardVideoAd("1", data -> played[0] = data);
        idle();
        assertTrue(played[0].contains("success"));
        // a save time in a later year is no "same day"
        assertEquals(-365, DateUtils.differentDays("2027-03-05 10:00:00", "2026-03-05 10:00:00"));
    }

    @Test
    public void nativeAdShowsTheBestRenderedAdAtTheBottomAndHides() throws Exception {
        ATSDK.setPlacementEcpm(SDKConfig.topon_NativeId_A, 12.5);
        // B stays unfilled, and C at 40.0 beats A at 12.5.
        ATSDK.setPlacementEcpm(SDKConfig.topon_NativeId_B, null);
        ATSDK.setPlacementEcpm(SDKConfig.topon_NativeId_C, 40.0);
        start();
        AppsSySDK.getInstance().openid = "u1";
        idle();

        SyAdManager.showNativeAd();
        idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The ad view is the last child added to the activity's content view.
        ATNativeAdView adView = (ATNativeAdView) content.getChildAt(content.getChildCount() - 1);
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) adView.getLayoutParams()).gravity);
        TextView title = adView.findViewById(R.id.native_ad_title);
        // The rendered title names its placement, which shows that C was the one chosen.
        assertEquals("Ad " + SDKConfig.topon_NativeId_C, title.getText().toString());
        assertEquals(1, adsSent(SyAdManager.NATIVE).getInt("40.00"));

        SyAdManager.hideNativeAd();
        idle();
        // Hiding detaches the view from its parent.
        assertNull(adView.getParent());
        SyAdManager.showNativeAd();
        idle();
        // Showing again reattaches the same view instance instead of building a new one.
        assertEquals(content, adView.getParent());
    }

    @Test
    public void interstitialShowsTheBestReadyAd() throws Exception {
        ATSDK.setPlacementEcpm(SDKConfig.topon_InterstitialId_A, 10.0);
        // B at 30.0 beats A at 10.0, so it lands in the 30.00 bucket.
        ATSDK.setPlacementEcpm(SDKConfig.topon_InterstitialId_B, 30.0);
        ATSDK.setPlacementEcpm(SDKConfig.topon_InterstitialId_C, null);
        start();
        AppsSySDK.getInstance().openid = "u1";
        idle();

        SyAdManager.showInterstitialAd();
        idle();
        assertEquals(1, adsSent(SyAdManager.INTERSTITIAL).getInt("30.00"));
    }

    @Test
    public void fullVideoPlaysTheBestReadyOneAndFailsWhenNoneIsReady() throws Exception {
        ATSDK.setPlacementEcpm(SDKConfig.topon_fullVideoId_A, 15.0);
        ATSDK.setPlacementEcpm(SDKConfig.topon_fullVideoId_B, 55.5);
        ATSDK.setPlacementEcpm(SDKConfig.topon_fullVideoId_C, null);
        start();
        idle();
        // A and B already loaded at start. Clearing their fill now stops any reload after a show,
        // so the second show uses the remaining A and the third finds nothing.
        ATSDK.setPlacementEcpm(SDKConfig.topon_fullVideoId_A, null);
        ATSDK.setPlacementEcpm(SDKConfig.topon_fullVideoId_B, null);

        SyAdManager.showFullVideoAd(data -> played[0] = data);
        idle();
        assertEquals("{\"ecpm\":\"55.5\",\"type\":\"success\"}", played[0]);
        SyAdManager.showFullVideoAd(data -> played[0] = data);
        idle();
        assertEquals("{\"ecpm\":\"15.0\",\"type\":\"success\"}", played[0]);
        SyAdManager.showFullVideoAd(data -> played[0] = data);
        // When no placement is ready, the failure is answered without idling.
        assertEquals("{\"type\":\"failed\"}", played[0]);
    }

    @Test
    public void offerwallStartsWithTheConfigAndTheUser() throws Exception {
        start();
        GameUpload.getInstance().initJifenqiang("o1");
        // The init success log under the GameUpload:: tag must name the configured app id and a
        // userId ending in the openid o1 passed above.
        assertTrue(ShadowLog.getLogsForTag("GameUpload::").stream()
                .anyMatch(log -> log.msg.startsWith("init onSuccess:init appId:YOUR_YYZ_ID userId:1:YOUR_GAME_ID:o1")));
    }
}
