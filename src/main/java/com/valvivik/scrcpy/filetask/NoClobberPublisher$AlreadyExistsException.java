package com.valvivik.scrcpy.filetask;

final class NoClobberPublisher$AlreadyExistsException extends Exception {
    /**
     * The int argument is discarded. Both constructors build an exception with no message or
     * cause.
     */
    public NoClobberPublisher$AlreadyExistsException(int ignored) {
        this();
    }

    private NoClobberPublisher$AlreadyExistsException() {
    }
}
