/*
 * With the no-arg constructor, runs one external command at a time. lock is a private monitor,
 * process is the running Process, and cancelled blocks new starts. The other two constructors
 * reuse the same three fields as a value holder for MouseProfile or MouseMotionSettings pairs.
 * runCommand merges stderr into stdout and has a reader thread collect up to a byte cap. It waits
 * 1500 ms before destroying the process and returns a ProcessResult. killProcess can tear down the
 * recorded process from another thread.
 */
package com.valvivik.scrcpy.bluetoothmouse;

import com.valvivik.scrcpy.util.ProcessCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ShellCommandRunner {
    public final Object lock;
    public Object process;
    public boolean cancelled;

    public ShellCommandRunner() {
        this.lock = new Object();
    }

    /**
     * code is the output byte cap.
     */
    public ProcessResult runCommand(int code, String... params) throws InterruptedException {
        if (params.length == 0) {
            throw new IllegalArgumentException("argv 为空");
        }
        Process proc;
        try {
            // The check and the start happen under lock, so a second concurrent call gets
            // IllegalStateException instead of starting a second process.
            synchronized (lock) {
                if (cancelled) {
                    // A cancelled runner returns an empty result with exit code -1 and never
                    // starts a process.
                    return new ProcessResult("", -1, false, false, true, true);
                }
                if (process != null) {
                    throw new IllegalStateException("已有命令正在运行");
                }
                // Merging stderr lets one reader drain both streams.
                proc = new ProcessBuilder(params).redirectErrorStream(true).start();
                process = proc;
            }
        } catch (IOException e) {
            // If the start fails, no process is recorded and a -1 result is returned.
            return new ProcessResult("", -1, false, false, false, true);
        }
        // A cap of 0 or less becomes 1. The initial buffer is at most 8192, so a cap of 65536 gets
        // 8192 and a cap of 100 gets 100.
        int maxBytes = Math.max(1, code);
        ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(maxBytes, 8192));
        AtomicBoolean truncated = new AtomicBoolean(false);
        InputStream input = proc.getInputStream();
        Thread reader = new Thread(new ProcessOutputReader(input, output, maxBytes, truncated), "BtMouse-ProfileOutput");
        // A daemon thread does not keep the JVM alive if it stays stuck.
        reader.setDaemon(true);
        reader.start();
        boolean timedOut = false;
        try {
            if (!ProcessCompat.waitFor(proc, Math.max(1L, 1500L), TimeUnit.MILLISECONDS)) {
                timedOut = true;
                ProcessCompat.destroyProcess(proc, "BtMouseProfile", "command_timeout");
            }
            // If the reader is still blocked after 1000 ms, closing the stream unblocks it, and it
            // gets 200 ms more.
            reader.join(1000L);
            if (reader.isAlive()) {
                try {
                    input.close();
                } catch (IOException ignored) {
                    // 超时关闭仅用于解除采集线程阻塞。
                }
                reader.join(200L);
            }
            int exitCode;
            try {
                // exitValue throws while the process is still running, and that case is reported
                // as -1.
                exitCode = proc.exitValue();
            } catch (IllegalThreadStateException e) {
                exitCode = -1;
            }
            return new ProcessResult(new String(output.toByteArray(), StandardCharsets.UTF_8), exitCode, timedOut, truncated.get(), false, false);
        } catch (InterruptedException interrupted) {
            // The reader is joined in 100 ms steps until it exits. Further interrupts are recorded
            // rather than ending the wait. The interrupt status is then restored and the original
            // exception is rethrown.
            ProcessCompat.destroyProcess(proc, "BtMouseProfile", "command_interrupted");
            try {
                input.close();
            } catch (IOException ignored) {
                // 中断清理不能吞掉原始取消语义。
            }
            boolean colorActive = false;
            while (reader.isAlive()) {
                try {
                    reader.join(100L);
                } catch (InterruptedException ignored) {
                    colorActive = true;
                }
            }
            if (colorActive) {
                Thread.currentThread().interrupt();
            }
            Thread.currentThread().interrupt();
            throw interrupted;
        } finally {
            try {
                input.close();
            } catch (IOException ignored) {
                // finally 不能抛出派生异常替换底层取消或业务异常。
            }
            synchronized (lock) {
                // The field is cleared only if it still holds this process.
                if (process == proc) {
                    process = null;
                }
            }
        }
    }

    /**
     * Holder form: lock holds the profile, cancelled the flag and process an Integer.
     */
    public ShellCommandRunner(MouseProfile body, boolean params, Integer code) {
        this.lock = body;
        this.cancelled = params;
        this.process = code;
    }

    /**
     * Holder form used by MouseSettingsStore for old settings, new settings and the changed flag.
     */
    public ShellCommandRunner(MouseMotionSettings body, MouseMotionSettings params, boolean code) {
        this.lock = body;
        this.process = params;
        this.cancelled = code;
    }

    /**
     * The process is read under lock, but destroy and the stream closes run outside it. Each step
     * ignores its own failure, so all of them are attempted. The field is not cleared here;
     * runCommand's finally block does that.
     */
    public void killProcess() {
        Process proc;
        synchronized (lock) {
            proc = (Process) process;
        }
        if (proc == null) {
            return;
        }
        try {
            proc.destroy();
        } catch (Throwable ignored) {
            // 忽略，继续关闭各个流。
        }
        try {
            proc.getInputStream().close();
        } catch (IOException ignored) {
            // 关闭失败可忽略。
        }
        try {
            proc.getErrorStream().close();
        } catch (IOException ignored) {
            // 同上。
        }
        try {
            proc.getOutputStream().close();
        } catch (IOException ignored) {
            // 同上。
        }
    }
}
