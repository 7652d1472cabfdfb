package com.valvivik.scrcpy.filetask;

public final class NoClobberPublisher$PublishException extends Exception {
    /**
     * The failing path is kept apart from the message, so handlers need not parse the text.
     */
    public final String path;

    public NoClobberPublisher$PublishException(String path, String message) {
        super(message);
        this.path = path;
    }

    public NoClobberPublisher$PublishException(String path, String message, Throwable cause) {
        super(message, cause);
        this.path = path;
    }
}
