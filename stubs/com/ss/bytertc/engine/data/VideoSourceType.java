// Stand-in for the RTC SDK (see README): only what this library calls.
package com.ss.bytertc.engine.data;

public enum VideoSourceType {
    VIDEO_SOURCE_TYPE_INTERNAL,
    VIDEO_SOURCE_TYPE_EXTERNAL
}
