/*
 * Process entry point. It makes the calling thread Android's main Looper, reads the debug flag,
 * applies workarounds, logs device info, builds the WebSocket dispatch chain and starts it on its
 * own thread. It then registers a shutdown hook, schedules deferred startup, registers mDNS and
 * finally blocks in Looper.loop. Components are shared process-wide through static volatile
 * fields. The order matters: the main Looper must be installed before the Handlers are built, and
 * the posted deferred task runs only once the loop starts.
 */
package com.valvivik.scrcpy;

import android.os.Build;
import android.os.Looper;

import android.os.Handler;

import app.dispatch.ClientManager;
import app.dispatch.HandlerRegistry;
import app.dispatch.MessageDispatcher;
import app.dispatch.WsServer;
import app.discovery.MdnsService;
import app.identity.UdpDiscovery;
import app.lifecycle.LogHelper;
import app.service.FileHttpServer;
import app.util.CrashHandler;
import app.util.StartupStages;
import app.util.StartupTask;

import com.valvivik.scrcpy.device.DeviceInfoProvider;
import com.valvivik.scrcpy.handler.CursorRuntimeRecoveryCoordinator;
import com.valvivik.scrcpy.util.FakeContext;
import com.valvivik.scrcpy.util.Logger;
import com.valvivik.scrcpy.util.SystemBinderWatchdog;
import com.valvivik.scrcpy.util.Workarounds;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Main - 服务端入口点
 */
public class Main {

    /**
     * Captured when the Main class is initialized, before main runs.
     */
    public static final long processStartMillis = System.currentTimeMillis();

    /**
     * These fields are volatile so that threads other than main, such as the shutdown hook reading
     * mdnsService, see values assigned on the main thread. Fields not assigned in main stay null
     * here.
     */
    public static volatile WsServer webSocketServer;
    public static volatile ClientManager serverContext;
    public static volatile MessageDispatcher routeRegistry;
    public static volatile HandlerRegistry routeLoader;
    public static volatile CursorRuntimeRecoveryCoordinator cursorRecovery;
    public static volatile FileHttpServer serviceHandle;
    public static volatile UdpDiscovery identityProvider;
    public static volatile MdnsService mdnsService;
    public static volatile SystemBinderWatchdog binderWatchdog;

    public static volatile boolean debugEnabled = false;
    /** Set once the WebSocket server is listening. */
    public static volatile boolean wsStarted;
    /** Set once the HTTP file server is listening. */
    public static volatile boolean ready;
    /** Set once the gateway stage has run. */
    public static volatile boolean deferredStarted;

    /**
     * A latch with count one opens on its first countDown and then stays open.
     */
    public static final CountDownLatch startupLatch = new CountDownLatch(1);
    public static final AtomicBoolean mainLooperStarted = new AtomicBoolean();
    public static final AtomicBoolean processShuttingDown = new AtomicBoolean();
    public static final AtomicBoolean deferredInfraDone = new AtomicBoolean();

    /**
     * Runs one deferred startup stage; a failing stage is logged and the next one still runs.
     */
    public static void runDeferredModule(String name, StartupStages stage) {
        long startedAt = System.currentTimeMillis();
        // Throwable is caught, so even an Error in a stage only gets logged. Cost is wall-clock
        // time from before the stage: starting at 1000 and ending at 1250 logs costMs=250.
        try {
            stage.runStartupStage();
            Logger.info("[StartupPerf] module=" + name + " ok=true costMs=" + (System.currentTimeMillis() - startedAt));
        } catch (Throwable e) {
            Logger.error("[StartupPerf] module=" + name + " ok=false costMs=" + (System.currentTimeMillis() - startedAt)
                    + " error=" + e.getMessage(), e);
        }
    }

    public static void main(String[] args) {
        // Installed first, so that uncaught exceptions on threads without their own handler,
        // including those started below, reach CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
        // 准备 MainLooper
        try {
            // Binds a new Looper to this thread; Looper.prepare throws if this thread already has
            // one.
            Looper.prepare();
            // 使用反射设置 Looper.sMainLooper，确保 getMainLooper() 不返回 null
            synchronized (Looper.class) {
                // If this reflection fails, startup still goes on, but the Handlers built later
                // from Looper.getMainLooper depend on this field being set.
                Field sMainLooperField = Looper.class.getDeclaredField("sMainLooper");
                sMainLooperField.setAccessible(true);
                sMainLooperField.set(null, Looper.myLooper());
            }
            System.out.println("[Main] MainLooper prepared successfully");
        } catch (Throwable e) {
            System.err.println("[Main] Failed to prepare MainLooper: " + e.getMessage());
            e.printStackTrace();
        }

        // Any occurrence of --debug or -d enables debug; every other argument is ignored.
        if (args != null) {
            for (String arg : args) {
                if ("--debug".equals(arg) || "-d".equals(arg)) {
                    debugEnabled = true;
                }
            }
        }
        
        // The level is set after the arguments are parsed, so debug output from every later step
        // honours the flag.
        Logger.initLogLevel(debugEnabled ? Logger.Level.DEBUG : Logger.Level.INFO);

        // 打印启动横幅
        System.out.println("\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557");
        System.out.println("\u2551   Valvivik Scrcpy Server v3.0.0           \u2551");
        System.out.println("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d");
        System.out.println();

        // 应用 Workarounds
        try {
            Logger.info("Applying Workarounds...");
            // A failure here is only logged, and startup continues without the workarounds.
            Workarounds.apply();
            Logger.info("  • Workarounds: " + (Workarounds.isInitialized() ? "INITIALIZED" : "FAILED"));
            Logger.info("  • FakeContext: " + (FakeContext.isAvailable() ? "READY" : "NOT AVAILABLE"));
            System.out.println();
        } catch (Throwable e) {
            Logger.error("Failed to apply Workarounds: " + e.getMessage());
            e.printStackTrace();
        }

        // 初始化设备信息提供者
        try {
            DeviceInfoProvider deviceInfo = DeviceInfoProvider.getInstance();
            String deviceId = deviceInfo.getDeviceId();
            
            Logger.info("Device Information:");
            Logger.info("  • Device ID: " + deviceId);
            Logger.info("  • Device Name: " + deviceInfo.getDeviceName());
            Logger.info("  • Local IP: " + deviceInfo.getLocalIpAddress());
            Logger.info("  • Android TV: " + deviceInfo.isAndroidTv());
            System.out.println();
        } catch (Exception e) {
            LogHelper.error(e, new StringBuilder("Failed to initialize device info: "));
        }

        // 启动WebSocket服务器
        try {
            // The dispatcher needs both the client manager and the recovery coordinator. The
            // handler registry and the server share that same manager and dispatcher. Any
            // exception in this block is the only failure that ends the process, with status 1.
            serverContext = new ClientManager();
            cursorRecovery = new CursorRuntimeRecoveryCoordinator();
            routeRegistry = new MessageDispatcher(serverContext, cursorRecovery);

            // 注册处理器
            routeLoader = new HandlerRegistry(serverContext, routeRegistry, new Handler(Looper.getMainLooper()));

            webSocketServer = new WsServer(serverContext, routeRegistry);

            Logger.info("WebSocket Server:");
            // The port shown is fixed text, not read from the server.
            Logger.info("  • Port: 19870");
            Logger.info("  • Log Level: " + (debugEnabled ? "DEBUG" : "INFO"));
            Logger.info("  • State: STARTING...");

            // 在单独线程启动
            Thread serverThread = new Thread(new StartupTask(2), "WsServerStarter");
            serverThread.start();
            System.out.println();
        } catch (Exception e) {
            Logger.error("Failed to start WebSocket server: " + e.getMessage(), e);
            System.exit(1);
        }

        // 注册关闭钩子
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            new StartupTask(1).run();
            MdnsService mdns = mdnsService;
            if (mdns != null) {
                try {
                    mdns.unregister();
                } catch (Exception e) {
                    LogHelper.error(e, new StringBuilder("Error stopping mDNS: "));
                }
            }
            new StartupTask(4).run();
        }, "ShutdownHook"));

        // 主线程进入消息循环后放行延迟启动（UDP、HTTP、安装器恢复、屏幕信息通知、看门狗、网关、维护）
        new Handler(Looper.getMainLooper()).post(new StartupTask(0));
        Thread deferred = new Thread(new StartupTask(3), "DeferredStartup");
        // As a daemon, this thread does not hold off JVM exit.
        deferred.setDaemon(true);
        deferred.start();

        // 启动mDNS注册服务
        boolean mdnsStarted = false;
        try {
            mdnsService = new MdnsService();
            mdnsService.register();
            // Set only when register returns without throwing; it means registration was started,
            // not confirmed.
            mdnsStarted = true;
        Logger.info("  • mDNS Registration: 已发起注册，结果见上方 MdnsService 日志");
    } catch (Exception e) {
        LogHelper.warn(e, new StringBuilder("  • mDNS Registration: \u26a0\ufe0f FAILED (降级为仅 UDP 发现): "));
    }
        
        Logger.info("  连接设备发现状态: mDNS=" + (mdnsStarted ? "已发起" : "未发起")
                + "（mDNS 成功与否见 MdnsService 注册回调）");
        System.out.println();

        // This is logged even if earlier non-fatal steps failed.
        Logger.info("\u2705 Valvivik Server started successfully!");
        // 启动消息循环
        try {
            // Blocks for the life of the main thread. If the loop throws, the error is logged and
            // main returns.
            Looper.loop();
        } catch (Throwable e) {
            Logger.error("Main Looper exited: " + e.getMessage());
        }
    }
}
