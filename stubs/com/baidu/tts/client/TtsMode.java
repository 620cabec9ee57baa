// Stand-in for Baidu's TTS SDK: how the engine synthesizes.
package com.baidu.tts.client;

public enum TtsMode {
    ONLINE, OFFLINE, MIX
}
