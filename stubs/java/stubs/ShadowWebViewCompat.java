/*
 * Stand-in for the WebView provider's web-message listeners and document-start scripts, which Robolectric has no provider
 * for: it records what the app registers on a WebView (each listener by name, each script, with the origins allowed), so a
 * test can post to a listener as the page would and read the script. It runs no page. Enabled with ShadowWebViewFeature.
 */
package stubs;

import android.webkit.WebView;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = WebViewCompat.class, isInAndroidSdk = false)
public class ShadowWebViewCompat {
  public static final Map<String, WebViewCompat.WebMessageListener> listeners = new HashMap<>();
  /** The allowed origins, by listener name and by script text. */
  public static final Map<String, Set<String>> origins = new HashMap<>();
  @Implementation protected static void addWebMessageListener(WebView view, String name, Set<String> allowed, WebViewCompat.WebMessageListener listener) { listeners.put(name, listener); origins.put(name, allowed); }
  @Implementation protected static ScriptHandler addDocumentStartJavaScript(WebView view, String script, Set<String> allowed) { origins.put(script, allowed); return null; }
  @Resetter public static void reset() { listeners.clear(); origins.clear(); }
}
