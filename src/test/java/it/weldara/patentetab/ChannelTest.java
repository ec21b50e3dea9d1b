package it.weldara.patentetab;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.inputmethod.InputMethodManager;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import stubs.ShadowWebViewCompat;

/** Drafts and keyboard through the page's channels, as MainActivity binds them when the PC's page opens. */
@RunWith(RobolectricTestRunner.class) @Config(shadows = {stubs.ShadowWebViewFeature.class, ShadowWebViewCompat.class}, instrumentedPackages = "androidx.webkit")
public class ChannelTest {
  private final List<String> replies = new ArrayList<>();
  private final JavaScriptReplyProxy reply = new JavaScriptReplyProxy() { @Override public void postMessage(String m) { replies.add(m); } @Override public void postMessage(byte[] m) { fail(); } };
  private void post(MainActivity app, String channel, String data, boolean frame) { assertEquals(Set.of(Paired.ORIGIN), ShadowWebViewCompat.origins.get(channel));
    ShadowWebViewCompat.listeners.get(channel).onPostMessage(Paired.web(app), new WebMessageCompat(data), Uri.parse(Paired.ORIGIN), frame, reply); }

  @Test public void pagePutsThenGetsItsDraft() throws Exception {
    MainActivity app = Paired.online(); String state = "{\"draft\":{\"surname\":\"Rossi\",\"step\":2},\"pending\":[{\"id\":7}]}";
    post(app, "PatenteDraft", "{\"id\":\"p-1\",\"op\":\"put\",\"state\":" + state + "}", true);
    post(app, "PatenteDraft", "{\"id\":\"bad id\",\"op\":\"get\"}", true); post(app, "PatenteDraft", "{\"id\":\"p-3\",\"op\":\"put\",\"state\":{\"draft\":null}}", true);
    post(app, "PatenteDraft", "{\"id\":\"g-2\",\"op\":\"get\"}", true);
    Paired.until(() -> replies.size() >= 3, 10);
    assertEquals(List.of("{\"id\":\"p-1\",\"empty\":false,\"ok\":true}", "{\"id\":\"p-3\",\"ok\":false,\"error\":\"Archivio locale non disponibile\"}", "{\"id\":\"g-2\",\"state\":" + state + ",\"ok\":true}"), replies);
    assertTrue(ShadowWebViewCompat.origins.keySet().stream().anyMatch(s -> s.contains("touchmove") && ShadowWebViewCompat.origins.get(s).equals(Set.of(Paired.ORIGIN))));
  }

  @Test public void hideOnKeyboardChannelClosesSoftKeyboard() throws Exception {
    MainActivity app = Paired.online(); InputMethodManager keys = app.getSystemService(InputMethodManager.class); keys.showSoftInput(Paired.web(app), 0);
    post(app, "PatenteKeyboard", "show", true); post(app, "PatenteKeyboard", "hide", false); assertTrue(shadowOf(keys).isSoftInputVisible());
    post(app, "PatenteKeyboard", "hide", true); assertFalse(shadowOf(keys).isSoftInputVisible());
  }
}
