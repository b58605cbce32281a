/*
 * Sends device, user, play-time and ad-revenue data to a server as signed JSON POSTs, each on a
 * new background thread with its own blocking OkHttp call. Every request reads its identifiers
 * from the AppsSySDK singleton at send time. Most senders also add a traceid and an MD5 sign built
 * from the same fields plus the signing key. Persistent counters in SharedPreferences limit how
 * often the device and openid reports go out. The ecpm maps and the isUpload flag let new ad
 * figures build up while an earlier batch is still being uploaded. initConfig must run first, so
 * the play-time window has a start before endDuration measures it.
 */
package demo.AppSySDK;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.springframework.util.DigestUtils;

/**
 * One shared instance holds the play-time window, while the ecpm buffers and the upload flag are
 * static and shared by every caller.
 */
public class DataUpload {

    /**
     * Created lazily by getInstance; the private constructor leaves that method as the only way to
     * get an instance.
     */
    private static DataUpload instance;
    private static String Tag = "DataUpload-> ";
    /**
     * Ad code, as a string, mapped to an inner map from an ecpm value with two decimals to how
     * many times it was seen; this is the batch UserAdEcpm sends.
     */
    private static Map<String, Map> ecpmMap = new HashMap<>();
    /**
     * Collects figures that arrive while a batch is in flight, so the map being serialized is not
     * changed; clearEcpmData moves them into ecpmMap.
     */
    private static Map<String, Map> ecpmMapTmp = new HashMap<>();
    /**
     * True from the moment UserAdEcpm starts a send until that send succeeds or fails; addEcpmData
     * uses it to choose which map to fill.
     */
    private static volatile Boolean isUpload = false;
    /**
     * Start of the current measuring window in epoch seconds.
     */
    private int durationStart = 0;
    /**
     * DeviceData compares the type with the literal "FIRST", so only this value marks the first
     * device report as done.
     */
    public static String DEVICES_DATA_FIRST = "FIRST"; //第一次获取设备数据
    public static String DEVICES_DATA_SECOND = "SECOND";//第二次获取设备数据


    private DataUpload() {
    }

    public static DataUpload getInstance() {
        if (instance == null) {
            instance = new DataUpload();
        }
        return instance;
    }

    /**
     * Each of these getters reads the current field of the AppsSySDK singleton when called, so a
     * worker thread sees the value set at the time it runs, not when it was started.
     */
    private String game() {
        return AppsSySDK.getInstance().game;
    }

    private int os() {
        return AppsSySDK.getInstance().os;
    }

    private String oaid() {
        return AppsSySDK.getInstance().oaid;
    }

    private String androidId() {
        return AppsSySDK.getInstance().androidId;
    }

    private String imei() {
        return AppsSySDK.getInstance().imei;
    }

    private String gaid() {
        return AppsSySDK.getInstance().gaid;
    }

    private String signKey() {
        return AppsSySDK.getInstance().signKey;

    }

    private String openid() {
        return AppsSySDK.getInstance().openid;
    }


    /**
     * Opens the play-time window, then sends the first device report unless the stored initDevice
     * flag is already above zero. The flag is written only after a response body arrives, so a
     * failed send is retried on the next initConfig.
     */
    public void initConfig() {
        startDuration();
        if (ReadData("initDevice") > 0) {
            return;
        }
        DeviceData(DEVICES_DATA_FIRST);
    }

    /**
     * Posts the device identifiers to deviceDataV2 on a new thread and returns at once; the
     * response is only logged.
     */
    public void DeviceData(final String type) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    OkHttpClient client = new OkHttpClient();
                    MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                    // A fresh UUID goes into both the signed string and the body, so every request
                    // has a different sign.
                    String tranceid = UUID.randomUUID().toString();

                    final String game = game();
                    final String imei = imei();
                    final String oaid = oaid();
                    final String gaid = gaid();
                    final String androidid = androidId();
                    final int os = os();
                    //获取签名
                    String sign = String.format("os=%d&game=%s&imei=%s&oaid=%s&androidid=%s&traceid=%s&key=%s", os, game, imei, oaid, androidid, tranceid, signKey());
                    // The signed string always lists every field in this fixed order, including
                    // empty identifiers, while the body leaves empty ones out. The key itself is
                    // never put in the body, only the lowercase hex MD5 of the whole string.
                    String key = DigestUtils.md5DigestAsHex(sign.getBytes());

                    Map<String, Object> jsonparams = new HashMap<>();

                    // An identifier equal to "" is left out of the body, so the server gets only
                    // the ids that are known.
                    if (!imei.equals("")) {
                        jsonparams.put("imei", imei);
                    }
                    if (!oaid.equals("")) {
                        jsonparams.put("oaid", oaid);
                    }
                    if (!androidid.equals("")) {
                        jsonparams.put("androidid", androidid);
                    }
                    if (!gaid.equals("")) {
                        jsonparams.put("gaid", gaid);
                    }

                    jsonparams.put("game", game);
                    jsonparams.put("os", os);
                    jsonparams.put("traceid", tranceid);
                    jsonparams.put("sign", key);

                    try {
                        RequestBody body = RequestBody.create(JSON, new JSONObject(jsonparams).toString());
                        Request request = new Request.Builder()
                                .url(AppsSySDK.getInstance().ServerUrl + "deviceDataV2")
                                .post(body)
                                .build();

                        // execute blocks until the server answers, which is why every send runs on
                        // its own thread.
                        Response response = client.newCall(request).execute();
                        if (response.body() != null) {
                            String str = response.body().string();
                            if (str != null) {
                                Log.d(AppsSySDK.TAG, (Tag + "DeviceData type: " + type + " resule:" + str));
                            }
                            // Only the first report sets the flag; a SECOND report sends again
                            // without touching it.
                            if (type.equals("FIRST")) {
                                WirteData("initDevice", 1);
                            }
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

    //上报openid给服务器，最多上报两次
    public void UserInfo() {
        try {
            final int uploadCount = ReadData("userInfo");
            if (uploadCount > 1) {
                return;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    OkHttpClient client = new OkHttpClient();
                    MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                    String tranceid = UUID.randomUUID().toString();

                    final String game = game();
                    final String imei = imei();
                    final String oaid = oaid();
                    final String gaid = gaid();
                    final String androidid = androidId();
                    final String openid = openid();
                    final int os = os();
                    //获取签名
                    String sign = String.format("os=%d&game=%s&openid=%s&imei=%s&oaid=%s&androidid=%s&traceid=%s&key=%s", os, game, openid, imei, oaid, androidid, tranceid, signKey());
                    String key = DigestUtils.md5DigestAsHex(sign.getBytes());

                    Map<String, Object> jsonparams = new HashMap<>();

                    if (!imei.equals("")) {
                        jsonparams.put("imei", imei);
                    }
                    if (!oaid.equals("")) {
                        jsonparams.put("oaid", oaid);
                    }
                    if (!androidid.equals("")) {
                        jsonparams.put("androidid", androidid);
                    }
                    if (!gaid.equals("")) {
                        jsonparams.put("gaid", gaid);
                    }
                    jsonparams.put("game", game);
                    jsonparams.put("os", os);
                    jsonparams.put("traceid", tranceid);
                    jsonparams.put("openid", openid);
                    jsonparams.put("sign", key);

                    try {
                        RequestBody body = RequestBody.create(JSON, new JSONObject(jsonparams).toString());
                        Request request = new Request.Builder()
                                .url(AppsSySDK.getInstance().ServerUrl + "userInfoV2")
                                .post(body)
                                .build();

                        Response response = client.newCall(request).execute();
                        if (response.body() != null) {
                            String str = response.body().string();
                            if (str != null) {
                                Log.d(AppsSySDK.TAG, Tag + "UserInfo  result" + str);
                            }
                            // The count goes up only when a response body arrives; an IOException
                            // leaves it unchanged, so a later call tries again.
                            WirteData("userInfo", uploadCount + 1);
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
     * Stores the current time in whole epoch seconds as the start of the window that endDuration
     * measures.
     */
    public void startDuration() {
        durationStart = getSecondTimestampTwo(new Date());
    }

    /**
     * Sends the seconds since the window started only if more than five have passed. With a start
     * at 1000, a call at 1004 gives 4, so nothing is sent and the window keeps running. A call at
     * 1012 sends 12 and restarts the window at the current second.
     */
    public void endDuration() {
        int edetime = getSecondTimestampTwo(new Date());
        int deltime = edetime - durationStart;
        if (deltime > 5) {
            UserDuration(deltime);
            // The window restarts even when UserDuration returns early for a missing openid, so
            // those seconds are not counted again later.
            durationStart = getSecondTimestampTwo(new Date());
        }
    }

    /**
     * Nothing is sent without an openid. The duration parameter holds the elapsed seconds.
     */
    private void UserDuration(final int duration) {
        // The openid is checked on the caller's thread, before any thread is started.
        if (openid().equals("")) {
            Log.d(AppsSySDK.TAG, Tag + "UserDuration openid is null");
            return;
        }
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    OkHttpClient client = new OkHttpClient();
                    MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                    String tranceid = UUID.randomUUID().toString();

                    final String game = game();
                    final String imei = imei();
                    final String oaid = oaid();
                    final String androidid = androidId();
                    final String openid = openid();
                    final int os = os();
                    //获取签名
                    String sign = String.format("os=%d&game=%s&openid=%s&duration=%d&imei=%s&oaid=%s&androidid=%s&traceid=%s&key=%s", os, game, openid, duration, imei, oaid, androidid, tranceid, signKey());
                    String key = DigestUtils.md5DigestAsHex(sign.getBytes());

                    Map<String, Object> jsonparams = new HashMap<>();
                    if (!imei.equals("")) {
                        jsonparams.put("imei", imei);
                    }
                    if (!oaid.equals("")) {
                        jsonparams.put("oaid", oaid);
                    }
                    if (!androidid.equals("")) {
                        jsonparams.put("androidid", androidid);
                    }

                    jsonparams.put("game", game);
                    jsonparams.put("os", os);
                    jsonparams.put("traceid", tranceid);
                    jsonparams.put("openid", openid);
                    jsonparams.put("duration", duration);
                    jsonparams.put("sign", key);

                    try {
                        RequestBody body = RequestBody.create(JSON, new JSONObject(jsonparams).toString());
                        Request request = new Request.Builder()
                                .url(AppsSySDK.getInstance().ServerUrl + "userDuration")
                                .post(body)
                                .build();

                        Response response = client.newCall(request).execute();
                        if (response.body() != null) {
                            String str = response.body().string();
                            if (str != null) {
                                Log.d(AppsSySDK.TAG, Tag + "UserDuration  result" + str);
                            }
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
     * Sends a play event on every call with no stored limit; the body holds the same fields as
     * UserInfo but no gaid.
     */
    public void UserPlayVideo() {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    OkHttpClient client = new OkHttpClient();
                    MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                    String tranceid = UUID.randomUUID().toString();

                    final String game = game();
                    final String imei = imei();
                    final String oaid = oaid();
                    final String androidid = androidId();
                    final String openid = openid();
                    final int os = os();
                    //获取签名
                    String sign = String.format("os=%d&game=%s&openid=%s&imei=%s&oaid=%s&androidid=%s&traceid=%s&key=%s", os, game, openid, imei, oaid, androidid, tranceid, signKey());
                    String key = DigestUtils.md5DigestAsHex(sign.getBytes());

                    Map<String, Object> jsonparams = new HashMap<>();

                    if (!imei.equals("")) {
                        jsonparams.put("imei", imei);
                    }
                    if (!oaid.equals("")) {
                        jsonparams.put("oaid", oaid);
                    }
                    if (!androidid.equals("")) {
                        jsonparams.put("androidid", androidid);
                    }

                    jsonparams.put("game", game);
                    jsonparams.put("os", os);
                    jsonparams.put("traceid", tranceid);
                    jsonparams.put("openid", openid);
                    jsonparams.put("sign", key);

                    try {
                        RequestBody body = RequestBody.create(JSON, new JSONObject(jsonparams).toString());
                        Request request = new Request.Builder()
                                .url(AppsSySDK.getInstance().ServerUrl + "userPlay")
                                .post(body)
                                .build();

                        Response response = client.newCall(request).execute();
                        if (response.body() != null) {
                            String str = response.body().string();
                            if (str != null) {
                                Log.d(AppsSySDK.TAG, Tag + "UserPlayVideo  result" + str);
                            }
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

    public void UserAdEcpm(String adID) {
        try {
            // Returns if a batch is already in flight, nothing has been collected, or the openid
            // is empty. Setting isUpload before the thread starts sends later addEcpmData calls to
            // ecpmMapTmp at once.
            if (isUpload || ecpmMap.isEmpty() || openid().equals("")) {
                Log.d(AppsSySDK.TAG, Tag + "UserAdEcpm uploading or ecpmMap no data or openis is null ");
                return;
            }
            isUpload = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    OkHttpClient client = new OkHttpClient();
                    MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                    String tranceid = UUID.randomUUID().toString();

                    final String game = game();
                    final String imei = imei();
                    final String oaid = oaid();
                    final String androidid = androidId();
                    final String openid = openid();
                    final int os = os();
                    //获取签名
                    String sign = String.format("os=%d&game=%s&openid=%s&imei=%s&oaid=%s&androidid=%s&traceid=%s&key=%s", os, game, openid, imei, oaid, androidid, tranceid, signKey());
                    String key = DigestUtils.md5DigestAsHex(sign.getBytes());

                    Map<String, Object> jsonparams = new HashMap<>();

                    if (!imei.equals("")) {
                        jsonparams.put("imei", imei);
                    }
                    if (!oaid.equals("")) {
                        jsonparams.put("oaid", oaid);
                    }
                    if (!androidid.equals("")) {
                        jsonparams.put("androidid", androidid);
                    }

                    jsonparams.put("game", game);
                    jsonparams.put("os", os);
                    jsonparams.put("traceid", tranceid);
                    jsonparams.put("openid", openid);
                    // The live ecpmMap is placed in the body, and JSONObject turns its nested maps
                    // into nested JSON objects when the body is built on the worker thread.
                    jsonparams.put("ads_data", ecpmMap);
                    jsonparams.put("sign", key);

                    try {
                        RequestBody body = RequestBody.create(JSON, new JSONObject(jsonparams).toString());
                        Request request = new Request.Builder()
                                .url(AppsSySDK.getInstance().ServerUrl + "advertData")
                                .post(body)
                                .build();

                        Response response = client.newCall(request).execute();
                        if (response.body() != null) {
                            String str = response.body().string();
                            if (str != null) {
                                Log.d(AppsSySDK.TAG, (Tag + "UserAdEcpm  result: " + str));
                                // A readable reply empties the sent batch. Every other outcome
                                // only clears isUpload, so the figures stay in ecpmMap for the
                                // next call.
                                clearEcpmData();
                            } else {
                                isUpload = false;
                            }
                        } else {
                            isUpload = false;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        isUpload = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                        isUpload = false;
                    }
                }
            }).start();
        } catch (NullPointerException e) {
            e.printStackTrace();
            isUpload = false;
        }
    }

    /**
     * Counts one ad result. The code becomes the outer key and the ecpm, formatted with two
     * decimals in the default locale, becomes the inner key. With code 3, the values 1.234 and
     * 1.229 both round to "1.23", giving {"3": {"1.23": 2}}. It is synchronized with
     * clearEcpmData, so a merge and an insert do not overlap.
     */
    public synchronized void addEcpmData(int code, Double ecpm) {
        Map<String, Integer> ecpmData;
        String ecpmVal;
        String ecpmKey = code + "";
        Integer times = 1;
        ecpmVal = String.format("%.2f", ecpm);
        if (!isUpload) {
            ecpmData = ecpmMap.get(ecpmKey);
            if (ecpmData == null) {
                ecpmData = new HashMap<>();
            }

            // A missing entry starts at 1; an existing count is unboxed, incremented and stored
            // back.
            Integer count = ecpmData.get(ecpmVal);
            if (count == null) {
                ecpmData.put(ecpmVal, times);
            } else {
                ecpmData.put(ecpmVal, ++count);
            }
            ecpmMap.put(ecpmKey, ecpmData);
            Log.d(AppsSySDK.TAG, Tag + "addEcpmData ecpmMap :" + ecpmMap);
        } else {
            ecpmData = ecpmMapTmp.get(ecpmKey);
            if (ecpmData == null) {
                ecpmData = new HashMap<>();
            }
            Integer count = ecpmData.get(ecpmVal);
            if (count == null) {
                ecpmData.put(ecpmVal, times);
            } else {
                ecpmData.put(ecpmVal, ++count);
            }
            ecpmMapTmp.put(ecpmKey, ecpmData);
            Log.d(AppsSySDK.TAG, Tag + "addEcpmData ecpmMapTmp :" + ecpmMapTmp);
        }
    }

    /**
     * Ends a successful upload: it clears the flag, drops the sent data, then moves every entry
     * collected during the send into ecpmMap and empties ecpmMapTmp. An entry from the temporary
     * map replaces the whole inner map for its code, which is fine because the sent batch was
     * cleared just before.
     */
    private synchronized void clearEcpmData() {
        isUpload = false;
        ecpmMap.clear();
        if (!ecpmMapTmp.isEmpty()) {
            Iterator iter = ecpmMapTmp.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                ecpmMap.put((String) entry.getKey(), (Map<String, Integer>) entry.getValue());
            }
            ecpmMapTmp.clear();
        }
    }


    /**
     * Asks deviceInfo for a channel value using the identifiers and game, with no traceid or sign.
     * The callback runs on the worker thread, and only when getHttpData returns a non-empty map.
     * It is never called when the request fails.
     */
    public void getConversionChannel(final AppsSySDK.CallBack callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient();
                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                final String game = game();
                final String imei = imei();
                final String oaid = oaid();
                final String gaid = gaid();
                final String androidid = androidId();
                final int os = os();
                Map<String, Object> jsonparams = new HashMap<>();

                if (!imei.equals("")) {
                    jsonparams.put("imei", imei);
                }
                if (!oaid.equals("")) {
                    jsonparams.put("oaid", oaid);
                }
                if (!androidid.equals("")) {
                    jsonparams.put("androidid", androidid);
                }
                if (!gaid.equals("")) {
                    jsonparams.put("gaid", gaid);
                }

                jsonparams.put("game", game);
                jsonparams.put("os", os);

                try {
                    RequestBody body = RequestBody.create(JSON, new JSONObject(jsonparams).toString());
                    String urlNew = AppsSySDK.getInstance().ServerUrl + "deviceInfo";
                    Request request = new Request.Builder()
                            .url(urlNew)
                            .post(body)
                            .build();

                    Response response = client.newCall(request).execute();
                    if (response.body() != null) {
                        String str = response.body().string();
                        if (str != null) {
                            Log.d(AppsSySDK.TAG, (Tag + "getConversionChannel  result："+ str));
                            Map<String, Object> dataMap = AppsSySDK.getInstance().getHttpData(str);
                            if (!dataMap.isEmpty()) {
                                // A channel entry that is not a String throws ClassCastException,
                                // which the catch below logs, and then no callback is made.
                                String channelvalue = (String) dataMap.get("channel");
                                callBack.func(channelvalue);
                            }
                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    //生产随机字符串
    private final String SYMBOLS = "0123456789" + "abcdefghijklmnopqrstuvwxyz" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private final Random RANDOM = new SecureRandom();

    /**
     * Builds a 32-character string, each character picked by SecureRandom from the 62 digits and
     * letters in SYMBOLS.
     */
    public String generateNonceStr() {
        char[] nonceChars = new char[32];
        for (int index = 0; index < nonceChars.length; ++index) {
            nonceChars[index] = SYMBOLS.charAt(RANDOM.nextInt(SYMBOLS.length()));
        }
        return new String(nonceChars);

    }

    /**
     * Returns the MD5 of the platform-encoded bytes as 32 lowercase hex characters; an unknown
     * algorithm becomes a RuntimeException.
     */
    public String md5(String str) {
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("md5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("没有这个md5算法！");
        }
        byte[] bytes = messageDigest.digest(str.getBytes());
        // BigInteger            :可以让超过long    型的整数存起来
        // 4位二进制可以表示一位 16进制，那么 一个字节可以表示两位16进制数
        BigInteger bigInteger = new BigInteger(1, bytes);// 0代表str整数，1代表str正整数
        // BigInteger drops leading zeros, so a digest whose first byte is 0x0a prints as 31
        // characters; the loop below pads it back to 32.
        String hex = bigInteger.toString(16);// 让大整数变成16进制的形式

        // 左侧补0至32位
        while (hex.length() < 32) {
            hex = "0" + hex;
        }
        return hex;
    }

    /**
     * Converts milliseconds to whole seconds through a decimal string. A null date gives 0, and a
     * value above Integer.MAX_VALUE would throw NumberFormatException.
     */
    private int getSecondTimestampTwo(Date date) {
        if (null == date) {
            return 0;
        }
        String timestamp = String.valueOf(date.getTime() / 1000);
        return Integer.valueOf(timestamp);

    }

    /*
    存取值
    * */
    private void WirteData(String key, int val) {
        SharedPreferences pref = AppsSySDK.getInstance().mActivity.getSharedPreferences(key, Context.MODE_PRIVATE);
        pref.edit().putInt("isuploaddevice", val).commit();
    }

    /**
     * Returns 0 when the key has never been written, which the callers treat as not yet sent.
     */
    private int ReadData(String key) {
        SharedPreferences pref = AppsSySDK.getInstance().mActivity.getSharedPreferences(key, Context.MODE_PRIVATE);
        return pref.getInt("isuploaddevice", 0);
    }


}
