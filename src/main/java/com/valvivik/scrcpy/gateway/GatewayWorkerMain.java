package com.valvivik.scrcpy.gateway;

import android.os.Looper;

import com.valvivik.scrcpy.util.Logger;
import com.valvivik.scrcpy.util.RuntimePaths;
import com.valvivik.scrcpy.util.Workarounds;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

/**
 * Entry point of the gateway worker process that GatewayWorkerSupervisor launches through
 * app_process: runs ScrcpyGatewayRuntime, which registers back on ws://127.0.0.1:19870.
 */
public final class GatewayWorkerMain {
    private static final String TAG = "GatewayWorkerMain";
    private static final long PARENT_CHECK_INTERVAL_MS = 2000L;

    private static final Object LOCK = new Object();
    private static final CountDownLatch EXIT = new CountDownLatch(1);
    private static volatile ScrcpyGatewayRuntime runtime;
    private static volatile boolean stopping;

    private GatewayWorkerMain() {
    }

    public static void main(String[] args) {
        Map<String, String> options = parseArgs(args);
        boolean debug = Boolean.parseBoolean(options.get("debug"));
        Logger.initLogLevel(debug ? Logger.Level.DEBUG : Logger.Level.INFO);
        Thread.setDefaultUncaughtExceptionHandler(new GatewayUncaughtExceptionHandler());
        Runtime.getRuntime().addShutdownHook(new Thread(new GatewayWorkerMainTask(), "GatewayWorker-Shutdown"));
        try {
            // The native library and cloudflared paths are read when their classes initialize, so
            // they are set before anything touches ScrcpyGatewayNative.
            System.setProperty("valvivik.gateway.worker", "true");
            setIfPresent("valvivik.gateway.so.path", options.get("gateway-so"));
            setIfPresent("valvivik.cloudflared.path", options.get("cloudflared"));
            RuntimePaths.init(options.get("runtime-root"), options.get("path-mode"), options.get("config-file"));
            try {
                Workarounds.apply();
            } catch (Throwable t) {
                Logger.warn(TAG + " Workarounds 初始化失败: " + t.getMessage());
            }
            boolean ownLooper = Looper.getMainLooper() == null;
            if (ownLooper) {
                Looper.prepareMainLooper();
            }

            long parentPid = parseLong(options.get("parent-pid"));
            JSONObject registration = new JSONObject();
            registration.put("pid", android.os.Process.myPid());
            registration.put("protocol", parseLong(options.get("protocol")));
            registration.put("buildId", nonNull(options.get("build-id")));
            registration.put("parentPid", parentPid);
            registration.put("generation", nonNull(options.get("generation")));
            registration.put("runtimeTag", nonNull(options.get("runtime-tag")));
            registration.put("token", readToken(options.get("token-file")));
            registration.put("nativeReady", ScrcpyGatewayNative.isAvailable());
            registration.put("abi", nonNull(options.get("abi")));
            if (!ScrcpyGatewayNative.isAvailable()) {
                Logger.warn(TAG + " Gateway native 未就绪: " + ScrcpyGatewayNative.loadError());
            }
            Logger.info(TAG + " Worker 启动 pid=" + android.os.Process.myPid()
                    + " parentPid=" + parentPid
                    + " generation=" + registration.optString("generation")
                    + " abi=" + registration.optString("abi"));

            ScrcpyGatewayRuntime created = new ScrcpyGatewayRuntime(registration);
            synchronized (LOCK) {
                if (stopping) {
                    created.destroy();
                    return;
                }
                runtime = created;
            }
            created.start();
            startParentWatch(parentPid);
            if (ownLooper) {
                Looper.loop();
            } else {
                // The host already runs the main looper on another thread; this thread only waits.
                EXIT.await();
            }
        } catch (Throwable t) {
            Logger.error(TAG + " Worker 启动失败: " + t.getMessage(), t);
            shutdown(1);
        }
    }

    /**
     * Destroys the runtime once and ends the process with the given status.
     */
    public static void shutdown(int code) {
        Logger.info(TAG + " Worker 退出 code=" + code);
        destroyRuntime();
        EXIT.countDown();
        System.exit(code);
    }

    public static void onUncaughtException(Thread thread, Throwable throwable) {
        Logger.error(TAG + " uncaught_exception thread=" + (thread == null ? "" : thread.getName())
                + " pid=" + android.os.Process.myPid()
                + " error=" + (throwable == null ? "" : throwable.getMessage()), throwable);
        shutdown(1);
    }

    public static void onShutdownHook() {
        destroyRuntime();
    }

    private static void destroyRuntime() {
        ScrcpyGatewayRuntime current;
        synchronized (LOCK) {
            stopping = true;
            current = runtime;
            runtime = null;
        }
        if (current != null) {
            try {
                current.destroy();
            } catch (Throwable t) {
                Logger.warn(TAG + " 销毁 Gateway runtime 失败: " + t.getMessage());
            }
        }
    }

    /**
     * The worker must not outlive the server that launched it. Pids 0 and 1 carry no parent to
     * watch.
     */
    private static void startParentWatch(final long parentPid) {
        if (parentPid <= 1L) {
            return;
        }
        Thread watcher = new Thread(() -> {
            File proc = new File("/proc/" + parentPid);
            while (!stopping) {
                if (!proc.exists()) {
                    Logger.warn(TAG + " 主进程已退出 parentPid=" + parentPid + "，Worker 随之退出");
                    shutdown(0);
                    return;
                }
                try {
                    Thread.sleep(PARENT_CHECK_INTERVAL_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "GatewayWorker-ParentWatch");
        watcher.setDaemon(true);
        watcher.start();
    }

    /**
     * Takes "--key=value" arguments; anything else is ignored.
     */
    static Map<String, String> parseArgs(String[] args) {
        Map<String, String> options = new HashMap<>();
        if (args == null) {
            return options;
        }
        for (String arg : args) {
            if (arg == null || !arg.startsWith("--")) {
                continue;
            }
            int eq = arg.indexOf('=');
            if (eq < 0) {
                options.put(arg.substring(2), "true");
            } else {
                options.put(arg.substring(2, eq), arg.substring(eq + 1));
            }
        }
        return options;
    }

    private static String readToken(String path) {
        if (path == null || path.isEmpty()) {
            return "";
        }
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8).trim();
        } catch (Exception e) {
            Logger.warn(TAG + " 读取 Worker token 失败: " + e.getMessage());
            return "";
        }
    }

    private static void setIfPresent(String key, String value) {
        if (value != null && !value.trim().isEmpty()) {
            System.setProperty(key, value.trim());
        }
    }

    private static long parseLong(String value) {
        try {
            return value == null ? 0L : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }
}
