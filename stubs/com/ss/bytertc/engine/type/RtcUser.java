// Stand-in for the RTC SDK (see README): only what this library calls.
package com.ss.bytertc.engine.type;

public class RtcUser {
    public final String userId;
    public final String metaData;

    public RtcUser(String userId, String metaData) {
        this.userId = userId;
        this.metaData = metaData;
    }

    @Override
    public String toString() {
        return "RtcUser{userId='" + userId + "', metaData='" + metaData + "'}";
    }
}
