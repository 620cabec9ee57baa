/*
 * Builds one working plugin environment per instance: an application context resumed with a
 * Robolectric activity, plus the package's modules, each initialized and indexed by getName. Tests
 * call module methods directly with a JsPromise. Its settles loop drains the main looper so that
 * work posted there runs on the test thread. metaData returns the live meta-data bundle, so a test
 * can change a configured value before calling a module.
 */
package dalrobex.rn.plugin;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Plays React Native's part for the tests and the example: the context, the host activity and the modules. */
public class JsHost {

    /**
     * Robolectric's application backs the context, so meta-data and system services come from the
     * test app.
     */
    public final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    /**
     * Insertion order matches the package's list, which StartTest relies on.
     */
    public final Map<String, NativeModule> modules = new LinkedHashMap<>();

    public JsHost() {
        // The host is resumed with a set-up activity before any module is created, so modules find
        // a resumed host with an activity from the start.
        context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        for (NativeModule module : new RNPluginPackage().createNativeModules(context)) {
            // Called once per module right after construction. For Baidu this starts building the
            // synthesizer in the background (see BaiduModuleTest.ready).
            module.initialize();
            modules.put(module.getName(), module);
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends NativeModule> T module(String name) {
        // The cast is unchecked: the caller's target type decides T. An unknown name gives null,
        // and a wrong type fails with ClassCastException at the assignment.
        return (T) modules.get(name);
    }

    /** The app's meta-data as the package manager hands it out. */
    public static Bundle metaData() {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData;
    }

    public static void idleMainLooper() {
        // Runs every task queued on the main looper now, on the calling thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A JavaScript promise that records how it settled. */
    public static class JsPromise {

        /**
         * These fields are volatile because PromiseImpl may call the callbacks from a module's
         * background thread while the test thread polls.
         */
        private volatile Object[] resolved;
        private volatile Object[] rejected;
        /**
         * The resolve callback stores its argument array in resolved, and the reject callback
         * stores its array in rejected.
         */
        public final Promise promise = new PromiseImpl(args -> resolved = args, args -> rejected = args);

        /** Whether it settled within the given time, delivering what the main looper holds meanwhile. */
        public boolean settles(long millis) throws InterruptedException {
            long end = System.currentTimeMillis() + millis;
            // The do-while runs at least once, so settles(0) still drains the looper and checks
            // once. Tests use this to assert that a promise is still pending.
            do {
                idleMainLooper();
                if (isSettled()) {
                    return true;
                }
                // The short pause lets background threads make progress between drains.
                Thread.sleep(10);
            } while (System.currentTimeMillis() < end);
            return false;
        }

        @Override
        public String toString() {
            // A rejection array holds the code first and the message second.
            return resolved != null ? "resolved: " + resolved[0] : rejected != null ? "rejected: " + rejected[0] + ": " + rejected[1] : "pending";
        }

        public boolean isSettled() {
            return resolved != null || rejected != null;
        }

        public boolean isResolved() {
            return resolved != null;
        }

        public Object value() throws InterruptedException {
            // Waits up to five seconds and fails the test if the promise stays pending or was
            // rejected, naming the rejection.
            assertTrue("promise settled", settles(5000));
            assertTrue("resolved, not rejected with " + (rejected == null ? null : rejected[0] + ": " + rejected[1]), resolved != null);
            return resolved[0];
        }

        /** The rejection as "code: message". */
        public String rejection() throws InterruptedException {
            assertTrue("promise settled", settles(5000));
            assertTrue("rejected, not resolved", resolved == null);
            // For example, code -101 with message failed gives "-101: failed".
            return rejected[0] + ": " + rejected[1];
        }
    }
}
