/*
 * A shared main-thread handler and a single-threaded, bounded executor for download work.
 */
package app.browser;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class Executors {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    // At most one worker thread and eight queued tasks.
    public static final ThreadPoolExecutor downloadExecutor = new ThreadPoolExecutor(0, 1, 30L,
        TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(8),
        new NamedThreadFactory(0));
}
