/*
 * Stand-in for the WebView provider's feature list, which Robolectric has no provider for (every feature reads unsupported):
 * it answers true for the two features that MainActivity's page channels need, WEB_MESSAGE_LISTENER and
 * DOCUMENT_START_SCRIPT, and false for the rest. Tests enable it with ShadowWebViewCompat through
 * @Config(shadows = {ShadowWebViewFeature.class, ShadowWebViewCompat.class}, instrumentedPackages = "androidx.webkit").
 */
package stubs;

import androidx.webkit.WebViewFeature;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = WebViewFeature.class, isInAndroidSdk = false)
public class ShadowWebViewFeature {
  @Implementation protected static boolean isFeatureSupported(String feature) { return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature) || WebViewFeature.DOCUMENT_START_SCRIPT.equals(feature); }
}
