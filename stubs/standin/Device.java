/*
 * The device around the app, as the start and the tests play it: it launches MainActivity under
 * Robolectric with the real manifest, resources and assets, on a phone with a screen lock, and
 * plays the other apps and the user's answers where the app hands off. The browser fetches the
 * sign-in URL and brings the redirect back to the activity as a new intent; the document pickers
 * answer from one folder (CREATE_DOCUMENT makes the titled file there); the credential screen
 * answers OK and the permission dialog allows (and so turns notifications on); a viewer opens a
 * content: URI through the content resolver. With cancel set, the user says no to each. Other
 * intents are only reported. pump() lets the main looper run in step with the clock, fires the
 * alarms that fell due, and passes on every script the activity evaluates and every job sent to
 * the printer; with screen set, also what the phone shows outside the page when it changes.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.UserHandle;
import android.provider.OpenableColumns;
import android.service.notification.StatusBarNotification;
import android.view.ViewGroup;
import android.view.WindowInsetsController;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.bratalin.app.MainActivity;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public final class Device {
    public static final String ORIGIN = "https://appassets.androidplatform.net";
    private static final Pattern RESOLVE = Pattern.compile("__bratalinResolve\\((\\d+),(.*)\\)", Pattern.DOTALL);

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final File documents;
    /** What the device reported, in order, as the start prints it: page callbacks, the intents it
     *  did not play, and the browser's, printer's and dialogs' doings. */
    public final List<String> seen = Collections.synchronizedList(new ArrayList<>());
    /** Every activity the app started, in order, played or not. */
    public final List<Intent> intents = Collections.synchronizedList(new ArrayList<>());
    /** While this is set the user says no: pickers and the credential screen cancel, the
     *  permission dialog denies, and the browser is left without signing in. */
    public boolean cancel;
    /** When set, the user picks this account in the browser instead of the hinted one. */
    public String account;
    /** GET_CONTENT answers with these files of the documents folder. */
    public final List<String> picks = new ArrayList<>();
    /** When set, pump also reports the notifications, toasts, system bars, fullscreen view, task
     *  and WebView as they change. */
    public boolean screen;
    private final Map<Integer, String> posted = new HashMap<>();
    private int toasts;
    private String bars;
    private Object shownWeb, fullView;
    private final Consumer<String> out;
    private final Map<Integer, String> answers = new HashMap<>();
    private ShadowActivity.PermissionsRequest asked;
    private int read, printed;
    private long clock = System.currentTimeMillis();

    public Device(File documents, Consumer<String> out) {
        DeviceKeyStore.install();
        this.documents = documents;
        this.out = out;
        documents.mkdirs();
        Documents.folder = documents;
        Robolectric.setupContentProvider(Documents.class, Documents.AUTHORITY);
        RecordingWebView.SCRIPTS.clear();
        PrintSpooler.JOBS.clear();
        controller = Robolectric.buildActivity(MainActivity.class);
        KeyguardManager km = RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class);
        shadowOf(km).setIsDeviceSecure(true);
        shadowOf(km).setIsDeviceSecure(UserHandle.myUserId(), true);
        activity = controller.setup().get();
    }

    /** The activity's WebView now (a renderer crash replaces it). */
    public WebView web() {
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) if (root.getChildAt(i) instanceof WebView) return (WebView) root.getChildAt(i);
        return null;
    }

    /** The object the activity registered for the page as BratalinAndroid. */
    public Object bridge() { return shadowOf(web()).getJavascriptInterface("BratalinAndroid"); }

    /** A request of the page, answered through the WebViewClient the activity set. */
    public WebResourceResponse get(String url, String method) {
        WebView w = web();
        return shadowOf(w).getWebViewClient().shouldInterceptRequest(w, request(url, method));
    }

    public static WebResourceRequest request(String url, String method) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /** One round of the device: main looper, due alarms, scripts, started activities, dialogs. */
    public void pump() throws Exception {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - clock)));
        clock = now;
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm due = alarms.peekNextScheduledAlarm();
        if (due != null && due.triggerAtTime <= now) {
            alarms.fireAlarm(due);
            shadowOf(Looper.getMainLooper()).idle();
        }
        while (read < RecordingWebView.SCRIPTS.size()) {
            String s = RecordingWebView.SCRIPTS.get(read++).replaceFirst("^window\\.\\w+&&window\\.", "");
            Matcher m = RESOLVE.matcher(s);
            if (m.matches()) synchronized (answers) { answers.put(Integer.parseInt(m.group(1)), new JSONArray("[" + m.group(2) + "]").getString(0)); }
            report(s);
        }
        while (printed < PrintSpooler.JOBS.size()) report("print: " + PrintSpooler.JOBS.get(printed++));
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) play(started.intent, started.requestCode);
        ShadowActivity.PermissionsRequest p = shadowOf(activity).getLastRequestedPermission();
        if (p != null && p != asked) {
            asked = p;
            report("permission dialog: " + (cancel ? "denied " : "allowed ") + String.join(", ", p.requestedPermissions));
            int[] results = new int[p.requestedPermissions.length];
            if (cancel) java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
            else {
                shadowOf(activity.getApplication()).grantPermissions(p.requestedPermissions);
                shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(true);
            }
            activity.onRequestPermissionsResult(p.requestCode, p.requestedPermissions, results);
        }
        if (screen) watch();
    }

    private void watch() {
        Map<Integer, String> now = new HashMap<>();
        for (StatusBarNotification s : activity.getSystemService(NotificationManager.class).getActiveNotifications())
            now.put(s.getId(), "channel " + s.getNotification().getChannelId() + ", " + shows(s.getNotification())
                + (s.getNotification().publicVersion == null ? "" : "; public version: " + shows(s.getNotification().publicVersion)));
        for (Map.Entry<Integer, String> e : now.entrySet())
            if (!e.getValue().equals(posted.get(e.getKey()))) report("notification " + e.getKey() + " posted: " + e.getValue());
        for (Integer id : posted.keySet()) if (!now.containsKey(id)) report("notification " + id + " removed");
        posted.clear();
        posted.putAll(now);
        for (; toasts < ShadowToast.shownToastCount(); toasts++) report("toast: " + ShadowToast.getTextOfLatestToast());
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        WindowInsetsController c = activity.getWindow().getInsetsController();
        String b = String.format("system bars: #%08X, %s icons", ((ColorDrawable) root.getBackground()).getColor(),
            c != null && (c.getSystemBarsAppearance() & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS) != 0 ? "dark" : "light");
        if (!b.equals(bars)) report(bars = b);
        Object full = null;
        for (int i = 0; i < root.getChildCount(); i++) if (!(root.getChildAt(i) instanceof WebView)) full = root.getChildAt(i);
        if (full != fullView) report(full == null ? "fullscreen view hidden" : "fullscreen view shown");
        fullView = full;
        if (shownWeb != null && web() != shownWeb) report("a new WebView (the renderer was gone)");
        shownWeb = web();
        if (shadowOf(activity).isTaskMovedToBack()) {
            report("the app went to the background");
            ReflectionHelpers.setField(shadowOf(activity), "isTaskMovedToBack", false);
        }
    }

    private static String shows(Notification n) {
        CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
        return "\"" + n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\"" + (text == null ? "" : " \"" + text + "\"");
    }

    /** Pumps until the promise id settles, and gives its value. */
    public String await(int id) throws Exception {
        return await(id, () -> false);
    }

    /** The same, but gives null as soon as stop says so; the answer is then kept for a later wait. */
    public String await(int id, BooleanSupplier stop) throws Exception {
        for (long end = System.currentTimeMillis() + 180_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            pump();
            synchronized (answers) { if (answers.containsKey(id)) return answers.remove(id); }
            if (stop.getAsBoolean()) return null;
        }
        throw new IllegalStateException("no answer for promise " + id);
    }

    private void report(String s) {
        seen.add(s);
        out.accept(s);
    }

    private void play(Intent i, int req) throws Exception {
        intents.add(i);
        String action = String.valueOf(i.getAction());
        Uri data = i.getData();
        if (Intent.ACTION_VIEW.equals(action) && data != null && "accounts.google.com".equals(data.getHost())) {
            browse(data.toString());
        } else if (Intent.ACTION_VIEW.equals(action) && data != null && ContentResolver.SCHEME_CONTENT.equals(data.getScheme())) {
            view(data);
        } else if (Intent.ACTION_CREATE_DOCUMENT.equals(action)) {
            File f = new File(documents, i.getStringExtra(Intent.EXTRA_TITLE));
            for (int n = 1; f.exists(); n++) f = new File(documents, n + "-" + i.getStringExtra(Intent.EXTRA_TITLE));
            if (!cancel) f.createNewFile();
            answer(req, cancel ? null : new Intent().setData(Documents.uri(f)));
        } else if (Intent.ACTION_GET_CONTENT.equals(action)) {
            Intent r = cancel || picks.isEmpty() ? null : new Intent().setData(Documents.uri(new File(documents, picks.get(0))));
            if (r != null && picks.size() > 1) {
                ClipData clip = ClipData.newRawUri("", r.getData());
                for (String name : picks.subList(1, picks.size())) clip.addItem(new ClipData.Item(Documents.uri(new File(documents, name))));
                r.setClipData(clip);
            }
            answer(req, r);
        } else if (action.startsWith("android.app.action.CONFIRM_DEVICE_CREDENTIAL")) {
            report("screen lock: " + (cancel ? "canceled" : "confirmed"));
            answer(req, cancel ? null : new Intent());
        } else {
            report("intent: " + i.toUri(0));
        }
    }

    /** A viewer app: it reads the URI it was handed through the content resolver. */
    private void view(Uri uri) {
        ContentResolver r = activity.getContentResolver();
        String name = null;
        try (Cursor c = r.query(uri, null, null, null, null); InputStream in = r.openInputStream(uri)) {
            if (c != null && c.moveToFirst()) name = c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
            report("viewer: " + name + ", " + r.getType(uri) + ", " + in.readAllBytes().length + " bytes");
        } catch (Exception e) {
            report("viewer: cannot read " + uri + " (" + e + ")");
        }
    }

    private void answer(int req, Intent data) {
        shadowOf(activity).callOnActivityResult(req, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    }

    /** The browser: Google answers the sign-in URL at once with its redirect back to the app. */
    private void browse(String url) throws Exception {
        if (cancel) { report("browser: left without signing in"); return; }
        if (account != null) url = url.replaceAll("&login_hint=[^&]*", "") + "&login_hint=" + URLEncoder.encode(account, StandardCharsets.UTF_8);
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        String to = c.getResponseCode() == 302 ? c.getHeaderField("Location") : null;
        c.disconnect();
        report("browser: " + (to == null ? "no redirect" : "back to the app"));
        if (to != null && to.startsWith(activity.getPackageName() + ":")) controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(to)));
    }
}
