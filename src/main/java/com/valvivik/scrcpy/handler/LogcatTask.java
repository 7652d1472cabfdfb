package com.valvivik.scrcpy.handler;

/**
 * Reader thread body of one logcat session: mode 0 reads stdout, any other mode drains stderr.
 */
public final class LogcatTask implements Runnable {
    public final int mode;
    public final LogcatMessageHandler handler;
    public final Process process;
    public final long gen;

    public LogcatTask(LogcatMessageHandler logcatMessageHandler, Process process, long gen, int mode) {
        this.mode = mode;
        this.handler = logcatMessageHandler;
        this.process = process;
        this.gen = gen;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int mode = this.mode;
        Process process = this.process;
        LogcatMessageHandler logcatMessageHandler = this.handler;
        // Mode 0 runs the stdout reading loop; every other value drains stderr. Both use the same
        // Process and generation given at construction.
        switch (mode) {
            case 0:
                LogcatMessageHandler.runStdoutReader(logcatMessageHandler, process, gen);
                return;
            default:
                LogcatMessageHandler.runStderrDrain(logcatMessageHandler, process, gen);
                return;
        }
    }
}
