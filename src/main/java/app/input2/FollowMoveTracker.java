package app.input2;

public final class FollowMoveTracker {
    public Object pendingFollow = null;
    public boolean pendingFlag = false;
    public long followSequence = 0;

    /**
     * When the sequence matches but nothing is queued, pendingFlag is also cleared.
     */
    public final synchronized boolean hasPendingFollow(long seq) {
        if (followSequence != seq) return false;
        if (pendingFollow != null) return true;
        pendingFlag = false;
        return false;
    }
}
