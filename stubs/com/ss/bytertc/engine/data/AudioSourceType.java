// Stand-in for the RTC SDK (see README): only what this library calls.
package com.ss.bytertc.engine.data;

public enum AudioSourceType {
    AUDIO_SOURCE_TYPE_INTERNAL,
    AUDIO_SOURCE_TYPE_EXTERNAL
}
