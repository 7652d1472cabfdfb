/*
 * Callbacks the video sender uses on start and on its first fatal failure.
 */
package app.screen;

public interface SenderListener {

    void onStarted();

    void onFatal(String code, String message, Throwable cause);

}
