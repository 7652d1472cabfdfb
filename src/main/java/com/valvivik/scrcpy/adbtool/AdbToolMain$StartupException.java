/*
 * Checked exception declaring no state or constructors of its own; it is told apart from others
 * solely by its class.
 */
package com.valvivik.scrcpy.adbtool;

final class AdbToolMain$StartupException extends Exception {
}
