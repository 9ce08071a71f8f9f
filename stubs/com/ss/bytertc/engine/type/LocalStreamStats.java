// Stand-in for the RTC SDK (see README): only what this library calls.
package com.ss.bytertc.engine.type;

public class LocalStreamStats {
    /** Null when no audio was sent in the period. */
    public LocalAudioStats audioStats;
    /** Null when no video was sent in the period. */
    public LocalVideoStats videoStats;
}
