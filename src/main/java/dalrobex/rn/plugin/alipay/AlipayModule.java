/*
 * Bridges an Alipay SDK to React Native under the module name "Alipay", offering authorization,
 * payment and three kinds of share. Authorization and payment each start a new thread that runs
 * the SDK task against the current activity and settles the caller's promise from the returned
 * map. The share methods wrap their content in an APMediaMessage and hand it to shareMessage.
 * shareMessage builds the API from the manifest app id, sends the request and keeps the promise in
 * sharePromise, which onResp later reads and clears. The putJSValue, pushJSValue and toJSValue
 * helpers turn Java maps, arrays and collections into bridge maps and arrays.
 */
package dalrobex.rn.plugin.alipay;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.alipay.sdk.app.AuthTask;
import com.alipay.sdk.app.PayTask;
import com.alipay.share.sdk.openapi.APAPIFactory;
import com.alipay.share.sdk.openapi.APImageObject;
import com.alipay.share.sdk.openapi.APMediaMessage;
import com.alipay.share.sdk.openapi.APTextObject;
import com.alipay.share.sdk.openapi.APWebPageObject;
import com.alipay.share.sdk.openapi.BaseReq;
import com.alipay.share.sdk.openapi.BaseResp;
import com.alipay.share.sdk.openapi.IAPAPIEventHandler;
import com.alipay.share.sdk.openapi.IAPApi;
import com.alipay.share.sdk.openapi.SendMessageToZFB;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlipayModule extends ReactContextBaseJavaModule implements IAPAPIEventHandler {

    /**
     * Log tag set to the fully qualified class name; initialize uses it when logging failures.
     */
    private static final String TAG = AlipayModule.class.getName();

    protected ReactApplicationContext getReactContext() {
        return this.getReactApplicationContext();
    }

    public AlipayModule(ReactApplicationContext context) {
        super(context);
    }

    /**
     * Stores one value under name; a null map is ignored and a null value becomes an explicit JS
     * null. Anything the checks below do not match, such as a String or an enum, is stored as its
     * toString text, so only WritableMap and WritableArray values are stored nested rather than
     * flattened to a string.
     */
    private void putJSValue(WritableMap map, String name, Object value) {
        if (map == null) {
            return;
        }
        if (value == null) {
            map.putNull(name);
        } else {
            Class clazz = value.getClass();
            if (Long.class.equals(clazz) || long.class.equals(clazz)
                    || Integer.class.equals(clazz) || int.class.equals(clazz)) {
                // Integer and Long values go through their decimal text into BigDecimal.intValue,
                // which keeps only the low 32 bits, so 4294967297L (2^32 + 1) is stored as 1.
                map.putInt(name, new BigDecimal(value + "").intValue());
            } else if (Float.class.equals(clazz) || float.class.equals(clazz)
                    || Double.class.equals(clazz) || double.class.equals(clazz)) {
                map.putDouble(name, (double) value);
            } else if (Boolean.class.equals(clazz) || boolean.class.equals(clazz)) {
                map.putBoolean(name, (boolean) value);
            } else if (WritableMap.class.isAssignableFrom(clazz)) {
                map.putMap(name, (WritableMap) value);
            } else if (WritableArray.class.isAssignableFrom(clazz)) {
                map.putArray(name, (WritableArray) value);
            } else {
                map.putString(name, value + "");
            }
        }

    }

    /**
     * Array counterpart of putJSValue, with the same type order, int truncation and string
     * fallback, appending to the end instead of storing under a key.
     */
    private void pushJSValue(WritableArray array, Object value) {
        if (array == null) {
            return;
        }
        if (value == null) {
            array.pushNull();
        } else {
            Class clazz = value.getClass();
            if (Long.class.equals(clazz) || long.class.equals(clazz)
                    || Integer.class.equals(clazz) || int.class.equals(clazz)) {
                array.pushInt(new BigDecimal(value + "").intValue());
            } else if (Float.class.equals(clazz) || float.class.equals(clazz)
                    || Double.class.equals(clazz) || double.class.equals(clazz)) {
                array.pushDouble((double) value);
            } else if (Boolean.class.equals(clazz) || boolean.class.equals(clazz)) {
                array.pushBoolean((boolean) value);
            } else if (WritableMap.class.isAssignableFrom(clazz)) {
                array.pushMap((WritableMap) value);
            } else if (WritableArray.class.isAssignableFrom(clazz)) {
                array.pushArray((WritableArray) value);
            } else {
                array.pushString(value + "");
            }
        }

    }

    /**
     * Converts recursively: each child is converted first and then placed with putJSValue or
     * pushJSValue, so a Map of Lists becomes a bridge map of bridge arrays. Anything that is not a
     * Map, Object array or Collection, including null, is returned unchanged.
     */
    private Object toJSValue(Object value) {
        if (value instanceof Map) {
            WritableMap jsMap = Arguments.createMap();
            Map map = (Map) value;
            for (Object key : map.keySet()) {
                // Keys are cast to String, so a map with a non-String key throws
                // ClassCastException.
                String keyName = (String) key;
                Object v = map.get(key);
                v = toJSValue(v);
                putJSValue(jsMap, keyName, v);
            }
            value = jsMap;
        } else if (value instanceof Object[]) {
            WritableArray jsArray = Arguments.createArray();
            Object[] array = (Object[]) value;
            for (Object o : array) {
                o = toJSValue(o);
                pushJSValue(jsArray,o);
            }
            value = jsArray;
        } else if (value instanceof Collection) {
            WritableArray jsArray = Arguments.createArray();
            Collection collection = (Collection) value;
            // The collection is first turned into an array, so its iteration order, such as
            // insertion order for a list, sets the order of the bridge array.
            Object[] array = collection.toArray();
            for (Object o : array) {
                o = toJSValue(o);
                pushJSValue(jsArray,o);
            }
            value = jsArray;
        }
        return value;
    }


    /**
     * Promise of the most recent share request; each shareMessage call overwrites it and onResp
     * clears it after use, so only the latest share is tracked.
     */
    private Promise sharePromise;
    /**
     * Runs AuthTask.authV2 with infoStr on a new thread because the call blocks until the
     * authorization flow returns. The promise resolves with the parsed key/value map only when its
     * success entry is the text "true"; otherwise it rejects with code "-101".
     */
    @ReactMethod
    public void getAuthInfo(final String infoStr, final Promise promise) {

        Runnable authRun = new Runnable() {


            @Override
            public void run() {
                AuthTask alipay = new AuthTask(AlipayModule.this.getReactContext().getCurrentActivity());
                Map<String,String> result = alipay.authV2(infoStr,true);
                String resultInfo = result.get("result");
                // An empty result string leaves nothing to parse, so the promise is rejected
                // before splitting.
                if (resultInfo.isEmpty()){
                    promise.reject("-101","failed");
                    return;
                }
                // The result is read as "&"-separated key=value pairs. Only the text between the
                // first and second "=" is kept, so "a=b=c" stores a -> b, and "a=" or "a" stores
                // a -> "".
                String []params = resultInfo.split("&");
                WritableMap jsResult = Arguments.createMap();
                for (String param : params){
                    String []key_value = param.split("=");
                    jsResult.putString(key_value[0],key_value.length > 1 ? key_value[1] : "");
                }

                // Example: a result of "success=true&auth_code=X" yields {success: "true",
                // auth_code: "X"} and resolves; "success=false" rejects.
                String success = jsResult.getString("success");
                if ("true".equals(success)){
                    promise.resolve(jsResult);
                }else {
                    promise.reject("-101","failed");
                }

            }
        };
        // 在子线程中调用
        Thread authThread = new Thread(authRun);
        // The thread is started and not joined, so getAuthInfo returns at once and the promise
        // settles later from the worker thread.
        authThread.start();
    }

    /**
     * Builds the Alipay API from the manifest app id and has it handle the current activity's
     * intent, with this module as the event handler. Any failure, such as missing metadata or no
     * current activity, is only logged.
     */
    @Override
    public void initialize() {
        super.initialize();
        try {
            PackageManager packageManager = this.getReactContext().getPackageManager();
            ApplicationInfo applicationInfo= packageManager.getApplicationInfo(this.getReactContext().getPackageName(), PackageManager.GET_META_DATA);
            String alipay_app_id = applicationInfo.metaData.getString("dalrobex.rn.plugin.alipay.appid");
            // The stored value has its first and last characters dropped, so a value of length n
            // yields the n - 2 characters between them; a value shorter than two characters
            // throws, and the exception is logged.
            alipay_app_id = alipay_app_id.substring(1,alipay_app_id.length()-1);
            IAPApi api = APAPIFactory.createZFBApi(this.getReactContext(), alipay_app_id, false);
            api.handleIntent(this.getReactContext().getCurrentActivity().getIntent(), this);
        }catch (Exception e){
            Log.e(TAG,e.getMessage(),e);
        }

    }

    /**
     * Used by all three share methods: derives the app id the same way as initialize, creates a
     * fresh API object and sends the request. Any exception from the lookup or the send rejects
     * the promise with that exception.
     */
    private void shareMessage(APMediaMessage message, Promise promise){
        try {
            PackageManager packageManager = this.getReactContext().getPackageManager();
            ApplicationInfo applicationInfo= packageManager.getApplicationInfo(this.getReactContext().getPackageName(), PackageManager.GET_META_DATA);
            String alipay_app_id = applicationInfo.metaData.getString("dalrobex.rn.plugin.alipay.appid");
            alipay_app_id = alipay_app_id.substring(1,alipay_app_id.length() - 1);
            IAPApi api = APAPIFactory.createZFBApi(this.getReactContext(), alipay_app_id, false);
            SendMessageToZFB.Req req = new SendMessageToZFB.Req();
            req.message = message;
            api.sendReq(req);
            // The promise is kept for onResp and then resolved here, so the JS caller sees success
            // as soon as the request is sent, not when the share finishes.
            this.sharePromise = promise;
            promise.resolve(null);
        }catch (Exception e){
            promise.reject(e);
        }
    }

    /**
     * Shares plain text; only the text field of the text object is set.
     */
    @ReactMethod
    public void shareTextMessage(String text, Integer to,Promise promise){
        APTextObject textObject = new APTextObject();
        textObject.text = text;

        APMediaMessage message = new APMediaMessage();
        message.mediaObject = textObject;

        shareMessage(message,promise);
    }

    /**
     * Shares an image given by URL; it is referenced through imageUrl and not loaded here.
     */
    @ReactMethod
    public void shareImageMessage(String imgUrl, Integer to,Promise promise){
        APImageObject object = new APImageObject();
        object.imageUrl = imgUrl;

        APMediaMessage message = new APMediaMessage();
        message.mediaObject = object;

        shareMessage(message,promise);
    }
    /**
     * Shares a web page link: url goes on the page object, while title, description and thumbUrl
     * go on the enclosing message.
     */
    @ReactMethod
    public void shareUrlMessage(String url,String title,String description,String thumbUrl, Integer to,Promise promise){
        APWebPageObject object = new APWebPageObject();
        object.webpageUrl = url;

        APMediaMessage message = new APMediaMessage();
        message.title = title;
        message.description = description;
        message.mediaObject = object;
        message.thumbUrl = thumbUrl;

        shareMessage(message,promise);
    }

    /**
     * Runs PayTask.payV2 on a new thread, as getAuthInfo does. To resolve, resultStatus must be
     * "9000" and the result string must parse as JSON holding an "alipay_trade_app_pay_response"
     * object.
     */
    @ReactMethod
    public void pay(final String payInfoStr, final Promise promise) {

        Runnable payRun = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(AlipayModule.this.getReactContext().getCurrentActivity());
                Map<String,String> result = alipay.payV2(payInfoStr,true);
                String resultInfo = result.get("result");
                String resultStatus = result.get("resultStatus");
                // An empty result rejects with "-101" before any JSON parsing.
                if (resultInfo.isEmpty()){
                    promise.reject("-101","failed");
                    return;
                }
                try {
                    JSONObject obj = new JSONObject(resultInfo);
                    // getJSONObject throws if the key is missing or not an object, and the catch
                    // below turns that into a rejection carrying the exception; this happens
                    // before resultStatus is checked.
                    JSONObject resp = obj.getJSONObject("alipay_trade_app_pay_response");
                    // Each key of the response object is copied as a string, so
                    // {"code":"10000","out_trade_no":"A1"} resolves as that same map. A status
                    // such as "6001" rejects with "-101" even when the JSON is valid.
                    if ("9000".equals(resultStatus)){
                        WritableMap resultMap = Arguments.createMap();
                        JSONArray resultKeys = resp.names();
                        for (int i=0;i<resultKeys.length();i++){
                            String key = resultKeys.getString(i);
                            resultMap.putString(key,resp.getString(key));
                        }
                        promise.resolve(resultMap);
                    }else {
                        promise.reject("-101","failed");
                    }
                }catch (Exception e){
                    promise.reject(e);
                }

            }
        };
        // 在子线程中调用
        Thread payThread = new Thread(payRun);
        payThread.start();
    }

    /**
     * React Native exposes the module to JavaScript under this name, as NativeModules.Alipay.
     */
    @Override
    public String getName() {
        return "Alipay";
    }

    /**
     * Incoming requests from the share API are ignored.
     */
    @Override
    public void onReq(BaseReq baseReq) {

    }

    /**
     * Settles the stored share promise from the response: errCode 0 resolves, and any other code
     * rejects with "-101" and the response's errStr. With no stored promise the response is
     * dropped, and because the field is cleared afterwards, a repeated response is dropped too.
     */
    @Override
    public void onResp(BaseResp baseResp) {
        if (this.sharePromise == null){
            return;
        }
        if (baseResp.errCode == 0){
            this.sharePromise.resolve(null);
        }else {
            this.sharePromise.reject("-101",baseResp.errStr);
        }
        this.sharePromise = null;
    }
}
