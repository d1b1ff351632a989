// Stand-in for the Google Play services class ExceptionReporter.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/** Reports an uncaught exception through the tracker, then hands it to the previous handler. */
public final class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    private final Tracker tracker;
    private final Thread.UncaughtExceptionHandler previous;

    /**
     * The context is ignored in this stub. The library uses it to build the exception's
     * description, whereas here the description is just the throwable and the thread name.
     */
    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler previous, Context context) {
        this.tracker = tracker;
        this.previous = previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Map<String, String> hit = new HashMap<String, String>();
        hit.put("type", "exception");
        hit.put("description", throwable + " in thread " + thread.getName());
        hit.put("fatal", "1");
        tracker.send(hit);
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
