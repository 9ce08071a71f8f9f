// Stand-in for the RTC SDK (see README): only what this library calls.
package com.ss.bytertc.engine.type;

/**
 * Only unpublishing exists here as a reason; the SDK enum has many other reasons.
 */
public enum StreamRemoveReason {
    STREAM_REMOVE_REASON_UNPUBLISH
}
