// Stand-in for the RTC SDK (see README): only what this library calls.
package com.ss.bytertc.engine.data;

public enum VideoPixelFormat {
    I420,
    NV12,
    TEXTURE_2D,
    TEXTURE_OES
}
