package app.dispatch;

/**
 * Builds the value that an OnceInitializer creates lazily and keeps.
 */
public interface ResourceFactory {

    Object create() throws Exception;
}
