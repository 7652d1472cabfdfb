/*
 * Callbacks reporting a ready runtime or why none is available.
 */
package app.runtime;

public interface RuntimeListener {
    void onRuntimeReady(RuntimeInfo runtimeInfo, boolean freshlyInstalled);

    void onRuntimeUnavailable(String code, String detail);
}
