/*
 * Client for a game backend in which each public method builds a request map from GameUpload,
 * AppsSySDK or SDKConfig values plus its arguments and then POSTs it on a new background thread.
 * Every request except redData goes through postNetEncryptData, which wraps the JSON in a hybrid
 * envelope: a fresh random AES key encrypts the payload and RSA encrypts that key. Replies pass
 * through getNetDecryptData, which checks the server's code field before reversing the envelope.
 * Results reach callers as a String through CallBack.func, and failures are reported as the
 * literal text "null" rather than a Java null. The only shared state is the static base URL.
 */
package demo.game;

import android.util.Log;

import demo.AppSySDK.AppsSySDK;
import demo.Utils.AESUtils;
import demo.Utils.CommonUtils;
import demo.Utils.RSAUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.springframework.util.DigestUtils;

public class HttpData {

    private static String TAG = "HttpData::";

    /**
     * Base address that every method extends by appending a path such as "userData" or
     * "v2/ecpmCash" with plain string concatenation, so it must end with a slash; being public and
     * non-final, any change is seen by all later requests.
     */
    public static String httpUrl = "http://backend.example:81/api/game/"; // 正式环境

    /**
     * Posts the game, channel, os, openid, user_id (from unionid) and androidid fields to userData
     * and hands the decrypted reply to callback. The callback runs on the worker thread, not the
     * caller's, so UI work inside it needs its own hand-off.
     */
    public static void userData(final CallBack callback) {
        try {
            // Only exceptions raised while creating or starting this thread reach the outer catch
            // below; anything thrown inside run() stays on the worker thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // A new client is built for every request, so no connection pool or settings
                    // are shared between calls.
                    OkHttpClient client = new OkHttpClient();
                    MediaType JSON = MediaType.parse("application/json; charset=utf-8");

                    Map map = new HashMap();
                    map.put("game", GameUpload.getInstance().game());
                    map.put("channel", GameUpload.getInstance().channel());
                    map.put("os", GameUpload.getInstance().os());
                    map.put("openid", GameUpload.getInstance().openid());
                    map.put("user_id", GameUpload.getInstance().unionid()); // 登陆用户id
                    map.put("androidid", AppsSySDK.getInstance().androidId);

                    try {
                        // The body is the encrypted envelope rather than the readable map, and the
                        // JSON media type matches because the envelope is itself serialized to
                        // JSON.
                        RequestBody RequestBODY = RequestBody.create(JSON, postNetEncryptData(new JSONObject(map).toString()));
                        String url = httpUrl + "userData";
                        Request request = new Request.Builder().url(url).post(RequestBODY).build();
                        // execute() blocks this worker thread until the server answers or the call
                        // fails with an IOException.
                        Response response = client.newCall(request).execute();
                        if(response.body() != null) {
                            // getNetDecryptData returns the literal "null" when the reply's code
                            // is not 0, so callers must treat "null" as failure whether it came
                            // from a non-zero code or from an exception.
                            String getJsonStr = getNetDecryptData(response.body().string());
                            callback.func(getJsonStr);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The failure signal is the four-letter string "null", matching what the
                        // decrypt helpers return.
                        callback.func("null");
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.func("null");
                    }
                }
            }).start();
        } catch (NullPointerException e) {
            e.printStackTrace();
            callback.func("null");
        }
    }

    /**
     * Uploads a cache blob taken from mapData's "text" entry to cacheData along with the usual
     * identity fields, and passes the decrypted reply to callback.
     */
    public static void uploadUserData(final Map mapData, final CallBack callback) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    OkHttpClient client = new OkHttpClient();
                    MediaType JSON = MediaType.parse("application/json; charset=utf-8");

                    // The cast requires "text" to be a String or absent; an absent entry puts a
                    // null cache_data into the map.
                    String cache_data = (String) mapData.get("text");
                    Map map = new HashMap();
                    map.put("game", GameUpload.getInstance().game());
                    map.put("channel", GameUpload.getInstance().channel());
                    map.put("os", GameUpload.getInstance().os());
                    map.put("openid", GameUpload.getInstance().openid());
                    map.put("user_id", GameUpload.getInstance().unionid()); // 登陆用户id
                    map.put("cache_data", cache_data);
                    map.put("androidid", AppsSySDK.getInstance().androidId);

                    try {
                        RequestBody RequestBODY = RequestBody.create(JSON, postNetEncryptData(new JSONObject(map).toString()));
                        String url = httpUrl + "cacheData";
                        Request request = new Request.Builder().url(url).post(RequestBODY).build();
                        Response response = client.newCall(request).execute();
                        if(response.body() != null) {
                            String getJsonStr = getNetDecryptData(response.body().string());
                            callback.func(getJsonStr);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        callback.func("null");
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.func("null");
                    }
                }
            }).start();
        } catch (NullPointerException e) {
            e.printStackTrace();
            callback.func("null");
        }
    }

    /**
     * Reports an eCPM figure to userInfoV2; unlike userData, the openid field here is filled from
     * unionid() and no channel-independent user_id is sent.
     */
    public static void userEcpmData(final Map mapData, final CallBack callback) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    OkHttpClient client = new OkHttpClient();
                    MediaType JSON = MediaType.parse("application/json; charset=utf-8");

                    // mapData must contain "ecpm" whose string form parses as a double, for
                    // example "12.5" gives 12.5; this read happens before the try below, so its
                    // failure is not delivered through callback.
                    double ecpm = Double.parseDouble(mapData.get("ecpm").toString());
                    Map map = new HashMap();
                    map.put("game", GameUpload.getInstance().game());
                    map.put("channel", GameUpload.getInstance().channel());
                    map.put("os", GameUpload.getInstance().os());
                    map.put("openid", GameUpload.getInstance().unionid());
                    map.put("ecpm", ecpm);

                    try {
                        RequestBody RequestBODY = RequestBody.create(JSON, postNetEncryptData(new JSONObject(map).toString()));
                        String url = httpUrl + "userInfoV2";
                        Request request = new Request.Builder().url(url).post(RequestBODY).build();
                        Response response = client.newCall(request).execute();
                        if(response.body() != null) {
                            String getJsonStr = getNetDecryptData(response.body().string());
                            Log.d(TAG, "userEcpmData success " + getJsonStr);
                            callback.func(getJsonStr);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        callback.func("null");
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.func("null");
                    }
                }
            }).start();
        } catch (NullPointerException e) {
            e.printStackTrace();
            callback.func("null");
        }
    }

    /**
     * Requests a cash-out to v2/ecpmCash for an amount and goods id from mapData, signing the
     * request with an MD5 digest that the server can recompute.
     */
    public static void userEcpmCash(final Map mapData, final CallBack callback) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    OkHttpClient client = new OkHttpClient();
                    MediaType JSON = MediaType.parse("application/json; charset=utf-8");

                    Map map = new HashMap();
                    // "amount" must have an integer string form (for example "30" gives 30) and
                    // "goods_id" must be non-null; both reads come before the try below.
                    int amount = Integer.parseInt(mapData.get("amount").toString()); // 需要提现的金额
                    String goods_id = mapData.get("goods_id").toString(); // 商品ID
                    String types = "";
                    // "types" is optional and defaults to an empty string; when present it must be
                    // a String for the cast to succeed.
                    if (mapData.get("types") != null) {
                        types = (String) mapData.get("types"); // 提现类型
                    }
                    // Two game fields are sent: game carries the SDKConfig.WX_GAME constant while
                    // data_game carries GameUpload's game, and only data_game enters the
                    // signature.
                    map.put("game", SDKConfig.WX_GAME);
                    map.put("data_game", GameUpload.getInstance().game());
                    map.put("channel", GameUpload.getInstance().channel());
                    map.put("os", GameUpload.getInstance().os());
                    map.put("user_id", GameUpload.getInstance().unionid());
                    map.put("amount", amount);// 需要提现的金额
                    map.put("level", 0);
                    map.put("goods_id", goods_id); // 商品id
                    map.put("types", types);
                    // The sign string concatenates amount, gameid (from data_game), goods_id and
                    // user_id in that fixed order followed by the key suffix, then hashes it to
                    // lowercase hex; with amount 30, data_game g1, goods_id 7 and user_id u it
                    // hashes "amount=30&gameid=g1&goods_id=7&user_id=u&key=" plus the key.
                    // Changing the order, the field values or the suffix changes the digest the
                    // server must match, and types and level are not covered by it.
                    map.put("sign", DigestUtils.md5DigestAsHex((
                            "amount=" + map.get("amount") +
                                    "&gameid=" + map.get("data_game") +
                                    "&goods_id=" + map.get("goods_id") +
                                    "&user_id=" + map.get("user_id") +
                                    "&key=YOUR_SIGN_KEY"
                    ).getBytes()));

                    try {
                        JSONObject postJson = new JSONObject(map);
                        // Logs the readable request, including the sign, before it is encrypted.
                        Log.d(TAG, "userEcpmCash postJson " + postJson);
                        RequestBody RequestBODY = RequestBody.create(JSON, postNetEncryptData(postJson.toString()));
                        String url = httpUrl + "v2/ecpmCash";
                        Request request = new Request.Builder().url(url).post(RequestBODY).build();
                        Response response = client.newCall(request).execute();
                        if(response.body() != null) {
                            String getJsonStr = getNetDecryptData(response.body().string());
                            Log.d(TAG, "userEcpmCash success => " + getJsonStr);
                            callback.func(getJsonStr);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        callback.func("null");
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.func("null");
                    }
                }
            }).start();
        } catch (NullPointerException e) {
            e.printStackTrace();
            callback.func("null");
        }
    }

    /**
     * Same cash-out flow as userEcpmCash but posted to v3/userCash and without the types field;
     * the signature is built from the same four fields and key suffix.
     */
    public static void userVideoCash(final Map mapData, final CallBack callback) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    OkHttpClient client = new OkHttpClient();

                    MediaType JSON = MediaType.parse("application/json; charset=utf-8");

                    Map map = new HashMap();
                    // As in userEcpmCash, amount must parse as an int and goods_id must be
                    // non-null, and these reads sit outside the try below.
                    int amount = Integer.parseInt(mapData.get("amount").toString()); // 需要提现的金额
                    String goods_id = mapData.get("goods_id").toString(); // 商品ID
                    map.put("game", SDKConfig.WX_GAME);
                    map.put("data_game", GameUpload.getInstance().game());
                    map.put("channel", GameUpload.getInstance().channel());
                    map.put("os", GameUpload.getInstance().os());
                    map.put("user_id", GameUpload.getInstance().unionid());
                    map.put("amount", amount);// 需要提现的金额
                    map.put("level", 0);
                    map.put("goods_id", goods_id); // 商品id
                    // The digest reads the values back out of map, so it signs exactly the amount
                    // and ids that are sent.
                    map.put("sign", DigestUtils.md5DigestAsHex((
                            "amount=" + map.get("amount") +
                                    "&gameid=" + map.get("data_game") +
                                    "&goods_id=" + map.get("goods_id") +
                                    "&user_id=" + map.get("user_id") +
                                    "&key=YOUR_SIGN_KEY"
                    ).getBytes()));

                    try {
                        JSONObject postJson = new JSONObject(map);
                        RequestBody RequestBODY = RequestBody.create(JSON, postNetEncryptData(postJson.toString()));
                        String url = httpUrl + "v3/userCash";
                        Request request = new Request.Builder().url(url).post(RequestBODY).build();
                        Response response = client.newCall(request).execute();
                        if(response.body() != null) {
                            String getJsonStr = getNetDecryptData(response.body().string());
                            Log.d(TAG, "userVideoCash success => " + getJsonStr);
                            callback.func(getJsonStr);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        callback.func("null");
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.func("null");
                    }
                }
            }).start();
        } catch (NullPointerException e) {
            e.printStackTrace();
            callback.func("null");
        }
    }

    /**
     * Fetches redData using only SDKConfig.game, and is the one request here that skips the
     * envelope in both directions.
     */
    public static void redData(final CallBack callback) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    OkHttpClient client = new OkHttpClient();
                    MediaType JSON = MediaType.parse("application/json; charset=utf-8");

                    Map map = new HashMap();
                    map.put("game", SDKConfig.game);

                    try {
                        // The body is the readable JSON from CommonUtils rather than
                        // postNetEncryptData output.
                        RequestBody RequestBODY = RequestBody.create(JSON, CommonUtils.ObjectTojsonStr(map));
                        String url = httpUrl + "redData";
                        Request request = new Request.Builder().url(url).post(RequestBODY).build();
                        Response response = client.newCall(request).execute();
                        if(response.body() != null) {
                            // The raw response text is passed straight to callback without
                            // getNetDecryptData, so the caller receives the server's JSON as is;
                            // parsingServerData can unpack it.
                            String getJsonStr = response.body().string();
                            callback.func(getJsonStr);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        callback.func("null");
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.func("null");
                    }
                }
            }).start();
        } catch (NullPointerException e) {
            e.printStackTrace();
            callback.func("null");
        }
    }

    /**
     * Posts a supply-eCPM request to supplyEcpm carrying an optional type from mapData, which is
     * sent under the field name types.
     */
    public static void uploadSupplyEcpm(final Map mapData, final CallBack callback) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    OkHttpClient client = new OkHttpClient();
                    MediaType JSON = MediaType.parse("application/json; charset=utf-8");

                    String types = "";
                    // A missing "type" becomes an empty string; a present value must be a String.
                    if (mapData.get("type") != null) {
                        types = (String) mapData.get("type");
                    }
                    Map map = new HashMap();
                    map.put("game", GameUpload.getInstance().game());
                    map.put("channel", GameUpload.getInstance().channel());
                    map.put("os", GameUpload.getInstance().os());
                    map.put("openid", GameUpload.getInstance().unionid()); // 登陆用户id
                    map.put("types", types);

                    try {
                        JSONObject postJson = new JSONObject(map);
                        Log.d(TAG, "uploadSupplyEcpm postJson => " + postJson);
                        RequestBody RequestBODY = RequestBody.create(JSON, postNetEncryptData(postJson.toString()));
                        String url = httpUrl + "supplyEcpm";
                        Request request = new Request.Builder().url(url).post(RequestBODY).build();
                        Response response = client.newCall(request).execute();
                        if(response.body() != null) {
                            String getJsonStr = getNetDecryptData(response.body().string());
                            Log.d("HttpData", "supplyEcpm getJson => " + getJsonStr);
                            callback.func(getJsonStr);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        callback.func("null");
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.func("null");
                    }
                }
            }).start();
        } catch (NullPointerException e) {
            e.printStackTrace();
            callback.func("null");
        }
    }

    /**
     * Fire-and-forget eCPM report to videoEcpm: there is no callback, and the reply is only
     * decrypted for the log.
     */
    public static void uploadVideoPlay(final double ecpm) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    OkHttpClient client = new OkHttpClient();
                    MediaType JSON = MediaType.parse("application/json; charset=utf-8");

                    // A new random UUID goes into every report as traceid, so two calls with the
                    // same ecpm are still distinct requests.
                    String traceid = UUID.randomUUID().toString();
                    Map map = new HashMap();
                    map.put("game", GameUpload.getInstance().game());
                    map.put("channel", GameUpload.getInstance().channel());
                    map.put("os", GameUpload.getInstance().os());
                    map.put("openid", GameUpload.getInstance().unionid());
                    map.put("traceid", traceid);
                    map.put("ecpm", ecpm);

                    try {
                        RequestBody RequestBODY = RequestBody.create(JSON, postNetEncryptData(new JSONObject(map).toString()));
                        String url = httpUrl + "videoEcpm";
                        Request request = new Request.Builder().url(url).post(RequestBODY).build();
                        Response response = client.newCall(request).execute();
                        if(response.body() != null) {
                            String getJsonStr = getNetDecryptData(response.body().string());
                            Log.d(TAG, "uploadVideoPlay success " + getJsonStr);
                        }
                    } catch (IOException e) {
                        // Failures are only printed, and nothing tells the caller that the report
                        // was lost.
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts an AP value to userProfit under the field name profit, together with a fresh traceid,
     * and returns the decrypted reply through callback.
     */
    public static void uploadAP(final double ap, final CallBack callback) {
        //上传AP
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    OkHttpClient client = new OkHttpClient();
                    MediaType JSON = MediaType.parse("application/json; charset=utf-8");

                    String traceid = UUID.randomUUID().toString();
                    Map map = new HashMap();
                    map.put("game", GameUpload.getInstance().game());
                    map.put("channel", GameUpload.getInstance().channel());
                    map.put("os", GameUpload.getInstance().os());
                    map.put("openid", GameUpload.getInstance().unionid());
                    map.put("traceid", traceid);
                    map.put("profit", ap);

                    try {
                        RequestBody RequestBODY = RequestBody.create(JSON, postNetEncryptData(new JSONObject(map).toString()));
                        String url = httpUrl + "userProfit";
                        Request request = new Request.Builder().url(url).post(RequestBODY).build();
                        Response response = client.newCall(request).execute();
                        if(response.body() != null) {
                            String getJsonStr = getNetDecryptData(response.body().string());
                            // The callback is invoked before the success log, so an exception
                            // thrown by the callback skips the log and falls into the catch below,
                            // which then calls callback again with "null".
                            callback.func(getJsonStr);
                            Log.d(TAG, "uploadAP success " + getJsonStr);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        callback.func("null");
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.func("null");
                    }
                }
            }).start();
        } catch (NullPointerException e) {
            e.printStackTrace();
            callback.func("null");
        }
    }

    /**
     * Fire-and-forget diamond report to updateDiamond carrying both the running total and the
     * current count, each with a fresh traceid, and no callback.
     */
    public static void uploadBTC(final int total_diamond, final int now_diamond) {
        //上传BTC
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    OkHttpClient client = new OkHttpClient();
                    MediaType JSON = MediaType.parse("application/json; charset=utf-8");

                    String traceid = UUID.randomUUID().toString();
                    Map map = new HashMap();
                    map.put("game", GameUpload.getInstance().game());
                    map.put("channel", GameUpload.getInstance().channel());
                    map.put("os", GameUpload.getInstance().os());
                    map.put("openid", GameUpload.getInstance().unionid());
                    map.put("traceid", traceid);
                    map.put("total_diamond", total_diamond);
                    map.put("now_diamond", now_diamond);

                    try {
                        RequestBody RequestBODY = RequestBody.create(JSON, postNetEncryptData(new JSONObject(map).toString()));
                        String url = httpUrl + "updateDiamond";
                        Request request = new Request.Builder().url(url).post(RequestBODY).build();
                        Response response = client.newCall(request).execute();
                        if(response.body() != null) {
                            String getJsonStr = getNetDecryptData(response.body().string());
                            Log.d(TAG, "uploadBTC success " + getJsonStr);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a WeChat login code to wxLogin together with only the game and os fields (no channel
     * or user ids) and gives the decrypted user info to callback.
     */
    public static void wxLogin(final String code, final CallBack callback) {
        //微信登录: 用 code 换取 user_info
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    OkHttpClient client = new OkHttpClient();
                    MediaType JSON = MediaType.parse("application/json; charset=utf-8");

                    Map map = new HashMap();
                    map.put("game", GameUpload.getInstance().game());
                    map.put("os", GameUpload.getInstance().os());
                    map.put("code", code);

                    try {
                        RequestBody RequestBODY = RequestBody.create(JSON, postNetEncryptData(new JSONObject(map).toString()));
                        String url = httpUrl + "wxLogin";
                        Request request = new Request.Builder().url(url).post(RequestBODY).build();
                        Response response = client.newCall(request).execute();
                        if(response.body() != null) {
                            String getJsonStr = getNetDecryptData(response.body().string());
                            Log.d(TAG, "wxLogin success " + getJsonStr);
                            callback.func(getJsonStr);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        callback.func("null");
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.func("null");
                    }
                }
            }).start();
        } catch (NullPointerException e) {
            e.printStackTrace();
            callback.func("null");
        }
    }

    /**
     * Fire-and-forget anti-fraud event report to yidun, where key names the field that carries
     * value and is decided by the caller.
     */
    public static void uploadYiDun(final String key, final String value, final String user_id) {
        //上报易盾事件 (key: type 或 activityid)
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    OkHttpClient client = new OkHttpClient();
                    MediaType JSON = MediaType.parse("application/json; charset=utf-8");

                    Map map = new HashMap();
                    map.put("game", GameUpload.getInstance().game());
                    map.put("os", GameUpload.getInstance().os());
                    map.put("channel", GameUpload.getInstance().channel());
                    map.put("user_id", user_id);
                    // The dynamic entry is put last, so a key of game, os, channel or user_id
                    // replaces the value set just above it.
                    map.put(key, value);

                    try {
                        RequestBody RequestBODY = RequestBody.create(JSON, postNetEncryptData(new JSONObject(map).toString()));
                        String url = httpUrl + "yidun";
                        Request request = new Request.Builder().url(url).post(RequestBODY).build();
                        Response response = client.newCall(request).execute();
                        if(response.body() != null) {
                            String getJsonStr = getNetDecryptData(response.body().string());
                            Log.d(TAG, "uploadYiDun success " + getJsonStr);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /******************************************  加解密  *****************************************/

    //获取加密数据
    private static String netEncrypt(String traceid, String data) {
        // Any failure in key generation, AES or RSA returns the literal "null", and that text
        // would then be posted as the request body.
        try {
            // The AES key is the text form of a random UUID, so each request gets its own key, and
            // only RSA decryption of traceid can recover it.
            String key = UUID.randomUUID().toString();
            String encrypt = AESUtils.encrypt(key, data);
            String encryptedKey = RSAUtils.encrypt(key);
            Map map = new HashMap();
            // The RSA-encrypted AES key travels in the traceid field; netDecrypt reads the same
            // field name on the way back.
            map.put("traceid", encryptedKey);
            map.put("data", encrypt);
            return CommonUtils.ObjectTojsonStr(map);
        } catch (Exception e) {
            Log.d("netEncrypt", "error => " + e);
            return "null";
        }
    }

    //获取解密数据
    private static String netDecrypt(String traceidStr, String dataStr) {
        // Reverses netEncrypt: RSA-decrypt traceid to recover the AES key, then AES-decrypt data
        // with it, returning the literal "null" on any failure.
        try {
            String traceid = RSAUtils.decrypt(traceidStr);
            return AESUtils.decrypt(traceid, dataStr);
        } catch (Exception e) {
            Log.d("netDecrypt", "error => " + e);
            return "null";
        }
    }

    // 对作为参数的参数加密程序
    static String postNetEncryptData(String data){
        // Single entry point used by every encrypted request, delegating the envelope construction
        // to netEncrypt.
        return netEncrypt("", data);
    }

    // 返回json 解密程序
    static String getNetDecryptData(String jsonString){
        //拿到data
        Map map = CommonUtils.jsonStrToObject(jsonString);
        // There is no try here: a missing code field or one whose string form is not an integer
        // throws to the caller's catch, which reports "null", while any non-zero code returns
        // "null" without decrypting.
        if (Integer.parseInt(map.get("code").toString()) == 0) {
            return netDecrypt((String) map.get("traceid"), (String) map.get("data"));
        }
        return "null";
    }

    /**
     * Single-method result hook; data is the decrypted reply on success and the string "null" on
     * failure, delivered on the worker thread.
     */
    public interface CallBack {
        void func(String data);
    }

    /**
     * Unpacks a readable server reply such as the one redData returns: when code is 0 it returns
     * the data entry as a Map, an empty map if data is absent, and an empty map for a non-zero
     * code or any exception. A data entry that is not a Map, such as an encrypted string, fails
     * the cast and also yields an empty map, so callers cannot tell an error from empty data.
     */
    public static Map parsingServerData(String serverData) {
        // 自动解析服务器返回的数据
        try {
            Map map = CommonUtils.jsonStrToObject(serverData);
            if (Integer.parseInt(map.get("code").toString()) == 0) {

                Map dataMap = (Map) map.get("data");
                if (dataMap == null) dataMap = new HashMap();

                return dataMap;
            } else {
                return new HashMap();
            }
        } catch (Exception e) {
            Log.d(TAG, "getHttpData  Exception: " + e);
            return new HashMap();
        }
    }

}
