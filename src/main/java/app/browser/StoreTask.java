/*
 * Runs one of two background jobs on a CookieStore: mode 0 flushes pending third-party URLs, and
 * any other mode prunes stored top-level hosts. Each job clears, in a finally block, the flag that
 * allowed it to be scheduled, so a run that throws still lets later runs be scheduled.
 */
package app.browser;

public final class StoreTask implements Runnable
{

    public final int mode;
    public final CookieStore store;

    public StoreTask(CookieStore store, int mode)
    {
        this.mode = mode;
        this.store = store;
    }

    @Override
    public void run()
    {
        switch (mode)
        {
            case 0 ->
            {
                try
                {
                    store.scan();
                } finally
                {
                    // scanScheduled is cleared before the pending set is checked, so URLs added
                    // while the flush ran cause a new schedule instead of waiting for the next
                    // page to finish.
                    store.scanScheduled.set(false);
                    if (!store.closed)
                    {
                        boolean rearm;
                        synchronized (store.pendingUrls)
                        {
                            rearm = !store.pendingUrls.isEmpty();
                        }
                        if (rearm)
                        {
                            store.scheduleScan();
                        }
                    }
                }
            }
            default ->
            {
                try
                {
                    store.pruneFirstParty();
                } finally
                {
                    // pruneScheduled is the flag onPageStarted set before submitting this task.
                    store.pruneScheduled.set(false);
                }
            }
        }
    }
}
