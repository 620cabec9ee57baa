/*
 * Tests the Baidu text-to-speech module against the synthesizer that initialize builds on a
 * background thread. Before each test, ready polls until that build works. After each test the
 * host is destroyed, after which the module rejects as uninitialized. Tests that need another
 * module state build a fresh BaiduModule on the same context, sometimes after destroying the host
 * first. Model files land under dalrobex-audio/baiduTTS and synthesized PCM under
 * dalrobex-audio/synthesize, both on external storage.
 */
package dalrobex.rn.plugin.baidu;

import android.os.Environment;

import com.baidu.tts.client.SpeechSynthesizer;
import com.facebook.react.bridge.ReadableArray;

import dalrobex.rn.plugin.JsHost;
import dalrobex.rn.plugin.JsHost.JsPromise;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class BaiduModuleTest {

    private final JsHost host = new JsHost();
    private final BaiduModule baidu = host.module("Baidu");
    private final File modelDir = new File(Environment.getExternalStorageDirectory(), "dalrobex-audio/baiduTTS");

    /** Waits, as JavaScript would retry, until the synthesizer that initialize builds in the background works. */
    private static void ready(BaiduModule module) throws Exception {
        // Makes up to 100 probes of up to one second each. A probe that rejects or stays pending
        // is retried after a short pause.
        for (int i = 0; i < 100; i++) {
            JsPromise probe = new JsPromise();
            // A one-character text keeps each probe short.
            module.synthesize(".", probe.promise);
            if (probe.settles(1000) && probe.isResolved()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("the synthesizer was not built");
    }

    @Before
    public void synthesizerReady() throws Exception {
        ready(baidu);
    }

    @After
    public void destroyHost() {
        // Destroying the host here means the next test starts from a freshly built synthesizer.
        host.context.onHostDestroy();
    }

    private static String text(int length) {
        // Repeating one character gives a text of exact length, so the chunk split is predictable.
        char[] text = new char[length];
        Arrays.fill(text, '字');
        return new String(text);
    }

    @Test
    public void initializeCopiesTheModelAssetsAndListsTheSpeakers() throws Exception {
        assertEquals("text model of the test app\n", new String(Files.readAllBytes(new File(modelDir, "bd_etts_text.dat").toPath()), "UTF-8"));
        // A TreeMap sorts the constants so the comparison does not depend on map order. Each
        // constant maps to an id that setSpeaker accepts.
        assertEquals("{SPEAKER_AS=as, SPEAKER_F7=f7, SPEAKER_M15=m15, SPEAKER_YYJW=yyjw}", new java.util.TreeMap<>(baidu.getConstants()).toString());

        // The copy is skipped once the folder exists.
        new File(modelDir, "bd_etts_text.dat").delete();
        // Destroys the host before building a second module on the same context, as the After
        // method does between tests.
        host.context.onHostDestroy();
        BaiduModule restarted = new BaiduModule(host.context);
        restarted.initialize();
        ready(restarted);
        // This is checked after ready, so the background copy step has had its turn.
        assertFalse(new File(modelDir, "bd_etts_text.dat").exists());
    }

    @Test
    public void voiceSettingsAcceptTheFourSpeakersAndNoOther() throws Exception {
        for (String speaker : new String[]{"m15", "f7", "yyjw", "as"}) {
            JsPromise set = new JsPromise();
            baidu.setSpeaker(speaker, set.promise);
            assertNull(set.value());
        }
        JsPromise unknown = new JsPromise();
        // m16 is not one of the four ids, so it is refused.
        baidu.setSpeaker("m16", unknown.promise);
        assertEquals("EUNSPECIFIED: Unsupported speaker", unknown.rejection());

        JsPromise volume = new JsPromise(), speed = new JsPromise(), pitch = new JsPromise();
        baidu.setVolume(9, volume.promise);
        baidu.setSpeed(5, speed.promise);
        baidu.setPitch(5, pitch.promise);
        // Each setter resolves null on success.
        assertNull(volume.value());
        assertNull(speed.value());
        assertNull(pitch.value());
    }

    @Test
    public void everyCallRejectsBeforeTheSynthesizerExists() throws Exception {
        // This module is built but never initialized, so it has no synthesizer. Every method must
        // reject the same way instead of throwing.
        BaiduModule uninitialized = new BaiduModule(host.context);
        JsPromise[] calls = new JsPromise[9];
        for (int i = 0; i < calls.length; i++) {
            calls[i] = new JsPromise();
        }
        uninitialized.setSpeaker("m15", calls[0].promise);
        uninitialized.setVolume(5, calls[1].promise);
        uninitialized.setSpeed(5, calls[2].promise);
        uninitialized.setPitch(5, calls[3].promise);
        uninitialized.speak("text", calls[4].promise);
        uninitialized.synthesize("text", calls[5].promise);
        uninitialized.pause(calls[6].promise);
        uninitialized.resume(calls[7].promise);
        uninitialized.stop(calls[8].promise);
        for (JsPromise call : calls) {
            assertEquals("EUNSPECIFIED: Module is not initialized", call.rejection());
        }
    }

    @Test
    public void callsRejectUntilTheEngineIsSetUp() throws Exception {
        // Destroys the default module's synthesizer state so the new module starts from scratch.
        host.context.onHostDestroy();
        // getInstance returns the shared engine whose monitor the module's background thread
        // needs.
        SpeechSynthesizer engine = SpeechSynthesizer.getInstance();
        BaiduModule starting = new BaiduModule(host.context);
        JsPromise speak = new JsPromise();
        // Holding the engine keeps the module's background thread in initTts.
        synchronized (engine) {
            starting.initialize();
            // 300 ms gives the background thread time to reach the engine's lock and block on it
            // before speak is called.
            Thread.sleep(300);
            starting.speak("text", speak.promise);
        }
        // speak was called while setup was blocked, so it rejected as uninitialized.
        assertEquals("EUNSPECIFIED: Module is not initialized", speak.rejection());
        // Leaving the block lets setup finish, and ready shows that the module recovers.
        ready(starting);
    }

    @Test
    public void speakResolvesNullAfterTheLastChunk() throws Exception {
        JsPromise speak = new JsPromise();
        // 700 characters is more than one chunk, so the promise resolves only after every chunk is
        // spoken.
        baidu.speak(text(700), speak.promise);
        assertNull(speak.value());
    }

    @Test
    public void synthesizeWritesOnePcmFileForEachChunk() throws Exception {
        JsPromise synthesize = new JsPromise();
        // 700 characters split into chunks of at most 340 characters: 340 + 340 + 20. Each chunk
        // gets one PCM file.
        baidu.synthesize(text(700), synthesize.promise);
        ReadableArray paths = (ReadableArray) synthesize.value();
        assertEquals(3, paths.size());
        int[] chunkLengths = {340, 340, 20};
        for (int i = 0; i < 3; i++) {
            File pcm = new File(paths.getString(i));
            assertEquals(new File(Environment.getExternalStorageDirectory(), "dalrobex-audio/synthesize"), pcm.getParentFile());
            // Each file holds 320 bytes per character of its chunk; the last chunk of 20
            // characters gives 6400 bytes.
            assertEquals(chunkLengths[i] * 320L, pcm.length());
        }
    }

    @Test
    public void synthesizeRejectsWithTheEngineError() throws Exception {
        // An empty secret key makes the engine's setup fail, so synthesize reaches the engine and
        // returns the engine's error instead of the module's own.
        JsHost.metaData().putString("dalrobex.rn.plugin.baidu.secretkey", "");
        BaiduModule unauthorized = new BaiduModule(host.context);
        unauthorized.initialize();
        // Until its background thread has run, the module rejects.
        JsPromise synthesize;
        int tries = 0;
        do {
            Thread.sleep(20);
            synthesize = new JsPromise();
            unauthorized.synthesize("text", synthesize.promise);
        } while (++tries < 100 && (!synthesize.settles(1000) || synthesize.rejection().startsWith("EUNSPECIFIED")));
        assertEquals("-1: engine is not initialized", synthesize.rejection());
    }

    @Test
    public void pauseHoldsSpeechUntilResumeAndStopDropsIt() throws Exception {
        JsPromise pause = new JsPromise(), speak = new JsPromise();
        baidu.pause(pause.promise);
        // pause resolves the engine's result code, 0 here, and not null.
        assertEquals(0, pause.value());
        baidu.speak("text", speak.promise);
        // While paused, speak stays pending for at least 300 ms.
        assertFalse(speak.settles(300));
        baidu.resume(new JsPromise().promise);
        // resume lets the held speech finish, which settles the earlier speak with null.
        assertNull(speak.value());

        JsPromise stopped = new JsPromise(), stop = new JsPromise();
        baidu.pause(new JsPromise().promise);
        baidu.speak("text", stopped.promise);
        baidu.stop(stop.promise);
        assertEquals(0, stop.value());
        baidu.resume(new JsPromise().promise);
        // After stop, resuming does not bring back the dropped speech, so its promise stays
        // pending.
        assertFalse(stopped.settles(300));
    }

    @Test
    public void hostDestroyReleasesTheSynthesizer() throws Exception {
        // Same effect as the After method, checked directly on the default module.
        host.context.onHostDestroy();
        JsPromise speak = new JsPromise();
        baidu.speak("text", speak.promise);
        assertEquals("EUNSPECIFIED: Module is not initialized", speak.rejection());
    }
}
