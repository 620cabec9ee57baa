/*
 * Exposes a text-to-speech engine to React Native JavaScript as the "Baidu" module. It offers
 * promise-based methods to speak text aloud or to render it into PCM files. On initialize it reads
 * credentials from manifest meta-data, copies bundled offline model assets to external storage,
 * and builds the synthesizer on a background thread; calls that check mSpeechSynthesizer reject
 * until that thread assigns it. speak and synthesize split text into chunks of up to 340
 * characters and give each chunk its own utterance id, and every id maps to one shared state array
 * that holds the call's promise. The engine's listener callbacks look that array up by id, count
 * finished chunks, and settle the promise once all chunks are done or one fails.
 */
package dalrobex.rn.plugin.baidu;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.os.Environment;

import com.baidu.tts.client.SpeechError;
import com.baidu.tts.client.SpeechSynthesizeBag;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.SpeechSynthesizerListener;
import com.baidu.tts.client.TtsMode;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements Runnable so the module itself is the body of the setup thread, and the listener
 * interface so engine callbacks arrive on this same instance and can reach promiseMap.
 */
public class BaiduModule extends ReactContextBaseJavaModule implements Runnable, SpeechSynthesizerListener, LifecycleEventListener {
    private static final String SPEAKER_M15 = "SPEAKER_M15";
    private static final String SPEAKER_F7 = "SPEAKER_F7";
    private static final String SPEAKER_YYJW = "SPEAKER_YYJW";
    private static final String SPEAKER_AS = "SPEAKER_AS";
    /**
     * Relative to the external storage root: bundled model assets are copied here once, and run()
     * and setSpeaker load the text and speech models from this directory.
     */
    private static final String TTS_OFFLINE_RESOURCE_DIR = "dalrobex-audio/baiduTTS";
    /**
     * Each synthesize chunk writes its audio here as a .pcm file named after its utterance id.
     */
    private static final String TTS_SYNTHESIZE_DIR = "dalrobex-audio/synthesize";

    /**
     * volatile because run() writes it on the setup thread while bridge methods read it; null
     * means not set up yet or already released in onHostDestroy.
     */
    private volatile SpeechSynthesizer mSpeechSynthesizer;
    private String appId;
    private String appKey;
    private String secretKey;
    private TtsMode ttsMode;
    /**
     * Bumped once per speak chunk and once per synthesize call, so ids made in the same
     * millisecond still differ.
     */
    private Integer utteranceIdx = 0;
    private BufferedOutputStream ttsFileBufferedOutputStream;
    /**
     * Every chunk id of one call points to the same array, so the lists inside it grow across
     * callbacks until the last chunk settles the promise and the ids are removed.
     */
    private Map<String, Object[]> promiseMap = new ConcurrentHashMap<>();

    public BaiduModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under this name.
        return "Baidu";
    }

    protected ReactApplicationContext getReactContext() {
        return getReactApplicationContext();
    }

    @Override
    public Map<String, Object> getConstants() {
        // Exposes the speaker choices to JavaScript; each value is exactly a string that
        // setSpeaker accepts.
        Map<String, Object> constants = new HashMap<>();
        constants.put(SPEAKER_M15, "m15");
        constants.put(SPEAKER_F7, "f7");
        constants.put(SPEAKER_YYJW, "yyjw");
        constants.put(SPEAKER_AS, "as");
        return constants;
    }

    @Override
    public void initialize() {
        super.initialize();
        getReactContext().addLifecycleEventListener(this);
        try {
            // GET_META_DATA is needed for metaData to be filled. A missing appid key leaves appId
            // null, so the substring below throws and the catch rethrows it as a RuntimeException.
            ApplicationInfo appInfo = getReactContext().getPackageManager().getApplicationInfo(getReactContext().getPackageName(), PackageManager.GET_META_DATA);
            this.appId = appInfo.metaData.getString("dalrobex.rn.plugin.baidu.appid");
            // the meta-data value carries one extra character at each end
            this.appId = appId.substring(1, appId.length() - 1);
            this.appKey = appInfo.metaData.getString("dalrobex.rn.plugin.baidu.appkey");
            this.secretKey = appInfo.metaData.getString("dalrobex.rn.plugin.baidu.secretkey");
            // This mode is later passed both to auth in checkAuth and to initTts in run().
            this.ttsMode = TtsMode.MIX;
            // The copy runs synchronously before the thread starts, so the model files are in
            // place when run() points the engine at them.
            copyTTSResource();
            // The synthesizer is built on a background thread. Until run() has set it up and assigns
            // it, the calls that check for null reject with "Module is not initialized".
            new Thread(this).start();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @ReactMethod
    public void setSpeaker(String speaker, Promise promise) {
        if (this.mSpeechSynthesizer == null) {
            promise.reject(new Exception("Module is not initialized"));
            return;
        }
        // Same directory that copyTTSResource fills and run() reads.
        String sdcardRootPath = Environment.getExternalStorageDirectory().toString();
        String baiduModelRootPath = sdcardRootPath + "/" + TTS_OFFLINE_RESOURCE_DIR;
        String textFilePath = baiduModelRootPath + "/bd_etts_text.dat";
        String modelFilePath;
        // Each supported name loads its own speech model with the shared text model and then sets
        // its PARAM_SPEAKER number, e.g. "f7" loads the f7 model and sets "0". Any other string,
        // including null, rejects without touching the engine.
        if ("m15".equals(speaker)) {
            modelFilePath = baiduModelRootPath + "/" + "bd_etts_common_speech_m15_mand_eng_high_am-mix_v3.0.0_20170505.dat";
            this.mSpeechSynthesizer.loadModel(modelFilePath, textFilePath);
            this.mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEAKER, "1");
            promise.resolve(null);
        } else if ("f7".equals(speaker)) {
            modelFilePath = baiduModelRootPath + "/" + "bd_etts_common_speech_f7_mand_eng_high_am-mix_v3.0.0_20170512.dat";
            this.mSpeechSynthesizer.loadModel(modelFilePath, textFilePath);
            this.mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEAKER, "0");
            promise.resolve(null);
        } else if ("yyjw".equals(speaker)) {
            modelFilePath = baiduModelRootPath + "/" + "bd_etts_common_speech_yyjw_mand_eng_high_am-mix_v3.0.0_20170512.dat";
            this.mSpeechSynthesizer.loadModel(modelFilePath, textFilePath);
            this.mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEAKER, "3");
            promise.resolve(null);
        } else if ("as".equals(speaker)) {
            modelFilePath = baiduModelRootPath + "/" + "bd_etts_common_speech_as_mand_eng_high_am_v3.0.0_20170516.dat";
            this.mSpeechSynthesizer.loadModel(modelFilePath, textFilePath);
            this.mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEAKER, "4");
            promise.resolve(null);
        } else {
            promise.reject(new Exception("Unsupported speaker"));
        }
    }

    @ReactMethod
    public void setVolume(Integer volume, Promise promise) {
        if (this.mSpeechSynthesizer == null) {
            promise.reject(new Exception("Module is not initialized"));
            return;
        }
        // The engine takes parameters as strings, so the number is passed in decimal form.
        this.mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_VOLUME, "" + volume);
        promise.resolve(null);
    }

    @ReactMethod
    public void setSpeed(Integer speed, Promise promise) {
        if (this.mSpeechSynthesizer == null) {
            // A null promise is allowed here: the method then just returns, or applies the value
            // without settling anything.
            if (promise != null) {
                promise.reject(new Exception("Module is not initialized"));
            }
            return;
        }
        this.mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEED, "" + speed);
        if (promise != null) {
            promise.resolve(null);
        }
    }

    @ReactMethod
    public void setPitch(Integer pitch, Promise promise) {
        if (this.mSpeechSynthesizer == null) {
            if (promise != null) {
                promise.reject(new Exception("Module is not initialized"));
            }
            return;
        }
        this.mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_PITCH, "" + pitch);
        if (promise != null) {
            promise.resolve(null);
        }
    }

    /**
     * Cuts at fixed positions regardless of word boundaries. E.g. 700 characters give [0,340),
     * [340,680) and [680,700), so three bags; empty text gives an empty list.
     */
    private List<SpeechSynthesizeBag> getSpeechBags(String text) {
        List<SpeechSynthesizeBag> speechSynthesizeBags = new ArrayList();
        int textLength = text.length();
        int start = 0;
        int end;
        // split the text into chunks of at most 340 characters
        for (; start < textLength; start = end) {
            end = start + 340;
            if (end > textLength) {
                end = textLength;
            }
            SpeechSynthesizeBag bean = new SpeechSynthesizeBag();
            bean.setText(text.substring(start, end));
            speechSynthesizeBags.add(bean);
        }
        return speechSynthesizeBags;
    }

    @ReactMethod
    public void speak(String text, Promise promise) {
        if (this.mSpeechSynthesizer == null) {
            if (promise != null) {
                promise.reject(new Exception("Module is not initialized"));
            }
            return;
        }
        List<SpeechSynthesizeBag> speechSynthesizeBags = getSpeechBags(text);
        // Empty text has no chunk, so no callback would ever settle the promise.
        if (speechSynthesizeBags.isEmpty()) {
            promise.resolve(null);
            return;
        }
        // The millis timestamp, the running counter and the chunk index together keep each id
        // distinct.
        long timeflag = System.currentTimeMillis();
        // promise, produced files, finished utterance ids, expected chunk count
        Object[] arg = {
                promise,
                new ArrayList<String>(),
                new ArrayList<String>(),
                speechSynthesizeBags.size()};
        // All chunks are registered in promiseMap before batchSpeak runs, so callbacks for early
        // chunks find their entry.
        for (int i = 0; i < speechSynthesizeBags.size(); i++) {
            SpeechSynthesizeBag bag = speechSynthesizeBags.get(i);
            this.utteranceIdx += 1;
            // The "speak_" prefix is what onSpeechFinish filters on; synthesize ids are ignored
            // there.
            String utteranceId = "speak_" + timeflag + "_" + this.utteranceIdx + "_" + i;
            promiseMap.put(utteranceId, arg);
            bag.setUtteranceId(utteranceId);
        }
        // Returns at once; the promise is settled later from onSpeechFinish or onError.
        this.mSpeechSynthesizer.batchSpeak(speechSynthesizeBags);
    }

    @ReactMethod
    public void synthesize(String text, Promise promise) {
        if (this.mSpeechSynthesizer == null) {
            if (promise != null) {
                promise.reject(new Exception("Module is not initialized"));
            }
            return;
        }
        // Bumped once for the whole call here, so the chunk index i is what separates the ids of
        // one call.
        this.utteranceIdx += 1;
        long timeflag = System.currentTimeMillis();
        List<SpeechSynthesizeBag> speechSynthesizeBags = getSpeechBags(text);
        if (speechSynthesizeBags.isEmpty()) {
            // Resolves with an empty array so JavaScript gets an array of paths in every
            // successful case.
            promise.resolve(Arguments.createArray());
            return;
        }
        Object[] arg = {
                promise,
                new ArrayList<String>(),
                new ArrayList<String>(),
                speechSynthesizeBags.size()};
        for (int i = 0; i < speechSynthesizeBags.size(); i++) {
            SpeechSynthesizeBag bag = speechSynthesizeBags.get(i);
            String utteranceId = "synthesize_" + timeflag + "_" + this.utteranceIdx + "_" + i;
            promiseMap.put(utteranceId, arg);
            // Each chunk is submitted on its own, and onSynthesizeStart opens a separate file for
            // it.
            this.mSpeechSynthesizer.synthesize(bag.getText(), utteranceId);
        }
    }

    @ReactMethod
    public void pause(Promise promise) {
        if (this.mSpeechSynthesizer == null) {
            promise.reject(new Exception("Module is not initialized"));
            return;
        }
        // Resolves with whatever the engine call returns, so JavaScript sees the engine's result
        // value.
        promise.resolve(this.mSpeechSynthesizer.pause());
    }

    @ReactMethod
    public void resume(Promise promise) {
        if (this.mSpeechSynthesizer == null) {
            promise.reject(new Exception("Module is not initialized"));
            return;
        }
        promise.resolve(this.mSpeechSynthesizer.resume());
    }

    @ReactMethod
    public void stop(Promise promise) {
        if (this.mSpeechSynthesizer == null) {
            promise.reject(new Exception("Module is not initialized"));
            return;
        }
        promise.resolve(this.mSpeechSynthesizer.stop());
    }

    @Override
    public void run() {
        // Configured fully before assignment to the field at the end, so no bridge method sees a
        // half-set-up engine.
        SpeechSynthesizer synthesizer = SpeechSynthesizer.getInstance();
        synthesizer.setContext(getReactContext());
        synthesizer.setSpeechSynthesizerListener(this);
        synthesizer.setAppId(this.appId);
        synthesizer.setApiKey(this.appKey, this.secretKey);
        String sdcardRootPath = Environment.getExternalStorageDirectory().toString();
        String baiduModelRootPath = sdcardRootPath + "/" + TTS_OFFLINE_RESOURCE_DIR;
        // The offline model paths are set only when auth succeeds for the configured mode;
        // otherwise initTts runs without them.
        if (checkAuth(synthesizer)) {
            synthesizer.setParam(SpeechSynthesizer.PARAM_TTS_TEXT_MODEL_FILE, baiduModelRootPath + "/bd_etts_text.dat");
            synthesizer.setParam(SpeechSynthesizer.PARAM_TTS_SPEECH_MODEL_FILE, baiduModelRootPath + "/bd_etts_common_speech_m15_mand_eng_high_am-mix_v3.0.0_20170505.dat");
        }
        // Speaker "1" with the m15 model matches the "m15" branch of setSpeaker, so that is the
        // default voice.
        synthesizer.setParam(SpeechSynthesizer.PARAM_SPEAKER, "1");
        synthesizer.setParam(SpeechSynthesizer.PARAM_MIX_MODE, SpeechSynthesizer.MIX_MODE_HIGH_SPEED_SYNTHESIZE_WIFI);
        // Playback goes to the ring stream, so the device's ring volume governs it.
        synthesizer.setAudioStreamType(AudioManager.STREAM_RING);
        synthesizer.initTts(this.ttsMode);
        // Published only now, so the null checks reject until the engine is set up.
        this.mSpeechSynthesizer = synthesizer;
    }

    /**
     * Authorizes with the stored appId and keys for ttsMode and reduces the result to a boolean.
     */
    private boolean checkAuth(SpeechSynthesizer synthesizer) {
        return synthesizer.auth(this.ttsMode).isSuccess();
    }

    private void copyTTSResource() throws Exception {
        String sdcardRootPath = Environment.getExternalStorageDirectory().toString();
        String ttsOfflineResource = sdcardRootPath + "/" + TTS_OFFLINE_RESOURCE_DIR;
        File ttsOfflineResourceDirFile = new File(ttsOfflineResource);
        // The directory's presence alone marks the copy as done; the files inside it are not
        // checked.
        if (ttsOfflineResourceDirFile.exists()) {
            return;
        } else {
            ttsOfflineResourceDirFile.mkdirs();
        }
        AssetManager assetManager = getReactContext().getAssets();
        // Every entry under the "baiduTTS" asset folder is copied under the same name into the
        // target directory.
        String[] assets = assetManager.list("baiduTTS");
        for (String asset : assets) {
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                is = assetManager.open("baiduTTS/" + asset);
                String target = ttsOfflineResource + "/" + asset;
                fos = new FileOutputStream(target);
                byte[] buffer = new byte[1024];
                int size;
                // read returns -1 at end of stream; until then up to 1 KB per pass is written.
                while ((size = is.read(buffer, 0, buffer.length)) >= 0) {
                    fos.write(buffer, 0, size);
                }
            } finally {
                // Close errors are swallowed, but failures while opening, reading or writing still
                // propagate to initialize and become a RuntimeException.
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Nulling the field after closing makes a repeated call a no-op; flush and close errors are
     * ignored.
     */
    private void close() {
        if (this.ttsFileBufferedOutputStream != null) {
            try {
                this.ttsFileBufferedOutputStream.flush();
                this.ttsFileBufferedOutputStream.close();
                this.ttsFileBufferedOutputStream = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Opens the output file for one synthesize chunk; speak utterances produce no file and return
     * early.
     */
    public void onSynthesizeStart(String utteranceId) {
        if (!utteranceId.startsWith("synthesize_")) {
            return;
        }
        String sdcardRootPath = Environment.getExternalStorageDirectory().toString();
        String ttsSynthesizeDir = sdcardRootPath + "/" + TTS_SYNTHESIZE_DIR;
        File ttsSynthesizeDirFile = new File(ttsSynthesizeDir);
        if (!ttsSynthesizeDirFile.exists()) {
            ttsSynthesizeDirFile.mkdirs();
        }

        // Name matches the path onSynthesizeFinish reports, since both are built from the same
        // directory and utterance id.
        String ttsFileName = ttsSynthesizeDir + "/" + utteranceId + ".pcm";
        File ttsFile = new File(ttsFileName);
        try {
            if (ttsFile.exists()) {
                // An older file with the same name is replaced rather than appended to.
                ttsFile.delete();
            }
            ttsFile.createNewFile();
            FileOutputStream ttsFileOutputStream = new FileOutputStream(ttsFile);
            // This stream becomes the single target that onSynthesizeDataArrived writes into until
            // close() ends it.
            this.ttsFileBufferedOutputStream = new BufferedOutputStream(ttsFileOutputStream);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void onSynthesizeDataArrived(String utteranceId, byte[] data, int size) {
        // Only synthesize chunks have an open stream; speak data is not recorded.
        if (!utteranceId.startsWith("synthesize_")) {
            return;
        }
        try {
            this.ttsFileBufferedOutputStream.write(data);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void onSynthesizeFinish(String utteranceId) {
        if (!utteranceId.startsWith("synthesize_")) {
            return;
        }
        String sdcardRootPath = Environment.getExternalStorageDirectory().toString();
        String ttsSynthesizeDir = sdcardRootPath + "/" + TTS_SYNTHESIZE_DIR;
        String ttsFileName = ttsSynthesizeDir + "/" + utteranceId + ".pcm";
        // Looks up the call's shared state by id; all chunks of one call return the same array.
        Object[] arr = this.promiseMap.get(utteranceId);
        Promise promise = (Promise) arr[0];
        ArrayList<String> files = (ArrayList<String>) arr[1];
        ArrayList<String> ids = (ArrayList<String>) arr[2];
        Integer count = (Integer) arr[3];
        // Paths are collected in finish order, which is the order of the resolved array.
        files.add(ttsFileName);
        ids.add(utteranceId);
        // Closed after every chunk, before the promise can resolve, so each .pcm file is complete
        // on its own.
        close();
        // Resolves only when the chunk count is reached. E.g. with count 3, the third finish
        // resolves with all three paths and then removes every id of the call from promiseMap.
        if (ids.size() == count) {
            WritableArray writableArray = Arguments.createArray();
            for (String fileName : files) {
                writableArray.pushString(fileName);
            }
            promise.resolve(writableArray);
            for (String id : ids) {
                this.promiseMap.remove(id);
            }
        }
    }

    @Override
    public void onSpeechStart(String utteranceId) {}

    /**
     * Counts finished speak chunks; synthesize ids are skipped because their promise is settled in
     * onSynthesizeFinish.
     */
    public void onSpeechFinish(String utteranceId) {
        if (!utteranceId.startsWith("speak_")) {
            return;
        }
        Object[] arr = this.promiseMap.get(utteranceId);
        Promise promise = (Promise) arr[0];
        ArrayList<String> ids = (ArrayList<String>) arr[2];
        Integer count = (Integer) arr[3];
        ids.add(utteranceId);
        // The list of files stays empty for speak, so the promise resolves with null after the
        // last chunk.
        if (ids.size() == count) {
            promise.resolve(null);
            for (String id : ids) {
                this.promiseMap.remove(id);
            }
        }
    }

    @Override
    public void onSpeechProgressChanged(String utteranceId, int progress) {}

    /**
     * Handles both speak and synthesize: an error on any chunk rejects the whole call, with the
     * numeric code turned into a string.
     */
    public void onError(String utteranceId, SpeechError speechError) {
        Object[] arr = this.promiseMap.get(utteranceId);
        Promise promise = (Promise) arr[0];
        promise.reject("" + speechError.code, speechError.description);
        // Removes the ids that already finished, then the failing one, and close() ends any open
        // .pcm file.
        for (String id : (ArrayList<String>) arr[2]) {
            this.promiseMap.remove(id);
        }
        this.promiseMap.remove(utteranceId);
        close();
    }

    @Override
    public void onHostResume() {

    }

    @Override
    public void onHostPause() {

    }

    @Override
    public void onHostDestroy() {
        // Closes any open file, then stops and releases the engine; nulling the field makes later
        // calls reject with "Module is not initialized".
        close();
        if (this.mSpeechSynthesizer != null) {
            this.mSpeechSynthesizer.stop();
            this.mSpeechSynthesizer.release();
            this.mSpeechSynthesizer = null;
        }
    }
}
