/*
 * An immutable pair of a VideoConfig and an integer flip mode, handed to a capture's init;
 * toString nests the VideoConfig's own text.
 */
package video.stream.engine.config;

/**
 * What a screen capture streams: its video config and flip mode.
 */
public class StreamSession {
    private final VideoConfig videoConfig;
    /**
     * Not interpreted in this class; the example passes 0.
     */
    private final int flipMode;

    public StreamSession(VideoConfig videoConfig, int flipMode) {
        this.videoConfig = videoConfig;
        this.flipMode = flipMode;
    }

    public VideoConfig getVideoConfig() {
        return videoConfig;
    }

    public int getFlipMode() {
        return flipMode;
    }

    @Override
    public String toString() {
        return "StreamSession{" + videoConfig + ", flipMode=" + flipMode + '}';
    }
}
