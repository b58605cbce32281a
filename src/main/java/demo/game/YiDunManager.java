package demo.game;

/**
 * 易盾事件上报: each event goes to the game API's yidun endpoint with the user's unionid.
 */
public class YiDunManager {

    private static YiDunManager instance;

    private YiDunManager() {
    }

    public static YiDunManager getInstance() {
        if (instance == null) {
            instance = new YiDunManager();
        }
        return instance;
    }

    // 微信登录事件
    public void uploadWxLogin(String type, String unionid) {
        HttpData.uploadYiDun("type", type, unionid);
    }

    // 游戏活动事件
    public void uploadOther(String activityid, String unionid) {
        HttpData.uploadYiDun("activityid", activityid, unionid);
    }
}
