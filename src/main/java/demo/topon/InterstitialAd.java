package demo.topon;

import android.util.Log;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdStatusInfo;
import com.anythink.core.api.AdError;
import com.anythink.interstitial.api.ATInterstitial;
import com.anythink.interstitial.api.ATInterstitialListener;

import java.util.HashMap;
import java.util.Map;

/**
 * One interstitial placement. FullVideoAd uses the same class for its full-screen video
 * placements, with adType FULL_VIDEO and a callback for the close. The static members build the
 * interstitial set and pick the best ready ad to show.
 */
public class InterstitialAd {

    ATInterstitial mInterstitialAd;
    private String TAG = "InterstitialAd::";
    private boolean isLoading = false;
    private boolean isReady = false;

    /**
     * SyAdManager.INTERSTITIAL or SyAdManager.FULL_VIDEO, used for the START upload.
     */
    private int adType = SyAdManager.INTERSTITIAL;

    /**
     * Set by showAd and told about the close. Null for interstitials.
     */
    private SyAdManager.CallBack videoFunc;

    public String placementId = null;
    public double ecpm = 0;

    private static Map<String, InterstitialAd> interstitialMap = new HashMap<>();

    public InterstitialAd(String placementId, int adType) {
        this.placementId = placementId;
        this.adType = adType;
        Log.d(TAG, "InterstitialAd placementId:" + this.placementId + " adType:" + this.adType);
        // Loads at once.
        loadAd();
    }

    public boolean checkIsReady(){
        if(isReady){
            return true;
        }
        loadAd();
        return false;
    }

    public void showAd(SyAdManager.CallBack _videoFunc){
        SyAdManager.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 展示广告
                    isReady = false;
                    videoFunc = _videoFunc;
                    mInterstitialAd.show(SyAdManager.mActivity);
                }catch (Exception e){
                    e.printStackTrace();
                    if(_videoFunc != null){
                        _videoFunc.onPlayComplete("{\"type\":\"failed\"}");
                    }
                }
            }
        });
    }

    public void loadAd(){
        if(isLoading){
            return;
        }
        isLoading = true;
        // 插屏广告加载
        mInterstitialAd = new ATInterstitial(SyAdManager.mActivity, placementId);
        mInterstitialAd.setAdListener(new ATInterstitialListener() {
            @Override
            public void onInterstitialAdLoaded() {
                isLoading = false;
                try {
                    ATAdStatusInfo ad_info = mInterstitialAd.checkAdStatus();
                    // If anything throws, ecpm becomes 0 and isReady false, so the next
                    // checkIsReady loads again.
                    isReady = ad_info.isReady();
                    ecpm = ad_info.getATTopAdInfo().getEcpm();
                    Log.d(TAG, "onInterstitialAdLoaded placementId:" + placementId + " ecpm: " + ecpm);
                }catch (Exception e){
                    ecpm = 0;
                    isReady = false;
                    Log.d(TAG, "onInterstitialAdLoaded placementId:" + placementId + " Exception :" + e);
                }
            }

            @Override
            public void onInterstitialAdLoadFail(AdError adError) {
                isLoading = false;
                Log.d(TAG, "error:" + adError.getCode() + " placementId:" + placementId);
            }

            @Override
            public void onInterstitialAdShow(ATAdInfo entity) {
                Double _ecpm = entity.getEcpm();
                SyAdManager.uploadData("START", adType, _ecpm);
                Log.d(TAG, "onInterstitialAdShow placementId:" + placementId + " adType:" + adType + " _ecpm: " + _ecpm);
            }

            @Override
            public void onInterstitialAdClose(ATAdInfo entity) {
                Double _ecpm = entity.getEcpm();
                if(videoFunc != null){
                    videoFunc.onPlayComplete(RewardVideoAd.videoFuncParam("success", "" + _ecpm));
                }
                // Reload after closing.
                loadAd();
            }
        });
        mInterstitialAd.load();
    }

    /**
     * Picks the ready ad with the highest ecpm, or null. Ads that are not ready are asked to load.
     * An ecpm of 0 is never chosen, and ties keep the first one met in HashMap order.
     */
    static InterstitialAd bestReadyAd(Map<String, InterstitialAd> adMap){
        InterstitialAd interstitialAd = null;
        double ecpm = 0;
        for (String name : adMap.keySet()){
            InterstitialAd interstitialAd_ = adMap.get(name);
            if(interstitialAd_.checkIsReady()){
                if(ecpm < interstitialAd_.ecpm){
                    interstitialAd = interstitialAd_;
                    ecpm = interstitialAd_.ecpm;
                }
            }
        }
        return interstitialAd;
    }

    /**
     * Each constructor starts its own load at once.
     */
    public static void loadAdResoures(){
        interstitialMap.put("A",new InterstitialAd(SyAdManager.interstitialId("A"), SyAdManager.INTERSTITIAL));
        interstitialMap.put("B",new InterstitialAd(SyAdManager.interstitialId("B"), SyAdManager.INTERSTITIAL));
        interstitialMap.put("C",new InterstitialAd(SyAdManager.interstitialId("C"), SyAdManager.INTERSTITIAL));
    }

    /**
     * Shows the ready interstitial with the highest ecpm. Nothing happens when none is ready.
     */
    public static void showInterstitialAd(){
        InterstitialAd interstitialAd = bestReadyAd(interstitialMap);
        if(interstitialAd==null){
            Log.d("InterstitialAd_","showInterstitialAd no ad is ready");
            return;
        }
        interstitialAd.showAd(null);
    }
}
