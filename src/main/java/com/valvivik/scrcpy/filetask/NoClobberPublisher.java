package com.valvivik.scrcpy.filetask;

/**
 * Holder of the exceptions raised while publishing a staged file or directory without overwriting an existing target.
 */
public final class NoClobberPublisher {

    private NoClobberPublisher() {
    }

    /**
     * A publish failure. The error code is kept apart from the message, so handlers need not parse
     * the text.
     */
    public static final class PublishException extends Exception {
        public final String errorCode;

        public PublishException(String errorCode, String message) {
            super(message);
            this.errorCode = errorCode;
        }

        public PublishException(String errorCode, String message, Throwable cause) {
            super(message, cause);
            this.errorCode = errorCode;
        }
    }

    /**
     * The chosen target name is already taken. The int argument is discarded; the exception has
     * no message or cause.
     */
    public static final class AlreadyExistsException extends Exception {
        public AlreadyExistsException(int ignored) {
        }
    }
}
