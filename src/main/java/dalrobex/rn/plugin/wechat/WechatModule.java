/*
 * Bridges JS to the WeChat open SDK under the module name "Wechat", covering login authorization,
 * mini-program launch, and sharing of text, image or web page messages into a scene constant
 * exported by getConstants. initialize reads the app id from manifest meta-data, creates the
 * IWXAPI handle and registers it, so every request method depends on initialize having run first.
 * Requests that expect a reply store their promise in transactionPromiseMap under the request's
 * state or transaction string. getInstance, getWxApi, getPromise and removePromise are public but
 * unused here, so settling a stored promise after a reply is left to whoever holds the instance.
 */
package dalrobex.rn.plugin.wechat;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class WechatModule extends ReactContextBaseJavaModule {

    private static final String SCENE_SESSION = "SCENE_SESSION";
    private static final String SCENE_TIMELINE = "SCENE_TIMELINE";
    private static final String SCENE_FAVORITE = "SCENE_FAVORITE";
    /**
     * Assigned by every constructor call, so it always points at the most recently constructed
     * module.
     */
    private static WechatModule instance;
    /**
     * Maps a transaction id to the JS promise waiting on it. An entry stays until removePromise is
     * called, or until sendReq fails.
     */
    private Map<String, Promise> transactionPromiseMap = new HashMap<String, Promise>();
    private IWXAPI wxApi;

    public static WechatModule getInstance() {
        return instance;
    }

    public IWXAPI getWxApi() {
        return wxApi;
    }

    public WechatModule(final ReactApplicationContext reactContext) {
        super(reactContext);
        instance = this;
    }

    protected ReactApplicationContext getReactContext() {
        return this.getReactApplicationContext();
    }

    @Override
    public String getName() {
        return "Wechat";
    }

    public Promise getPromise(final String transaction) {
        return transactionPromiseMap.get(transaction);
    }

    public void removePromise(final String transaction) {
        transactionPromiseMap.remove(transaction);
    }

    /**
     * Appends the current millisecond count to the type, e.g. "text" at time 1234 gives
     * "text1234". Two requests of the same type in the same millisecond get the same key, so the
     * second put replaces the first promise.
     */
    private static String buildTransaction(final String type) {
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Any exception here, such as a manifest with no meta-data bundle, is rethrown unchecked. The
     * module therefore fails at setup instead of carrying on with wxApi still null.
     */
    @Override
    public void initialize() {
        super.initialize();
        try {
            ApplicationInfo applicationInfo = getReactContext().getPackageManager().getApplicationInfo(getReactContext().getPackageName(), PackageManager.GET_META_DATA);
            String appid = applicationInfo.metaData.getString("dalrobex.rn.plugin.wechat.appid");
            // The third argument of createWXAPI is the SDK's checkSignature flag.
            wxApi = WXAPIFactory.createWXAPI(getReactContext(), appid, true);
            wxApi.registerApp(appid);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        constants.put(SCENE_SESSION, SendMessageToWX.Req.WXSceneSession);
        constants.put(SCENE_TIMELINE, SendMessageToWX.Req.WXSceneTimeline);
        constants.put(SCENE_FAVORITE, SendMessageToWX.Req.WXSceneFavorite);
        return constants;
    }

    @ReactMethod
    public void getAuthInfo(final Promise promise) {
        // Because state is a fixed string, it also serves as the map key. A second call made
        // before the first is settled replaces the stored promise, leaving the earlier one
        // unsettled.
        SendAuth.Req request = new SendAuth.Req();
        request.scope = "snsapi_userinfo";
        request.state = "dalrobex_wechat_sdk";
        transactionPromiseMap.put(request.state, promise);
        // A request the SDK does not send (no WeChat app, or bad arguments) gets no response.
        if (!wxApi.sendReq(request)) {
            transactionPromiseMap.remove(request.state);
            promise.reject(String.valueOf(BaseResp.ErrCode.ERR_SENT_FAILED), "sendReq failed");
        }
    }

    @ReactMethod
    public void launchMiniProgram(final int miniProgramType, final String userName, final String path) {
        Log.d("path", path);
        WXLaunchMiniProgram.Req request = new WXLaunchMiniProgram.Req();
        request.userName = userName;
        request.path = path;
        request.miniprogramType = miniProgramType;
        wxApi.sendReq(request);
    }

    /**
     * Shared tail of the three share methods. It wraps the message in a request, tags it with a
     * fresh transaction key, parks the promise under that key, and sends it.
     */
    private void shareMessage(final WXMediaMessage message, final String transaction, final Integer scene, final Promise promise) {
        SendMessageToWX.Req request = new SendMessageToWX.Req();
        request.transaction = buildTransaction(transaction);
        request.message = message;
        request.scene = scene;
        // The promise goes into the map before sendReq, so it is already present whenever a reply
        // for this transaction arrives.
        transactionPromiseMap.put(request.transaction, promise);
        if (!wxApi.sendReq(request)) {
            transactionPromiseMap.remove(request.transaction);
            promise.reject(String.valueOf(BaseResp.ErrCode.ERR_SENT_FAILED), "sendReq failed");
        }
    }

    @ReactMethod
    public void shareTextMessage(final String text, final Integer scene, final Promise promise) {
        WXTextObject textObject = new WXTextObject();
        textObject.text = text;
        WXMediaMessage mediaMessage = new WXMediaMessage();
        mediaMessage.mediaObject = textObject;
        mediaMessage.description = text;
        shareMessage(mediaMessage, "text", scene, promise);
    }

    @ReactMethod
    public void shareImageMessage(final String imgPath, final Integer scene, final Promise promise) {
        try {
            // The whole image is read from any scheme java.net.URL supports, on the calling
            // thread. If the data cannot be decoded, decodeStream returns null and a later step
            // throws, so the catch rejects the promise without sending anything.
            InputStream imgStream = new URL(imgPath).openStream();
            Bitmap bmp = BitmapFactory.decodeStream(imgStream);
            imgStream.close();
            WXImageObject imageObject = new WXImageObject(bmp);
            WXMediaMessage mediaMessage = new WXMediaMessage();
            mediaMessage.mediaObject = imageObject;
            // The thumbnail is always 100x100, so non-square images are stretched to fit.
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 100, 100, true);
            bmp.recycle();
            mediaMessage.thumbData = bmpToByteArray(thumbBmp, true);
            shareMessage(mediaMessage, "img", scene, promise);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    /**
     * Encodes as PNG, which is lossless; Android ignores the quality value of 100 for that format.
     * The bitmap is recycled after compressing when needRecycle is set, and the returned bytes are
     * used as the message's thumbData.
     */
    private static byte[] bmpToByteArray(final Bitmap bitmap, final boolean needRecycle) throws IOException {
        ByteArrayOutputStream output = null;
        try {
            output = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            if (needRecycle) {
                bitmap.recycle();
            }
            return output.toByteArray();
        } finally {
            output.close();
        }
    }

    @ReactMethod
    public void shareUrlMessage(final String url, final String title, final String description, final String thumbImage, final Integer scene, final Promise promise) {
        try {
            WXWebpageObject webpageObject = new WXWebpageObject();
            webpageObject.webpageUrl = url;
            WXMediaMessage mediaMessage = new WXMediaMessage(webpageObject);
            mediaMessage.title = title;
            mediaMessage.description = description;
            InputStream thumbStream = new URL(thumbImage).openStream();
            Bitmap bmp = BitmapFactory.decodeStream(thumbStream);
            thumbStream.close();
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 100, 100, true);
            bmp.recycle();
            mediaMessage.thumbData = bmpToByteArray(thumbBmp, true);
            shareMessage(mediaMessage, "webpage", scene, promise);
        } catch (Exception e) {
            promise.reject(e);
        }
    }


}
