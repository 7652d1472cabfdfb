package app.batchdelete;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import app.util.StartupStages;
import com.valvivik.scrcpy.filetask.CancelCheck;
import com.valvivik.scrcpy.filetask.FileIoGate;
import com.valvivik.scrcpy.filetask.FileIoPermit;
import com.valvivik.scrcpy.util.SharedFilePathPolicy;
import app.net.ScrcpyUtils;
import storage.StorageRoot;
import storage.StorageRootHandle;

import java.io.File;
import java.io.FileDescriptor;
import java.util.ArrayDeque;
import java.util.Deque;

/** Safe delete of one item (checked, renamed to a tombstone, then removed) and the tree walk it uses; shared by batch delete and the file browser. */
public final class SafeDelete {

    private static final String FAILED = "failed";
    private static final String SOURCE_CHANGED = "SOURCE_CHANGED";
    private static final String SOURCE_TYPE_CHANGED = "SOURCE_TYPE_CHANGED";
    private static final String SOURCE_PARENT_MISMATCH = "SOURCE_PARENT_MISMATCH";
    private static final String TOMBSTONE_CONFLICT = "TOMBSTONE_CONFLICT";
    private static final String PATH_OUTSIDE_STORAGE_ROOT = "PATH_OUTSIDE_STORAGE_ROOT";
    private static final String STORAGE_INSTANCE_CHANGED = "STORAGE_INSTANCE_CHANGED";

    private SafeDelete() {}

    /**
     * The item is checked, then renamed to a tombstone in the same directory, and only then
     * deleted. After the rename, the original name is gone even if the tree removal fails.
     */
    public static DeleteItemResult deleteSourceChecked(
            String absolutePath,
            String pathBase,
            String currentDir,
            long expectedBytes,
            long expectedModified,
            String instanceId,
            String uid,
            long startMs,
            String sourceIdentity,
            String tombstoneName,
            CancelCheck cancelCheck,
            DeleteItemJournal handlerCore) {
        // 整个删除过程持有文件 IO 许可。
        FileIoPermit permit = null;
        try {
            // If acquiring the permit is interrupted, permit stays null and the result is
            // cancelled_before_start; the finally block then has nothing to close.
            permit = FileIoGate.SHARED.acquire(cancelCheck);
            File requestedPath;
            File parent = null;
            StorageRootHandle handle = SharedFilePathPolicy.resolveGuarded(
                    pathBase,
                    true,
                    instanceId,
                    uid,
                    startMs);
            requestedPath = new File(absolutePath);
            if (requestedPath.getParentFile() != null) {
                parent = requestedPath.getParentFile().getCanonicalFile();
            }
            // A path with no parent always fails here, so a missing parent is treated the same as
            // a parent outside the resolved directory.
            if (parent == null || !parent.equals(handle.file)) {
                // 请求项必须直接位于解析出的上级目录中。
                return failureResult(absolutePath, SOURCE_PARENT_MISMATCH, "删除项目不在冻结目录中");
            }
            // A missing item is reported as already_absent, not as a failure, so repeating the
            // same request is harmless.
            if (!requestedPath.exists()) {
                return new DeleteItemResult(absolutePath, "already_absent", "", "");
            }
            // 根目录绝不得在此过程中删除。
            StorageRoot root = handle.root;
            File rootCanonical = root.canonicalPath == null ? requestedPath : new File(root.canonicalPath);
            if (requestedPath.getCanonicalFile().equals(rootCanonical)) {
                return failureResult(absolutePath, PATH_OUTSIDE_STORAGE_ROOT, "不能删除存储根目录");
            }
            FileStat stat = new FileStat(Os.lstat(requestedPath.getAbsolutePath()));
            // 仅支持常规文件或目录，不处理符号链接或其他特殊文件。
            if (stat.symlink || (!stat.directory && !stat.regular)) {
                return failureResult(
                        absolutePath,
                        stat.symlink ? "SYMLINK_UNSUPPORTED" : "SPECIAL_FILE_UNSUPPORTED",
                        "首期不删除符号链接或特殊文件");
            }
            if (("file".equals(currentDir) && !stat.regular)
                    || ("directory".equals(currentDir) && !stat.directory)) {
                // 类型须与请求中给出的类型一致。
                return failureResult(absolutePath, SOURCE_TYPE_CHANGED, "来源类型已变化");
            }
            long bytes = stat.size;
            // 与请求中记录的大小、修改时间和身份比对。
            if (expectedBytes >= 0 && stat.regular && bytes != expectedBytes) {
                return failureResult(absolutePath, SOURCE_CHANGED, "来源大小已变化");
            }
            // An expectedModified of zero or less turns the time check off.
            if (expectedModified > 0 && requestedPath.lastModified() != expectedModified) {
                return failureResult(absolutePath, SOURCE_CHANGED, "来源修改时间已变化");
            }
            // A null or empty sourceIdentity skips the identity check.
            if (sourceIdentity != null && !sourceIdentity.isEmpty()) {
                String identity = ScrcpyUtils.buildFileCacheKey(requestedPath, uid);
                if (!sourceIdentity.equals(identity)) {
                    return failureResult(absolutePath, SOURCE_CHANGED, "来源文件身份已变化");
                }
            }
            File tombstone = new File(handle.file, tombstoneName);
            // An existing tombstone is refused rather than reused, so the rename never lands on a
            // leftover entry.
            if (tombstone.exists()) {
                return failureResult(absolutePath, TOMBSTONE_CONFLICT, "安全删除占位已存在");
            }
            // 重命名前登记占位。
            if (handlerCore != null) {
                handlerCore.planTombstone(tombstone, stat);
            }
            // 重命名前再次比对元数据，防止目标在校验后被替换。
            StructStat after = Os.lstat(requestedPath.getAbsolutePath());
            // st_mtime is in seconds, so it is scaled to milliseconds before it is compared with
            // modifiedMillis.
            if (after.st_dev != stat.device || after.st_ino != stat.inode
                    || after.st_mode != stat.mode || after.st_size != stat.size
                    || after.st_mtime * 1000L != stat.modifiedMillis) {
                return failureResult(absolutePath, SOURCE_CHANGED, "来源身份已变化");
            }
            // The tombstone is in handle.file, the same parent as the item, so this is a rename
            // within one directory. An ErrnoException here is reported as IO_ERROR.
            Os.rename(requestedPath.getAbsolutePath(), tombstone.getAbsolutePath());
            // 将目录项变更同步到存储。
            syncFile(handle.file);
            if (handlerCore != null) {
                handlerCore.tombstoneTask();
            }
            // Once the rename has succeeded, any failure from here on is reported as
            // cleanup_pending, never as failed.
            try {
                deleteTree(tombstone, permit, new StartupStages(11));
                syncFile(handle.file);
                return new DeleteItemResult(absolutePath, "deleted", "", "");
            } catch (Throwable cleanupFailure) {
                // 原名称已移除，占位内容留待之后清理。
                return new DeleteItemResult(
                        absolutePath,
                        "cleanup_pending",
                        "DELETE_CLEANUP_PENDING",
                        "原名称已移除，后台清理仍待完成");
            }
        } catch (SecurityException exception) {
            // Only a SecurityException whose message is exactly STORAGE_INSTANCE_CHANGED keeps
            // that code; any other message is reported as a path violation.
            return failureResult(
                    absolutePath,
                    STORAGE_INSTANCE_CHANGED.equals(exception.getMessage())
                            ? STORAGE_INSTANCE_CHANGED : PATH_OUTSIDE_STORAGE_ROOT,
                    "存储实例或路径校验失败");
        } catch (InterruptedException exception) {
            // 恢复中断标记并报告取消。
            Thread.currentThread().interrupt();
            return new DeleteItemResult(
                    absolutePath,
                    "cancelled_before_start",
                    "CANCELLED",
                    "已停止后续删除");
        } catch (Throwable exception) {
            return failureResult(absolutePath, "IO_ERROR", "删除失败: " + exception.getMessage());
        } finally {
            // The permit is released on every return and exception path once it has been acquired.
            if (permit != null) {
                permit.close();
            }
        }
    }

    /**
     * Any failure stops the walk at once, and whatever has not been removed yet stays in place.
     */
    public static void deleteTree(File root, FileIoPermit permit, StartupStages budget)
            throws ErrnoException, InterruptedException {
        // 用显式栈遍历目录树，先删子项再删目录。
        Deque<FileRef> stack = new ArrayDeque<>();
        stack.push(new FileRef(root, false));
        while (!stack.isEmpty()) {
            // Called once per stack entry, so a long walk can be paused or interrupted between
            // entries.
            permit.yieldSlice(budget);
            FileRef ref = stack.pop();
            // 用 lstat 判断，符号链接按普通项删除而不跟随。
            boolean directory = OsConstants.S_ISDIR(Os.lstat(ref.file.getAbsolutePath()).st_mode);
            if (!directory) {
                if (!ref.file.delete()) {
                    throw new IllegalStateException("无法删除目录项");
                }
            } else if (ref.flag) {
                if (!ref.file.delete()) {
                    throw new IllegalStateException("无法删除空目录");
                }
            } else {
                // The directory is pushed back as ready before its children, so it is popped again
                // only after all of them are gone and it is empty.
                stack.push(new FileRef(ref.file, true));
                File[] children = ref.file.listFiles();
                if (children == null) {
                    throw new IllegalStateException("无法读取待清理目录");
                }
                for (File child : children) {
                    stack.push(new FileRef(child, false));
                }
            }
        }
    }

    /**
     * Best effort: any failure to open, sync or close is swallowed, and the caller cannot tell
     * whether the sync happened.
     */
    public static void syncFile(File file) {
        // 对目录执行 fsync，失败时忽略。
        FileDescriptor descriptor = null;
        try {
            descriptor = Os.open(file.getAbsolutePath(), OsConstants.O_RDONLY, 0);
            Os.fsync(descriptor);
        } catch (Throwable ignored) {
        } finally {
            if (descriptor != null) {
                try {
                    Os.close(descriptor);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    public static DeleteItemResult failureResult(
            String path, String code, String message) {
        return new DeleteItemResult(path, FAILED, code, message);
    }
}
