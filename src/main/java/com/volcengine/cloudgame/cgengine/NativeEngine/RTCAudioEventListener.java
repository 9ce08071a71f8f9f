/*
 * Callback receiving audio events, tagged by type and subtype, with a byte buffer and length.
 */
package com.volcengine.cloudgame.cgengine.NativeEngine;

public interface RTCAudioEventListener {
    public void onAudioEvent(int type, int subType, byte []nextAudioBuffer, int len);
}
