// Stand-in for the RTC SDK (see README): only what this library calls.
package com.ss.bytertc.engine.type;

public class RTCRoomStats {
    /** Seconds in the room. */
    public final int totalDuration;
    /** Members in the room, this user included while it is in. */
    public final int users;

    public RTCRoomStats(int totalDuration, int users) {
        this.totalDuration = totalDuration;
        this.users = users;
    }

    @Override
    public String toString() {
        return "RTCRoomStats{totalDuration=" + totalDuration + ", users=" + users + '}';
    }
}
