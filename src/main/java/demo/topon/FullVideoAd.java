package demo.topon;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Full-screen video placements. Each one is an InterstitialAd with adType FULL_VIDEO; the caller's
 * callback hears about the close.
 */
public class FullVideoAd {

    private static Map<String, InterstitialAd> fullVideoMap = new HashMap<>();

    /**
     * Each constructor starts its own load at once.
     */
    public static void loadAdResoures(){
        fullVideoMap.put("A",new InterstitialAd(SyAdManager.fullVideoId("A"), SyAdManager.FULL_VIDEO));
        fullVideoMap.put("B",new InterstitialAd(SyAdManager.fullVideoId("B"), SyAdManager.FULL_VIDEO));
        fullVideoMap.put("C",new InterstitialAd(SyAdManager.fullVideoId("C"), SyAdManager.FULL_VIDEO));
    }

    /**
     * Plays the ready video with the highest ecpm. On close the callback gets
     * {"type":"success","ecpm":"<ecpm>"}. If none is ready, it gets "failed" synchronously.
     */
    public static void showFullVideoAd(SyAdManager.CallBack _videoFunc){
        InterstitialAd fullVideoAd = InterstitialAd.bestReadyAd(fullVideoMap);
        if(fullVideoAd==null){
            Log.d("FullVideoAd_","showFullVideoAd no ad is ready");
            _videoFunc.onPlayComplete("{\"type\":\"failed\"}");
            return;
        }
        fullVideoAd.showAd(_videoFunc);
    }
}
