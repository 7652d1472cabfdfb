/*
 * Routes WebSocket traffic between connected clients and the handlers of the main process. onText
 * parses each text frame, then tries in turn client registration, replies to requests waiting in
 * pendingRequests, gateway worker messages, plain forwarding between clients, the IME queue, the
 * WebView bridge and last the handler bound to the type in handlerRouter. onBinary runs gamepad
 * frames at once and queues upload frames, and onClose clears every record kept for a socket.
 * Outgoing text to a socket goes through one TextWriter per socket kept in clientSessions. Request
 * timeouts run on one scheduler thread.
 */
package app.dispatch;

import com.valvivik.scrcpy.bluetoothmouse.BluetoothMouseInterceptCoordinator;
import com.valvivik.scrcpy.gateway.GatewayWorkerSupervisor;
import com.valvivik.scrcpy.gateway.GatewayWorkerProtocol;
import com.valvivik.scrcpy.handler.ClipboardPasteHandler;
import com.valvivik.scrcpy.handler.CursorRuntimeRecoveryCoordinator;
import com.valvivik.scrcpy.handler.FileUploadHandler;
import com.valvivik.scrcpy.handler.ImeForwarder;
import com.valvivik.scrcpy.handler.LogcatMessageHandler;
import com.valvivik.scrcpy.handler.RemoteGatewayAutoRecovery;
import com.valvivik.scrcpy.handler.ScreenCaptureRecordHandler;
import com.valvivik.scrcpy.handler.ScreenControlHandler;
import com.valvivik.scrcpy.handler.WebViewBridge;
import com.valvivik.scrcpy.util.Logger;

import app.input2.InputActionExecutor;
import app.oci.CallbackTask;
import app.screen.ScreenGateway;
import app.tracestats.WsTraceStats;
import app.util.GatewayCallbacks;
import app.util.GatewayUtils;
import archive.zip.ExecutorTask;
import archive.zip.HandlerCore;
import archive.zip.NamedThreadFactory;
import gamepad.GamepadController;

import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.json.JSONArray;
import org.json.JSONObject;

public final class MessageDispatcher {
    public volatile WebSocket webSocket;

    public final ClientManager clientManager;
    public final CursorRuntimeRecoveryCoordinator cursorRecovery;
    /**
     * Holds the type-to-binding map (taskMap) and one executor per HandlerQueue (executors);
     * registerHandler writes the map under this object's lock, and shutdown stops every executor
     * it holds.
     */
    public final HandlerCore handlerRouter = new HandlerCore();


    /**
     * Requests waiting for a reply, keyed by requestId. An entry leaves the map when its reply
     * arrives, when it is cancelled or on shutdown, and a second registration under the same id
     * replaces the first.
     */
    public final java.util.concurrent.ConcurrentHashMap<String, PendingRequest> pendingRequests = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * One TextWriter per socket, created on first use by sessionOf and closed and removed by
     * onClose.
     */
    public final java.util.concurrent.ConcurrentHashMap<WebSocket, TextWriter> clientSessions = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Single thread that runs the timeout task of each pending request; it is shut down last in
     * shutdown.
     */
    public final java.util.concurrent.ScheduledExecutorService timeoutScheduler = java.util.concurrent.Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(8));

    public ServiceInitializer gatewayHandler;
    public MessageHandler webviewHandler;

    public GamepadController imeSession;
    public MessageHandler imeHandler;

    /**
     * Types onText hands to imeHandler on the IME queue instead of looking them up in
     * handlerRouter.
     */
    public final HashSet<String> imeTypes = new HashSet<>();

    public final HashSet<String> commandTypes = new HashSet<>();

    /**
     * IME lifecycle frames: from the CURSOR client they are broadcast, from any other sender they
     * go to the primary socket.
     */
    public final HashSet<String> imeLifecycleTypes = new HashSet<>();

    /**
     * Like commandTypes, these are relayed unchanged to the primary socket only.
     */
    public final HashSet<String> keepaliveTypes = new HashSet<>();

    /**
     * Sent on to the VIDEO socket; if it is missing or closed, the sender gets a video_error with
     * code 4004.
     */
    public final HashSet<String> videoControlTypes = new HashSet<>();

    /**
     * Broadcast to clients as they arrive.
     */
    public final HashSet<String> videoStatusTypes = new HashSet<>();

    public ScreenCaptureRecordHandler screenCaptureHandler;
    public BluetoothMouseInterceptCoordinator bluetoothMouse;

    public LogcatMessageHandler logcatHandler;

    public volatile FileUploadHandler fileUploadHandler;

    public InputActionExecutor mediaSession;

    /**
     * Fills the type sets that onText and forwardTypeSet consult; a type found in none of them
     * falls through to the registered handlers.
     */
    public MessageDispatcher(ClientManager clientManager, CursorRuntimeRecoveryCoordinator cursorRecovery) {
        this.clientManager = clientManager;
        this.cursorRecovery = cursorRecovery;

        imeTypes.add("imeInput");
        imeTypes.add("imeRequest");
        imeTypes.add("imeDismiss");
        imeTypes.add("imeCursor");

        commandTypes.add("command");

        imeLifecycleTypes.add("imeStart");
        imeLifecycleTypes.add("imeData");
        imeLifecycleTypes.add("imeEnd");

        keepaliveTypes.add("force_landscape");
        keepaliveTypes.add("standby_keepalive");

        videoControlTypes.add("video_control");

        videoStatusTypes.add("video_status");
        videoStatusTypes.add("video_error");
    }

    /**
     * Types whose inbound frames onText does not log at all.
     */
    public static boolean isLogcatType(String type) {
        return "logcatBatch".equals(type)
                || "logcatAck".equals(type)
                || "logcatFlowControl".equals(type)
                || "gatewayWorkerHeartbeat".equals(type);
    }

    /**
     * Types logged by name only, without the body; every other type is logged with at most 2000
     * characters of its text.
     */
    public static boolean isAppType(String type) {
        return "listApps".equals(type) || "appIconsBin".equals(type)
                || "cursorGatewayConfigure".equals(type)
                || "remoteSharedLocalEnable".equals(type)
                || "remoteRuntimePrepare".equals(type)
                || "cursorGatewayRecoverySave".equals(type)
                || "gatewayWorkerRegister".equals(type)
                || "cursorRecoveryLogs".equals(type)
                || "cursorRecoveryLogsResult".equals(type)
                || "tvPushCredential".equals(type)
                || "imeInput".equals(type);
    }

    /**
     * Returns the socket's TextWriter, creating and storing one when none exists yet.
     */
    public static TextWriter sessionOf(MessageDispatcher dispatcher, WebSocket socket) {
        TextWriter session = dispatcher.clientSessions.get(socket);
        if(session == null) {
            session = new TextWriter(socket);
            // Another thread may have stored a session first; keep that one and stop ours.
            TextWriter previous = (TextWriter) GatewayUtils.putIfAbsentValue(dispatcher.clientSessions, socket, session);
            if(previous != null) {
                session.close();
                session = previous;
            }
        }
        return session;
    }

    /**
     * Builds a video_error frame and copies sessionId only when it is non-empty; for a request
     * with sessionId s1, message m and code 4004 the frame holds type video_error, code 4004,
     * message m and sessionId s1. If building fails, a fixed frame with code 5000 is returned
     * instead.
     */
    public static String buildVideoError(JSONObject request, String message, int code) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("type", "video_error");
            payload.put("code", code);
            payload.put("message", message);
            String sessionId = request.optString("sessionId", "");
            if(!sessionId.isEmpty()) payload.put("sessionId", sessionId);
            return payload.toString();
        } catch(Exception error) {
            GatewayUtils.logError(error, new StringBuilder("MsgDispatcher 构造 video_error 失败: "));
            return "{\"type\":\"video_error\",\"code\":5000,\"message\":\"视频桥接层异常\"}";
        }
    }

    /**
     * Runs one handler so that any Throwable, Errors included, is logged and turned into an error
     * reply with the exception's class name and message, instead of reaching the caller or the
     * queue thread.
     */
    public static void dispatchIsolated(MessageHandler handler, MessageContext context) {
        try {
            handler.handle(context);
        } catch(Throwable error) {
            Logger.error("MsgDispatcher FATAL_HANDLER_ISOLATED [" + context.type
                            + "]: " + error.getClass().getSimpleName() + ": " + error.getMessage(),
                    error);
            // A failing error reply is swallowed, so this method itself never throws.
            try {
                context.replyError(null,
                        "服务器内部错误: " + error.getClass().getSimpleName() +
                                (error.getMessage() != null && !error.getMessage().isEmpty()
                                        ? ": " + error.getMessage() : ""));
            } catch(Throwable ignored) {
            }
        }
    }

    /**
     * With an empty prefix the plain sink is returned; otherwise sends go through a
     * TransformingSink built from the prefix.
     */
    public static ClientChannel withPrefix(WebSocketSink sink, String prefix) {
        if(prefix.isEmpty()) return sink;
        return new TransformingSink(sink, new GatewayCallbacks(prefix, 8));
    }

    public void setGatewayHandler(ServiceInitializer handler) {
        gatewayHandler = handler;
    }

    /**
     * Each of these collaborators may stay null; onText, onBinary, onClose and shutdown check
     * before using them.
     */
    public void setWebviewHandler(WebViewBridge handler) {
        webviewHandler = handler;
    }

    public void setImeSession(GamepadController session) {
        imeSession = session;
    }

    public void setImeHandler(ImeForwarder handler) {
        imeHandler = handler;
    }

    public void setLogcatHandler(LogcatMessageHandler handler) {
        logcatHandler = handler;
    }

    public void setScreenCaptureHandler(ScreenCaptureRecordHandler handler) {
        screenCaptureHandler = handler;
    }

    /**
     * Stops the collaborators first, then every queue executor with shutdownNow, then the screen
     * gateway, then cancels the pending timeouts before stopping the timeout scheduler.
     */
    public void shutdown() {
        Logger.info("MsgDispatcher 关闭消息分发器...");
        // Each field is read once into a local, so a concurrent setter cannot swap it between the
        // null check and the call.
        ScreenCaptureRecordHandler capture = screenCaptureHandler;
        if(capture != null) capture.stopAndDiscardIfRecording("dispatcher shutdown");
        BluetoothMouseInterceptCoordinator relay = bluetoothMouse;
        if(relay != null) relay.close();
        InputActionExecutor media = mediaSession;
        if(media != null) media.shutdown();
        GamepadController session = imeSession;
        if(session != null) {
            // Holds the session's monitor while it releases everything it holds.
            synchronized(session) {
                session.releaseAll("dispatcher shutdown");
            }
        }
        // The cast expects executors to map HandlerQueue to ExecutorService; shutdownNow
        // interrupts running tasks and drops queued ones.
        for(ExecutorService exec : ((java.util.Map<HandlerQueue, ExecutorService>) handlerRouter.executors).values()) exec.shutdownNow();

        ScreenGateway gateway = ScreenGateway.instance;
        if(gateway != null) gateway.shutdown();
        // Timers are cancelled before the map is cleared, so queued timeout tasks are dropped
        // together with their requests.
        for(PendingRequest pending : pendingRequests.values()) pending.cancelTimeout();
        pendingRequests.clear();
        timeoutScheduler.shutdownNow();
    }

    /**
     * Delivers a reply to the request stored under requestId. Removing the entry first means a
     * second reply with the same id finds nothing and is only logged.
     */
    public void completePending(String requestId, JSONObject msg) {
        PendingRequest pending = pendingRequests.remove(requestId);
        if(pending == null) {
            Logger.debug("MsgDispatcher 无匹配 requestId: " + requestId);
            return;
        }

        // The timer is cancelled before the deadline check, so the timeout task does not also
        // report this request.
        pending.cancelTimeout();

        // timeoutMillis is compared as an absolute epoch deadline. With a callback, a reply that
        // arrives after it is treated as a timeout, even if the timer has not fired yet.
        if(System.currentTimeMillis() > pending.timeoutMillis) {
            Logger.debug("MsgDispatcher 已超时: " + requestId + " type=" + pending.key);
            ReplyCallback timeoutCallback = pending.callback;
            if(timeoutCallback != null) {
                timeoutCallback.onFailure(pending.peer, "CURSOR_QUERY_TIMEOUT",
                        "Cursor 自愈日志查询超时");
                return;
            }
            // Without a callback, the late reply is still delivered below, since no failure has
            // gone out for it.
        }

        // A callback receives the raw message. Otherwise the stored context gets a success reply
        // built from every field except type and requestId; e.g. {type: x, requestId: r1, ok:
        // true, data: 5} is answered with {ok: true, data: 5}.
        try {
            ReplyCallback callback = pending.callback;
            if(callback != null) {
                callback.onReply(pending.peer, msg);
                return;
            }
            MessageContext context = pending.peer;
            if(context == null) {
                Logger.warn("MsgDispatcher pending 缺少响应上下文 type=" + pending.key + " requestId=" + requestId);
                return;
            }
            JSONObject reply = new JSONObject();
            java.util.Iterator<String> keys = msg.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                if("type".equals(key) || "requestId".equals(key)) continue;
                reply.put(key, msg.get(key));
            }
            context.replySuccess(reply);
            Logger.debug("MsgDispatcher 已回包 type=" + pending.key + " requestId=" + requestId);
        } catch(Exception error) {
            GatewayUtils.logError(error, new StringBuilder("MsgDispatcher 回包失败 type=").append(pending.key)
                    .append(" requestId=").append(requestId).append(": "));
        }
    }

    /**
     * Registers a request that expects a reply of type key. The timeout is clamped to at least 1
     * ms, so timeoutMs 0 gives a deadline of now + 1 and a timer firing after 1 ms. The stored
     * deadline is absolute epoch millis, which completePending compares with the current time.
     */
    public void addPendingRequest(
            String requestId,
            String key,
            MessageContext context,
            long timeoutMs,
            String failureCode,
            String failureMessage) {
        long safeTimeout = Math.max(1L, timeoutMs);
        PendingRequest pending = new PendingRequest(
                context, key, System.currentTimeMillis() + safeTimeout);
        PendingRequest previous = pendingRequests.put(requestId, pending);
        // Replacing an entry under the same id cancels the old timer, so only the newest request
        // for that id is timed out.
        if(previous != null) previous.cancelTimeout();

        // The timeout task receives the failure code and message to report for this request.
        ScheduledFuture<?> timeout = timeoutScheduler.schedule(
                new CallbackTask(this, 
                requestId, pending, context, failureCode, failureMessage), safeTimeout, TimeUnit.MILLISECONDS);
        pending.timeout = timeout;
    }

    /**
     * Stores an entry without scheduling a timer; timeoutMs goes into the deadline field as given,
     * and completePending compares that field with current epoch millis.
     */
    public void putPendingRequest(String requestId, String type, MessageContext ctx, long timeoutMs) {
        pendingRequests.put(requestId, new PendingRequest(ctx, type, timeoutMs));
    }

    /**
     * Like addPendingRequest, but the expected reply type is fixed to cursorRecoveryLogsResult and
     * the outcome goes to callback; a reply after the deadline reaches callback as
     * CURSOR_QUERY_TIMEOUT through completePending.
     */
    public void addCursorRecoveryRequest(
            String requestId,
            MessageContext context,
            long timeoutMillis,
            ReplyCallback callback) {
        long safeTimeout = Math.max(1L, timeoutMillis);
        PendingRequest pending = new PendingRequest(
                context, "cursorRecoveryLogsResult",
                System.currentTimeMillis() + safeTimeout, callback);
        PendingRequest previous = pendingRequests.put(requestId, pending);
        if(previous != null) previous.cancelTimeout();
        ScheduledFuture<?> timeout = timeoutScheduler.schedule(
                new CallbackTask(this, 
                requestId, pending, callback, context), safeTimeout, TimeUnit.MILLISECONDS);
        pending.timeout = timeout;
    }

    /**
     * Drops the request and its timer; an unknown id does nothing.
     */
    public void cancelPending(String requestId) {
        PendingRequest pending = pendingRequests.remove(requestId);
        if(pending != null) pending.cancelTimeout();
    }

    /**
     * Returns false when the IME queue refuses the task; onText then replies QUEUE_FULL.
     */
    public boolean enqueueIme(String type, Runnable task) {
        return handlerRouter.enqueue(HandlerQueue.IME, type, task);
    }

    /**
     * Binds a message type to a handler and the queue it runs on; a later registration for the
     * same type replaces the earlier one. Null or blank types and null handlers are logged and
     * ignored.
     */
    public void registerHandler(String type, MessageHandler handler, HandlerQueue queue) {
        synchronized(handlerRouter) {
            if(type == null || type.trim().isEmpty() || handler == null) {
                Logger.warn("HandlerCore 注册参数无效: type=" + type + ", queue=" + queue);
                return;
            }
            ((java.util.Map<String, HandlerBinding>) handlerRouter.taskMap).put(type, new HandlerBinding(handler, queue));
        }
    }

    public void registerFast(String[] types, MessageHandler handler) {
        for(String type : types) registerHandler(type, handler, HandlerQueue.FAST);
    }

    public void registerClipboard(ClipboardPasteHandler handler) {
        registerHandler("clipboardPaste", handler, HandlerQueue.CLIPBOARD);
    }

    /**
     * screenControlStart gets its own SCREEN_START queue, while every other type of this handler
     * goes to SCREEN.
     */
    public void registerScreenControl(String[] types, ScreenControlHandler handler) {
        for(String type : types) {
            HandlerQueue queue = "screenControlStart".equals(type)
                    ? HandlerQueue.SCREEN_START : HandlerQueue.SCREEN;
            registerHandler(type, handler, queue);
        }
    }

    public void registerIme(String[] types, MessageHandler handler) {
        for(String type : types) registerHandler(type, handler, HandlerQueue.IME);
    }

    public void registerSlow(String type, MessageHandler handler) {
        registerHandler(type, handler, HandlerQueue.SLOW);
    }

    public void registerSlowAll(String[] types, MessageHandler handler) {
        for(String type : types) registerSlow(type, handler);
    }

    public void registerFileTransfer(String[] types, LazyHandlerProxy handler) {
        for(String type : types) registerHandler(type, handler, HandlerQueue.FILE_TRANSFER);
    }

    public void registerMediaCapture(String[] types, ScreenCaptureRecordHandler handler) {
        for(String type : types) registerHandler(type, handler, HandlerQueue.MEDIA_CAPTURE);
    }

    public void registerInstall(String type, MessageHandler handler) {
        registerHandler(type, handler, HandlerQueue.INSTALL);
    }

    /**
     * Logs, per queue, the types bound to it; the IME line also shows imeTypes, which onText
     * queues directly instead of through taskMap.
     */
    public void logQueueStats() {
        Logger.info("MsgDispatcher 队列归属 | health=" + handlerRouter.listByQueue(HandlerQueue.HEALTH));
        Logger.info("MsgDispatcher 队列归属 | imeHandlers=" + handlerRouter.listByQueue(HandlerQueue.IME)
                + ", imeForward=" + imeTypes);
        Logger.info("MsgDispatcher 队列归属 | slow=" + handlerRouter.listByQueue(HandlerQueue.SLOW));
        Logger.info("MsgDispatcher 队列归属 | screen=" + handlerRouter.listByQueue(HandlerQueue.SCREEN));
        Logger.info("MsgDispatcher 队列归属 | fileBrowse=" + handlerRouter.listByQueue(HandlerQueue.FILE_BROWSE));
        Logger.info("MsgDispatcher 队列归属 | icon=" + handlerRouter.listByQueue(HandlerQueue.ICON));
        Logger.info("MsgDispatcher 队列归属 | fileTransfer=" + handlerRouter.listByQueue(HandlerQueue.FILE_TRANSFER));
        Logger.info("MsgDispatcher 队列归属 | mediaCapture=" + handlerRouter.listByQueue(HandlerQueue.MEDIA_CAPTURE));
        Logger.info("MsgDispatcher 队列归属 | upload=" + handlerRouter.listByQueue(HandlerQueue.UPLOAD)
                + ", binaryUpload=fileUpload");
        Logger.info("MsgDispatcher 队列归属 | install=" + handlerRouter.listByQueue(HandlerQueue.INSTALL));
        Logger.info("MsgDispatcher 队列归属 | shell=" + handlerRouter.listByQueue(HandlerQueue.SHELL));
    }

    /**
     * Handles the messages that set a socket's role; returns true when the type was one of them,
     * which ends onText. Each role keeps a single socket, and registering a new one closes the
     * previous socket of that role if it is still open.
     */
    public boolean handleRegister(WebSocket socket, String msgType, JSONObject msg) {
        switch(msgType) {
            // The unauthenticated legacy register is refused by closing with 1008, the policy
            // violation code.
            case "gatewayRegister":
                Logger.warn("MsgDispatcher 拒绝废弃且无身份校验的 gatewayRegister");
                socket.close(1008, "legacy gateway register disabled");
                return true;
            case "videoRegister":
                // The socket leaves the plain sockets set and is marked VIDEO, so getClientMode
                // reports its new role.
                clientManager.sockets.remove(socket);
                clientManager.clientModes.put(socket, ClientType.VIDEO);
                // An older, still open VIDEO socket is closed before it is replaced; the same
                // socket registering again stays open.
                if(clientManager.videoSocket != null && clientManager.videoSocket != socket
                        && clientManager.videoSocket.isOpen()) {
                    Logger.warn("ClientManager 关闭旧 VIDEO 连接: "
                            + ClientManager.describeAddress(clientManager.videoSocket));
                    clientManager.videoSocket.close();
                }
                clientManager.videoSocket = socket;
                Logger.info("ClientManager 注册 VIDEO: " + ClientManager.describeAddress(socket));
                WsTraceStats.recordRoute(msgType, ClientType.APP, "VIDEO_REGISTER", true);
                return true;
            case "webviewRegister":
                clientManager.sockets.remove(socket);
                clientManager.clientModes.put(socket, ClientType.WEBVIEW);
                if(clientManager.webViewSocket != null && clientManager.webViewSocket != socket
                        && clientManager.webViewSocket.isOpen()) {
                    Logger.warn("ClientManager 关闭旧 WEBVIEW 连接: "
                            + ClientManager.describeAddress(clientManager.webViewSocket));
                    clientManager.webViewSocket.close();
                }
                clientManager.webViewSocket = socket;
                Logger.info("ClientManager 注册 WEBVIEW: " + ClientManager.describeAddress(socket));
                try {
                    JSONObject reply = new JSONObject();
                    reply.put("type", "webviewRegisterOk");
                    String replyText = reply.toString();
                    Logger.info("MsgDispatcher WS out " + replyText);
                    socket.send(replyText);
                    WsTraceStats.recordRoute(msgType, ClientType.APP, "WEBVIEW_REGISTER", true);
                } catch(Exception error) {
                    GatewayUtils.logError(error, new StringBuilder("MsgDispatcher 回复 webviewRegisterOk 失败: "));
                    WsTraceStats.recordRoute(msgType, ClientType.APP, "WEBVIEW_REGISTER", false);
                }
                return true;
            case "cursorRegister":
                JSONArray capabilities = msg.optJSONArray("capabilities");
                clientManager.sockets.remove(socket);
                clientManager.clientModes.put(socket, ClientType.CURSOR);
                if(clientManager.primarySocket != null && clientManager.primarySocket != socket
                        && clientManager.primarySocket.isOpen()) {
                    Logger.warn("ClientManager 关闭旧 CURSOR 连接: "
                            + ClientManager.describeAddress(clientManager.primarySocket));
                    clientManager.primarySocket.close();
                }
                clientManager.primarySocket = socket;
                // Keep only non-blank capability names of at most 64 characters.
                HashSet<String> capabilitySet = new HashSet<>();
                // E.g. [" move ", "", a 70-character name] yields {"move"}.
                if(capabilities != null) {
                    for(int index = 0; index < capabilities.length(); index++) {
                        String capability = capabilities.optString(index, "").trim();
                        if(!capability.isEmpty() && capability.length() <= 64) capabilitySet.add(capability);
                    }
                }
                // Stored as an unmodifiable set and replaced whole, so readers never see a partly
                // built set.
                clientManager.tags = Collections.unmodifiableSet(capabilitySet);
                Logger.info("ClientManager 注册 CURSOR: " + ClientManager.describeAddress(socket)
                        + " capabilities=" + clientManager.tags);
                try {
                    JSONObject reply = new JSONObject();
                    reply.put("type", "cursorRegisterOk");
                    String replyText = reply.toString();
                    Logger.info("MsgDispatcher WS out " + replyText);
                    socket.send(replyText);
                    WsTraceStats.recordRoute(msgType, ClientType.APP, "CURSOR_REGISTER", true);
                } catch(Exception error) {
                    GatewayUtils.logError(error, new StringBuilder("MsgDispatcher 回复 cursorRegisterOk 失败: "));
                    WsTraceStats.recordRoute(msgType, ClientType.APP, "CURSOR_REGISTER", false);
                }
                return true;
            case "gatewayWorkerRegister":
                // The supervisor decides whether the worker is accepted; the reply goes out either
                // way, and a rejected worker is then closed with 1008.
                boolean workerAccepted = GatewayWorkerSupervisor.getInstance()
                        .register(socket, msg);
                try {
                    JSONObject reply = new JSONObject();
                    reply.put("type", "gatewayWorkerRegisterOk");
                    reply.put("ok", workerAccepted);
                    reply.put("protocol", 1);
                    reply.put("buildId", GatewayWorkerProtocol.buildId());
                    reply.put("generation", msg.optString("generation", ""));
                    String replyText = reply.toString();
                    Logger.info("MsgDispatcher WS out " + replyText);
                    socket.send(replyText);
                    if(!workerAccepted) {
                        socket.close(1008, "gateway worker identity rejected");
                    }
                } catch(Exception error) {
                    GatewayUtils.logError(error, new StringBuilder("MsgDispatcher 回复 gatewayWorkerRegisterOk 失败: "));
                }
                WsTraceStats.recordRoute(msgType, ClientType.APP, "GATEWAY_REGISTER", true);
                // Recovery starts only for an accepted worker and not while the supervisor is
                // flushing deferred control messages.
                if(workerAccepted
                        && !GatewayWorkerSupervisor.getInstance().isFlushingDeferredControl()) {
                    RemoteGatewayAutoRecovery.triggerAsync(
                            clientManager, this, "gateway_worker_ready");
                }
                return true;
            default:
                return false;
        }
    }


    /**
     * Entry for one text frame: registrations, replies to pending requests and the forwarded type
     * sets first, then the handler registered for the type.
     */
    public void onText(WsServer server, WebSocket socket, String text) {
        // A frame that is not JSON gets an INVALID_JSON reply through a context with an empty type
        // and no message.
        JSONObject msg;
        try {
            msg = new JSONObject(text);
        } catch(Exception error) {
            Logger.warn("MsgDispatcher 无法解析消息: " + error.getMessage());
            new MessageContext("", null, socket, new WebSocketSink(this, socket), server, null)
                    .replyError("INVALID_JSON", "消息不是有效的 JSON");
            return;
        }
        String type = msg.optString("type", "");
        if(!isLogcatType(type)) {
            // E.g. a 3000-character frame of another type is logged as its first 2000 characters
            // followed by "...".
            Logger.info("MsgDispatcher WS in " + (isAppType(type) ? type + " (body omitted)"
                    : (text.length() <= 2000 ? text : text.substring(0, 2000) + "...")));
        }
        // A missing type field reads as empty and is answered with MISSING_TYPE.
        if(type.isEmpty()) {
            new MessageContext("", msg, socket, new WebSocketSink(this, socket), server, null)
                    .replyError("MISSING_TYPE", "消息缺少 type 字段");
            return;
        }
        // Registration types are handled before anything else, even for sockets that already have
        // a role.
        if(handleRegister(socket, type, msg)) return;
        String requestId = msg.optString("requestId", "");
        // A frame completes a pending request only when its type equals the key stored for it;
        // e.g. requestId r1 stored with key listAppsResult is completed only by a listAppsResult
        // frame carrying r1, and other frames with r1 fall through.
        PendingRequest pending = requestId.isEmpty() ? null : pendingRequests.get(requestId);
        if(pending != null && type.equals(pending.key)) {
            completePending(requestId, msg);
            return;
        }
        ClientType sender = clientManager.getClientMode(socket);
        // For a GATEWAY socket the worker supervisor gets the first pick, then
        // handleWorkerRequest; either one claiming the message ends routing.
        if(sender == ClientType.GATEWAY && (GatewayWorkerSupervisor.getInstance().handleWorkerMessage(socket, type, msg)
                || handleWorkerRequest(socket, type, msg))) {
            return;
        }
        // A gateway error answering a pending cursorGatewayStatus request ends that request with
        // CURSOR_GATEWAY_ERROR and the message text.
        if(pending != null && "cursorGatewayError".equals(type) && "cursorGatewayStatus".equals(pending.key)) {
            cancelPending(requestId);
            pending.peer.replyError("CURSOR_GATEWAY_ERROR", msg.optString("message", ""));
            return;
        }
        if(forwardTypeSet(socket, sender, type, msg, text)) return;
        // Replies to a gateway worker carry its requestId in front of each binary frame.
        String routePrefix = sender == ClientType.GATEWAY ? requestId : "";
        MessageContext context = new MessageContext(type, msg, socket,
                withPrefix(new WebSocketSink(this, socket), routePrefix), server, null);
        // IME types skip handlerRouter: they run on the IME queue, isolated so that a handler
        // failure becomes an error reply, and a full queue is answered with QUEUE_FULL.
        if(imeTypes.contains(type) && imeHandler != null) {
            // Copied into a local so the queued task keeps the handler set at enqueue time.
            MessageHandler handler = imeHandler;
            if(!enqueueIme(type, () -> dispatchIsolated(handler, context))) {
                context.replyError("QUEUE_FULL", "服务器繁忙，请稍后重试");
            }
            return;
        }
        // Messages for the WebView page (webview* types) go through the bridge to the WEBVIEW client.
        if(type.startsWith("webview") && sender != ClientType.WEBVIEW && webviewHandler != null) {
            dispatchIsolated(webviewHandler, context);
            return;
        }
        // dispatch reports its outcome as an int: 2 leads to UNKNOWN_TYPE, 3 to QUEUE_FULL, and
        // any other value needs no reply here.
        int result = handlerRouter.dispatch(context);
        if(result == 2) {
            Logger.warn("MsgDispatcher 未知消息类型: " + type);
            context.replyError("UNKNOWN_TYPE", "未知消息类型: " + type);
        } else if(result == 3) {
            context.replyError("QUEUE_FULL", "服务器繁忙，请稍后重试");
        }
    }

    /**
     * The gateway worker's requests to the main process about remote screen sessions.
     */
    private boolean handleWorkerRequest(WebSocket socket, String type, JSONObject msg) {
        // Read once so every branch uses the same gateway instance.
        ScreenGateway gateway = ScreenGateway.instance;
        switch(type) {
            case "gatewayWorkerVideoAttach":
                String bridgeRequestId = msg.optString("bridgeRequestId", "");
                // The listener reports the attach outcome to the worker as
                // gatewayWorkerVideoAttachResult, tagged with the worker's bridgeRequestId.
                app.screen.SenderListener result = new app.screen.SenderListener() {
                    @Override
                    public void onStarted() {
                        sendAttachResult(socket, bridgeRequestId, true, "", "");
                    }

                    @Override
                    public void onFatal(String code, String message, Throwable cause) {
                        sendAttachResult(socket, bridgeRequestId, false, code, message);
                    }
                };
                // Any exception during attach, a missing gateway included, is reported through the
                // same listener; a ScreenControlException keeps its own error code, any other
                // exception gets P2P_DIRECT_VIDEO_SINK_NOT_ATTACHED.
                try {
                    if(gateway == null) {
                        throw new IllegalStateException("屏幕会话不存在");
                    }
                    gateway.attachVideoSink(msg.optString("screenSessionId", ""),
                            new com.valvivik.scrcpy.gateway.GatewayConnectionRecord(socket, msg.optString("transport", ""),
                                    msg.optString("generation", ""), msg.optString("remoteSessionId", ""), bridgeRequestId),
                            result);
                } catch(Exception error) {
                    String code = error instanceof com.valvivik.scrcpy.screen.ScreenControlException
                            ? ((com.valvivik.scrcpy.screen.ScreenControlException) error).errorCode : "P2P_DIRECT_VIDEO_SINK_NOT_ATTACHED";
                    result.onFatal(code, error.getMessage(), error);
                }
                return true;
            case "gatewayWorkerControlRtt":
                // Missing fields default to 0 and the empty string.
                if(gateway != null) gateway.onControlRtt(msg.optInt("controlRttMs", 0), msg.optString("screenSessionId", ""));
                return true;
            case "gatewayRemoteDisconnected":
                // The owner label is remote: followed by the session id, e.g. remote:abc for
                // _gatewayRemoteSession abc.
                if(gateway != null) gateway.notifyOwnerDisconnected("remote:" + msg.optString("_gatewayRemoteSession", ""));
                return true;
            default:
                return false;
        }
    }

    /**
     * code is always present and empty on success, and a null message is sent as empty. The reply
     * goes through sendTo, so a closed worker socket drops it without error.
     */
    private void sendAttachResult(WebSocket socket, String bridgeRequestId, boolean ok, String code, String message) {
        try {
            JSONObject reply = new JSONObject();
            reply.put("type", "gatewayWorkerVideoAttachResult");
            reply.put("bridgeRequestId", bridgeRequestId);
            reply.put("ok", ok);
            reply.put("code", code);
            reply.put("message", message == null ? "" : message);
            sendTo(socket, reply.toString());
        } catch(Exception error) {
            GatewayUtils.logError(error, new StringBuilder("MsgDispatcher 回复 gatewayWorkerVideoAttachResult 失败: "));
        }
    }

    /**
     * Forwards the message kinds that only pass between clients. Returns false for every other
     * type.
     */
    public boolean forwardTypeSet(WebSocket socket, ClientType sender, String type, JSONObject msg, String text) {
        // The original text is forwarded, not re-serialised JSON, so the receiver gets exactly
        // what the sender wrote.
        if(imeLifecycleTypes.contains(type)) {
            if(sender == ClientType.CURSOR) {
                clientManager.broadcast(text);
            } else {
                sendTo(clientManager.primarySocket, text);
            }
            return true;
        }
        if(commandTypes.contains(type) || keepaliveTypes.contains(type)) {
            // If the primary socket is missing or closed, sendTo returns false and the frame is
            // dropped without a reply.
            sendTo(clientManager.primarySocket, text);
            return true;
        }
        if(videoControlTypes.contains(type)) {
            if(!sendTo(clientManager.videoSocket, text)) {
                // The error goes back to the sender through the sender's own TextWriter.
                sessionOf(this, socket).enqueue(buildVideoError(msg, "视频端未连接", 4004), false);
            }
            return true;
        }
        if(videoStatusTypes.contains(type)) {
            clientManager.broadcast(text);
            return true;
        }
        return false;
    }

    /**
     * Returns false for a null or closed socket; otherwise returns whether the socket's
     * TextWriter, created on first use, accepted the text.
     */
    private boolean sendTo(WebSocket target, String text) {
        if(target == null || !target.isOpen()) return false;
        return sessionOf(this, target).enqueue(text, false);
    }

    /**
     * Binary frames: byte 1 selects gamepad state (0x20) or file upload (0x10 to 0x14).
     */
    public void onBinary(WebSocket socket, java.nio.ByteBuffer buffer) {
        // Copies the remaining bytes, so later work does not depend on the buffer after this call.
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        // Frames shorter than 2 bytes have no kind byte and are dropped silently.
        if(data.length < 2) return;
        int kind = data[1] & 0xFF;
        WebSocketSink sink = new WebSocketSink(this, socket);
        if(kind == 0x20) {
            // Gamepad frames run on the calling thread, not on a queue, and only when imeSession
            // is set.
            if(imeSession != null) new MessageTask(this, socket, sink, data, 0).run();
        } else if(kind >= 0x10 && kind <= 0x14) {
            // If the upload queue refuses the frame, the client is told that the upload could not
            // start.
            if(!handlerRouter.enqueue(HandlerQueue.UPLOAD, "binary:fileUpload", new MessageTask(this, socket, sink, data, 1))) {
                com.valvivik.scrcpy.handler.FileUploadHandler.sendInitializationFailure(sink, "服务器繁忙，请稍后重试");
            }
        } else {
            Logger.warn("MsgDispatcher 未知二进制帧 type=" + kind);
        }
    }

    /**
     * Clears every record of the closing socket: its role and role slot, worker registration,
     * writer, gamepad state, logcat ownership and any screen sessions it owned, then queues upload
     * cleanup.
     */
    public void onClose(WebSocket socket) {
        ClientType mode = clientManager.clientModes.remove(socket);
        clientManager.sockets.remove(socket);
        if(clientManager.primarySocket == socket) clientManager.primarySocket = null;
        if(clientManager.webViewSocket == socket) clientManager.webViewSocket = null;
        if(clientManager.videoSocket == socket) clientManager.videoSocket = null;
        if(clientManager.gatewaySocket == socket) clientManager.gatewaySocket = null;
        GatewayWorkerSupervisor.getInstance().onDisconnected(socket);
        TextWriter writer = clientSessions.remove(socket);
        if(writer != null) writer.close();
        GamepadController gamepad = imeSession;
        if(gamepad != null) gamepad.onDisconnect(socket);
        LogcatMessageHandler logcat = logcatHandler;
        if(logcat != null) logcat.onOwnerDisconnected(socket);
        ScreenGateway gateway = ScreenGateway.instance;
        if(gateway != null) gateway.notifyOwnerDisconnected(com.valvivik.scrcpy.handler.ScreenControlHandler.labelOf(socket));
        handlerRouter.enqueue(HandlerQueue.UPLOAD, "close:fileUpload", new ExecutorTask(this, socket, 13));
        // A socket that never registered has no mode and is treated like APP, so media capture
        // cleanup is queued for it too.
        if(mode == null || mode == ClientType.APP) {
            ScreenCaptureRecordHandler capture = screenCaptureHandler;
            if(capture != null) {
                handlerRouter.enqueue(HandlerQueue.MEDIA_CAPTURE, "close:mediaCapture",
                        new ExecutorTask(this, "app disconnected", 12));
            }
        }
    }

}
