// Stand-in for the RTC SDK (see README): only what this library calls.
package com.ss.bytertc.engine.type;

public enum PauseResumeControlMediaType {
    AUDIO(1),
    VIDEO(2);

    private final int value;

    PauseResumeControlMediaType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
