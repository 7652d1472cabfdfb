package app.input2;

/**
 * Holds one SocketFilter. The field is final and is set only in the constructor.
 */
public final class DelegateHolder {
    public final SocketFilter delegate;

    public DelegateHolder(SocketFilter delegate) {
        this.delegate = delegate;
    }
}
