/*
 * Singleton that connects game requests to backend calls in HttpData and to user state persisted
 * through SPUtils. Openid, unionid, user info, channel and accumulated AP are stored under fixed
 * keys using MainActivity.m_mainActivity, so that activity must be set before any accessor runs.
 * gameHttpData decodes a JSON request with a "type" field and sends it to a handler that usually
 * passes the server's raw reply back through CallBack. Ad exposures add AP locally, and onPause
 * and onDestroy flush that AP and the last recorded diamond counts to the server.
 */
package demo.game;

import android.util.Log;

import com.mdad.sdk.mduisdk.AdManager;
import com.mdad.sdk.mduisdk.CommonCallBack;

import demo.AppSySDK.AppsSySDK;
import demo.MainActivity;
import demo.Utils.CommonUtils;
import demo.Utils.SPUtils;
import demo.topon.SyAdManager;
import demo.wxapi.WxRegApi;

import java.util.HashMap;
import java.util.Map;

public class GameUpload {

    private String TAG = "GameUpload::";

    private static GameUpload instance;
    private Map<String,Object> BtcData;

    private GameUpload() {
    }

    /**
     * Created lazily on first call without any locking.
     */
    public static GameUpload getInstance() {
        if (instance == null) {
            instance = new GameUpload();
        }
        return instance;
    }

    public String game(){
        return SDKConfig.game;
    }

    public int os(){
        return SDKConfig.os;
    }

    public String channel(){
        return getUserChannel();
    }

    public String openid(){
        return getUserOpenID();
    }

    public String unionid(){ return getUserUnionID(); }

    /**
     * An empty stored openid means not logged in and yields ""; otherwise the cached user_info
     * JSON string is returned.
     */
    public void checkLogin(CallBack callBack){
        String openid = getUserOpenID();
        getUserUnionID();
        if(openid.equals("")){
            callBack.func("");
        }else{
            String user_info = getUserInfo();
            Log.d(TAG,"checkLogin user_info: " + user_info);
            callBack.func(user_info);
        }
    }

    public void gameLogin(CallBack callBack){
        WxRegApi.getInstance(MainActivity.m_mainActivity).wxLogin(new WxRegApi.CallBack() {
            @Override
            public void func(String data) {
                try {
                    // Expects a reply of the form {"data":{"user_info":{...}}} containing
                    // active_openid and unionid; a missing or empty "data" yields "", and any
                    // parse or cast error is caught and also yields "".
                    Map dataMap = CommonUtils.jsonStrToObject(data);
                    // 登录SDK 返回 user_info 数据
                    Map result_data = (Map)dataMap.get("data");
                    if(result_data != null && !result_data.isEmpty()){
                        Map user_info = (Map) result_data.get("user_info");
                        String openid = (String) user_info.get("active_openid");
                        String unionid = (String) user_info.get("unionid");

                        // The whole user_info object is stored as JSON so checkLogin can return it
                        // later without a network call.
                        String userinfo = CommonUtils.ObjectTojsonStr(user_info);

                        setUserOpenID(openid);
                        setUserUnionID(unionid);
                        setUserInfo(userinfo);
                        callBack.func(userinfo);
                        Log.d(TAG,"gameLogin success user_info: " + user_info);
                    }else{
                        callBack.func("");
                    }

                }catch (Exception e){
                    e.printStackTrace();
                    callBack.func("");
                }
            }
        });
    }

    public void gameHttpData(String data ,CallBack callBack){
        try {
            Map dataMap = CommonUtils.jsonStrToObject(data);
            // A request without "type" throws here; the exception is only printed and the callback
            // is never called.
            String type = dataMap.get("type").toString();

            switch (type){
                case "user_data":
                    checkUserChannel(callBack);
                    break;
                case "user_data_upload":
                    Map user_data_upload_map = (Map) dataMap.get("data");
                    uploadGameUserData(user_data_upload_map,callBack);
                    break;
                case "user_ecpm":
                    Map user_ecpm_map = (Map) dataMap.get("data");
                    gameUserEcpmData(user_ecpm_map,callBack);
                    break;
                case "user_cash_ecpm":
                    Map user_cash_ecpm_map = (Map) dataMap.get("data");
                    gameEcpmCashData(user_cash_ecpm_map,callBack);
                    break;
                case "user_cash_video":
                    Map user_cash_video_map = (Map) dataMap.get("data");
                    gameVideoCashData(user_cash_video_map,callBack);
                    break;
                case "upload_yidun":
                    Map upload_yidun_map = (Map) dataMap.get("data");
                    String activityid = (String) upload_yidun_map.get("activityid");
                    // This branch sends the activity id with the current unionid and never calls
                    // the callback.
                    YiDunManager.getInstance().uploadOther(activityid, unionid());
                    break;
                case "red_data":
                    gameRedData(callBack);
                    break;
                case "supply":
                    Map supply_map = (Map) dataMap.get("data");
                    uploadSupplyEcpm(supply_map,callBack);
                    break;
                // Unknown types are ignored and no callback is made.
                default:
                    break;
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 检查是否已上报渠道
     * @param callBack
     */
    private void checkUserChannel(CallBack callBack){

        // The channel is fetched only while the stored value is empty; after that, user data is
        // requested directly. The login event below is therefore sent only on the call that fills
        // the channel.
        String cache_channel = getUserChannel();
        if(cache_channel.equals("")){
            AppsSySDK.getInstance().getConversionChannel(new AppsSySDK.CallBack() {
                @Override
                public void func(String data) {
                    setUserChannel(data);

                    gameUserData(callBack);

                    // 上报登录事件
                    YiDunManager.getInstance().uploadWxLogin("login", unionid());
                }
            });
        }else{
            gameUserData(callBack);
        }
    }

    /**
     * 上报用户数据
     * @param callBack
     */
    private void gameUserData(CallBack callBack){
        HttpData.userData(new HttpData.CallBack() {
            @Override
            public void func(String data) {
                // The raw reply goes to the caller first; the unionid upload and ad setup below
                // run afterwards, so a failure there does not affect the caller.
                callBack.func(data);

                // 上报 unionid
                AppsSySDK.getInstance().uploadOpenId(unionid());
                try{
                    Map resultData = HttpData.parsingServerData(data);
                    if(!resultData.isEmpty()){
                        Map game_setting = (Map) resultData.get("game_setting");
                        // The reply must contain game_setting and a numeric "timestemp"; both are
                        // passed on to set up rewarded-video ad resources.
                        long timestemp = Long.parseLong(resultData.get("timestemp").toString());
                        SyAdManager.loadRewardVideoAdResoures(game_setting,timestemp);
                        Log.d(TAG,"gameUserData is success");
                    }else{
                        Log.d(TAG,"gameUserData resultData not data");
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 上报前端修正用户数据
     * @param param
     * @param callBack
     */
    private void uploadGameUserData(Map param,CallBack callBack){
        HttpData.uploadUserData(param, new HttpData.CallBack() {
            @Override
            public void func(String data) {
                callBack.func(data);
            }
        });
    }

    // 上报 supply ecpm 数据
    private void uploadSupplyEcpm(Map param,CallBack callBack){
        HttpData.uploadSupplyEcpm(param, new HttpData.CallBack() {
            @Override
            public void func(String data) {
                callBack.func(data);
            }
        });
    }

    // 上报 ecpm
    private void gameUserEcpmData(Map param,CallBack callBack){
        HttpData.userEcpmData(param, new HttpData.CallBack() {
            @Override
            public void func(String data) {
                // 返回 game_setting 视频最大播放次数
                callBack.func(data);
                try{
                    Map resultData = HttpData.parsingServerData(data);
                    // Nothing further happens when the reply has no parsed data; otherwise the
                    // maximum rewarded-video count is refreshed from game_setting.
                    if(resultData == null || resultData.isEmpty()){
                        return;
                    }
                    Map game_setting = (Map) resultData.get("game_setting");
                    SyAdManager.refreRewardVideoAdNumMax(game_setting);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    // 上传 ECPM 提现
    private void gameEcpmCashData(Map param, CallBack callBack){
        HttpData.userEcpmCash(param, new HttpData.CallBack() {
            @Override
            public void func(String data) {
                callBack.func(data);
            }
        });
    }

    // 上传 视频 提现
    private void gameVideoCashData(Map param, CallBack callBack){
        HttpData.userVideoCash(param, new HttpData.CallBack() {
            @Override
            public void func(String data) {
                callBack.func(data);
            }
        });
    }

    private void gameRedData(CallBack callBack){
        HttpData.redData(new HttpData.CallBack() {
            @Override
            public void func(String data) {
                callBack.func(data);
            }
        });
    }







    /**
     * 广告曝光事件
     * type = 1    视频广告
     * _ECPM  本次广告ECPM
     */
    public void uploadAdStartData(int type,double _ECPM){
        // ECPM 增加的AP 单位 元
        addUserAP(_ECPM);

        // Every exposure adds AP; only rewarded-video exposures are also reported as video plays.
        if(SyAdManager.REWARD_VIDEO == type){
            // 上报视频播放
            HttpData.uploadVideoPlay(_ECPM);
        }

    }

    /**
     * 增加APP AP值
     * @param _ECPM ECPM
     */
    private void addUserAP(double _ECPM){
        try{
            // ECPM is per thousand impressions, so one impression adds ECPM/1000; e.g. an ECPM of
            // 25.0 adds 0.025 to the stored total.
            double ap = _ECPM / 1000;
            double ap_now = ap + getUserAP();  // 元
            setUserAP(ap_now);
            Log.d(TAG,"addUserAP ap_now: " + ap_now);
        }catch(Exception e){
            e.printStackTrace();
            Log.d(TAG,"addUserAP Exception " + e);
        }
    }

    /**
     * 上报本地AP缓存数据
     */
    private void uploadUserAp(){
        String openid = openid();
        // AP is not uploaded before login; it stays stored until a later flush.
        if(openid.equals("")){
            Log.d(TAG,"uploadUserAp openid is null");
            return;
        }
        double ap = getUserAP();
        Log.d(TAG,"uploadUserAp ap: " + ap );
        HttpData.uploadAP(ap, new HttpData.CallBack() {
            @Override
            public void func(String data) {
                //判断是否上传成功
                if(data != null && !data.equals("null")){
                    // Subtracts only the uploaded snapshot; e.g. 0.5 uploaded while 0.1 was added
                    // meanwhile leaves 0.6 - 0.5 = 0.1. A null or "null" reply leaves the whole
                    // amount for the next flush.
                    setUserAP(getUserAP() - ap); // 保留上报期间新增的AP
                }
            }
        });
    }

    public void addBTC(String totalDiamond,String nowDiamond){
        Map data = new HashMap<String,Object>();
        data.put("totalDiamond",totalDiamond);
        data.put("nowDiamond",nowDiamond);
        // Only the latest pair is kept, in memory only, and each call replaces the previous one.
        BtcData = data;
        Log.d(TAG,"updateBtcNum_httpData_: "+ data);
    }

    private void uploadBTC(){
        if(BtcData == null){
            return;
        }
        // Both values must be integer strings, or parseInt throws. BtcData is not cleared
        // afterwards, so each flush resends the last pair.
        HttpData.uploadBTC(
                Integer.parseInt(BtcData.get("totalDiamond").toString()),
                Integer.parseInt(BtcData.get("nowDiamond").toString())
        );
    }

    /**
     * 初始化积分墙
     */
    public void initJifenqiang(String open_id){
        // The id joins os, game and openid with colons, e.g. os 1, game "g", openid "abc" gives
        // "1:g:abc".
        String yyz_appid = SDKConfig.os + ":" + SDKConfig.game + ":" + open_id;
        if(yyz_appid != null){
            AdManager.getInstance(MainActivity.m_mainActivity).init(MainActivity.m_mainActivity,SDKConfig.yyz_id,yyz_appid,SDKConfig.yyz_key,
                    AppsSySDK.getInstance().imei,new CommonCallBack() {
                        @Override
                        public void onSuccess(String msg) {
                            // 初始化成功
                            Log.e(TAG,"init onSuccess:" + msg + "appid===" +SDKConfig.yyz_id);
                        }
                        @Override
                        public void onFailure(String err) {
                            // 初始化失败
                            Log.e(TAG,"init onFailure:" +err);
                        }
                    });
        }
    }


    public void onResume(){}
    /**
     * Pause and destroy both flush the local AP and the last diamond counts.
     */
    public void onPause(){
        uploadUserAp();
        uploadBTC();
    }
    public void onDestroy(){
        uploadUserAp();
        uploadBTC();
    }


    private void setUserInfo(String info){
        try{
            SPUtils.put(MainActivity.m_mainActivity,"user_info",info);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns "" when the key is missing or the read fails. The stored value is cast to String,
     * and the same applies to the unionid, openid and channel getters below.
     */
    private String getUserInfo(){
        String info = "";
        try{
            Object obInfo = SPUtils.get(MainActivity.m_mainActivity,"user_info","");
            if(obInfo != null){
                info = (String)obInfo;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return info;
    }

    private void setUserUnionID(String unionid){
        try{
            SPUtils.put(MainActivity.m_mainActivity,"user_unionid",unionid);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    private String getUserUnionID(){
        String unionid = "";
        try{
            Object obUnionid = SPUtils.get(MainActivity.m_mainActivity,"user_unionid","");
            if(obUnionid != null){
                unionid = (String) obUnionid;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return unionid;
    }

    private void setUserOpenID(String openid){
        try{
            SPUtils.put(MainActivity.m_mainActivity,"user_openid",openid);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private String getUserOpenID(){
        String openid = "";
        try{
            Object obOpenid = SPUtils.get(MainActivity.m_mainActivity,"user_openid","");
            if(obOpenid != null){
                openid = (String) obOpenid;
            }
        }catch(Exception e){
            e.printStackTrace();
            Log.d(TAG,"getUseropenId Exception:" + e);
        }
        return openid;
    }

    private void setUserChannel(String channel){
        try{
            SPUtils.put(MainActivity.m_mainActivity,"user_channel",channel);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private String getUserChannel(){
        String channel = "";
        try{
            Object obChannel = SPUtils.get(MainActivity.m_mainActivity,"user_channel","");
            if(obChannel != null){
                channel = (String) obChannel;
            }
        }catch(Exception e){
            e.printStackTrace();
            Log.d(TAG,"getUserChannel Exception:" + e);
        }
        return channel;
    }

    private void setUserAP(double ap){
        try{
            // AP is stored as a decimal string and parsed back by getUserAP.
            SPUtils.put(MainActivity.m_mainActivity,"user_ap",""+ ap);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private double getUserAP(){
        String ap = "";
        try{
            Object obAp = SPUtils.get(MainActivity.m_mainActivity,"user_ap","");
            // A missing or empty value counts as 0, and a value that cannot be parsed also gives
            // 0, so additions start from zero.
            if(obAp != null && !obAp.equals("")){
                ap = obAp.toString();
            }else{
                ap = "0";
            }
            return Double.parseDouble(ap);
        }catch(Exception e){
            e.printStackTrace();
            Log.d(TAG,"getUserAP Exception:" + e);
            return 0;
        }
    }

    /**
     * Receives the server's raw reply or "" on failure; for login it receives the stored user_info
     * JSON.
     */
    public interface CallBack {
        void func(String data);
    }

}
