package app.lifecycle;

import com.valvivik.scrcpy.Main;
import com.valvivik.scrcpy.handler.BlackCoverHandler;
import com.valvivik.scrcpy.handler.PowerHandler;
import com.valvivik.scrcpy.util.Logger;

import app.dispatch.MsgDispatcher;
import app.worker.Worker;

import java.net.ServerSocket;

import org.java_websocket.server.WebSocketServer;

import app.discovery.MdnsService;
import app.discovery.UdpDiscovery;
import app.fileserver.HttpFileServer;

/**
 * 按 kind 执行不同的服务任务。
 */
public final class ServerTask implements Runnable {
    /**
     * Selects the action: 0 starts the WebSocket server, 1 shuts everything down, 2 and 3 show and
     * hide the black cover, and 4 turns the screen off.
     */
    public final int kind;

    public ServerTask(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: // WebSocket Server 启动任务
                try {
                    Main.webSocketServer.start();
                } catch (Exception e) {
                    // Start failures are only logged, so run() never throws from this case.
                    LogHelper.error(e, new StringBuilder("WebSocket Server 启动失败: "));
                }
                break;

            case 1: // 服务关闭任务（清理资源）
                Logger.info("Shutting down server...");

                // 停止 UDP 设备发现服务
                UdpDiscovery udp = Main.discoveryService;
                // Each service is stopped inside its own try block, so one failure is logged and
                // the remaining services are still shut down.
                if (udp != null) {
                    try {
                        Logger.info("UdpDiscovery 停止 UDP 发现服务...");
                        udp.running = false;
                        udp.release();
                        Thread thread = udp.thread;
                        if (thread != null) {
                            thread.interrupt();
                            // Clearing the reference makes a repeated shutdown skip the interrupt.
                            udp.thread = null;
                        }
                        Logger.info("UdpDiscovery UDP 发现服务已停止");
                    } catch (Exception e) {
                        LogHelper.error(e, new StringBuilder("Error stopping UDP discovery: "));
                    }
                }

                // 注销 mDNS 服务
                MdnsService mdns = Main.mdnsService;
                if (mdns != null) {
                    try {
                        mdns.unregister();
                    } catch (Exception e) {
                        LogHelper.error(e, new StringBuilder("Error stopping mDNS: "));
                    }
                }

                // 停止 HTTP 文件服务器
                HttpFileServer fs = Main.fileServer;
                if (fs != null) {
                    try {
                        fs.running = false;
                        // 关闭失败时忽略，继续后续清理
                        try {
                            // Closing the socket and interrupting the thread are guarded
                            // separately, so a failed close still lets the thread be interrupted.
                            ServerSocket serverSocket = fs.serverSocket;
                            if (serverSocket != null) {
                                serverSocket.close();
                                fs.serverSocket = null;
                            }
                        } catch (Exception ignored) {
                        }
                        try {
                            Thread thread = fs.thread;
                            if (thread != null) {
                                thread.interrupt();
                                fs.thread = null;
                            }
                        } catch (Exception ignored) {
                        }
                        Logger.info("HttpFileServer: HTTP 服务已停止");
                        Logger.info("HTTP server stopped");
                    } catch (Exception e) {
                        LogHelper.error(e, new StringBuilder("Error stopping HTTP server: "));
                    }
                }

                // 关闭主事件分发器（清理执行器池）
                MsgDispatcher coord = Main.coordinator;
                if (coord != null) {
                    try {
                        Logger.info("MsgDispatcher 关闭消息分发器...");
                        // The worker may be absent. The two dispatcher executors are always shut
                        // down, and shutdownNow also drops their queued tasks.
                        Worker worker = coord.worker;
                        if (worker != null) {
                            worker.executor.shutdownNow();
                        }
                        coord.primaryExecutor.shutdownNow();
                        coord.secondaryExecutor.shutdownNow();
                    } catch (Exception e) {
                        LogHelper.error(e, new StringBuilder("Error stopping dispatcher: "));
                    }
                }

                // 停止 WebSocket Server
                WebSocketServer ws = Main.webSocketServer;
                // The WebSocket server is stopped last, after the discovery, file and dispatch
                // services.
                if (ws != null) {
                    try {
                        ws.stop();
                        Logger.info("Server stopped gracefully");
                    } catch (Exception e) {
                        LogHelper.error(e, new StringBuilder("Error during shutdown: "));
                    }
                }
                break;

            case 2:
                BlackCoverHandler.runShowBlackCover();
                break;

            case 3:
                BlackCoverHandler.runHideBlackCover();
                break;

            case 4:
                PowerHandler.screenOff();
                break;

            // Any kind other than 0 to 4, including negative values, turns the screen on.
            default:
                PowerHandler.screenOn();
                break;
        }
    }
}
