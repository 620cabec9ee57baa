// Stand-in for Baidu's TTS engine, which is not served. It renders no voice: each text becomes
// PCM silence (16 kHz, 16 bit, mono) of 10 ms a character, and "playing" it only reports progress.
// Requests run in order on the engine's own thread and reach the listener as an engine's would.
package com.baidu.tts.client;

import android.content.Context;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SpeechSynthesizer {

    public static final String PARAM_SPEAKER = "per";
    public static final String PARAM_VOLUME = "vol";
    public static final String PARAM_SPEED = "spd";
    public static final String PARAM_PITCH = "pit";
    public static final String PARAM_MIX_MODE = "mix_mode";
    public static final String PARAM_TTS_TEXT_MODEL_FILE = "tts_text_model_file";
    public static final String PARAM_TTS_SPEECH_MODEL_FILE = "tts_speech_model_file";
    public static final String MIX_MODE_HIGH_SPEED_SYNTHESIZE_WIFI = "MIX_MODE_HIGH_SPEED_SYNTHESIZE_WIFI";

    public static final int ERROR_NOT_INITIALIZED = -1;
    public static final int ERROR_MODEL_FILE = -2;
    private static final int BYTES_PER_CHARACTER = 320;

    private static SpeechSynthesizer instance;

    private final ExecutorService engine = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "tts-engine");
        thread.setDaemon(true);
        return thread;
    });
    private SpeechSynthesizerListener listener;
    private String appId;
    private String apiKey;
    private String secretKey;
    private volatile boolean initialized;
    private boolean paused;
    private int generation;

    public static synchronized SpeechSynthesizer getInstance() {
        if (instance == null) {
            instance = new SpeechSynthesizer();
        }
        return instance;
    }

    /**
     * The context is ignored in this stub, while Baidu's engine keeps it for its own setup.
     */
    public void setContext(Context context) {
    }

    public void setSpeechSynthesizerListener(SpeechSynthesizerListener listener) {
        this.listener = listener;
    }

    public int setAppId(String appId) {
        this.appId = appId;
        return 0;
    }

    public int setApiKey(String apiKey, String secretKey) {
        this.apiKey = apiKey;
        this.secretKey = secretKey;
        return 0;
    }

    /** Settings change no sound of this stand-in. */
    public int setParam(String key, String value) {
        return 0;
    }

    public int setAudioStreamType(int streamType) {
        return 0;
    }

    /** Offline synthesis needs the app id, online synthesis the api key and secret key. */
    public AuthInfo auth(TtsMode mode) {
        // This stub checks only that the keys are non-empty, where Baidu's SDK verifies them with
        // its service.
        boolean offline = appId != null && !appId.isEmpty();
        boolean online = apiKey != null && !apiKey.isEmpty() && secretKey != null && !secretKey.isEmpty();
        return new AuthInfo(mode == TtsMode.ONLINE ? online : mode == TtsMode.OFFLINE ? offline : offline && online);
    }

    public synchronized int initTts(TtsMode mode) {
        initialized = auth(mode).isSuccess();
        return initialized ? 0 : ERROR_NOT_INITIALIZED;
    }

    /**
     * This stub only checks that both files exist, while Baidu's engine loads the models from
     * them.
     */
    public int loadModel(String speechModelFile, String textModelFile) {
        if (!new File(speechModelFile).isFile() || !new File(textModelFile).isFile()) {
            return ERROR_MODEL_FILE;
        }
        return 0;
    }

    public int synthesize(String text, String utteranceId) {
        return enqueue(text, utteranceId, false);
    }

    public int batchSpeak(List<SpeechSynthesizeBag> bags) {
        for (SpeechSynthesizeBag bag : bags) {
            enqueue(bag.getText(), bag.getUtteranceId(), true);
        }
        return 0;
    }

    public synchronized int pause() {
        paused = true;
        return 0;
    }

    public synchronized int resume() {
        paused = false;
        notifyAll();
        return 0;
    }

    /** Drops every request not yet finished. */
    public synchronized int stop() {
        generation++;
        return resume();
    }

    public void release() {
        stop();
        engine.shutdown();
        synchronized (SpeechSynthesizer.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    private synchronized int enqueue(final String text, final String utteranceId, final boolean speak) {
        final int requestGeneration = generation;
        engine.execute(() -> {
            if (!initialized) {
                listener.onError(utteranceId, new SpeechError(ERROR_NOT_INITIALIZED, "engine is not initialized"));
                return;
            }
            if (!proceed(requestGeneration)) {
                return;
            }
            listener.onSynthesizeStart(utteranceId);
            byte[] silence = new byte[text.length() * BYTES_PER_CHARACTER];
            listener.onSynthesizeDataArrived(utteranceId, silence, silence.length);
            listener.onSynthesizeFinish(utteranceId);
            if (speak && proceed(requestGeneration)) {
                listener.onSpeechStart(utteranceId);
                listener.onSpeechProgressChanged(utteranceId, text.length());
                listener.onSpeechFinish(utteranceId);
            }
        });
        return 0;
    }

    /** Waits while paused; false once the request was stopped. */
    private synchronized boolean proceed(int requestGeneration) {
        while (paused && requestGeneration == generation) {
            try {
                wait();
            } catch (InterruptedException e) {
                return false;
            }
        }
        return requestGeneration == generation;
    }

    public static class AuthInfo {

        private final boolean success;

        AuthInfo(boolean success) {
            this.success = success;
        }

        public boolean isSuccess() {
            return success;
        }
    }
}
