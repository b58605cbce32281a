/*
 * Tests GameUpload.gameHttpData, the JSON entry point the game uses to reach the game server,
 * together with HttpData's reply and encryption helpers. startLoggedIn stores the openid and
 * unionid that login would leave. call sends one typed request and waits for its callback, and the
 * reflection helpers read RewardVideoAd's static placement map and each placement's playNumMax.
 * Each test checks both the parsed answer and the JSON the test server received: user data and
 * channel, saved data, eCPM-driven caps, signed cash-outs, ad revenue sent on pause, error answers
 * and a UTF-8 encrypted round trip.
 */
package demo.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import demo.AppTestCase;
import demo.Utils.SPUtils;
import demo.topon.RewardVideoAd;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;
import org.junit.Test;
import org.springframework.util.DigestUtils;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Map;

public class GameHttpDataTest extends AppTestCase {

    /** Starts the app with a logged-in user, as gameLogin leaves it. */
    private void startLoggedIn() {
        start();
        SPUtils.put(activity, "user_openid", "o1");
        SPUtils.put(activity, "user_unionid", "u1");
    }

    /** Sends one gameHttpData call as the game does and waits for its answer. */
    private String call(String json) throws Exception {
        // A one-slot array, since the lambda cannot assign a local; null means no answer yet.
        String[] answer = new String[1];
        GameUpload.getInstance().gameHttpData(json, data -> answer[0] = data);
        waitFor(json, () -> answer[0] != null);
        return answer[0];
    }

    private static Map<String, RewardVideoAd> rewardVideos() {
        // videoMap is static, hence the null target, and the cast is unchecked because reflection
        // loses the generic type.
        return (Map<String, RewardVideoAd>) read(RewardVideoAd.class, null, "videoMap");
    }

    private static int cap(String type) {
        // Looked up by the upper-case placement letter, while the server setting uses lower-case
        // names such as b_video_limit.
        return (int) read(RewardVideoAd.class, rewardVideos().get(type), "playNumMax");
    }

    private static Object read(Class<?> c, Object target, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            // Wrapped unchecked so the helpers can be used inside waitFor lambdas.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void userDataTakesTheChannelLoadsTheRewardVideosAndReportsTheLogin() throws Exception {
        // The test server is told which channel and which video limit to hand back for this
        // device.
        server.setChannel(ANDROID_ID, "ch-7");
        server.setVideoLimit("b", 4);
        startLoggedIn();

        Map data = HttpData.parsingServerData(call("{\"type\":\"user_data\"}"));
        // The answer carries b_video_limit 4, which reappears below as placement B's cap, while A
        // keeps 30.
        assertEquals(4, ((Map) data.get("game_setting")).get("b_video_limit"));
        assertEquals("ch-7", SPUtils.get(activity, "user_channel", ""));
        JSONObject sent = received("game/userData", 1).get(0);
        assertEquals("ch-7", sent.getString("channel"));
        assertEquals("u1", sent.getString("user_id"));
        // Placements load asynchronously after user_data, so their count of six is polled.
        waitFor("six placements", () -> rewardVideos().size() == 6);
        assertEquals(4, cap("B"));
        assertEquals(30, cap("A"));
        assertEquals("u1", received("sdk/userInfoV2", 1).get(0).getString("openid"));
        // A login report with the user id also goes to game/yidun.
        JSONObject login = received("game/yidun", 1).get(0);
        assertEquals("login", login.getString("type"));
        assertEquals("u1", login.getString("user_id"));
    }

    @Test
    public void savedDataComesBackAndEcpmRefreshesTheCaps() throws Exception {
        startLoggedIn();
        // Stores the text on the server, and the next user_data returns it as cache_data.
        call("{\"type\":\"user_data_upload\",\"data\":{\"text\":\"level-9\"}}");
        Map data = HttpData.parsingServerData(call("{\"type\":\"user_data\"}"));
        assertEquals("level-9", data.get("cache_data"));
        waitFor("six placements", () -> rewardVideos().size() == 6);

        // Lowering a's limit on the server and then reporting an eCPM must refresh the caps,
        // dropping A's playNumMax from 30 to 2.
        server.setVideoLimit("a", 2);
        call("{\"type\":\"user_ecpm\",\"data\":{\"ecpm\":12.5}}");
        assertEquals(12.5, received("game/userInfoV2", 1).get(0).getDouble("ecpm"), 0);
        waitFor("the new cap", () -> cap("A") == 2);
    }

    @Test
    public void cashOutsAreSignedAndRedDataSupplyAndYidunReachTheServer() throws Exception {
        startLoggedIn();
        // amount is a number here but a string in the video cash-out below, and both forms are
        // accepted.
        String cash = call("{\"type\":\"user_cash_ecpm\",\"data\":{\"amount\":30,\"goods_id\":\"g1\",\"types\":\"t1\"}}");
        assertEquals(30, ((Map) HttpData.parsingServerData(cash)).get("amount"));
        call("{\"type\":\"user_cash_video\",\"data\":{\"amount\":\"5\",\"goods_id\":\"g2\"}}");
        JSONObject sent = received("game/v3/userCash", 1).get(0);
        // The sign is MD5 hex over the fields sorted by name as name=value pairs joined with &,
        // with key= appended last; amount 5 and goods g2 give exactly the string shown.
        assertEquals(DigestUtils.md5DigestAsHex(("amount=5&gameid=YOUR_GAME_ID&goods_id=g2&user_id=u1&key=YOUR_SIGN_KEY").getBytes()),
                sent.getString("sign"));
        // The game field carries a different id from the gameid inside the signature.
        assertEquals("YOUR_WX_GAME_ID", sent.getString("game"));

        Map red = HttpData.parsingServerData(call("{\"type\":\"red_data\"}"));
        // 35 is the 30 and the 5 cashed out above, added together.
        assertEquals(35, red.get("total_amount"));
        Map supply = HttpData.parsingServerData(call("{\"type\":\"supply\",\"data\":{\"type\":\"s1\"}}"));
        assertEquals("s1", supply.get("types"));

        // upload_yidun needs no answer, so a null callback is passed.
        GameUpload.getInstance().gameHttpData("{\"type\":\"upload_yidun\",\"data\":{\"activityid\":\"act-9\"}}", null);
        JSONObject yidun = received("game/yidun", 1).get(0);
        assertEquals("act-9", yidun.getString("activityid"));
        assertEquals("u1", yidun.getString("user_id"));
    }

    @Test
    public void adRevenueAddsUpAndIsSentOnPause() throws Exception {
        startLoggedIn();
        // Here each 1000 of eCPM earns 1 AP, so one view at 2500 stores 2.5.
        GameUpload.getInstance().uploadAdStartData(1, 2500);
        assertEquals("2.5", SPUtils.get(activity, "user_ap", ""));
        assertEquals(2500, received("game/videoEcpm", 1).get(0).getDouble("ecpm"), 0);
        // The second value, 40, is what updateDiamond reports as now_diamond on pause.
        GameUpload.getInstance().addBTC("100", "40");

        // Pausing sends the saved AP to userProfit and the diamonds to updateDiamond, and AP is
        // reset once the answer comes back.
        controller.pause();
        assertEquals(2.5, received("game/userProfit", 1).get(0).getDouble("profit"), 0);
        JSONObject diamonds = received("game/updateDiamond", 1).get(0);
        assertEquals(40, diamonds.getInt("now_diamond"));
        waitFor("AP back to 0", () -> "0.0".equals(SPUtils.get(activity, "user_ap", "")));

        controller.resume();
        GameUpload.getInstance().uploadAdStartData(1, 3000);
        synchronized (server) { // the server answers only after another ad has earned AP
            controller.pause();
            // This 1.0 AP is earned while the profit upload is held, so the reset after the answer
            // must subtract only the 3.0 that was sent.
            GameUpload.getInstance().uploadAdStartData(1, 1000);
        }
        // The second upload carries 3, from the 3000 view alone and not the later 1000.
        assertEquals(3, received("game/userProfit", 2).get(1).getDouble("profit"), 0);
        waitFor("the AP earned in flight kept", () -> "1.0".equals(SPUtils.get(activity, "user_ap", "")));
    }

    @Test
    public void anErrorOrAMalformedAnswerReachesTheCallbackAsNull() throws Exception {
        startLoggedIn();
        // With the base URL aimed at the wrong paths, the replies are errors or unparsable, and
        // the callback receives the string "null" rather than a Java null.
        HttpData.httpUrl = server.sdkUrl();
        assertEquals("null", call("{\"type\":\"user_data_upload\",\"data\":{\"text\":\"x\"}}"));
        HttpData.httpUrl = "http://127.0.0.1:" + server.port() + "/none/";
        assertEquals("null", call("{\"type\":\"user_data\"}"));
        Thread.sleep(200);
        // A failed user_data loads no reward placements.
        assertTrue(rewardVideos().isEmpty());

        int closed;
        // Binding port 0 and closing the socket gives a port nothing listens on, so uploadAP meets
        // a refused connection.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        HttpData.httpUrl = "http://127.0.0.1:" + closed + "/";
        String[] ap = new String[1];
        HttpData.uploadAP(1, data -> ap[0] = data);
        waitFor("uploadAP's answer", () -> ap[0] != null);
        assertEquals("null", ap[0]);
    }

    @Test
    public void encryptedBodiesRoundTripThroughTheServerInUtf8() throws Exception {
        start();
        // The body is encrypted the way the app sends it and posted with OkHttp directly. This
        // checks that the server can decrypt it, and the Chinese text checks that UTF-8 survives
        // both directions.
        String body = HttpData.postNetEncryptData("{\"user_id\":\"u9\",\"cache_data\":\"关卡 9\"}");
        String answer = new OkHttpClient().newCall(new Request.Builder().url(server.gameUrl() + "cacheData")
                .post(RequestBody.create(MediaType.parse("application/json"), body)).build()).execute().body().string();
        assertEquals("关卡 9", HttpData.parsingServerData(HttpData.getNetDecryptData(answer)).get("cache_data"));
        assertEquals("关卡 9", received("game/cacheData", 1).get(0).getString("cache_data"));
    }
}
