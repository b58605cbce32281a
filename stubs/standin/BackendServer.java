// A stand-in for the game's and the data SDK's servers (see backend.md): loopback only, in memory.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves both APIs of backend.md: the encrypted game API under /api/game/ and the plain-JSON data
 * SDK API under /api/sdk/. All state (per user id / openid, per device, cash-outs) is in memory.
 */
public class BackendServer {

    /** The cash-out sign key, as HttpData appends it. */
    public static final String CASH_SIGN_KEY = "YOUR_SIGN_KEY";
    /** The data SDK's sign key (AppsSySDK.signKey in the app's config). */
    public static final String SDK_SIGN_KEY = "YOUR_SDK_SIGN_KEY";
    public static final String DEFAULT_CHANNEL = "default";

    /** The private half (PKCS#8, Base64) of the pair whose public half is RSAUtils.PUBLIC_KEY. */
    private static final String PRIVATE_KEY =
            "MIIErhVVWEWTNvnyysgZ8y7KYQUDUAOPUSlozwTnCiGGOoLCHRCaqQ6HVj4hWl1U" +
            "SVf9GEUqHnLA0OzuU4Mh5gSxhYOqihP5AKSQ1JoARC5AqaYD41ptphBQT0f/st6Z" +
            "g8yu9ZXOJDowI50f63ZNHT9nfzdqfxhbECJIQneBbZaHgvNHtUEgXeB0jlsp+/Am" +
            "4yv/B4AScqqGt1hekR1mkVATtL4tkF8TgPx4UVsns3iOGP9H8i1IYg0zuyqoD2Y0" +
            "F/mO0ZXpYu7Um0aFTAIfJcmDuKhNmYz0P95PVx9hUqX8OXPK6Y2i8RF6JIT+xy8A" +
            "SNfy/4ztrPM0nYHonheci9ox5OlD/5qKmCrcCiMCEYM6U7HMc9lHNf5aZoFfseMk" +
            "sYfLmz2GMqQKDNCXafDGSoGmqT0cW6fkv6pieFefGdpLHsWL9Db9HkPHheuaGwQN" +
            "/bzEP4QsgHyFbM0E/st/aanmY0hUAEgQ2mdSWNVXessUMOgssSEL/O9popJ9Xci3" +
            "/yML4KtEEub7CTy9cLRh4CxXpLzU3HvIp8XtEpxSQAtBszSZA/Crm8TRt4/db+OE" +
            "sf+eGL+XrG66iV14h+x3nW3dURszOh8mUYQOADpAMjOEToQQuOiXQnpxIObI1vV9" +
            "OoXTV0hgGZSrORVYfa9NJ0PFdcJpnckiu1Sy+CoJRaue5peboXREjrmtGEqT1iGg" +
            "EtPo4KLk8pSjwUmf2/ssvQI3BxOs0bmv2QP1t+7gVFZWlEZ6W/ifqUOTv4YdQKKI" +
            "ZkzBfBMqN/JRdShH7dEjTIcaBKbE9Lxo2SlmCcFdprKXAB+MDoNNx5GTOU/crDtT" +
            "f6GGPdJpB9y6QniqjR5p34J0tZChbE+IVmdzXoHJVUPJ8S2TBcDu0wKzuDsAeEkC" +
            "mQmqvAQh3tChXT6Mp2oTPL12+LNDdHDcJU21d4z0ucOBr/CVpWEZM3KwrnT7SErY" +
            "KkoUuyl6dGEsOORvd9/xpA1xdMWnRS3wVt3NMr4bmMsOJcBsR7/dkluu8rDjk5j5" +
            "0jaaRrvqn7uq9nuPFutSYai6JFC0Io5qaDlnbBWhNw98r9cXQ9EJrlimPKEPZSHM" +
            "6ON7/3KpuQCPfAYVBRVkj3fyNMokBDJAMypOLnCI4gNfPUgUi4KtvrZqN7ZVrrG5" +
            "lTwVO58w4RJNKgxWk+BMjbkhpFrnrPnpB6G4S4h7yqVHx64isZ8v0ReEAbC/Y4No" +
            "tANoEePOYqJb7Qg3DHMrJvVEdhIzbJTcYsVQoD3/diorfS1ZcAAvYXE27UDYxUXs" +
            "9zIOdonK4I/vaZupohd2/QdZogilPjvHB+Oy9V2rvDphZ5IHccXFMq42eNVW3o/M" +
            "3jf9fU7cGwVV9QpkydgOO2DTqZkk69srssTAAmOynOUkOVIO9cr95R5BJDicvBZE" +
            "17XByxfaclyP/fF9gBoWH/GnYuJvz1oeNnXdlZyW5QEHrLw3eQLu5yyrePRmPGow" +
            "ND+VVwkYB3yY/lGZe4Jolm0nUkpP0tv/L6R5oEQcu2fHY6l5evcfoqqqOnMCHgzV" +
            "89s84ZNJ+66XAn1VI114yWCpQ8jx645PXczQ0pEGkeDRxmdYNSnBh57YQ+HjIj10" +
            "RJuZIgmkSlCoMo1R4KsYFms3";

    private final int requestedPort;
    private final PrivateKey privateKey;
    private HttpServer server;
    private ExecutorService executor;

    // All of the below is guarded by this.
    private final Map<String, List<JSONObject>> received = new HashMap<>();
    private final Map<String, JSONObject> users = new HashMap<>();
    private final List<JSONObject> cashOuts = new ArrayList<>();
    private final Map<String, String> channels = new HashMap<>();
    private final Map<String, Object> videoLimits = new LinkedHashMap<>();

    /** A refused request: answered {"code":1,"msg":..}, not recorded. */
    private static class Refused extends Exception {
        Refused(String msg) {
            super(msg);
        }
    }

    public BackendServer(int port) {
        requestedPort = port;
        for (char c = 'a'; c <= 'f'; c++) {
            videoLimits.put(c + "_video_limit", 30);
        }
        try {
            privateKey = KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public void start() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String gameUrl() {
        return "http://127.0.0.1:" + port() + "/api/game/";
    }

    public String sdkUrl() {
        return "http://127.0.0.1:" + port() + "/api/sdk/";
    }

    /** Every request body accepted at an endpoint such as "game/userData" or "sdk/deviceDataV2". */
    public synchronized List<JSONObject> received(String endpoint) {
        List<JSONObject> copy = new ArrayList<>();
        for (JSONObject o : received.getOrDefault(endpoint, new ArrayList<>())) {
            try {
                copy.add(new JSONObject(o.toString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return copy;
    }

    /** The channel deviceInfo answers for this androidid. */
    public synchronized void setChannel(String androidid, String channel) {
        channels.put(androidid, channel);
    }

    /** type "a".."f" (or "a_video_limit".."f_video_limit"); the game_setting userData answers. */
    public synchronized void setVideoLimit(String type, int limit) {
        videoLimits.put(type.endsWith("_video_limit") ? type : type + "_video_limit", limit);
    }

    public static void main(String[] args) {
        BackendServer s = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        s.start();
        System.out.println("game API:     " + s.gameUrl());
        System.out.println("data SDK API: " + s.sdkUrl());
    }

    // ------------------------------------------------------------------ dispatch

    private void handle(HttpExchange ex) throws IOException {
        String endpoint = ex.getRequestURI().getPath().substring("/api/".length());
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer;
        int status = 200;
        try {
            synchronized (this) {
                answer = endpoint.startsWith("game/") ? game(endpoint.substring(5), body)
                        : endpoint.startsWith("sdk/") ? sdk(endpoint.substring(4), body) : null;
            }
            if (answer == null) {
                status = 404;
                answer = error("unknown endpoint " + endpoint);
            }
        } catch (Refused e) {
            answer = error(e.getMessage());
        } catch (Exception e) {
            answer = error(e.toString());
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** The game API: decrypts the request, answers encrypted (redData: plain both ways). */
    private String game(String name, String body) throws Exception {
        if (name.equals("redData")) {
            JSONObject req = parse(body);
            JSONObject data = redData(req.optString("game", ""));
            record("game/" + name, req);
            return obj("code", 0, "data", data).toString();
        }
        JSONObject req;
        try {
            JSONObject env = new JSONObject(body);
            String k = new String(rsa(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(env.getString("traceid"))),
                    StandardCharsets.UTF_8);
            req = new JSONObject(new String(aes(Cipher.DECRYPT_MODE, k, Base64.getDecoder().decode(env.getString("data"))),
                    StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new Refused("decrypt error");
        }
        JSONObject data = gameData(name, req);
        if (data == null) {
            return null;
        }
        record("game/" + name, req);
        String k2 = UUID.randomUUID().toString();
        String inner = obj("code", 0, "data", data).toString();
        return obj("code", 0,
                "traceid", Base64.getEncoder().encodeToString(rsa(Cipher.ENCRYPT_MODE, k2.getBytes(StandardCharsets.UTF_8))),
                "data", Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, k2, inner.getBytes(StandardCharsets.UTF_8))))
                .toString();
    }

    /** The answer's data for a decrypted game request; null for an unknown endpoint. */
    private JSONObject gameData(String name, JSONObject req) throws Exception {
        // userData, cacheData, the cash-outs and yidun name the user by user_id; the rest by openid.
        JSONObject u = user(req.has("user_id") ? req.optString("user_id") : req.optString("openid"));
        switch (name) {
            case "userData":
                return obj("game_setting", new JSONObject(videoLimits), "timestemp", System.currentTimeMillis(),
                        "cache_data", u.optString("cache_data", ""));
            case "cacheData":
                u.put("cache_data", req.isNull("cache_data") ? "" : req.getString("cache_data"));
                return obj("cache_data", u.getString("cache_data"));
            case "userInfoV2":
                u.put("total_ecpm", u.optDouble("total_ecpm", 0) + req.optDouble("ecpm", 0));
                return obj("game_setting", new JSONObject(videoLimits), "total_ecpm", u.getDouble("total_ecpm"));
            case "v2/ecpmCash":
            case "v3/userCash": {
                String sign = "amount=" + req.opt("amount") + "&gameid=" + req.opt("data_game")
                        + "&goods_id=" + req.opt("goods_id") + "&user_id=" + req.opt("user_id") + "&key=" + CASH_SIGN_KEY;
                if (!md5(sign).equals(req.optString("sign"))) {
                    throw new Refused("sign error");
                }
                u.put("cash_total", u.optInt("cash_total", 0) + req.optInt("amount"));
                JSONObject cash = obj("endpoint", name, "game", req.optString("game"), "data_game", req.optString("data_game"),
                        "user_id", req.optString("user_id"), "amount", req.optInt("amount"), "goods_id", req.optString("goods_id"),
                        "types", req.optString("types", ""), "time", System.currentTimeMillis(),
                        "cash_total", u.getInt("cash_total"));
                cashOuts.add(cash);
                return new JSONObject(cash.toString());
            }
            case "supplyEcpm": {
                JSONObject supply = u.has("supply") ? u.getJSONObject("supply") : new JSONObject();
                String types = req.optString("types", "");
                supply.put(types, supply.optInt(types, 0) + 1);
                u.put("supply", supply);
                return obj("types", types, "count", supply.getInt(types));
            }
            case "videoEcpm":
                u.put("video_count", u.optInt("video_count", 0) + 1);
                u.put("video_ecpm", u.optDouble("video_ecpm", 0) + req.optDouble("ecpm", 0));
                return obj("video_count", u.getInt("video_count"), "video_ecpm", u.getDouble("video_ecpm"));
            case "userProfit":
                u.put("profit_count", u.optInt("profit_count", 0) + 1);
                u.put("total_profit", u.optDouble("total_profit", 0) + req.optDouble("profit", 0));
                return obj("profit_count", u.getInt("profit_count"), "total_profit", u.getDouble("total_profit"));
            case "updateDiamond":
                u.put("total_diamond", req.optInt("total_diamond"));
                u.put("now_diamond", req.optInt("now_diamond"));
                u.put("diamond_updates", u.optInt("diamond_updates", 0) + 1);
                return obj("total_diamond", u.getInt("total_diamond"), "now_diamond", u.getInt("now_diamond"),
                        "diamond_updates", u.getInt("diamond_updates"));
            case "wxLogin": {
                // It can't ask WeChat: the ids are derived from the code, the same code giving the same ids.
                String code = req.optString("code", "");
                if (code.isEmpty()) {
                    throw new Refused("code missing");
                }
                // WeChat exchanges a login code only once, but here the same code may be sent any
                // number of times.
                return obj("user_info", obj("active_openid", "o_" + md5(code), "unionid", "u_" + md5("unionid:" + code)));
            }
            case "yidun":
                u.put("yidun_count", u.optInt("yidun_count", 0) + 1);
                return obj("user_id", req.optString("user_id"), "yidun_count", u.getInt("yidun_count"));
            default:
                return null;
        }
    }

    /** redData's data: the cash-outs recorded for that game (as game or data_game). */
    private JSONObject redData(String game) throws JSONException {
        JSONArray list = new JSONArray();
        int total = 0;
        for (JSONObject c : cashOuts) {
            if (game.equals(c.optString("game")) || game.equals(c.optString("data_game"))) {
                list.put(obj("user_id", c.optString("user_id"), "amount", c.optInt("amount"),
                        "goods_id", c.optString("goods_id"), "time", c.optLong("time")));
                total += c.optInt("amount");
            }
        }
        return obj("game", game, "count", list.length(), "total_amount", total, "list", list);
    }

    /** The data SDK API: plain JSON; the signed calls answer {"code":0} only when the sign holds. */
    private String sdk(String name, String body) throws Exception {
        JSONObject req = parse(body);
        if (name.equals("deviceInfo")) {
            String channel = channels.getOrDefault(req.optString("androidid", ""), DEFAULT_CHANNEL);
            record("sdk/" + name, req);
            return obj("code", 0, "data", obj("channel", channel)).toString();
        }
        // As DataUpload builds it; a field it left out because it was "" counts as "".
        int os = req.optInt("os");
        String game = s(req, "game"), openid = s(req, "openid"), imei = s(req, "imei"), oaid = s(req, "oaid"),
                androidid = s(req, "androidid"), traceid = s(req, "traceid");
        String sign;
        switch (name) {
            case "deviceDataV2":
                sign = String.format("os=%d&game=%s&imei=%s&oaid=%s&androidid=%s&traceid=%s&key=%s",
                        os, game, imei, oaid, androidid, traceid, SDK_SIGN_KEY);
                break;
            case "userInfoV2":
            case "userPlay":
            case "advertData":
                sign = String.format("os=%d&game=%s&openid=%s&imei=%s&oaid=%s&androidid=%s&traceid=%s&key=%s",
                        os, game, openid, imei, oaid, androidid, traceid, SDK_SIGN_KEY);
                break;
            case "userDuration":
                sign = String.format("os=%d&game=%s&openid=%s&duration=%d&imei=%s&oaid=%s&androidid=%s&traceid=%s&key=%s",
                        os, game, openid, req.optInt("duration"), imei, oaid, androidid, traceid, SDK_SIGN_KEY);
                break;
            default:
                return null;
        }
        if (!md5(sign).equals(req.optString("sign"))) {
            throw new Refused("sign error");
        }
        record("sdk/" + name, req);
        return obj("code", 0).toString();
    }

    // ------------------------------------------------------------------ helpers

    private void record(String endpoint, JSONObject req) {
        received.computeIfAbsent(endpoint, k -> new ArrayList<>()).add(req);
    }

    private JSONObject user(String id) {
        return users.computeIfAbsent(id, k -> new JSONObject());
    }

    private static JSONObject parse(String body) throws Refused {
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            throw new Refused("bad json");
        }
    }

    private static String s(JSONObject o, String key) {
        return o.optString(key, "");
    }

    private static JSONObject obj(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.put((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    private static String error(String msg) {
        try {
            return obj("code", 1, "msg", msg).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** md5 hex of the text's bytes in the default charset, as the app's DigestUtils call hashes it. */
    private static String md5(String text) throws GeneralSecurityException {
        byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes());
        return String.format("%032x", new BigInteger(1, d));
    }

    /** AES/ECB/PKCS5Padding, the key the first 16 bytes of the key string's UTF-8. */
    private static byte[] aes(int mode, String key, byte[] in) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), 0, 16, "AES"));
        return c.doFinal(in);
    }

    /** RSA/ECB/PKCS1Padding with the private key: opens the app's traceid, seals the answer's. */
    private byte[] rsa(int mode, byte[] in) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(mode, privateKey);
        return c.doFinal(in);
    }
}
