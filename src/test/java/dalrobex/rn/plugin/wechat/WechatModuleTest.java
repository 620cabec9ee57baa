/*
 * Tests the WeChat module's requests and the response path through WXEntryActivity. Without an
 * installed WeChat app the SDK sends nothing. installWeChat therefore swaps the module's private
 * wxApi field for a proxy that answers sendReq with true and passes every other call to the real
 * SDK object. A test then finds the pending promise's key, builds a response and hands it to a
 * created WXEntryActivity, which settles and removes that promise. Share keys are the share type
 * followed by the send time in milliseconds.
 */
package dalrobex.rn.plugin.wechat;

import android.graphics.Bitmap;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import dalrobex.rn.plugin.JsHost;
import dalrobex.rn.plugin.JsHost.JsPromise;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WechatModuleTest {

    private final JsHost host = new JsHost();
    private final WechatModule wechat = host.module("Wechat");

    /** Plays an installed WeChat app, which takes every request; without one the SDK sends none. */
    private void installWeChat() throws Exception {
        // Keeps the real SDK object so the proxy can forward everything except sendReq.
        IWXAPI sdk = wechat.getWxApi();
        Field api = WechatModule.class.getDeclaredField("wxApi");
        // wxApi is private, so reflection is needed to replace it.
        api.setAccessible(true);
        // Answering sendReq with TRUE makes the module treat the request as sent and keep its
        // promise pending.
        api.set(wechat, Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class},
                (proxy, method, args) -> "sendReq".equals(method.getName()) ? Boolean.TRUE : method.invoke(sdk, args)));
    }

    /** WeChat answers through the handler it starts. */
    private static void respond(BaseResp resp) {
        // create() runs onCreate with a plain intent, which finishes the activity. onResp is then
        // called directly, as WeChat's callback would be.
        Robolectric.buildActivity(WXEntryActivity.class).create().get().onResp(resp);
    }

    /** The transaction WeChat echoes back: the share's type and the time it was sent. */
    private String transactionOf(String type, long sentFrom) {
        // Tries every millisecond from the send time to now, because the exact send time is
        // unknown. For example, sending at 1000 with the clock now at 1003 tries text1000 through
        // text1003.
        for (long time = sentFrom; time <= System.currentTimeMillis(); time++) {
            if (wechat.getPromise(type + time) != null) {
                return type + time;
            }
        }
        // null means there is no pending promise of that type in the window.
        return null;
    }

    private static SendMessageToWX.Resp shareResp(String transaction, int errCode, String errStr) {
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.transaction = transaction;
        resp.errCode = errCode;
        resp.errStr = errStr;
        return resp;
    }

    private String imageUrl(int width, int height) throws Exception {
        // A real PNG on disk, addressed by a file: URI, so the module can read and decode it.
        File file = File.createTempFile("share", ".png");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.toURI().toString();
    }

    @Test
    public void signInIsSettledByTheAuthResponse() throws Exception {
        installWeChat();
        JsPromise signIn = new JsPromise();
        wechat.getAuthInfo(signIn.promise);
        // settles(0) drains the looper once and confirms that the sign-in waits for WeChat's
        // answer.
        assertFalse(signIn.settles(0));
        SendAuth.Resp resp = new SendAuth.Resp();
        // The state must equal the key the sign-in's promise is stored under.
        resp.state = "dalrobex_wechat_sdk";
        resp.code = "code-1";
        respond(resp);
        assertEquals("code-1", signIn.value());
        assertNull(wechat.getPromise("dalrobex_wechat_sdk"));
    }

    @Test
    public void sharesToEachSceneAreSettledByTheirResponses() throws Exception {
        installWeChat();
        // A TreeMap sorts the constants for a stable string. The scene numbers are the values
        // passed as the second share argument.
        assertEquals("{SCENE_FAVORITE=2, SCENE_SESSION=0, SCENE_TIMELINE=1}", new java.util.TreeMap<>(wechat.getConstants()).toString());
        // Taken before sending, so transactionOf's search window covers every share's timestamp.
        long sent = System.currentTimeMillis();
        JsPromise text = new JsPromise(), image = new JsPromise(), page = new JsPromise();
        wechat.shareTextMessage("hello", 0, text.promise);
        // The text goes to scene 0, the image to 1 and the page to 2, so each scene is used once.
        wechat.shareImageMessage(imageUrl(300, 200), 1, image.promise);
        wechat.shareUrlMessage("https://example.com", "Title", "Description", imageUrl(50, 50), 2, page.promise);
        for (String type : new String[]{"text", "img", "webpage"}) {
            String transaction = transactionOf(type, sent);
            assertNotNull(type + " waits for its response", transaction);
            // Each response settles only its own promise, and its key is removed straight away.
            respond(shareResp(transaction, BaseResp.ErrCode.ERR_OK, null));
            assertNull(wechat.getPromise(transaction));
        }
        assertNull(text.value());
        assertNull(image.value());
        assertNull(page.value());
    }

    @Test
    public void errorResponseRejectsAndAGoneResponseChangesNothing() throws Exception {
        installWeChat();
        long sent = System.currentTimeMillis();
        JsPromise cancelled = new JsPromise(), later = new JsPromise();
        wechat.shareTextMessage("hello", 0, cancelled.promise);
        String transaction = transactionOf("text", sent);
        // ERR_USER_CANCEL gives code "-2", with the response's errStr as the message.
        respond(shareResp(transaction, BaseResp.ErrCode.ERR_USER_CANCEL, "cancelled"));
        assertEquals("-2: cancelled", cancelled.rejection());

        // Waiting 2 ms makes the second share's timestamp differ from the first, so the two keys
        // cannot collide.
        Thread.sleep(2);
        wechat.shareTextMessage("again", 0, later.promise);
        // Replays the first key, which is already removed: no promise matches, so nothing settles.
        respond(shareResp(transaction, BaseResp.ErrCode.ERR_OK, null));
        assertFalse(later.settles(0));
        // Searching from the first send time now finds only the second share's key, which is still
        // pending.
        assertNotNull(wechat.getPromise(transactionOf("text", sent)));
    }

    @Test
    public void withoutWeChatRequestsRejectAtOnce() throws Exception {
        JsPromise signIn = new JsPromise(), text = new JsPromise();
        wechat.getAuthInfo(signIn.promise);
        wechat.shareTextMessage("hello", 0, text.promise);
        // Without the proxy, sendReq fails and both requests reject at once with code -3.
        assertEquals("-3: sendReq failed", signIn.rejection());
        assertEquals("-3: sendReq failed", text.rejection());
        // A failed send leaves no promise stored under the sign-in state.
        assertNull(wechat.getPromise("dalrobex_wechat_sdk"));
    }

    @Test
    public void unreadableImageRejectsAtOnce() throws Exception {
        JsPromise image = new JsPromise();
        // A file: URI to a file that does not exist, so reading it fails and the share rejects
        // with the generic code.
        wechat.shareImageMessage(new File("/no/such/image.png").toURI().toString(), 0, image.promise);
        assertTrue(image.rejection().startsWith("EUNSPECIFIED"));
    }

    @Test
    public void launchMiniProgramSendsItsRequest() {
        // Takes no promise. The test reads the log entry under tag path to see the path the
        // request carried.
        wechat.launchMiniProgram(0, "gh_0000000000", "pages/index?id=1");
        assertEquals("pages/index?id=1", ShadowLog.getLogsForTag("path").get(0).msg);
    }
}
