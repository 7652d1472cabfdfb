package app.video;

/**
 * One unit cut from the screen server's video stream: the codec header (meta) or one frame packet
 * (config, key or delta), with the bytes it had in the stream.
 */
public final class VideoUnit {
    public final byte[] payload;
    public final boolean isFrame;
    public final boolean isConfig;
    public final boolean isKeyframe;
    public final long ptsUs;

    public VideoUnit(byte[] payload, boolean isFrame, boolean isConfig, boolean isKeyframe, long ptsUs) {
        this.payload = payload;
        this.isFrame = isFrame;
        this.isConfig = isConfig;
        this.isKeyframe = isKeyframe;
        this.ptsUs = ptsUs;
    }

    public String describe() {
        String kind = !isFrame ? "meta" : isConfig ? "config" : isKeyframe ? "key" : "delta";
        return " kind=" + kind + " ptsUs=" + ptsUs;
    }
}
