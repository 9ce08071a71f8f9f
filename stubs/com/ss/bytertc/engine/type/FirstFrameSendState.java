// Stand-in for the RTC SDK (see README): only what this library calls.
package com.ss.bytertc.engine.type;

/**
 * Only the sent state exists here; the SDK enum has further states.
 */
public enum FirstFrameSendState {
    FIRST_FRAME_SEND_STATE_SENT(1);

    private final int value;

    FirstFrameSendState(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
