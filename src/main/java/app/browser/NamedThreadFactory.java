/*
 * Creates threads for the app's background executors and names each one by the kind given at
 * construction.
 */
package app.browser;

import java.util.concurrent.ThreadFactory;

/** Names worker threads and gives them a slightly lowered priority. */
public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;
    public NamedThreadFactory(int kind) { this.kind = kind; }
    @Override
    public final Thread newThread(Runnable work) {
        // Kind 0 names download threads, 1 names history threads, and any other value names the
        // cookie ledger thread. Each thread gets priority 4, one below Thread.NORM_PRIORITY.
        switch (kind) {
        case 0: {
            Thread thread = new Thread(work, "Nanoweb downloads");
            thread.setPriority(4);
            return thread;
        }
        case 1: {
            Thread thread = new Thread(work, "Nanoweb history");
            thread.setPriority(4);
            return thread;
        }
        default: {
            Thread thread = new Thread(work, "Nanoweb cookie ledger");
            thread.setPriority(4);
            return thread;
        }
        }
    }
}
