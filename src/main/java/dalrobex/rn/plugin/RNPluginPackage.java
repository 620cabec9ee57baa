/*
 * Registers the library's native side with React Native. The host calls createNativeModules with
 * its application context and gets a new module of each kind bound to that context.
 * createViewManagers supplies no views.
 */
package dalrobex.rn.plugin;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import dalrobex.rn.plugin.alipay.AlipayModule;
import dalrobex.rn.plugin.baidu.BaiduModule;
import dalrobex.rn.plugin.common.CommonModule;
import dalrobex.rn.plugin.wechat.WechatModule;
import dalrobex.rn.plugin.xiaomipush.XiaomiPushModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The library's start: an app adds this package to its React Native host, which then creates the
 * modules "Alipay", "Baidu", "Common", "Wechat" and "XiaomiPush".
 */
public class RNPluginPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds a new list, so each call creates a fresh set of modules. The add order
        // is the order StartTest expects through JsHost's insertion-ordered map.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new AlipayModule(reactContext));
        modules.add(new BaiduModule(reactContext));
        modules.add(new CommonModule(reactContext));
        modules.add(new WechatModule(reactContext));
        modules.add(new XiaomiPushModule(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The library offers no native UI components, so there are no view managers to hand out.
        return Collections.emptyList();
    }
}
