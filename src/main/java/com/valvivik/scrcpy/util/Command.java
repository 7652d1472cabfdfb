package com.valvivik.scrcpy.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * 执行 shell 命令的工具方法。
 */
public final class Command {

    private Command() {
    }

    /**
     * 执行命令并返回退出码。
     */
    public static int exec(String... cmd) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        readAll(process.getInputStream(), Integer.MAX_VALUE);
        return process.waitFor();
    }

    /**
     * 执行命令并返回标准输出；退出码非 0 时抛出 IOException。
     */
    public static String execReadOutput(String... cmd) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String output = readAll(process.getInputStream(), Integer.MAX_VALUE);
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            throw new IOException("Command " + String.join(" ", cmd) + " returned with value " + exitCode);
        }
        return output;
    }

    /**
     * 执行命令并返回标准输出与标准错误的合并内容（不检查退出码）。
     */
    public static String execReadCombinedOutput(String[] cmd) throws IOException, InterruptedException {
        return execReadCombinedOutput(0, Integer.MAX_VALUE, cmd);
    }

    /**
     * 同上，超过 timeoutMs（大于 0 时）即结束进程，输出最多保留 maxBytes 字节。
     */
    public static String execReadCombinedOutput(long timeoutMs, int maxBytes, String... cmd)
            throws IOException, InterruptedException {
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String[] output = new String[1];
        Thread reader = new Thread(() -> {
            try {
                output[0] = readAll(process.getInputStream(), maxBytes);
            } catch (IOException e) {
                output[0] = "";
            }
        }, "CommandOutputReader");
        reader.setDaemon(true);
        reader.start();
        if (timeoutMs > 0) {
            if (!process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
                process.destroyForcibly();
                reader.join(1000);
                throw new IOException("Command " + String.join(" ", cmd) + " timed out after " + timeoutMs + "ms");
            }
        } else {
            process.waitFor();
        }
        reader.join();
        return output[0] == null ? "" : output[0];
    }

    private static String readAll(InputStream in, int maxBytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            int keep = Math.min(read, maxBytes - out.size());
            if (keep > 0) {
                out.write(buffer, 0, keep);
            }
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }
}
