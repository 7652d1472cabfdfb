/*
 * Walks a throwable's cause chain, at most 16 links and stopping at a repeated object. It reports
 * true when a link's class name is one of the two Android binder-death exceptions, or when its
 * message mentions DeadSystemException in any case. Matching by name means the Android classes
 * need not be loadable.
 */
package com.valvivik.scrcpy.util;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Set;

/**
 * Identifies fatal system binder death exceptions within a throwable's cause chain.
 */
public final class SystemBinderDeathClassifier {

    private static final String DEAD_OBJECT_EXCEPTION = "android.os.DeadObjectException";
    private static final String DEAD_SYSTEM_EXCEPTION = "android.os.DeadSystemException";
    private static final int MAX_CAUSE_DEPTH = 16;

    public static boolean isSystemBinderDead(Throwable throwable) {
        if (throwable == null) {
            return false;
        }
        // Identity set so a cause loop ends the walk; a RuntimeException caused by
        // DeadObjectException is matched on the second link.
        Set<Throwable> chain = Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>());
        Throwable current = throwable;
        int depth = 0;
        while (current != null && depth++ < MAX_CAUSE_DEPTH && chain.add(current)) {
            if (isDeathClassName(current.getClass().getName()) || hasDeathFallbackMessage(current)) {
                return true;
            }
            current = current.getCause();
        }
        return false;
    }

    public static boolean isDeathClassName(String className) {
        return DEAD_OBJECT_EXCEPTION.equals(className) || DEAD_SYSTEM_EXCEPTION.equals(className);
    }

    private static boolean hasDeathFallbackMessage(Throwable throwable) {
        String message = throwable.getMessage();
        if (message == null) {
            return false;
        }
        message = message.toLowerCase(Locale.ROOT);
        return message.contains("deadsystemexception") || message.contains("dead system exception");
    }

    private SystemBinderDeathClassifier() {
    }
}
