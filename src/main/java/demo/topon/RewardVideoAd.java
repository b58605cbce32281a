/*
 * Manages rewarded-video placements, one instance per type "A" to "F", each with a daily play cap.
 * The cap is counted under SPUtils keys "video_<type>", and the day is tracked under "save_time".
 * loadRewardVideoAdResoures runs once per process: it resets the counters on a new day, reads each
 * cap and builds instances that load at once. showRewardVideoAd picks the ready instance with the
 * highest ecpm and matching rewardType; showAd stores the callback. onReward marks the play
 * finished, and the close callback reports the result, counts finished plays and reloads.
 * refreRewardVideoAdNumMax later changes the caps of existing instances.
 */
package demo.topon;

import android.util.Log;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdStatusInfo;
import com.anythink.core.api.AdError;
import com.anythink.rewardvideo.api.ATRewardVideoAd;
import com.anythink.rewardvideo.api.ATRewardVideoListener;

import demo.Utils.CommonUtils;
import demo.Utils.DateUtils;
import demo.Utils.SPUtils;
import demo.game.SDKConfig;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class RewardVideoAd {

    ATRewardVideoAd mRewardVideoAd;
    private String TAG = "RewardVideoAd::";
    private boolean isLoading = false;
    /**
     * Set by onReward and read then reset in the close callback, so it decides "success" or
     * "noFinish" for each play.
     */
    private Boolean isFinish = false;
    /**
     * The callback from the latest showAd; the close callback invokes it.
     */
    private SyAdManager.CallBack videoFunc;

    private boolean isReady = false;

    private String platformType = "A" ;

    /**
     * Daily cap; loadAd makes no request once the stored count for this type reaches it.
     */
    private int  playNumMax = 30;

    /**
     * "1" for types A to C and "0" for D to F, set in the constructor; showRewardVideoAd only
     * considers instances whose value equals the requested type.
     */
    public String rewardType = "1";

    public String placementId = null;
    public double ecpm = 0;
    /**
     * Second timestamp taken when a load starts, used only to log how long the load took.
     */
    public int loadingTime = 0;

    private static Map<String, RewardVideoAd> videoMap = new HashMap<>();

    private static String[] video_limit_type = new String[]{"A","B","C","D","E","F"};

    public RewardVideoAd(String platformType,String placementId,int playNumMax) {

        this.platformType = platformType;
        this.placementId = placementId;

        this.playNumMax = playNumMax;

        if(this.platformType.equals("D") || this.platformType.equals("E") || this.platformType.equals("F")){
            rewardType = "0";
        }

        Log.d(TAG, "RewardVideoAd platformType:"+ this.platformType+" placementId:" + this.placementId
                +" playNumMax:" + this.playNumMax+" rewardType:" + rewardType);
        loadAd();
    }

    /**
     * A false answer also starts a load, unless the cap has been reached or a load is pending.
     */
    public boolean checkIsReady(){

        if(isReady){
            return true;
        }
        loadAd();
        return false;
    }

    /**
     * isReady is cleared before showing so the same ad is not picked twice. If show throws, the
     * caller at once receives {"type":"failed"}.
     */
    public void showAd(SyAdManager.CallBack _videoFunc){
        SyAdManager.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 展示广告
                    isReady = false;
                    videoFunc = _videoFunc;
                    mRewardVideoAd.show(SyAdManager.mActivity);
                }catch (Exception e){
                    e.printStackTrace();
                    _videoFunc.onPlayComplete("{\"type\":\"failed\"}");
                }
            }
        });
    }

    /**
     * The cap is checked first. For example, with playNumMax 30 and a stored count of 30 it
     * returns, and the instance stays not ready until a new day resets the count or the cap is
     * raised. Each load builds a new ad object and listener, which replace the previous ones.
     */
    public void loadAd(){
        int now_video = getPlayVideoNum(platformType);
        if(playNumMax<=now_video){
            Log.d(TAG, "当前平台今日看视频数已达上限 "+ platformType+" now_video:" + now_video + " max_video:" + playNumMax );
            return;
        }

        if(isLoading){
            return;
        }
        isLoading = true;
        loadingTime =CommonUtils.getSecondTimestampTwo(new Date());
        // 看视频广告加载
        mRewardVideoAd = new ATRewardVideoAd(SyAdManager.mActivity, placementId);
        mRewardVideoAd.setAdListener(new ATRewardVideoListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                isLoading = false;
                try {
                    ATAdStatusInfo ad_info = mRewardVideoAd.checkAdStatus();
                    // Readiness comes from the status check, not just the callback. If anything
                    // throws, ecpm becomes 0 and isReady false, so the next checkIsReady loads again.
                    isReady = ad_info.isReady();
                    ecpm = ad_info.getATTopAdInfo().getEcpm();
                    String adsourceId = ad_info.getATTopAdInfo().getNetworkPlacementId();
                    int adsourcePlatform = ad_info.getATTopAdInfo().getNetworkFirmId();
                    // Seconds elapsed since loadAd stamped loadingTime.
                    int day_loading_time = CommonUtils.getSecondTimestampTwo(new Date()) - loadingTime;
                    Log.d(TAG, "onRewardedVideoAdLoaded platformType:" +
                            platformType + " ecpm: " + ecpm + " time: " + day_loading_time +
                        " adsourceId:" + adsourceId + " adsourcePlatform:" + adsourcePlatform);
                }catch (Exception e){
                    ecpm = 0;
                    isReady = false;
                    Log.d(TAG, "onRewardedVideoAdLoaded platformType:" +
                            platformType + " Exception :" + e);
                }

            }

            @Override
            public void onRewardedVideoAdFailed(AdError adError) {
                isLoading = false;
                Log.d(TAG, "error:" +adError.getCode()+" id："+platformType);
            }

            @Override
            public void onRewardedVideoAdPlayStart(ATAdInfo entity) {
                Double _ecpm = entity.getEcpm();
                SyAdManager.uploadData("START",SyAdManager.REWARD_VIDEO,_ecpm);
                Log.d(TAG, "onRewardedVideoAdPlayStart type: "+platformType +
                        " adsourceId:"+entity.getNetworkPlacementId()+
                        " _ecpm: "+_ecpm);
            }

            @Override
            public void onRewardedVideoAdPlayEnd(ATAdInfo entity) {
            }

            @Override
            public void onRewardedVideoAdPlayFailed(AdError adError, ATAdInfo entity) {
            }

            // If onReward fired first, the result is "success", "END" is uploaded and the stored
            // count goes up by one; otherwise the result is "noFinish" and the count is unchanged.
            // The callback gets {"type":...,"ecpm":...}, then the splash flag is reset and a
            // reload is tried, subject to the cap.
            @Override
            public void onRewardedVideoAdClosed(ATAdInfo entity) {
                String type = "success";
                Double _ecpm = entity.getEcpm();
                if(!isFinish){
                    type = "noFinish";
                }else{
                    SyAdManager.uploadData("END",SyAdManager.REWARD_VIDEO,_ecpm);
                    int _now_video = getPlayVideoNum(platformType) + 1;
                    setPlayVideoNum(platformType,_now_video);
                }
                isFinish = false;
                String callbackJson = videoFuncParam(type,""+_ecpm);
                videoFunc.onPlayComplete(callbackJson);
                SyAdManager.resetShowSplashAd();
                loadAd();
            }

            @Override
            public void onReward(ATAdInfo entity) {
                isFinish = true;
            }

            @Override
            public void onRewardedVideoAdPlayClicked(ATAdInfo entity) {
            }
        });

        // Passes the user id, plus a colon-joined string of os, game, channel, user id, open id
        // and android id.
        Map<String, Object> extraMap = new HashMap<>();
        extraMap.put("user_id", SyAdManager.userId());
        extraMap.put("user_custom_data", SDKConfig.os+":"+SDKConfig.game+":"+SDKConfig.channel()+":"+SyAdManager.userId()+":"+SyAdManager.openId()
        +":"+SyAdManager.androidId());
        mRewardVideoAd.setLocalExtra(extraMap);
        mRewardVideoAd.load();
    }


    /**
     * ecpm is passed as a string, so it is serialised as a JSON string value.
     */
    static String videoFuncParam(String type ,String ecpm){
        Map<String,String> _map = new HashMap<>();
        _map.put("type",type);
        _map.put("ecpm",ecpm);
        String param = CommonUtils.ObjectTojsonStr(_map);
        return param;
    }

    /**
     * Runs only once per process because of isLoadResoures. The stored timestamp, or 0 when
     * absent, is compared by calendar day with _timestemp. On a new day the new timestamp is
     * stored and every type's counter goes to 0. If the date check throws, isSameDay stays false
     * and the counters are reset.
     */
    public static void loadRewardVideoAdResoures(Map mp ,long _timestemp){
        if(isLoadResoures){
            return;
        }
        isLoadResoures = true;
        boolean isSameDay = false;
        try {
            String _save_time = DateUtils.timeStampDate(getSaveTime());
            String _timestemp_date = DateUtils.timeStampDate(_timestemp);
            int day = DateUtils.differentDays(_save_time,_timestemp_date);
            isSameDay = day == 0;

            if(!isSameDay){
                setSaveTime(_timestemp);
            }
            Log.d("RewardVideoAd_","检测是否是新一天 "+!isSameDay + " day:" + day + " _save_time" + _save_time +" _timestemp"+_timestemp_date);
        }catch (Exception e){
            Log.d("RewardVideoAd_","检测是否是新一天 Exception:" +e);
        }

        for (String type : video_limit_type){
            // a new day resets the per-type play counters
            if(!isSameDay){
                setPlayVideoNum(type,0);
            }

            // Default 30, overridden by the key lower-case type plus "_video_limit". For example,
            // "a_video_limit" set to "10" gives 10; a value that is not a number is logged and 30
            // stays.
            int video_limit_max = 30;
            try {
                String key = type.toLowerCase();
                if(mp!=null && mp.get(key + "_video_limit")!=null){
                    video_limit_max = Integer.parseInt(mp.get(key + "_video_limit").toString());
                }
                Log.d("RewardVideoAd_","预加载 type:"+type+" video_limit_max:"+video_limit_max);
            }catch (Exception e){
                e.printStackTrace();
                Log.d("RewardVideoAd_","预加载 Exception:"+e);
            }

            videoMap.put(type,new RewardVideoAd(type, SyAdManager.rewardVideoId(type),video_limit_max));
        }
    }

    /**
     * Only caps change here, and no loads start. With an empty registry it defers to the initial
     * load at the current time, which does nothing if that load already ran. One bad value stops
     * the remaining entries, because the try wraps the whole loop.
     */
    public static void refreRewardVideoAdNumMax(Map mp){
        try {
            if(videoMap.isEmpty()){
                Log.d("RewardVideoAd_","刷新激励视频视频次数上限 videoMap is null");
                loadRewardVideoAdResoures(mp,System.currentTimeMillis());
                return;
            }
            for (Map.Entry<String, RewardVideoAd> entry : videoMap.entrySet()) {
                String type = entry.getKey();
                RewardVideoAd rewardVideoAd = entry.getValue();

                String key = type.toLowerCase();
                if(mp!=null && mp.get(key + "_video_limit")!=null){
                    int video_limit_max = Integer.parseInt(mp.get(key + "_video_limit").toString());
                    if(rewardVideoAd.playNumMax != video_limit_max) {
                        rewardVideoAd.playNumMax = video_limit_max;
                        Log.d("RewardVideoAd_", "刷新激励视频视频次数上限 type:" + type + " video_limit_max:" + video_limit_max);
                    }
                }

            }
        }catch (Exception e){
            Log.d("RewardVideoAd_","refreRewardVideoAdNumMax Exception:" +e);
        }


    }


    /**
     * checkIsReady runs before the rewardType filter, so instances of the other type also get
     * reloads. The ecpm comparison is strict, so a ready ad with ecpm 0 is never chosen; with no
     * candidate the callback gets {"type":"failed"}.
     */
    public static void showRewardVideoAd(String rewardType,SyAdManager.CallBack _videoFunc){
        // 当某个广告位id获取不到广告时候 尝试从其他广告位id获取
        RewardVideoAd rewardVideoAd = null;
        double ecpm = 0;
            for (String name : videoMap.keySet()){
                RewardVideoAd rewardVideoAd_ = videoMap.get(name);
                if(rewardVideoAd_.checkIsReady()){
                    if(ecpm < rewardVideoAd_.ecpm && rewardType.equals(rewardVideoAd_.rewardType)){
                        rewardVideoAd = rewardVideoAd_;
                        ecpm = rewardVideoAd_.ecpm;
                    }
                }
            }
            if(rewardVideoAd==null){
                _videoFunc.onPlayComplete("{\"type\":\"failed\"}");
                return;
            }
            rewardVideoAd.showAd(_videoFunc);
    }

    /**
     * Guards loadRewardVideoAdResoures so that it runs once.
     */
    private static boolean isLoadResoures = false;

    // 广告工具方法
    private static void setSaveTime(long value){
        try{
            SPUtils.put(SyAdManager.mActivity, "save_time", value);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when nothing is stored or the read fails, which loadRewardVideoAdResoures then
     * treats as a different day from any later timestamp.
     */
    private static long getSaveTime(){
        long _save_time = 0L;
        try{
            _save_time = (Long)SPUtils.get(SyAdManager.mActivity, "save_time", 0L);
        }catch (Exception e){
            e.printStackTrace();
        }
        return _save_time;
    }

    private static void setPlayVideoNum(String platformType,int num){
        try{
            SPUtils.put(SyAdManager.mActivity, "video_" + platformType, num);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * A missing value, a null or a failed cast gives 0, so loadAd treats it as no plays yet.
     */
    private static int getPlayVideoNum(String platformType){
        int value = 0;
        try{
            Object o_value = SPUtils.get(SyAdManager.mActivity, "video_" + platformType, 0);
            if(o_value==null){
                o_value = 0;
            }
            value = (int) o_value;
        }catch (Exception e){
            e.printStackTrace();
        }
        return value;
    }


}
