package app.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UploadJournalTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static UploadIdentity id(String requestId) {
        return new UploadIdentity("owner-1", requestId, "auto_rename", "root", "token", 3L, "/sdcard/Download");
    }

    @Test
    public void terminalResultIsKeptAcrossRestartForReplay() throws Exception {
        File file = new File(tmp.getRoot(), "journal.json");
        File dir = tmp.newFolder("target");
        UploadJournal journal = new UploadJournal(file);
        File staging = journal.createStagingFile(dir, id("r1"));
        assertTrue(UploadJournal.isStagingName(staging.getName()));

        journal.markReceiving(id("r1"), staging, "http", "a.txt", 3L);
        assertFalse(journal.getEntry(id("r1")).optBoolean("terminal"));
        journal.markSucceeded(id("r1"), new File(dir, "a(1).txt").getPath(), true);

        JSONObject replay = new UploadJournal(file).getEntry(id("r1"));
        assertTrue(replay.getBoolean("terminal"));
        assertTrue(replay.getBoolean("ok"));
        assertTrue(replay.getBoolean("renamed"));
        assertEquals(new File(dir, "a(1).txt").getPath(), replay.getString("savedPath"));
        assertNull(new UploadJournal(file).getEntry(id("r2")));
    }

    @Test
    public void openUploadIsSettledOnRestart() throws Exception {
        File file = new File(tmp.getRoot(), "journal.json");
        File dir = tmp.newFolder("target");
        UploadJournal journal = new UploadJournal(file);
        journal.markReceiving(id("cut"), journal.createStagingFile(dir, id("cut")), "websocket", "b.txt", 5L);
        File published = new File(dir, "c.txt");
        Files.write(published.toPath(), new byte[]{1});
        journal.markReceiving(id("done"), journal.createStagingFile(dir, id("done")), "http", "c.txt", 1L);
        journal.markPublishing(id("done"), null, "c.txt", published);

        UploadJournal reloaded = new UploadJournal(file);
        JSONObject cut = reloaded.getEntry(id("cut"));
        assertTrue(cut.getBoolean("terminal"));
        assertFalse(cut.getBoolean("ok"));
        assertEquals("UPLOAD_INTERRUPTED", cut.getString("errorCode"));
        JSONObject done = reloaded.getEntry(id("done"));
        assertTrue(done.getBoolean("ok"));
        assertEquals(published.getAbsolutePath(), done.getString("savedPath"));
    }

    @Test
    public void cleanOrphansKeepsStagingOfOpenUploads() throws Exception {
        File dir = tmp.newFolder("target");
        UploadJournal journal = new UploadJournal(new File(tmp.getRoot(), "journal.json"));
        File open = journal.createStagingFile(dir, id("open"));
        Files.write(open.toPath(), new byte[]{1});
        journal.markReceiving(id("open"), open, "http", "a.txt", 1L);
        File orphan = journal.createStagingFile(dir, id("gone"));
        Files.write(orphan.toPath(), new byte[]{1});
        File user = new File(dir, "user.txt");
        Files.write(user.toPath(), new byte[]{1});

        journal.cleanOrphans(dir);

        assertTrue(open.exists());
        assertFalse(orphan.exists());
        assertTrue(user.exists());
    }

    @Test
    public void identityNeedsSafeTokensAndKnownPolicy() {
        assertTrue(id("r1").isValid());
        assertFalse(new UploadIdentity("own\ner", "r1", "auto_rename", "root", "token", 3L, "").isValid());
        assertFalse(new UploadIdentity("owner", "r1", "auto_rename", "root", "", 3L, "").isValid());
        assertFalse(UploadIdentity.empty().isValid());
        assertTrue(UploadIdentity.empty().hasKnownPolicy());
        assertFalse(new UploadIdentity("o", "r", "overwrite", "root", "token", 3L, "").hasKnownPolicy());
    }
}
