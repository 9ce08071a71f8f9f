/*
 * Parses a JSON streaming profile into a list of media entries plus a frame rate and bitrate. The
 * constructor reads each object of the MediaInfos array into a MediaInfo, then reads Fps and Kbps
 * from StreamingInfo, and callers read the results through the getters. Parse errors are printed,
 * not thrown, so the result can be a partly parsed or empty profile with default values.
 */
package app.stream.rtc;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamingProfile {

    public class MediaInfo {
        /**
         * Points back to the profile that created this entry and is taken from the enclosing
         * instance.
         */
        public final StreamingProfile owner;
        public String protocol;
        public String appId;
        public String businessId;
        public String roomId;
        public String clientUserId;
        public String podUserId;
        public String podAppToken;

        public MediaInfo() {
            owner = StreamingProfile.this;
        }

        @Override
        public String toString() {
            return "MediaInfo{" +
                    "protocol='" + protocol + '\'' +
                    ", appId='" + appId + '\'' +
                    ", businessId='" + businessId + '\'' +
                    ", roomId='" + roomId + '\'' +
                    ", clientUserId='" + clientUserId + '\'' +
                    ", podUserId='" + podUserId + '\'' +
                    ", podAppToken='" + podAppToken + '\'' +
                    '}';
        }
    }

    public Vector<MediaInfo> mediaInfos = new Vector<MediaInfo>();
    /**
     * Defaults, used when StreamingInfo or its keys are missing, are 8000 kbps and 60 fps.
     */
    public int kbps = 8000;
    public int fps = 60;

    public StreamingProfile(String streamingProfile) {
        try {
            JSONObject jsonObject = new JSONObject(streamingProfile);

            JSONArray mediaInfos = jsonObject.optJSONArray("MediaInfos");
            if (mediaInfos != null) {
                for (int i = 0; i < mediaInfos.length(); i++) {
                    // getJSONObject throws when an element is not an object. Parsing stops there:
                    // earlier entries stay, StreamingInfo is not read, and fps and kbps keep 60
                    // and 8000.
                    JSONObject mediaInfoObj = mediaInfos.getJSONObject(i);
                    MediaInfo outMediaInfo = new MediaInfo();
                    // optString turns a missing key into an empty string.
                    outMediaInfo.protocol = mediaInfoObj.optString("Protocol");
                    outMediaInfo.appId = mediaInfoObj.optString("AppId");
                    outMediaInfo.businessId = mediaInfoObj.optString("BusinessId");
                    outMediaInfo.roomId = mediaInfoObj.optString("RoomId");
                    outMediaInfo.clientUserId = mediaInfoObj.optString("ClientUserId");
                    outMediaInfo.podUserId = mediaInfoObj.optString("PodUserId");
                    outMediaInfo.podAppToken = mediaInfoObj.optString("PodAppToken");
                    this.mediaInfos.add(outMediaInfo);
                }
            }

            JSONObject streamingInfo = jsonObject.optJSONObject("StreamingInfo");
            if (streamingInfo != null) {
                // Each key falls back to its default separately; for example, {"Fps":30} gives 30
                // fps and 8000 kbps.
                this.fps = streamingInfo.optInt("Fps", 60);
                this.kbps = streamingInfo.optInt("Kbps", 8000);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getMediaInfoCount() {
        return mediaInfos.size();
    }

    public MediaInfo getMediaInfo(int index) {
        // Returns null for any index at or past the end; a negative index reaches Vector.get and
        // throws.
        if (mediaInfos.size() > index) {
            return mediaInfos.get(index);
        } else {
            return null;
        }
    }

    public int getKbps() {
        return kbps;
    }
    public int getFps() {
        return fps;
    }

    @Override
    public String toString() {
        // Only the media entries are printed; fps and kbps are left out.
        return "StreamingProfile{" +
                "mediaInfos=" + mediaInfos +
                '}';
    }
}
