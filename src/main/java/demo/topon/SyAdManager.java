/*
 * Routes the game's ad requests to per-format ad classes, keeps the shared context and activity
 * they use, and forwards ad events to the reporting SDKs. initSDK starts ATSDK, and loadAdResoures
 * stores the activity and preloads the native, interstitial and full-video ads; checkShowSplashAd
 * and getDevicesWidth need that activity. When PlatformManager.isGreen is 1, the show and hide
 * calls return without showing anything, and the reward video reports completion at once. onPause
 * records a timestamp in seconds, and onResume launches the splash screen after more than 60
 * seconds away, once for each time resetShowSplashAd arms it.
 */
package demo.topon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.anythink.core.api.ATSDK;

import demo.AppSySDK.AppsSySDK;
import demo.Utils.CommonUtils;
import demo.game.GameUpload;
import demo.game.PlatformManager;
import demo.game.SDKConfig;

import java.util.Date;
import java.util.Map;

/**
 * 广告管理类
 */

public class SyAdManager {
    //激励视频
    public static final int REWARD_VIDEO = 1;
    //全屏视频
    public static final int FULL_VIDEO = 2;
    //插屏
    public static final int INTERSTITIAL = 3;
    //原生广告
    public static final int NATIVE = 4;
    //开屏广告
    public static final int SPLASH = 5;
    //横幅
    public static final int BANNER = 6;

    /**
     * Set by initSDK; it is the context ATSDK integration checking runs against.
     */
    public static Context mContext;
    /**
     * Set by loadAdResoures; before that call it is null, and checkShowSplashAd and
     * getDevicesWidth would fail.
     */
    public static Activity mActivity;

    /**
     * One-shot flag: resetShowSplashAd sets it and checkShowSplashAd clears it, so each arming
     * gives at most one splash.
     */
    private static boolean isShowSplashAd;
    /**
     * Seconds timestamp of the last pause or reset; it stays 0 until one of those runs.
     */
    private static int pauseTime;


    /**
     * Maps position letters A to F to their reward placement ids, and any other string falls back
     * to A, e.g. "D" gives topon_rewardVideoId_D and "G" gives topon_rewardVideoId_A; a null
     * position throws, since a String switch hashes it.
     */
    public static String rewardVideoId(String showPosition){
        String rewardVideoId = SDKConfig.topon_rewardVideoId_A;
        switch (showPosition){
            case "A":{
                rewardVideoId = SDKConfig.topon_rewardVideoId_A;
            }
            break;
            case "B":{
                rewardVideoId = SDKConfig.topon_rewardVideoId_B;
            }
            break;
            case "C":{
                rewardVideoId = SDKConfig.topon_rewardVideoId_C;
            }
            break;
            case "D":{
                rewardVideoId = SDKConfig.topon_rewardVideoId_D;
            }
            break;
            case "E":{
                rewardVideoId = SDKConfig.topon_rewardVideoId_E;
            }
            break;
            case "F":{
                rewardVideoId = SDKConfig.topon_rewardVideoId_F;
            }
            break;
        }
        return rewardVideoId;
    }
    /**
     * Only A to C have their own ids; any other position gets A's id.
     */
    public static String fullVideoId(String showPosition){
        String fullVideoId = SDKConfig.topon_fullVideoId_A;
        switch (showPosition){
            case "A":{
                fullVideoId = SDKConfig.topon_fullVideoId_A;
            }
            break;
            case "B":{
                fullVideoId = SDKConfig.topon_fullVideoId_B;
            }
            break;
            case "C":{
                fullVideoId = SDKConfig.topon_fullVideoId_C;
            }
            break;
        }
        return fullVideoId;
    }
    /**
     * Only A to C have their own ids; any other position gets A's id.
     */
    public static String interstitialId(String showPosition){
        String InterstitialId = SDKConfig.topon_InterstitialId_A;
        switch (showPosition){
            case "A":{
                InterstitialId = SDKConfig.topon_InterstitialId_A;
            }
            break;
            case "B":{
                InterstitialId = SDKConfig.topon_InterstitialId_B;
            }
            break;
            case "C":{
                InterstitialId = SDKConfig.topon_InterstitialId_C;
            }
            break;
        }
        return InterstitialId;
    }
    /**
     * Only A to C have their own ids; any other position gets A's id.
     */
    public static String nativeId(String showPosition){
        String nativeId = SDKConfig.topon_NativeId_A;
        switch (showPosition){
            case "A":{
                nativeId = SDKConfig.topon_NativeId_A;
            }
            break;
            case "B":{
                nativeId = SDKConfig.topon_NativeId_B;
            }
            break;
            case "C":{
                nativeId = SDKConfig.topon_NativeId_C;
            }
            break;
        }
        return nativeId;
    }

    public static String splashId(){
        return SDKConfig.topon_splashId;
    }

    /**
     * Call before any load method; ATSDK receives the application context, while mContext keeps
     * the object passed in.
     */
    public static void initSDK(Context context) {
        mContext = context;
        //广告SDK初始化
        ATSDK.init(mContext.getApplicationContext(), SDKConfig.topon_id, SDKConfig.topon_key);
        //测试集成
        ATSDK.integrationChecking(mContext);
        //关闭日志debug模式
        ATSDK.setNetworkLogDebug(false);
    }

    /**
     * The reward video is not preloaded here; it loads through loadRewardVideoAdResoures with its
     * own parameters and delay.
     */
    public static void loadAdResoures(Activity activity){
        mActivity = activity;
        NativeExpress.loadAdResoures();
        InterstitialAd.loadAdResoures();
        FullVideoAd.loadAdResoures();
    }
    public static void loadRewardVideoAdResoures(Map params, long delayTime){
        RewardVideoAd.loadRewardVideoAdResoures(params, delayTime);
    }
    public static void refreRewardVideoAdNumMax(Map params){
        RewardVideoAd.refreRewardVideoAdNumMax(params);
    }
    //开屏广告
    public static void showSplashAd(Context context) {
        // Each show and hide method below begins with this same isGreen guard.
        if (1 == PlatformManager.isGreen) {
            return;
        }
        // In the shown code, checkShowSplashAd calls this with mActivity.
        Intent intent = new Intent(context, SplashAdShowActivity.class);
        context.startActivity(intent);
    }
    /**
     * Banner calls do nothing; no banner class is reached.
     */
    public static void showBannerAd(){

    }
    public static void hideBannerAd(){

    }
    //原生广告
    public static void showNativeAd(){
        if (1 == PlatformManager.isGreen) {
            return;
        }
        NativeExpress.showNativeAd();
    }
    public static void hideNativeAd(){
        if (1 == PlatformManager.isGreen) {
            return;
        }
        NativeExpress.hideNativeAd();
    }


    //激励视频
    public static void showRewardVideoAd(String showPosition,CallBack mCallBack){
        if (1 == PlatformManager.isGreen) {
            // Fires the callback synchronously with a fixed success payload carrying ecpm 10, so
            // callers take their normal completion path.
            mCallBack.onPlayComplete("'{\"type\":success,\"ecpm\":\"10\"}'");
            return;
        }
        RewardVideoAd.showRewardVideoAd(showPosition,mCallBack);
    }

    //插屏
    public static void showInterstitialAd(){
        if (1 == PlatformManager.isGreen) {
            return;
        }
        InterstitialAd.showInterstitialAd();
    }

    //全屏视频
    public static void showFullVideoAd(CallBack mCallBack){
        // Unlike the reward video, the callback is never invoked here, so callers waiting on it
        // get no answer.
        if (1 == PlatformManager.isGreen) {
            return;
        }
        FullVideoAd.showFullVideoAd(mCallBack);
    }

    //游戏数据上报
    public static void uploadData(String type,int adId,Double ecpm){
        // "START" reports to both AppsSySDK and GameUpload, "END" reports to AppsSySDK and sends
        // ecpm as a string statistics event, and any other type does nothing; a null ecpm on "END"
        // throws when toString is called.
        switch (type){
            case "START":{
                AppsSySDK.getInstance().uploadAdStartData(adId, ecpm);
                GameUpload.getInstance().uploadAdStartData(adId, ecpm);
            }
            break;
            case "END":{
                AppsSySDK.getInstance().uploadAdEndData(adId, ecpm);
                PlatformManager.statisticalYMEvents("ecpm", ecpm.toString());
            }
            break;
        }
    }

    public static String userId(){
        return GameUpload.getInstance().unionid();
    }
    public static String openId(){
        return GameUpload.getInstance().openid();
    }

    public static String androidId(){
        return AppsSySDK.getInstance().androidId;
    }


    public static void onResume() {
        // Example: a pause at 1000 and a resume at 1075 give 75, so the check runs, while a resume
        // at 1060 gives exactly 60 and shows nothing.
        int desTime = CommonUtils.getSecondTimestampTwo(new Date()) - pauseTime;
        if (60 < desTime) {
            checkShowSplashAd();
        }
        String TAG = "SyAdManager::";
        Log.d(TAG, "onResume time："+desTime+"S");
    }

    public static void onPause() {
        pauseTime = CommonUtils.getSecondTimestampTwo(new Date());
        String TAG = "SyAdManager::";
        Log.d(TAG, "onPause");
    }

    /**
     * Arms the splash and restarts the clock, so the 60 seconds count from here if no pause
     * follows.
     */
    public static void resetShowSplashAd(){
        pauseTime = CommonUtils.getSecondTimestampTwo(new Date());
        isShowSplashAd = true;
    }
    public static void checkShowSplashAd() {
        if (!isShowSplashAd) {
            return;
        }
        // Cleared before showing, so later resumes stay quiet until the next reset.
        isShowSplashAd = false;
        showSplashAd(mActivity);
    }

    public static int getDevicesWidth() {
        // Reads the pixel width of mActivity's default display.
        WindowManager windowManager = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics didplayMatrix = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(didplayMatrix);
        return didplayMatrix.widthPixels;
    }

    //广告回调接口
    public interface CallBack {
        /**
         * Receives the result string the ad class passes back after playback.
         */
        void onPlayComplete(String data);
    }
}
