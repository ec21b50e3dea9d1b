package it.weldara.patentetab;

import static it.weldara.patentetab.Paired.*;
import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.*;
import android.os.Looper;
import android.webkit.*;
import java.io.*;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.*;
import java.util.regex.Pattern;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import stubs.AndroidKeyStoreProvider;
import stubs.Start;

/** Connect, home reachability, page failures, page camera, preflight refusals: against the PC stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
  static final Path LOG = DATA.resolve("requests.log");
  static final String VIDEO = PermissionRequest.RESOURCE_VIDEO_CAPTURE, AUDIO = PermissionRequest.RESOURCE_AUDIO_CAPTURE, CAMERA = android.Manifest.permission.CAMERA, ONLINE = "window.dispatchEvent(new Event('online'))";

  @Test public void connectsAndRetriesWhileThePcIsOff() throws Exception {
    long mark = size(); String q = qr();
    MainActivity app = online(); assertTrue(shadowOf(web(app)).getLastLoadedUrl().matches(Pattern.quote(ORIGIN + "/#pair=" + part(q, "&pair=", null) + "&client=android&device=") + "[0-9a-f]{32}&version=1\\.0\\.20"));
    String seen = since(mark); assertTrue(seen, seen.contains("GET /api/health") && seen.contains("GET /api/session token=ok"));
    assertEquals(part(q, "#pin=", "&pair="), saved().getJSONObject(PC).getString("pin"));
    try { pcnet("stop"); see(app = launch().get(), s -> s.contains("PC temporaneamente non disponibile. Riconnessione automatica in corso…")); } finally { pcnet("start"); }
    retry(); online(app);
  }

  @Test public void refusesAMisconfiguredPc() throws Exception {
    String q = qr(); int i = q.indexOf("#pin=") + 5; refused(q.substring(0, i) + (q.charAt(i) == '0' ? '1' : '0') + q.substring(i + 1));
    try { for (String[] env : new String[][]{{"PC_APP_ID", "altro", "health"}, {"PC_VERSION", "0.8.7", "health"}, {"PC_ROLE", "viewer", "session"}, {"PC_SAN", PC2, ""}}) { pcnet(Map.of(env[0], env[1]), "start"); long mark = size(); refused(qr()); assertTrue(since(mark).contains(env[2])); } } finally { pcnet("start"); }
  }

  @Test @Config(qualifiers = "w1000dp-h800dp") public void homeTellsWhichPcAnswers() throws Exception {
    String q = qr(); JSONObject pc = new JSONObject().put("pin", part(q, "#pin=", "&pair=")).put("token", part(q, "&pair=", null)); AndroidKeyStoreProvider.install();
    prefs().edit().putString("pcs-secure", PcVault.encrypt(new JSONObject().put(PC, pc).put(PC2, pc).toString())).commit();
    String card = "PC %s\n\\[⋯]\n● %s\n\\[Collega]\n";
    see(launch().get(), s -> s.matches("(?s).*" + String.format(card, Pattern.quote(PC), "Disponibile · \\d+ ms") + String.format(card, Pattern.quote(PC2), "Non raggiungibile / QR da verificare") + ".*"));
  }

  @Test public void pageFailures() throws Exception {
    MainActivity app = online(); WebView w = web(app); error(w, WebViewClient.ERROR_CONNECT); assertTrue(screen(app).contains("● Riconnessione"));
    retry(); online(app); assertNotSame(w, w = web(app));
    error(w, WebViewClient.ERROR_BAD_URL); see(app, s -> s.contains("Collegamento da verificare. Controlla la rete o il QR.\n[Riprova]")); Start.click(app, "Riprova"); online(app);
    WebViewClient c = shadowOf(w = web(app)).getWebViewClient(); c.onPageFinished(w, w.getUrl()); error(w, WebViewClient.ERROR_CONNECT); AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Collegamento interrotto", shadowOf(d).getTitle()); assertEquals("Resta qui Verifica rete Ricarica", d.getButton(BUTTON_NEGATIVE).getText() + " " + d.getButton(BUTTON_POSITIVE).getText() + " " + d.getButton(BUTTON_NEUTRAL).getText()); d.getButton(BUTTON_NEGATIVE).performClick();
    error(w, WebViewClient.ERROR_CONNECT); ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick(); // Verifica rete: the page, kept, hears that it is online
    assertTrue(until(() -> "PC raggiungibile.".equals(ShadowToast.getTextOfLatestToast()), 20)); assertEquals(ONLINE, shadowOf(w).getLastEvaluatedJavascript());
    c.onPageFinished(w, w.getUrl()); error(w, WebViewClient.ERROR_CONNECT); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ReconnectPolicy.pollDelay(1))); online(app); assertEquals(ONLINE, shadowOf(w).getLastEvaluatedJavascript()); // so does the link check
    Ssl h = new Ssl(); c.onReceivedSslError(w, h, new SslError(SslError.SSL_UNTRUSTED, new SslCertificate(leaf(DATA.resolve("key.p12"))), ORIGIN + "/")); assertEquals("proceed", h.got);
    Path t = Files.createTempDirectory("pc"); for (X509Certificate x : new X509Certificate[]{made(t.resolve("a.p12"), "-genkeypair", "-keyalg", "EC", "-groupname", "secp256r1", "-ext", "san=ip:" + PC), made(Files.copy(DATA.resolve("key.p12"), t.resolve("b.p12")), "-selfcert", "-ext", "san=ip:" + PC2)}) {
      c.onReceivedSslError(w, h = new Ssl(), new SslError(SslError.SSL_UNTRUSTED, new SslCertificate(x), ORIGIN + "/")); assertEquals("cancel", h.got); } assertEquals("Certificato PC non corrispondente. Verifica il QR.", ShadowToast.getTextOfLatestToast());
    c.onRenderProcessGone(w, null); assertEquals("Ripristino della sessione in corso.", ShadowToast.getTextOfLatestToast()); online(app); c = shadowOf(w = web(app)).getWebViewClient();
    assertNull(c.shouldInterceptRequest(w, req(ORIGIN + "/api/health"))); assertEquals(403, c.shouldInterceptRequest(w, req("https://" + PC2 + ":18886/")).getStatusCode());
    assertFalse(c.shouldOverrideUrlLoading(w, req(ORIGIN + "/"))); assertTrue(c.shouldOverrideUrlLoading(w, req("https://" + PC2 + ":18886/")));
  }

  @Test public void pageCameraOnlyForThePcsVideo() throws Exception {
    MainActivity app = online(); WebChromeClient c = shadowOf(web(app)).getWebChromeClient(); Perm p = new Perm(ORIGIN, VIDEO, AUDIO); c.onPermissionRequest(p);
    assertNull(p.got); assertEquals(CAMERA, shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);
    app.onRequestPermissionsResult(shadowOf(app).getLastRequestedPermission().requestCode, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED}); assertEquals("grant " + VIDEO, p.got);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
    for (Perm q : new Perm[]{new Perm(ORIGIN, AUDIO), new Perm("https://" + PC2 + ":18886", VIDEO)}) { c.onPermissionRequest(q); assertEquals("deny", q.got); }
  }

  static void refused(String qr) throws Exception { MainActivity app = launch().get(); scan(app, qr); see(app, s -> s.contains("Collegamento da verificare. Apri Strumenti") && s.contains("[Riprova ora]")); assertEquals(0, saved().length()); }
  static void retry() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ReconnectPolicy.retryDelay(0))); }
  static long size() throws IOException { return Files.exists(LOG) ? Files.size(LOG) : 0; }
  static String since(long mark) throws IOException { return new String(Files.readAllBytes(LOG)).substring((int) mark); }
  static String part(String s, String from, String to) { int i = s.indexOf(from) + from.length(); return to == null ? s.substring(i) : s.substring(i, s.indexOf(to)); }
  /** keytool: another key, or the stand-in's key for another IP. */
  static X509Certificate made(Path p12, String... command) throws Exception { List<String> c = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool")); c.addAll(List.of(command)); c.addAll(List.of("-keystore", p12.toString(), "-storetype", "PKCS12", "-storepass", "changeit", "-alias", "pc", "-dname", "CN=altro")); assertEquals(0, new ProcessBuilder(c).inheritIO().start().waitFor()); return leaf(p12); }
  static X509Certificate leaf(Path p12) throws Exception { KeyStore ks = KeyStore.getInstance("PKCS12"); try (InputStream in = Files.newInputStream(p12)) { ks.load(in, "changeit".toCharArray()); } return (X509Certificate) ks.getCertificate("pc"); }
  static void error(WebView w, int code) { shadowOf(w).getWebViewClient().onReceivedError(w, req(w.getUrl()), new WebResourceError() { public int getErrorCode() { return code; } public CharSequence getDescription() { return "x"; } }); }
  static WebResourceRequest req(String url) { return new WebResourceRequest() { public Uri getUrl() { return Uri.parse(url); } public boolean isForMainFrame() { return true; } public boolean isRedirect() { return false; } public boolean hasGesture() { return false; } public String getMethod() { return "GET"; } public Map<String, String> getRequestHeaders() { return Map.of(); } }; }
  static class Ssl extends SslErrorHandler { String got; @Override public void proceed() { got = "proceed"; } @Override public void cancel() { got = "cancel"; } }
  static class Perm extends PermissionRequest { final String origin; final String[] res; String got; Perm(String o, String... r) { origin = o; res = r; } public Uri getOrigin() { return Uri.parse(origin); } public String[] getResources() { return res; } public void grant(String[] r) { got = "grant " + String.join(",", r); } public void deny() { got = "deny"; } }
}
