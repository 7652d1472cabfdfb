package com.valvivik.scrcpy.bluetoothmouse;

import com.valvivik.scrcpy.util.Logger;
import com.valvivik.scrcpy.util.RuntimePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * 系统指针看门狗的父进程一侧：写入租约 token，启动 PointerWatchdogMain 子进程并持有其 stdin；
 * 本进程意外退出时子进程读到 EOF，租约仍匹配则恢复系统指针。
 */
public final class PointerWatchdog {
    private static final String MAIN_CLASS = "com.valvivik.scrcpy.bluetoothmouse.PointerWatchdogMain";

    private Process process;
    private String token = "";

    private static File leaseFile() {
        return new File(RuntimePaths.get().getRuntimeRoot(), "valvivik/bt-mouse-pointer.lease");
    }

    /**
     * 确保子进程在运行且租约为当前 token；启动失败返回 false。
     */
    public synchronized boolean isAvailable() {
        if (process != null && process.isAlive()) {
            return writeLease(token);
        }
        process = null;
        String next = UUID.randomUUID().toString();
        if (!writeLease(next)) {
            return false;
        }
        try {
            ProcessBuilder builder = new ProcessBuilder("app_process", "/", MAIN_CLASS,
                    "--lease=" + leaseFile().getAbsolutePath(), "--token=" + next);
            builder.environment().put("CLASSPATH", System.getProperty("java.class.path", ""));
            builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            builder.redirectErrorStream(true);
            process = builder.start();
            token = next;
            Logger.info("BtMouseWatchdog 已启动");
            return true;
        } catch (IOException | RuntimeException e) {
            Logger.error("BtMouseWatchdog 启动失败: " + e.getMessage());
            writeLease("");
            return false;
        }
    }

    public synchronized boolean isHealthy() {
        return process != null && process.isAlive();
    }

    /**
     * 指针已由本进程恢复：作废租约，子进程退出时不再动作。
     */
    public synchronized void reset() {
        writeLease("");
    }

    /**
     * 作废租约并关闭子进程 stdin，子进程读到 EOF 后退出。
     */
    public synchronized void stopWatchdog() {
        writeLease("");
        Process current = process;
        process = null;
        token = "";
        if (current == null) {
            return;
        }
        try {
            current.getOutputStream().close();
        } catch (IOException ignored) {
            // 子进程已退出。
        }
    }

    private static boolean writeLease(String value) {
        File lease = leaseFile();
        File parent = lease.getParentFile();
        if (parent != null && !parent.isDirectory()) {
            parent.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(lease)) {
            out.write((value + "\n").getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            Logger.error("BtMouseWatchdog 租约写入失败: " + e.getMessage());
            return false;
        }
    }
}
