package app.util;

import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.dispatch.ScreenDisplayListener;
import app.dispatch.ScreenInfoNotifier;
import app.identity.UdpDiscovery;

import com.valvivik.scrcpy.Main;
import com.valvivik.scrcpy.gateway.GatewayWorkerSupervisor;
import com.valvivik.scrcpy.util.FakeContext;
import com.valvivik.scrcpy.util.Logger;

import java.net.DatagramSocket;
import java.util.concurrent.TimeUnit;

/**
 * Each taskId picks one step: 0 and 1 release the startup gate, 2 starts the WebSocket server, 3
 * runs deferred startup, 4 is shutdown, and any other value registers the display listener.
 */
public final class StartupTask implements Runnable {

    public final int taskId;

    public StartupTask(int taskId) { this.taskId = taskId; }

    @Override
    public final void run() {
        switch (taskId) {
            case 0 -> {
                // compareAndSet makes this event count the latch down at most once, however often
                // the task runs.
                if (Main.mainLooperStarted.compareAndSet(false, true)) {
                    Main.startupLatch.countDown();
                }
            }
            case 1 -> {
                // Shutdown also counts down the same latch, so a waiting case 3 is released
                // instead of sitting out its timeout.
                if (Main.processShuttingDown.compareAndSet(false, true)) {
                    Main.startupLatch.countDown();
                }
            }
            case 2 -> {
                try {
                    Logger.info("[Startup] stage=ws_server submitted port=19870");
                    Main.webSocketServer.start();
                } catch (Throwable e) {
                    Logger.error("[Startup] stage=ws_server fail port=19870"
                            + " error=" + e.getMessage(), e);
                }
            }
            case 3 -> {
                boolean protocolReady;
                long waitStartedAt = SystemClock.elapsedRealtime();
                try {
                    // Waits at most 500 ms. On timeout or interrupt the deferred modules still
                    // start, and only the logged protocolReady is false.
                    protocolReady = Main.startupLatch.await(500L, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored so code later on this thread can still see
                    // it.
                    Thread.currentThread().interrupt();
                    protocolReady = false;
                }
                Logger.info("[StartupPerf] DEFERRED_PROTOCOL_GATE_MS="
                        + (SystemClock.elapsedRealtime() - waitStartedAt)
                        + " protocolReady=" + protocolReady);
                // The names map in order to StartupStages ids 0 to 6.
                Main.runDeferredModule("udp", new StartupStages(0));
                Main.runDeferredModule("http", new StartupStages(1));
                Main.runDeferredModule("installer_recovery", new StartupStages(2));
                Main.runDeferredModule("screen_info_notifier", new StartupStages(3));
                Main.runDeferredModule("watchdog", new StartupStages(4));
                Main.runDeferredModule("gateway", new StartupStages(5));
                Main.runDeferredModule("maintenance", new StartupStages(6));
                // UDP readiness is re-read from the live socket state here, not taken from the udp
                // stage result.
                UdpDiscovery discovery = Main.identityProvider;
                DatagramSocket udpSocket = discovery != null ? discovery.socket : null;
                boolean udpReady = discovery != null && discovery.running
                        && udpSocket != null && !udpSocket.isClosed();
                Logger.info("[Startup] deferred infrastructure completed http=" + Main.ready
                        + " udp=" + udpReady
                        + " gateway=" + Main.deferredStarted);
            }
            case 4 -> {
                // This is set first so a display-listener task that has not yet run skips
                // registration once shutdown has begun.
                Main.deferredInfraDone.set(true);
                Logger.warn("[Process] shutdown_hook begin pid=" + android.os.Process.myPid()
                        + " uptimeMs=" + (System.currentTimeMillis() - Main.processStartMillis)
                        + " ws=" + Main.wsStarted + " http=" + Main.ready + " gateway=" + Main.deferredStarted);
                // Shutdown order is watchdog, UDP, HTTP, gateway, then WebSocket last. Each
                // service has its own catch, so one failure never stops the rest.
                if (Main.binderWatchdog != null) {
                    Main.binderWatchdog.stop();
                }
                if (Main.identityProvider != null) {
                    UdpDiscovery identityProvider = Main.identityProvider;
                    try {
                        Logger.info("UdpDiscovery 停止 UDP 发现服务...");
                        // running is cleared before the socket closes and the thread is
                        // interrupted, so the woken loop already sees the stop state.
                        identityProvider.running = false;
                        identityProvider.closeSocket();
                        if (identityProvider.thread != null) {
                            identityProvider.thread.interrupt();
                            identityProvider.thread = null;
                        }
                        Logger.info("UdpDiscovery UDP 发现服务已停止");
                    } catch (Exception e) {
                        GatewayUtils.logError(e, new StringBuilder("Error stopping UDP discovery: "));
                    }
                }
                if (Main.serviceHandle != null) {
                    try {
                        Main.serviceHandle.running = false;
                        Main.serviceHandle.stopping = false;
                        // Releases any thread still in the HTTP stage's 3000 ms wait, so it does
                        // not wait out the full timeout.
                        Main.serviceHandle.startLatch.countDown();
                        try {
                            if (Main.serviceHandle.serverSocket != null) {
                                Main.serviceHandle.serverSocket.close();
                                Main.serviceHandle.serverSocket = null;
                            }
                        } catch (Exception ignored) {
                        }
                        // This has its own catch, so the accept thread is still interrupted even
                        // if closing the socket threw.
                        try {
                            if (Main.serviceHandle.acceptThread != null) {
                                Main.serviceHandle.acceptThread.interrupt();
                                Main.serviceHandle.acceptThread = null;
                            }
                        } catch (Exception ignored) {
                        }
                        Logger.info("HttpFileServer: HTTP 服务已停止");
                        Logger.info("HTTP server stopped");
                    } catch (Exception e) {
                        GatewayUtils.logError(e, new StringBuilder("Error stopping HTTP server: "));
                    }
                }
                if (Main.routeRegistry != null) {
                    try {
                        // Gateway workers stop first, then cursorRecovery and routeLoader, and
                        // routeRegistry last.
                        GatewayWorkerSupervisor.getInstance().shutdown();
                        if (Main.cursorRecovery != null) {
                            Main.cursorRecovery.shutdown();
                        }
                        if (Main.routeLoader != null) {
                            Main.routeLoader.release();
                        }
                        Main.routeRegistry.shutdown();
                    } catch (Exception e) {
                        GatewayUtils.logError(e, new StringBuilder("Error stopping dispatcher: "));
                    }
                }
                if (Main.webSocketServer != null) {
                    try {
                        Main.webSocketServer.stop();
                        Logger.info("Server stopped gracefully");
                    } catch (Exception e) {
                        GatewayUtils.logError(e, new StringBuilder("Error during shutdown: "));
                    }
                }
                Logger.warn("[Process] shutdown_hook end pid=" + android.os.Process.myPid());
            }
            default -> {
                // The listener is registered only before shutdown has begun and only while a
                // WebSocket server exists. Every failure path just logs a warning.
                if (!Main.deferredInfraDone.get() && Main.webSocketServer != null) {
                    ScreenInfoNotifier notifier = new ScreenInfoNotifier(Main.webSocketServer);
                    String failure;
                    FakeContext context = FakeContext.get();
                    if (context == null) {
                        failure = "ScreenInfoChangeNotifier FakeContext 不可用，跳过注册 DisplayListener";
                    } else {
                        Object obj = context.getSystemService("display");
                        if (!(obj instanceof DisplayManager)) {
                            failure = "ScreenInfoChangeNotifier 无法获取 DisplayManager，跳过注册";
                        } else {
                            notifier.displayManager = (DisplayManager) obj;
                            notifier.listener = new ScreenDisplayListener(notifier);
                            // Display callbacks are delivered on the main looper.
                            Handler handler = new Handler(Looper.getMainLooper());
                            try {
                                notifier.displayManager.registerDisplayListener(notifier.listener, handler);
                                Logger.info("ScreenInfoChangeNotifier 已注册 DisplayListener");
                                // Returning here skips the warning, which is logged only on
                                // failure.
                                return;
                            } catch (Exception e) {
                                failure = "ScreenInfoChangeNotifier 注册 DisplayListener 失败: " + e.getMessage();
                            }
                        }
                    }
                    Logger.warn(failure);
                }
            }
        }
    }
}
