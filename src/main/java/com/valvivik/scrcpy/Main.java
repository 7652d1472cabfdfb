package com.valvivik.scrcpy;

import android.os.Build;
import android.os.Looper;

import app.dispatch.BuildPropertySupplier;
import app.dispatch.HandlerRegistry;
import app.dispatch.ValvivikWsServer;
import app.dispatch.MsgDispatcher;
import app.dispatch.ScreenInfoChangeNotifier;
import app.discovery.MdnsService;
import app.discovery.UdpDiscovery;
import app.fileserver.HttpFileServer;
import app.lifecycle.AppInstallHandlerHolder;
import app.lifecycle.LogHelper;
import app.lifecycle.ServerTask;

import com.valvivik.scrcpy.cursor.CursorManager;
import com.valvivik.scrcpy.device.DeviceInfoProvider;
import com.valvivik.scrcpy.handler.AppInstallHandler;
import com.valvivik.scrcpy.util.FakeContext;
import com.valvivik.scrcpy.util.Logger;
import com.valvivik.scrcpy.util.Workarounds;

import java.lang.reflect.Field;

/**
 * Main - 服务端入口点
 */
public class Main {

    public static ValvivikWsServer webSocketServer;
    public static MsgDispatcher coordinator;
    public static HttpFileServer fileServer;
    public static UdpDiscovery discoveryService;
    public static MdnsService mdnsService;
    
    public static boolean debugEnabled = false;

    public static void main(String[] args) {
        // 准备 MainLooper
        try {
            Looper.prepare();
            // 使用反射设置 Looper.sMainLooper，确保 getMainLooper() 不返回 null
            synchronized (Looper.class) {
                Field sMainLooperField = Looper.class.getDeclaredField("sMainLooper");
                sMainLooperField.setAccessible(true);
                sMainLooperField.set(null, Looper.myLooper());
            }
            System.out.println("[Main] MainLooper prepared successfully");
        } catch (Throwable e) {
            System.err.println("[Main] Failed to prepare MainLooper: " + e.getMessage());
            e.printStackTrace();
        }

        if (args != null) {
            for (String arg : args) {
                if ("--debug".equals(arg) || "-d".equals(arg)) {
                    debugEnabled = true;
                }
            }
        }
        
        Logger.initLogLevel(debugEnabled ? Logger.Level.DEBUG : Logger.Level.INFO);

        // 打印启动横幅
        System.out.println("\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557");
        System.out.println("\u2551   Valvivik Scrcpy Server v3.0.0           \u2551");
        System.out.println("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d");
        System.out.println();

        // 应用 Workarounds
        try {
            Logger.info("Applying Workarounds...");
            Workarounds.apply();
            Logger.info("  • Workarounds: " + (Workarounds.isInitialized() ? "INITIALIZED" : "FAILED"));
            Logger.info("  • FakeContext: " + (FakeContext.isAvailable() ? "READY" : "NOT AVAILABLE"));
            System.out.println();
        } catch (Throwable e) {
            Logger.error("Failed to apply Workarounds: " + e.getMessage());
            e.printStackTrace();
        }

        // 打印系统信息
        Logger.info("System Information:");
        Logger.info("  • JVM Version: " + System.getProperty("java.version"));
        Logger.info("  • OS: " + System.getProperty("os.name") + " " + System.getProperty("os.version"));
        Logger.info("  • Runtime User: " + System.getProperty("user.name"));
        
        // 打印设备品牌信息
        try {
            String fingerprint = "[" + Build.MANUFACTURER + "] " 
                + Build.BRAND + " " + Build.MODEL 
                + " (Android " + Build.VERSION.RELEASE + ")";
            Logger.info("  • Device: " + fingerprint);
        } catch (Throwable e) {
            Logger.debug("Failed to get device info: " + e.getMessage());
        }
        System.out.println();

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

        // 初始化光标渲染器
        Logger.info("Cursor Renderer:");
        try {
            CursorManager cursorManager = CursorManager.getInstance();
            cursorManager.init();
            if (cursorManager.isInitialized()) {
                Logger.info("  • Status: \u2705 INITIALIZED");
            } else {
                Logger.warn("  • Status: \u26a0\ufe0f FAILED");
            }
            System.out.println();
        } catch (Exception e) {
            Logger.error("  • \u274c Failed to init cursor: " + e.getMessage());
            e.printStackTrace();
        }

        // 启动HTTP文件服务器
        Logger.info("HTTP File Server:");
        try {
            Logger.info("  • Killing port 19872...");
            HttpFileServer.killPortHolder();
            
            fileServer = new HttpFileServer();
            fileServer.start();
            
            Logger.info("  • Port: 19872");
            Logger.info("  • Download: GET /download?path=xxx&filename=xxx");
            Logger.info("  • Upload: POST /upload?filename=xxx&autoInstall=true");
            Logger.info("  • Status: \u2705 STARTED");
            System.out.println();
        } catch (Exception e) {
            Logger.error("  • \u274c Failed to start: " + e.getMessage());
            e.printStackTrace();
        }

        // 启动WebSocket服务器
        try {
            BuildPropertySupplier buildPropertyProvider = new BuildPropertySupplier();
            coordinator = new MsgDispatcher(buildPropertyProvider);
            
            // 注册处理器
            HandlerRegistry registry = new HandlerRegistry(0);
            registry.registerAll(buildPropertyProvider, coordinator);
            
            // 将 AppInstallHandler 传递给 fileServer 用于自动安装 APK
            AppInstallHandler appInstallHandler = (AppInstallHandler) registry.appInstallHandler;
            if (fileServer != null) {
                if (appInstallHandler != null) {
                    fileServer.apkInstaller = new AppInstallHandlerHolder(appInstallHandler);
                }
            }

            webSocketServer = new ValvivikWsServer(buildPropertyProvider, coordinator);
            
            // 注册屏幕信息变化通知器
            ScreenInfoChangeNotifier screenNotifier = new ScreenInfoChangeNotifier(webSocketServer);
            screenNotifier.register();
            
            Logger.info("WebSocket Server:");
            Logger.info("  • Port: 19870");
            Logger.info("  • Log Level: " + (debugEnabled ? "DEBUG" : "INFO"));
            Logger.info("  • State: STARTING...");
            
            // 在单独线程启动
            Thread serverThread = new Thread(new ServerTask(0), "WsServerStarter");
            serverThread.start();
            
            Logger.info("  • Status: \u2705 STARTED");
            System.out.println();
        } catch (Exception e) {
            Logger.error("Failed to start WebSocket server: " + e.getMessage());
            System.exit(1);
        }

        // 启动UDP发现服务
        boolean udpStarted = false;
        boolean mdnsStarted = false;
        
        Logger.info("Discovery Services:");
        try {
            discoveryService = new UdpDiscovery();
            discoveryService.start();
            udpStarted = true;
            Logger.info("  • UDP Discovery: \u2705 STARTED (port 19871)");
        } catch (Exception e) {
            LogHelper.error(e, new StringBuilder("  • UDP Discovery: \u274c FAILED: "));
        }

        // 启动mDNS注册服务
        try {
            mdnsService = new MdnsService();
            mdnsService.register();
            mdnsStarted = true;
        Logger.info("  • mDNS Registration: 已发起注册，结果见上方 MdnsService 日志");
    } catch (Exception e) {
        LogHelper.warn(e, new StringBuilder("  • mDNS Registration: \u26a0\ufe0f FAILED (降级为仅 UDP 发现): "));
    }
        
        Logger.info("  连接设备发现状态: UDP=" + (udpStarted ? "开启" : "未开启")
                + ", mDNS=" + (mdnsStarted ? "已发起" : "未发起")
                + "（mDNS 成功与否见 MdnsService 注册回调）");
        System.out.println();

        // 注册关闭钩子
        Runtime.getRuntime().addShutdownHook(new Thread(new ServerTask(1)));

        Logger.info("\u2705 Valvivik Server started successfully!");
        // 启动消息循环
        try {
            Looper.loop();
        } catch (Throwable e) {
            Logger.error("Main Looper exited: " + e.getMessage());
        }
    }
}
