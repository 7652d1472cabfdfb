package com.valvivik.scrcpy.handler;

/** 强制结束子进程（API 26 起的 destroyForcibly 路径）。 */
public final class ProcessTerminator {

    private ProcessTerminator() {
    }

    public static void destroyProcess(Process process) {
        process.destroyForcibly();
    }
}
