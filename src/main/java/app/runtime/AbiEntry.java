/*
 * Immutable pair of an ABI name and its runtime tag from the manifest.
 */
package app.runtime;

public final class AbiEntry {
    public final String abi;
    public final String tag;

    public AbiEntry(String abi, String tag) {
        this.abi = abi;
        this.tag = tag;
    }
}
