/*
 * The page WeChat opens with its answer. handleIntent passes the answer to onReq or onResp; an
 * intent that is not from WeChat just closes the page. Only a login answer is handled. On ERR_OK
 * its code goes to HttpData.wxLogin and the reply goes to WxRegApi.loginCallBack. Any other error
 * code passes "" to that callback. The page closes after every answer.
 */
package demo.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import demo.game.HttpData;
import demo.game.SDKConfig;

/**
 * 微信回调页: WeChat opens it with its answer. A login code goes to the game API, and the answer
 * goes on to WxRegApi.loginCallBack.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private String TAG = "WXEntryActivity::";
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, SDKConfig.WX_APP_ID, false);
        if (!api.handleIntent(getIntent(), this)) {
            // 不是微信的回调
            finish();
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        Log.d(TAG, "onResp type: " + baseResp.getType() + " errCode: " + baseResp.errCode);
        if (baseResp instanceof SendAuth.Resp) {
            // The callback is read now, so the later server reply goes to the callback that was
            // set when WeChat answered. It must not be null for a login answer.
            final WxRegApi.CallBack callBack = WxRegApi.loginCallBack;
            if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
                // 用 code 换取用户信息
                HttpData.wxLogin(((SendAuth.Resp) baseResp).code, new HttpData.CallBack() {
                    @Override
                    public void func(String data) {
                        callBack.func(data);
                    }
                });
            } else {
                // 拒绝或取消
                callBack.func("");
            }
        }
        // The page closes at once, before the server replies. The reply still arrives because the
        // callback was captured above.
        finish();
    }
}
