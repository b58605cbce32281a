/*
 * Static settings for the game and its SDKs: the game id, os and data-SDK sign key, the WeChat
 * ids, the offer-wall ids, the splash fallback ids and the TopOn app and placement ids.
 * AppsSySDK.init copies game, os and sdk_sign_key once, so a change made after init does not reach
 * that instance. WXEntryActivity reads WX_APP_ID each time it is created.
 */
package demo.game;

/**
 * 游戏与各 SDK 的配置. The values are placeholders: put the game's own ids and keys here.
 */
public class SDKConfig {

    // 游戏
    public static String game = "YOUR_GAME_ID";
    /**
     * AppsSySDK.init copies this into its own os field.
     */
    public static int os = 1;
    // 数据 SDK 签名 key
    public static String sdk_sign_key = "YOUR_SDK_SIGN_KEY";

    // 微信
    public static String WX_GAME = "YOUR_WX_GAME_ID";
    public static String WX_APP_ID = "YOUR_WX_APP_ID";

    // 积分墙
    public static String yyz_id = "YOUR_YYZ_ID";
    public static String yyz_key = "YOUR_YYZ_KEY";

    // 穿山甲 开屏兜底
    public static String tt_id = "YOUR_TT_APP_ID";
    public static String tt_splashId = "YOUR_TT_SPLASH_ID";

    // TopOn
    public static String topon_id = "YOUR_TOPON_APP_ID";
    public static String topon_key = "YOUR_TOPON_APP_KEY";
    public static String topon_splashId = "YOUR_TOPON_SPLASH_ID";
    public static String topon_rewardVideoId_A = "YOUR_TOPON_REWARD_VIDEO_ID_A";
    public static String topon_rewardVideoId_B = "YOUR_TOPON_REWARD_VIDEO_ID_B";
    public static String topon_rewardVideoId_C = "YOUR_TOPON_REWARD_VIDEO_ID_C";
    public static String topon_rewardVideoId_D = "YOUR_TOPON_REWARD_VIDEO_ID_D";
    public static String topon_rewardVideoId_E = "YOUR_TOPON_REWARD_VIDEO_ID_E";
    public static String topon_rewardVideoId_F = "YOUR_TOPON_REWARD_VIDEO_ID_F";
    public static String topon_fullVideoId_A = "YOUR_TOPON_FULL_VIDEO_ID_A";
    public static String topon_fullVideoId_B = "YOUR_TOPON_FULL_VIDEO_ID_B";
    public static String topon_fullVideoId_C = "YOUR_TOPON_FULL_VIDEO_ID_C";
    public static String topon_InterstitialId_A = "YOUR_TOPON_INTERSTITIAL_ID_A";
    public static String topon_InterstitialId_B = "YOUR_TOPON_INTERSTITIAL_ID_B";
    public static String topon_InterstitialId_C = "YOUR_TOPON_INTERSTITIAL_ID_C";
    public static String topon_NativeId_A = "YOUR_TOPON_NATIVE_ID_A";
    public static String topon_NativeId_B = "YOUR_TOPON_NATIVE_ID_B";
    public static String topon_NativeId_C = "YOUR_TOPON_NATIVE_ID_C";

    // 用户渠道
    public static String channel() {
        // The channel is not cached here; GameUpload is asked on every call.
        return GameUpload.getInstance().channel();
    }
}
