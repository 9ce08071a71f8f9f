// Stand-in for the RTC SDK (see README): only what this library calls.
package com.ss.bytertc.engine.handler;

import com.ss.bytertc.engine.SysStats;
import com.ss.bytertc.engine.data.StreamIndex;
import com.ss.bytertc.engine.data.VideoFrameInfo;
import com.ss.bytertc.engine.type.FirstFrameSendState;
import com.ss.bytertc.engine.type.RtcUser;
import com.ss.bytertc.engine.utils.LogUtil;

/**
 * Engine events, raised by RTCVideo on the thread of the call that causes them.
 */
public abstract class IRTCVideoEventHandler {
    public void onWarning(int warn) {
    }

    public void onError(int err) {
    }

    public void onSysStats(SysStats stats) {
    }

    public void onNetworkTypeChanged(int type) {
    }

    public void onConnectionStateChanged(int state, int reason) {
    }

    public void onLoggerMessage(LogUtil.LogLevel level, String msg, Throwable throwable) {
    }

    public void onFirstLocalVideoFrameCaptured(StreamIndex streamIndex, VideoFrameInfo frameInfo) {
    }

    public void onAudioFrameSendStateChanged(String roomId, RtcUser user, FirstFrameSendState state) {
    }

    public void onVideoFrameSendStateChanged(String roomId, RtcUser user, FirstFrameSendState state) {
    }
}
