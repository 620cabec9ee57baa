/*
 * Drives the Alipay module through JsHost. The SDK's AuthTask and PayTask answer refused or unpaid
 * unless a test switches them. The After method switches both back, so no test sees another test's
 * setting. Share calls are checked through the intent the module starts, read from Robolectric's
 * queue of started activities.
 */
package dalrobex.rn.plugin.alipay;

import android.content.Intent;

import com.alipay.sdk.app.AuthTask;
import com.alipay.sdk.app.PayTask;
import com.facebook.react.bridge.ReadableMap;

import dalrobex.rn.plugin.JsHost;
import dalrobex.rn.plugin.JsHost.JsPromise;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlipayModuleTest {

    private final JsHost host = new JsHost();
    private final AlipayModule alipay = host.module("Alipay");

    @After
    public void answerUnpaidAgain() {
        // Runs after each test even when that test fails, restoring the refused and unpaid
        // defaults.
        PayTask.setPaidForTest(false);
        AuthTask.setGrantedForTest(false);
    }

    @Test
    public void authorizationResolvesTheParsedResultOnlyWhenGranted() throws Exception {
        JsPromise refused = new JsPromise();
        alipay.getAuthInfo("app_id=2021000000000000&target_id=t1", refused.promise);
        // A refusal arrives as a rejection with code "-101", not as a result map.
        assertEquals("-101: failed", refused.rejection());

        AuthTask.setGrantedForTest(true);
        JsPromise granted = new JsPromise();
        // The trailing empty alipay_open_id checks that an empty value survives parsing as an
        // empty string instead of being dropped.
        alipay.getAuthInfo("app_id=2021000000000000&target_id=t1&alipay_open_id=", granted.promise);
        ReadableMap result = (ReadableMap) granted.value();
        // The request has no success or result_code pairs, so those come from the granted answer.
        // target_id and alipay_open_id come back from the request's own pairs.
        assertEquals("true", result.getString("success"));
        assertEquals("200", result.getString("result_code"));
        assertEquals("t1", result.getString("target_id"));
        assertEquals("", result.getString("alipay_open_id"));
    }

    @Test
    public void paymentResolvesEveryResponseFieldOnlyWhenPaid() throws Exception {
        JsPromise unpaid = new JsPromise();
        alipay.pay("out_trade_no=42&total_amount=9.90", unpaid.promise);
        assertEquals("-101: failed", unpaid.rejection());

        PayTask.setPaidForTest(true);
        JsPromise paid = new JsPromise();
        alipay.pay("out_trade_no=42&total_amount=9.90", paid.promise);
        ReadableMap response = (ReadableMap) paid.value();
        // Each request field comes back under its own name, with its value kept as a string.
        assertEquals("42", response.getString("out_trade_no"));
        assertEquals("9.90", response.getString("total_amount"));
    }

    @Test
    public void sharesReachTheAlipayAppWithTheTrimmedAppId() throws Exception {
        JsPromise text = new JsPromise();
        alipay.shareTextMessage("hello", 0, text.promise);
        // Shares resolve with null.
        assertNull(text.value());
        // getNextStartedActivity removes the intent from the queue, so each share's intent is read
        // right after that share.
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The app id is read from the test app's meta-data and sent as an extra alongside the
        // content.
        assertEquals("2021000000000000", request.getStringExtra("alipay_share_app_id"));
        assertEquals("hello", request.getStringExtra("text"));

        // This promise is not awaited; only the intent is checked.
        alipay.shareImageMessage("https://example.com/a.png", 0, new JsPromise().promise);
        request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://example.com/a.png", request.getStringExtra("imageUrl"));

        JsPromise page = new JsPromise();
        alipay.shareUrlMessage("https://example.com", "Title", "Description", "https://example.com/t.png", 0, page.promise);
        assertNull(page.value());
        request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://example.com", request.getStringExtra("webpageUrl"));
        assertEquals("Title", request.getStringExtra("title"));
        assertEquals("Description", request.getStringExtra("description"));
        assertEquals("https://example.com/t.png", request.getStringExtra("thumbUrl"));
    }

    @Test
    public void shareRejectsAnAppIdTooShortToTrim() throws Exception {
        // Overwriting the meta-data bundle the module reads, with a one-character app id, makes
        // the share fail inside the module with the generic code.
        JsHost.metaData().putString("dalrobex.rn.plugin.alipay.appid", "x");
        JsPromise share = new JsPromise();
        alipay.shareTextMessage("hello", 0, share.promise);
        assertTrue(share.rejection().startsWith("EUNSPECIFIED"));
        // null confirms that no intent went out for the failed share.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
