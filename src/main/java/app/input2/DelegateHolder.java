package app.input2;

/**
 * Holds one TouchTimeoutListener. The field is final and is set only in the constructor.
 */
public final class DelegateHolder {
    public final TouchTimeoutListener delegate;

    public DelegateHolder(TouchTimeoutListener delegate) {
        this.delegate = delegate;
    }
}
