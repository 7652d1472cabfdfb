/*
 * Restores the gateway worker's remote configuration from the locally stored recovery record. It
 * asks a coordination server for fresh MQTT credentials and sends them to the worker. triggerAsync
 * starts at most one background run at a time. run checks the record, the user's desired state and
 * the worker status, then either restarts the worker, stops, or (after a cooldown) calls
 * recoverFromRemoteServer and sends a payload built by buildConfigurePayload. If the server
 * reports access disabled or the device unauthorized, persistDisabledIfConfirmed shuts down the
 * old credentials. Static fields carry the run guard, cooldown stamp, failure window and last
 * error between runs.
 */
package com.valvivik.scrcpy.handler;

import app.util.GatewayUtils;
import com.valvivik.scrcpy.gateway.GatewayAccessStateStore;
import com.valvivik.scrcpy.gateway.GatewayWorkerSupervisor;
import com.valvivik.scrcpy.util.Logger;
import app.dispatch.ClientManager;
import app.dispatch.MessageDispatcher;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public final class RemoteGatewayAutoRecovery {

    private static final String TAG = "RemoteGatewayAutoRecovery";
    /**
     * Used when the recovery record names no coordination server; the system property
     * valvivik.remote.baseUrl overrides it.
     */
    static final String DEFAULT_REMOTE_BASE_URL = System.getProperty(
            "valvivik.remote.baseUrl", "https://remote.example:9100/api/v1");
    /**
     * Used only by defaultTls, and only when the recovery record has no "tls" object.
     */
    static final String DEFAULT_TLS_SERVER_NAME = "remote.example";
    static final String DEFAULT_TLS_CERT_SHA256 = "213c7edbfe907dfbe67db167bb23184fd06ef58017c599d5594ad557837ac1d2";
    /**
     * CA certificate PEM placed into the default TLS block alongside the server name and
     * fingerprint above.
     */
    private static final String DEFAULT_TLS_CA_CERT_PEM = "-----BEGIN CERTIFICATE-----\n"
            + "MIIDFzCCAf+gAwIBAgIUSJxXfq15R7UK+o1/Qm/7j63bHNwwDQYJKoZIhvcNAQEL\n"
            + "BQAwGzEZMBcGA1UEAwwQYmoudm9uY2hhbmdlLmNvbTAeFw0yNjA2MjExMjQ0MzVa\n"
            + "Fw0zNjA2MTgxMjQ0MzVaMBsxGTAXBgNVBAMMEGJqLnZvbmNoYW5nZS5jb20wggEi\n"
            + "MA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQC6gHDHZzqgM54BFkZJSW1Un/Hg\n"
            + "dONgi6vWNeiushprTRdZOn5cPMc080H+Z8dtixv5EiU72daaURl7wF82UWGI7W9p\n"
            + "YgTh2uGrWY+PTUjbv0dRU6wWb4SFXqCzhhYUTmOkkIFTbvsJFdxHSk1WoUJnKDri\n"
            + "I4bimkaRtuQ2WMU2l8VANRIMP9C9VXlxDqc/WqMYs6n8HohI9xkiVhUrscEjnpAR\n"
            + "Xj6sCJBlirZRcyjHLSQ7vNQ7EMvFKweOfYkYpUhYBDOgo7bEizi5eLVYc/bsp7tI\n"
            + "kNOg+LmW0xgAm6iSFnQJymIkjanYUeJ5LHVfDNre7Zn4zkFqfAnmnJBis/33AgMB\n"
            + "AAGjUzBRMDAGA1UdEQQpMCeHBCdppVeCEGJqLnZvbmNoYW5nZS5jb22CDTM5LjEw\n"
            + "NS4xNjUuODcwHQYDVR0OBBYEFJtmS+wnqoaOaufwTjP2o7/ug70XMA0GCSqGSIb3\n"
            + "DQEBCwUAA4IBAQA9dyHTJXSxvlR7Z2lwyD8wRntID5D7o8XLTK4RQhI87WXEQLfJ\n"
            + "eLQEwTAlnW2ZwpfyQi+t5hCfeGtRQAqjV9WMTmXE4bXXlEodcvWcj4E2l1XJHTCN\n"
            + "Ui+Hx1bG4f6IyH/SxA0nbdl0LavonH4rn5uvHW+D10wMGAiWz+x9Zmbe2Ip1iA6r\n"
            + "pdeafJ+8+GP3T0YLNT4pNgV/p9czcEMsqvSkq1YDuO7+4ZV4N02Vi2gIXWHMToRg\n"
            + "89GXiIKevQQDp6NbIN8xliLsjlhGeDL0uvrn3dyBeFi5BRkvVJF1CWPY/B5Ao2JB\n"
            + "4WObqbXnUf1p5MTEk9PbrXfQRUJpFdEeO+/B\n"
            + "-----END CERTIFICATE-----\n";

    /**
     * Minimum gap between server recovery attempts enforced by markAttemptIfAllowed: 5 * 60_000 =
     * 300,000 ms.
     */
    private static final long COOLDOWN_MS = 5 * 60_000;
    /**
     * A failing configuration with an unchanged fingerprint must keep failing for this long
     * (300,000 ms) before hasSameConfigFailedLongEnough allows a recovery.
     */
    private static final long SAME_CONFIG_FAILURE_WINDOW_MS = 5 * 60_000;
    /**
     * Timeout passed to every worker request in this class, 8,000 ms.
     */
    private static final long PENDING_TIMEOUT_MS = 8_000;
    /**
     * Set by the caller that wins compareAndSet in triggerAsync and cleared in the background
     * thread's finally block, so runs never overlap.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);
    /**
     * Starts at 0, so with a real clock the first attempt always passes the cooldown check.
     */
    private static final AtomicLong LAST_ATTEMPT_AT = new AtomicLong(0);
    /**
     * Volatile because the background thread writes it while other threads read it through
     * getPreparationError. It is cleared on each trigger and set only when run throws something
     * other than RemoteAccessDisabledException.
     */
    private static volatile String preparationError = "";
    /**
     * Failure-window state shared by hasSameConfigFailedLongEnough and resetFailureWindow, both
     * synchronized on the class.
     */
    private static String lastFailureFingerprint = "";
    private static long sameConfigFirstFailureAt = 0L;
    private static int sameConfigFailureCount = 0;

    private RemoteGatewayAutoRecovery() {
    }

    /**
     * 响应内容确认外网访问已关闭或设备未授权时，让 Worker 停用旧凭据并返回 true。
     * <p>
     * 旧恢复结果必须通过授权版本号和恢复凭据校验；新版配置已生效时不得停用新凭据。
     */
    private static boolean persistDisabledIfConfirmed(String body,
                                                      GatewayWorkerSupervisor supervisor,
                                                      JSONObject recovery) {
        // A null body becomes empty, so no marker matches and the method returns false.
        // Locale.ROOT keeps the English markers case-insensitive; the Chinese markers are
        // unaffected by lower-casing.
        String lower = body == null ? "" : body.toLowerCase(Locale.ROOT);
        boolean remoteDisabled = lower.contains("remote_access_disabled")
                || lower.contains("外网访问已关闭");
        boolean deviceUnauthorized = lower.contains("device_not_authorized")
                || lower.contains("设备未授权");
        if (!remoteDisabled && !deviceUnauthorized) {
            return false;
        }
        // The stored record was replaced while the server call was in flight, so this disable
        // verdict belongs to credentials that are no longer current.
        if (!isCurrentRecovery(recovery)) {
            Logger.info("RemoteGatewayAutoRecovery 旧恢复结果已失效，保留当前配置" +
                    " tvDeviceId=" + recovery.optString("tvDeviceId", "") +
                    " version=" + recovery.optLong("credentialVersion", 0L));
            return false;
        }
        try {
            // 请求 Worker 按旧授权版本停用。
            JSONObject disableRequest = new JSONObject();
            disableRequest.put("type", "cursorGatewayDisable");
            // Tells the worker which credential version this recovery was for; a missing version
            // is sent as 0.
            disableRequest.put("expectedCredentialVersion",
                    recovery.optLong("credentialVersion", 0L));
            JSONObject response = supervisor.request(disableRequest, PENDING_TIMEOUT_MS);
            // Any reply other than a status message counts as failure and falls into the catch
            // block's local shutdown.
            if (!"cursorGatewayStatus".equals(response.optString("type", ""))) {
                throw new IllegalStateException("Worker 未确认旧凭据已关闭");
            }
            // Example: the worker reports version 7 while this recovery was for 6. A newer
            // configuration is active, so false is returned and the caller throws
            // IllegalStateException instead of RemoteAccessDisabledException.
            if (response.optLong("credentialVersion", 0L)
                    > recovery.optLong("credentialVersion", 0L)) {
                Logger.info("RemoteGatewayAutoRecovery 新版配置已生效，忽略旧恢复停用结果" +
                        " tvDeviceId=" + recovery.optString("tvDeviceId", ""));
                return false;
            }
            supervisor.clearDeferredEnable();
            Logger.info("RemoteGatewayAutoRecovery remote-server 已确认远程授权终止，TV 本地配置已清理");
        } catch (Exception e) {
            // 服务端已确认授权不可用，即使 Worker 停用失败也在本地关闭并清除恢复信息。
            if (!isCurrentRecovery(recovery)) {
                return false;
            }
            // The fallback writes the desired state as disabled and deletes the recovery record,
            // which the success path above does not do. Later runs therefore stop at the missing
            // record or the DISABLED check.
            GatewayAccessStateStore.write(false, "remoteRecoveryAuthorizationTerminated");
            supervisor.clearDeferredEnable();
            RemoteGatewayRecoveryStore.clear();
            GatewayUtils.logWarnException(e,
                    new StringBuilder("RemoteGatewayAutoRecovery TV 本地彻底关闭请求失败，旧凭据已停止恢复: "));
        }
        // True makes recoverFromRemoteServer throw RemoteAccessDisabledException, which
        // triggerAsync logs as a normal shutdown.
        return true;
    }

    /**
     * 通过 remote-shared 恢复接口查询 deviceAccess；请求或响应失败时返回 null。
     */
    public static JSONObject queryDeviceAccess(JSONObject recovery)
            throws IOException, JSONException {
        // Always uses the shared-access endpoint, whatever the record's sharedAccess flag. It
        // passes 2000 and 2000 to post, whereas recoverFromRemoteServer uses the two-argument
        // overload.
        if (recovery == null) return null;
        String baseUrl = recovery.optString("remoteServerBaseUrl", "").trim();
        if (baseUrl.isEmpty()) {
            baseUrl = DEFAULT_REMOTE_BASE_URL;
        }
        String url = trimTrailingSlash(baseUrl) + "/remote-shared/recover";
        JSONObject request = new JSONObject();
        // Missing fields are sent as empty strings and are not trimmed, unlike the completeness
        // check in run.
        for (String key : new String[]{"memberId", "appDeviceId", "tvDeviceId", "recoveryToken"}) {
            request.put(key, recovery.optString(key, ""));
        }
        RemoteGatewayHttp.Response response = RemoteGatewayHttp.post(url, request, 2000, 2000);
        // Only an exact 200 is accepted here; recoverFromRemoteServer accepts any 2xx code.
        if (response.code != 200) return null;
        // A body that is not JSON throws JSONException to the caller rather than returning null.
        JSONObject envelope = new JSONObject(response.body);
        // A missing "code" defaults to -1 and is treated as failure.
        if (envelope.optInt("code", -1) != 0) return null;
        JSONObject data = envelope.optJSONObject("data");
        return data == null ? null : data.optJSONObject("deviceAccess");
    }

    public static void triggerAsync(final String reason) {
        // Passes null for the client manager and dispatcher.
        triggerAsync(null, null, reason);
    }

    /** 在后台线程执行自动恢复；已有恢复在执行时直接跳过。 */
    public static void triggerAsync(final ClientManager clientManager,
                                    final MessageDispatcher dispatcher,
                                    final String reason) {
        // Only the caller that flips RUNNING from false to true starts a thread; concurrent
        // callers log and return.
        if (!RUNNING.compareAndSet(false, true)) {
            Logger.debug("RemoteGatewayAutoRecovery 自动恢复已在执行，跳过 reason=" + reason);
            return;
        }
        // Cleared before the thread starts, so a caller polling getPreparationError right after
        // triggering does not see the previous run's message.
        preparationError = "";
        Thread thread = new Thread(() -> {
            try {
                run(clientManager, dispatcher, reason);
            } catch (RemoteAccessDisabledException disabled) {
                Logger.info("RemoteGatewayAutoRecovery 云端已关闭外网访问，本地已完成关闭收敛");
            } catch (Throwable t) {
                preparationError = "远程连接配置恢复失败，请稍后重试";
                Logger.error("RemoteGatewayAutoRecovery 自动恢复失败 reason=" + reason, t);
            } finally {
                // Released on every exit path, so a failed run does not block later triggers.
                RUNNING.set(false);
            }
        }, "RemoteGatewayAutoRecovery");
        // Daemon, so a pending recovery does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    private static void run(ClientManager clientManager,
                            MessageDispatcher dispatcher,
                            String reason) throws RemoteAccessDisabledException, IOException,
            InterruptedException, JSONException {
        // With no record there are no credentials to recover with.
        JSONObject recovery = RemoteGatewayRecoveryStore.read();
        if (recovery == null) {
            Logger.debug("RemoteGatewayAutoRecovery 无 recovery 文件，跳过自动恢复 reason=" + reason);
            return;
        }
        GatewayAccessStateStore.DesiredState desired = GatewayAccessStateStore.read();
        // An explicit user choice to disable overrides every recovery reason.
        if (desired == GatewayAccessStateStore.DesiredState.DISABLED) {
            Logger.info("RemoteGatewayAutoRecovery 用户期望状态为关闭，禁止自动恢复 reason=" + reason);
            return;
        }

        String memberId = recovery.optString("memberId", "").trim();
        String appDeviceId = recovery.optString("appDeviceId", "").trim();
        String tvDeviceId = recovery.optString("tvDeviceId", "").trim();
        String recoveryToken = recovery.optString("recoveryToken", "").trim();
        // All four identity fields must be non-blank after trimming; these are exactly the fields
        // sent to the server.
        if (memberId.isEmpty() || appDeviceId.isEmpty() || tvDeviceId.isEmpty()
                || recoveryToken.isEmpty()) {
            Logger.warn("RemoteGatewayAutoRecovery recovery 信息不完整，跳过自动恢复");
            return;
        }

        GatewayWorkerSupervisor worker = GatewayWorkerSupervisor.getInstance();
        // Without a ready worker the status request below could not be answered.
        if (!worker.isWorkerReady()) {
            Logger.warn("RemoteGatewayAutoRecovery Gateway Worker 未就绪，跳过自动恢复");
            return;
        }

        JSONObject status = new JSONObject();
        status.put("type", "cursorGatewayStatus");
        JSONObject gatewayStatus = worker.request(status, PENDING_TIMEOUT_MS);
        // 共享访问且 Worker 未运行时，不做状态判断，直接进入恢复流程。
        boolean appOnlyStopped = recovery.optBoolean("sharedAccess", false)
                && !gatewayStatus.optBoolean("running", false);
        // The worker is configured but was merely stopped while the user wants it enabled. A start
        // request is enough, with no server call and no cooldown.
        if (!appOnlyStopped && desired == GatewayAccessStateStore.DesiredState.ENABLED
                && gatewayStatus.optBoolean("configured", false)
                && !gatewayStatus.optBoolean("running", false)
                && "stopped".equals(gatewayStatus.optString("lastState", ""))) {
            worker.request(new JSONObject().put("type", "cursorGatewayStart"), PENDING_TIMEOUT_MS);
            return;
        }
        // shouldRecover may also start or advance the same-config failure window as a side effect.
        if (!appOnlyStopped && !shouldRecover(gatewayStatus, reason)) {
            Logger.debug("RemoteGatewayAutoRecovery Gateway 状态无需自动恢复" +
                    " tvDeviceId=" + tvDeviceId +
                    ", configured=" + gatewayStatus.optBoolean("configured", false) +
                    ", running=" + gatewayStatus.optBoolean("running", false) +
                    ", state=" + gatewayStatus.optString("lastState",
                    gatewayStatus.optString("state", "")) +
                    ", fingerprint=" + gatewayStatus.optString("mqttConfigFingerprint", ""));
            return;
        }
        // The cooldown applies only once recovery is judged necessary, so status checks that need
        // no recovery do not use up the window.
        if (!markAttemptIfAllowed(reason)) {
            return;
        }

        Logger.info("RemoteGatewayAutoRecovery 开始自动恢复 Gateway: tvDeviceId="
                + tvDeviceId + ", reason=" + reason);

        // Throws RemoteAccessDisabledException, IOException, JSONException or
        // IllegalStateException on failure; all of them end the run.
        JSONObject remote = recoverFromRemoteServer(recovery);
        // Checked after the network call because the record may have been replaced while waiting.
        if (!isCurrentRecovery(recovery)) {
            Logger.info("RemoteGatewayAutoRecovery 恢复请求返回时配置已更新，忽略旧结果 tvDeviceId="
                    + tvDeviceId);
            return;
        }
        // The desired state is read again because the user may have turned access off during the
        // server call.
        if (GatewayAccessStateStore.read() == GatewayAccessStateStore.DesiredState.DISABLED) {
            Logger.info("RemoteGatewayAutoRecovery 恢复凭据返回后检测到用户已关闭，放弃配置");
            return;
        }
        JSONObject configure = buildConfigurePayload(recovery, remote);
        configure.put("type", "cursorGatewayConfigure");
        configure.put("autoRecovery", true);

        JSONObject response = worker.request(configure, PENDING_TIMEOUT_MS);
        // A reply without configured=true becomes an exception, which sets preparationError in
        // triggerAsync.
        if (!response.optBoolean("configured", false)) {
            throw new IllegalStateException("cursorGatewayConfigure 返回失败: " + response);
        }
        // A successful configure clears the failure window, so a later failure starts a fresh
        // five-minute count.
        resetFailureWindow();
        Logger.info("RemoteGatewayAutoRecovery Gateway 自动恢复完成: tvDeviceId=" + tvDeviceId);
    }

    private static JSONObject buildConfigurePayload(JSONObject recovery, JSONObject remote)
            throws JSONException {
        JSONObject payload = new JSONObject();
        // Server values take precedence; record values are the fallback for tvDeviceId,
        // credentialVersion and later recoveryToken.
        String tvDeviceId = remote.optString("tvDeviceId", recovery.optString("tvDeviceId", ""));
        payload.put("tvDeviceId", tvDeviceId);
        // The device name falls back to the resolved tvDeviceId when the record has none.
        payload.put("deviceName", recovery.optString("deviceName", tvDeviceId));
        payload.put("credentialVersion", remote.optLong("credentialVersion",
                recovery.optLong("credentialVersion", 0L)));

        JSONObject mqtt = remote.optJSONObject("mqtt");
        // Without MQTT settings the worker has nothing to connect with, so the run fails here.
        if (mqtt == null) throw new IllegalStateException("recover 响应缺少 mqtt");
        // Copying through toString means adding keepAliveSeconds does not change the server's
        // response object.
        mqtt = new JSONObject(mqtt.toString());
        // 30 is filled in only when the server sent no keep-alive value.
        if (!mqtt.has("keepAliveSeconds")) mqtt.put("keepAliveSeconds", 30);
        payload.put("mqtt", mqtt);

        JSONObject tls = recovery.optJSONObject("tls");
        // The record's own TLS object is used as-is; the built-in defaults apply only when it is
        // absent.
        payload.put("tls", tls == null ? defaultTls() : tls);

        String baseUrl = recovery.optString("remoteServerBaseUrl", "").trim();
        if (baseUrl.isEmpty()) {
            baseUrl = DEFAULT_REMOTE_BASE_URL;
        }
        JSONObject remoteServer = new JSONObject();
        remoteServer.put("baseUrl", baseUrl);
        payload.put("remoteServer", remoteServer);

        // The recovery object itself stays unchanged, because isCurrentRecovery compares the
        // stored record against it.
        JSONObject recoveryCopy = new JSONObject(recovery.toString());
        JSONObject deviceAccess = remote.optJSONObject("deviceAccess");
        // When shared access gets no deviceAccess from the server, a legacy entry carrying the
        // resolved credential version is synthesized.
        if (deviceAccess == null && recovery.optBoolean("sharedAccess", false)) {
            deviceAccess = new JSONObject()
                    .put("accessMode", "legacy")
                    .put("credentialVersion", payload.getLong("credentialVersion"));
        }
        if (deviceAccess != null) {
            recoveryCopy.put("deviceAccess", deviceAccess);
        }
        // A rotated token from the server replaces the old one in the copy sent to the worker.
        recoveryCopy.put("recoveryToken", remote.optString("recoveryToken",
                recovery.optString("recoveryToken", "")));
        // Keeps the embedded recovery copy's version equal to the payload's top-level version.
        recoveryCopy.put("credentialVersion", payload.getLong("credentialVersion"));
        payload.put("recovery", recoveryCopy);
        return payload;
    }

    private static JSONObject defaultTls() throws JSONException {
        JSONObject tls = new JSONObject();
        tls.put("serverName", DEFAULT_TLS_SERVER_NAME);
        tls.put("certSha256", DEFAULT_TLS_CERT_SHA256);
        tls.put("caCertPem", DEFAULT_TLS_CA_CERT_PEM);
        return tls;
    }

    public static String getPreparationError() {
        return preparationError;
    }

    private static boolean shouldRecover(JSONObject status, String reason) {
        // An unconfigured gateway always needs recovery.
        if (!status.optBoolean("configured", false)) {
            return true;
        }
        boolean running = status.optBoolean("running", false);
        // Falls back from lastState to state, and from lastError to error, to read either status
        // shape.
        String lastState = status.optString("lastState", status.optString("state", ""));
        String lastError = status.optString("lastError", status.optString("error", ""));
        String lowerError = lastError == null ? "" : lastError.toLowerCase();

        // A running, online gateway is healthy, so any pending failure window is discarded.
        if (running && "online".equals(lastState)) {
            resetFailureWindow();
            return false;
        }
        // Configuration-level states trigger recovery immediately, without waiting for the failure
        // window.
        if (isConfigState(lastState)) {
            return true;
        }
        // Credential rejection by the broker also triggers immediate recovery, since new
        // credentials are the remedy.
        if (isMqttAuthError(lowerError)) {
            return true;
        }
        // Other failures must persist with the same fingerprint for the full window first.
        return hasSameConfigFailedLongEnough(status, reason, lastState, lowerError);
    }

    private static boolean isConfigState(String state) {
        return "config_error".equals(state)
                || "not_configured".equals(state)
                || "start_failed".equals(state);
    }

    private static boolean isCurrentRecovery(JSONObject expected) {
        try {
            JSONObject current = RemoteGatewayRecoveryStore.read();
            // The expected version defaults to -1 and the current one to 0. If both records lack a
            // version they never match, so a versionless record is never considered current.
            return current != null
                    && current.optLong("credentialVersion", 0L)
                    == expected.optLong("credentialVersion", -1L)
                    && current.optString("tvDeviceId", "")
                    .equals(expected.optString("tvDeviceId", ""))
                    && current.optString("recoveryToken", "")
                    .equals(expected.optString("recoveryToken", ""));
        } catch (Exception ignored) {
            // A read failure counts as "not current", so callers drop the result rather than act
            // on it.
            return false;
        }
    }

    private static boolean isMqttAuthError(String lowerError) {
        // Substring checks on the lower-cased error, e.g. "Connection refused: Not authorized"
        // matches via "not author".
        return lowerError.contains("not author")
                || lowerError.contains("unauthor")
                || lowerError.contains("bad username")
                || lowerError.contains("bad user")
                || lowerError.contains("badusernamepassword")
                || lowerError.contains("connectionrefused(notauthorized)")
                || lowerError.contains("connectionrefused(badusernamepassword)");
    }

    private static synchronized boolean hasSameConfigFailedLongEnough(JSONObject status,
                                                                      String reason,
                                                                      String lastState,
                                                                      String lowerError) {
        // Without a worker fingerprint, device id and version form one, e.g. "tv1:3".
        String fingerprint = status.optString("mqttConfigFingerprint", "");
        if (fingerprint.isEmpty()) {
            fingerprint = status.optString("tvDeviceId", "") + ":"
                    + status.optLong("credentialVersion", 0L);
        }
        long now = System.currentTimeMillis();
        // A new fingerprint starts the window at now and returns false, so the first failure never
        // triggers recovery.
        if (!fingerprint.equals(lastFailureFingerprint)) {
            lastFailureFingerprint = fingerprint;
            sameConfigFirstFailureAt = now;
            sameConfigFailureCount = 1;
            Logger.debug("RemoteGatewayAutoRecovery 记录同配置首次失败，暂不 recover reason="
                    + reason + ", state=" + lastState + ", error=" + lowerError);
            return false;
        }
        sameConfigFailureCount++;
        long elapsed = now - sameConfigFirstFailureAt;
        // Example: first failure at t. A status at t+299,999 returns false; one at t+300,000 or
        // later returns true. The count is only logged.
        boolean recover = elapsed >= SAME_CONFIG_FAILURE_WINDOW_MS;
        Logger.debug("RemoteGatewayAutoRecovery 同配置失败窗口 reason=" + reason
                + ", state=" + lastState + ", count=" + sameConfigFailureCount
                + ", elapsedMs=" + elapsed + ", recover=" + recover);
        return recover;
    }

    private static synchronized void resetFailureWindow() {
        lastFailureFingerprint = "";
        sameConfigFirstFailureAt = 0L;
        sameConfigFailureCount = 0;
    }

    private static boolean markAttemptIfAllowed(String reason) {
        long now = System.currentTimeMillis();
        long lastAt = LAST_ATTEMPT_AT.get();
        // Rejects attempts within 300,000 ms of the previous recorded attempt.
        if (now - lastAt < COOLDOWN_MS) {
            Logger.debug("RemoteGatewayAutoRecovery 自动恢复限流，跳过 reason=" + reason);
            return false;
        }
        // If another thread changed the stamp between get and compareAndSet, this caller loses and
        // does not attempt.
        return LAST_ATTEMPT_AT.compareAndSet(lastAt, now);
    }

    private static JSONObject recoverFromRemoteServer(JSONObject recovery) throws RemoteAccessDisabledException, IOException, JSONException {
        GatewayWorkerSupervisor worker = GatewayWorkerSupervisor.getInstance();
        String baseUrl = recovery.optString("remoteServerBaseUrl", "").trim();
        if (baseUrl.isEmpty()) {
            baseUrl = DEFAULT_REMOTE_BASE_URL;
        }
        // 共享访问与 Gateway 绑定使用不同的 recover 接口。
        String url = trimTrailingSlash(baseUrl)
                + (recovery.optBoolean("sharedAccess", false)
                ? "/remote-shared/recover" : "/remote-gateway/recover");

        JSONObject request = new JSONObject();
        request.put("memberId", recovery.optString("memberId", ""));
        request.put("appDeviceId", recovery.optString("appDeviceId", ""));
        request.put("tvDeviceId", recovery.optString("tvDeviceId", ""));
        request.put("recoveryToken", recovery.optString("recoveryToken", ""));

        // Uses the overload without explicit timeouts, unlike queryDeviceAccess.
        RemoteGatewayHttp.Response response = RemoteGatewayHttp.post(url, request);
        int code = response.code;
        String body = response.body;
        // A non-2xx response is first checked for a confirmed disable; otherwise it fails with the
        // code and body.
        if (code < 200 || code >= 300) {
            if (persistDisabledIfConfirmed(body, worker, recovery)) {
                throw new RemoteAccessDisabledException();
            }
            throw new IllegalStateException("remote-server recover HTTP " + code + ": " + body);
        }
        // A 2xx body that is not JSON throws JSONException.
        JSONObject envelope = new JSONObject(body);
        if (envelope.optInt("code", -1) != 0) {
            // The envelope is re-serialized so the same marker search runs over its message and
            // other fields.
            if (persistDisabledIfConfirmed(envelope.toString(), worker, recovery)) {
                throw new RemoteAccessDisabledException();
            }
            throw new IllegalStateException("remote-server recover 失败: "
                    + envelope.optString("message", ""));
        }
        JSONObject data = envelope.optJSONObject("data");
        if (data == null) {
            throw new IllegalStateException("remote-server recover 响应缺少 data");
        }
        return data;
    }

    private static String trimTrailingSlash(String value) {
        String result = value;
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Signals that the server confirmed the shutdown and local handling is done; the private
     * constructor means only this class creates it.
     */
    public static final class RemoteAccessDisabledException extends Exception {
        private RemoteAccessDisabledException() {
        }
    }
}
