/*
 * Keeps one shared, versioned list of storage roots that clients can read and be told about. Each
 * refresh scans the mount tables, framework storage volumes and /storage under a single lock,
 * compares a signature of the result with the previous snapshot, bumps the generation on a change,
 * hands the snapshot to an optional synchronizer and, on notifying refreshes, broadcasts a
 * storageRootsChanged message. startWatching is what schedules the periodic notifying refreshes,
 * while currentSnapshot rescans only when its cache is empty or stale and never notifies. The
 * snapshot and timestamp fields are volatile so readers can skip the lock.
 */
package storage;

import android.os.Build;
import android.os.StatFs;
import android.system.Os;

import archive.zip.NamedThreadFactory;

import app.util.GatewayUtils;

import com.valvivik.scrcpy.gateway.GatewayStorageRootSnapshotSynchronizer;
import com.valvivik.scrcpy.util.FakeContext;
import com.valvivik.scrcpy.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import app.dispatch.ClientManager;
import app.dispatch.SessionEventPublisher;

/**
 * 通过 StorageManager、mountinfo 和 /storage 目录枚举可访问存储根。
 * 内部存储的标识固定为 internal。
 */
public final class StorageRootProvider {
    /**
     * Shared instance; everyone going through it sees the same snapshot and generation counter.
     */
    public static final StorageRootProvider INSTANCE = new StorageRootProvider();
    /**
     * Serialises scanning, snapshot replacement, scheduler creation and pendingNotification, so
     * generations advance one at a time.
     */
    public final Object lock = new Object();
    /**
     * Starts at generation 0 with no roots, so the first refresh always moves to generation 1.
     */
    public volatile StorageRootSnapshot snapshot = new StorageRootSnapshot(0L, Collections.emptyList());
    /**
     * Wall-clock time of the last refresh; it stays 0 until then, so the first currentSnapshot
     * call always scans.
     */
    public volatile long lastSnapshotMillis;
    public volatile ClientManager listener;
    /**
     * Optional; when set, every refresh passes it the new snapshot while still holding lock,
     * whether or not anything changed.
     */
    public volatile GatewayStorageRootSnapshotSynchronizer synchronizer;
    /**
     * Created once by startWatching and guarded by lock; while null no periodic refresh runs.
     */
    public ScheduledExecutorService scheduler;
    /** Set when a change was found by a refresh that did not notify clients; guarded by lock. */
    private boolean pendingNotification;

    /**
     * The listener is replaced on every call, outside lock, but only the first call creates the
     * scheduler; later calls just change which ClientManager receives broadcasts.
     */
    public final void startWatching(ClientManager clientManager) {
        listener = clientManager;
        synchronized (lock) {
            if (scheduler != null) {
                return;
            }
            scheduler = Executors.newSingleThreadScheduledExecutor(
                    new NamedThreadFactory(9));
            // The first run starts at once; each later run starts 5 seconds after the previous one
            // finishes, so a slow scan never overlaps the next.
            scheduler.scheduleWithFixedDelay(
                    () -> refreshSnapshot(true), 0, 5, TimeUnit.SECONDS);
        }
    }

    /**
     * Read without the lock: returns the cached snapshot when it has roots and is at most 1500 ms
     * old, otherwise rescans without notifying. Example: cached at t=10000, called at t=11600,
     * 1600 > 1500 so it rescans.
     */
    public final StorageRootSnapshot currentSnapshot() {
        long now = System.currentTimeMillis();
        if (snapshot.roots.isEmpty() || now - lastSnapshotMillis > 1500L) {
            return refreshSnapshot(false);
        }
        return snapshot;
    }

    /**
     * Always replaces the snapshot with a fresh scan, even when nothing changed, so the timestamp
     * and synchronizer stay current; only the generation depends on a change.
     */
    public final StorageRootSnapshot refreshSnapshot(boolean notifyClients) {
        synchronized (lock) {
            ArrayList<StorageRoot> scanned = scanStorageRoots();
            String oldSignature = rootsSignature(snapshot.roots);
            String newSignature = rootsSignature(scanned);
            long generation = snapshot.generation;
            // Sizes, labels, volume ids and file system types are not in the signature, so a
            // change in free space alone never counts as a change.
            boolean changed = !oldSignature.equals(newSignature);
            if (changed && !notifyClients) {
                pendingNotification = true;
            }
            // Every scan yields at least one root, so the empty test matters only for the initial
            // snapshot. Example: generation 3 with an unchanged signature stays 3; a new card
            // makes it 4.
            if (snapshot.roots.isEmpty() || changed) {
                generation++;
            }
            snapshot = new StorageRootSnapshot(generation, scanned);
            lastSnapshotMillis = System.currentTimeMillis();
            // Captured so the synchronizer receives exactly the snapshot just built.
            StorageRootSnapshot current = snapshot;
            GatewayStorageRootSnapshotSynchronizer gatewaySynchronizer = synchronizer;
            if (gatewaySynchronizer != null) {
                try {
                    // A failure here is only logged; notification and the return still go ahead.
                    gatewaySynchronizer.synchronize(current);
                } catch (Throwable error) {
                    Logger.warn("StorageRootProvider 存储快照同步失败: " + error.getMessage());
                }
            }
            // Clients hear of a change on the first notifying refresh after it is detected. A
            // change first picked up by currentSnapshot is broadcast by the next scheduled refresh.
            if (notifyClients && (changed || pendingNotification)) {
                // Cleared before sending, so a failed broadcast is not retried on the next run
                // unless another change appears.
                pendingNotification = false;
                try {
                    JSONObject message = new JSONObject();
                    message.put("type", "storageRootsChanged");
                    // The message carries only the new generation, not the roots themselves.
                    message.put("generation", generation);
                    String payload = message.toString();
                    ClientManager currentListener = listener;
                    if (currentListener != null) {
                        // An exception from broadcast skips publishAll; either failure is logged
                        // and the snapshot is still returned.
                        currentListener.broadcast(payload);
                    }
                    SessionEventPublisher.INSTANCE.publishAll(payload);
                } catch (Exception error) {
                    Logger.warn("StorageRootProvider 发布存储变化失败: " + error.getMessage());
                }
            }
            return snapshot;
        }
    }

    /**
     * Builds the list in a fixed order: the internal root first, then each removable candidate
     * that resolves to a new canonical directory, then a synthetic internal entry if nothing was
     * found, so the result is never empty.
     */
    public final ArrayList<StorageRoot> scanStorageRoots() {
        HashMap<String, MountEntry> mounts = new HashMap<>();
        // Each mountinfo line lists mount ID, parent ID, device, root, mount point and options,
        // then optional fields, a lone "-", the file system type, source and super options.
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/mountinfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.split(" ");
                int separator = -1;
                // The optional fields vary in count, so the "-" is searched for from index 6.
                // Example: "25 20 0:22 / /storage/X rw,nosuid shared:5 - vfat /dev/x rw" puts "-"
                // at index 7 and vfat at 8.
                for (int i = 6; i < parts.length; i++) {
                    if ("-".equals(parts[i])) {
                        separator = i;
                        break;
                    }
                }
                // Skips lines with no separator or without both a type and a source after it.
                if (parts.length < 7 || separator < 0 || separator + 2 >= parts.length) {
                    continue;
                }
                String mountPoint = unescapeMountField(parts[4]);
                String options = parts[5];
                String fileSystemType = parts[separator + 1];
                // The mount ID later becomes the first part of each root's instanceKey.
                String id = parts[0];
                boolean readOnly = false;
                // Only an exact "ro" entry marks the mount read-only; options such as "rw" or
                // "nosuid" leave it false.
                for (String option : options.split(",")) {
                    if ("ro".equals(option)) {
                        readOnly = true;
                        break;
                    }
                }
                // Keyed by mount point, so a later line for the same point replaces the earlier
                // entry.
                mounts.put(mountPoint, new MountEntry(id, readOnly, mountPoint, fileSystemType));
            }
        } catch (Throwable error) {
            Logger.debug("StorageRootProvider mountinfo 读取失败: " + error.getMessage());
        }

        // /proc/mounts is read only when mountinfo produced nothing, whether reading failed or
        // found no usable line.
        if (mounts.isEmpty()) {
            try (BufferedReader reader = new BufferedReader(new FileReader("/proc/mounts"))) {
                String line;
                int index = 0;
                while ((line = reader.readLine()) != null) {
                    String[] parts = line.split(" ");
                    if (parts.length < 4) {
                        continue;
                    }
                    String mountPoint = unescapeMountField(parts[1]);
                    // Counts only lines with at least four fields, so ids run proc-1, proc-2 and
                    // so on without gaps.
                    index++;
                    String id = "proc-" + index;
                    String fileSystemType = parts[2];
                    boolean readOnly = false;
                    for (String option : parts[3].split(",")) {
                        if ("ro".equals(option)) {
                            readOnly = true;
                            break;
                        }
                    }
                    mounts.put(mountPoint, new MountEntry(id, readOnly, mountPoint, fileSystemType));
                }
            } catch (Throwable error) {
                Logger.debug("StorageRootProvider proc mounts 读取失败: " + error.getMessage());
            }
        }

        ArrayList<StorageRoot> roots = new ArrayList<>();
        HashSet<String> canonicalPaths = new HashSet<>();
        // /sdcard is tried first; /storage/emulated/0 is used when /sdcard is missing, not a
        // directory or unreadable.
        StorageRoot internal = buildRoot("internal", "internal", "内部存储", "/sdcard", null, mounts);
        if (internal == null) {
            internal = buildRoot("internal", "internal", "内部存储",
                    "/storage/emulated/0", null, mounts);
        }
        if (internal != null) {
            roots.add(internal);
            // Seeding the set with the internal canonical path drops any later candidate that
            // resolves to the same directory.
            canonicalPaths.add(internal.canonicalPath);
        }

        // Maps candidate path to label; insertion order is kept, and putting a path that is
        // already there keeps its first position.
        LinkedHashMap<String, String> removableVolumes = new LinkedHashMap<>();
        try {
            FakeContext context = FakeContext.get();
            if (context != null) {
                Object manager = context.getSystemService("storage");
                if (manager != null) {
                    // Any exception in this block ends the volume enumeration; candidates already
                    // collected stay, and the directory and mount scans below still run.
                    Object result = manager.getClass().getMethod("getStorageVolumes").invoke(manager);
                    if (result instanceof List<?>) {
                        for (Object volume : (List<?>) result) {
                            boolean removable = false;
                            try {
                                Object flag = volume.getClass().getMethod("isRemovable").invoke(volume);
                                // A volume whose isRemovable call fails or returns a non-Boolean
                                // is treated as not removable and skipped.
                                removable = flag instanceof Boolean ? (Boolean) flag : false;
                            } catch (Throwable ignored) {
                            }
                            if (!removable) {
                                continue;
                            }
                            String path = volumePath(volume);
                            if (path != null && !path.isEmpty()) {
                                // getDescription is called with the context; when it yields
                                // nothing the UUID becomes the label, which may still be null.
                                String label = callStringMethod(volume, "getDescription", context);
                                if (label == null || label.isEmpty()) {
                                    label = callStringMethod(volume, "getUuid");
                                }
                                removableVolumes.put(path, label);
                            }
                        }
                    }
                }
            }
        } catch (Throwable error) {
            Logger.debug("StorageRootProvider StorageManager 枚举不可用，使用挂载扫描: "
                    + error.getMessage());
        }

        // Every entry under /storage becomes a candidate labelled with its directory name;
        // listFiles returns null when /storage cannot be listed.
        File[] children = new File("/storage").listFiles();
        if (children != null) {
            for (File child : children) {
                removableVolumes.put(child.getAbsolutePath(), child.getName());
            }
        }
        for (MountEntry mount : mounts.values()) {
            // Mount points below /storage are added as well, covering volumes that the directory
            // listing missed.
            if (mount.mountPoint.startsWith("/storage/")) {
                removableVolumes.put(mount.mountPoint, new File(mount.mountPoint).getName());
            }
        }

        int externalIndex = 1;
        for (Map.Entry<String, String> volume : removableVolumes.entrySet()) {
            String path = volume.getKey();
            String name = new File(path).getName();
            // Skips the emulated, self and 0 entries, leaving internal storage to the internal
            // root.
            if ("emulated".equals(name) || "self".equals(name) || "0".equals(name)) {
                continue;
            }
            String id = GatewayUtils.concat("removable:", name);
            String label = volume.getValue();
            if (label == null) {
                label = "";
            }
            label = label.trim();
            // A blank label, or one that only repeats the directory name, becomes a generic
            // external label naming the directory; only an empty name falls back to the running
            // number.
            if (label.isEmpty() || label.equals(name)) {
                label = name == null || name.isEmpty()
                        ? "外接存储 " + externalIndex : "外接存储（" + name + "）";
            }
            StorageRoot root = buildRoot(id, "removable", label, path, name, mounts);
            // Unreadable candidates and ones whose canonical path is already listed are skipped
            // without consuming an external number.
            if (root == null || canonicalPaths.contains(root.canonicalPath)) {
                continue;
            }
            canonicalPaths.add(root.canonicalPath);
            roots.add(root);
            externalIndex++;
        }

        // Reached only when neither internal path passed buildRoot and no removable root was
        // added; the entry reports real /sdcard access but no sizes, file system or mount
        // identity.
        if (roots.isEmpty()) {
            File internalDir = new File("/sdcard");
            boolean readable = internalDir.exists() && internalDir.isDirectory()
                    && internalDir.canRead();
            boolean writable = readable && internalDir.canWrite();
            // Example: readable but not writable gives read_only; missing or unreadable gives
            // unavailable.
            String state = readable ? (writable ? "mounted" : "read_only") : "unavailable";
            roots.add(new StorageRoot("internal", "internal", "内部存储", "/sdcard",
                    "/storage/emulated/0", null, "", readable, writable, -1L, -1L,
                    state, "internal-unavailable"));
        }
        // Index 0 stays put, so the internal root, when present, remains first; only the rest are
        // ordered by display name.
        if (roots.size() > 1) {
            // Display names are compared lowercased with the default locale, so case is ignored.
            Collections.sort(roots.subList(1, roots.size()),
                    (a, b) -> a.displayName.toLowerCase().compareTo(b.displayName.toLowerCase()));
        }
        return roots;
    }

    /** 校验候选目录并用最长匹配的挂载点补充文件系统与只读信息，不可访问时返回 null。 */
    public static StorageRoot buildRoot(String id, String kind, String displayName, String path,
            String volumeId, HashMap<String, MountEntry> mounts) {
        try {
            File dir = new File(path);
            if (!dir.exists() || !dir.isDirectory() || !dir.canRead()) {
                return null;
            }
            // The canonical path resolves symlinks, so two paths to one directory share it; it
            // drives deduplication, mount matching and instanceKey.
            String canonicalPath = dir.getCanonicalPath();
            long deviceId = -1L;
            long totalBytes = -1L;
            long freeBytes;
            // Sizes use the path as given; if getAvailableBytes fails after getTotalBytes
            // succeeded, the total is kept while free becomes -1.
            try {
                StatFs statFs = new StatFs(path);
                totalBytes = statFs.getTotalBytes();
                freeBytes = statFs.getAvailableBytes();
            } catch (Throwable ignored) {
                freeBytes = -1L;
            }
            try {
                // The device number from stat; it stays -1 when stat fails.
                deviceId = Os.stat(canonicalPath).st_dev;
            } catch (Throwable ignored) {
            }
            MountEntry bestMount = null;
            for (MountEntry mount : mounts.values()) {
                // Checks both the given and the canonical path, so a symlinked candidate still
                // matches the mount it resolves into.
                boolean matches = isPathUnder(path, mount.mountPoint)
                        || isPathUnder(canonicalPath, mount.mountPoint);
                // Only a strictly longer mount point replaces the current best, so on equal length
                // the first one met in HashMap order stays. Example: for /storage/emulated/0 with
                // mounts /storage and /storage/emulated, /storage/emulated wins.
                if (!matches || bestMount != null
                        && mount.mountPoint.length() <= bestMount.mountPoint.length()) {
                    continue;
                }
                bestMount = mount;
            }
            String mountId = bestMount == null ? "" : bestMount.id;
            String fileSystemType = bestMount != null ? bestMount.fileSystemType : "";
            // Writable needs both file permission and a mount not flagged ro; with no matching
            // mount only the permission counts.
            boolean writable = dir.canWrite() && (bestMount == null || !bestMount.readOnly);
            String state = writable ? "mounted" : "read_only";
            // Example: mount ID 25, device 2049 and /storage/ABCD give "25:2049:/storage/ABCD";
            // with no mount and a failed stat it is ":-1:" followed by the path.
            String instanceKey = mountId + ":" + deviceId + ":" + canonicalPath;
            return new StorageRoot(id, kind, displayName, path, canonicalPath, volumeId, fileSystemType,
                    true, writable, totalBytes, freeBytes, state, instanceKey);
        } catch (Throwable error) {
            Logger.debug("StorageRootProvider 忽略不可访问候选 " + path + ": " + error.getMessage());
            return null;
        }
    }

    /**
     * One line per root in list order from id, path, canonical path, state, flags and instanceKey,
     * so the same roots in another order give a different signature.
     */
    public static String rootsSignature(List<StorageRoot> roots) {
        StringBuilder builder = new StringBuilder();
        for (StorageRoot root : roots) {
            builder.append(root.id + "|" + root.path + "|" + root.canonicalPath + "|" + root.state + "|"
                    + root.readable + "|" + root.writable + "|" + root.instanceKey);
            builder.append('\n');
        }
        return builder.toString();
    }

    /** 通过反射读取 StorageVolume 的路径，按系统版本决定方法尝试顺序。 */
    public static String volumePath(Object volume) {
        String[] methodNames;
        // From API 30 getDirectory is tried first; older releases start with getPathFile.
        if (Build.VERSION.SDK_INT >= 30) {
            methodNames = new String[]{"getDirectory", "getPathFile", "getPath"};
        } else {
            methodNames = new String[]{"getPathFile", "getPath", "getDirectory"};
        }
        // The first method that exists and returns non-null wins; a File gives its absolute path,
        // anything else its toString.
        for (String methodName : methodNames) {
            try {
                Object result = volume.getClass().getMethod(methodName).invoke(volume);
                if (result instanceof File) {
                    return ((File) result).getAbsolutePath();
                }
                if (result != null) {
                    return result.toString();
                }
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /** 按名称和参数个数反射调用方法并返回其字符串形式，失败时返回 null。 */
    public static String callStringMethod(Object target, String methodName, Object... args) {
        try {
            Class<?>[] argumentTypes = new Class<?>[args.length];
            for (int i = 0; i < args.length; i++) {
                argumentTypes[i] = args[i].getClass().getInterfaces().length > 0
                        ? args[i].getClass().getInterfaces()[0] : args[i].getClass();
            }
            Method method = null;
            // Matches on name and argument count only and takes the first public method found, so
            // overloads with the same count are not told apart.
            for (Method candidate : target.getClass().getMethods()) {
                if (candidate.getName().equals(methodName)
                        && candidate.getParameterTypes().length == args.length) {
                    method = candidate;
                    break;
                }
            }
            // Returns null when no method matches, when the call throws or when the result is
            // null.
            Object result = method == null ? null : method.invoke(target, args);
            if (result == null) {
                return null;
            }
            return result.toString();
        } catch (Throwable ignored) {
        }
        return null;
    }

    public static boolean isPathUnder(String path, String root) {
        // Requires a separator after root, so /storage/A matches /storage/A/x but not /storage/AB.
        return path.equals(root) || path.startsWith(root + File.separator);
    }

    /** 还原挂载表中以八进制转义的空格、制表符、换行和反斜杠。 */
    public static String unescapeMountField(String field) {
        // \134 is replaced last so an escaped backslash followed by digits, such as \134040, ends
        // as the literal text \040 instead of a space.
        return field.replace("\\040", " ").replace("\\011", "\t").replace("\\012", "\n").replace("\\134", "\\");
    }

}
