package dalrobex.rn.plugin;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import dalrobex.rn.plugin.JsHost.JsPromise;
import dalrobex.rn.plugin.alipay.AlipayModule;
import dalrobex.rn.plugin.baidu.BaiduModule;
import dalrobex.rn.plugin.common.CommonModule;
import dalrobex.rn.plugin.wechat.WechatModule;
import dalrobex.rn.plugin.xiaomipush.XiaomiPushModule;
import io.rong.push.PushManager;
import io.rong.push.platform.hms.HWPushOK;
import io.rong.push.pushconfig.PushConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays React Native's part once: builds the context, resumes the host with an activity, creates
 * the modules from the package, and calls one method of each as JavaScript would, printing what
 * each promise settles with and each event emitted. Run it with README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        JsHost host = new JsHost();
        ReactApplicationContext context = host.context;
        Map<String, NativeModule> modules = host.modules;
        for (NativeModule module : modules.values()) {
            System.out.println(module.getName() + " constants: " + ((ReactContextBaseJavaModule) module).getConstants());
        }

        call("Alipay.shareTextMessage", promise -> ((AlipayModule) modules.get("Alipay")).shareTextMessage("Hello from Alipay", 0, promise));
        call("Alipay.pay", promise -> ((AlipayModule) modules.get("Alipay")).pay("app_id=2021000000000000&out_trade_no=42&total_amount=9.90", promise));

        BaiduModule baidu = (BaiduModule) modules.get("Baidu");
        // The synthesizer is built on a background thread; until then JavaScript retries.
        for (int i = 0; i < 20 && !call("Baidu.synthesize", promise -> baidu.synthesize("你好，世界", promise)); i++) {
            Thread.sleep(100);
        }

        call("Common.getNativeProperty", promise -> ((CommonModule) modules.get("Common")).getNativeProperty("dalrobex.rn.plugin.wechat.appid", promise));

        // No WeChat app is installed here, so the SDK sends nothing and the sign-in rejects.
        call("Wechat.getAuthInfo", promise -> ((WechatModule) modules.get("Wechat")).getAuthInfo(promise));

        call("XiaomiPush.startWork", promise -> ((XiaomiPushModule) modules.get("XiaomiPush")).startWork(promise));
        Map<String, String> extra = new HashMap<>();
        extra.put("orderId", "42");
        extra.put("mrt", "dropped");
        MiPushClient.push(context, PushMessageReceiver.TYPE_PASS_THROUGH, new MiPushMessage("Order", "Your order shipped", extra));
        JsHost.idleMainLooper();
        for (Object[] event : context.getEmittedEvents()) {
            System.out.println("event " + event[0] + ": " + event[1]);
        }

        new HWPushOK().register(context, new PushConfig());
        JsHost.idleMainLooper();
        System.out.println("HWPushOK.register -> PushManager: " + PushManager.getInstance().getResponses());

        context.onHostDestroy();
        call("Baidu.speak after host destroy", promise -> baidu.speak("gone", promise));
    }

    private interface JsCall {
        void call(Promise promise) throws Exception;
    }

    /** Calls as JavaScript would and prints the outcome; true when the promise resolved. */
    private static boolean call(String name, JsCall jsCall) throws Exception {
        JsPromise promise = new JsPromise();
        jsCall.call(promise.promise);
        promise.settles(5000);
        System.out.println(name + " " + promise);
        return promise.isResolved();
    }
}
