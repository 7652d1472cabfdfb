package com.valvivik.scrcpy.bluetoothmouse;

/**
 * 一次 shell 命令的结果：输出、退出码与超时/截断/中断/启动失败标志。
 */
public final class ProcessResult {
    public final String output;
    public final int exitCode;
    public final boolean timedOut;
    public final boolean truncated;
    public final boolean interrupted;
    public final boolean failed;

    public ProcessResult(String output, int exitCode, boolean timedOut, boolean truncated,
            boolean interrupted, boolean failed) {
        this.output = output;
        this.exitCode = exitCode;
        this.timedOut = timedOut;
        this.truncated = truncated;
        this.interrupted = interrupted;
        this.failed = failed;
    }
}
