package com.valvivik.scrcpy.handler;

public final class LogcatRunnable implements Runnable {
    public final int mode;
    public final LogcatMessageHandler handler;
    public final Process process;

    public LogcatRunnable(LogcatMessageHandler logcatMessageHandler, Process process, int mode) {
        this.mode = mode;
        this.handler = logcatMessageHandler;
        this.process = process;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int mode = this.mode;
        Process process = this.process;
        LogcatMessageHandler logcatMessageHandler = this.handler;
        // Mode 0 runs the stdout reading loop; every other value drains stderr. Both use the same
        // Process given at construction.
        switch (mode) {
            case 0:
                LogcatMessageHandler.runStdoutLoop(logcatMessageHandler, process);
                return;
            default:
                LogcatMessageHandler.runStderrDrain(logcatMessageHandler, process);
                return;
        }
    }
}
