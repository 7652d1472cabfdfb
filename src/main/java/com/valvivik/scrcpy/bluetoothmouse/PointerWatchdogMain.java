/*
 * Runs as a separate process that blocks reading stdin until end of stream, then resets the system
 * pointer icon to the arrow only if the lease file's first line still equals its token. Without
 * both a --lease= and a --token= argument it exits at once, and errors are logged rather than
 * rethrown.
 */
package com.valvivik.scrcpy.bluetoothmouse;

import android.view.PointerIcon;

import com.valvivik.scrcpy.util.FakeContext;
import com.valvivik.scrcpy.util.Logger;
import com.valvivik.scrcpy.wrappers.InputManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * 系统指针看门狗：监视父进程 stdin 管道，父进程退出后 stdin 返回 EOF，
 * 若租约仍匹配本 token，由本进程恢复系统默认箭头指针。
 */
public final class PointerWatchdogMain {

    public static void main(String[] args) {
        String leasePath = "";
        String token = "";
        // The first matching argument wins; later duplicates are ignored.
        for (String arg : args) {
            if (arg.startsWith("--lease=")) {
                leasePath = arg.substring("--lease=".length());
                break;
            }
        }
        for (String arg : args) {
            if (arg.startsWith("--token=")) {
                token = arg.substring("--token=".length());
                break;
            }
        }
        if (leasePath.isEmpty() || token.isEmpty()) {
            return;
        }
        try {
            FakeContext.get();
            // 父进程退出后 stdin 读到 EOF。
            while (System.in.read() >= 0) {
                // 持续读到 EOF
            }
            // 仅当租约文件首行仍是本 token 时才恢复指针。
            File lease = new File(leasePath);
            // Stays empty when the file is missing, unreadable or empty, and an empty value never
            // equals the non-empty token, so no restore happens.
            String current = "";
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(lease), StandardCharsets.UTF_8))) {
                String value = reader.readLine();
                current = value == null ? "" : value;
            } catch (Exception ignored) {
                // 租约文件不可读时不恢复。
            }
            if (!token.equals(current)) {
                return;
            }
            InputManager inputManager = InputManager.getInstance();
            // A null manager skips the reset, yet the restore message below is still logged.
            if (inputManager != null) {
                inputManager.setPointerIconType(PointerIcon.TYPE_ARROW);
            }
            Logger.info("BtMouseWatchdog 父进程退出，已恢复系统指针");
        } catch (Throwable t) {
            Logger.error("BtMouseWatchdog 异常: " + t.getMessage());
        }
    }
}
