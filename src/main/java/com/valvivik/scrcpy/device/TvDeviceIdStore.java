/*
 * Keeps one device id as the first line of a file and classifies each read as MISSING, VALID,
 * CORRUPT or UNREADABLE. persist writes only when read reports MISSING or CORRUPT. A corrupt file
 * is moved aside before the swap and put back if the swap or its check fails. The public instance
 * methods are synchronized on the store, which orders only callers that share one instance.
 */
package com.valvivik.scrcpy.device;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stores the TV stable identity in a small file under /data/local/tmp.
 *
 * A new value is written to a temporary file, synced, renamed into place and then re-read from
 * disk before it is returned.
 */
public final class TvDeviceIdStore {

    public static final String FILE_PATH = "/data/local/tmp/.tv-device-id.txt";
    static final int MAX_DEVICE_ID_LENGTH = 128;

    private final File identityFile;

    public TvDeviceIdStore() {
        this(new File(FILE_PATH));
    }

    public TvDeviceIdStore(File identityFile) {
        this.identityFile = identityFile;
    }

    /**
     * isValid does no trimming, so callers normalize first; it rejects null, empty and over-long
     * values, and the text null in any case, such as NULL.
     */
    public static boolean isValid(String value) {
        return value != null && !value.isEmpty()
                && value.length() <= MAX_DEVICE_ID_LENGTH
                && !"null".equalsIgnoreCase(value);
    }

    public static String normalize(String value) {
        return value == null ? null : value.trim();
    }

    public synchronized ReadResult read() {
        // This check comes before exists because exists follows links, so a dangling link would
        // otherwise read as MISSING and then be replaced.
        if (isSymbolicLink(identityFile)) {
            return ReadResult.unreadable("identity_path_is_symbolic_link");
        }
        if (!identityFile.exists()) return ReadResult.missing();
        if (!identityFile.isFile()) return ReadResult.unreadable("identity_path_is_not_regular_file");
        if (!identityFile.canRead()) return ReadResult.unreadable("identity_file_is_not_readable");
        // Only the first line counts. An empty file gives a null line, which stays null after
        // normalize and so reads as CORRUPT; a first line of "  abc  " reads as abc.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(identityFile), StandardCharsets.UTF_8))) {
            String first = normalize(reader.readLine());
            if (!isValid(first)) return ReadResult.corrupt("identity_content_is_invalid");
            return ReadResult.valid(first);
        } catch (Exception e) {
            return ReadResult.unreadable("identity_read_failed:" + e.getClass().getSimpleName());
        }
    }

    public synchronized String persist(String candidate) {
        String normalized = normalize(candidate);
        if (!isValid(normalized)) throw new IllegalStateException("tv_device_id_candidate_invalid");

        // This re-read happens under the lock: an id that became valid in the meantime wins, and
        // the caller gets that id instead of the candidate.
        ReadResult current = read();
        if (current.status == Status.VALID) return current.value;
        if (current.status == Status.UNREADABLE) {
            throw new IllegalStateException("tv_device_id_file_unreadable:" + current.reason);
        }

        File parent = identityFile.getParentFile();
        if (parent == null || (!parent.exists() && !parent.mkdirs()) || !parent.isDirectory()) {
            throw new IllegalStateException("tv_device_id_parent_unavailable");
        }

        File temp = new File(parent, identityFile.getName()
                + ".tmp." + UUID.randomUUID().toString());
        File corruptBackup = null;
        try {
            writeAndSyncWithRetry(temp, normalized);
            // The corrupt file is moved aside instead of deleted so it can be restored; the exists
            // check covers a file that vanished after the read.
            if (current.status == Status.CORRUPT && identityFile.exists()) {
                corruptBackup = new File(parent, identityFile.getName()
                        + ".corrupt." + UUID.randomUUID().toString());
                if (!identityFile.renameTo(corruptBackup)) {
                    ReadResult replaced = read();
                    if (replaced.status == Status.VALID) return replaced.value;
                    throw new IllegalStateException("tv_device_id_corrupt_backup_failed");
                }
            }
            // renameTo reports failure by returning false. A valid file now at the target means
            // another writer finished first, and its id is returned; otherwise the corrupt
            // original is put back.
            if (!temp.renameTo(identityFile)) {
                ReadResult replaced = read();
                if (replaced.status == Status.VALID) return replaced.value;
                restoreCorruptBackup(corruptBackup);
                throw new IllegalStateException("tv_device_id_atomic_rename_failed");
            }
            ReadResult verified = read();
            if (verified.status != Status.VALID || !normalized.equals(verified.value)) {
                throw new IllegalStateException("tv_device_id_writeback_verify_failed");
            }
            if (corruptBackup != null) corruptBackup.delete();
            return verified.value;
        } catch (Exception e) {
            restoreCorruptBackup(corruptBackup);
            if (e instanceof IllegalStateException) throw (IllegalStateException) e;
            throw new IllegalStateException("tv_device_id_persist_failed", e);
        } finally {
            // This runs on every path; after a successful rename the temporary name no longer
            // exists, so the delete only clears leftovers.
            temp.delete();
        }
    }

    /**
     * Tries lstat through reflection, which describes the link itself rather than its target, and
     * falls back to path comparison where android.system.Os is absent.
     */
    private boolean isSymbolicLink(File file) {
        try {
            Class<?> osClass = Class.forName("android.system.Os");
            Object stat = osClass.getMethod("lstat", String.class)
                    .invoke(null, file.getAbsolutePath());
            int mode = stat.getClass().getField("st_mode").getInt(stat);
            Class<?> constantsClass = Class.forName("android.system.OsConstants");
            return (Boolean) constantsClass.getMethod("S_ISLNK", int.class).invoke(null, mode);
        } catch (Throwable ignored) {
            // Without android.system.Os, compare the absolute path with the canonical one.
        }
        try {
            File parent = file.getParentFile();
            File candidate = parent == null
                    ? file.getAbsoluteFile()
                    : new File(parent.getCanonicalFile(), file.getName());
            return !candidate.getAbsoluteFile().equals(candidate.getCanonicalFile());
        } catch (Exception e) {
            // A path that cannot be resolved counts as a link, so read reports it as UNREADABLE
            // and leaves it untouched.
            return true;
        }
    }

    /**
     * A valid file at the target takes precedence and the backup is discarded; otherwise any
     * invalid leftover is deleted before the backup is renamed back.
     */
    private void restoreCorruptBackup(File corruptBackup) {
        if (corruptBackup == null || !corruptBackup.exists()) return;
        ReadResult current = read();
        if (current.status == Status.VALID) {
            corruptBackup.delete();
            return;
        }
        if (identityFile.exists() && identityFile.isFile()) {
            identityFile.delete();
        }
        if (!identityFile.exists()) {
            corruptBackup.renameTo(identityFile);
        }
    }

    /**
     * Makes at most two attempts; the second failure is thrown with the first one attached as
     * suppressed.
     */
    private void writeAndSyncWithRetry(File temp, String value) throws IOException {
        try {
            writeAndSync(temp, value);
        } catch (Exception firstFailure) {
            // A failed write may leave a partial temporary file; delete it and retry once.
            temp.delete();
            try {
                writeAndSync(temp, value);
            } catch (Exception retryFailure) {
                retryFailure.addSuppressed(firstFailure);
                throw retryFailure;
            }
        }
    }

    private void writeAndSync(File temp, String value) throws IOException {
        try (FileOutputStream output = new FileOutputStream(temp);
             OutputStreamWriter writer = new OutputStreamWriter(output, StandardCharsets.UTF_8)) {
            writer.write(value);
            writer.write('\n');
            writer.flush();
            // flush empties the writer buffer into the stream first, so the sync covers the whole
            // line, including its newline.
            output.getFD().sync();
        }
    }

    public enum Status {
        MISSING, VALID, CORRUPT, UNREADABLE
    }

    /**
     * value is set only for VALID, and reason for every other status.
     */
    public static final class ReadResult {
        public final Status status;
        public final String value;
        public final String reason;

        private ReadResult(Status status, String value, String reason) {
            this.status = status;
            this.value = value;
            this.reason = reason;
        }

        private static ReadResult missing() {
            return new ReadResult(Status.MISSING, null, "identity_file_missing");
        }

        private static ReadResult valid(String value) {
            return new ReadResult(Status.VALID, value, null);
        }

        private static ReadResult corrupt(String reason) {
            return new ReadResult(Status.CORRUPT, null, reason);
        }

        private static ReadResult unreadable(String reason) {
            return new ReadResult(Status.UNREADABLE, null, reason);
        }
    }
}
