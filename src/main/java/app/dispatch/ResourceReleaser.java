package app.dispatch;

/**
 * Frees a value made by a ResourceFactory, for example when an OnceInitializer closes.
 */
public interface ResourceReleaser {

    void release(Object value) throws InterruptedException;
}
