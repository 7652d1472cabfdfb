/*
 * Immutable lane assignment: a video unit with its lane index and delta sequence number.
 */
package app.screen;

import app.video.VideoUnit;

public final class LaneFrame {

    public final int lane;
    public final long frameId;
    public final VideoUnit unit;

    public LaneFrame(int lane, long frameId, VideoUnit unit) {
        this.lane = lane;
        this.frameId = frameId;
        this.unit = unit;
    }

}
