package it.weldara.patentetab;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.*;
import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Link badge, UDP rediscovery of the same PC (same key pin) at a new address and the idle migration to it. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {
  static final String OTHER = "target/pcnet-other"; Network wifi;

  /** The tablet's Wi-Fi: the active network is Wi-Fi and holds the tablet side's address in a /24. */
  @Before public void wifi() throws Exception { ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    // The same connected Wi-Fi info is registered both by type and as the active info, so
    // getActiveNetwork returns a Wi-Fi network.
    NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true); shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info); shadowOf(cm).setActiveNetworkInfo(info); wifi = cm.getActiveNetwork();
    // The Wi-Fi transport is added to that network's capabilities.
    shadowOf(cm).setNetworkCapabilities(wifi, shadowOf(ShadowNetworkCapabilities.newInstance()).addTransportType(NetworkCapabilities.TRANSPORT_WIFI));
    LinkProperties link = new LinkProperties(); link.addLinkAddress(new LinkAddress(InetAddress.getByName(Paired.TABLET), 24)); shadowOf(cm).setLinkProperties(wifi, link); }
  @After public void standInBack() throws Exception { Paired.pcnet(Map.of("PCNET_DATA", OTHER), "stop"); Paired.pcnet("move", "back"); }

  @Test public void movedPcIsFoundByBroadcastAndTakesOverWhenIdle() throws Exception {
    // opened asserts the "● Online" badge, so each test starts from a live link.
    MainActivity app = Paired.launch().get(); WebView first = opened(app);
    ((JSONObject) field(app, "saved")).getJSONObject(Paired.PC).put("name", "Aula 1");
    Paired.pcnet("stop"); poll(app, 1); assertTrue(Paired.screen(app), Paired.screen(app).contains("● Riconnessione"));
    // With the PC moved, the second failure leads to rediscovery, and the app then asks the page
    // through update-idle.js whether it is idle before switching.
    Paired.pcnet("move"); poll(app, 2); assertEquals(Paired.idleJs(), shadowOf(first).getLastEvaluatedJavascript());
    // The callback is answered "true", as an idle page would.
    shadowOf(first).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    // The switch builds a new WebView, so the test waits up to 30 s for one that differs from the
    // first and is online.
    assertTrue(Paired.until(() -> Paired.web(app) != null && Paired.web(app) != first && Paired.screen(app).contains("● Online"), 30));
    String url = shadowOf(Paired.web(app)).getLastLoadedUrl(); assertTrue(url, url.startsWith("https://" + Paired.PC2 + ":18886/"));
    JSONObject saved = Paired.saved();
    // The saved map holds one entry, now under PC2 and still named "Aula 1", so the entry was
    // moved rather than copied.
    assertEquals(saved.toString(), 1, saved.length()); assertEquals("Aula 1", saved.getJSONObject(Paired.PC2).getString("name"));
  }

  @Test public void hostAnsweringWithAnotherKeyIsNotTaken() throws Exception {
    MainActivity app = Paired.launch().get(); WebView web = opened(app);
    // Files from an earlier run are deleted so the log read below holds only this run's requests.
    Path other = Files.createDirectories(Paths.get(OTHER)); Files.deleteIfExists(other.resolve("key.p12")); Files.deleteIfExists(other.resolve("requests.log"));
    Files.copy(Paired.DATA.resolve("token.txt"), other.resolve("token.txt"), StandardCopyOption.REPLACE_EXISTING); // same token, new key
    // Two failures are waited out, matching the count that triggered the idle query in the first
    // test.
    Paired.pcnet("stop"); Paired.pcnet(Map.of("PCNET_DATA", OTHER), "move"); poll(app, 1); poll(app, 2);
    assertTrue(Files.readString(other.resolve("requests.log")).contains("UDP PSDISCOVER1 from " + Paired.TABLET)); assertEquals(1, shadowOf(wifi).boundSocketCount());
    // The page was never asked whether it is idle, and the same WebView stays.
    assertNotEquals(Paired.idleJs(), shadowOf(web).getLastEvaluatedJavascript()); assertSame(web, Paired.web(app));
    // The app keeps retrying the original host's URL.
    assertTrue(Paired.screen(app).contains("● Riconnessione")); assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://" + Paired.PC + ":18886/"));
  }

  static WebView opened(MainActivity app) throws Exception { WebView web = Paired.loaded(app); assertTrue(Paired.screen(app).contains("● Online")); return web; }
  /** Advances the main looper a second at a time, each time waiting out a link check it started, until the consecutive failures reach the count. */
  static void poll(MainActivity app, int failures) { for (int i = 0; i < 40 && (int) field(app, "failedProbes") < failures; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); assertTrue(Paired.until(() -> !(boolean) field(app, "linkProbe"), 60)); } assertEquals(failures, field(app, "failedProbes")); }
  /**
   * Reads a private MainActivity field; any reflection failure becomes an AssertionError so the
   * test fails instead of throwing a checked exception.
   */
  static Object field(MainActivity app, String name) { try { Field f = MainActivity.class.getDeclaredField(name); f.setAccessible(true); return f.get(app); } catch (ReflectiveOperationException e) { throw new AssertionError(e); } }
}
