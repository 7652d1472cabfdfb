/*
 * Runs one device-log session at a time for a single owner connection: a control message starts a
 * logcat child process, two daemon threads read its stdout and stderr, and parsed lines are
 * serialized into a bounded in-memory buffer. A single-thread scheduler ticks every
 * batchIntervalMs and drains up to batchItems lines or batchBytes from the buffer into a
 * logcatBatch message. At most two batches may wait for logcatAck at once, and each is released by
 * an ack or after five seconds. The owner must renew or acknowledge within 15 seconds, or a tick
 * stops the session. Each tick and reader carries the generation it was started with, and every
 * start and stop bumps that counter, so work from an older session sees a mismatch and exits.
 * Control methods synchronize on the handler, while the buffer, the in-flight map and the counters
 * are guarded by bufferLock.
 */
package com.valvivik.scrcpy.handler;

import app.util.GatewayUtils;
import com.valvivik.scrcpy.util.Logger;
import com.valvivik.scrcpy.util.ProcessCompat;
import app.dispatch.ClientChannel;
import app.dispatch.MessageContext;
import app.dispatch.MessageHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备日志 v2 控制面。
 * <p>
 * 单会话、单 owner、租约 15s；处理 start/renew/pause/resume/stop/logcatAck 控制消息，
 * 日志行经缓冲后按批以 {@code logcatBatch} 投递，由会话生命周期托管。
 */
public final class LogcatMessageHandler implements MessageHandler {
    // ------------------------ 常量 ------------------------

    private static final String TAG = "LogcatMsgHandler";


    // ------------------------ 会话状态 ------------------------

    /**
     * logcat 子进程与读取线程
     */
    private volatile Process process;
    /**
     * destroyProcess interrupts and clears both reader threads before the process is killed, so
     * pause and stop can reach them.
     */
    private volatile Thread stdoutThread;
    private volatile Thread stderrThread;
    /**
     * 会话私有投递线程池
     */
    private volatile ScheduledExecutorService scheduler;
    /**
     * 会话 owner 身份与写出口
     */
    private volatile Object ownerToken;
    /**
     * Channel of the owning connection, cleared together with ownerToken; once it is null,
     * sendState writes nothing and flushBatch counts each batch as an outbound drop.
     */
    private volatile ClientChannel sender;//绑定到owner token
    /**
     * 会话标识与状态
     */
    private volatile String sessionId;
    /**
     * Bumped on every start and every stop, and ticks and reader threads compare their captured
     * value against it. Example: stopping a session at 3 makes it 4 and the restart makes it 5, so
     * a tick scheduled with 3 returns at once.
     */
    private volatile long generation;
    /**
     * Refreshed by renew, by a valid logcatAck and by resume; tick ends the session once more than
     * LEASE_TIMEOUT_MS passes without a refresh, even while paused.
     */
    private volatile long lastRenewMs;
    /**
     * While true the logcat process is gone: ticks skip flushing but still enforce the lease, and
     * reader exits are not reported to the owner.
     */
    private volatile boolean paused;
    /**
     * 会话参数
     */
    private volatile String level = "E";
    /**
     * Compared with the base package of each line's process after toBasePackage; null disables
     * package filtering.
     */
    private volatile String packageFilter;
    private volatile String tagFilter;
    /**
     * Defaults match those start passes to optInt before clamping to 300–1000 ms, 20–100 items,
     * 32–128 KiB per batch and 0–1000 tail lines.
     */
    private volatile int batchIntervalMs = 400;
    private volatile int batchItems = 50;
    private volatile int batchBytes = 0x20000;
    private volatile int initialTailLines = 200;
    /**
     * -T 不被支持时用时间栅栏兼容启动
     */
    private volatile String discardBeforeTime;

    // ------------------------ 缓冲与背压指标 ------------------------
    /**
     * 自增序号
     */
    private long nextEntrySeq;
    /**
     * Read and written only under bufferLock; resetSessionState zeroes it, so batch seqs in each
     * session begin again at 1.
     */
    private long nextBatchSeq;
    /**
     * bufferLock 保护 buffer/inFlight/缓冲指标
     */
    private final Object bufferLock = new Object();
    /**
     * Lines waiting to be sent, oldest first, capped at BUFFER_MAX_ITEMS entries and
     * BUFFER_MAX_BYTES of serialized JSON.
     */
    private final Deque<BufferedItem> buffer = new ArrayDeque<BufferedItem>();
    /**
     * Sent batches awaiting logcatAck, keyed by seq in send order; flushBatch sends nothing while
     * two are outstanding.
     */
    private final LinkedHashMap<Long, InFlightBatch> inFlight = new LinkedHashMap<Long, InFlightBatch>();
    /**
     * Sum of BufferedItem.bytes for the buffer; every add and removal adjusts it, so the
     * byte-limit checks never rescan the deque.
     */
    private long bufferBytes;
    /**
     * Per-level counts of lines evicted or rejected by enqueue, sent with each batch as the
     * dropped object.
     */
    private long droppedVerbose;
    private long droppedDebug;
    private long droppedInfo;
    private long droppedWarn;
    private long droppedError;
    private long droppedFatal;
    /**
     * Lines whose message truncateUtf8 shortened; they are still delivered.
     */
    private long oversized;
    /**
     * Lines lost after leaving the buffer, either through a failed send or because their batch was
     * not acknowledged within ACK_TIMEOUT_MS.
     */
    private long droppedOutbound;
    /**
     * pid->统一进程名缓存
     */
    private final LinkedHashMap<Integer, PidCacheEntry> pidCache =
            new LinkedHashMap<Integer, PidCacheEntry>(128, 0.75f, true) {
                // Access order is enabled by the third constructor argument, so each get refreshes
                // an entry and the least recently used pid is evicted once more than 512 are held.
                @Override
                public boolean removeEldestEntry(Map.Entry<Integer, PidCacheEntry> eldest) {
                    return size() > 512;
                }
            };
    /**
     * Zeroed on reset, so the first tick of a session logs metrics at once.
     */
    private long lastMetricsMs;

    public LogcatMessageHandler() {
    }

    // ------------------------ 线程入口 ------------------------

    /**
     * 批调度线程入口，执行一次 tick
     */
    public static void runSchedulerTick(LogcatMessageHandler handler, long gen) {
        // The static entry points only forward to private instance methods, passing along the
        // generation the caller captured.
        handler.tickFromScheduler(gen);
    }

    /**
     * stderr 线程入口，持续读取标准错误，防止子进程阻塞在写 stderr
     */
    public static void runStderrDrain(LogcatMessageHandler handler, Process process, long gen) {
        handler.drainStderrFromProcess(process, gen);
    }

    /**
     * stdout 线程入口，读取 logcat 标准输出，解析过滤后入队
     */
    public static void runStdoutReader(LogcatMessageHandler handler, Process process, long gen) {
        handler.readStdoutFromProcess(process, gen);
    }

    /**
     * Thread factory for startScheduler that produces the daemon batch thread.
     */
    public static Thread createBatchThread(Runnable runnable) {
        return newBatchThread(runnable);
    }

    // ------------------------ 控制面消息入口 ------------------------

    /**
     * 处理 logcatAck 与 start/renew/pause/resume/stop 控制消息
     */
    @Override
    public synchronized void handle(MessageContext context) {
        JSONObject request = context.request;
        // Acks arrive as their own message type and bypass the action switch; acknowledge drops
        // one from a non-owner or for another session silently, with no reply.
        if ("logcatAck".equals(context.type)) {
            acknowledge(resolveOwnerToken(context),
                    request.optString("sessionId", ""),
                    request.optLong("seq", -1L));
            return;
        }
        // A request with no action is treated as start.
        String action = request.optString("action", "start");
        try {
            if ("start".equals(action)) {
                start(context);
                return;
            }
            JSONObject result;
            if ("renew".equals(action)) {
                // Every action other than start first requires a live session owned by the caller,
                // then a matching sessionId if one was sent.
                requireOwner(context);
                requireSession(request.optString("sessionId", ""));
                lastRenewMs = System.currentTimeMillis();
                result = state("renewed", null);
            } else if ("pause".equals(action)) {
                requireOwner(context);
                requireSession(request.optString("sessionId", ""));
                pause();
                result = state("paused", null);
            } else if ("resume".equals(action)) {
                requireOwner(context);
                requireSession(request.optString("sessionId", ""));
                resume();
                result = state("resumed", null);
            } else if ("stop".equals(action)) {
                requireOwner(context);
                requireSession(request.optString("sessionId", ""));
                // The reply is built before stopInternal clears sessionId, so it still names the
                // session being stopped.
                result = state("stopped", "manual_stop");
                stopInternal(false, "manual_stop", true);
            } else {
                context.replyError("LOGCAT_BAD_ACTION", "未知日志操作: " + action);
                return;
            }
            context.replySuccess(result);
        } catch (LogcatException error) {
            // LogcatException carries its own error code; any other Throwable is logged and
            // becomes LOGCAT_INTERNAL with its class name and message.
            context.replyError(error.code, error.getMessage());
        } catch (Throwable error) {
            Logger.error(TAG + " 控制面异常 action=" + action + ": " + error.getMessage(), error);
            context.replyError("LOGCAT_INTERNAL", safeMessage(error));
        }
    }

    /**
     * owner 断线时回收会话
     */
    public synchronized void onOwnerDisconnected(Object owner) {
        // Comparison is by identity, so only the exact owner object that holds the session
        // triggers cleanup; null or any other connection is ignored.
        if (owner == null || owner != ownerToken) return;
        stopInternal(false, "owner_disconnected", true);
        Logger.info(TAG + " owner 断线，已回收 logcat");
    }

    /**
     * owner 确认批次：释放 seq 及之前的 inflight 并续租
     */
    private void acknowledge(Object owner, String requestSessionId, long seq) {
        // Runs outside the handler monitor and reads the volatile owner and session fields; a
        // missing seq arrives as -1 and is ignored.
        if (owner != ownerToken || !requestSessionId.equals(sessionId) || seq < 0) return;
        synchronized (bufferLock) {
            // Acks are cumulative: seq 7 removes outstanding batches 5, 6 and 7 but keeps 8.
            Iterator<Map.Entry<Long, InFlightBatch>> iterator = inFlight.entrySet().iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getKey() <= seq) iterator.remove();
            }
        }
        // A valid ack also renews the lease, so an owner that keeps acknowledging batches needs no
        // separate renew.
        lastRenewMs = System.currentTimeMillis();
    }

    /**
     * 只认 owner
     */
    private void requireOwner(MessageContext context) throws LogcatException {
        // Checked before ownership, so a caller gets LOGCAT_NOT_RUNNING rather than NOT_OWNER when
        // no session exists.
        if (sessionId == null) {
            throw new LogcatException("LOGCAT_NOT_RUNNING", "设备日志未启动");
        }
        if (ownerToken != resolveOwnerToken(context)) {
            throw new LogcatException(ERROR_NOT_OWNER, "当前连接不是设备日志会话所有者");
        }
    }

    /**
     * 优先取 owner，缺省时取 taskContext 作为 owner 身份
     */
    private static Object resolveOwnerToken(MessageContext context) {
        // The reference identity of this object is what ties later messages and disconnects to the
        // session.
        return context.owner != null ? context.owner : context.taskContext;
    }

    // ------------------------ 会话启停 ------------------------

    /**
     * 建立会话：解析参数、启动进程与批调度；失败时整体停止，避免局部脏状态
     */
    private void start(MessageContext context) throws LogcatException {
        // Another owner cannot take over a live session; a start from the same owner, or one made
        // after the session ended, goes ahead.
        Object requestOwner = resolveOwnerToken(context);
        if (ownerToken != null && ownerToken != requestOwner && sessionId != null) {
            throw new LogcatException(ERROR_BUSY, "设备日志正在被另一个客户端查看");
        }
        if (sessionId != null) {
            /*同一 owner 重启先销毁旧会话，不发停止通知*/
            stopInternal(false, "restart", true);
        }
        JSONObject request = context.request;
        ownerToken = requestOwner;
        sender = context.connection;
        // Ids come from a static counter, so a restart always gets a new id, and renew or stop
        // requests carrying the old id fail requireSession.
        sessionId = String.valueOf(SESSION_COUNTER.incrementAndGet());
        generation++;
        lastRenewMs = System.currentTimeMillis();
        paused = false;
        level = normalizeLevel(request.optString("level", "E"));
        packageFilter = normalize(request.optString("package", null));
        tagFilter = normalize(request.optString("tag", null));
        // Client values are clamped, so a batchIntervalMs of 100 becomes 300 and one of 5000
        // becomes 1000; missing values take the defaults passed to optInt.
        batchIntervalMs = clamp(request.optInt("batchIntervalMs", 400), 300, 1000);
        batchItems = clamp(request.optInt("batchItems", 50), 20, 100);
        batchBytes = clamp(request.optInt("batchBytes", 0x20000), 32 * 1024, 128 * 1024);
        initialTailLines = clamp(request.optInt("initialTailLines", 200), 0, 1000);
        // Buffers, counters and the pid cache are cleared before the new process starts producing
        // lines.
        resetSessionState();
        try {
            // The process starts before the scheduler, and the success reply goes out only once
            // both are up; any failure tears everything down, including the owner, and is reported
            // as LOGCAT_START_FAILED.
            startProcess(generation);
            startScheduler(generation);
            context.replySuccess(state("started", null));
            Logger.info(TAG + " logcat v2 已启动 session=" + sessionId
                    + " level=" + level + " tail=" + initialTailLines + " intervalMs=" + batchIntervalMs);
        } catch (Throwable error) {
            String message = safeMessage(error);
            stopInternal(false, "start_failed", true);
            throw new LogcatException(ERROR_START, message);
        }
    }

    // ------------------------ 批调度 ------------------------

    /**
     * 调度线程入口
     */
    private void tickFromScheduler(long gen) {
        tick(gen);
    }

    /**
     * 比对代际，检查 15s 租约，未暂停时发批，每 30s 输出背压指标
     */
    private void tick(long gen) {
        try {
            // A tick that captured an older generation exits here without touching the current
            // session.
            if (gen != generation || sessionId == null) return;
            long nowMs = System.currentTimeMillis();
            // Example: a last renewal at 10 000 ms and a tick at 25 001 ms give 15 001 > 15 000,
            // so the session ends with reason lease_expired.
            if (nowMs - lastRenewMs > LEASE_TIMEOUT_MS) {
                // Checked again under the handler monitor because a control message may have
                // restarted or stopped the session since the unlocked check; the stopped state is
                // sent before stopInternal clears the sender.
                synchronized (this) {
                    if (gen == generation && sessionId != null) {
                        sendState("stopped", true, "lease_expired", null);
                        stopInternal(false, "lease_expired", true);
                    }
                }
                return;
            }
            if (!paused) flushBatch(nowMs);
            /*每 30s 输出一次背压指标*/
            if (nowMs - lastMetricsMs >= 30_000) {
                // The logged dropped total adds every level plus outbound losses.
                lastMetricsMs = nowMs;
                synchronized (bufferLock) {
                    Logger.info(TAG + " session 指标 session=" + sessionId
                            + " buffered=" + buffer.size() + "/" + bufferBytes
                            + " inflight=" + inFlight.size()
                            + " dropped=" + (droppedVerbose + droppedDebug + droppedInfo + droppedWarn + droppedError + droppedFatal + droppedOutbound)
                            + " oversized=" + oversized);
                }
            }
        } catch (Throwable error) { // 投递容错：单 tick 异常不终止后续调度
            // Catching here keeps the fixed-rate schedule alive, because an exception escaping a
            // scheduled runnable cancels its later runs.
            GatewayUtils.logWarn(new StringBuilder("LogcatMsgHandler 批处理已隔离异常: "), safeMessage(error));
        }
    }

    /**
     * 从缓冲取出一批封包发送，在途批次达上限时不发
     */
    private void flushBatch(long nowMs) throws JSONException {
        // Items are picked under bufferLock, but the JSON is built and written outside it, so
        // enqueue is not held up by the send.
        ArrayList<BufferedItem> items = new ArrayList<BufferedItem>();
        long totalBytes = 0;
        long seq;
        synchronized (bufferLock) {
            // Expiring first frees the slots of batches whose ack is more than 5 s late before the
            // two-batch limit is checked.
            expireInFlight(nowMs);
            /*inflight 达上限时不发批，待 ack 或超时释放*/
            if (inFlight.size() >= 2 || buffer.isEmpty()) return;
            // The first item is always taken even when it is larger than batchBytes, so an
            // oversized line ships alone instead of stalling the queue. Example: with batchBytes
            // 32 768 and items of 20 000 bytes, the batch holds one item, since a second would
            // reach 40 000.
            while (items.size() < batchItems) {
                BufferedItem item = buffer.peekFirst();
                if (item == null) break;
                if (!items.isEmpty() && totalBytes + item.bytes > batchBytes) break;
                buffer.pollFirst();
                bufferBytes -= item.bytes;
                items.add(item);
                totalBytes += item.bytes;
            }
            if (items.isEmpty()) return;
            // Recorded as in flight before the send, so an ack that arrives quickly can find it.
            seq = ++nextBatchSeq;
            inFlight.put(seq, new InFlightBatch(nowMs, items.size(), totalBytes));
        }
        JSONArray array = new JSONArray();
        for (BufferedItem item : items) array.put(item.json);
        JSONObject data = new JSONObject();
        data.put("type", "logcatBatch");
        data.put("protocolVersion", 2);
        data.put("sessionId", sessionId);
        data.put("seq", seq);
        data.put("items", array);
        data.put("bytes", totalBytes);
        // The drop counters are read without bufferLock and are cumulative for the session, not
        // per batch.
        data.put("dropped", droppedJson());
        data.put("oversized", oversized);
        ClientChannel target = sender;
        // When the send fails or there is no channel, the batch is withdrawn and its lines count
        // as outbound drops; they are not put back into the buffer.
        if (target == null || !target.trySendText(data.toString())) {
            /*写失败撤回 inflight 记录，本批记入出站丢弃*/
            synchronized (bufferLock) {
                inFlight.remove(seq);
                droppedOutbound += items.size();
            }
        }
    }

    /**
     * 超时未确认的在途批次记入出站丢弃
     */
    private void expireInFlight(long nowMs) {
        // The caller holds bufferLock. Each batch whose ack is more than ACK_TIMEOUT_MS overdue is
        // forgotten and its item count added to droppedOutbound, so a late ack for it matches
        // nothing.
        Iterator<Map.Entry<Long, InFlightBatch>> iterator = inFlight.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, InFlightBatch> entry = iterator.next();
            if (nowMs - entry.getValue().sentAtMs > ACK_TIMEOUT_MS) {
                droppedOutbound += entry.getValue().itemCount;
                iterator.remove();
            }
        }
    }

    // ------------------------ 投递入队 ------------------------

    /**
     * 序列化单条日志写入缓冲，超限时按级别从低到高淘汰
     */
    private void enqueue(LogcatProtocol.ParsedLine line, String processName) throws JSONException {
        // Messages over 32 768 UTF-8 bytes are shortened first, which keeps a single item far
        // below BUFFER_MAX_BYTES; truncation is detected by comparing the strings.
        String message = truncateUtf8(line.message, 32768);
        boolean truncated = !message.equals(line.message);
        JSONObject item = new JSONObject();
        item.put("time", line.time);
        item.put("pid", String.valueOf(line.pid));
        item.put("tid", String.valueOf(line.tid));
        item.put("level", line.level);
        item.put("tag", line.tag);
        item.put("package", processName == null ? "" : processName);
        item.put("message", message);
        if (truncated) item.put("truncated", true);
        // Size is measured on the serialized JSON, the same measure flushBatch uses for
        // batchBytes, so field names and escaping count too.
        int itemBytes = item.toString().getBytes(StandardCharsets.UTF_8).length;
        synchronized (bufferLock) {
            if (truncated) oversized++;
            // Eviction repeats until both limits have room. Example: with 1 000 items buffered,
            // the oldest V line goes if there is one, otherwise the oldest D, and so on up to F;
            // the loop stops once the buffer is empty.
            while (buffer.size() >= BUFFER_MAX_ITEMS || bufferBytes + itemBytes > BUFFER_MAX_BYTES) {
                BufferedItem removed = removeLowestPriority();
                if (removed == null) break;
                bufferBytes -= removed.bytes;
                countDropped(removed.level);
            }
            // An item that alone exceeds the byte cap is counted as dropped at its own level
            // instead of being stored.
            if (itemBytes <= BUFFER_MAX_BYTES) {
                buffer.addLast(new BufferedItem(++nextEntrySeq, line.level, itemBytes, item));
                bufferBytes += itemBytes;
            } else {
                countDropped(line.level);
            }
        }
    }

    /**
     * 按 UTF-8 字节数截断并追加截断标记
     */
    private static String truncateUtf8(String message, int maxBytes) {
        if (message == null) return "";
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        if (bytes.length <= maxBytes) return message;
        /*UTF-8 边界保守回退，宁少不割裂多字节字符*/
        int cut = Math.min(maxBytes - 16, bytes.length);
        while (cut > 0 && (bytes[cut] & 0xC0) == 0x80) cut--;
        // cut starts 16 bytes below the limit, leaving room for the 14-byte UTF-8 marker, and the
        // loop above steps back over continuation bytes (10xxxxxx) so no character is split; with
        // maxBytes 32 768 the result holds at most 32 752 message bytes plus the marker.
        return new String(bytes, 0, cut, StandardCharsets.UTF_8) + "…[已截断]";
    }

    /**
     * 按 V D I W E F 顺序移除最低级别的一条，都没有时移除队首
     */
    private BufferedItem removeLowestPriority() {
        // Each level rescans the deque from the head, so the first match is the oldest line of
        // that level; the final pollFirst covers items whose level is none of the six. The caller
        // holds bufferLock.
        for (String level : new String[]{"V", "D", "I", "W", "E", "F"}) {
            Iterator<BufferedItem> iterator = buffer.iterator();
            while (iterator.hasNext()) {
                BufferedItem item = iterator.next();
                if (level.equals(item.level)) {
                    iterator.remove();
                    return item;
                }
            }
        }
        return buffer.pollFirst();
    }

    /**
     * 按级别累计丢弃数，未知级别计入 E
     */
    private void countDropped(String level) {
        if ("V".equals(level)) droppedVerbose++;
        else if ("D".equals(level)) droppedDebug++;
        else if ("I".equals(level)) droppedInfo++;
        else if ("W".equals(level)) droppedWarn++;
        else if ("F".equals(level)) droppedFatal++;
        else droppedError++;
    }

    /**
     * Snapshot of the session's cumulative drop counters, keyed by the single-letter levels plus
     * outbound.
     */
    private JSONObject droppedJson() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("V", droppedVerbose);
        result.put("D", droppedDebug);
        result.put("I", droppedInfo);
        result.put("W", droppedWarn);
        result.put("E", droppedError);
        result.put("F", droppedFatal);
        result.put("outbound", droppedOutbound);
        return result;
    }

    // ------------------------ 进程 I/O ------------------------

    private void readStdoutFromProcess(Process process, long gen) {
        readStdout(process, gen);
    }

    /**
     * 逐行解析 logcat 输出，按时间栅栏与包名过滤后入队；流结束或出错时收口会话
     */
    private void readStdout(Process process, long gen) {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream()))) {
            String rawLine;
            // Generation and process identity are checked before each read, so once pause, stop or
            // restart replaces the process, the loop ends after the current read returns.
            while (isCurrent(gen, process) && (rawLine = reader.readLine()) != null) {
                // Lines that parseThreadtime cannot parse come back as null and are skipped.
                LogcatProtocol.ParsedLine line = LogcatProtocol.parseThreadtime(rawLine, Calendar.getInstance());
                if (line == null) continue;
                /*-T 不支持时按设备时间栅栏丢弃历史行*/
                String fence = discardBeforeTime;
                if (fence != null && line.time.compareTo(fence) < 0) continue;
                if (fence != null) discardBeforeTime = null;
                // Names are resolved for every line through the 30 s pid cache, and a pid with no
                // readable cmdline is named pid-<n>.
                String processName = toBasePackage(resolveProcessName(line.pid));
                /*按包过滤（processName 取进程名的 base，与 package 参数同口径）*/
                if (packageFilter != null && !packageFilter.equals(processName)) continue;
                enqueue(line, processName);
            }
            // Reaching the end of the stream while still current means logcat exited on its own,
            // so the owner is told and the session stops; paused is excluded because pause
            // destroys the process on purpose.
            if (isCurrent(gen, process) && !paused) endFromWorker(gen, "stdout_eof", null);
        } catch (Throwable error) { // 进程 I/O 容错：收口为 stopped，不扩散到会话外
            if (isCurrent(gen, process) && !paused) endFromWorker(gen, "stdout_error", error);
        }
    }

    /**
     * pid 映射进程名，缓存 30s
     */
    private String resolveProcessName(int pid) {
        // Entries older than 30 s are read again, so a reused pid picks up its new name; failed
        // lookups are cached too, as pid-<n>.
        long nowMs = System.currentTimeMillis();
        synchronized (pidCache) {
            PidCacheEntry cached = pidCache.get(pid);
            if (cached != null && nowMs - cached.cachedAtMs < 30_000L) return cached.name;
        }
        String name = readProcCmdline(pid);
        if (name == null) name = "pid-" + pid;
        synchronized (pidCache) {
            pidCache.put(pid, new PidCacheEntry(name, nowMs));
        }
        return name;
    }

    /**
     * 读取 /proc/&lt;pid&gt;/cmdline 中首个参数作为进程名
     */
    private static String readProcCmdline(int pid) {
        File cmdline = new File("/proc/" + pid + "/cmdline");
        if (!cmdline.isFile() || !cmdline.canRead()) return null;
        /*只取首个 NUL 之前的部分*/
        try (FileInputStream input = new FileInputStream(cmdline)) {
            // Reads a single chunk of at most 512 bytes, so a longer first argument is cut at that
            // size.
            byte[] buffer = new byte[512];
            int read = input.read(buffer);
            if (read <= 0) return null;
            int end = 0;
            while (end < read && buffer[end] != 0) end++;
            // The first NUL separates argv[0] from the other arguments; if the chunk has no NUL,
            // the whole chunk is used, and a blank name yields null.
            String name = new String(buffer, 0, end, StandardCharsets.UTF_8).trim();
            return name.isEmpty() ? null : name;
        } catch (Exception ignored) {
            return null;
        }
    }

    // ------------------------ 流末态收敛 ------------------------

    private void drainStderrFromProcess(Process process, long gen) {
        drainStderr(process, gen);
    }

    /**
     * 读取 stderr 收集诊断信息，会话仍有效时输出
     */
    private void drainStderr(Process process, long gen) {
        // Collects about 2 048 characters; the length is checked before appending, so the last
        // line may overshoot. Reading continues past that point so the child never blocks on a
        // full stderr pipe.
        StringBuilder diagnostic = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getErrorStream()))) {
            String rawLine;
            while (isCurrent(gen, process) && (rawLine = reader.readLine()) != null) {
                if (diagnostic.length() < 2048) {
                    diagnostic.append(rawLine).append(' ');
                }
            }
        } catch (Throwable ignored) {
        }
        // Logged only if the session is still current, so output from a process destroyed on
        // purpose is dropped.
        if (diagnostic.length() > 0 && isCurrent(gen, process)) {
            Logger.warn(TAG + " logcat stderr: " + diagnostic.toString().trim());
        }
    }

    /**
     * 读取线程结束或出错时通知 owner 并停止会话，代际过期则忽略
     */
    private synchronized void endFromWorker(long gen, String reason, Throwable error) {
        // Synchronized and checked against the generation, so a reader that finishes after pause,
        // stop or restart cannot end a newer session; the stopped state goes out before
        // stopInternal clears the sender.
        if (gen != generation || sessionId == null) return;
        if (error != null) Logger.warn(TAG + " logcat 运行中止 reason=" + reason + ": " + safeMessage(error));
        sendState("stopped", false, reason, error == null ? null : safeMessage(error));
        stopInternal(false, reason, true);
    }

    // ------------------------ 暂停/恢复 ------------------------

    private boolean isCurrent(long gen, Process process) {
        // Both the generation and the process object must match: resume keeps the generation but
        // starts a new process, so readers of the old process see a mismatch.
        return generation == gen && this.process == process && sessionId != null;
    }

    /**
     * 暂停：销毁进程并清空缓冲，会话保留
     */
    private void pause() {
        // Calling it twice has no further effect. It destroys logcat but keeps the session,
        // scheduler and owner; buffered and in-flight lines are discarded without counting as
        // dropped, and later acks for them match nothing.
        if (paused) return;
        paused = true;
        destroyProcess("pause");
        synchronized (bufferLock) {
            buffer.clear();
            inFlight.clear();
            bufferBytes = 0;
        }
    }

    /**
     * resume 重新起进程 重置租约 防误判过期
     */
    private void resume() throws LogcatException {
        // Keeps the same generation and restarts logcat with the stored parameters, including the
        // tail line count, so lines seen before the pause may be delivered again.
        if (!paused) return;
        paused = false;
        // The lease is reset first, so time spent paused does not expire it at the next tick.
        lastRenewMs = System.currentTimeMillis();
        try {
            startProcess(generation);
        } catch (Throwable error) {
            // On failure the session returns to paused, so a later resume can try again.
            paused = true;
            throw new LogcatException(ERROR_START, safeMessage(error));
        }
    }

    // ------------------------ 进程调度与命令构造 ------------------------

    /**
     * 拉起 logcat；-T 不可用时退回时间栅栏方式，进程立即退出则带 stderr 内容抛出
     */
    private void startProcess(long gen) throws IOException {
        // The child gets 180 ms; exitValue throws IllegalThreadStateException while it is still
        // running, and that exception is the success path out of the try below.
        String[] command = buildCommand(true);
        Process started = Runtime.getRuntime().exec(command);
        process = started;
        try {
            Thread.sleep(180L);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        try {
            int code = started.exitValue();
            String detail = readAvailable(started.getErrorStream(), 2048);
            // Without -T there is no fallback, so an early exit is a plain failure carrying the
            // exit code and up to 2 048 bytes of stderr.
            if (initialTailLines <= 0) throw new IllegalStateException("logcat 启动即退出(code=" + code + ")" + (detail.isEmpty() ? "" : ": " + detail));
            Logger.warn(TAG + " logcat -T 不可用，启用时间栅栏兼容路径(code=" + code + ")");
            started.destroy();
            // Fallback: run without -T and drop lines stamped more than 2 s before now; the fence
            // is set before the new process starts, so its readers already see it.
            discardBeforeTime = formatTime(System.currentTimeMillis() - 2_000);
            started = Runtime.getRuntime().exec(buildCommand(false));
            process = started;
            try {
                Thread.sleep(180L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // The throw below is reached only if the second process has also exited; if it is
            // still running, exitValue throws and control falls through to start the readers on
            // this process.
            code = started.exitValue();
            detail = readAvailable(started.getErrorStream(), 2048);
            throw new IllegalStateException("logcat 启动即退出(code=" + code + ")" + (detail.isEmpty() ? "" : ": " + detail));
        } catch (IllegalThreadStateException ignored) {
            /* 仍运行，正常 */
        }
        // Both readers are daemon threads bound to this process and generation; the process field
        // is already set, so isCurrent holds for them.
        stdoutThread = new Thread(new LogcatTask(this, started, gen, 0), "valvivik-logcat-stdout");
        stdoutThread.setDaemon(true);
        stderrThread = new Thread(new LogcatTask(this, started, gen, 1), "valvivik-logcat-stderr");
        stderrThread.setDaemon(true);
        stdoutThread.start();
        stderrThread.start();
    }

    /**
     * 按批间隔定时调度 tick
     */
    private void startScheduler(long gen) {
        // Any previous executor is shut down first, so only one tick loop runs per handler.
        stopScheduler();
        ScheduledExecutorService created = Executors.newSingleThreadScheduledExecutor(LogcatMessageHandler::createBatchThread);
        scheduler = created;
        // Fixed rate, with the first run one interval after start; the lambda captures the
        // generation.
        created.scheduleAtFixedRate(() -> runSchedulerTick(this, gen),
                batchIntervalMs, batchIntervalMs, TimeUnit.MILLISECONDS);
    }

    /**
     * 构造 logcat 命令；withLineBounds 时附加 -T 初始行数，有 tag 时用 -s 过滤
     */
    private String[] buildCommand(boolean withLineBounds) {
        ArrayList<String> command = new ArrayList<String>();
        command.add("logcat");
        command.add("-v");
        command.add("threadtime");
        // Example: level W, tag Foo and 200 tail lines give logcat -v threadtime -T 200 -s Foo:W;
        // with no tag the last argument is *:W.
        if (withLineBounds && initialTailLines > 0) {
            command.add("-T");
            command.add(String.valueOf(initialTailLines));
        }
        if (tagFilter != null) {
            command.add("-s");
            command.add(tagFilter + ":" + level);
        } else {
            command.add("*:" + level);
        }
        return command.toArray(new String[0]);
    }

    /**
     * A new formatter is made on each call because SimpleDateFormat is not thread-safe.
     */
    private static String formatTime(long timeMillis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT)
                .format(new Date(timeMillis));
    }

    /**
     * A blank or missing value becomes null, which disables that filter.
     */
    private static String normalize(String value) {
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    private static String normalizeLevel(String value) {
        // Lower case is accepted; anything other than V, D, I, W, E or F, including an empty
        // string, falls back to E.
        String normalized = value == null ? "E" : value.trim().toUpperCase(Locale.ROOT);
        return "V".equals(normalized) || "D".equals(normalized) || "I".equals(normalized)
                || "W".equals(normalized) || "E".equals(normalized) || "F".equals(normalized)
                ? normalized : "E";
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * 取 "com.example.app:x" 首段为 base package，其余原样。
     */
    private static String toBasePackage(String processName) {
        // Only a colon after the first character splits the name: com.example.app:remote gives
        // com.example.app, while :x is kept whole.
        if (processName == null) return null;
        int colon = processName.indexOf(':');
        return colon > 0 ? processName.substring(0, colon) : processName;
    }

    /**
     * 单次读取当前可用输出，失败或无内容返回空串
     */
    private static String readAvailable(InputStream input, int limit) {
        // Called only after exitValue succeeded, so the stream can end and one read returns what
        // stderr held, up to limit bytes.
        try {
            byte[] buffer = new byte[limit];
            int read = input.read(buffer);
            return read <= 0 ? "" : new String(buffer, 0, read,
                    StandardCharsets.UTF_8).trim();
        } catch (Exception ignored) {
            return "";
        }
    }

    private static Thread newBatchThread(Runnable task) {
        return GatewayUtils.newDaemonThread(task, "valvivik-logcat-batch", true);
    }

    /**
     * Unlike batches this uses send rather than trySendText, and any failure, JSON errors
     * included, is ignored.
     */
    private void sendState(String action, boolean ok, String reason, String error) {
        ClientChannel channel = sender;
        if (channel == null) return;
        try {
            JSONObject data = new JSONObject();
            data.put("type", "logcat");
            data.put("ok", ok);
            data.put("data", state(action, reason));
            if (error != null) data.put("error", error);
            channel.send(data.toString());
        } catch (Exception ignored) { /* 发送失败忽略 */ }
    }

    /**
     * Shared body for control replies and pushed state; sessionId is left out once the session has
     * been cleared.
     */
    private JSONObject state(String action, String reason) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("action", action);
        if (sessionId != null) result.put("sessionId", sessionId);
        result.put("protocolVersion", 2);
        result.put("format", "threadtime");
        result.put("batchIntervalMs", batchIntervalMs);
        result.put("leaseSec", LEASE_TIMEOUT_MS / 1000);
        result.put("maxInFlight", MAX_IN_FLIGHT);
        if (reason != null) result.put("reason", reason);
        return result;
    }

    /**
     * 停止会话：释放调度、进程与缓冲，可选清除 owner
     */
    private synchronized void stopInternal(boolean notifyOwner, String reason, boolean clearOwner) {
        // Captured before sessionId is cleared, so the optional notification still names the
        // ending session.
        String previousSessionId = sessionId;
        if (notifyOwner && previousSessionId != null) sendState("stopped", true, reason, null);
        sessionId = null;
        // Bumping the generation here invalidates every tick and reader of the ending session
        // before the scheduler and process are torn down.
        generation++;
        paused = false;
        stopScheduler();
        destroyProcess(reason);
        resetSessionState();
        // After clearing, sendState has no channel, which is why tick and endFromWorker push the
        // stopped state before calling here.
        if (clearOwner) {
            ownerToken = null;
            sender = null;
        }
    }

    /**
     * 关闭批调度线程池
     */
    private void stopScheduler() {
        ExecutorService current = scheduler;
        scheduler = null;
        // shutdownNow interrupts the worker; a tick that is already running finishes and then
        // fails the generation check.
        if (current != null) current.shutdownNow();
    }

    private void resetSessionState() {
        synchronized (bufferLock) {
            buffer.clear();
            inFlight.clear();
            bufferBytes = 0;
            nextEntrySeq = 0;
            nextBatchSeq = 0;
            droppedVerbose = droppedDebug = droppedInfo = 0;
            droppedWarn = droppedError = droppedFatal = 0;
            oversized = droppedOutbound = 0;
            lastMetricsMs = 0;
        }
        discardBeforeTime = null;
        synchronized (pidCache) {
            pidCache.clear();
        }
    }

    /**
     * Fields are cleared before the kill, so readers woken by the interrupt or the closed stream
     * fail isCurrent and do not report stdout_eof or stdout_error.
     */
    private void destroyProcess(String reason) {
        Process current = process;
        process = null;
        Thread reader = stdoutThread;
        Thread drain = stderrThread;
        stdoutThread = null;
        stderrThread = null;
        if (reader != null) reader.interrupt();
        if (drain != null) drain.interrupt();
        if (current != null) {
            try {
                // Failures are only logged, so stop and pause always complete.
                ProcessCompat.destroyProcess(current, TAG, "logcat_" + reason);
            } catch (Throwable error) {
                GatewayUtils.logWarn(new StringBuilder("LogcatMsgHandler 回收 logcat 失败: "), safeMessage(error));
            }
        }
    }

    private void requireSession(String requestSessionId) throws LogcatException {
        // A missing or empty sessionId is accepted; only an explicit mismatch is rejected.
        if (requestSessionId != null && !requestSessionId.isEmpty() && !requestSessionId.equals(sessionId)) {
            throw new LogcatException("LOGCAT_STALE_SESSION", "日志会话已变化，请重新打开");
        }
    }

    /**
     * 异常类名加消息
     */
    private static String safeMessage(Throwable error) {
        String message = error.getMessage();
        // Example: an IOException with message Broken pipe becomes IOException: Broken pipe, and
        // one with no message gives only the class name.
        return error.getClass().getSimpleName() + (message == null || message.isEmpty() ? "" : ": " + message);
    }

    // ------------------------ 常量 ------------------------

    private static final String ERROR_BUSY = "LOGCAT_BUSY";
    private static final String ERROR_NOT_OWNER = "LOGCAT_NOT_OWNER";
    private static final String ERROR_START = "LOGCAT_START_FAILED";
    /**
     * state reports the lease to clients in whole seconds, as 15.
     */
    private static final long LEASE_TIMEOUT_MS = 15_000;
    private static final long ACK_TIMEOUT_MS = 5_000;
    /**
     * Sent to clients as maxInFlight; flushBatch enforces the same limit of two.
     */
    private static final int MAX_IN_FLIGHT = 2;
    /**
     * enqueue enforces both caps: 1 000 items or 2 MiB of serialized JSON.
     */
    private static final int BUFFER_MAX_ITEMS = 1_000;
    private static final long BUFFER_MAX_BYTES = 2L * 1024L * 1024L;
    /**
     * 会话 id 自增计数
     */
    private static final AtomicLong SESSION_COUNTER = new AtomicLong();

    // ------------------------ 内部类型 ------------------------

    /**
     * 缓冲中的单条日志
     */
    public static final class BufferedItem {
        /**
         * entrySeq is the per-session arrival number; bytes is the UTF-8 size of json and is used
         * for both the buffer and batch limits.
         */
        final long entrySeq;
        final String level;
        final int bytes;
        final JSONObject json;

        public BufferedItem(long entrySeq, String level, int bytes, JSONObject json) {
            this.entrySeq = entrySeq;
            this.level = level;
            this.bytes = bytes;
            this.json = json;
        }
    }

    /**
     * sentAtMs drives the ACK_TIMEOUT_MS expiry; itemCount is added to droppedOutbound when the
     * batch expires or its send fails.
     */
    public static final class InFlightBatch {
        final long sentAtMs;
        final int itemCount;
        final long bytes;

        public InFlightBatch(long sentAtMs, int itemCount, long bytes) {
            this.sentAtMs = sentAtMs;
            this.itemCount = itemCount;
            this.bytes = bytes;
        }
    }

    /**
     * A cached process name with the time it was read; entries older than 30 s are read again.
     */
    public static final class PidCacheEntry {
        final String name;
        final long cachedAtMs;

        public PidCacheEntry(String name, long cachedAtMs) {
            this.name = name;
            this.cachedAtMs = cachedAtMs;
        }
    }

    /**
     * code is the machine-readable error string that replyError sends along with the message.
     */
    public static final class LogcatException extends Exception {
        final String code;

        public LogcatException(String code, String message) {
            super(message);
            this.code = code;
        }
    }
}
