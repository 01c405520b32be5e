/*
 * The browser's one screen: a full-window WebView with its listeners, the history database and
 * executor, the third party cookie store, the start page, the browser menu and its keyboard
 * shortcuts. The listeners in app.browser read and write the public fields below.
 */
package vip.thatiam.nanoweb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowInsetsController;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.browser.ActionRunnable;
import app.browser.ActiveDialogDismissListener;
import app.browser.ActivityRef;
import app.browser.ChoiceClickListener;
import app.browser.CookieResultReporter;
import app.browser.CookieStore;
import app.browser.DeferredRunnable;
import app.browser.DialogDismissListener;
import app.browser.DialogShowListener;
import app.browser.DownloadStartListener;
import app.browser.Executors;
import app.browser.HistoryClickListener;
import app.browser.HistoryDatabase;
import app.browser.HistoryLoadTask;
import app.browser.LinkMessageHandler;
import app.browser.LongPressListener;
import app.browser.MainDialogClickListener;
import app.browser.MainTask;
import app.browser.MouseButtonListener;
import app.browser.NamedThreadFactory;
import app.browser.NanoWebViewClient;
import app.browser.RenameDialogShowListener;
import app.browser.SwipeListener;
import app.browser.UrlActionListener;
import app.browser.WindowInsetsHelper;
import app.browser.WorkTask;
import app.url.UrlUtils;
import download.DownloadInfo;

public class MainActivity extends Activity {
    public WebView webView;
    public final Handler handler = Executors.mainHandler;
    /** Receives the href that WebView.requestFocusNodeHref reports for a long-pressed link. */
    public final Handler focusHrefHandler = new Handler(Looper.getMainLooper(), new LinkMessageHandler(this));
    public HistoryDatabase historyDatabase;
    /** Runs history reads and writes one at a time, off the main thread. */
    public ThreadPoolExecutor historyExecutor;
    public CookieStore cookieStore;
    /** start_page_mode ("history", "blank" or "custom") and custom_start_page. */
    public SharedPreferences startPagePrefs;
    /** allow_all_cookies and allow_third_party_cookies, both true when missing. */
    public SharedPreferences cookiePrefs;
    /** Set in onDestroy; read by tasks on other threads before they report back. */
    public volatile boolean destroyed;
    public AlertDialog activeDialog;
    public boolean suppressAfterDismiss;
    /** Host of the current http(s) page; read by shouldInterceptRequest off the main thread. */
    public volatile String topLevelHost = "";
    public volatile boolean localFileMode;
    public int pageStartCount;
    public int navigationCount;
    public boolean clearHistoryPending;
    /** A download waiting for the storage permission (request 170). */
    public DownloadInfo pendingDownload;
    public float touchStartX;
    public float touchStartY;
    public boolean swipeCandidate;
    /**
     * A history page is shown only for the newest request, while historyShown holds and neither
     * count has moved since the request.
     */
    public boolean historyShown;
    public int historyRequestId;
    public int historyNavigationCount;
    public int historyPageStartCount;
    /** The link a link menu choice acts on once the menu has closed. */
    public String chosenLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startPagePrefs = getSharedPreferences("nanoweb_start_page", MODE_PRIVATE);
        cookiePrefs = getSharedPreferences("nanoweb_cookies", MODE_PRIVATE);
        historyDatabase = new HistoryDatabase(getApplicationContext(), "nanoweb_history.db", null, 1);
        historyExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(32), new NamedThreadFactory(1));
        cookieStore = new CookieStore(this);
        installWebView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsHelper.enableDecorFitSystemWindows(getWindow());
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) WindowInsetsHelper.applySystemBarsBehavior(controller);
        }
        Uri address = getIntent().getData();
        if (Intent.ACTION_VIEW.equals(getIntent().getAction()) && address != null) {
            openAddress(address);
        } else {
            openStartPage();
        }
    }

    /** Puts a new WebView with all of the browser's listeners in the window. */
    private void installWebView() {
        WebView view = new WebView(this);
        // The history page draws its calendar with script.
        view.getSettings().setJavaScriptEnabled(true);
        view.setWebViewClient(new NanoWebViewClient(this));
        view.setDownloadListener(new DownloadStartListener(this));
        view.setOnLongClickListener(new LongPressListener(this));
        view.setOnTouchListener(new SwipeListener(this));
        view.setOnGenericMotionListener(new MouseButtonListener(this));
        webView = view;
        setContentView(view);
        setLocalFileMode(localFileMode);
        applyCookieSettings();
    }

    /** Opens an address handed in by an ACTION_VIEW intent: a web page, or a local file. */
    private void openAddress(Uri address) {
        String scheme = address.getScheme() == null ? "" : address.getScheme().toLowerCase(Locale.ROOT);
        if ("content".equals(scheme) || "file".equals(scheme)) {
            setLocalFileMode(true);
            openLink(address.toString());
            return;
        }
        String url = normalizeUrl(address.toString());
        if (url == null) {
            showMessage("This link type is blocked");
            openStartPage();
        } else {
            openLink(url);
        }
    }

    private void openStartPage() {
        String mode = startPagePrefs.getString("start_page_mode", "history");
        String custom = normalizeUrl(startPagePrefs.getString("custom_start_page", null));
        if ("blank".equals(mode)) {
            webView.loadDataWithBaseURL("nanoweb://blank", "", "text/html", "UTF-8", "nanoweb://blank");
        } else if ("custom".equals(mode) && custom != null) {
            openLink(custom);
        } else {
            showHistory(false);
        }
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        if (activeDialog != null) {
            suppressAfterDismiss = true;
            activeDialog.dismiss();
        }
        cookieStore.closed = true;
        cookieStore.executor.shutdown();
        historyExecutor.shutdown();
        // Waits for queued history work on a thread of its own, then closes the database.
        new NamedThreadFactory(1).newThread(new ActionRunnable(historyExecutor, historyDatabase, 1)).start();
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Shortcuts are taken before the page sees the key; every other key goes to the page.
        if (event.getAction() == KeyEvent.ACTION_DOWN && handleShortcut(event)) return true;
        return super.dispatchKeyEvent(event);
    }

    /** The keys that the "Keyboard controls" text lists. */
    private boolean handleShortcut(KeyEvent event) {
        int key = event.getKeyCode();
        boolean ctrl = event.isCtrlPressed();
        int item;
        if (key == KeyEvent.KEYCODE_MENU || ctrl && key == KeyEvent.KEYCODE_M) {
            showBrowserMenu();
            return true;
        } else if (event.isAltPressed() && key == KeyEvent.KEYCODE_DPAD_LEFT) {
            goBack();
            return true;
        } else if (event.isAltPressed() && key == KeyEvent.KEYCODE_DPAD_RIGHT) {
            goForward();
            return true;
        } else if (ctrl && key == KeyEvent.KEYCODE_L || key == KeyEvent.KEYCODE_F6) {
            item = 0;
        } else if (ctrl && key == KeyEvent.KEYCODE_R || key == KeyEvent.KEYCODE_F5) {
            item = 2;
        } else if (ctrl && key == KeyEvent.KEYCODE_H) {
            item = 3;
        } else if (ctrl && key == KeyEvent.KEYCODE_J) {
            item = 9;
        } else {
            return false;
        }
        new MainDialogClickListener(this, 4).onClick(null, item);
        return true;
    }

    public void showBrowserMenu() {
        if (isFinishing()) return;
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Browser menu")
                .setItems(new CharSequence[]{"Enter URL", "Address", "Reload", "Current session", "History",
                        "Start page", "Delete history", "Cookies", "Keyboard", "Downloads", "Exit"},
                        new MainDialogClickListener(this, 4))
                .create();
        prepareDialog(dialog);
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 170) return;
        DownloadInfo download = pendingDownload;
        pendingDownload = null;
        if (download == null) return;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startDownload(download);
        } else {
            showMessage("Storage permission denied. Download not started.");
        }
    }

    public void showMessage(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public void showError(String text, Throwable error) {
        Log.w("Nanoweb", text, error);
        showMessage(text);
    }

    /** Trims the text and accepts it only as an http or https address, as UrlUtils rules. */
    public static String normalizeUrl(String text) {
        return UrlUtils.normalizeHttpUrl(text == null ? null : text.trim());
    }

    public static boolean isWebUrl(String url) {
        return UrlUtils.isHttpUrl(url);
    }

    public void setHistoryShown(boolean shown) {
        historyShown = shown;
    }

    /** Builds the history page off the main thread; clearBackForward also clears the session list. */
    public void showHistory(boolean clearBackForward) {
        setHistoryShown(true);
        historyNavigationCount = navigationCount;
        historyPageStartCount = pageStartCount;
        if (!runInBackground(new HistoryLoadTask(this, historyDatabase, ++historyRequestId, clearBackForward), 2)) {
            showMessage("History could not be read");
        }
    }

    /**
     * Queues history work (kind 1 records a visit, 2 reads the page, 3 deletes); false when the
     * executor refuses it.
     */
    public boolean runInBackground(Runnable task, int kind) {
        if (destroyed) return false;
        try {
            historyExecutor.execute(task);
            return true;
        } catch (RejectedExecutionException refused) {
            return false;
        }
    }

    public void showSession() {
        WebBackForwardList list = webView == null ? null : webView.copyBackForwardList();
        if (list == null || list.getSize() == 0) {
            showMessage("No pages in this session");
            return;
        }
        if (isFinishing()) return;
        CharSequence[] items = new CharSequence[list.getSize()];
        for (int i = 0; i < items.length; i++) {
            WebHistoryItem item = list.getItemAtIndex(i);
            String title = item.getTitle();
            items[i] = title == null || title.isEmpty() ? item.getUrl() : title;
        }
        int current = list.getCurrentIndex();
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Current session")
                .setSingleChoiceItems(items, current, new HistoryClickListener(this, current))
                .setNegativeButton("Close", null)
                .create();
        prepareDialog(dialog);
        dialog.show();
    }

    public void showUrlDialog() {
        if (isFinishing()) return;
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        input.setImeOptions(EditorInfo.IME_ACTION_GO);
        input.setHint("https://example.com");
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Enter URL").setView(input)
                .setPositiveButton("Go", null).setNegativeButton("Cancel", null).create();
        prepareDialog(dialog);
        dialog.setOnShowListener(new DialogShowListener(0, dialog, input, this));
        dialog.show();
    }

    /** Keeps the dialog as activeDialog until it closes. */
    public void prepareDialog(AlertDialog dialog) {
        activeDialog = dialog;
        dialog.setOnDismissListener(new ActiveDialogDismissListener(this, dialog));
    }

    public void trackDialog(AlertDialog dialog) {
        activeDialog = dialog;
        dialog.setOnDismissListener(new DialogDismissListener(this));
    }

    public void onDialogDismissed() {
        // A dialog opened from the closing one stays active.
        if (activeDialog != null && !activeDialog.isShowing()) activeDialog = null;
        if (!suppressAfterDismiss) afterDialogDismiss();
    }

    /** Returns focus to the page once the dialog's window has gone. */
    public void afterDialogDismiss() {
        DeferredRunnable focus = new DeferredRunnable(new MainTask(new ActivityRef(this), 2), 100);
        handler.postDelayed(focus, focus.delayMillis);
    }

    public void applyCookieSettings() {
        CookieManager manager = CookieManager.getInstance();
        manager.setAcceptCookie(cookiePrefs.getBoolean("allow_all_cookies", true));
        if (webView != null) {
            manager.setAcceptThirdPartyCookies(webView, cookiePrefs.getBoolean("allow_third_party_cookies", true));
        }
    }

    /** Opens the rename dialog for a download the WebView asked for. */
    public void startDownload(String url, String userAgent, String disposition, String mime, long length) {
        if (destroyed || isFinishing()) return;
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setText(UrlUtils.sanitizeFileName(URLUtil.guessFileName(url, disposition, mime)));
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Download").setView(input)
                .setPositiveButton("Download", null).setNegativeButton("Cancel", null).create();
        prepareDialog(dialog);
        dialog.setOnShowListener(new RenameDialogShowListener(dialog, input, url, userAgent, disposition, this));
        dialog.show();
    }

    /** Hands a confirmed download to DownloadManager on the download executor. */
    public void startDownload(DownloadInfo download) {
        try {
            Executors.downloadExecutor.execute(new WorkTask(getApplicationContext(), download,
                    new CookieResultReporter(new WeakReference<>(this)), 2));
        } catch (RejectedExecutionException refused) {
            showMessage("Download could not start. Try again shortly.");
        }
    }

    public void openLink(String url) {
        if (webView == null) return;
        ++navigationCount;
        setHistoryShown(false);
        webView.loadUrl(url);
    }

    public void shareLink(String url) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url);
        try {
            startActivity(Intent.createChooser(send, "Share link"));
        } catch (ActivityNotFoundException error) {
            showMessage("No app can share this link");
        }
    }

    /** Open or share a link; an image link also offers to share the image's address. */
    public void showLinkMenu(String url, String src) {
        if (destroyed || isFinishing()) return;
        boolean image = isWebUrl(src) && !src.equals(url);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(url)
                .setItems(image ? new CharSequence[]{"Open link", "Share link", "Share image"}
                                : new CharSequence[]{"Open link", "Share link"},
                        image ? new ChoiceClickListener(this, url, true, src) : new UrlActionListener(this, url, 0))
                .create();
        prepareDialog(dialog);
        dialog.show();
    }

    /** Opens the chosen link once the menu has closed. */
    public void handlePrimaryChoice(String url) {
        chosenLink = url;
        handler.post(new MainTask(this, 0));
    }

    /** Shares the chosen address once the menu has closed. */
    public void handleSecondaryChoice(String url) {
        chosenLink = url;
        handler.post(new MainTask(this, 1));
    }

    public void runDeferredPrimary() {
        if (!destroyed) openLink(chosenLink);
    }

    public void runDeferredSecondary() {
        if (!destroyed) shareLink(chosenLink);
    }

    public void goBack() {
        if (webView == null || !webView.canGoBack()) return;
        ++navigationCount;
        setHistoryShown(false);
        webView.goBack();
    }

    public void goForward() {
        if (webView == null || !webView.canGoForward()) return;
        ++navigationCount;
        setHistoryShown(false);
        webView.goForward();
    }

    /** Local file mode lets content: and file: addresses load in the WebView. */
    public void setLocalFileMode(boolean enabled) {
        localFileMode = enabled;
        if (webView != null) {
            webView.getSettings().setAllowFileAccess(enabled);
            webView.getSettings().setAllowContentAccess(enabled);
        }
    }

    /** Replaces a WebView whose renderer has gone with a fresh one, and says why. */
    public void resetWebView(String text, Throwable error) {
        WebView dead = webView;
        installWebView();
        dead.destroy();
        showError(text, error);
    }
}
