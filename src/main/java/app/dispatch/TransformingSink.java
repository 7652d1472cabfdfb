/*
 * Decorates a ClientChannel so that only binary frames pass through a ByteTransform before
 * reaching the next channel; the three text methods forward unchanged.
 */
package app.dispatch;

/**
 * 二进制数据先经 transform 再转发给下游 sink，文本原样转发。
 */
public final class TransformingSink implements ClientChannel {
    public final ClientChannel next;
    public final ByteTransform transform;

    public TransformingSink(ClientChannel next, ByteTransform transform) {
        this.next = next;
        this.transform = transform;
    }

    @Override
    public final void sendBinary(byte[] data) {
        byte[] transformed = transform.transform(data);
        next.sendBinary(transformed);
    }

    @Override
    public final void sendTextAsync(String message) {
        next.sendTextAsync(message);
    }

    @Override
    public final boolean trySendText(String message) {
        // Returns the downstream result as is, so a refusal there shows up as false here.
        return next.trySendText(message);
    }

    @Override
    public final void send(String message) {
        next.send(message);
    }
}
