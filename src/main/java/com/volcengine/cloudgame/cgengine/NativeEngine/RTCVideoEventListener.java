/*
 * Callback receiving video events, tagged by type and subtype, with a byte buffer and length.
 */
package com.volcengine.cloudgame.cgengine.NativeEngine;

public interface RTCVideoEventListener {
    public void onVideoEvent(int type, int subType, byte []next_buffer,int len);
}
