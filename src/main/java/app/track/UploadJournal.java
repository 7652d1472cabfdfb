package app.track;

import com.valvivik.scrcpy.util.Logger;
import com.valvivik.scrcpy.util.RuntimePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Persistent journal of safe uploads keyed by owner and request id: staging files, publish progress and terminal results for replay.
 */
public final class UploadJournal {
    public static final UploadJournal instance = new UploadJournal(null);

    /** Staging files of uploads carry this prefix. */
    public static final String STAGING_PREFIX = ".valvivik-upload-";
    /** Terminal results are kept this long for replay and result queries. */
    public static final long RESULT_TTL_MS = 24L * 60L * 60L * 1000L;

    public final Object lock = new Object();
    /** owner + "\n" + requestId -> entry; guarded by lock. */
    public final Map<String, JSONObject> entries = new LinkedHashMap<>();

    private File file;
    private boolean loaded;

    /** A null file means the journal under the runtime's device directory. */
    public UploadJournal(File file) {
        this.file = file;
    }

    public static boolean isStagingName(String name) {
        return name != null && name.startsWith(STAGING_PREFIX);
    }

    /** Loads the journal once. Uploads that were open when the process ended are settled here. */
    public void ensureLoaded() {
        synchronized (lock) {
            if (loaded) return;
            loaded = true;
            if (file == null) {
                file = new File(RuntimePaths.get().getDeviceValvivikDir(), "file-tasks/upload-journal.json");
            }
            if (!file.isFile()) return;
            try {
                JSONObject root = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                Iterator<String> keys = root.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONObject entry = root.optJSONObject(key);
                    if (entry == null) continue;
                    if (!entry.optBoolean("terminal", false)) {
                        // A publish that had already placed the final file has succeeded; any other
                        // open upload was cut off by the restart.
                        String savedPath = entry.optString("savedPath", "");
                        if ("published".equals(entry.optString("state")) && !savedPath.isEmpty() && new File(savedPath).exists()) {
                            settle(entry, true, "succeeded");
                        } else {
                            settle(entry, false, "failed");
                            entry.put("errorCode", "UPLOAD_INTERRUPTED");
                            entry.put("message", "服务重启，上传中断");
                        }
                    }
                    entries.put(key, entry);
                }
            } catch (Exception e) {
                Logger.warn("UploadJournal 读取上传账本失败: " + e.getMessage());
            }
        }
    }

    /** Drops terminal entries older than the result TTL. */
    public void pruneExpired() {
        synchronized (lock) {
            long now = System.currentTimeMillis();
            Iterator<JSONObject> it = entries.values().iterator();
            boolean changed = false;
            while (it.hasNext()) {
                JSONObject entry = it.next();
                if (entry.optBoolean("terminal", false) && now - entry.optLong("updatedAt", 0L) > RESULT_TTL_MS) {
                    it.remove();
                    changed = true;
                }
            }
            if (changed) save();
        }
    }

    /** A copy of the entry of this upload, or null when it is unknown. */
    public JSONObject getEntry(UploadIdentity id) {
        synchronized (lock) {
            ensureLoaded();
            pruneExpired();
            JSONObject entry = entries.get(id.key());
            if (entry == null) return null;
            try {
                return new JSONObject(entry.toString());
            } catch (Exception e) {
                return entry;
            }
        }
    }

    /** A fresh staging file in the target directory; the journal records it on markReceiving. */
    public File createStagingFile(File directory, UploadIdentity id) {
        return new File(directory, STAGING_PREFIX + UUID.randomUUID() + ".part");
    }

    /** Deletes staging files in the directory that no open upload of the journal owns. */
    public void cleanOrphans(File directory) {
        File[] children = directory == null ? null : directory.listFiles();
        if (children == null) return;
        synchronized (lock) {
            ensureLoaded();
            for (File child : children) {
                if (!isStagingName(child.getName()) || !child.isFile()) continue;
                boolean owned = false;
                for (JSONObject entry : entries.values()) {
                    if (!entry.optBoolean("terminal", false)
                            && child.getAbsolutePath().equals(entry.optString("stagingPath", ""))) {
                        owned = true;
                        break;
                    }
                }
                if (!owned && child.delete()) {
                    Logger.info("UploadJournal 已清理孤儿临时文件: " + child.getAbsolutePath());
                }
            }
        }
    }

    public void markReceiving(UploadIdentity id, File staging, String source, String fileName, long size) {
        synchronized (lock) {
            ensureLoaded();
            JSONObject entry = new JSONObject();
            try {
                entry.put("uploadOwner", id.owner);
                entry.put("requestId", id.requestId);
                entry.put("source", source);
                entry.put("fileName", fileName);
                entry.put("size", size);
                entry.put("targetDir", id.targetDir);
                entry.put("stagingPath", staging.getAbsolutePath());
                entry.put("state", "receiving");
                entry.put("terminal", false);
                entry.put("updatedAt", System.currentTimeMillis());
            } catch (Exception ignored) {
            }
            entries.put(id.key(), entry);
            save();
        }
    }

    /** phase is "verified" once the bytes are complete and "publishing" right before the publish. */
    public void markStaged(UploadIdentity id, File staging, String phase) {
        update(id, "state", phase, "stagingPath", staging == null ? "" : staging.getAbsolutePath());
    }

    /**
     * Called by the publisher once the final target exists. The journal must hold it before the
     * publish counts, so a failed save throws and the publish reports PUBLISH_JOURNAL_FAILED.
     */
    public void markPublishing(UploadIdentity id, File staging, String fileName, File finalFile) {
        synchronized (lock) {
            update(id, "state", "published", "savedPath", finalFile.getAbsolutePath());
            update(id, "renamed", !fileName.equals(finalFile.getName()), "stagingPath", staging == null ? "" : staging.getAbsolutePath());
            if (!save()) {
                throw new IllegalStateException("上传账本写入失败");
            }
        }
    }

    public void markSucceeded(UploadIdentity id, String savedPath, boolean renamed) {
        synchronized (lock) {
            JSONObject entry = entryFor(id);
            try {
                entry.put("savedPath", savedPath);
                entry.put("renamed", renamed);
            } catch (Exception ignored) {
            }
            settle(entry, true, "succeeded");
            save();
        }
    }

    public void markFailed(UploadIdentity id, String errorCode, String message) {
        synchronized (lock) {
            JSONObject entry = entryFor(id);
            try {
                entry.put("errorCode", errorCode == null ? "UPLOAD_FAILED" : errorCode);
                entry.put("message", message == null ? "" : message);
            } catch (Exception ignored) {
            }
            settle(entry, false, "failed");
            save();
        }
    }

    private void update(UploadIdentity id, String k1, Object v1, String k2, Object v2) {
        synchronized (lock) {
            JSONObject entry = entryFor(id);
            try {
                entry.put(k1, v1);
                entry.put(k2, v2);
                entry.put("updatedAt", System.currentTimeMillis());
            } catch (Exception ignored) {
            }
            save();
        }
    }

    private JSONObject entryFor(UploadIdentity id) {
        ensureLoaded();
        JSONObject entry = entries.get(id.key());
        if (entry == null) {
            entry = new JSONObject();
            try {
                entry.put("uploadOwner", id.owner);
                entry.put("requestId", id.requestId);
            } catch (Exception ignored) {
            }
            entries.put(id.key(), entry);
        }
        return entry;
    }

    private static void settle(JSONObject entry, boolean ok, String state) {
        try {
            entry.put("terminal", true);
            entry.put("ok", ok);
            entry.put("state", state);
            entry.put("updatedAt", System.currentTimeMillis());
        } catch (Exception ignored) {
        }
    }

    /** Writes the whole journal through a temporary file and a rename; false when it fails. */
    private boolean save() {
        synchronized (lock) {
            if (file == null) return false;
            try {
                JSONObject root = new JSONObject();
                for (Map.Entry<String, JSONObject> e : entries.entrySet()) {
                    root.put(e.getKey(), e.getValue());
                }
                File parent = file.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("无法创建目录: " + parent);
                }
                File tmp = new File(file.getPath() + ".tmp");
                try (FileOutputStream out = new FileOutputStream(tmp, false)) {
                    out.write(root.toString().getBytes(StandardCharsets.UTF_8));
                    out.getFD().sync();
                }
                if (!tmp.renameTo(file)) {
                    throw new IOException("重命名失败: " + tmp);
                }
                return true;
            } catch (Exception e) {
                Logger.warn("UploadJournal 写入上传账本失败: " + e.getMessage());
                return false;
            }
        }
    }
}
