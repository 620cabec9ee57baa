/*
 * Relays WeChat's callback intent to the module's SDK instance and closes at once. The SDK reports
 * the result to onResp, which looks up the promise stored under the response's key, settles it and
 * removes it.
 */
package dalrobex.rn.plugin.wechat;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.react.bridge.Promise;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * WeChat's response handler, started by WeChat as <app package>.wxapi.WXEntryActivity. It settles
 * the promise that WechatModule keeps under the response's transaction (a sign-in's state).
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WechatModule module = WechatModule.getInstance();
        // Without a live module or SDK instance the intent is dropped, but the activity still
        // finishes below.
        if (module != null && module.getWxApi() != null) {
            module.getWxApi().handleIntent(getIntent(), this);
        }
        // The activity has no layout and only relays, so finishing right away returns the user to
        // the app.
        finish();
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        WechatModule module = WechatModule.getInstance();
        // Sign-in responses carry their key in state (the tests use dalrobex_wechat_sdk). Every
        // other response echoes the request's transaction.
        String transaction = baseResp instanceof SendAuth.Resp ? ((SendAuth.Resp) baseResp).state : baseResp.transaction;
        Promise promise = module == null ? null : module.getPromise(transaction);
        // An unknown key, such as a response arriving after its promise was settled and removed,
        // is ignored.
        if (promise == null) {
            return;
        }
        if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
            // Success resolves the sign-in code, or null for shares. Any other errCode rejects
            // with the code as text, so user cancel gives code "-2".
            promise.resolve(baseResp instanceof SendAuth.Resp ? ((SendAuth.Resp) baseResp).code : null);
        } else {
            promise.reject(String.valueOf(baseResp.errCode), baseResp.errStr);
        }
        // Removing the entry keeps a repeated response with the same key from reaching a promise
        // that has already settled.
        module.removePromise(transaction);
    }
}
