package com.valvivik.scrcpy.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExpansionFilePolicyTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private static void assertRefused(File sharedRoot, String packageName, String fileName) throws Exception {
        try {
            ExpansionFilePolicy.resolveTarget(sharedRoot, packageName, fileName);
            fail("accepted " + packageName + "/" + fileName);
        } catch (SecurityException expected) {
        }
    }

    @Test
    public void targetOutsideThePackageObbDirectoryIsRefused() throws Exception {
        File shared = temp.newFolder("shared");
        File packageDir = new File(shared, "Android/obb/com.example.game");
        packageDir.mkdirs();
        assertEquals(new File(packageDir, "main.3.com.example.game.obb").getCanonicalFile(),
                ExpansionFilePolicy.resolveTarget(shared, "com.example.game", "main.3.com.example.game.obb"));

        assertRefused(shared, "com.example.game", "main.3.com.other.app.obb");
        assertRefused(shared, "com.example.game", "../main.3.com.example.game.obb");

        File outside = temp.newFolder("outside");
        Files.createSymbolicLink(new File(shared, "Android/obb/com.example.linked").toPath(), outside.toPath());
        assertRefused(shared, "com.example.linked", "main.1.com.example.linked.obb");
    }
}
