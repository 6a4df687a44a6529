/*
 * The start: runs the app for a user on this machine. It starts the Google stand-in, launches
 * MainActivity under Robolectric on the played device (see Device) and loads the start page
 * through the activity's own WebViewClient. Then it reads the page's bridge calls from standard
 * input, one a line as a JSON array such as ["checkUpdate", 1], calls the BratalinAndroid object
 * the activity registered, and prints each return value ("= …") and each page callback the
 * activity evaluates, letting the device run until the promise a call started has settled or a
 * new line comes. The device keeps running while it waits for a line, and prints what the phone
 * shows outside the page. A line whose first item starts with "@" is a gesture of the user (see
 * gesture). With -Dstandin.debug=true the app runs as a debuggable build. stubs/start.sh builds
 * and runs it.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {
    /** Calls whose first argument is a promise id that no answer settles. */
    private static final List<String> UNANSWERED = Arrays.asList("streamAbort", "closeNotification");
    /** What the reader hands on when standard input ends. */
    private static final String END = new String("end");

    public static void main(String[] args) {
        org.junit.runner.Result r = new JUnitCore().run(Start.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test public void run() throws Exception {
        File www = new File(System.getProperty("standin.www", "target/stand-in-www")).getAbsoluteFile();
        www.mkdirs();
        try {
            System.out.println(GoogleStandIn.start(www) == null ? "Google stand-in: another one already listens on 443"
                : "Google stand-in: listening on 443; update and article hosts serve " + www);
        } catch (Exception e) {
            System.out.println("Google stand-in not started (" + e + "); Drive, sign-in, update and articles will answer offline");
        }
        boolean debug = Boolean.getBoolean("standin.debug");
        if (debug) RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Device d = new Device(new File("target/documents").getAbsoluteFile(), System.out::println);
        System.out.println("documents (the pickers' folder): " + d.documents);
        if (debug) System.out.println("debuggable build; the app's files folder (for the qa-* files): " + d.activity.getFilesDir());
        d.screen = true;
        load(d);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {}
            lines.add(END);
        });
        reader.setDaemon(true);
        reader.start();
        for (String line; (line = next(lines, d)) != END; ) {
            try {
                JSONArray call = new JSONArray(line);
                if (call.getString(0).startsWith("@")) gesture(d, call);
                else {
                    Method m = method(d.bridge(), call.getString(0), call.length() - 1);
                    Object[] args = new Object[m.getParameterCount()];
                    for (int i = 0; i < args.length; i++) args[i] = arg(m.getParameterTypes()[i], call, i + 1);
                    boolean answered = m.getReturnType() == void.class && args.length > 0 && args[0] instanceof Integer && !UNANSWERED.contains(m.getName());
                    // An answer that came after an earlier wait for this id gave up is not this call's.
                    if (answered) d.await((Integer) args[0], () -> true);
                    int queued = lines.size();
                    Object r = m.invoke(d.bridge(), args);
                    if (m.getReturnType() != void.class) System.out.println("= " + r);
                    // A line that comes while the call waits ends the wait; the answer still prints when it comes.
                    if (answered) d.await((Integer) args[0], () -> lines.size() > queued);
                }
                for (long end = System.currentTimeMillis() + 300; System.currentTimeMillis() < end; Thread.sleep(10)) d.pump();
            } catch (Exception e) {
                Throwable t = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
                System.out.println("error: " + t.getClass().getSimpleName() + ": " + t.getMessage());
            }
        }
    }

    /** The WebView's load of the start page, answered by the activity's WebViewClient. */
    private static void load(Device d) throws Exception {
        WebResourceResponse page = d.get(Device.ORIGIN + "/index.html", "GET");
        System.out.println("page: " + page.getStatusCode() + " " + page.getData().readAllBytes().length + " bytes; one bridge call a line");
    }

    /** The next line of input; the device runs while there is none. */
    private static String next(BlockingQueue<String> lines, Device d) throws Exception {
        String line;
        while ((line = lines.poll(20, TimeUnit.MILLISECONDS)) == null) d.pump();
        return line;
    }

    /** The user's gestures on the phone, and what the page does that only a script engine would. */
    private static void gesture(Device d, JSONArray g) throws Exception {
        WebView w = d.web();
        switch (g.getString(0)) {
            case "@tap": {
                NotificationManager nm = d.activity.getSystemService(NotificationManager.class);
                Notification n = shadowOf(nm).getNotification(g.getInt(1));
                if (n == null) { System.out.println("no notification " + g.getInt(1)); return; }
                if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) nm.cancel(g.getInt(1));
                d.controller.newIntent(new Intent(shadowOf(n.contentIntent).getSavedIntent()));
                return;
            }
            case "@back": {
                int before = RecordingWebView.SCRIPTS.size();
                d.activity.onBackPressed();
                // No page script runs here: the page's Back hook answers as the line says (false by default).
                if (RecordingWebView.SCRIPTS.size() > before && shadowOf(w).getLastEvaluatedJavascriptCallback() != null) {
                    d.pump();
                    String kept = String.valueOf(g.optBoolean(1));
                    System.out.println("the page's Back hook answers " + kept);
                    shadowOf(w).getLastEvaluatedJavascriptCallback().onReceiveValue(kept);
                }
                return;
            }
            case "@rotate": {
                Configuration c = new Configuration(d.activity.getResources().getConfiguration());
                c.orientation = c.orientation == Configuration.ORIENTATION_LANDSCAPE ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
                d.controller.configurationChange(c);
                System.out.println("rotated to " + (c.orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait"));
                return;
            }
            case "@fullscreen":
                shadowOf(w).getWebChromeClient().onShowCustomView(new View(d.activity), () -> System.out.println("the page's video left fullscreen"));
                return;
            case "@crash":
                shadowOf(w).getWebViewClient().onRenderProcessGone(w, new RenderProcessGoneDetail() {
                    @Override public boolean didCrash() { return true; }
                    @Override public int rendererPriorityAtExit() { return 0; }
                });
                d.pump();
                load(d);
                return;
            case "@files": {
                d.picks.clear();
                for (int i = 3; i < g.length(); i++) d.picks.add(g.getString(i));
                String[] accept = g.getString(1).split(",");
                int mode = g.getBoolean(2) ? WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE : WebChromeClient.FileChooserParams.MODE_OPEN;
                shadowOf(w).getWebChromeClient().onShowFileChooser(w,
                    uris -> System.out.println("the page receives: " + (uris == null ? "nothing" : Arrays.toString(uris))),
                    new WebChromeClient.FileChooserParams() {
                        @Override public int getMode() { return mode; }
                        @Override public String[] getAcceptTypes() { return accept; }
                        @Override public boolean isCaptureEnabled() { return false; }
                        @Override public CharSequence getTitle() { return null; }
                        @Override public String getFilenameHint() { return null; }
                        @Override public Intent createIntent() { return null; }
                    });
                return;
            }
            case "@link":
                System.out.println(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, Device.request(g.getString(1), "GET"))
                    ? "link: the app hands it on" : "link: the WebView navigates there");
                return;
            case "@download":
                shadowOf(w).getDownloadListener().onDownloadStart(g.getString(1), "", "", g.getString(2), 0);
                return;
            case "@get": {
                WebResourceResponse r = d.get(g.getString(1), "GET");
                if (r == null) { System.out.println("get: not the app's host, so the network answers it"); return; }
                byte[] body;
                try (InputStream in = r.getData()) { body = in.readAllBytes(); }
                File f = new File(d.documents, Uri.parse(g.getString(1)).getLastPathSegment());
                Files.write(f.toPath(), body);
                System.out.println("get: " + r.getStatusCode() + " " + r.getMimeType() + ", " + body.length + " bytes saved as " + f);
                return;
            }
            case "@no":
                d.cancel = g.getBoolean(1);
                System.out.println(d.cancel ? "the user says no from now on" : "the user says yes again");
                return;
            case "@account":
                d.account = g.optString(1, null);
                System.out.println("the browser signs in as " + d.account);
                return;
            default:
                System.out.println("no gesture " + g.getString(0));
        }
    }

    /** A method the page may call: one the bridge marks with @JavascriptInterface. */
    private static Method method(Object bridge, String name, int count) throws NoSuchMethodException {
        for (Method m : bridge.getClass().getDeclaredMethods())
            if (m.isAnnotationPresent(JavascriptInterface.class) && m.getName().equals(name) && m.getParameterCount() == count) {
                m.setAccessible(true);
                return m;
            }
        throw new NoSuchMethodException("no bridge call " + name + " with " + count + " arguments");
    }

    private static Object arg(Class<?> type, JSONArray call, int i) throws Exception {
        if (type == int.class) return call.getInt(i);
        if (type == long.class) return call.getLong(i);
        if (type == boolean.class) return call.getBoolean(i);
        return call.isNull(i) ? null : String.valueOf(call.get(i));
    }
}
