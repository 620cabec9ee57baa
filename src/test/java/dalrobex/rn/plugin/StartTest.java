/*
 * Checks through JsHost that the package yields exactly the five modules, keyed by name and in
 * registration order, and that it yields no view managers.
 */
package dalrobex.rn.plugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void packageCreatesTheFiveModulesAndNoViews() {
        JsHost host = new JsHost();
        assertEquals(Arrays.asList("Alipay", "Baidu", "Common", "Wechat", "XiaomiPush"), new ArrayList<>(host.modules.keySet()));
        assertTrue(new RNPluginPackage().createViewManagers(host.context).isEmpty());
    }
}
