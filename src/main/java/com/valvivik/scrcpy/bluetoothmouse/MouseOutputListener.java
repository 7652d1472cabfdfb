/*
 * Marker interface that declares no methods.
 */
package com.valvivik.scrcpy.bluetoothmouse;

public interface MouseOutputListener {
}
