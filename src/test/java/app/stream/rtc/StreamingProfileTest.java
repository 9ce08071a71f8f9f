/*
 * Checks that StreamingProfile reads the MediaInfos array and the StreamingInfo object from its
 * JSON, and falls back to defaults when values, or the whole document, are unusable.
 */
package app.stream.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StreamingProfileTest {

    @Test
    public void parsesMediaInfosAndStreamingInfo() {
        StreamingProfile profile = new StreamingProfile("{\"MediaInfos\":[{\"AppId\":\"app\",\"RoomId\":\"r\","
                + "\"PodUserId\":\"pod\",\"PodAppToken\":\"t\"},{\"ClientUserId\":\"c\"}],"
                + "\"StreamingInfo\":{\"Fps\":30,\"Kbps\":4000}}");
        assertEquals(2, profile.getMediaInfoCount());
        assertEquals("app", profile.getMediaInfo(0).appId);
        assertEquals("pod", profile.getMediaInfo(0).podUserId);
        // A key absent from an entry reads as an empty string, not null.
        assertEquals("", profile.getMediaInfo(0).clientUserId);
        assertEquals("c", profile.getMediaInfo(1).clientUserId);
        // An index past the end gives null rather than throwing.
        assertNull(profile.getMediaInfo(2));
        assertEquals(30, profile.getFps());
        assertEquals(4000, profile.getKbps());
    }

    @Test
    public void missingValuesAndMalformedJsonKeepTheDefaults() {
        StreamingProfile partial = new StreamingProfile("{\"StreamingInfo\":{}}");
        assertEquals(60, partial.getFps());
        assertEquals(8000, partial.getKbps());

        // The text is cut short and the array holds a bare number; even the valid first entry is
        // not kept, so parsing is all or nothing.
        StreamingProfile malformed = new StreamingProfile("{\"MediaInfos\":[{\"AppId\":\"a\"}, 3]");
        assertEquals(0, malformed.getMediaInfoCount());
        assertEquals(60, malformed.getFps());
        assertEquals(8000, malformed.getKbps());
    }
}
