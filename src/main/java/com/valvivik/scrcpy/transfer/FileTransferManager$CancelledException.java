package com.valvivik.scrcpy.transfer;

/**
 * A checked exception with no message or cause. Nothing from the int argument is kept.
 */
final class FileTransferManager$CancelledException extends Exception {
    public FileTransferManager$CancelledException(int ignored) {
        this();
    }

    private FileTransferManager$CancelledException() {
    }
}
