/*
 * Full-screen activity that shows one splash ad in a layout container and then closes itself.
 * onCreate builds the ad with a network-specific request info as a fallback source and the screen
 * size as local extras, then shows it if it is already ready or loads it. onAdLoaded shows it, and
 * both the no-ad error and the dismiss go to jumpToMainActivity. That method finishes the activity
 * once and resets the splash flag in SyAdManager; onDestroy releases the ad.
 */
package demo.topon;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.FrameLayout;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATMediationRequestInfo;
import com.anythink.core.api.AdError;
import com.anythink.network.toutiao.TTATRequestInfo;
import com.anythink.splashad.api.ATSplashAd;
import com.anythink.splashad.api.ATSplashAdListener;
import com.anythink.splashad.api.IATSplashEyeAd;
import com.fkxgsc.sy.R;

import demo.game.SDKConfig;

import java.util.HashMap;
import java.util.Map;

public class SplashAdShowActivity extends Activity implements ATSplashAdListener {

    private String TAG = "SplashAd::";

    ATSplashAd splashAd;

    FrameLayout container;

    /**
     * Guards jumpToMainActivity, which both the no-ad and dismiss callbacks can reach.
     */
    boolean hasHandleJump = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash_ad_show);
        container = findViewById(R.id.splash_ad_container);
        String splashId = SyAdManager. splashId();

        // fallback ad source used when the mediation request gets no ad
        ATMediationRequestInfo info = new TTATRequestInfo(SDKConfig.tt_id, SDKConfig.tt_splashId, false);
        info.setAdSourceId(splashId);
        // This activity is both the host and the listener; 5000 is the timeout in milliseconds
        // given to the ad.
        splashAd = new ATSplashAd(this, splashId, info, this, 5000);

        // 获取手机的宽和高(像素)
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        final int widthPixels =  dm.widthPixels;
        final int heightPixels =  dm.heightPixels;
        // Full pixel size of the screen, so the ad is requested to fill it.
        Map<String, Object> localMap = new HashMap<String, Object>();
        localMap.put("key_width", widthPixels);
        localMap.put("key_height", heightPixels);
        splashAd.setLocalExtra(localMap);

        // An ad that is already ready is shown at once; otherwise onAdLoaded shows it after the
        // load.
        if (splashAd.isAdReady()) {
            splashAd.show(this, container);
        } else {
            splashAd.loadAd();
        }
    }

    /**
     * Called when the ad is loaded; shows it in the container.
     */
    @Override
    public void onAdLoaded() {
        Log.d(TAG, "onAdLoaded---------");
        splashAd.show(this, container);
    }

    /**
     * The method gets the error info when there is no ad.
     */
    @Override
    public void onNoAdError(AdError adError) {
        Log.d(TAG, "onNoAdError---------:"+adError.printStackTrace());
        // With no ad the activity closes at once, so the user is not left on an empty splash
        // screen.
        jumpToMainActivity();
    }

    /**
     * This method returns that the ad is shown successfully.
     */
    @Override
    public void onAdShow(ATAdInfo entity) {
        double ecpm=entity.getEcpm();
        // Reports "START" with the ecpm of the shown ad.
        SyAdManager.uploadData("START",SyAdManager.SPLASH,ecpm);
        Log.d(TAG, "onAdShow:\n" + entity.toString());
    }

    @Override
    public void onAdClick(ATAdInfo entity) {

    }

    @Override
    public void onAdDismiss(ATAdInfo entityAdInfo, IATSplashEyeAd iATSplashEyeAd) {
        jumpToMainActivity();
    }

    /**
     * finish runs before the reset, and the flag makes a second call a no-op, so the splash flag
     * is reset only once.
     */
    public void jumpToMainActivity() {
        // Only return to the main activity once.
        // 一次性 只能跳转到主页面一次
        if (!hasHandleJump) {
            this.hasHandleJump = true;
            this.finish();
            // resetShowSplashAd
            SyAdManager.resetShowSplashAd();
        }

    }

    @Override
    protected void onDestroy() {
        // Release the resources.
        // 释放资源
        super.onDestroy();
        // The ad is released after the activity is torn down; the null check covers a failure
        // before it was built.
        if (splashAd != null) splashAd.onDestory();
    }


}
