/*
 * Outbound contract for text and binary frames sent to one client.
 */
package app.dispatch;

public interface ClientChannel {

    void send(String payload);

    void sendTextAsync(String payload);

    boolean trySendText(String payload);

    void sendBinary(byte[] data);
}
