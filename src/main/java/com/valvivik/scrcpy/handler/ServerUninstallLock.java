/*
 * Cross-process lock built on atomic directory creation. The holder records request-id, owner-pid
 * and started-at files inside the directory. When mkdir fails, the lock is checked for staleness.
 * A recorded pid that no longer runs a matching command is stale. With no pid, a directory older
 * than the grace period is stale. Reclaiming happens only under a second guard directory, and
 * staleness is checked again there. tryAcquire always returns a lock object, and callers must
 * check isOwned.
 */
package com.valvivik.scrcpy.handler;

import com.valvivik.scrcpy.util.RuntimePaths;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * 卸载编排的跨进程锁：以锁目录的原子创建实现互斥，并记录持有者的 requestId 与 pid。
 */
final class ServerUninstallLock implements AutoCloseable {
    /** 尚未写出 owner-pid 的锁目录在此时长后才可回收。 */
    private static final long INCOMPLETE_OWNER_GRACE_MS = 5_000L;

    private final File lockDir;
    private final String requestId;
    /**
     * owned becomes false after a successful release, so a second close does nothing.
     */
    private boolean owned;

    private ServerUninstallLock(File lockDir, String requestId, boolean owned) {
        this.lockDir = lockDir;
        this.requestId = requestId;
        this.owned = owned;
    }

    /**
     * Both exceptions and a false delete result are ignored.
     */
    private static void delete(File file) {
        try {
            if (file.exists()) file.delete();
        } catch (Exception e) {
            // Best-effort removal only.
        }
    }

    private static boolean ownerAlive(File lockDir) {
        String pid = read(new File(lockDir, "owner-pid"));
        // A missing or non-numeric pid file means no live owner.
        if (!pid.matches("[0-9]+")) return false;
        File proc = new File("/proc/" + pid);
        // No /proc entry for the pid means the owner is gone.
        if (!proc.isDirectory()) return false;
        File cmdline = new File(proc, "cmdline");
        if (!cmdline.isFile()) {
            // 无法读取 cmdline 时无法证明 pid 被复用，按仍存活处理。
            return true;
        }
        String command = read(cmdline);
        // A running pid counts as the owner only if its command line contains one of these
        // markers; otherwise the pid is treated as reused.
        return command.contains("com.valvivik.scrcpy.Main")
                || command.contains("uninstall-server")
                || command.contains("valvivik-uninstall");
    }

    /**
     * Only the first line is returned, trimmed; a missing file or any read error gives an empty
     * string.
     */
    private static String read(File file) {
        if (!file.isFile()) return "";
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String value = reader.readLine();
            return value == null ? "" : value.trim();
        } catch (Exception e) {
            return "";
        }
    }

    private static boolean reclaimable(File lockDir) {
        // With a valid pid, staleness depends only on whether that owner is alive.
        if (read(new File(lockDir, "owner-pid")).matches("[0-9]+")) return !ownerAlive(lockDir);
        // 目录创建到写出 pid 之间崩溃时没有 owner 身份；仅当更新时间足够陈旧才回收，未知创建时刻不抢锁。
        long modified = lockDir.lastModified();
        // An unknown modification time of 0 never allows reclaiming. Example: modified at 10000 is
        // not reclaimable at 14000, a 4000 ms gap, but is at 15000.
        return modified > 0 && System.currentTimeMillis() - modified >= INCOMPLETE_OWNER_GRACE_MS;
    }

    public static ServerUninstallLock tryAcquire(String requestId) {
        File lockDir = new File(RuntimePaths.get().getServerUninstallLockDir());
        // File.mkdir 作为跨进程的原子屏障。
        boolean acquired = lockDir.mkdir();
        if (!acquired && reclaimable(lockDir)) {
            // Only the process that creates this guard may reclaim, and it checks the lock again under it.
            File reclaimGuard = new File(lockDir.getPath() + ".reclaim");
            // If the guard already exists, another process is reclaiming and this call returns an
            // unowned lock.
            if (reclaimGuard.mkdir()) {
                try {
                    if (reclaimable(lockDir)) {
                        delete(new File(lockDir, "request-id"));
                        delete(new File(lockDir, "owner-pid"));
                        delete(new File(lockDir, "started-at"));
                        // delete succeeds only on an empty directory, so any file other than the
                        // three known ones blocks reclaiming. The following mkdir still competes
                        // atomically with other acquirers.
                        if (lockDir.delete()) acquired = lockDir.mkdir();
                    }
                } finally {
                    // The guard is removed even if the recheck or the cleanup throws.
                    reclaimGuard.delete();
                }
            }
        }
        ServerUninstallLock lock = new ServerUninstallLock(lockDir, requestId, acquired);
        // Write failures are ignored, so an owned lock may lack owner-pid and then becomes
        // reclaimable by age after the grace period.
        if (acquired) {
            lock.write("request-id", requestId);
            lock.write("owner-pid", String.valueOf(android.os.Process.myPid()));
            lock.write("started-at", String.valueOf(System.currentTimeMillis()));
        }
        return lock;
    }

    /** 写入锁文件；写入失败被忽略，不阻断卸载流程。 */
    private void write(String name, String value) {
        // false opens the file for overwrite, replacing any earlier content.
        try (FileOutputStream output = new FileOutputStream(new File(lockDir, name), false)) {
            output.write((value + "\n").getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
        } catch (Exception e) {
            // Ignored: lock files are best-effort.
        }
    }

    public String activeRequestId() {
        return read(new File(lockDir, "request-id"));
    }

    /** 释放锁：删除锁文件与锁目录。 */
    @Override
    public void close() {
        if (!owned) return;
        // An empty request-id still allows cleanup; only a different, non-empty id leaves the lock
        // in place.
        String active = activeRequestId();
        // 锁已被其他 requestId 占用时不清理。
        if (!active.isEmpty() && !requestId.equals(active)) return;
        delete(new File(lockDir, "request-id"));
        delete(new File(lockDir, "owner-pid"));
        delete(new File(lockDir, "started-at"));
        // If the directory cannot be deleted and still exists, owned stays true so a later close
        // can retry. A directory already gone counts as released.
        if (!lockDir.delete() && lockDir.exists()) return;
        owned = false;
    }

    public boolean isOwned() {
        return owned;
    }
}
