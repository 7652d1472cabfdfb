/*
 * Creates daemon lane threads named by lane index and session id, so sender threads are
 * identifiable and do not keep the JVM running.
 */
package app.screen;

import java.util.concurrent.ThreadFactory;

public final class LaneThreadFactory implements ThreadFactory {

    public final int laneIndex;
    public final String sessionId;

    public LaneThreadFactory(int laneIndex, String sessionId) {
        this.laneIndex = laneIndex;
        this.sessionId = sessionId;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        final Thread thread = new Thread(runnable, "RemoteP2pVideoSender-Lane-" + laneIndex + "-" + sessionId);
        thread.setDaemon(true);
        return thread;
    }

}
