/*
 * Loads, renders and shows native ads for one placement per instance, and uses a static registry
 * to pick which instance goes on screen. The constructor calls init, which builds the layout, the
 * shared ad view and the loader, then starts a load. The load callback renders the ad into the
 * shared view and sets isReady; showAd clears it, and hideAd detaches the view and loads again.
 * loadAdResoures must run before showNativeAd, or the registry is empty and nothing shows.
 * MainActivity.m_mainActivity must exist before construction, and SyAdManager.mActivity before
 * show or hide.
 */
package demo.topon;

import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.nativead.api.ATNative;
import com.anythink.nativead.api.ATNativeAdView;
import com.anythink.nativead.api.ATNativeDislikeListener;
import com.anythink.nativead.api.ATNativeEventListener;
import com.anythink.nativead.api.ATNativeNetworkListener;
import com.anythink.nativead.api.NativeAd;

import demo.MainActivity;

import java.util.HashMap;
import java.util.Map;

public class NativeExpress
{
    /**
     * Created once in init and reused by every load, so each instance has at most one ad on
     * screen.
     */
    private ATNativeAdView anyThinkNativeAdView;

    private String TAG = "NativeAd::";
    private ATNative atNatives;
    /**
     * Built at field initialisation, so MainActivity.m_mainActivity must already be set when the
     * constructor runs.
     */
    final NativeDemoRender anyThinkRender = new NativeDemoRender(MainActivity.m_mainActivity);
    private FrameLayout.LayoutParams mParams;

    public String placementId = null;
    /**
     * Set by loadNativeAd and cleared by either load callback, so a second request is not made
     * while one is still pending.
     */
    private boolean isLoading = false;
    public double ecpm = 0;
    /**
     * True from a successful render until the next showAd, or until a failed render in the load
     * callback.
     */
    private boolean isReady = false;
    private NativeAd mNativeAd;

    /**
     * Holds the instances under keys "A", "B" and "C", filled by loadAdResoures.
     */
    private static Map<String, NativeExpress> nativeMap = new HashMap<>();

    /**
     * The instance currently on screen; while it is non-null, showNativeAd does nothing until
     * hideNativeAd clears it.
     */
    private static  NativeExpress nativeAd = null;

    public  NativeExpress(String placementId) {
        this.placementId = placementId;
        init();
    }

    /**
     * Polling this also drives reloads: a false answer starts a load, or does nothing if one is
     * already pending.
     */
    public Boolean checkIsReady(){
        Log.d(TAG, "checkIsReady :"+isReady +" placementId:"+placementId);
        if(isReady){
            return true;
        }
        loadNativeAd();
        return false;
    }

    /**
     * isReady is cleared before attaching, so the ad on screen is not counted as ready again. If
     * the view already has a parent, addContentView throws IllegalStateException, which is caught
     * here and logged.
     */
    public void showAd(){
        SyAdManager.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(anyThinkNativeAdView!=null) {
                    try{
                        isReady = false;
                        SyAdManager.mActivity.addContentView(anyThinkNativeAdView,mParams);
                    }catch (Exception e){
                        e.printStackTrace();
                        Log.d(TAG, "showAd Exception  "+e);
                    }
                } else {
                    Log.d(TAG, "showAd anyThinkNativeAdView is null");
                }
            }
        });
    }

    /**
     * The next load is requested only when the view was actually attached; a detached view just
     * logs.
     */
    public void hideAd(){
        SyAdManager.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(anyThinkNativeAdView!=null) {
                    View vf =  anyThinkNativeAdView;
                    ViewGroup parent = (ViewGroup) vf.getParent();
                    if(parent!=null){
                        parent.removeView(vf);
                        loadNativeAd();
                    }else {
                        Log.d(TAG, "hideAd vf is null");
                    }
                }
            }
        });
    }

    private void init(){
        // Full width and anchored to the bottom of the content frame; the height is overridden
        // below.
        mParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mParams.gravity = Gravity.BOTTOM;

        WindowManager wm = (WindowManager)  MainActivity.m_mainActivity.getSystemService(MainActivity.m_mainActivity.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        float scale = displayMetrics.density;
        // Converts 300 dp to pixels, for example density 2.75 gives 825 px.
        mParams.height = (int) (scale * 300.f);

        if(anyThinkNativeAdView==null){
            anyThinkNativeAdView = new ATNativeAdView(MainActivity.m_mainActivity.getApplicationContext());
        }

        if (atNatives==null){
            atNatives = new ATNative(MainActivity.m_mainActivity, placementId, new ATNativeNetworkListener() {
                @Override
                public void onNativeAdLoaded() {
                    isLoading = false;
                    // The loader can report success yet return no ad; isReady then stays
                    // unchanged.
                    NativeAd nativeAd = atNatives.getNativeAd();
                    if (nativeAd != null) {
                        isReady = true;
                        if (mNativeAd != null) {
                            // Destroys the previous ad before it is replaced, so only the newest
                            // ad stays bound to the shared view.
                            mNativeAd.destory();
                        }
                        mNativeAd = nativeAd;
                        nativeEventListener();
                        try {
                            // If any step here throws, ecpm drops to 0 and isReady goes false, so
                            // the next checkIsReady loads again.
                            ecpm = mNativeAd.getAdInfo().getEcpm();
                            mNativeAd.renderAdView(anyThinkNativeAdView, anyThinkRender);
                            anyThinkNativeAdView.setVisibility(View.VISIBLE);
                            // Binds clicks to the renderer's click view; this runs after
                            // renderAdView because it depends on the views that render created.
                            mNativeAd.prepare(anyThinkNativeAdView, anyThinkRender.getClickView(), null);
                            Log.d(TAG, "onNativeAdLoaded success placementId: " + placementId + " ecpm: " + ecpm + " isReady:" + isReady);
                        }catch (Exception e){
                            ecpm = 0;
                            isReady = false;
                            Log.d(TAG, "onNativeAdLoaded success placementId: " + placementId + " Exception: " + e);
                        }
                    } else{
                        Log.d(TAG, "onNativeAdLoaded  mNativeAd is null"+ " placementId: " + placementId);
                    }
                }

                @Override
                public void onNativeAdLoadFail(AdError adError) {
                    Log.d(TAG, "onNativeAdLoadFail" + adError.getFullErrorInfo()+" placementId: " + placementId);
                    isLoading = false;
                }
            });
        }

        loadNativeAd();
    }



    public void loadNativeAd() {
        if(isLoading){
            return;
        }
        isLoading = true;
        if(atNatives!=null){
            Log.i(TAG, "loadNativeAd placementId: "+placementId);
            // Asks for an ad sized to the device width, with 0 passed as the height.
            int width = SyAdManager.getDevicesWidth();
            Map<String, Object> localMap = new HashMap<String, Object>();
            localMap.put("key_width", width);
            localMap.put("key_height", 0);
            atNatives.setLocalExtra(localMap);
            atNatives.makeAdRequest();
        }else{
            Log.i(TAG, "loadNativeAd atNatives is null placementId: "+placementId);
        }

    }

    /**
     * Impressions report "START" with the ecpm of that impression. The close button routes to
     * hideAd, which detaches the view and reloads.
     */
    private void nativeEventListener(){
        mNativeAd.setNativeEventListener(new ATNativeEventListener() {
            @Override
            public void onAdImpressed(ATNativeAdView view, ATAdInfo entity) {
                double ecpm=entity.getEcpm();
                SyAdManager.uploadData("START", SyAdManager.NATIVE, ecpm);
                Log.i(TAG, "onAdImpressed placementId:" + placementId+"ecpm: "+ecpm );
            }

            @Override
            public void onAdClicked(ATNativeAdView view, ATAdInfo entity) {
            }

            @Override
            public void onAdVideoStart(ATNativeAdView view) {
            }

            @Override
            public void onAdVideoEnd(ATNativeAdView view) {
            }

            @Override
            public void onAdVideoProgress(ATNativeAdView view, int progress) {
            }
        });

        mNativeAd.setDislikeCallbackListener(new ATNativeDislikeListener() {
            @Override
            public void onAdCloseButtonClick(ATNativeAdView view, ATAdInfo entity) {
                hideAd();
            }
        });
    }

    /**
     * Each constructor starts a load at once; calling this again replaces all three entries with
     * new instances.
     */
    public static void loadAdResoures(){
        nativeMap.put("A",new NativeExpress(SyAdManager.nativeId("A")));
        nativeMap.put("B",new NativeExpress(SyAdManager.nativeId("B")));
        nativeMap.put("C",new NativeExpress(SyAdManager.nativeId("C")));
    }

    /**
     * Every instance is polled, so those that are not ready start loading. The comparison is
     * strict, so a ready ad with ecpm 0 is never picked, and a tie keeps the instance met first in
     * HashMap order. Example: A ready at 1.2, B not ready, C ready at 3.5 gives C, and B starts a
     * load.
     */
    public static void showNativeAd(){
        if(nativeAd!=null){
            return;
        }
        double ecpm = 0;
        NativeExpress nativeExpress = null;
        for (String name : nativeMap.keySet()){
            NativeExpress nativeExpress_ = nativeMap.get(name);
            if(nativeExpress_.checkIsReady()){
                if(ecpm < nativeExpress_.ecpm){
                    nativeExpress = nativeExpress_;
                    ecpm = nativeExpress_.ecpm ;
                }
            }
        }
        if(nativeExpress==null){
            return;
        }

        nativeAd = nativeExpress;

        nativeExpress.showAd();
    }

    /**
     * Clears the slot after hiding, so the next showNativeAd can pick again.
     */
    public static void hideNativeAd(){
        if(nativeAd == null){
            return;
        }
        nativeAd.hideAd();
        nativeAd = null;
    }
}
