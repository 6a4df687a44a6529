/*
 * The start: runs the app for a user on this machine. It starts the Google stand-in, launches
 * MainActivity under Robolectric on the played device (see Device) and loads the start page
 * through the activity's own WebViewClient. Then it reads the page's bridge calls from standard
 * input, one a line as a JSON array such as ["checkUpdate", 1], calls the BratalinAndroid object
 * the activity registered, and prints each return value ("= …") and each page callback the
 * activity evaluates, letting the device run until the promise a call started has settled.
 * stubs/start.sh builds and runs it.
 */
package standin;

import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    /** Calls whose first argument is a promise id that no answer settles. */
    private static final List<String> UNANSWERED = Arrays.asList("streamAbort", "closeNotification");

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
        Device d = new Device(new File("target/documents").getAbsoluteFile(), System.out::println);
        System.out.println("documents (the pickers' folder): " + d.documents);
        WebResourceResponse page = d.get(Device.ORIGIN + "/index.html", "GET");
        System.out.println("page: " + page.getStatusCode() + " " + page.getData().readAllBytes().length + " bytes; one bridge call a line");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                JSONArray call = new JSONArray(line);
                Method m = method(d.bridge(), call.getString(0), call.length() - 1);
                Object[] args = new Object[m.getParameterCount()];
                for (int i = 0; i < args.length; i++) args[i] = arg(m.getParameterTypes()[i], call, i + 1);
                Object r = m.invoke(d.bridge(), args);
                if (m.getReturnType() != void.class) System.out.println("= " + r);
                if (m.getReturnType() == void.class && args.length > 0 && args[0] instanceof Integer && !UNANSWERED.contains(m.getName())) d.await((Integer) args[0]);
                for (long end = System.currentTimeMillis() + 300; System.currentTimeMillis() < end; Thread.sleep(10)) d.pump();
            } catch (Exception e) {
                Throwable t = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
                System.out.println("error: " + t.getClass().getSimpleName() + ": " + t.getMessage());
            }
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
