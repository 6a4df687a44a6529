/*
 * Part of the host that the start and the tests play: Robolectric's WebView runs no JavaScript, so
 * this shadow keeps every script the activity hands to evaluateJavascript, in order, for the host
 * to print or to read the page callbacks from. Registered in robolectric.properties.
 */
package standin;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public static final List<String> SCRIPTS = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        SCRIPTS.add(script);
        super.evaluateJavascript(script, callback);
    }
}
