// Stand-in for the RTC SDK (see README): only what this library calls.
package com.ss.bytertc.engine.data;

public enum VideoCodecType {
    VIDEO_CODEC_TYPE_H264,
    VIDEO_CODEC_TYPE_BYTEVC1
}
