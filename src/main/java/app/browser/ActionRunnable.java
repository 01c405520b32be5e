/*
 * Packs several jobs into a single Runnable, chosen by an action code with two untyped operands
 * whose types depend on that code. The codes cover showing a message, closing the history database
 * after its executor stops, showing the soft keyboard, clearing history and pruning cookie ledger
 * records. Code 4 posts its result back as code 5, which lands in the default branch.
 */
package app.browser;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import vip.thatiam.nanoweb.MainActivity;

public final class ActionRunnable implements Runnable {
    /**
     * action selects the branch in run. first and second must hold the types that branch casts
     * them to, or run throws ClassCastException.
     */
    public final int action;
    public final Object first;
    public final Object second;

    /** Shows a message on the activity if it is still alive. */
    public ActionRunnable(CookieResultReporter reporter, boolean ignored, String message) {
        this.action = 0;
        this.first = reporter;
        this.second = message;
    }

    @Override public final void run() {
        switch (action) {
        case 0: {
            CookieResultReporter reporter = (CookieResultReporter) first;
            String message = (String) second;
            // The owner is held weakly, so a collected, destroyed or finishing activity silently
            // drops the message.
            MainActivity activity = (MainActivity) ((WeakReference) reporter.owner).get();
            if (activity != null && !activity.destroyed && !activity.isFinishing()) {
                activity.showMessage(message);
            }
            break;
        }
        case 1: {
            // Waits for the executor to terminate, then closes the database.
            ThreadPoolExecutor executor = (ThreadPoolExecutor) first;
            HistoryDatabase database = (HistoryDatabase) second;
            boolean interrupted = false;
            // awaitTermination is retried until the executor ends, and an interrupt is only
            // recorded. The database is therefore closed only after all queued work finishes, and
            // the interrupt flag is restored at the end.
            while (true) {
                try {
                    if (executor.awaitTermination(1, TimeUnit.DAYS)) break;
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (database != null) database.close();
            if (interrupted) Thread.currentThread().interrupt();
            break;
        }
        case 2: {
            MainActivity activity = (MainActivity) first;
            EditText editText = (EditText) second;
            InputMethodManager imm = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is requested only while the field still has focus.
            if (imm != null && editText != null && editText.hasFocus())
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            break;
        }
        case 3: {
            MainActivity activity = (MainActivity) first;
            HistoryDatabase database = (HistoryDatabase) second;
            int count = 0;
            RuntimeException error = null;
            try {
                database.writesUntilTrim = 0;
                // Every row of visits is deleted. If this throws, count stays 0 and the exception
                // goes to HistoryClearTask instead.
                count = database.getWritableDatabase().delete("visits",
                    null, null);
            } catch (RuntimeException reason) {
                error = reason;
            }
            if (!activity.destroyed)
                activity.handler.post(new HistoryClearTask(activity, count, error));
            break;
        }
        case 4:
                {
                    CookieStore ledger = (CookieStore) first;
                    CookieResultReporter reporter = (CookieResultReporter) second;
                    ledger.scan();
                    ArrayList<CookieRecord> records = ledger.loadRecords();
                    LinkedHashSet<String> topLevelHosts = new LinkedHashSet<String>(ledger.ledger
                        .getStringSet("top_level_hosts", Collections.<String>emptySet()));
                    ArrayList<CookieRecord> remaining = new ArrayList<CookieRecord>();
                    // Keeps the records for which isFirstParty is false against the saved
                    // top_level_hosts set, and gives them to the WorkTask.
                    for (CookieRecord record : records) {
                        if (!CookieStore.isFirstParty(record, topLevelHosts))
                            remaining.add(record);
                    }
                    WorkTask task = new WorkTask(ledger, remaining, reporter, 0);
                    // closed is checked before posting and again in the default branch when the
                    // task runs, because the ledger may close in between.
                    if (!ledger.closed) {
                        ledger.mainHandler.post(new ActionRunnable(ledger, task, 5));
                    }
                    break;
                }
        default: {
            CookieStore ledger = (CookieStore) first;
            Runnable runnable = (Runnable) second;
            // Any code other than 0 to 4 runs the given Runnable unless the ledger has closed.
            if (!ledger.closed) runnable.run();
            break;
        }
        }
    }


    /** Pairs two operation-specific values with the action to run on them. */
    public ActionRunnable(Object first, Object second, int action) {
        this.action = action;
        this.first = first;
        this.second = second;
    }
}
