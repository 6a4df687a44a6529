/*
 * Hosts a single-page web app in a WebView and answers the native requests it makes. Requests
 * arrive on the WebView's bridge thread. Quick answers return directly. Slow ones run on worker
 * threads or the UI handler, and their result comes back as a numbered promise settled through
 * resolve, which runs a page callback on the UI thread. System pickers, the credential screen and
 * the permission dialog each start with their own request code. Their outcomes are routed back in
 * onActivityResult or onRequestPermissionsResult to the state each flow left behind: the save
 * queue, the waiting stream id, the confirmation latch or the notification waiters. Streamed
 * writes share the outs map of numbered handles between bridge and background threads.
 */
package com.bratalin.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.autofill.AutofillManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import org.json.JSONObject;

// The one activity of the Bratalin shell. The web UI (index.html with the inlined
// android-shell.js) is served from a fixed virtual https origin inside a WebView, and a
// native bridge (BratalinAndroid) supplies what the page cannot do itself: update checks,
// article fetches, saving and opening files, streamed backups, Drive backup and sign-in,
// notifications, reminders and printing. Navigation never leaves the virtual host:
// anything else is handed to another app.
public class MainActivity extends Activity {
  private static final String TAG = "Bratalin";
  // Virtual host the page is served from; it is also the page's storage origin.
  private static final String ORIGIN = "https://appassets.androidplatform.net";
  /**
   * Both WebViewClient callbacks compare request hosts against this value; only https URLs on this
   * host count as the app's own.
   */
  private static final String HOST = "appassets.androidplatform.net";
  /**
   * Besides one-shot restore archives, this is the only path shouldInterceptRequest answers with
   * content.
   */
  private static final String START_URL = ORIGIN + "/index.html";
  /**
   * Channel id given to Notification.Builder on Android 8 and later; the channel itself is created
   * through Reminders.createChannel.
   */
  private static final String CHANNEL = "reminders";
  /**
   * Used both as the extra key that carries a notification id and as the prefix of each content
   * intent's action.
   */
  private static final String EXTRA_NOTIF = "com.bratalin.app.NOTIFICATION";
  /**
   * checkUpdateJson fetches this with caching disabled, unless a debuggable build supplies a local
   * file first.
   */
  private static final String VERSION_URL = "https://app-updates.example/version.json";
  /**
   * articlesJson appends a path that has already been checked against ARTICLE_PATH.
   */
  private static final String ARTICLES_URL = "https://content-host.example/api/v1/";
  /**
   * These codes let onActivityResult tell which flow a returning activity belongs to; REQ_NOTIF
   * goes to requestPermissions instead.
   */
  private static final int REQ_FILE = 11;
  private static final int REQ_SAVE = 12;
  private static final int REQ_NOTIF = 13;
  private static final int REQ_STREAM = 14;

  // Content-Security-Policy sent with the served index.html.
  private static final String CSP = "default-src 'self'; script-src 'self' 'unsafe-inline'; "
      + "style-src 'self' 'unsafe-inline'; img-src 'self' data: blob:; font-src 'self' data:; "
      + "connect-src 'self'; media-src 'self' data: blob:; object-src 'none'; base-uri 'none'; "
      + "frame-src 'none'; worker-src 'none'";

  /**
   * Main-looper handler that moves work from bridge and worker threads onto the UI thread, where
   * WebView calls, activity launches and the save queue must run.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * Null after onDestroy and for a moment while onRenderProcessGone swaps in a new WebView, so
   * callers test it before use.
   */
  private WebView web;
  private FrameLayout root;
  /**
   * Non-null only while a fullscreen custom view lies over the WebView; fullCb must be told when
   * that view goes away.
   */
  private View fullView;
  private WebChromeClient.CustomViewCallback fullCb;

  /**
   * The WebView's pending file-chooser callback, which must be answered exactly once; null as the
   * answer means cancel.
   */
  private ValueCallback<Uri[]> fileCallback;
  /**
   * Saves waiting for the document picker, touched only on the UI thread; saving is the one whose
   * picker is open, or null when none is.
   */
  private final ArrayDeque<PendingFile> saves = new ArrayDeque<>();
  private PendingFile saving;
  /**
   * Bytes of the served page, built on first use by page() and kept for the activity's life.
   */
  private byte[] page;

  // Bridge ids waiting for the notification-permission dialog result.
  private final List<Integer> notifWaiting = new ArrayList<>();
  /**
   * Next id for an untagged notification. It starts at 1, only grows, and is advanced under the
   * activity's lock.
   */
  private int notifSeq = 1;

  // Streaming saves: the id waiting for the destination chooser, and every open stream
  // keyed by the handle returned to the page.
  private int streamWaitId;
  /**
   * Handles are looked up from the bridge thread and added or removed from worker threads, hence
   * the synchronized map; streamWaitId 0 means no destination chooser is open.
   */
  private final Map<Integer, OutStream> outs = Collections.synchronizedMap(new HashMap<>());
  /**
   * Last handle handed out. Handles start at 1 and are assigned under the outs lock, so 0 is never
   * a valid handle.
   */
  private int outSeq;

  // Device-credential confirmation before Google sign-in: the worker thread waits on the
  // latch until onActivityResult reports the outcome.
  private static final int REQ_CONFIRM = 15;
  /**
   * Latch for the credential screen that is now open, or null. It is volatile because the waiting
   * worker writes it and onActivityResult reads it on the UI thread.
   */
  private volatile CountDownLatch confirmWait;
  private volatile boolean confirmOk;
  /**
   * Set while wipeAll runs so a second wipe request is refused instead of overlapping the first.
   */
  private final AtomicBoolean deviceWiping = new AtomicBoolean();
  private final GoogleSignIn.DeviceConfirm deviceConfirm = new GoogleSignIn.DeviceConfirm() {
    // Reports whether a screen lock exists, without showing anything to the user.
    @Override public boolean secure() {
      KeyguardManager km = getSystemService(KeyguardManager.class);
      return km != null && km.isDeviceSecure();
    }
    // Shows the device-credential screen and blocks the calling thread until it closes or five
    // minutes pass, answering "ok", "device-canceled" or "no-screen-lock".
    @Override public String confirm() {
      KeyguardManager km = getSystemService(KeyguardManager.class);
      if (km == null || !km.isDeviceSecure()) return "no-screen-lock";
      final Intent cred = km.createConfirmDeviceCredentialIntent("כניסה לרישומט",
          "אישור נעילת המסך — לפני הכניסה עם Google");
      if (cred == null) return "no-screen-lock";
      CountDownLatch wait = new CountDownLatch(1);
      // confirmOk is reset before the latch is published, so only a result that arrives for this
      // wait can turn it true.
      confirmOk = false;
      confirmWait = wait;
      ui.post(() -> {
        // If no activity can show the credential screen, the latch is released at once and the
        // answer becomes "device-canceled".
        try { startActivityForResult(cred, REQ_CONFIRM); } catch (ActivityNotFoundException e) { wait.countDown(); }
      });
      // A timeout or an interrupt falls through with confirmOk still false, unless the result
      // already arrived.
      try { wait.await(5, TimeUnit.MINUTES); } catch (InterruptedException ignored) {}
      confirmWait = null;
      return confirmOk ? "ok" : "device-canceled";
    }
  };
  /**
   * Shared by every Drive, sign-in and wipe task. A cached pool starts a new thread whenever none
   * is idle, so one task that blocks does not hold up the others.
   */
  private static final ExecutorService DRIVE_EXEC = Executors.newCachedThreadPool();

  /**
   * One document waiting for, or going through, the save picker; its decoded bytes stay in memory
   * until they are written.
   */
  private static final class PendingFile {
    final String name;
    final String mime;
    final byte[] data;
    final int id; // >0: a bridge promise waits for the outcome

    PendingFile(String name, String mime, byte[] data, int id) {
      this.name = name;
      this.mime = mime;
      this.data = data;
      this.id = id;
    }
  }

  // One open destination: a system-picked doc (part != null, copied on close) or a
  // DriveBackup file (file != null).
  private static final class OutStream {
    /**
     * os buffers writes into a local file; uri is the picked document, or the file's own URI for a
     * Drive stream.
     */
    final OutputStream os;
    final Uri uri;
    final File part;
    final File file;
    final boolean fresh; // picker doc was empty when chosen — deleted on abort/mismatch
    long pos; // bytes written so far

    OutStream(OutputStream os, Uri uri, File part, boolean fresh) {
      this.os = os; this.uri = uri; this.part = part; this.file = null; this.fresh = fresh;
    }

    OutStream(OutputStream os, Uri uri, File file) {
      this.os = os; this.uri = uri; this.file = file; this.part = null; this.fresh = false;
    }
  }

  // File stream that deletes its file on close — the Drive restore response body.
  private static final class DeleteOnClose extends FileInputStream {
    /**
     * The file removed after its stream closes.
     */
    private final File f;

    DeleteOnClose(File f) throws IOException {
      super(f);
      this.f = f;
    }

    @Override public void close() throws IOException {
      // The file is deleted even when closing throws, so a restore archive is never served twice.
      try { super.close(); } finally { f.delete(); }
    }
  }

  /**
   * Builds the root, bars, notification channel and WebView in that order. root must exist before
   * setupInsets and applyBars, which attach to it and paint it.
   */
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Remote WebView debugging is turned on only when the app is installed as debuggable.
    if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
      WebView.setWebContentsDebuggingEnabled(true);
    }
    // The paper colour paints both the bars and the WebView background, so the screen keeps one
    // colour until the page sets its own through setBarColor.
    int paper = getColor(R.color.paper);
    root = new FrameLayout(this);
    setContentView(root);
    setupInsets();
    applyBars(paper);
    createChannel();
    createWebView(paper);
    // A cold start can carry the OAuth redirect in its launch intent.
    handleOAuthIntent(getIntent());
    // Opened-files cleanup off the UI thread.
    new Thread(() -> OpenFilesProvider.cleanOld(this)).start();
    // Reminder housekeeping off the UI thread.
    new Thread(() -> Reminders.fireDue(getApplicationContext())).start();
  }

  @SuppressLint("SetJavaScriptEnabled")
  private void createWebView(int paper) {
    // The WebView is built on a wrapping context that passes every service lookup through to the
    // activity, except the one below.
    web = new WebView(new ContextWrapper(this) {
      // Hide the Autofill service from this WebView only.
      @Override public Object getSystemService(String name) {
        // On Android 8 and later, a lookup of the autofill service returns null, so this WebView
        // finds no autofill manager; older releases have no such service to hide.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && name != null && name.equals(getSystemServiceName(AutofillManager.class))
            ? null : super.getSystemService(name);
      }
    });
    web.setBackgroundColor(paper);

    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);        // the page is the app
    // DOM storage lets the page keep its data under the virtual origin across launches.
    s.setDomStorageEnabled(true);
    s.setAllowFileAccess(false);         // content comes from the virtual host, not file://
    s.setAllowContentAccess(true);
    s.setTextZoom(100);                  // fixed text scale
    // With multiple windows off, window.open and target links cannot create a second WebView.
    s.setSupportMultipleWindows(false);
    s.setJavaScriptCanOpenWindowsAutomatically(false);
    s.setGeolocationEnabled(false);
    s.setMediaPlaybackRequiresUserGesture(true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      s.setSafeBrowsingEnabled(false);
    }
    // The page reaches every Bridge method through this global name.
    web.addJavascriptInterface(new Bridge(), "BratalinAndroid");
    web.setWebViewClient(new Client());
    web.setWebChromeClient(new Chrome());
    // blob: downloads from our origin go back to the page's save hook; anything else
    // leaves through openExternal.
    web.setDownloadListener((url, ua, cd, mime, len) -> {
      // A blob URL that begins with the origin and "/" is handed back to the page's hook with an
      // empty second argument; an https download link instead goes to openExternal and so to a
      // browser.
      if (url != null && url.startsWith("blob:" + ORIGIN + "/")) {
        web.evaluateJavascript("window.__bratalinSaveUrl&&window.__bratalinSaveUrl("
            + JSONObject.quote(url) + ",'')", null);
      } else {
        openExternal(url);
      }
    });
    // The WebView fills the root inside its inset padding.
    root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT));
    web.requestFocus();
    // This load is answered by Client.shouldInterceptRequest from the app's assets, not from the
    // network.
    web.loadUrl(START_URL);
  }

  // Draw behind the system bars and pad the root by the insets ourselves.
  private void setupInsets() {
    // Before Android 11 the window keeps fitting the system windows itself, and no padding is
    // applied here.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
    getWindow().setDecorFitsSystemWindows(false);
    root.setOnApplyWindowInsetsListener((v, insets) -> {
      // The bottom padding is the larger of the bar inset and the keyboard, never the sum.
      Insets sys = insets.getInsets(
          WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
      Insets ime = insets.getInsets(WindowInsets.Type.ime());
      // For example, a 48-pixel navigation bar with a 300-pixel keyboard open gives a bottom
      // padding of 300, not 348.
      v.setPadding(sys.left, sys.top, sys.right, Math.max(sys.bottom, ime.bottom));
      // Consuming the insets stops the WebView below from applying them a second time.
      return WindowInsets.CONSUMED;
    });
  }

  // Paint the background and bars in the given colour; bar icons turn dark on a light
  // colour, judged by its luminance.
  private void applyBars(int color) {
    // Nothing happens before the root layout exists.
    if (root == null) return;
    root.setBackgroundColor(color);
    Window w = getWindow();
    // Weighted luminance on a 0–255 scale. White gives 255, which is over 150, so the bars turn
    // light with dark icons. Pure blue gives 0.114 × 255 ≈ 29, so the icons stay light.
    double lum = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
    boolean lightBars = lum > 150;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      w.setStatusBarColor(Color.TRANSPARENT);
      w.setNavigationBarColor(Color.TRANSPARENT);
      // Transparent bars let the root's background, painted just above, show behind them.
      w.setNavigationBarContrastEnforced(false);
      WindowInsetsController c = w.getInsetsController();
      if (c != null) {
        // The mask names both light-appearance flags, so passing 0 for a dark colour clears them
        // both.
        c.setSystemBarsAppearance(lightBars ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : 0,
            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
      }
    } else {
      // Before Android 11 the bars are painted directly, and icon darkness goes through the
      // visibility flags; only the light bits are changed.
      w.setStatusBarColor(color);
      View d = w.getDecorView();
      int flags = d.getSystemUiVisibility();
      if (lightBars) flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
      else flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        w.setNavigationBarColor(color);
        if (lightBars) flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        else flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
      } else {
        // Before API 27 the navigation icons cannot turn dark, so a light colour gets a
        // black navigation bar instead.
        w.setNavigationBarColor(lightBars ? Color.BLACK : color);
      }
      d.setSystemUiVisibility(flags);
    }
  }

  /**
   * WebView calls shouldInterceptRequest off the UI thread; the lock makes sure the page is
   * assembled only once.
   */
  private synchronized byte[] page() throws IOException {
    if (page != null) return page;
    // Inline the shell script right after <head> so it runs before any page script.
    String html = new String(readAll(getAssets().open("index.html"), -1), StandardCharsets.UTF_8);
    String shell = new String(readAll(getAssets().open("android-shell.js"), -1), StandardCharsets.UTF_8);
    // The pattern matches "<head>" and "<head lang=…>" but not "<header>", because "head" must be
    // followed by whitespace or ">". With no head tag at all, the script is placed at the very
    // start.
    Matcher head = Pattern.compile("<head(\\s[^>]*)?>", Pattern.CASE_INSENSITIVE).matcher(html);
    int at = head.find() ? head.end() : 0;
    html = html.substring(0, at) + "<script>" + shell + "</script>" + html.substring(at);
    page = html.getBytes(StandardCharsets.UTF_8);
    return page;
  }

  /**
   * Both fields are cleared before onCustomViewHidden is called. If the WebView answers with
   * onHideCustomView, the second call then returns at once.
   */
  private void exitFullscreen() {
    if (fullView == null) return;
    root.removeView(fullView);
    fullView = null;
    WebChromeClient.CustomViewCallback cb = fullCb;
    fullCb = null;
    if (cb != null) cb.onCustomViewHidden();
    // The bars hidden by onShowCustomView come back, and focus returns to the WebView for keys and
    // back handling.
    systemBars(true);
    if (web != null) web.requestFocus();
  }

  // Bars are hidden only while a fullscreen custom view is shown; a swipe reveals them.
  private void systemBars(boolean show) {
    // On Android 11 and later, the insets controller hides the bars, and a swipe shows them for a
    // moment.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      WindowInsetsController c = getWindow().getInsetsController();
      if (c == null) return;
      if (show) c.show(WindowInsets.Type.systemBars());
      else {
        c.hide(WindowInsets.Type.systemBars());
        c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
      }
    } else {
      // Older releases set or clear the fullscreen, hide-navigation and sticky-immersive flags
      // together and leave every other flag as it was.
      View d = getWindow().getDecorView();
      //noinspection deprecation
      d.setSystemUiVisibility(show ? d.getSystemUiVisibility()
          & ~(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
          : d.getSystemUiVisibility()
          | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
  }

  // Settle a bridge promise on the page side; the value crosses as a JS string literal.
  private void resolve(int id, String value) {
    // evaluateJavascript must run on the UI thread, and callers are often worker threads. Nothing
    // happens if the WebView is gone or the page has not defined the callback.
    ui.post(() -> {
      if (web != null) web.evaluateJavascript("window.__bratalinResolve&&window.__bratalinResolve("
          + id + "," + JSONObject.quote(value) + ")", null);
    });
  }

  /**
   * Hands a URL to another app by scheme: http and https to a browsable viewer, mailto to a
   * composer, tel to the dialer. Any other scheme, or none, is dropped without a message.
   */
  private void openExternal(String url) {
    if (url == null) return;
    Uri uri = Uri.parse(url);
    String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
    Intent i;
    if (scheme.equals("https") || scheme.equals("http")) {
      i = new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE);
    } else if (scheme.equals("mailto")) {
      i = new Intent(Intent.ACTION_SENDTO, uri);
    } else if (scheme.equals("tel")) {
      i = new Intent(Intent.ACTION_DIAL, uri);
    } else {
      return;
    }
    // When no app handles the intent, the failure is only logged.
    try {
      startActivity(i);
    } catch (ActivityNotFoundException e) {
      Log.w(TAG, "no app for " + scheme);
    }
  }

  private static String httpsOnly(String url) {
    try {
      Uri u = Uri.parse(String.valueOf(url).trim());
      return "https".equalsIgnoreCase(u.getScheme()) && u.getHost() != null
          && !u.getHost().isEmpty() ? u.toString() : null;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Version name of the installed package. The update check compares against it, and the page
   * reads it through Bridge.version.
   */
  private String appVersion() {
    try {
      return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      return "0";
    }
  }

  /**
   * Compares dotted versions part by part as integers, treating missing parts as 0. "1.10" against
   * "1.9" gives 1 because 10 > 9; "2.0" against "2" gives 0.
   */
  private static int compareVersions(String a, String b) {
    String[] pa = String.valueOf(a).split("\\.");
    String[] pb = String.valueOf(b).split("\\.");
    for (int i = 0, n = Math.max(pa.length, pb.length); i < n; i++) {
      int x = i < pa.length ? toInt(pa[i]) : 0;
      int y = i < pb.length ? toInt(pb[i]) : 0;
      if (x != y) return x > y ? 1 : -1;
    }
    return 0;
  }

  private static int toInt(String s) {
    // Leading digits of the part ("5-rc" → 5).
    Matcher m = Pattern.compile("^\\s*(\\d+)").matcher(s);
    // A part with no leading digits gives 0, and so does one too large for an int: "beta" → 0,
    // "99999999999" → 0.
    try { return m.find() ? Integer.parseInt(m.group(1)) : 0; }
    catch (NumberFormatException e) { return 0; }
  }

  // Test seam: debuggable builds may read version.json from app files instead.
  private String qaVersionJson() {
    // A build that is not debuggable always gets null here, so the network is always used.
    if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) return null;
    File f = new File(getFilesDir(), "qa-version.json");
    if (!f.exists()) return null;
    // A local file over 65536 bytes makes readAll throw, which returns null and falls back to the
    // network.
    try { return new String(readAll(new FileInputStream(f), 65536), StandardCharsets.UTF_8); }
    catch (IOException e) { return null; }
  }

  // version.json → {"status": "newer"|"latest"|"error", ...}; the update URL must be https.
  private String checkUpdateJson() {
    // Every failure, from a network error to malformed JSON, ends as {"status":"error"}; finally
    // always disconnects an opened connection.
    HttpURLConnection conn = null;
    try {
      String body = qaVersionJson();
      if (body == null) {
        conn = (HttpURLConnection) new URL(VERSION_URL).openConnection();
        conn.setConnectTimeout(10_000);
        conn.setReadTimeout(10_000);
        conn.setUseCaches(false);
        conn.setRequestProperty("Cache-Control", "no-cache");
        int code = conn.getResponseCode();
        // Any non-2xx status, redirects included, counts as an error.
        if (code < 200 || code > 299) return "{\"status\":\"error\"}";
        // A body over 262144 bytes makes readAll throw, which ends as an error.
        body = new String(readAll(conn.getInputStream(), 262144), StandardCharsets.UTF_8);
      }
      JSONObject v = new JSONObject(body);
      String ver = v.optString("version", "").trim();
      // Accepts one to four numeric parts, such as "3.2.1"; "3.2.1-beta" or a missing version is
      // an error.
      if (!ver.matches("^\\d+(\\.\\d+){0,3}$")) return "{\"status\":\"error\"}";
      // An equal or older version answers "latest" before the update URL is even looked at.
      if (compareVersions(ver, appVersion()) <= 0) return "{\"status\":\"latest\"}";
      String u = httpsOnly(v.optString("androidUrl", ""));
      if (u == null) return "{\"status\":\"error\"}";
      Object notesRaw = v.opt("notes");
      // Notes must be a JSON string; a number or an object becomes empty. Longer notes are cut to
      // their first 600 characters.
      String notes = notesRaw instanceof String ? (String) notesRaw : "";
      JSONObject out = new JSONObject();
      out.put("status", "newer");
      out.put("version", ver);
      out.put("url", u);
      out.put("notes", notes.length() > 600 ? notes.substring(0, 600) : notes);
      return out.toString();
    } catch (Exception e) {
      return "{\"status\":\"error\"}";
    } finally {
      if (conn != null) conn.disconnect();
    }
  }

  // Test seam: debuggable builds may read articles from app files instead.
  private String qaArticle(String path) {
    // articlesJson checks the path against ARTICLE_PATH before calling this, so the file always
    // lies under qa-articles.
    if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) return null;
    File f = new File(new File(getFilesDir(), "qa-articles"), path);
    if (!f.exists()) return null;
    try { return new String(readAll(new FileInputStream(f), 2097152), StandardCharsets.UTF_8); }
    catch (IOException e) { return null; }
  }

  // The article fetch runs natively so the page's CSP stays closed; the path regex
  // admits only the index and article JSON files under the fixed base URL.
  private static final Pattern ARTICLE_PATH =
      Pattern.compile("^(index|articles/[a-z0-9][a-z0-9-]{2,63})\\.json$");

  /**
   * Answers {"ok":true,"text":…} with the raw body as a string, leaving parsing to the page, or
   * {"ok":false} on any failure.
   */
  private String articlesJson(String path) {
    if (path == null) path = "";
    // "index.json" and "articles/tax-rules.json" pass. "articles/ab.json" (a slug under three
    // characters), "articles/../x.json" and "Index.json" are refused before any request.
    if (!ARTICLE_PATH.matcher(path).matches()) return "{\"ok\":false}";
    HttpURLConnection conn = null;
    try {
      String body = qaArticle(path);
      if (body == null) {
        conn = (HttpURLConnection) new URL(ARTICLES_URL + path).openConnection();
        conn.setConnectTimeout(15_000);
        conn.setReadTimeout(15_000);
        conn.setUseCaches(false);
        conn.setRequestProperty("Cache-Control", "no-cache");
        int code = conn.getResponseCode();
        if (code < 200 || code > 299) return "{\"ok\":false}";
        // Bodies over 2097152 bytes (2 MiB) make readAll throw and end as {"ok":false}.
        body = new String(readAll(conn.getInputStream(), 2097152), StandardCharsets.UTF_8);
      }
      JSONObject o = new JSONObject();
      o.put("ok", true);
      o.put("text", body);
      return o.toString();
    } catch (Exception e) {
      return "{\"ok\":false}";
    } finally {
      if (conn != null) conn.disconnect();
    }
  }

  /**
   * Runs only on the UI thread. It takes the head of the queue and opens the create-document
   * picker with the suggested name and type; the answer returns in onActivityResult under
   * REQ_SAVE.
   */
  private void nextSave() {
    saving = saves.poll();
    if (saving == null) return;
    Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType(saving.mime)
        .putExtra(Intent.EXTRA_TITLE, saving.name);
    try {
      startActivityForResult(i, REQ_SAVE);
    } catch (ActivityNotFoundException e) {
      // A save backed by a promise reports "fail"; one without a promise shows a toast instead.
      if (saving.id > 0) {
        resolve(saving.id, "fail");
      } else {
        toast(R.string.save_failed);
      }
      saving = null;
      nextSave(); // never strand a queued save behind this one
    }
  }

  /**
   * Once the picker has returned a document, the write and its check run on a new thread; the
   * queue has already moved on to the next save.
   */
  private void writeSaved(Uri uri, PendingFile pf) {
    new Thread(() -> {
      boolean ok;
      try {
        OutputStream os;
        try {
          // "wt" truncates existing content, so a shorter file leaves no stale tail from the old
          // one.
          os = getContentResolver().openOutputStream(uri, "wt");
        } catch (IllegalArgumentException | FileNotFoundException e) {
          // Some providers do not support "wt"; fall back to plain "w".
          os = getContentResolver().openOutputStream(uri, "w");
        }
        // A null stream from the resolver is treated like a thrown error and reported as a
        // failure.
        if (os == null) throw new IOException("no output stream");
        try (OutputStream out = os) {
          out.write(pf.data);
          out.flush();
        }
        // Even a write that completed fails if the read-back differs.
        ok = verifySaved(uri, pf.data);
      } catch (Exception e) {
        Log.e(TAG, "save", e);
        ok = false;
      }
      if (pf.id > 0) {
        resolve(pf.id, ok ? "ok" : "fail");
      } else if (!ok) {
        // Toast is shown through the UI handler because this code runs on a plain worker thread.
        ui.post(() -> toast(R.string.save_failed));
      }
    }).start();
  }

  // Read back and compare byte-for-byte. A destination that cannot be read back keeps
  // the write's success result.
  private boolean verifySaved(Uri uri, byte[] data) {
    InputStream is;
    try {
      is = getContentResolver().openInputStream(uri);
    } catch (Exception e) {
      return true;
    }
    if (is == null) return true;
    try {
      // With 10 bytes saved, a document that reads back 11 bytes is returned whole and fails the
      // comparison. One of 12 or more bytes makes readAll throw, which also fails.
      byte[] back = readAll(is, data.length + 1); // +1: an over-long result must fail too
      return Arrays.equals(back, data);
    } catch (Exception e) {
      return false; // read-back itself failed — do not claim success
    }
  }

  // Streamed save: let the user pick the destination document; writing starts once the
  // chooser returns.
  private void openStream(int id, String name, String mime) {
    // The REQ_STREAM result carries no id, so only one promise can wait on it.
    if (streamWaitId != 0) { resolve(id, "fail"); return; } // one destination chooser at a time
    // The id is stored before launch so that onActivityResult knows which promise to settle.
    streamWaitId = id;
    Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType(mime)
        .putExtra(Intent.EXTRA_TITLE, name);
    try {
      startActivityForResult(i, REQ_STREAM);
    } catch (ActivityNotFoundException e) {
      streamWaitId = 0; resolve(id, "fail");
    }
  }

  /**
   * On a new thread, probes the document, prepares a local .part file in the cache and publishes a
   * handle. The document itself is written only at close, by copyToDoc.
   */
  private void streamChosen(int id, Uri uri) {
    new Thread(() -> {
      // An empty destination may be deleted if the stream fails; one that has content
      // or cannot be read is never deleted.
      boolean purgeable = false;
      try (InputStream is = getContentResolver().openInputStream(uri)) {
        // A first read of -1 means the document is empty; a null stream is treated as empty too.
        purgeable = is == null || is.read() < 0;
      } catch (Exception e) {
        // Unreadable destination: not purgeable.
      }
      File part = null;
      try {
        File dir = getCacheDir();
        // Sweep leftover stream ".part" files, but only while no other stream is open.
        File[] leftovers = outs.isEmpty() ? dir.listFiles(
            (d, n) -> n.startsWith("stream-") && n.endsWith(".part")) : null;
        // A stream still open owns its .part file, which is why the sweep is skipped whenever outs
        // holds any entry.
        if (leftovers != null) for (File f : leftovers) f.delete();
        // Writes go to this local spool first, so closeStream can check the whole content before
        // the document is touched.
        part = File.createTempFile("stream-", ".part", dir);
        OutputStream os = new FileOutputStream(part);
        int out;
        // The handle number and the map entry are made together under the map's lock, so two
        // streams opening at once never share a handle.
        synchronized (outs) {
          out = ++outSeq;
          // 1 << 20 gives a 1 MiB buffer in front of the file.
          outs.put(out, new OutStream(new BufferedOutputStream(os, 1 << 20), uri, part, purgeable));
        }
        // The page receives the handle as a decimal string, such as "3", and uses it for
        // streamWrite and streamClose.
        resolve(id, Integer.toString(out));
      } catch (Exception e) {
        Log.e(TAG, "stream open", e);
        // The spool is removed when opening fails, so no .part file outlives a failed open.
        if (part != null) part.delete();
        resolve(id, "fail");
      }
    }).start();
  }

  // Copy the verified .part into the chosen document, then read the document back and
  // check its size and CRC.
  private boolean copyToDoc(File part, Uri uri, long size, long crc) throws IOException {
    OutputStream os;
    try {
      // Same truncating mode as in writeSaved, with the same fallback.
      os = getContentResolver().openOutputStream(uri, "wt");
    } catch (IllegalArgumentException | FileNotFoundException e) {
      // Some providers do not support "wt"; fall back to plain "w".
      os = getContentResolver().openOutputStream(uri, "w");
    }
    if (os == null) throw new IOException("no output stream");
    // The spool is copied in 64 KiB reads through a 1 MiB buffer; the try block closes both
    // streams before the read-back starts.
    try (InputStream is = new FileInputStream(part); OutputStream out = new BufferedOutputStream(os, 1 << 20)) {
      byte[] b = new byte[65536];
      int r;
      while ((r = is.read(b)) > 0) out.write(b, 0, r);
      out.flush();
    }
    try (InputStream check = getContentResolver().openInputStream(uri)) {
      if (check == null) throw new IOException("no input stream");
      // The document has no separate count of bytes written, so the declared size stands in for
      // both expected lengths.
      return crcMatches(check, size, size, crc);
    }
  }

  /**
   * Reads to the end, then requires the byte count to equal both the bytes written and the size
   * the page declared, and the CRC-32 to match. The mask keeps the low 32 bits of crc, so a
   * checksum sent as a signed value still matches: -1 becomes 4294967295.
   */
  private static boolean crcMatches(InputStream is, long pos, long size, long crc) throws IOException {
    CRC32 c = new CRC32();
    byte[] b = new byte[65536];
    long read = 0;
    int r;
    // CRC32 is fed every chunk in order, so it covers exactly the bytes that were counted.
    while ((r = is.read(b)) > 0) { c.update(b, 0, r); read += r; }
    return read == pos && read == size && c.getValue() == (crc & 0xFFFFFFFFL);
  }

  // A stream armed by DriveBackup: the same write/close bridge, but the destination is
  // the DriveBackup file.
  private void openDriveStream(int id, File shadow) {
    // No picker is shown: the stream writes straight into the file DriveBackup handed over. If
    // opening fails, DriveBackup is told the stream closed unsuccessfully.
    try {
      FileOutputStream fos = new FileOutputStream(shadow);
      int out;
      synchronized (outs) {
        out = ++outSeq;
        // uri only fills the field here; deleteOut and closeStream use file for Drive streams.
        outs.put(out, new OutStream(new BufferedOutputStream(fos, 1 << 20), Uri.fromFile(shadow), shadow));
      }
      resolve(id, Integer.toString(out));
    } catch (Exception e) {
      Log.e(TAG, "drive stream open", e);
      DriveBackup.get(this).streamClosed(shadow, false);
      resolve(id, "fail");
    }
  }

  /**
   * Discards a failed or aborted stream's output. A picked document is removed only when it was
   * empty when chosen, so content the user picked to overwrite is never deleted here.
   */
  private void deleteOut(OutStream o) {
    if (o.file != null) {
      o.file.delete();
      DriveBackup.get(this).streamClosed(o.file, false);
    } else {
      if (o.part != null) o.part.delete();
      if (o.fresh) deleteDoc(o.uri); // the destination was empty before this stream
    }
  }

  /**
   * Order matters. Flush and close happen under the stream's lock so no streamWrite is half done.
   * Then the local file is checked against pos, size and crc, and only then is a picker stream
   * copied and checked again. A page declaring 1000 bytes after writing 999 fails at the first
   * check, and its document is never written.
   */
  private boolean closeStream(OutStream o, long size, long crc) {
    boolean ok = false;
    try {
      synchronized (o) {
        o.os.flush();
        o.os.close();
      }
      File src = o.file != null ? o.file : o.part;
      try (InputStream is = new FileInputStream(src)) {
        ok = crcMatches(is, o.pos, size, crc);
      }
      if (ok && o.part != null) ok = copyToDoc(o.part, o.uri, size, crc);
    } catch (Exception e) {
      Log.e(TAG, "stream close", e);
    }
    // The spool is removed whether or not the stream succeeded; only the Drive file survives
    // success.
    if (o.part != null) o.part.delete();
    if (!ok) deleteOut(o);
    else if (o.file != null) DriveBackup.get(this).streamClosed(o.file, true);
    return ok;
  }

  // Called from a worker thread: posts the browser launch to the UI thread and waits
  // up to 10 seconds for it.
  private boolean openLogin(String url) {
    // A one-element array lets the posted lambda hand its result back to this thread.
    final boolean[] ok = {false};
    CountDownLatch done = new CountDownLatch(1);
    ui.post(() -> {
      try {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .addCategory(Intent.CATEGORY_BROWSABLE));
        ok[0] = true;
      } catch (ActivityNotFoundException e) {
        Log.w(TAG, "no browser");
      }
      done.countDown();
    });
    try {
      // If the UI thread has not run the launch within ten seconds, the answer is false, whatever
      // happens afterwards.
      done.await(10, TimeUnit.SECONDS);
    } catch (InterruptedException ignored) {
    }
    return ok[0];
  }

  // Forget Drive and Google credentials and local backup files, then reminders and
  // preferences, notifications and opened files, and finally WebView storage, cache,
  // history, form data and cookies. Only one wipe runs at a time.
  private void wipeAll(int id) {
    // A busy wipe answers {"ok":false} without an error key, which keeps it apart from a failed
    // wipe.
    if (!deviceWiping.compareAndSet(false, true)) {
      resolve(id, "{\"ok\":false}");
      return;
    }
    DRIVE_EXEC.execute(() -> {
      try {
        Context app = getApplicationContext();
        // The credential forget calls and the local backup wipe must all report true. Otherwise
        // the wipe stops before reminders or preferences are touched.
        if (!DriveBackup.get(app).auth.forget()
            || !GoogleSignIn.get(app).forget()
            || !DriveBackup.get(app).wipeLocal()) {
          throw new IOException("local-files");
        }
        Reminders.save(app, "[]");
        // commit writes synchronously and returns its success, so a failed clear can stop the
        // wipe.
        if (!app.getSharedPreferences("reminders", Context.MODE_PRIVATE).edit().clear().commit()
            || !prefs().edit().clear().commit()) {
          throw new IOException("preferences");
        }
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) manager.cancelAll();
        // The opened-files tree is removed last on this thread; any file that survives throws and
        // fails the wipe.
        deleteTree(OpenFilesProvider.root(app));
        // WebView storage, cache, history and cookies are cleared on the UI thread, which these
        // calls require.
        ui.post(() -> {
          try {
            WebStorage.getInstance().deleteAllData();
            web.clearCache(true);
            web.clearHistory();
            web.clearFormData();
            // The result is decided in the cookie callback: if any cookie remains after the flush,
            // the wipe reports failure. Every path clears the busy flag before sending its result.
            CookieManager.getInstance().removeAllCookies(ok -> {
              CookieManager.getInstance().flush();
              deviceWiping.set(false);
              resolve(id, CookieManager.getInstance().hasCookies()
                  ? "{\"ok\":false,\"error\":\"wipe-failed\"}" : "{\"ok\":true}");
            });
          } catch (Exception omitted) {
            deviceWiping.set(false);
            resolve(id, "{\"ok\":false,\"error\":\"wipe-failed\"}");
          }
        });
      } catch (Exception omitted) {
        deviceWiping.set(false);
        resolve(id, "{\"ok\":false,\"error\":\"wipe-failed\"}");
      }
    });
  }

  /**
   * Deletes depth-first, children before their directory. A missing root is accepted. The method
   * throws if a directory cannot be listed or an entry still exists after its delete.
   */
  private static void deleteTree(File root) throws IOException {
    if (!root.exists()) return;
    File[] children = root.listFiles();
    if (root.isDirectory() && children == null) throw new IOException("list");
    if (children != null) for (File child : children) deleteTree(child);
    if (!root.delete() && root.exists()) throw new IOException("delete");
  }

  // Returns true when the Intent carried the OAuth redirect, so callers can skip other
  // routing.
  private boolean handleOAuthIntent(Intent intent) {
    // The intent must be ACTION_VIEW, with a scheme equal to the package name and a path of
    // exactly "/oauth2redirect"; a URI with that scheme but the path "/other" is left for other
    // routing.
    Uri uri = intent == null ? null : intent.getData();
    if (uri == null || !Intent.ACTION_VIEW.equals(intent.getAction())
        || !getPackageName().equals(uri.getScheme())
        || !"/oauth2redirect".equals(uri.getPath())) return false;
    DriveBackup.get(this).auth.handleRedirect(uri);
    // The stored intent is replaced, so later getIntent calls no longer carry the redirect URI.
    setIntent(new Intent(this, MainActivity.class)); // strip the code from later reads
    return true;
  }

  // Remove a destination document left behind by a failed or aborted stream.
  private void deleteDoc(Uri uri) {
    try {
      // Cleanup is best effort: a provider that refuses deletion only produces a log line.
      DocumentsContract.deleteDocument(getContentResolver(), uri);
    } catch (Exception e) {
      Log.w(TAG, "delete partial file", e);
    }
  }

  // Open a received attachment in another app through OpenFilesProvider. "noapp" (no
  // installed handler) is a distinct answer so the page can offer a save instead.
  private static final Pattern RISKY_FILE = Pattern.compile(
      "(?i)\\.(apk|apkm|aab|apks|xapk|dex|so|exe|msi|bat|cmd|com|scr"
      + "|js|vbs|jar|sh|ps1|html?|xhtml|svg|mht|mhtml)$");
  // The same check by MIME type.
  private static final Pattern RISKY_MIME = Pattern.compile("(?i)^(application/"
      + "(vnd\\.android\\.package-archive|java-archive|x-java-archive|x-msdownload"
      + "|x-msi|x-ms-installer|x-sh|x-shellscript|javascript|x-javascript|ecmascript"
      + "|xhtml\\+xml|x-bat|x-dex)|text/(html|javascript|ecmascript|x-sh)"
      + "|image/svg\\+xml|multipart/related|message/rfc822)$");

  /**
   * Writes the bytes to a new directory under the OpenFilesProvider root and offers them to other
   * apps through a content URI, answering "ok", "noapp" or "fail".
   */
  private String openAttachment(String name, String mime, byte[] data) {
    // Executable or script-bearing files are never opened.
    String baseMime = mime == null ? "" : mime.split(";")[0].trim();
    // MIME parameters are dropped before matching, so "text/html; charset=utf-8" is checked as
    // "text/html" and refused. Names match by final suffix in any case, so "Report.PDF.EXE" is
    // refused too.
    if (RISKY_FILE.matcher(name).find() || RISKY_MIME.matcher(baseMime).find()) return "fail";
    try {
      // One directory per open, so identical names cannot collide.
      File dir = new File(OpenFilesProvider.root(this), Long.toString(System.nanoTime(), 36));
      // mkdirs also returns false when the directory already exists, so any failure to create a
      // fresh one answers "fail".
      if (!dir.mkdirs()) return "fail";
      File out = new File(dir, name);
      try (FileOutputStream os = new FileOutputStream(out)) {
        os.write(data);
      }
      Uri uri = OpenFilesProvider.uriFor(this, dir.getName(), name);
      Intent view = new Intent(Intent.ACTION_VIEW)
          .setDataAndType(uri, mime)
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      try {
        startActivity(view);
        return "ok";
      } catch (ActivityNotFoundException e) {
        return "noapp";
      }
    } catch (Exception e) {
      Log.e(TAG, "open file", e);
      return "fail";
    }
  }

  /**
   * Prints whatever the WebView shows right now. A blank job name falls back to the app name, and
   * a missing print service or a print error does nothing visible.
   */
  private void doPrint(String jobName) {
    if (web == null) return;
    PrintManager pm = getSystemService(PrintManager.class);
    if (pm == null) return;
    String name = jobName != null && !jobName.trim().isEmpty()
        ? jobName.trim() : getString(R.string.app_name);
    try {
      pm.print(name, web.createPrintDocumentAdapter(name),
          new PrintAttributes.Builder()
              .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
              .build());
    } catch (Exception e) {
      Log.e(TAG, "print", e);
    }
  }

  private void createChannel() {
    Reminders.createChannel(getApplicationContext());
  }

  private SharedPreferences prefs() {
    return getSharedPreferences("shell", MODE_PRIVATE);
  }

  private String notifPermission() {
    // areNotificationsEnabled() is the OS master switch; the runtime permission alone
    // is not sufficient.
    NotificationManager nm = getSystemService(NotificationManager.class);
    // areNotificationsEnabled is checked first, so "granted" also covers releases before Android
    // 13.
    if (nm != null && nm.areNotificationsEnabled()) return "granted";
    // Before Android 13 there is no runtime permission, so switched-off notifications can only be
    // "denied"; from 13 on, a granted permission with the switch off answers the same way.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
        || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
        == PackageManager.PERMISSION_GRANTED) return "denied"; // allowed, but the OS switch is off
    // After the first request, only a pending rationale means the dialog can still show.
    if (!prefs().getBoolean("notifAsked", false)) return "default";
    // Not granted and never asked gives "default". Asked before, with a rationale still pending,
    // gives "default". Asked with no rationale gives "denied", because the dialog will not show
    // again.
    return shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
        ? "default" : "denied";
  }

  // "default" on Android 13+ shows the permission dialog and answers once it closes;
  // otherwise the current state is answered right away.
  private void requestNotif(int id) {
    // On older releases, or once the state is decided, the current state is answered at once with
    // no dialog.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
        || !"default".equals(notifPermission())) {
      resolve(id, notifPermission());
      return;
    }
    // Requests made while the dialog is open join the waiting list; only the first one starts the
    // dialog.
    notifWaiting.add(id);
    if (notifWaiting.size() == 1) {
      // notifAsked is recorded before the dialog so notifPermission can later tell "never asked"
      // from "refused for good".
      prefs().edit().putBoolean("notifAsked", true).apply();
      requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIF);
    }
  }

  /**
   * Every waiting promise gets the same freshly computed state; it is read again instead of taken
   * from res, so the OS switch counts too.
   */
  @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
    super.onRequestPermissionsResult(code, perms, res);
    if (code != REQ_NOTIF) return;
    String perm = notifPermission();
    for (int id : notifWaiting) resolve(id, perm);
    notifWaiting.clear();
  }

  /**
   * Posts a notification whose tap reopens this activity. It returns the id used, or -1 when
   * notifications are off or posting throws.
   */
  private int showNotification(String title, String body, String owner) {
    NotificationManager nm = getSystemService(NotificationManager.class);
    if (nm == null || !nm.areNotificationsEnabled()) return -1;
    int id;
    // For the owner "daily", the hash keeps its low 30 bits and is ORed with 0x40000000, giving an
    // id from 0x40000000 to 0x7FFFFFFF, always positive. Untagged ids count up from 1.
    synchronized (this) {
      // A tag maps to a stable id in the upper range, so re-posting it replaces the old
      // notification; untagged ones get sequential ids below that range.
      id = owner != null && !owner.isEmpty()
          ? (0x40000000 | (owner.hashCode() & 0x3FFFFFFF)) : notifSeq++;
    }
    // Extras do not tell PendingIntents apart, so each notification gets its own action and
    // request code; otherwise FLAG_UPDATE_CURRENT would point older notifications at the newest
    // id.
    Intent open = new Intent(this, MainActivity.class)
        .setAction(EXTRA_NOTIF + "." + id).putExtra(EXTRA_NOTIF, id);
    PendingIntent pi = PendingIntent.getActivity(this, id, open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(this, CHANNEL)
        : new Notification.Builder(this);
    if (body == null) body = "";
    b.setSmallIcon(R.drawable.ic_stat_bratalin)
        .setContentTitle(title == null ? "" : title)
        .setContentText(body)
        .setStyle(new Notification.BigTextStyle().bigText(body)) // readable multi-line body
        .setColor(0xFF1F56C4)
        .setAutoCancel(true)
        .setShowWhen(true)
        .setWhen(System.currentTimeMillis())
        .setContentIntent(pi);
    // Before Android 8 there are no channels, so priority, sound and vibration are set on the
    // notification itself.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      b.setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL);
    }
    try {
      nm.notify(id, b.build());
      return id;
    } catch (Exception e) {
      Log.e(TAG, "notify", e);
      return -1;
    }
  }

  /**
   * Hands the tapped notification's id to the page. The extra is removed so a repeated delivery of
   * the same intent does not report the tap twice.
   */
  private void handleNotifIntent(Intent intent) {
    if (intent != null && web != null && intent.hasExtra(EXTRA_NOTIF)) {
      int id = intent.getIntExtra(EXTRA_NOTIF, 0);
      intent.removeExtra(EXTRA_NOTIF); // delivered once
      web.evaluateJavascript("window.__bratalinNotifClick&&window.__bratalinNotifClick(" + id + ")", null);
    }
  }

  /**
   * The intent is stored as current before routing, and an OAuth redirect is handled before any
   * notification tap.
   */
  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    if (handleOAuthIntent(intent)) return;
    handleNotifIntent(intent);
  }

  @Override
  protected void onActivityResult(int req, int res, Intent data) {
    super.onActivityResult(req, res, data);
    // A multi-select result comes as ClipData and a single pick as getData; a cancel leaves uris
    // null, which tells the WebView nothing was chosen.
    if (req == REQ_FILE) {
      Uri[] uris = null;
      if (res == RESULT_OK && data != null) {
        ClipData clip = data.getClipData();
        if (clip != null && clip.getItemCount() > 0) {
          uris = new Uri[clip.getItemCount()];
          for (int i = 0; i < uris.length; i++) uris[i] = clip.getItemAt(i).getUri();
        } else if (data.getData() != null) {
          uris = new Uri[]{data.getData()};
        }
      }
      if (fileCallback != null) fileCallback.onReceiveValue(uris);
      fileCallback = null;
    } else if (req == REQ_STREAM) {
      // The waiting id is cleared before the work starts, so a new streamOpen can run while this
      // stream is being prepared.
      int id = streamWaitId;
      streamWaitId = 0;
      if (id != 0) {
        if (res == RESULT_OK && data != null && data.getData() != null) streamChosen(id, data.getData());
        else resolve(id, "cancel");
      }
    } else if (req == REQ_CONFIRM) {
      // The result is recorded before the latch is released, so the worker reads the final value.
      confirmOk = res == RESULT_OK;
      CountDownLatch w = confirmWait;
      if (w != null) w.countDown();
    } else if (req == REQ_SAVE) {
      // saving is cleared first. A chosen document is written in the background; a cancel settles
      // "cancel" for a promise-backed save and stays silent for the others. nextSave always runs
      // so the queue keeps moving.
      PendingFile pf = saving;
      saving = null;
      if (pf != null && res == RESULT_OK && data != null && data.getData() != null) {
        writeSaved(data.getData(), pf);
      } else if (pf != null && pf.id > 0) {
        resolve(pf.id, "cancel");
      }
      nextSave();
    }
  }

  /**
   * Back is handled in order: fullscreen first, then the page's own handler, then the task moves
   * to the background; the activity is never finished here.
   */
  @Override public void onBackPressed() {
    if (fullView != null) {
      exitFullscreen();
      return;
    }
    if (web == null) {
      moveTaskToBack(true);
      return;
    }
    // evaluateJavascript returns the value as JSON text, so only a page answer of true arrives as
    // "true". An exception, a missing hook or undefined all count as false.
    web.evaluateJavascript("(function(){try{return !!(window.__bratalinBack&&window.__bratalinBack())}"
        + "catch(e){return false}})()", r -> {
      // This callback runs after the script finishes, so the decision to leave waits for the page.
      if (!"true".equals(r)) moveTaskToBack(true);
    });
  }

  @Override protected void onPause() {
    super.onPause();
    // The WebView pauses and resumes along with the activity.
    if (web != null) web.onPause();
  }

  @Override protected void onResume() {
    super.onResume();
    if (web != null) web.onResume();
  }

  @Override public void onConfigurationChanged(Configuration c) {
    super.onConfigurationChanged(c);
    // The page's bar-sync hook runs, if it is defined, after every configuration change.
    if (web != null) web.evaluateJavascript("window.__bratalinSyncBars&&window.__bratalinSyncBars()", null);
  }

  @Override protected void onDestroy() {
    if (web != null) {
      // The view leaves the layout before it is destroyed, and the field is nulled so later
      // callbacks skip it.
      root.removeView(web);
      web.destroy();
      web = null;
    }
    super.onDestroy();
  }

  private final class Client extends WebViewClient {
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
      Uri u = req.getUrl();
      if (!"https".equals(u.getScheme()) || !HOST.equals(u.getHost())) return null;
      String path = u.getPath();
      // An empty path or "/" is served as the page, so the bare origin works too.
      if (path == null || path.isEmpty() || path.equals("/")) path = "/index.html";
      Map<String, String> headers = new HashMap<>();
      // Every response from the host carries no-store, so the WebView cache never keeps the page
      // or an archive.
      headers.put("Cache-Control", "no-store");
      // Drive restore archive: GET only, a one-shot file deleted once the body is closed;
      // a missing or used handle is a 404.
      if (path.startsWith("/__drive/restore/")) {
        File f = null;
        if ("GET".equals(req.getMethod())) {
          // 17 is the length of "/__drive/restore/", so "/__drive/restore/abc" asks DriveBackup
          // for the handle "abc". A request other than GET never consumes a handle.
          f = DriveBackup.get(MainActivity.this).takeRestore(path.substring(17));
        }
        if (f != null) {
          try {
            // The WebView closes the body stream when it is done, which deletes the archive
            // through DeleteOnClose.
            return new WebResourceResponse("application/zip", null, 200, "OK", headers,
                new DeleteOnClose(f));
          } catch (IOException e) {
            Log.e(TAG, "drive restore", e);
          }
        }
        return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", headers,
            new ByteArrayInputStream(new byte[0]));
      }
      // "/favicon.ico" or "/index.htm" gets an empty 404.
      if (!path.equals("/index.html")) {
        // Everything else on the virtual host does not exist.
        return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", headers,
            new ByteArrayInputStream(new byte[0]));
      }
      try {
        // Only the page response carries the Content-Security-Policy header.
        headers.put("Content-Security-Policy", CSP);
        return new WebResourceResponse("text/html", "utf-8", 200, "OK", headers,
            new ByteArrayInputStream(page()));
      } catch (IOException e) {
        Log.e(TAG, "index.html", e);
        // An asset read failure is answered with an empty 500, and page stays null so the next
        // request tries again.
        return new WebResourceResponse("text/plain", "utf-8", 500, "Error", headers,
            new ByteArrayInputStream(new byte[0]));
      }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
      Uri u = req.getUrl();
      // False lets the WebView navigate within its own host. Every other URL goes to openExternal
      // and is cancelled here, including schemes that openExternal then drops.
      if ("https".equals(u.getScheme()) && HOST.equals(u.getHost())) return false; // our app's own pages
      openExternal(u.toString());
      return true;
    }

    // A renderer crash must not take the app down: replace the WebView and reload the
    // start page.
    @Override
    public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail p) {
      // Returning true tells the WebView the app handled the crash; the dead view is replaced by a
      // fresh one that loads the start page again.
      if (web != null) {
        root.removeView(web);
        web.destroy();
        web = null;
      }
      createWebView(getColor(R.color.paper));
      return true;
    }
  }

  private final class Chrome extends WebChromeClient {
    @Override
    public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams params) {
      // A chooser still waiting is cancelled before the new callback replaces it, so both are
      // answered.
      if (fileCallback != null) fileCallback.onReceiveValue(null);
      fileCallback = cb;
      // Honour the page's accept="": an images-only accept shows image pickers, anything
      // else falls back to */*.
      List<String> mimes = new ArrayList<>();
      boolean imagesOnly = true;
      for (String spec : params.getAcceptTypes()) {
        if (spec == null) continue;
        for (String part : spec.split(",")) {
          String t = part.trim().toLowerCase(Locale.ROOT);
          if (t.isEmpty()) continue;
          if (t.startsWith("image/")) mimes.add(t);
          else imagesOnly = false; // an `image/*,.pdf` accept must NOT drop documents
        }
      }
      Intent i = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE);
      if (imagesOnly && !mimes.isEmpty()) {
        i.setType("image/*").putExtra(Intent.EXTRA_MIME_TYPES, mimes.toArray(new String[0]));
      } else {
        i.setType("*/*");
      }
      // The picker allows several files only when the page's input asked for multiple.
      if (params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
      }
      try {
        startActivityForResult(i, REQ_FILE);
        return true;
      } catch (ActivityNotFoundException e) {
        // The callback is answered with null and true is returned, because the WebView must not
        // wait on a chooser that never opened.
        fileCallback = null;
        cb.onReceiveValue(null);
        return true;
      }
    }

    @Override public boolean onConsoleMessage(ConsoleMessage m) {
      // Page console messages go to the debug log with their line number; returning true keeps the
      // WebView from logging them again.
      Log.d(TAG, "console: " + m.message() + " (" + m.lineNumber() + ")");
      return true;
    }

    @Override public void onShowCustomView(View view, CustomViewCallback cb) {
      // While one custom view is showing, any further one is refused at once.
      if (fullView != null) {
        cb.onCustomViewHidden();
        return;
      }
      fullView = view;
      fullCb = cb;
      // A black backing fills the area a video leaves uncovered.
      view.setBackgroundColor(Color.BLACK);
      root.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
          FrameLayout.LayoutParams.MATCH_PARENT));
      systemBars(false);
    }

    @Override public void onHideCustomView() {
      exitFullscreen();
    }

  }

  /**
   * The page's JavaScript calls these methods on the WebView's bridge thread, not the UI thread.
   * Anything that touches views, starts activities or uses the save queue is therefore posted
   * through ui.
   */
  private final class Bridge {
    // The app's version name; "0" if the lookup fails.
    @JavascriptInterface
    public String version() {
      return appVersion();
    }

    // Milliseconds since boot, a monotonic clock for the page.
    @JavascriptInterface
    public long uptime() {
      // SystemClock.elapsedRealtime keeps counting through deep sleep and ignores wall-clock
      // changes.
      return SystemClock.elapsedRealtime();
    }

    // Update check on a worker thread; the JSON result settles promise id.
    @JavascriptInterface
    public void checkUpdate(int id) {
      // The network request runs on a new thread so the bridge call returns at once.
      new Thread(() -> resolve(id, checkUpdateJson())).start();
    }

    @JavascriptInterface
    public void fetchArticles(int id, String path) {
      // The promise settles with whatever articlesJson answers, an invalid path included.
      new Thread(() -> resolve(id, articlesJson(path))).start();
    }

    @JavascriptInterface
    public boolean openExternal(String url) {
      String ok = httpsOnly(url);
      // This route is narrower than navigation: http, mailto and tel are refused here. True means
      // only that the launch was queued, before any app is found.
      if (ok == null) return false; // only https links leave the app
      ui.post(() -> MainActivity.this.openExternal(ok));
      return true;
    }

    // Save base64 data through the system document picker; failures show a toast.
    @JavascriptInterface
    public void saveFile(String name, String mime, String dataBase64) {
      // Base64.DEFAULT accepts line breaks; text that cannot be decoded shows the save-failed
      // toast and nothing is queued.
      byte[] bytes;
      try {
        bytes = Base64.decode(dataBase64 == null ? "" : dataBase64, Base64.DEFAULT);
      } catch (IllegalArgumentException e) {
        ui.post(() -> toast(R.string.save_failed));
        return;
      }
      // A blank name becomes "file". Parameters after ";" are dropped from the type, and a blank
      // type becomes application/octet-stream.
      String fileName = name == null || name.trim().isEmpty() ? "file" : name.trim();
      String fileMime = mime == null || mime.trim().isEmpty()
          ? "application/octet-stream" : mime.split(";")[0].trim();
      // The queue is changed only on the UI thread, and a picker opens only when none is already
      // open.
      ui.post(() -> {
        saves.add(new PendingFile(fileName, fileMime, bytes, 0));
        if (saving == null) nextSave();
      });
    }

    // Same as saveFile, but the outcome ("ok", "fail", "cancel") settles promise id.
    @JavascriptInterface
    public void saveFileResult(int id, String name, String mime, String dataBase64) {
      byte[] bytes;
      try {
        // Decoding runs on the bridge thread, before anything is queued.
        bytes = Base64.decode(dataBase64 == null ? "" : dataBase64, Base64.DEFAULT);
      } catch (IllegalArgumentException e) {
        resolve(id, "fail");
        return;
      }
      // Same defaults as saveFile: "file" and application/octet-stream.
      String fileName = name == null || name.trim().isEmpty() ? "file" : name.trim();
      String fileMime = mime == null || mime.trim().isEmpty()
          ? "application/octet-stream" : mime.split(";")[0].trim();
      ui.post(() -> {
        // The promise id is kept with the file, so onActivityResult and writeSaved can settle it.
        saves.add(new PendingFile(fileName, fileMime, bytes, id));
        if (saving == null) nextSave();
      });
    }

    // Open an attachment in another app; a missing or generic type is derived from the name.
    @JavascriptInterface
    public void openFile(int id, String name, String mime, String dataBase64) {
      byte[] bytes;
      try {
        // Undecodable data settles "fail" without any file being written.
        bytes = Base64.decode(dataBase64 == null ? "" : dataBase64, Base64.DEFAULT);
      } catch (IllegalArgumentException e) {
        resolve(id, "fail");
        return;
      }
      // The name returned by OpenFilesProvider.safeName is used for both the type lookup and the
      // file on disk. A missing or octet-stream type is replaced by the type mimeOf gives for that
      // name.
      String safe = OpenFilesProvider.safeName(name);
      String type = mime == null ? "" : mime.split(";")[0].trim();
      final String fileMime = type.isEmpty() || type.equals("application/octet-stream")
          ? OpenFilesProvider.mimeOf(safe) : type;
      // openAttachment runs on the UI thread, which starting the viewer activity needs.
      ui.post(() -> resolve(id, openAttachment(safe, fileMime, bytes)));
    }

    // Open a write stream; promise id gets the stream handle, "fail" or "cancel".
    @JavascriptInterface
    public void streamOpen(int id, String name, String mime) {
      // A blank name becomes "backup.zip"; the type gets the same defaults as saveFile.
      String fileName = name == null || name.trim().isEmpty() ? "backup.zip" : name.trim();
      String fileMime = mime == null || mime.trim().isEmpty()
          ? "application/octet-stream" : mime.split(";")[0].trim();
      // Drive-armed → the DriveBackup file, else the picker.
      File shadow = DriveBackup.get(MainActivity.this).takeArmed(fileName);
      // A non-null file from takeArmed sends this stream to DriveBackup; otherwise the user picks
      // a document.
      if (shadow != null) {
        // The Drive stream opens on its own thread; the picker flow goes to the UI thread.
        new Thread(() -> openDriveStream(id, shadow)).start();
      } else {
        ui.post(() -> openStream(id, fileName, fileMime));
      }
    }

    @JavascriptInterface
    public boolean streamWrite(int id, String base64) {
      // An unknown or already closed handle answers false, which tells the page to stop writing.
      OutStream o = outs.get(id);
      if (o == null) return false;
      try {
        byte[] data = Base64.decode(base64 == null ? "" : base64, Base64.DEFAULT);
        // This lock is shared with closeStream, so a close never interleaves with a write. pos
        // counts decoded bytes and is later compared with the declared size.
        synchronized (o) {
          o.os.write(data);
          o.pos += data.length;
        }
        return true;
      } catch (Exception e) {
        Log.e(TAG, "stream write", e);
        return false;
      }
    }

    @JavascriptInterface
    public void streamClose(int resultId, int id, long size, long crc) {
      // The handle leaves the map first, so any later write or close on it fails at once.
      OutStream o = outs.remove(id);
      if (o == null) {
        resolve(resultId, "fail");
        return;
      }
      // Verification reads the whole output back: keep it off the calling thread.
      new Thread(() -> resolve(resultId, closeStream(o, size, crc) ? "ok" : "fail")).start();
    }

    @JavascriptInterface
    public void streamAbort(int id) {
      // An abort gets no answer, and an unknown handle is ignored.
      OutStream o = outs.remove(id);
      if (o != null) {
        new Thread(() -> {
          try {
            // Close errors are ignored because the output is discarded right after.
            o.os.close();
          } catch (Exception ignored) {
          }
          deleteOut(o);
        }).start();
      }
    }

    @JavascriptInterface
    public boolean driveAvailable() {
      // The answer comes straight from the DriveBackup auth object's configured().
      return DriveBackup.get(MainActivity.this).auth.configured();
    }

    // Test seam: debuggable builds with a "qa-drive-page" marker file.
    @JavascriptInterface
    public boolean qaDrive() {
      // Always false unless the app is debuggable and the marker file exists in the files
      // directory.
      return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
          && new File(getFilesDir(), "qa-drive-page").exists();
    }

    @JavascriptInterface
    public void driveAuth(int id, String op) {
      // Runs on DRIVE_EXEC. openLogin lets the auth flow open a browser from this worker and learn
      // whether the launch succeeded.
      DRIVE_EXEC.execute(() -> resolve(id,
          DriveBackup.get(MainActivity.this).auth.handle(String.valueOf(op),
              MainActivity.this::openLogin)));
    }

    @JavascriptInterface
    public void driveBackup(int id, String op, String value) {
      // String.valueOf turns a null op into "null"; the value is passed on unchanged.
      DRIVE_EXEC.execute(() -> resolve(id,
          DriveBackup.get(MainActivity.this).handle(String.valueOf(op), value)));
    }

    // Whether Google sign-in is configured in this build.
    @JavascriptInterface
    public boolean googleSignInAvailable() {
      return DriveBackup.get(MainActivity.this).auth.configured();
    }

    @JavascriptInterface
    public void googleSignIn(int id, String op, String value) {
      // Sign-in gets openLogin and deviceConfirm, so it can open a browser and demand a
      // screen-lock check, each of which blocks this worker thread.
      DRIVE_EXEC.execute(() -> resolve(id,
          GoogleSignIn.get(MainActivity.this).handle(String.valueOf(op), value,
              MainActivity.this::openLogin, deviceConfirm)));
    }

    @JavascriptInterface
    public void wipeDevice(int id) {
      // wipeAll itself refuses overlapping runs and settles id once.
      wipeAll(id);
    }

    // Print the page the WebView shows, on A4.
    @JavascriptInterface
    public void print(String name) {
      // Printing must start on the UI thread, where the WebView's print adapter is created.
      ui.post(() -> doPrint(name));
    }

    // "default" | "granted" | "denied".
    @JavascriptInterface
    public String notificationPermission() {
      // Answered synchronously, computed on the bridge thread.
      return notifPermission();
    }

    // Shows the system dialog where possible; the resulting state settles promise id.
    @JavascriptInterface
    public void requestNotificationPermission(int id) {
      ui.post(() -> requestNotif(id));
    }

    // Posts a notification; returns its id, or -1.
    @JavascriptInterface
    public int notify(String title, String body, String tag) {
      // The id returned can later be passed to closeNotification.
      return showNotification(title, body, tag);
    }

    @JavascriptInterface
    public void closeNotification(int id) {
      NotificationManager nm = getSystemService(NotificationManager.class);
      // Cancelling an id that is not showing does nothing.
      if (nm != null) nm.cancel(id);
    }

    @JavascriptInterface
    public boolean setReminders(String data, String settings) {
      // The result of Reminders.save is returned to the page as is.
      return Reminders.save(MainActivity.this.getApplicationContext(), data, settings);
    }

    // Notification state for the page: permission (off when reminders are not allowed),
    // exact-alarm availability, device security and API level.
    @JavascriptInterface
    public String notifStatus() {
      try {
        String n = notifPermission();
        // Notifications allowed by the OS still report "denied" when Reminders.allowed says
        // reminders cannot be delivered.
        if ("granted".equals(n) && !Reminders.allowed(MainActivity.this.getApplicationContext())) n = "denied";
        return new JSONObject().put("platform", "android").put("notif", n)
            .put("exact", Reminders.canExact(MainActivity.this.getApplicationContext()))
            .put("secure", Reminders.deviceSecure(MainActivity.this.getApplicationContext()))
            .put("sdk", Build.VERSION.SDK_INT).toString();
      } catch (Exception e) { return "{\"platform\":\"android\"}"; }
    }

    // Test reminder: mode "full" shows a detailed sample, anything else the public text.
    @JavascriptInterface
    public boolean notifyTest(String mode, String label) {
      // "full" shows the fixed sample title and text; any other mode shows the public text
      // resource with an empty body. Both use the tag "test" and pass the label on.
      return "full".equals(mode)
          ? Reminders.show(MainActivity.this.getApplicationContext(), "test",
              "בדיקת התראה",
              "כך תיראה תזכורת מפורטת של רישומט — גם כשהאפליקציה סגורה.", label)
          : Reminders.show(MainActivity.this.getApplicationContext(), "test",
              MainActivity.this.getString(R.string.reminder_public), "", label);
    }

    // The app's notification settings (app details page before Android 8).
    @JavascriptInterface
    public void openNotifSettings() {
      ui.post(() -> {
        // Android 8 and later open the app's notification page; older releases open its details
        // page through a package URI.
        Intent i = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
            : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName()));
        try { startActivity(i); } catch (ActivityNotFoundException e) { Log.w(TAG, "notif settings"); }
      });
    }

    @JavascriptInterface
    public void openAlarmSettings() {
      // Exact-alarm settings exist only from Android 12; earlier releases ignore the call.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
      ui.post(() -> {
        try {
          startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
              Uri.parse("package:" + getPackageName())));
        } catch (ActivityNotFoundException e) { Log.w(TAG, "alarm settings"); }
      });
    }

    // An unparseable colour is ignored and the last good one stays.
    @JavascriptInterface
    public void setBarColor(String css) {
      // The colour is parsed on the bridge thread and applied on the UI thread.
      Integer c = parseCssColor(css);
      if (c != null) ui.post(() -> applyBars(c));
    }
  }

  private void toast(int res) {
    // Every toast uses the long duration.
    Toast.makeText(this, res, Toast.LENGTH_LONG).show();
  }

  /**
   * Reads to the end and always closes the stream. A limit of 0 or less means no cap; otherwise it
   * throws once the content goes past the limit, so exactly limit bytes still pass. With limit
   * 65536, a 65537-byte input throws after its second read.
   */
  private static byte[] readAll(InputStream is, int limit) throws IOException {
    try (InputStream in = is) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] b = new byte[65536];
      int r;
      while ((r = in.read(b)) > 0) {
        out.write(b, 0, r);
        if (limit > 0 && out.size() > limit) throw new IOException("too large");
      }
      return out.toByteArray();
    }
  }

  // rgb()/rgba() with integer channels and an optional alpha; anything else, or an
  // alpha below 0.5, yields null.
  private static Integer parseCssColor(String css) {
    if (css == null) return null;
    Matcher m = Pattern.compile(
        "rgba?\\(\\s*(\\d+)[,\\s]+(\\d+)[,\\s]+(\\d+)(?:[,\\s/]+([\\d.]+))?").matcher(css);
    // "rgba(10, 20, 300, 0.8)" gives rgb(10, 20, 255). "rgb(255 255 255 / 0.3)" gives null because
    // its alpha is below 0.5. "#ffffff" gives null. The alpha is never kept, so the result is
    // opaque.
    if (!m.find()) return null;
    if (m.group(4) != null) {
      try {
        if (Float.parseFloat(m.group(4)) < 0.5f) return null;
      } catch (NumberFormatException e) {
        return null;
      }
    }
    // Channels above 255 are clamped to 255.
    return Color.rgb(Math.min(255, Integer.parseInt(m.group(1))),
        Math.min(255, Integer.parseInt(m.group(2))), Math.min(255, Integer.parseInt(m.group(3))));
  }
}
