package com.valvivik.scrcpy.host;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Host set-up for the gamepad: /dev/uhid, the device node the code opens, as a plain empty file
 * on this machine, so that a test reads back the uhid events the server wrote to it.
 */
public final class UhidNode {

    public static final Path PATH = Paths.get("/dev/uhid");

    private UhidNode() {
    }

    /**
     * Empties the stand-in node; returns false when this machine has a real uhid device there,
     * which a test must not write to.
     */
    public static boolean provide() throws IOException {
        if (Files.exists(PATH, LinkOption.NOFOLLOW_LINKS) && !Files.isRegularFile(PATH, LinkOption.NOFOLLOW_LINKS)) {
            return false;
        }
        Files.write(PATH, new byte[0]);
        return true;
    }

    /** What the server has written to the node so far. */
    public static byte[] written() throws IOException {
        return Files.readAllBytes(PATH);
    }
}
