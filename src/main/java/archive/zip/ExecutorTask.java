/*
 * A single Runnable carries a target object, an argument and an integer code that picks one of
 * sixteen background jobs in run(). The jobs are archive compress or extract, file copy or move
 * transfers, HTTP connection handling, stream readers that collect process output or forward
 * video, input-executor resets and tap handling, message-handler isolation, and one-shot
 * capability initialization. Each case casts target and argument to the types that job expects, so
 * a task built with a mismatched pair fails with ClassCastException when it runs. Several jobs
 * count down a CountDownLatch in a finally block, so a thread waiting on the latch is released
 * even when the job throws.
 */
package archive.zip;

import android.os.SystemClock;

import app.dispatch.ClientManager;
import app.dispatch.HandlerBinding;
import app.dispatch.MessageContext;
import app.dispatch.MessageDispatcher;
import app.dispatch.OnceInitializer;
import app.input2.InputActionExecutor;
import app.input2.PendingTap;
import app.net.ScrcpyUtils;
import app.screen.LaneFrame;
import app.screen.P2pVideoSender;
import app.screen.ScreenProcess;
import app.screen.SenderMetrics;
import app.service.FileHttpServer;
import app.service.HttpRequest;
import app.util.GatewayCallbacks;
import app.util.GatewayUtils;

import com.valvivik.scrcpy.archive.ArchiveException;
import com.valvivik.scrcpy.bluetoothmouse.BluetoothMouseInterceptCoordinator;
import com.valvivik.scrcpy.bluetoothmouse.ElbeLorStore;
import com.valvivik.scrcpy.cursor.CursorManager;
import com.valvivik.scrcpy.filetask.FileIoGate;
import com.valvivik.scrcpy.filetask.FileIoPermit;
import com.valvivik.scrcpy.filetask.FileTaskSpec;
import com.valvivik.scrcpy.filetask.FileTaskUtils;
import com.valvivik.scrcpy.filetask.NoClobberPublisher;
import com.valvivik.scrcpy.filetask.TransportSessionKey;
import com.valvivik.scrcpy.transfer.FileTransferException;
import com.valvivik.scrcpy.transfer.FileTransferManager;
import com.valvivik.scrcpy.transfer.FileTransferTask;
import com.valvivik.scrcpy.transfer.TransferCancelCheck;
import com.valvivik.scrcpy.util.Logger;
import com.valvivik.scrcpy.util.PmInstallUtils;
import com.valvivik.scrcpy.util.SystemBinderWatchdog;
import com.valvivik.scrcpy.util.ThumbnailTaskExecutor;

import storage.StorageRootHandle;

import app.video.VideoUnit;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;

/**
 * Runnable that dispatches one of several background jobs, selected by {@code taskType}.
 */
public final class ExecutorTask implements Runnable {
    /**
     * Second object of the job, cast to a different type in each case; for example a task in case
     * 0 and a socket in case 3.
     */
    public final Object argument;
    /**
     * Object whose methods do the work for the selected job.
     */
    public final Object target;
    /**
     * Selects the switch case in run(). Values outside 0 to 15 match no case, and run() then
     * returns without doing anything.
     */
    public final int taskType;

    /**
     * Stores the three values as given; whether target and argument fit the chosen taskType is
     * only discovered by the casts in run().
     */
    public ExecutorTask(Object target, Object argument, int taskType) {
        this.taskType = taskType;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public void run() {
        switch (this.taskType) {
        case 0: {
            // Archive job: validates the request, waits for the shared I/O permit, validates
            // again, then compresses or extracts. Validating first lets a bad request fail without
            // queuing for the permit.
            ArchiveTaskManager archiveTaskManager = (ArchiveTaskManager) this.target;
            ArchiveTask archiveTask = (ArchiveTask) this.argument;
            FileIoPermit acquire = null;
            try {
                archiveTaskManager.updateStatus(archiveTask, "running", "validating");
                ArchiveTaskManager.validateRequest(archiveTask.operation, archiveTask.request);
                // acquire may block while other file jobs hold the gate. An InterruptedException
                // from anywhere in this try is treated as a cancellation below.
                acquire = FileIoGate.SHARED.acquire(new GatewayCallbacks(archiveTask, 1));
                Logger.info("ArchiveTaskManager \u53d6\u5f97 I/O \u8bb8\u53ef taskId=" + archiveTask.taskId + " queuedMs=" + acquire.queuedMs);
                // Validation is repeated after the permit is granted, so the checks hold for the
                // moment work begins and not only for when the task was queued.
                ArchiveTaskManager.validateRequest(archiveTask.operation, archiveTask.request);
                // The callback is handed the permit, but this method still closes the permit in
                // finally once the compress or extract call returns or throws.
                ArchiveTaskCallback callback = new ArchiveTaskCallback(archiveTaskManager, archiveTask, acquire);
                // Any operation other than "compress" that passed validation is sent to extract.
                if ("compress".equals(archiveTask.operation)) {
                    archiveTaskManager.runCompress(archiveTask, callback);
                } else {
                    archiveTaskManager.runExtract(archiveTask, callback);
                }
            } catch (InterruptedException interruptedException) {
                // Restores the interrupt flag cleared by the exception so that code higher up on
                // this thread can still see the interruption.
                Thread.currentThread().interrupt();
                ArchiveTaskManager.cleanupStaging(archiveTask);
                archiveTaskManager.failTask(archiveTask, "cancelled", "CANCELLED", "\u5f52\u6863\u4efb\u52a1\u5df2\u53d6\u6d88");
            } catch (ArchiveException archiveException) {
                ArchiveTaskManager.cleanupStaging(archiveTask);
                // An ArchiveException whose code is "CANCELLED" is reported with status cancelled;
                // any other code is reported as failed and keeps its own code and message.
                String str = "CANCELLED".equals(archiveException.code) ? "cancelled" : "failed";
                archiveTaskManager.failTask(archiveTask, str, archiveException.code, archiveException.getMessage());
            } catch (Throwable throwable) {
                Logger.error("ArchiveTaskManager \u5f52\u6863\u4efb\u52a1\u5f02\u5e38 taskId=" + archiveTask.taskId + " phase=" + archiveTask.phase, throwable);
                ArchiveTaskManager.cleanupStaging(archiveTask);
                archiveTaskManager.failTask(archiveTask, "failed", "INTERNAL_ERROR", "\u5f52\u6863\u4efb\u52a1\u5f02\u5e38: " + throwable.getMessage());
            } finally {
                // acquire is still null when the failure happened before the permit was granted,
                // so only a permit that was actually obtained is closed.
                if (acquire != null) {
                    acquire.close();
                }
            }
            return;
        }
        case 1: {
            BluetoothMouseInterceptCoordinator bluetoothMouseInterceptCoordinator = (BluetoothMouseInterceptCoordinator) this.target;
            String str = (String) this.argument;
            // The abort happens only while the coordinator state is active, so a repeated or late
            // error report after the state went inactive does nothing.
            if (bluetoothMouseInterceptCoordinator.state.active) {
                bluetoothMouseInterceptCoordinator.abort("error", str, true);
            }
            return;
        }
        case 2: {
            // Drains a stream line by line into a shared StringBuilder, joining lines with " | ".
            // For example, lines "a" and "b" become "a | b". try-with-resources closes the reader
            // when the loop ends.
            InputStream inputStream = (InputStream) this.target;
            StringBuilder stringBuilder = (StringBuilder) this.argument;
            try {
                try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream))) {
                    while (true) {
                        String readLine = bufferedReader.readLine();
                        if (readLine == null) {
                            break;
                        }
                        // Appends are synchronized on the builder so that another thread locking
                        // the same builder sees whole lines and never a half-written join.
                        synchronized (stringBuilder) {
                            if (stringBuilder.length() > 0) {
                                stringBuilder.append(" | ");
                            }
                            stringBuilder.append(readLine);
                        }
                    }
                }
            } catch (Exception e) {
            }
            return;
        }
        case 3: {
            // Serves one accepted HTTP connection. try-with-resources closes the socket on every
            // path, including the early exits and the exception handlers.
            FileHttpServer fileHttpServer = (FileHttpServer) this.target;
            Socket socket = (Socket) this.argument;
            CountDownLatch countDownLatch = FileHttpServer.ready;
            try (Socket connection = socket) {
                // Turning off Nagle's algorithm sends small response writes at once instead of
                // holding them back to be merged.
                connection.setTcpNoDelay(true);
                InputStream input = connection.getInputStream();
                OutputStream outputStream = connection.getOutputStream();
                HttpRequest request = ScrcpyUtils.parseHttpRequest(input);
                // When the parser returns null, nothing is written and the socket is simply
                // closed.
                if (request != null) {
                    // The method is upper-cased so "get" and "GET" are handled alike, while the
                    // path must equal "/download" or "/upload" exactly.
                    String method = request.method.toUpperCase();
                    String path = request.path;
                    if ("GET".equals(method) && "/download".equals(path)) {
                        FileHttpServer.handleDownload(request, outputStream);
                    } else if ("POST".equals(method) && "/upload".equals(path)) {
                        fileHttpServer.handleUpload(request, input, outputStream);
                    } else {
                        FileHttpServer.sendJsonError(outputStream, 404, "Not Found", "\u672a\u77e5\u8def\u5f84\u6216\u65b9\u6cd5");
                    }
                }
            } catch (EOFException eofException) {
                // End of stream from the client is logged only at debug level; every other
                // exception goes through the error log.
                Logger.debug("HttpFileServer: \u5ba2\u6237\u7aef\u65ad\u5f00: " + eofException.getMessage());
            } catch (Exception exception) {
                GatewayUtils.logError(exception, new StringBuilder("HttpFileServer: \u5904\u7406\u8fde\u63a5\u5931\u8d25: "));
            }
            return;
        }
        case 4: {
            // Resets the input executor for a thread waiting on the latch. The nested finally
            // blocks make reset() and the touch-state clear run even if ending the touch session
            // throws, and they count the latch down even if those calls throw.
            InputActionExecutor inputActionExecutor = (InputActionExecutor) this.target;
            CountDownLatch latch = (CountDownLatch) this.argument;
            try {
                inputActionExecutor.clearPendingMove();
                try {
                    inputActionExecutor.forceEndTouchSession("RESET");
                } finally {
                    inputActionExecutor.reset();
                    ElbeLorStore.resetTouchState();
                }
            } finally {
                latch.countDown();
            }
            return;
        }
        case 5:
            ((InputActionExecutor) this.target).finishTap((PendingTap) this.argument, false);
            return;
        case 6:
            ((InputActionExecutor) this.target).consumeFollowTouchMove(((ZipEntryOffset) this.argument).offset);
            return;
        case 7: {
            // Pumps the video stream: it reads chunks of up to 64 KiB, splits them into units and
            // sends each one. The stopped flag is checked only before each read, so a read that is
            // already blocked is not ended by the flag.
            P2pVideoSender p2pVideoSender = (P2pVideoSender) this.target;
            InputStream videoStream = (InputStream) this.argument;
            byte[] buffer = new byte[65536];
            try {
                while (!p2pVideoSender.stopped.get()) {
                    int read = videoStream.read(buffer);
                    // A negative count means end of stream and is reported as a failure, which
                    // ends the pump.
                    if (read < 0) {
                        p2pVideoSender.fail("P2P_DIRECT_VIDEO_LOCAL_SOCKET_FAILED", "video LocalSocket EOF", null);
                        return;
                    }
                    // Zero-byte reads are skipped without counting metrics or pushing anything.
                    if (read != 0) {
                        SenderMetrics metrics = p2pVideoSender.metrics;
                        synchronized (metrics) {
                            metrics.readBytes += (long) Math.max(0, read);
                            metrics.readChunks++;
                        }
                        // The bytes read are copied into an array of exact size because the 64 KiB
                        // buffer is overwritten by the next read.
                        byte[] chunk = new byte[read];
                        System.arraycopy(buffer, 0, chunk, 0, read);
                        List units = p2pVideoSender.streamInfo.push(chunk);
                        // The invalid flag is checked after every push; once it is set, the sender
                        // fails and the loop ends before any units from that push are sent.
                        if (p2pVideoSender.streamInfo.invalid) {
                            p2pVideoSender.fail("P2P_DIRECT_VIDEO_PACKETIZER_INVALID", "scrcpy \u89c6\u9891\u6d41\u8fb9\u754c\u89e3\u6790\u5931\u8d25", null);
                            return;
                        }
                        for (VideoUnit unit : (List<VideoUnit>) units) {
                            p2pVideoSender.send(unit);
                        }
                        p2pVideoSender.logMetrics();
                    }
                }
            } catch (Throwable throwable) {
                // A throwable raised after stopped is set is dropped, so stopping the sender does
                // not also produce a failure report.
                if (!p2pVideoSender.stopped.get()) {
                    p2pVideoSender.fail("P2P_DIRECT_VIDEO_LOCAL_SOCKET_FAILED", "direct video read/send \u5f02\u5e38: " + throwable.getMessage(), throwable);
                }
            }
            return;
        }
        case 8: {
            LaneFrame laneFrame = (LaneFrame) this.argument;
            ((P2pVideoSender) this.target).sendUnit(laneFrame.unit, laneFrame.lane, laneFrame.frameId, false);
            return;
        }
        case 9: {
            // Reads process output, keeps the most recent 30 lines and reports encoder-start
            // failures parsed from any line. End of stream returns normally; a read error is
            // logged as a warning.
            ScreenProcess screenProcess = (ScreenProcess) this.target;
            InputStream stream = (InputStream) this.argument;
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        return;
                    }
                    synchronized (screenProcess.logLines) {
                        screenProcess.logLines.add(line);
                        // Trims from the front, so when a 31st line arrives the oldest one is
                        // removed and the list again holds 30.
                        while (screenProcess.logLines.size() > 30) {
                            screenProcess.logLines.remove(0);
                        }
                    }
                    Logger.debug("[OfficialScrcpy] " + line);
                    TransportSessionKey sessionKey = ScreenProcess.parseEncoderFailure(line);
                    if (sessionKey != null) {
                        // The sink is read once into a local variable, so a concurrent change of
                        // the field to null between the check and the call cannot cause a
                        // NullPointerException.
                        GatewayCallbacks sink = screenProcess.sink;
                        if (sink != null) {
                            sink.onEncoderStartFailure(sessionKey);
                        }
                    }
                }
            } catch (Throwable throwable) {
                GatewayUtils.logWarn(throwable, new StringBuilder("[ScreenGateway/Process] \u8bfb\u53d6\u5b98\u65b9 scrcpy server \u8f93\u51fa\u7ed3\u675f: "));
            }
            return;
        }
        case 10: {
            // Runs one message handler in isolation: any throwable is logged and turned into an
            // error reply instead of reaching the executor thread.
            HandlerBinding handlerBinding = (HandlerBinding) this.target;
            MessageContext messageContext = (MessageContext) this.argument;
            try {
                handlerBinding.handler.handle(messageContext);
            } catch (Throwable throwable) {
                Logger.error("HandlerCore FATAL_HANDLER_ISOLATED [" + messageContext.type + "]: " + throwable.getClass().getSimpleName() + ": " + throwable.getMessage(), throwable);
                try {
                    // The reply text ends with the exception class name, plus ": " and the message
                    // only when the message is non-empty; for example a bare NullPointerException
                    // adds just "NullPointerException".
                    messageContext.replyError(null, "\u670d\u52a1\u5668\u5185\u90e8\u9519\u8bef: " + throwable.getClass().getSimpleName() + (throwable.getMessage() != null && !throwable.getMessage().isEmpty() ? ": " + throwable.getMessage() : ""));
                } catch (Throwable th) {
                }
            }
            return;
        }
        case 11: {
            // Releases the cursor manager only if it was initialized; the latch is counted down in
            // finally, so the waiter is released even if release() throws.
            CursorManager cursorManager = (CursorManager) this.target;
            CountDownLatch latch = (CountDownLatch) this.argument;
            try {
                if (cursorManager.isInitialized()) {
                    cursorManager.release();
                }
            } finally {
                latch.countDown();
            }
            return;
        }
        case 12: {
            MessageDispatcher dispatcher = (MessageDispatcher) this.target;
            String reason = (String) this.argument;
            ClientManager clientManager = dispatcher.clientManager;
            // The recording is stopped and discarded only if no client socket is present when this
            // runs; if one is connected, the count is logged and recording continues.
            if (clientManager.getSockets().isEmpty()) {
                dispatcher.screenCaptureHandler.stopAndDiscardIfRecording(reason);
            } else {
                Logger.info(GatewayUtils.newBuilder("MsgDispatcher APP \u5df2\u91cd\u65b0\u8fde\u63a5\uff0c\u8df3\u8fc7\u65ad\u7ebf\u5f55\u5c4f\u4e22\u5f03: reason=", reason, ", appCount=").append(clientManager.getSockets().size()).toString());
            }
            return;
        }
        case 13: {
            MessageDispatcher dispatcher = (MessageDispatcher) this.target;
            WebSocket webSocket = (WebSocket) this.argument;
            // Reference comparison makes sure cleanup only happens when the closed socket is still
            // the dispatcher's current one, so a newer connection's upload handler and socket are
            // left alone.
            if (dispatcher.webSocket == webSocket) {
                if (dispatcher.fileUploadHandler != null) {
                    dispatcher.fileUploadHandler.cleanup();
                }
                dispatcher.webSocket = null;
            }
            return;
        }
        case 14: {
            // Runs the one-shot initializer outside the lock so that a slow create() does not
            // block threads waiting on the lock. A null result is turned into a failure.
            OnceInitializer onceInitializer = (OnceInitializer) this.target;
            String trigger = (String) this.argument;
            long elapsedRealtime = SystemClock.elapsedRealtime();
            Object value = null;
            Throwable failure = null;
            try {
                value = onceInitializer.initializer.create();
                if (value == null) {
                    throw new IllegalStateException(onceInitializer.capability + " \u521d\u59cb\u5316\u8fd4\u56de\u7a7a\u5b9e\u4f8b");
                }
            } catch (Throwable th) {
                failure = th;
            }
            // Set when the initializer was closed meanwhile and the fresh instance must be released
            boolean releaseValue;
            // Under the lock the value or the failure is published, unless the initializer was
            // closed meanwhile. initStarted is cleared and notifyAll wakes every thread waiting
            // for the outcome.
            synchronized (onceInitializer.lock) {
                if (onceInitializer.closed) {
                    releaseValue = value != null;
                } else {
                    if (failure == null) {
                        onceInitializer.value = value;
                    } else {
                        onceInitializer.failure = failure;
                    }
                    releaseValue = false;
                }
                onceInitializer.initStarted = false;
                onceInitializer.lock.notifyAll();
            }
            long initMs = SystemClock.elapsedRealtime() - elapsedRealtime;
            // There are three outcomes. Success logs status=ready; a value created after close is
            // released without a log; any failure is logged as an error, including one that
            // happened after close, because releaseValue is then false.
            if (failure == null && !releaseValue) {
                Logger.info("[CapabilityPerf] INIT_MS=" + initMs + " capability=" + onceInitializer.capability + " status=ready trigger=" + trigger);
            } else if (releaseValue) {
                // release runs after the lock is dropped, so releasing the instance never holds up
                // other threads on the lock.
                onceInitializer.release(value);
            } else {
                Logger.error("[CapabilityPerf] INIT_MS=" + initMs + " capability=" + onceInitializer.capability + " status=failed trigger=" + trigger + " error=" + failure.getMessage(), failure);
            }
            return;
        }
        case 15: {
            // File transfer job. It checks both storage locations, waits for the shared I/O
            // permit, writes a manifest, copies into a temporary entry, checks the copy against
            // the manifest, publishes without overwriting, and for a move deletes the source. The
            // phase is saved at each publish step.
            FileTransferManager fileTransferManager = (FileTransferManager) this.target;
            FileTransferTask fileTransferTask = (FileTransferTask) this.argument;
            FileIoPermit permit = null;
            try {
                // markCompleted is also used for the intermediate running phases, not only for the
                // final state.
                fileTransferManager.markCompleted(fileTransferTask, "running", "scanning");
                StorageRootHandle sourceHandle = FileTransferManager.resolveGuardedStorage(fileTransferTask.expectedStorageGeneration, fileTransferTask.sourcePath, fileTransferTask.expectedSourceStorageInstanceToken, false);
                StorageRootHandle targetHandle = FileTransferManager.resolveGuardedStorage(fileTransferTask.expectedStorageGeneration, fileTransferTask.targetDir, fileTransferTask.expectedTargetStorageInstanceToken, true);
                // A missing source fails before the permit is requested or anything is written.
                if (!sourceHandle.file.exists()) {
                    throw new FileTransferException("SOURCE_NOT_FOUND", "\u6e90\u6587\u4ef6\u4e0d\u5b58\u5728");
                }
                // Root ids and mount keys resolved here are stored on the task before it waits for
                // the permit.
                fileTransferTask.sourceRootId = sourceHandle.root.id;
                fileTransferTask.targetRootId = targetHandle.root.id;
                fileTransferTask.sourceMountInstanceId = sourceHandle.key;
                fileTransferTask.targetMountInstanceId = targetHandle.key;
                // This check on the source and target pair runs before the permit, so a rejected
                // pair fails without queuing for I/O.
                FileTransferManager.checkNotRecursive(sourceHandle.file, targetHandle.file);
                permit = FileIoGate.SHARED.acquire(new TransferCancelCheck(fileTransferTask, 0));
                // Storage may have changed while waiting for the I/O permit, so resolve again
                sourceHandle = FileTransferManager.resolveGuardedStorage(fileTransferTask.expectedStorageGeneration, fileTransferTask.sourcePath, fileTransferTask.expectedSourceStorageInstanceToken, false);
                targetHandle = FileTransferManager.resolveGuardedStorage(fileTransferTask.expectedStorageGeneration, fileTransferTask.targetDir, fileTransferTask.expectedTargetStorageInstanceToken, true);
                File manifestFile = FileTransferManager.manifestFile(fileTransferTask.taskId);
                fileTransferManager.writeManifest(fileTransferTask, sourceHandle.file, targetHandle.root, manifestFile, permit);
                FileTransferManager.checkCancelled(fileTransferTask);
                FileTransferManager.verifyMountUnchanged(fileTransferTask);
                // A negative freeBytes skips the space check. Otherwise, for example, bytesTotal
                // of 5 GB against 2 GB free fails with INSUFFICIENT_SPACE before any copying
                // starts.
                if (targetHandle.root.freeBytes >= 0 && fileTransferTask.bytesTotal > targetHandle.root.freeBytes) {
                    throw new FileTransferException("INSUFFICIENT_SPACE", "\u76ee\u6807\u5b58\u50a8\u7a7a\u95f4\u4e0d\u8db3");
                }
                // The temporary entry, named after the task id, sits inside the target directory
                // and is deleted first, so anything left from an earlier run with the same id
                // cannot mix into the new copy.
                File tempTarget = new File(targetHandle.file, ".valvivik-transfer-" + fileTransferTask.taskId + ".part");
                fileTransferTask.tempPath = tempTarget.getAbsolutePath();
                FileTransferManager.deleteRecursively(tempTarget);
                fileTransferManager.markCompleted(fileTransferTask, "running", "copying");
                fileTransferManager.copyTree(fileTransferTask, sourceHandle.file, tempTarget, manifestFile, permit);
                FileTransferManager.checkCancelled(fileTransferTask);
                fileTransferManager.markCompleted(fileTransferTask, "running", "verifying");
                FileTransferManager.verifyManifest(fileTransferTask, tempTarget, manifestFile, permit);
                FileTransferManager.verifyMountUnchanged(fileTransferTask);
                // publish_intent and then publishing are saved before the publish call, so a saved
                // record shows that a publish may have begun.
                fileTransferTask.phase = "publish_intent";
                FileTransferManager.markUpdated(fileTransferTask);
                FileTransferManager.persistTask(fileTransferTask);
                fileTransferTask.phase = "publishing";
                FileTransferManager.persistTask(fileTransferTask);
                // Automatic renaming on a name clash is allowed only for a copy whose policy is
                // "auto_rename"; a move never renames.
                boolean allowRename = "copy".equals(fileTransferTask.operation) && "auto_rename".equals(fileTransferTask.conflictPolicy);
                FileTaskSpec result;
                try {
                    result = FileTaskUtils.publishNoClobber(tempTarget, targetHandle.file, sourceHandle.file.getName(), allowRename, null);
                } catch (NoClobberPublisher.PublishException publishException) {
                    throw new FileTransferException(publishException.errorCode, publishException.getMessage());
                }
                fileTransferTask.destinationPath = result.file.getAbsolutePath();
                fileTransferTask.publishAtomic = result.overwrite;
                // tempPath keeps the temporary path only when result.createParents is set;
                // otherwise it is cleared to an empty string.
                fileTransferTask.tempPath = result.createParents ? tempTarget.getAbsolutePath() : "";
                fileTransferTask.phase = "published";
                FileTransferManager.markUpdated(fileTransferTask);
                FileTransferManager.persistTask(fileTransferTask);
                fileTransferManager.notifyProgress(fileTransferTask, true);
                // The source of a move is deleted only after the published phase has been saved
                // and progress reported, so a failure at this point leaves the published copy in
                // place.
                if ("move".equals(fileTransferTask.operation)) {
                    FileTransferManager.deleteSourceAfterPublish(fileTransferTask, sourceHandle.file);
                }
                fileTransferManager.markCompleted(fileTransferTask, "completed", "completed");
                // The manifest is removed only on success; every failure path leaves it on disk.
                if (manifestFile.exists()) {
                    manifestFile.delete();
                }
            } catch (InterruptedException interruptedException) {
                Thread.currentThread().interrupt();
                FileTransferManager.cleanupTempTarget(fileTransferTask);
                fileTransferManager.markFailed(fileTransferTask, "cancelled", "cancelled", "CANCELLED", "\u4efb\u52a1\u5df2\u53d6\u6d88");
            } catch (FileTransferManager.CancelledException cancelledException) {
                FileTransferManager.cleanupTempTarget(fileTransferTask);
                fileTransferManager.markFailed(fileTransferTask, "cancelled", "cancelled", "CANCELLED", "\u4efb\u52a1\u5df2\u53d6\u6d88");
            } catch (FileTransferException transferException) {
                // Once published, the target must not be removed
                if (!("published".equals(fileTransferTask.phase)
                        || "deleting_source".equals(fileTransferTask.phase)
                        || "source_delete_intent".equals(fileTransferTask.phase))) {
                    FileTransferManager.cleanupTempTarget(fileTransferTask);
                }
                // The task is marked failed with the exception's own code and message, whether or
                // not the temporary target was cleaned up.
                fileTransferManager.markFailed(fileTransferTask, "failed", "failed", transferException.errorCode, transferException.getMessage());
            } catch (Throwable throwable) {
                Logger.error("FileTransferManager \u4efb\u52a1\u5f02\u5e38 taskId=" + fileTransferTask.taskId + " phase=" + fileTransferTask.phase, throwable);
                // Unlike the FileTransferException handler, this path cleans up the temporary
                // target whatever the phase is.
                FileTransferManager.cleanupTempTarget(fileTransferTask);
                fileTransferManager.markFailed(fileTransferTask, "failed", "failed", "INTERNAL_ERROR", "\u6587\u4ef6\u4efb\u52a1\u5f02\u5e38: " + throwable.getMessage());
            } finally {
                if (permit != null) {
                    permit.close();
                }
            }
            return;
        }
        }
    }
}
