package com.valvivik.scrcpy.bluetoothmouse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 读取子进程输出直到 EOF，最多保留 maxBytes 字节，超出部分丢弃并置 truncated。
 */
public final class ProcessOutputReader implements Runnable {
    private final InputStream input;
    private final ByteArrayOutputStream output;
    private final int maxBytes;
    private final AtomicBoolean truncated;

    public ProcessOutputReader(InputStream input, ByteArrayOutputStream output, int maxBytes, AtomicBoolean truncated) {
        this.input = input;
        this.output = output;
        this.maxBytes = maxBytes;
        this.truncated = truncated;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        try {
            int n;
            while ((n = input.read(buffer)) != -1) {
                synchronized (output) {
                    int room = maxBytes - output.size();
                    if (n > room) {
                        truncated.set(true);
                    }
                    if (room > 0) {
                        output.write(buffer, 0, Math.min(n, room));
                    }
                }
            }
        } catch (IOException ignored) {
            // 流被关闭（超时或取消）时结束读取。
        }
    }
}
