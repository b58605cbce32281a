/*
 * Wraps the WeChat OpenSDK for login and link sharing through one lazily created instance.
 * getInstance keeps the first context and casts it to Activity, so the first call must pass an
 * Activity, and later calls ignore their argument. regToWx must run before wxLogin or wxShare,
 * because both use the API object it creates. wxLogin stores its callback in a static field for
 * whatever handles the WeChat response, and wxShare sends a webpage message whose thumbnail
 * comBitmapOption shrinks to 32768 bytes or less.
 */
package demo.wxapi;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.fkxgsc.sy.R;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import demo.game.SDKConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class WxRegApi {
    /**
     * Null until regToWx runs.
     */
    private IWXAPI api;
    private static WxRegApi wxRegApi;
    public static Context contexts;
    public static Activity main_activty;
    /**
     * Static, so whichever code receives the login response can find it; it is set only when
     * WeChat is installed.
     */
    public static CallBack loginCallBack;

    /**
     * Not synchronized; a context that is not an Activity throws ClassCastException at the cast.
     */
    public static WxRegApi getInstance(Context context) {
        if (wxRegApi == null) {
            wxRegApi = new WxRegApi();
            contexts = context;
            main_activty = (Activity) context;
        }
        return wxRegApi;
    }

    //注册微信SDK
    public void regToWx() {
        // The third argument enables the SDK's signature check.
        api = WXAPIFactory.createWXAPI(contexts, SDKConfig.WX_APP_ID, true);
        api.registerApp(SDKConfig.WX_APP_ID);
    }
    //微信登录
    public void wxLogin(CallBack loginCallBack) {
        // Every exception is caught and ignored, so a failed request leaves no trace and never
        // reaches the callback.
        try {
            if (api.isWXAppInstalled()) {
                WxRegApi.loginCallBack = loginCallBack;
                SendAuth.Req req = new SendAuth.Req();
                // The state string comes back with WeChat's response, where it can be matched to
                // this request.
                req.scope = "snsapi_userinfo";
                req.state = "diandi_wx_login";
                api.sendReq(req);
            } else {
                Toast.makeText(contexts, "请先安装微信!", Toast.LENGTH_LONG).show();
                return;
            }
        } catch (Exception e) {
        }
    }
    //分享
    public void wxShare(String code) {

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = "http://res.share.example/shareWeb/download.html?code="+code + "&channel=" + SDKConfig.channel() + "&from=wx&channelCode="+SDKConfig.channel();
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = "送你388元红包!";
        msg.description = "昨日人均分红361.24元，永久每天领取哦，不信来试试!";
        Bitmap thumb = BitmapFactory.decodeResource(main_activty.getResources(), R.drawable.icon);
        // WeChat limits thumbnail size, hence the shrinking helper.
        msg.thumbData = comBitmapOption(thumb);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        // The session scene shares to a chat, not to the timeline.
        req.scene = SendMessageToWX.Req.WXSceneSession;

        api.sendReq(req);
    }

    private String buildTransaction(final String type)
    {
        // Gives, e.g., "webpage" followed by the current milliseconds, so transactions differ
        // unless sent in the same millisecond.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    //图片大小转换
    public static byte[] comBitmapOption(Bitmap bitmap) {
        // The loop decodes again with inSampleSize 2, 3, 4 and so on, cutting each dimension by
        // that factor, until the PNG is 32768 bytes or less; the passed bitmap ends up recycled.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The bytes must be captured here, before bmpToByteArray recycles the bitmap below.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        BitmapFactory.Options option = null;
        int option_number = 1;
        ByteArrayInputStream isBm = null;
        byte[] byteds = bmpToByteArray(bitmap, true);
        while (true) {
            if (byteds == null || byteds.length <= 32768) {
                break;
            }
            option = new BitmapFactory.Options();
            option_number += 1;
            isBm = new ByteArrayInputStream(stream.toByteArray());
            option.inSampleSize = option_number;
            Bitmap abitmap = BitmapFactory.decodeStream(isBm, null, option);
            abitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byteds = bmpToByteArray(abitmap, true);  //压缩后更新结果
        }
        try {
            stream.close();
            if (isBm != null) {
                isBm.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return byteds;
    }

    //bitmap转化为byte[]
    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        byte[] bmp_bytes = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bmp_bytes;
    }

    //定义一个接口
    public interface  CallBack {
        void func(String code);
    }
}
