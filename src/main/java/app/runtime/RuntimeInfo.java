/*
 * Snapshot of an ActiveRuntime handed to listeners, with a derived runtimeId.
 */
package app.runtime;

public final class RuntimeInfo {
    public final String abi;
    public final String tag;
    public final String runtimeId;
    public final String gatewaySoPath;
    public final String cloudflaredPath;

    public RuntimeInfo(ActiveRuntime active) {
        this.abi = active.abi;
        this.tag = active.tag;
        // When generation is null or empty, the id falls back to sanitizeFileName of "tag-abi",
        // e.g. tag v2 and abi x86_64 give sanitizeFileName("v2-x86_64").
        this.runtimeId = active.generation == null || active.generation.isEmpty()
                ? RemoteRuntimeManager.sanitizeFileName(active.tag + "-" + active.abi)
                : active.generation;
        this.gatewaySoPath = active.gatewaySoPath;
        this.cloudflaredPath = active.cloudflaredPath;
    }
}
