/*
 * Runs one job for a single ScreenGatewaySession on its own thread, chosen by mode. In the
 * watchdog mode it wakes once per second and reads the session's shared state. It stops the
 * session on the first timeout or process exit it finds, then ends, and it also ends once the
 * session is closed.
 */
package app.screen;

import com.valvivik.scrcpy.util.Logger;

// 按 mode 分派 ScreenGatewaySession 的后台任务：1 为看门狗，2 关闭会话，其余启动本地 socket
public final class WatchdogTask implements Runnable {
    public final int mode;
    public final ScreenGatewaySession session;

    public WatchdogTask(ScreenGatewaySession session, int mode) {
        this.mode = mode;
        this.session = session;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                ScreenGatewaySession.connectLocalSocket(session);
                return;
            case 1: {
                ScreenGatewaySession s = session;
                while (!s.closed.get()) {
                    try {
                        Thread.sleep(1000L);
                        long now = System.currentTimeMillis();
                        String reason;
                        // The checks run in order and the first match wins. Example: state 4 with
                        // the last activity 12 s ago gives "heartbeat timeout", unless the earlier
                        // checks matched first.
                        if (s.state == 3 && now - s.lastActivityMs > 30000L) {
                            reason = "App 数据通道接入超时";
                        } else if (s.isPipeMode() && !s.receiverReady.get() && s.deadline > 0L && now - s.deadline > 10000L) {
                            reason = "等待 App 原生视频接收队列 ready 超时";
                        } else if (s.state == 4 && now - s.lastActivityMs > 10000L) {
                            reason = "heartbeat timeout";
                        } else {
                            Process process = s.serverSession.process;
                            boolean alive;
                            // exitValue throws while the process runs. A null process counts as
                            // exited.
                            if (process != null) {
                                try {
                                    process.exitValue();
                                    alive = false;
                                } catch (IllegalThreadStateException e) {
                                    alive = true;
                                }
                            } else {
                                alive = false;
                            }
                            if (alive) {
                                continue;
                            }
                            reason = "官方 scrcpy server 已退出: " + s.serverSession.joinLogLines();
                            // Direct-video sessions report the exit through failIngest, and the
                            // loop ends without calling stop here.
                            if (s.isDirectVideo()) {
                                s.failIngest("REMOTE_VIDEO_INGEST_FAILED", reason, null);
                                return;
                            }
                        }
                        s.stop(reason);
                    } catch (Throwable t) {
                        Logger.warn("[ScreenGateway] watchdog 异常: " + t.getMessage(), t);
                        continue;
                    }
                    // Reached after stop, so each watchdog stops its session at most once.
                    break;
                }
                return;
            }
            case 2:
                session.stop("control bridge closed");
                return;
            default:
                ScreenGatewaySession.connectLocalSocket(session);
                return;
        }
    }
}
