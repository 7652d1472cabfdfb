/*
 * Declares an empty interface with no methods, constants or supertypes.
 */
package com.valvivik.scrcpy.bluetoothmouse;

public interface KeyMapMarker {
}
