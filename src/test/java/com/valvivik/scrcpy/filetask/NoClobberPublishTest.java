package com.valvivik.scrcpy.filetask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NoClobberPublishTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void publishRefusesToOverwriteUnlessRenameIsAllowed() throws Exception {
        File target = tmp.newFolder("target");
        File existing = new File(target, "album");
        existing.mkdir();
        Files.write(new File(existing, "mine.txt").toPath(), new byte[]{1});
        File staging = tmp.newFolder(".valvivik-upload-1");
        Files.write(new File(staging, "new.txt").toPath(), new byte[]{2});

        try {
            FileTaskUtils.publishNoClobber(staging, target, "album", false, null);
            fail("published over an existing name");
        } catch (NoClobberPublisher.PublishException e) {
            assertEquals("TARGET_ALREADY_EXISTS", e.errorCode);
        }
        assertTrue(new File(existing, "mine.txt").exists());
        assertTrue(new File(staging, "new.txt").exists());

        FileTaskSpec renamed = FileTaskUtils.publishNoClobber(staging, target, "album", true, null);
        assertEquals("album(1)", renamed.file.getName());
        assertTrue(new File(renamed.file, "new.txt").exists());
    }

    @Test
    public void aFailedJournalKeepsThePublishedFolder() throws Exception {
        File target = tmp.newFolder("target");
        File staging = tmp.newFolder(".valvivik-upload-2");
        Files.write(new File(staging, "new.txt").toPath(), new byte[]{2});

        try {
            FileTaskUtils.publishNoClobber(staging, target, "album", false, published -> {
                throw new IllegalStateException("journal full");
            });
            fail("a failed journal was not reported");
        } catch (NoClobberPublisher.PublishException e) {
            assertEquals("PUBLISH_JOURNAL_FAILED", e.errorCode);
        }
        assertTrue(new File(target, "album/new.txt").exists());
    }
}
