package com.valvivik.scrcpy.host;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Host set-up for the gamepad: /dev/uhid, the device node the code opens, on this machine as a
 * plain file (a test reads back the uhid events the server wrote) or as a FIFO (a test writes the
 * events the kernel would send, such as a rumble output report, for the server to read).
 */
public final class UhidNode {

    public static final Path PATH = Paths.get("/dev/uhid");

    private UhidNode() {
    }

    /**
     * Puts an empty plain file there; returns false when this machine has a real uhid device, which
     * a test must not write to.
     */
    public static boolean provide() throws IOException {
        if (!replaceable()) {
            return false;
        }
        Files.deleteIfExists(PATH);
        Files.write(PATH, new byte[0]);
        return true;
    }

    /** Puts a FIFO there; false as for {@link #provide()}. */
    public static boolean provideFifo() throws IOException, InterruptedException {
        if (!replaceable()) {
            return false;
        }
        Files.deleteIfExists(PATH);
        return new ProcessBuilder("mkfifo", PATH.toString()).inheritIO().start().waitFor() == 0;
    }

    /** What the server has written to the plain file so far. */
    public static byte[] written() throws IOException {
        return Files.readAllBytes(PATH);
    }

    private static boolean replaceable() throws IOException {
        if (!Files.exists(PATH, LinkOption.NOFOLLOW_LINKS)) {
            return true;
        }
        int type = (Integer) Files.getAttribute(PATH, "unix:mode", LinkOption.NOFOLLOW_LINKS) & 0170000;
        return type == 0100000 || type == 0010000;
    }
}
