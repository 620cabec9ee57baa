package dalrobex.rn.plugin;

import android.app.Activity;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import dalrobex.rn.plugin.alipay.AlipayModule;
import dalrobex.rn.plugin.baidu.BaiduModule;
import dalrobex.rn.plugin.common.CommonModule;
import dalrobex.rn.plugin.wechat.WXEntryActivity;
import dalrobex.rn.plugin.wechat.WechatModule;
import dalrobex.rn.plugin.xiaomipush.XiaomiPushModule;
import io.rong.push.PushManager;
import io.rong.push.platform.hms.HWPushOK;
import io.rong.push.pushconfig.PushConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays React Native's part once: builds the context, resumes the host with an activity, creates
 * the modules from the package, and calls one method of each as JavaScript would, printing what
 * each promise settles with and each event emitted. Run it with README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    private CountDownLatch settled;
    private boolean resolved;

    @Test
    public void run() throws Exception {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        Map<String, NativeModule> modules = new HashMap<>();
        for (NativeModule module : new RNPluginPackage().createNativeModules(context)) {
            module.initialize();
            modules.put(module.getName(), module);
            System.out.println(module.getName() + " constants: " + ((ReactContextBaseJavaModule) module).getConstants());
        }

        call("Alipay.shareTextMessage", promise -> ((AlipayModule) modules.get("Alipay")).shareTextMessage("Hello from Alipay", 0, promise));
        call("Alipay.pay", promise -> ((AlipayModule) modules.get("Alipay")).pay("app_id=2021000000000000&out_trade_no=42&total_amount=9.90", promise));

        BaiduModule baidu = (BaiduModule) modules.get("Baidu");
        // The synthesizer is built on a background thread; until then calls reject.
        for (int i = 0; i < 50 && !call("Baidu.setVolume", promise -> baidu.setVolume(9, promise)); i++) {
            Thread.sleep(100);
        }
        call("Baidu.synthesize", promise -> baidu.synthesize("你好，世界", promise));

        call("Common.getNativeProperty", promise -> ((CommonModule) modules.get("Common")).getNativeProperty("dalrobex.rn.plugin.wechat.appid", promise));

        call("Wechat.getAuthInfo", promise -> {
            ((WechatModule) modules.get("Wechat")).getAuthInfo(promise);
            // WeChat answers through the response handler it starts.
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.state = "dalrobex_wechat_sdk";
            resp.code = "auth-code-from-wechat";
            Robolectric.buildActivity(WXEntryActivity.class).create().get().onResp(resp);
        });

        call("XiaomiPush.startWork", promise -> ((XiaomiPushModule) modules.get("XiaomiPush")).startWork(promise));
        Map<String, String> extra = new HashMap<>();
        extra.put("orderId", "42");
        extra.put("mrt", "dropped");
        MiPushClient.push(context, PushMessageReceiver.TYPE_PASS_THROUGH, new MiPushMessage("Order", "Your order shipped", extra));
        shadowOf(context.getMainLooper()).idle();
        for (Object[] event : context.getEmittedEvents()) {
            System.out.println("event " + event[0] + ": " + event[1]);
        }

        new HWPushOK().register(context, new PushConfig());
        shadowOf(context.getMainLooper()).idle();
        System.out.println("HWPushOK.register -> PushManager: " + PushManager.getInstance().getLastResponse());

        context.onHostDestroy();
        call("Baidu.speak after host destroy", promise -> baidu.speak("gone", promise));
    }

    private interface JsCall {
        void call(Promise promise) throws Exception;
    }

    /** Calls as JavaScript would and prints the outcome; true when the promise resolved. */
    private boolean call(String name, JsCall jsCall) throws Exception {
        settled = new CountDownLatch(1);
        resolved = false;
        jsCall.call(new PromiseImpl(
                args -> print(name + " resolved: " + args[0], true),
                args -> print(name + " rejected: " + Arrays.toString(args), false)));
        for (int i = 0; i < 100 && settled.getCount() > 0; i++) {
            shadowOf(RuntimeEnvironment.getApplication().getMainLooper()).idle();
            settled.await(50, TimeUnit.MILLISECONDS);
        }
        if (settled.getCount() > 0) {
            System.out.println(name + " did not settle");
        }
        return resolved;
    }

    private void print(String line, boolean resolved) {
        System.out.println(line);
        this.resolved = resolved;
        settled.countDown();
    }
}
