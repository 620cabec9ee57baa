/*
 * Checks that both HWPushOK classes, this package's and the hms one, report their token request to
 * the PushManager singleton only after the main looper runs, and only when the context has an
 * activity.
 */
package io.rong.push.platform;

import com.facebook.react.bridge.ReactApplicationContext;

import dalrobex.rn.plugin.JsHost;
import io.rong.push.PushManager;
import io.rong.push.pushconfig.PushConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HWPushOKTest {

    /**
     * The PushManager singleton keeps this list across tests, so each check works from the size
     * taken before it.
     */
    private final List<String> responses = PushManager.getInstance().getResponses();

    @Test
    public void bothClassesHandTheTokenResultToPushManager() {
        ReactApplicationContext context = new JsHost().context;
        IPush[] pushes = {new HWPushOK(), new io.rong.push.platform.hms.HWPushOK()};
        for (IPush push : pushes) {
            int before = responses.size();
            push.register(context, new PushConfig());
            // Nothing is recorded during register itself, and the single response appears only
            // after the main looper is idled.
            assertEquals(before, responses.size());
            JsHost.idleMainLooper();
            assertEquals(before + 1, responses.size());
            assertEquals("HUAWEI request_token 0", responses.get(before));
        }
    }

    @Test
    public void connectFailsWithoutAnActivity() {
        int before = responses.size();
        // A bare ReactApplicationContext has no current activity until onHostResume, so neither
        // class records a response.
        new HWPushOK().register(new ReactApplicationContext(RuntimeEnvironment.getApplication()), new PushConfig());
        new io.rong.push.platform.hms.HWPushOK().register(new ReactApplicationContext(RuntimeEnvironment.getApplication()), new PushConfig());
        JsHost.idleMainLooper();
        assertEquals(before, responses.size());
    }
}
