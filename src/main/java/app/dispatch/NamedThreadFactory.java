package app.dispatch;

import java.util.concurrent.ThreadFactory;

/**
 * Every thread it makes gets the same fixed name.
 */
public final class NamedThreadFactory implements ThreadFactory {

    public final String threadName;

    public NamedThreadFactory(String threadName) {
        this.threadName = threadName;
    }

    @Override
    public Thread newThread(Runnable r) {
        return new Thread(r, this.threadName);
    }
}
