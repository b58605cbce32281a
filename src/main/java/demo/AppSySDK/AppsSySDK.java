/*
 * Keeps the device identifiers and the game's settings in one lazily created instance and passes
 * reports on to DataUpload. init must run first: it copies game, os and the sign key from
 * SDKConfig, reads ANDROID_ID and, with phone permission, the IMEI, and only then calls
 * DataUpload.initConfig. uploadOpenId sets openid on this instance before DataUpload.UserInfo is
 * called. An ad show records its ecpm with DataUpload and then sends the ad id; a finished video
 * sends only a play report.
 */
package demo.AppSySDK;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import demo.game.HttpData;
import demo.game.SDKConfig;

import java.util.Map;

/**
 * 数据 SDK: the device's identifiers and the entry points of DataUpload's reports.
 */
public class AppsSySDK {

    public static String TAG = "AppsSySDK";

    private static AppsSySDK instance;

    public String game = "";
    public int os = 0;
    public String oaid = "";
    public String androidId = "";
    public String imei = "";
    public String gaid = "";
    public String signKey = "";
    public String openid = "";
    public String ServerUrl = "http://sdk.example:81/api/sdk/"; // 正式环境
    public Activity mActivity;

    private AppsSySDK() {
    }

    /**
     * The instance is made on the first call and kept in the static field. The tests set that
     * field back to null, so the next call builds a fresh instance.
     */
    public static AppsSySDK getInstance() {
        if (instance == null) {
            instance = new AppsSySDK();
        }
        return instance;
    }

    public void init(Activity activity) {
        mActivity = activity;
        game = SDKConfig.game;
        os = SDKConfig.os;
        signKey = SDKConfig.sdk_sign_key;
        String id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A missing ANDROID_ID becomes "", so the field never holds null.
        androidId = id == null ? "" : id;
        // This is "" when the permission is denied, when the device returns no id, or when the
        // read throws.
        imei = readImei(activity);
        DataUpload.getInstance().initConfig();
    }

    // IMEI 只在有电话权限时读取 (Android 10 起系统不再给出)
    private String readImei(Context context) {
        try {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                String deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                return deviceId == null ? "" : deviceId;
            }
        } catch (SecurityException e) {
            // After the stack trace is printed, control falls through to the empty result.
            e.printStackTrace();
        }
        return "";
    }

    // 解析 {"code":0,"data":{..}} 的 data, 否则为空
    public Map<String, Object> getHttpData(String data) {
        return HttpData.parsingServerData(data);
    }

    public void getConversionChannel(CallBack callBack) {
        DataUpload.getInstance().getConversionChannel(callBack);
    }

    public void uploadOpenId(String openid) {
        this.openid = openid;
        DataUpload.getInstance().UserInfo();
    }

    // 广告展示
    public void uploadAdStartData(int adId, Double ecpm) {
        // The ecpm is stored before the show is reported, so the report sees it. The id is sent as
        // text, for example 3 becomes "3".
        DataUpload.getInstance().addEcpmData(adId, ecpm);
        DataUpload.getInstance().UserAdEcpm(adId + "");
    }

    // 激励视频播放完成
    public void uploadAdEndData(int adId, Double ecpm) {
        DataUpload.getInstance().UserPlayVideo();
    }

    /**
     * This receives the server's answer as a string.
     */
    public interface CallBack {
        void func(String data);
    }
}
