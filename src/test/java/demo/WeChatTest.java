/*
 * Exercises the WeChat login and share flows through the real open SDK classes. startWithWeChat
 * can install a com.tencent.mm package with the signature the SDK checks, then starts the app and
 * drains the started intents. sentToWeChat pulls out the request the SDK launched into WeChat's
 * entry activity. answer sends a response back through MMessageActV2 and builds WXEntryActivity
 * from it. The login tests check that the code reaches game/wxLogin, that checkLogin returns the
 * stored user, and that a cancel gives an empty answer.
 */
package demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import demo.Utils.SPUtils;
import demo.game.GameUpload;
import demo.wxapi.WXEntryActivity;
import demo.wxapi.WxRegApi;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicReference;

public class WeChatTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Installs com.tencent.mm with the signature the SDK checks, starts MainActivity, drops the splash. */
    private void startWithWeChat(boolean installed) throws Exception {
        if (installed) {
            PackageInfo wx = new PackageInfo();
            wx.packageName = "com.tencent.mm";
            // Read by reflection, so the installed package passes the SDK's signature check
            // whatever value the library carries.
            String sig = ReflectionHelpers.getStaticField(
                    Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm"), "WX_APP_SIGNATURE");
            wx.signatures = new Signature[]{new Signature(sig)};
            shadowOf(app.getPackageManager()).installPackage(wx);
        }
        start();
        // Empties the started-activity queue, splash included, so sentToWeChat sees only the SDK's
        // intent.
        while (shadowOf(app).getNextStartedActivity() != null) { }
    }

    /** The request the app started WeChat with. */
    private Bundle sentToWeChat() {
        Intent i = shadowOf(app).getNextStartedActivity();
        assertNotNull("nothing sent to WeChat", i);
        // The SDK starts WeChat's stub entry activity by its explicit component, so any other
        // target means the request did not go out the SDK's way.
        assertEquals("com.tencent.mm/.plugin.base.stub.WXEntryActivity", i.getComponent().flattenToShortString());
        return i.getExtras();
    }

    /**
     * WeChat's answer, sent with the SDK's MMessageActV2 to com.fkxgsc.sy.wxapi.WXEntryActivity (the alias),
     * then WXEntryActivity started with that intent. handleIntent also wants wx_token_key, which WeChat adds
     * and MMessageActV2 does not, so it goes in the bundle.
     */
    private WXEntryActivity answer(BaseResp resp) {
        Bundle b = new Bundle();
        resp.toBundle(b);
        b.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = "com.fkxgsc.sy";
        args.token = "com.tencent.mm.openapi.token";
        args.bundle = b;
        assertTrue(MMessageActV2.send(app, args));
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals("com.fkxgsc.sy.wxapi.WXEntryActivity", i.getComponent().getClassName());
        // Resolving the intent checks that the manifest maps the alias name onto the real
        // WXEntryActivity class.
        assertEquals(WXEntryActivity.class.getName(),
                app.getPackageManager().resolveActivity(i, 0).activityInfo.targetActivity);
        // setup takes the activity through create, start and resume with the response intent, so
        // it handles the answer before the test polls.
        return Robolectric.buildActivity(WXEntryActivity.class, i).setup().get();
    }

    private static String md5(String s) throws Exception {
        // BigInteger with signum 1 keeps the digest positive, and %032x puts back the leading
        // zeros it drops, giving the 32-digit hex the test server is expected to derive ids from.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes())));
    }

    @Test
    public void loginSendsAuthToWeChatAndStoresTheUserFromTheCode() throws Exception {
        startWithWeChat(true);
        AtomicReference<String> got = new AtomicReference<>();
        GameUpload.getInstance().gameLogin(got::set);
        SendAuth.Req req = new SendAuth.Req(sentToWeChat());
        assertEquals("snsapi_userinfo", req.scope);

        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "code-42";
        // The request's state is echoed back, as WeChat does.
        resp.state = req.state;
        WXEntryActivity entry = answer(resp);
        // The server exchange and the callback run off the test thread, so the test polls.
        waitFor("the login callback", () -> got.get() != null);

        JSONObject user = new JSONObject(got.get());
        // The test server derives openid and unionid from MD5 of the code, so these exact values
        // prove the code was exchanged and not made up locally.
        assertEquals("o_" + md5("code-42"), user.getString("active_openid"));
        assertEquals("u_" + md5("unionid:code-42"), user.getString("unionid"));
        assertEquals("code-42", received("game/wxLogin", 1).get(0).getString("code"));
        // The entry activity finishes itself once it has passed the result on.
        assertTrue(entry.isFinishing());
        AtomicReference<String> again = new AtomicReference<>();
        // checkLogin answers from what the login stored, so it must match the login answer
        // exactly.
        GameUpload.getInstance().checkLogin(again::set);
        assertEquals(got.get(), again.get());
    }

    @Test
    public void cancelledLoginAnswersEmptyAndStoresNothing() throws Exception {
        startWithWeChat(true);
        AtomicReference<String> got = new AtomicReference<>();
        GameUpload.getInstance().gameLogin(got::set);
        sentToWeChat();

        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        // A cancel still finishes the entry activity and gives the game an empty string, and no
        // wxLogin request is made.
        assertTrue(answer(resp).isFinishing());
        waitFor("the login callback", () -> got.get() != null);
        assertEquals("", got.get());
        AtomicReference<String> again = new AtomicReference<>();
        GameUpload.getInstance().checkLogin(again::set);
        assertEquals("", again.get());
        assertTrue(server.received("game/wxLogin").isEmpty());
    }

    @Test
    public void loginWithoutWeChatOnlyShowsAToast() throws Exception {
        startWithWeChat(false);
        // This callback fails the test if it is ever called, proving that no answer goes out when
        // the package is missing.
        GameUpload.getInstance().gameLogin(data -> { throw new AssertionError("answered " + data); });
        // Only the toast text is expected, and no activity is started.
        assertEquals("请先安装微信!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void shareSendsTheInviteWebPage() throws Exception {
        startWithWeChat(true);
        SPUtils.put(activity, "user_channel", "ch7");
        // The channel stored through SPUtils is what ends up in the share link.
        WxRegApi.getInstance(activity).wxShare("CODE");

        SendMessageToWX.Req req = new SendMessageToWX.Req(sentToWeChat());
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        String url = ((WXWebpageObject) req.message.mediaObject).webpageUrl;
        // Code and channel sit between other query parameters, hence the & on both sides of each.
        assertTrue(url, url.contains("?code=CODE&") && url.contains("&channel=ch7&"));
        assertEquals("送你388元红包!", req.message.title);
        // The thumbnail must be non-empty and stay within the SDK's 32768-byte limit for
        // thumbData.
        assertTrue(req.message.thumbData.length > 0 && req.message.thumbData.length <= 32768);
    }
}
