package com.valvivik.scrcpy.oci;

/**
 * Carries no message, cause or fields, so callers can tell it apart only by its type.
 */
public class OciApkInstallService$TimeoutException extends Exception {
}
