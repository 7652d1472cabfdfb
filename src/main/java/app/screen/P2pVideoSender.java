/*
 * Sends encoded video units for one session to a gateway connection, splitting them between
 * immediate reliable sends and per-lane executor queues. send classifies each unit: meta, config
 * and keyframes, plus the first bootstrap frame, go straight to sendUnit as critical, while deltas
 * are numbered, assigned lanes round-robin and either buffered in pendingFrames while ready is
 * false or handed to dispatch. Each lane is a one-thread executor with a 24-slot queue; a full
 * queue drops droppable units or fails the sender. The pacer throttles non-critical frames,
 * metrics live under their own lock, and once fail sets stopped, send, sendUnit and fail return
 * early.
 */
package app.screen;

import app.video.VideoStreamInfo;
import app.video.VideoUnit;
import archive.zip.ExecutorTask;

import com.valvivik.scrcpy.gateway.GatewayConnectionRecord;
import com.valvivik.scrcpy.gateway.GatewayWorkerVideoBridge;
import com.valvivik.scrcpy.util.Logger;

import java.io.PipedInputStream;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class P2pVideoSender {

    public final String sessionId;
    public final int protocolVersion;
    public final int laneCount;
    public final int maxFragmentPayload;
    public final GatewayConnectionRecord sink;
    public final SenderListener listener;
    /**
     * Token bucket for non-critical sends; the constructor sets its fields under its own monitor.
     */
    public final Pacer pacer = new Pacer();
    /**
     * One single-thread executor per lane, so units on the same lane are sent in submission order.
     */
    public final ThreadPoolExecutor[] lanes;
    public final SenderMetrics metrics;
    /**
     * Set once by fail and never cleared.
     */
    public final AtomicBoolean stopped = new AtomicBoolean(false);
    public final AtomicBoolean started = new AtomicBoolean(false);
    public final AtomicBoolean rttIgnoreLogged = new AtomicBoolean(false);
    /**
     * Each of these flips once, so sendUnit logs only the first meta, config and keyframe
     * submitted.
     */
    public final AtomicBoolean metaSent = new AtomicBoolean(false);
    public final AtomicBoolean configSent = new AtomicBoolean(false);
    public final AtomicBoolean keyframeSent = new AtomicBoolean(false);
    public final VideoStreamInfo streamInfo = new VideoStreamInfo();
    /**
     * Guards pendingFrames, ready and bootstrapId; resetForBootstrap and the buffering branch of
     * send both take it.
     */
    public final Object queueLock = new Object();
    /**
     * LaneFrames held in arrival order while ready is false; send fails the sender rather than let
     * it exceed 180.
     */
    public final ArrayList pendingFrames = new ArrayList();
    /**
     * While false, laned units are buffered instead of dispatched; resetForBootstrap clears it.
     */
    public boolean ready = false;
    public long bootstrapId = 0L;
    /**
     * Lets only the first bootstrap frame take the critical path.
     */
    public boolean firstDeltaHandled = false;
    public Thread thread;
    /**
     * frameCounter numbers every accepted unit, so ids of direct sends have gaps; deltaCounter
     * numbers only laned units, so their lanes cycle independently of meta and keyframes.
     */
    public long frameCounter = 0L;
    public long deltaCounter = 0L;

    public P2pVideoSender(
            String sessionId,
            int protocolVersion,
            int laneCount,
            int maxFragmentPayload,
            int maxBps,
            String pacerMode,
            GatewayConnectionRecord sink,
            SenderListener listener
    ) {
        // Normalises inputs: a null session becomes empty, a non-positive protocol becomes 2,
        // lanes are clamped to 1..4 and the fragment payload to 512..1000 (e.g. 1400 becomes
        // 1000).
        this.sessionId = sessionId == null ? "" : sessionId;
        this.protocolVersion = protocolVersion <= 0 ? 2 : protocolVersion;
        this.laneCount = Math.max(1, Math.min(4, laneCount));
        this.maxFragmentPayload = Math.max(512, Math.min(1000, maxFragmentPayload));
        this.sink = sink;
        this.listener = listener;
        this.metrics = new SenderMetrics(this.laneCount);
        // Unknown pacer modes fall back to balanced. The budget is maxBps in bytes plus 25
        // percent, clamped to 512 KiB..12 MiB per second: 8,000,000 bps gives 1,000,000 + 250,000
        // = 1,250,000 B/s, while maxBps 0 gives 0 and is raised to 524,288. The bucket starts
        // full.
        synchronized (this.pacer) {
            this.pacer.mode = "aggressive".equals(pacerMode) || "off".equals(pacerMode)
                    ? pacerMode
                    : "balanced";
            final long bitrateBytes = Math.max(1, maxBps) / 8L;
            this.pacer.bytesPerSec = Math.max(512L * 1024L, Math.min(12L * 1024L * 1024L, bitrateBytes + bitrateBytes / 4L));
            this.pacer.tokens = this.pacer.bytesPerSec;
            this.pacer.lastRefillNanos = System.nanoTime();
        }
        // Each lane has one thread, a 24-slot bounded queue and AbortPolicy, so a full queue makes
        // execute throw RejectedExecutionException, which dispatch handles.
        final ThreadPoolExecutor[] executors = new ThreadPoolExecutor[Math.max(1, this.laneCount)];
        for (int i = 0; i < executors.length; i++) {
            executors[i] = new ThreadPoolExecutor(
                    1,
                    1,
                    0L,
                    TimeUnit.MILLISECONDS,
                    new ArrayBlockingQueue(24),
                    new LaneThreadFactory(i, this.sessionId),
                    new ThreadPoolExecutor.AbortPolicy()
            );
        }
        this.lanes = executors;
    }

    /**
     * Starts a new barrier: discards deltas buffered for the old one, clears ready so new deltas
     * are buffered again, and records id as the current bootstrapId, all under queueLock so it
     * cannot interleave with the buffering check in send.
     */
    public void resetForBootstrap(long id) {
        synchronized (this.queueLock) {
            final int discarded = this.pendingFrames.size();
            this.pendingFrames.clear();
            this.ready = false;
            this.bootstrapId = id;
            if (discarded > 0) {
                Logger.info("[RemoteP2pVideoSender] 新可靠关键帧替换旧屏障，丢弃过期 delta sessionId="
                        + this.sessionId
                        + " bootstrapId=" + id
                        + " discarded=" + discarded);
            }
        }
    }

    /**
     * compareAndSet lets the first failure win: later calls return without logging or notifying,
     * so the listener sees at most one onFatal.
     */
    public void fail(String code, String message, Throwable cause) {
        if (!this.stopped.compareAndSet(false, true)) {
            return;
        }
        final String line = "[RemoteP2pVideoSender] fatal code=" + code + " message=" + message + " sessionId=" + this.sessionId;
        if (cause == null) {
            Logger.warn(line);
        } else {
            Logger.warn(line, cause);
        }
        if (this.listener != null) {
            this.listener.onFatal(code, message, cause);
        }
    }

    /**
     * Logs once the 3-second window has passed; snapshot(true) then resets the counters, which
     * also restarts the window.
     */
    public void logMetrics() {
        boolean shouldEmit;
        synchronized (this.metrics) {
            shouldEmit = System.currentTimeMillis() - this.metrics.windowStartMs >= 3000L;
        }
        if (shouldEmit) {
            Logger.info("[RemoteP2pVideoSender] metrics sessionId=" + this.sessionId + " "
                    + this.metrics.snapshot(true));
        }
    }

    public void send(VideoUnit unit) {
        if (unit == null || unit.payload == null || unit.payload.length == 0 || this.stopped.get()) {
            return;
        }
        // The counter is bumped before classification, so laned units consume frame ids they never
        // use.
        final long frameId = ++this.frameCounter;
        // 1785750887 is the "jpeg" fourcc
        final boolean bootstrap = this.streamInfo.codecId == 1785750887
                && unit.isFrame
                && !unit.isConfig;
        final int laneId;
        // The first bootstrap frame is sent critically and opens a barrier with its own frameId;
        // later ones reach the lane path because viaLane also includes bootstrap.
        if (bootstrap && !this.firstDeltaHandled) {
            this.firstDeltaHandled = true;
            laneId = laneOf(frameId);
            resetForBootstrap(frameId);
        } else {
            // && binds tighter than ||, so this is plain deltas or any later bootstrap frame;
            // meta, config and other keyframes go out directly below.
            final boolean viaLane = unit.isFrame
                    && !unit.isConfig
                    && !unit.isKeyframe
                    || bootstrap;
            if (viaLane) {
                // With 4 lanes, deltaIndex 1, 2, 3, 4, 5 map to lanes 1, 2, 3, 0, 1.
                final long deltaIndex = ++this.deltaCounter;
                final LaneFrame pending = new LaneFrame(laneOf(deltaIndex), deltaIndex, unit);
                // The check and the add share the lock with resetForBootstrap, so a reset cannot
                // clear the buffer between them.
                synchronized (this.queueLock) {
                    if (!this.ready) {
                        // With 180 deltas already waiting, the next one fails the sender instead
                        // of being buffered.
                        if (this.pendingFrames.size() >= 180) {
                            fail("P2P_DIRECT_VIDEO_START_TIMEOUT", "等待 App 确认可靠关键帧期间 delta 缓冲已满 sessionId="
                                    + this.sessionId + " buffered=" + this.pendingFrames.size(), null);
                            return;
                        }
                        this.pendingFrames.add(pending);
                        return;
                    }
                }
                // Submitted outside the lock so queueLock is not held during executor submission.
                dispatch(pending);
                return;
            }
            // Direct sends run on the calling thread; the lane from frameId is used only for the
            // header and metrics.
            laneId = laneOf(frameId);
            // A keyframe opens a new barrier, so the deltas after it wait until ready is set
            // again.
            if (unit.isKeyframe) {
                resetForBootstrap(frameId);
            }
        }
        // critical is true on this path, so the pacer is skipped and the header requests reliable
        // delivery.
        sendUnit(unit, laneId, frameId, true);
    }

    /**
     * Floor modulo of frameId by the lane count: the sign test adds size back only when frameId
     * and size differ in sign, so -1 with 4 lanes gives -1 + 4 = 3, and a positive id gives
     * frameId % size, e.g. 7 gives 3.
     */
    private int laneOf(long frameId) {
        final long size = Math.max(1, this.laneCount);
        final long modulo = frameId % size;
        final long result = modulo == 0L ? 0L : ((frameId ^ size) >> 63 | 1L) <= 0L ? modulo + size : modulo;
        return (int) result;
    }

    /**
     * Sends one unit synchronously on the caller's thread, counts it in metrics, and fails the
     * sender when the bridge reports false.
     */
    public void sendUnit(VideoUnit unit, int lane, long frameId, boolean critical) {
        if (this.stopped.get()) {
            return;
        }
        // The chain is ordered meta, config, keyframe, so a unit is logged under at most one of
        // the first-unit flags.
        if (!unit.isFrame && this.metaSent.compareAndSet(false, true)) {
            Logger.info("[RemoteP2pVideoSender] first meta submitted sessionId=" + this.sessionId
                    + " frameId=" + frameId + " lane=" + lane + " bytes=" + unit.payload.length);
        } else if (unit.isConfig && this.configSent.compareAndSet(false, true)) {
            Logger.info("[RemoteP2pVideoSender] first config submitted sessionId=" + this.sessionId
                    + " frameId=" + frameId + " lane=" + lane + " bytes=" + unit.payload.length
                    + " ptsUs=" + unit.ptsUs);
        } else if (unit.isKeyframe && this.keyframeSent.compareAndSet(false, true)) {
            Logger.info("[RemoteP2pVideoSender] first keyframe submitted sessionId=" + this.sessionId
                    + " frameId=" + frameId + " lane=" + lane + " bytes=" + unit.payload.length
                    + " ptsUs=" + unit.ptsUs);
        }
        // Only non-critical, non-config frames outside the bootstrap codec wait for pacer tokens.
        if (!critical
                && unit.isFrame
                && !unit.isConfig
                && this.streamInfo.codecId != 1785750887) {
            this.pacer.acquire(unit.payload.length);
        }
        final String payloadHeader;
        // Critical units get a reliable header labelled meta, config or key, so a bootstrap frame
        // that is not a keyframe is still labelled key, with frameId reused as bootstrapId; other
        // units name their lane and fragment limit under protocol 2 or later, and older protocols
        // get the bare tag.
        if (critical) {
            payloadHeader = "screenVideoDatagram;delivery=reliable;critical="
                    + (!unit.isFrame ? "meta" : unit.isConfig ? "config" : "key")
                    + ";bootstrapId=" + frameId;
        } else if (this.protocolVersion >= 2) {
            payloadHeader = "screenVideoDatagram;protocolVersion=2;lane=" + lane
                    + ";maxFragmentPayload=" + this.maxFragmentPayload;
        } else {
            payloadHeader = "screenVideoDatagram";
        }
        // sendMs times the blocking send and is clamped at zero in case the wall clock steps back.
        final long sendStart = System.currentTimeMillis();
        final boolean sent = GatewayWorkerVideoBridge.sendVideoFrame(
                this.sink.socket,
                this.sink.prefix,
                this.sink.suffix,
                this.sink.tag,
                this.sink.message,
                this.sessionId,
                payloadHeader,
                unit.payload
        );
        final long sendMs = Math.max(0L, System.currentTimeMillis() - sendStart);
        // Counters are updated before the result is checked, so a failed send is still counted;
        // the lane index is clamped into the array bounds.
        synchronized (this.metrics) {
            this.metrics.units++;
            final int laneIndex = Math.max(0, Math.min(this.metrics.laneUnits.length - 1, lane));
            this.metrics.laneUnits[laneIndex]++;
            this.metrics.laneBytes[laneIndex] += unit.payload.length;
            this.metrics.sendBytes += unit.payload.length;
            this.metrics.maxSendMs = Math.max(this.metrics.maxSendMs, sendMs);
            if (!unit.isFrame) {
                this.metrics.meta++;
            } else {
                this.metrics.frames++;
                if (unit.isConfig) {
                    this.metrics.config++;
                } else if (unit.isKeyframe) {
                    this.metrics.key++;
                } else {
                    this.metrics.delta++;
                }
            }
        }
        if (!sent) {
            fail("P2P_DIRECT_VIDEO_SINK_FAILED", "P2P direct video sink 发送失败 sessionId="
                    + this.sessionId + " lane=" + lane + " bytes=" + unit.payload.length, null);
            return;
        }
        // Debug line only for frame ids 1..5 and every 120th id, e.g. 120 and 240.
        if (frameId <= 5L || frameId % 120L == 0L) {
            Logger.debug("[RemoteP2pVideoSender] unit 已投递 sessionId=" + this.sessionId
                    + " frameId=" + frameId
                    + " lane=" + lane
                    + " size=" + unit.payload.length
                    + unit.describe()
                    + " sendMs=" + sendMs);
        }
    }

    /**
     * Without a sink the sender fails and no thread starts; otherwise it starts a daemon thread
     * running an ExecutorTask over the stream, logs the settings and notifies the listener after
     * the thread is running.
     */
    public void start(PipedInputStream stream) {
        if (this.sink == null) {
            fail("P2P_DIRECT_VIDEO_SINK_NOT_ATTACHED", "P2P direct video sink 未注入", null);
            return;
        }
        this.thread = new Thread(new ExecutorTask(this, stream, 7), "RemoteP2pVideoSender-" + this.sessionId);
        this.thread.setDaemon(true);
        this.thread.start();
        final String pacerMode;
        // Mode is read under the pacer monitor, matching how the constructor wrote it.
        synchronized (this.pacer) {
            pacerMode = this.pacer.mode;
        }
        Logger.info("[RemoteP2pVideoSender] 已启动 sessionId=" + this.sessionId
                + " protocolVersion=" + this.protocolVersion
                + " laneCount=" + this.laneCount
                + " maxFragmentPayload=" + this.maxFragmentPayload
                + " pacerMode=" + pacerMode
                + " pacerBudgetBytesPerSec=" + this.pacer.getBytesPerSec());
        if (this.listener != null) {
            this.listener.onStarted();
        }
    }

    /**
     * Submits a laned frame to its lane executor without blocking; a rejection means that lane's
     * 24-slot queue is full.
     */
    public void dispatch(LaneFrame lane) {
        final ExecutorTask task = new ExecutorTask(this, lane, 8);
        try {
            lanes[lane.lane].execute(task);
        } catch (RejectedExecutionException e) {
            final VideoUnit unit = lane.unit;
            // Plain deltas may be dropped; keyframes only when the stream is jpeg.
            final boolean droppable = unit.isFrame
                    && !unit.isConfig
                    && !(this.streamInfo.codecId != 1785750887 && unit.isKeyframe);
            if (droppable) {
                final int length = unit.payload.length;
                synchronized (this.metrics) {
                    final int laneIndex = Math.max(0, Math.min(this.metrics.laneDroppedDelta.length - 1, lane.lane));
                    this.metrics.laneDroppedDelta[laneIndex]++;
                    this.metrics.droppedDelta++;
                    this.metrics.droppedDeltaBytes += Math.max(0, length);
                }
                Logger.warn("[RemoteP2pVideoSender] lane 队列已满，丢弃旧 delta，避免阻塞实时画面 sessionId="
                        + this.sessionId
                        + " frameId=" + lane.frameId
                        + " lane=" + lane.lane
                        + " size=" + unit.payload.length
                        + " droppedDelta=" + this.metrics.getDroppedDelta());
                return;
            }
            // A unit that cannot be dropped ends the sender through fail, with the rejection
            // passed as the cause.
            fail("P2P_DIRECT_VIDEO_SINK_FAILED", "关键视频单元无法投递到 lane 队列，不做兜底 sessionId="
                    + this.sessionId + " lane=" + lane.lane + " size=" + unit.payload.length + unit.describe(), e);
        }
    }

}
