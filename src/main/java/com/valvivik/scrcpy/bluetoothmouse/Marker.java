/*
 * Empty interface with no members, so implementing it adds no behavior.
 */
package com.valvivik.scrcpy.bluetoothmouse;

public interface Marker {
}
