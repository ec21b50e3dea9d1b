/*
 * Pairs this tablet with a PC on the local network through a scanned QR code, verifies that PC
 * over TLS pinned to the QR values, and then hosts the PC's web page in a restricted WebView. A
 * launch either connects to the preferred saved PC or shows the home grid. From there, connect
 * runs preflight/resolvePc on a background thread and, on success, saves the PC and calls openWeb.
 * The page reaches native code through web message listeners, permission requests and file-chooser
 * callbacks, which in turn drive the camera, the picker and the capture archive. Nearly every
 * asynchronous result is checked on the main thread against shared state (generation, active, web,
 * verified, chooser) and dropped once any of these has changed. Periodic work (home reachability,
 * link health, update polling) runs as Runnables on the main-looper handler "monitor", with the
 * blocking parts sent to the executors.
 */
package it.weldara.patentetab;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Activity owns every piece of connection and capture state, so all of its fields are read and
 * written on the main thread. The only exceptions are the volatile probe counters and the values
 * captured inside background lambdas.
 */
public class MainActivity extends Activity {
  /**
   * CAMERA_PERMISSION is the request code for camera grants asked for by the page's own media
   * request, while the literal 303 is the request code for native photo capture.
   * onRequestPermissionsResult uses the two codes to decide which pending action to resume.
   */
  private static final int PICK = 301, CAMERA_PERMISSION = 302;
  /**
   * A PC counts as compatible only when its /api/health response carries exactly this app_id. Any
   * other value makes preflight fail with a non-transient IOException.
   */
  private static final String APP_ID = "patente-studio-original-lan-v080";
  private static final int BACK = 0xffeef3f8, NAVY = 0xff16375d, MUTED = 0xff516880, BLUE = 0xff245da8, BORDER = 0xffd5e0ed;
  /**
   * linkHealth follows renderLink: 0 means checking, 1 online, 2 reconnecting after a transient
   * failure and 3 QR/identity to verify. failedProbes and lastDiscovery are volatile because the
   * probe thread reads them while the main thread (failedProbes) or the probe thread itself
   * (lastDiscovery) writes them.
   */
  private SharedPreferences prefs; private JSONObject saved = new JSONObject(); private LinearLayout body, root; private TextView status, linkBadge; private Button updateButton; private WebView web; private Pc active; private String newerVersion = ""; private boolean pageFailed = false, certificateRejected = false, linkProbe = false; private int linkHealth = 0; private long lastUpdatePoll = 0; private volatile int failedProbes = 0; private volatile long lastDiscovery = 0;
  /**
   * generation is bumped by connect, showHome and onDestroy. Background work captures it and
   * compares it again on return, so results from an older session or a destroyed page are dropped.
   * chooserGeneration is -1 when no chooser is open. photoIO and draftIO each have a single
   * thread, so archive and draft operations run one at a time in submission order, while the
   * three-thread probes pool is shared by home indicators and link checks.
   */
  private PermissionRequest pendingCamera; private WebView chooserOwner; private Pc chooserPc; private String chooserEpoch = null, chooserBinding = null, chooserWho = "", chooserAction = "gallery"; private final ExecutorService photoIO = Executors.newSingleThreadExecutor(); private final CaptureTicket captureTicket = new CaptureTicket(); private CaptureArchive captureArchive; private ValueCallback<Uri[]> chooser; private File photoFile; private Uri photoUri; private CaptureArchive.Entry nativeEntry; private int generation=0, chooserGeneration=-1; private boolean verified=false, capturePermissionPending=false, launchingChooser=false, failureDialog=false; private boolean migrationBusy = false; private boolean connecting=false, retryPending=false, initialPageLoaded=false, retrying=false; private Runnable reconnectTask; private TabletUpdates updates; private final ExecutorService probes = Executors.newFixedThreadPool(3), draftIO = Executors.newSingleThreadExecutor(); private final Handler monitor = new Handler(Looper.getMainLooper());
  /**
   * refreshTask refreshes home-screen reachability only while the home grid is visible and the
   * Activity is in the foreground. Each round takes a new refreshId, so labels from an older round
   * or from after stopMonitor never overwrite newer ones.
   */
  private boolean foreground = false; private int refreshId = 0; private int homePage = 0; private final Map<Pc, TextView> indicators = new LinkedHashMap<>(); private final Runnable refreshTask = new Runnable() { public void run() { if (!foreground || active != null || isFinishing()) return;
    final int id = ++refreshId; for (Map.Entry<Pc, TextView> entry : indicators.entrySet()) { final Pc pc = entry.getKey(); final TextView label = entry.getValue();
      // The elapsed time covers the whole preflight, meaning TLS handshake plus the health and
      // session requests, not just a ping. A PC with a wrong pin or token is therefore reported
      // the same as an unreachable one.
      probes.execute(() -> { long start = SystemClock.elapsedRealtime(); boolean ok=false; try { preflight(pc); ok=true; } catch(Exception ignored) {}
        final long elapsed = SystemClock.elapsedRealtime() - start; final boolean reachable=ok;
        runOnUiThread(() -> { if (id == refreshId && foreground && active == null && !isFinishing()) { label.setText(reachable ? "● Disponibile · " + elapsed + " ms" : "● Non raggiungibile / QR da verificare"); label.setTextColor(reachable ? 0xff12794c : 0xffb42338); } }); }); }
    // The task reschedules itself every 30 seconds. It stops on its own when a PC becomes active
    // or the Activity leaves the foreground, because the guard at the top returns before the
    // repost.
    monitor.postDelayed(this, 30_000); } };
  /**
   * linkedTask runs for the whole foreground lifetime. It polls for a newer app version and, while
   * a verified PC is open, checks the link in the background and updates the badge.
   */
  private final Runnable linkedTask = new Runnable() { public void run() {
    if (!foreground || isFinishing()) return;
    long now = SystemClock.elapsedRealtime();
    // A lastUpdatePoll of 0 means no poll has happened since creation, so the first run polls at
    // once. After that it polls at most every 900000 ms: a run 10 minutes after the last poll
    // skips it, and a run at 15 minutes or later polls again.
    if (lastUpdatePoll == 0 || now - lastUpdatePoll >= 900_000L) {
      lastUpdatePoll = now; updates.pollVersion(version -> { newerVersion = version; if (updateButton != null) { updateButton.setText(version.isEmpty() ? "v" + updates.version() : "Aggiorna " + version); updateButton.setContentDescription(version.isEmpty() ? "Controlla aggiornamenti" : "Aggiornamento disponibile " + version); } } );
    }
    // The probe is skipped while no verified PC is open or while a previous probe is still running
    // (linkProbe), but the task still reschedules with the delay ReconnectPolicy gives for the
    // current health.
    Pc pc = active; int observedGeneration = generation; if (pc == null || !verified || linkProbe) { monitor.postDelayed(this, ReconnectPolicy.pollDelay(linkHealth)); return; }
    // The outcome codes match linkHealth: 1 means preflight succeeded, 2 means a network-level
    // failure worth retrying, and 3 means any other failure such as a rejected certificate or
    // token.
    linkProbe=true; probes.execute(() -> { int outcome; Pc discovered = null;
      try { preflight(pc, 3500); outcome = 1; } catch (Exception failure) { outcome = temporaryNetworkFailure(failure) ? 2 : 3; }
      // After repeated network failures, look for the same PC (same key pin) at a new address.
      if (outcome == 2 && pc.keyPin.matches("[a-f0-9]{64}") && failedProbes >= 1 && (lastDiscovery == 0 || SystemClock.elapsedRealtime() - lastDiscovery >= 60_000)) {
        // The discovery timestamp is set before the search starts, so even a failed search holds
        // off the next one for 60 seconds. Because failedProbes is only updated later on the main
        // thread, discovery first runs on the second consecutive transient failure.
        lastDiscovery = SystemClock.elapsedRealtime();
        // resolvePc first retries the known host. If that host answers again, the link is simply
        // reported online. A different host is kept as a migration target only when its freshly
        // computed key pin equals the stored one; any failure leaves the outcome at 2.
        try { Pc found = resolvePc(pc); if (!found.host.equals(pc.host) && equalPin(found.keyPin, pc.keyPin)) discovered = found; else if (found.host.equals(pc.host)) outcome = 1; } catch(Exception ignored) {} }
      int result = outcome; Pc newAddress = discovered;
      // linkProbe is cleared before the staleness checks, so the next scheduled run can probe
      // again even when this result is discarded because the session, page or foreground state
      // changed meanwhile.
      runOnUiThread(() -> { linkProbe=false; if (observedGeneration != generation || active != pc || !foreground || isFinishing() || isDestroyed() || certificateRejected) return;
        // The failure counter resets on success and otherwise grows by one, capped at 10. A success
        // also clears a page failure, so the page kept after it can hear that it is online.
        int last = linkHealth; failedProbes = result == 1 ? 0 : Math.min(10, failedProbes + 1); if (result == 1) pageFailed = false; setLink(result);
        // A found address takes priority over the online notice. The page only receives the online
        // event on a transition into state 1 (for example 2 → 1), never on repeated successes.
        if (newAddress != null) tryIdleMigration(pc, newAddress, observedGeneration);
        else if (last != 1 && result == 1 && web != null && initialPageLoaded) notifyWebOnline(); });
    }); monitor.postDelayed(this, ReconnectPolicy.pollDelay(linkHealth)); } };

  /**
   * pin is the lowercase SHA-256 hex of the server certificate and keyPin the SHA-256 hex of its
   * public key. keyPin stays empty until preflight sees ip_recovery enabled. The host is left out
   * of json() because saved uses the host as the key for each entry.
   */
  private static class Pc { String host, pin, token, keyPin; Pc(String h, String p, String t) { this(h, p, t, ""); } Pc(String h, String p, String t, String k) { host=h; pin=p; token=t; keyPin=k == null ? "" : k; } String origin() { return "https://" + host + ":18886"; } JSONObject json() throws JSONException { return new JSONObject().put("pin", pin).put("token", token).put("keyPin", keyPin); } }

  /**
   * Converts density-independent pixels to physical pixels with rounding. For example, 48 dp at
   * density 2.0 becomes 96 px, and at 1.5 it becomes 72 px.
   */
  private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
  @Override public void onCreate(Bundle b) {
    // FLAG_SECURE keeps the window out of screenshots and the recent-apps preview, and
    // FLAG_KEEP_SCREEN_ON keeps the tablet awake. loadSaved must run before preferredPc, which
    // reads the saved map it fills.
    super.onCreate(b); getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SECURE); updates = new TabletUpdates(this); prefs = getSharedPreferences("pc-locali", MODE_PRIVATE); loadSaved(); cleanCaptureCache();
    // If the archive cannot be opened, captureArchive stays null. Native capture, recovery,
    // reconciliation and result handling all check for null before using it.
    try { captureArchive = CaptureArchive.get(this); } catch (IOException ignored) { Toast.makeText(this, "Archivio fotografico non disponibile", Toast.LENGTH_LONG).show(); }
    // With a preferred PC the app skips the home grid and starts the secure connection at once.
    Pc preferred = preferredPc(); if (preferred != null) connect(preferred); else showHome();
  }
  /**
   * Deletes only files in cache/capture that were last modified at least 30 minutes ago and are
   * named recovered-*.jpg or open-*.tmp. A file modified 31 minutes ago is removed, while one
   * modified 29 minutes ago or with another name is kept.
   */
  private void cleanCaptureCache() { File[] files = new File(getCacheDir(), "capture").listFiles(); if (files == null) return; long deadline = System.currentTimeMillis() - 30 * 60_000L; for (File f : files) if (f.isFile() && deadline >= f.lastModified() && (f.getName().startsWith("recovered-") && f.getName().endsWith(".jpg") || f.getName().startsWith("open-") && f.getName().endsWith(".tmp"))) f.delete(); }
  /**
   * Rebuilds the whole content view, which drops any previous WebView container and home grid.
   * Every connection or home change therefore starts from a fresh root, a top bar and an empty
   * body.
   */
  private void shell() { root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(BACK); setContentView(root);
    LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(dp(20), dp(10), dp(16), dp(10)); top.setBackgroundColor(NAVY);
    TextView title=new TextView(this); title.setText("Patente Studio"); title.setTextColor(Color.WHITE); title.setGravity(Gravity.CENTER_VERTICAL); title.setTypeface(null, Typeface.BOLD); title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.END); title.setTextSize(18); top.addView(title, new LinearLayout.LayoutParams(0, dp(48), 1)); linkBadge = null;
    updateButton = null;
    // The status badge, update button and tools button exist only while a PC is active. On the
    // home screen linkBadge stays null, so renderLink and setLink have nothing to draw.
    if (active != null) { linkBadge = label("● Verifica", 12); linkBadge.setSingleLine(true); linkBadge.setPadding(dp(6), 0, dp(6), 0); top.addView(linkBadge); renderLink();
      updateButton = secondary(newerVersion.isEmpty() ? "v" + updates.version() : "Aggiorna " + newerVersion, this::requestUpdate); updateButton.setContentDescription("Controlla aggiornamenti, versione " + updates.version()); top.addView(updateButton);
      Button tools = secondary("⋯", this::toolsMenu); tools.setContentDescription("Strumenti"); top.addView(tools, new LinearLayout.LayoutParams(dp(48), dp(48))); }
    // A height of 0 with weight 1 makes body fill whatever height the top bar leaves, which is
    // where the status text, home grid or WebView is later placed.
    root.addView(top); body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
  }
  private TextView label(String text, int size) { TextView v = new TextView(this); v.setText(text); v.setTextSize(size); v.setTextColor(NAVY); v.setPadding(0, dp(6), 0, dp(6)); return v; }
  private GradientDrawable surface(int fill, int stroke, int radius) { GradientDrawable d = new GradientDrawable(); d.setColor(fill); d.setCornerRadius(dp(radius)); if (stroke != 0) d.setStroke(dp(1), stroke); return d; }
  /**
   * The ripple uses a rounded surface as its content. Primary buttons get a filled blue shape with
   * no stroke, and secondary ones get a light fill with a one-dp border.
   */
  private void styleButton(Button b, boolean primary) { b.setAllCaps(false); b.setTextSize(15); b.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); b.setTextColor(primary ? Color.WHITE : NAVY); b.setMinHeight(dp(48)); b.setMinimumHeight(dp(48)); b.setMinWidth(0); b.setMinimumWidth(0); b.setPadding(dp(12), dp(10), dp(12), dp(10)); b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33245da8), surface(primary ? BLUE : 0xfff4f7fb, primary ? 0 : BORDER, 12), null)); }
  private Button button(String text, Runnable action) { Button b = new Button(this); b.setText(text); styleButton(b, true); b.setOnClickListener(v -> action.run()); return b; }
  /**
   * secondary first builds a primary button and then applies the secondary style over it, so the
   * later styleButton call decides the final look.
   */
  private Button secondary(String text, Runnable action) { Button b = button(text, action); styleButton(b, false); return b; }
  private void spaced(LinearLayout parent, View view, int bottomDp) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.bottomMargin = dp(bottomDp); parent.addView(view, p); }
  /**
   * The panel measures itself at most 800 dp wide whatever width its parent offers. On a 1200 dp
   * wide screen it is measured at 800 dp, while on a 600 dp screen it keeps the full 600 dp.
   */
  private LinearLayout homePanel() { return new LinearLayout(this) { @Override protected void onMeasure(int w, int h) { int max = dp(800), size = MeasureSpec.getSize(w); super.onMeasure(MeasureSpec.makeMeasureSpec(Math.min(size, max), MeasureSpec.EXACTLY), h); } }; }
  /**
   * Encrypts the entire saved map and keeps the previous ciphertext under pcs-secure-previous as a
   * recovery copy. It also removes the legacy plaintext "pcs" key and uses a synchronous commit.
   * If encryption or the commit fails, only a toast is shown and the in-memory map stays as it is.
   */
  private void persist() { try { String encrypted = PcVault.encrypt(saved.toString()); String oldEncrypted = prefs.getString("pcs-secure", null); SharedPreferences.Editor editor = prefs.edit(); if (oldEncrypted != null) editor.putString("pcs-secure-previous", oldEncrypted); if (!editor.putString("pcs-secure", encrypted).remove("pcs").commit()) throw new IOException("Impostazioni non salvate"); } catch (Exception e) { Toast.makeText(this, "Impossibile salvare le postazioni in modo sicuro.", Toast.LENGTH_LONG).show(); } }
  /**
   * The order matters. The encrypted copy is tried first. Failing that, a legacy plaintext map is
   * read and, if it is non-empty, immediately re-saved encrypted. If anything throws, the previous
   * ciphertext is decrypted and restored as current. If that also fails, the map starts empty and
   * the user is asked to scan the QR again.
   */
  private void loadSaved() { try { String encrypted = prefs.getString("pcs-secure", null); if (encrypted != null) { saved = new JSONObject(PcVault.decrypt(encrypted)); return; } saved = new JSONObject(prefs.getString("pcs", "{}")); if (saved.length() > 0) persist(); } catch (Exception e) { try { String previous = prefs.getString("pcs-secure-previous", null); if (previous == null) throw new IOException(); saved = new JSONObject(PcVault.decrypt(previous)); if (!prefs.edit().putString("pcs-secure", previous).commit()) throw new IOException(); Toast.makeText(this, "Postazioni recuperate dalla copia precedente.", Toast.LENGTH_LONG).show(); } catch (Exception recoveryFailure) { saved = new JSONObject(); Toast.makeText(this, "Archivio postazioni non accessibile: ripeti il QR.", Toast.LENGTH_LONG).show(); } } }
  private String pcName(Pc pc) { JSONObject item = saved.optJSONObject(pc.host); return item == null ? "PC " + pc.host : item.optString("name", "PC " + pc.host); }
  private void rename(Pc pc) { EditText input = new EditText(this); input.setSingleLine(true); input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)}); input.setText(pcName(pc));
    // The name is limited to 40 characters by the input filter. An empty name resets to the
    // default label, and nothing happens if the PC was removed while the dialog was open.
    new AlertDialog.Builder(this).setTitle("Nome postazione").setView(input).setNegativeButton("Annulla", null).setPositiveButton("Salva", (dialog, which) -> { String name = input.getText().toString().trim(); try { JSONObject item = saved.optJSONObject(pc.host); if (item != null) { item.put("name", name.isEmpty() ? "PC " + pc.host : name); persist(); showHome(); } } catch (Exception ignored) {} }).show(); }
  /**
   * Maps linkHealth to badge text and color. Any value other than 1, 2 or 3 shows the neutral
   * checking state in white.
   */
  private void renderLink() { if (linkBadge == null) return; linkBadge.setText(linkHealth == 1 ? "● Online" : linkHealth == 2 ? "● Riconnessione" : linkHealth == 3 ? "● Verifica QR" : "● Verifica"); linkBadge.setTextColor(linkHealth == 1 ? 0xffa4efc6 : linkHealth == 2 ? 0xffffb4ae : linkHealth == 3 ? 0xffffd18a : Color.WHITE); }
  private void setLink(int state) { linkHealth = state; renderLink(); }
  /**
   * A random UUID without dashes is exactly 32 lowercase hex characters, so it passes the same
   * pattern used to validate the stored value. A missing or malformed stored id is replaced once
   * and then reused on every page load.
   */
  private String stableDeviceId() { String id = prefs.getString("native-device-id", ""); if (!id.matches("[a-f0-9]{32}")) { id = java.util.UUID.randomUUID().toString().replace("-", ""); prefs.edit().putString("native-device-id", id).apply(); } return id; }
  /**
   * Moves the session to a PC found at a new address only when nothing is in progress. That means
   * no failure, no pending camera grant or chooser, no running capture and the page still on the
   * PC's origin, and the page's update-idle.js check must also answer "true".
   */
  private void tryIdleMigration(Pc pc, Pc discovered, int observedGeneration) {
    if (migrationBusy || pageFailed || certificateRejected || web == null || !initialPageLoaded || pendingCamera != null || chooser != null || captureTicket.busy() || capturePermissionPending || !sameOrigin(web.getUrl(), pc)) return;
    // If the new address is already saved with a different token, it belongs to another pairing
    // and the migration is refused.
    JSONObject known = saved.optJSONObject(discovered.host); if (known != null && !pc.token.equals(known.optString("token"))) return;
    WebView owner = web; String check; try { check = readAsset("update-idle.js"); } catch (IOException ignored) { return; }
    // migrationBusy clears itself after 2500 ms even if the script callback never arrives. The
    // callback also rejects an answer arriving 2500 ms or more after the start, so a late "true"
    // cannot trigger a reload.
    migrationBusy = true; long started = SystemClock.elapsedRealtime(); Runnable expire = () -> migrationBusy = false; monitor.postDelayed(expire, 2500);
    // connect bumps the generation and rebuilds the WebView at the new host. The counter is reset
    // first so the new session starts without inherited failures.
    try { owner.evaluateJavascript(check, value -> { monitor.removeCallbacks(expire); migrationBusy=false; if (!"true".equals(value) || SystemClock.elapsedRealtime() - started >= 2500 || observedGeneration != generation || active != pc || web != owner || !foreground || isFinishing() || chooser != null || pendingCamera != null || captureTicket.busy() || capturePermissionPending) return; failedProbes = 0; connect(discovered); }); }
    catch (Exception ignored) { monitor.removeCallbacks(expire); migrationBusy=false; }
  }
  /**
   * Incrementing refreshId makes every in-flight home probe result stale, because refreshTask only
   * applies results whose id still matches.
   */
  private void stopMonitor() { monitor.removeCallbacks(refreshTask); refreshId++; }
  /**
   * Home monitoring restarts from a clean state and only runs while the home grid is visible in
   * the foreground.
   */
  private void startMonitor() { stopMonitor(); if (foreground && active == null && !isFinishing()) monitor.post(refreshTask); }
  /**
   * Only a Wi-Fi transport on the active network counts as connected. Cache space is shown in MiB
   * using integer division, so 5,368,709,120 usable bytes show as 5120 MB. Export shares the same
   * text through a plain-text send chooser.
   */
  private void diagnostics() { ConnectivityManager manager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE); Network network = manager == null ? null : manager.getActiveNetwork(); NetworkCapabilities caps = network == null ? null : manager.getNetworkCapabilities(network); String net = caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "Connesso" : "Non rilevato"; String text = "Versione: " + updates.version() + "\nWi-Fi: " + net + "\nPostazioni: " + saved.length() + "\nFotocamera: " + (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) ? "Presente" : "Non rilevata") + "\nSpazio cache disponibile: " + (getCacheDir().getUsableSpace() / 1_048_576L) + " MB\nI controlli non registrano dati dei clienti."; new AlertDialog.Builder(this).setTitle("Diagnostica").setMessage(text).setNeutralButton("Esporta", (d, w) -> startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), "Esporta diagnostica"))).setPositiveButton("OK", null).show(); }
  /**
   * Tears down every per-page resource in order: a pending page camera request is denied, an open
   * chooser receives null, the WebView is stopped and destroyed, and any held photo file is
   * deleted.
   */
  private void stopWeb() { if (pendingCamera != null) { pendingCamera.deny(); pendingCamera=null; } cancelChooser(); if (web != null) { web.stopLoading(); web.destroy(); web=null; } if (photoFile != null) { photoFile.delete(); photoFile=null; } photoUri=null; nativeEntry = null; }
  /**
   * Uses the stored preferred host or, when exactly one PC is saved, that one. The entry is only
   * accepted with a private LAN address, a 64-character pin and a token of at least 20 characters;
   * otherwise the home grid is shown.
   */
  private Pc preferredPc() { String h = prefs.getString("preferred-host", ""); if (h.isEmpty() && saved.length() == 1) h = saved.keys().next(); JSONObject p = saved.optJSONObject(h); return p == null ? null : lanHost(h) && (p.optString("pin").length() == 64) && p.optString("token").length() >= 20 ? new Pc(h, p.optString("pin"), p.optString("token"), p.optString("keyPin")) : null; }
  /**
   * Only a PC that is present in the saved map can become the preferred host.
   */
  private void rememberPc(Pc pc) { if (saved.optJSONObject(pc.host) != null) prefs.edit().putString("preferred-host", pc.host).apply(); }
  /**
   * With no active PC the action runs at once. Otherwise the page must report idle through
   * update-idle.js within 2500 ms. The shared done flag ensures exactly one of the timeout and the
   * callback acts, and the callback re-checks that page, PC, generation and capture state are
   * unchanged before running the action.
   */
  void whenIdleForUpdate(Runnable action) { if (!foreground || isFinishing()) return; if (chooser != null || captureTicket.busy() || capturePermissionPending || pendingCamera != null) { updateBlocked(); return; } Pc idlePc = active; if (idlePc == null) { action.run(); return; } WebView idleWeb = web; int observed = generation; if (idleWeb == null || !verified || !initialPageLoaded || !sameOrigin(idleWeb.getUrl(), idlePc) || chooser != null || pendingCamera != null || captureTicket.busy() || capturePermissionPending) { updateBlocked(); return; } final boolean[] done = {false}; Runnable timeout = () -> { if (!done[0]) { done[0]=true; if (foreground && !isFinishing()) updateBlocked(); } }; monitor.postDelayed(timeout, 2500); try { idleWeb.evaluateJavascript(readAsset("update-idle.js"), value -> { if (done[0]) return; done[0]=true; monitor.removeCallbacks(timeout); if (!foreground || isFinishing()) return; if (!"true".equals(value) || idleWeb != web || idlePc != active || observed != generation || !verified || !sameOrigin(idleWeb.getUrl(), idlePc) || chooser != null || pendingCamera != null || captureTicket.busy() || capturePermissionPending) { updateBlocked(); return; } action.run(); }); } catch (Exception ignored) { monitor.removeCallbacks(timeout); timeout.run(); } }
  private void updateBlocked() { Toast.makeText(this, "Aggiorna dopo aver concluso la pratica e sincronizzato la coda.", Toast.LENGTH_LONG).show(); }
  /**
   * On the home screen the update check runs directly. With a PC open, it waits for the idle check
   * so an update cannot interrupt an unfinished practice.
   */
  private void requestUpdate() { if (!foreground || isFinishing()) return; if (active == null) { updates.check(false, () -> foreground && !isFinishing()); return; } whenIdleForUpdate(() -> updates.check(false, () -> foreground && !isFinishing())); }
  private void confirmHome() { new AlertDialog.Builder(this).setTitle("Gestione collegamento").setMessage("Usa questa funzione solo per una nuova associazione. Le acquisizioni non inviate potrebbero andare perse.").setNegativeButton("Annulla", null).setPositiveButton("Gestisci", (d,w) -> showHome()).show(); }
  /**
   * The item index selects the action. The fourth entry, link management, is only offered while a
   * PC is active, so index 3 can only come from that longer list.
   */
  private void toolsMenu() { String[] items = active == null ? new String[]{"Diagnostica", "Modalità tablet dedicato", "Controlla aggiornamenti"} : new String[]{"Diagnostica", "Modalità tablet dedicato", "Controlla aggiornamenti", "Gestione collegamento"}; new AlertDialog.Builder(this).setTitle("Strumenti · v" + updates.version()).setItems(items, (d,which) -> { if (which == 0) diagnostics(); else if (which == 1) toggleDedicated(); else if (which == 2) requestUpdate(); else confirmHome(); }).setNegativeButton("Chiudi", null).show(); }
  /**
   * Removing the preferred PC also clears preferred-host, so the next launch falls back to the
   * single-PC rule or the home grid.
   */
  private void pcMenu(Pc pc) { new AlertDialog.Builder(this).setTitle(pcName(pc)).setItems(new String[]{"Rinomina", "Rimuovi"}, (dialog, which) -> { if (which == 0) rename(pc); else new AlertDialog.Builder(this).setMessage("Rimuovere questa postazione?").setNegativeButton("Annulla", null).setPositiveButton("Rimuovi", (d, w) -> { saved.remove(pc.host); if (pc.host.equals(prefs.getString("preferred-host", ""))) prefs.edit().remove("preferred-host").apply(); persist(); showHome(); }).show(); }).show(); }
  /**
   * Bumping generation here discards any connect, probe or chooser result still in flight before
   * the WebView is torn down and the home grid is drawn.
   */
  private void showHome() { cancelReconnect(); stopMonitor(); indicators.clear(); generation++; verified=false; connecting=false; retryPending=false; stopWeb(); active=null; shell(); drawHome(); }
  private void drawHome() { stopMonitor(); indicators.clear(); body.removeAllViews();
    // Columns depend on width (at least 850 dp → 3, at least 480 dp → 2, otherwise 1) and rows on
    // height (at least 780 dp → 3, under 620 dp → 1, otherwise 2), with at most 6 cards per page.
    // A 900×700 dp screen gets 3×2 = 6 cards per page, and a 500×600 dp screen gets 2×1 = 2.
    int width=getResources().getConfiguration().screenWidthDp, height=getResources().getConfiguration().screenHeightDp; int columns = width >= 850 ? 3 : width >= 480 ? 2 : 1; int maxRows = height >= 780 ? 3 : height < 620 ? 1 : 2; int perPage = Math.min(6, columns*maxRows); List<Pc> list = new ArrayList<>(); for (Iterator<String> keys = saved.keys(); keys.hasNext();) { String host=keys.next(); JSONObject p=saved.optJSONObject(host); if (p!=null) list.add(new Pc(host,p.optString("pin"),p.optString("token"),p.optString("keyPin"))); }
    // The page count is a ceiling division with a minimum of one, and the current page is clamped
    // into range. For example, 7 PCs at 6 per page gives 2 pages, and if PCs are removed while on
    // page 2 with only 6 left, the page index falls back to the first page.
    int pageCount = Math.max(1, (list.size()+perPage-1)/perPage); homePage = Math.min(Math.max(0, homePage), pageCount-1);
    LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL); page.setPadding(dp(16), dp(10), dp(16), dp(10)); body.addView(page, new LinearLayout.LayoutParams(-1, -1));
    LinearLayout head = new LinearLayout(this); head.setGravity(Gravity.CENTER_VERTICAL); TextView h=label("Scegli postazione", 22); h.setTypeface(null, Typeface.BOLD); head.addView(h, new LinearLayout.LayoutParams(0,-2,1)); TextView c=label(list.size()+" PC", 13); c.setTextColor(MUTED); head.addView(c); page.addView(head);
    // The scan result comes back through onActivityResult, where
    // IntentIntegrator.parseActivityResult recognizes it before the capture request codes are
    // checked.
    spaced(page, button("+  Scansiona QR del PC", () -> new IntentIntegrator(this).setDesiredBarcodeFormats("QR_CODE").setPrompt("Inquadra il QR di Patente Studio sul PC").setBeepEnabled(false).setOrientationLocked(false).initiateScan()), 8);
    LinearLayout grid = new LinearLayout(this); grid.setOrientation(LinearLayout.VERTICAL); page.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1));
    // Rows are a ceiling division of the cards on this page. Missing cells in the last row are
    // filled with empty views so the cards keep equal widths. With 5 cards and 3 columns there are
    // 2 rows, and the sixth cell is blank.
    if (list.isEmpty()) { TextView empty=label("Nessuna postazione salvata. Scansiona il QR sul PC per iniziare.", 16); empty.setGravity(Gravity.CENTER); empty.setTextColor(MUTED); grid.addView(empty, new LinearLayout.LayoutParams(-1,0,1)); }
    else { int start=homePage*perPage, end=Math.min(start+perPage,list.size()); int rows=(end-start+columns-1)/columns; for (int row=0; row<rows; row++) { LinearLayout line=new LinearLayout(this); line.setOrientation(LinearLayout.HORIZONTAL); grid.addView(line,new LinearLayout.LayoutParams(-1,0,1)); for (int column=0; column<columns; column++) { int index=start+row*columns+column; LinearLayout.LayoutParams cellParams=new LinearLayout.LayoutParams(0,-1,1); cellParams.setMargins(dp(4), dp(4), dp(4), dp(4)); if (index>=end) { line.addView(new View(this), cellParams); continue; }
      // Each card's status label is registered in indicators under its Pc, which is how
      // refreshTask finds the label to update with that PC's reachability.
      Pc pc=list.get(index); LinearLayout card=new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setGravity(Gravity.CENTER_VERTICAL); card.setPadding(dp(10), dp(4), dp(10), dp(4)); card.setBackground(surface(Color.WHITE, BORDER, 14)); line.addView(card,cellParams); LinearLayout titleRow=new LinearLayout(this); titleRow.setGravity(Gravity.CENTER_VERTICAL); TextView t=label(pcName(pc), 16); t.setSingleLine(true); t.setEllipsize(TextUtils.TruncateAt.END); t.setTypeface(null, Typeface.BOLD); t.setContentDescription(pcName(pc)); titleRow.addView(t,new LinearLayout.LayoutParams(0,-2,1)); Button opt=secondary("⋯", () -> pcMenu(pc)); opt.setContentDescription("Opzioni " + pcName(pc)); titleRow.addView(opt,new LinearLayout.LayoutParams(dp(48),dp(48))); card.addView(titleRow); TextView s=label("● Verifica in corso", 12); s.setSingleLine(true); s.setEllipsize(TextUtils.TruncateAt.END); s.setPadding(0,0,0,dp(4)); s.setTextColor(MUTED); card.addView(s); indicators.put(pc, s); card.addView(button("Collega", () -> connect(pc)), new LinearLayout.LayoutParams(-1,dp(48))); } } }
    // The previous and next buttons only change homePage and redraw. drawHome's clamping keeps the
    // index valid, and each button is disabled at its end.
    if (pageCount > 1) { LinearLayout nav=new LinearLayout(this); nav.setGravity(Gravity.CENTER_VERTICAL); Button previous=secondary("‹ Precedenti", () -> { homePage--; drawHome(); }); previous.setEnabled(homePage>0); nav.addView(previous,new LinearLayout.LayoutParams(0,-2,1)); TextView label=label((homePage+1)+" / "+pageCount, 13); label.setGravity(Gravity.CENTER); nav.addView(label,new LinearLayout.LayoutParams(dp(70),-2)); Button next=secondary("Successive ›", () -> { homePage++; drawHome(); }); next.setEnabled(homePage+1<pageCount); nav.addView(next,new LinearLayout.LayoutParams(0,-2,1)); page.addView(nav); }
    // updateButton is reassigned to this footer button so the update poll callback changes its
    // text. startMonitor starts reachability checks for the newly registered labels.
    LinearLayout foot=new LinearLayout(this); foot.setGravity(Gravity.CENTER_VERTICAL); TextView version=label("v" + updates.version() + " · Rete locale", 12); version.setTextColor(MUTED); foot.addView(version,new LinearLayout.LayoutParams(0,-2,1)); updateButton=secondary(newerVersion.isEmpty() ? "Aggiornamenti" : "Aggiorna " + newerVersion, this::requestUpdate); foot.addView(updateButton); foot.addView(secondary("Strumenti", this::toolsMenu)); page.addView(foot); startMonitor();
  }
  /**
   * Only the home grid is redrawn for a new screen size. An open WebView keeps its page untouched.
   */
  @Override public void onConfigurationChanged(android.content.res.Configuration newConfig) { super.onConfigurationChanged(newConfig); if (active == null && body != null) drawHome(); }

  private static boolean lanHost(String host) { if (host == null || !host.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) return false; String[] p = host.split("\\."); int[] n = new int[4]; for (int i=0;i<4;i++){ n[i]=Integer.parseInt(p[i]); if (n[i]>255 || !String.valueOf(n[i]).equals(p[i])) return false; } int a=n[0]; return a==10 || (a==172 && n[1]>=16 && n[1]<=31) || (a==192 && n[1]==168); }
  private static Pc parseQr(String raw) throws Exception { Uri uri=Uri.parse(raw); String host=uri.getHost(); if (!"https".equals(uri.getScheme()) || !lanHost(host) || 18886 != uri.getPort() || uri.getUserInfo()!=null || uri.getQuery()!=null || !"/".equals(uri.getPath())) throw new Exception("QR non valido per la rete locale."); String fragment=uri.getFragment(); if (fragment==null) throw new Exception("QR non compatibile. Aggiorna il programma PC alla 0.8.8."); Uri f=Uri.parse("https://localhost/?" + fragment); String pin=f.getQueryParameter("pin"), pair=f.getQueryParameter("pair"); if (pin==null || !pin.matches("[a-fA-F0-9]{64}") || pair==null || !pair.matches("[A-Za-z0-9_-]{20,128}")) throw new Exception("QR senza firma del PC. Aggiorna il programma PC alla 0.8.8."); return new Pc(host, pin.toLowerCase(Locale.ROOT), pair); }
  /**
   * Produces the 64-character lowercase hex form of a SHA-256 digest, the same format the stored
   * pins use.
   */
  private static String shaHex(byte[] data) throws Exception { StringBuilder out = new StringBuilder(); for (byte value : MessageDigest.getInstance("SHA-256").digest(data)) out.append(String.format(Locale.ROOT, "%02x", value & 255)); return out.toString(); }
  /**
   * The stored value must be 64 lowercase hex characters, so an unset or malformed keyPin never
   * matches anything. The byte comparison uses MessageDigest.isEqual rather than String.equals.
   */
  private static boolean equalPin(String leftValue, String rightValue) { if (rightValue==null || !rightValue.matches("[a-f0-9]{64}")) return false; return MessageDigest.isEqual(leftValue.getBytes(StandardCharsets.US_ASCII), rightValue.getBytes(StandardCharsets.US_ASCII)); }
  // The leaf must match the QR pin (certificate or public-key hash) and carry the host IP as subject alternative name.
  private static void validateLeaf(X509Certificate cert, Pc pc) throws Exception { cert.checkValidity(); if (cert.getBasicConstraints() != -1) throw new CertificateException("CA non valida come server"); String actual=shaHex(cert.getEncoded()); String actualKey=shaHex(cert.getPublicKey().getEncoded()); if (!equalPin(actual, pc.pin) && !equalPin(actualKey, pc.keyPin)) throw new CertificateException("Identità TLS della postazione diversa dal QR"); boolean ok=false; Collection<List<?>> names=cert.getSubjectAlternativeNames(); if (names!=null) for (List<?> entry : names) if (entry.size()>=2 && Integer.valueOf(7).equals(entry.get(0)) && pc.host.equals(entry.get(1))) ok=true; if (!ok) throw new CertificateException("Indirizzo del certificato non valido"); }
  /**
   * Redirects are refused and both timeouts use the same value. Status codes that ReconnectPolicy
   * treats as transient are rethrown as SocketException, so temporaryNetworkFailure classifies
   * them as retryable, while any other non-200 status needs a new QR. Bodies larger than 65536
   * bytes are rejected before being parsed as JSON.
   */
  private static JSONObject request(Pc pc, String path, javax.net.ssl.SSLSocketFactory factory, boolean auth, int timeoutMs) throws Exception { HttpsURLConnection connection=(HttpsURLConnection)new URL(pc.origin()+path).openConnection(); try { connection.setSSLSocketFactory(factory); connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(timeoutMs); connection.setReadTimeout(timeoutMs); if (auth) connection.setRequestProperty("Authorization", "Bearer " + pc.token); int code=connection.getResponseCode(); if (ReconnectPolicy.transientHttp(code)) throw new java.net.SocketException("PC temporaneamente non disponibile"); if (code != HttpsURLConnection.HTTP_OK) throw new IOException("PC: richiesta rifiutata. Ripeti il QR."); try (InputStream in=connection.getInputStream(); ByteArrayOutputStream out=new ByteArrayOutputStream()) { byte[] buffer=new byte[2048]; int read; while ((read=in.read(buffer))!=-1) { if (out.size()+read>65536) throw new IOException("Risposta non valida"); out.write(buffer,0,read); } return new JSONObject(out.toString("UTF-8")); } } finally { connection.disconnect(); } }
  private static Pc preflight(Pc pc) throws Exception { return preflight(pc, 6000); }
  /**
   * The custom trust manager accepts only a leaf that passes validateLeaf and records it for later
   * use; client-certificate checks always fail. The PC version is rejected below 0.8.8, so "0.8.7"
   * fails while "0.9.0" passes, and a missing or malformed version skips the check. The returned
   * Pc carries the certificate pin recomputed from the live leaf, and keyPin only when the PC
   * reports ip_recovery.
   */
  private static Pc preflight(Pc pc, int timeoutMs) throws Exception { final AtomicReference<X509Certificate> validatedLeaf = new AtomicReference<>(); if (!lanHost(pc.host)) throw new IOException("Indirizzo non locale"); SSLContext ssl=SSLContext.getInstance("TLS"); ssl.init(null, new TrustManager[]{new X509TrustManager() { public void checkClientTrusted(X509Certificate[] c, String t) throws CertificateException { throw new CertificateException(); } public void checkServerTrusted(X509Certificate[] c, String t) throws CertificateException { try { if (c==null || c.length==0) throw new CertificateException("Certificato assente"); validateLeaf(c[0], pc); validatedLeaf.set(c[0]); } catch (Exception e) { throw new CertificateException(e); } } public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; } }}, null); JSONObject health=request(pc,"/api/health",ssl.getSocketFactory(),false,timeoutMs); if (!APP_ID.equals(health.optString("app_id"))) throw new IOException("Non è un PC Patente Studio"); String version=health.optString("version",""); if (version.matches("[0-9]{1,5}\\.[0-9]{1,5}\\.[0-9]{1,5}")) { String[] p=version.split("\\."); if (Integer.parseInt(p[0])==0 && (Integer.parseInt(p[1])<8 || (Integer.parseInt(p[1])==8 && Integer.parseInt(p[2])<8))) throw new IOException("Aggiorna Patente Studio PC alla 0.8.8 o successiva"); } JSONObject session=request(pc,"/api/session",ssl.getSocketFactory(),true,timeoutMs); if (!"capture".equals(session.optString("role"))) throw new IOException("QR non autorizzato per tablet"); X509Certificate leaf=validatedLeaf.get(); if (leaf == null) throw new CertificateException("Identità della postazione non disponibile"); String keyPin = health.optBoolean("ip_recovery", false) ? shaHex(leaf.getPublicKey().getEncoded()) : ""; return new Pc(pc.host, shaHex(leaf.getEncoded()), pc.token, keyPin); }
  /**
   * Without a stored key pin any failure is final. With one, each other discovered host is tried
   * with a shorter 1800 ms timeout and accepted only if its fresh key pin matches. If none
   * matches, the original failure is rethrown so the caller classifies the real problem.
   */
  private Pc resolvePc(Pc expected) throws Exception { try { return preflight(expected); } catch (Exception failure) { if (!expected.keyPin.matches("[a-f0-9]{64}")) throw failure; for (String host : discoverAddresses()) { if (host.equals(expected.host)) continue; try { Pc candidate = preflight(new Pc(host, expected.pin, expected.token, expected.keyPin), 1800); if (equalPin(candidate.keyPin, expected.keyPin)) return candidate; } catch (Exception ignored) {} } throw failure; } }
  // Broadcasts a random nonce to the local subnets on port 18887 and collects the hosts that echo it back.
  private Set<String> discoverAddresses() { Set<String> found = new LinkedHashSet<>(); ConnectivityManager manager=(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE); Network network=manager==null?null:manager.getActiveNetwork(); NetworkCapabilities caps=network==null?null:manager.getNetworkCapabilities(network); if (caps==null || (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && !caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) || caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return found; LinkProperties properties=manager.getLinkProperties(network); if (properties == null) return found;
    try (DatagramSocket socket = new DatagramSocket()) { network.bindSocket(socket); socket.setBroadcast(true); byte[] nonce = new byte[16]; new SecureRandom().nextBytes(nonce); StringBuilder hex = new StringBuilder(); for (byte value : nonce) hex.append(String.format(Locale.ROOT, "%02x", value & 255)); byte[] probe = ("PSDISCOVER1 " + hex).getBytes(StandardCharsets.US_ASCII); Set<InetAddress> targets = new LinkedHashSet<>(); for (LinkAddress link : properties.getLinkAddresses()) { InetAddress address = link.getAddress(); int prefix = link.getPrefixLength(); if (address instanceof Inet4Address && lanHost(address.getHostAddress()) && prefix >= 8 && prefix <= 30) { byte[] raw = address.getAddress(); int value = ((raw[0] & 255) << 24) | ((raw[1] & 255) << 16) | ((raw[2] & 255) << 8) | (raw[3] & 255); int broadcast = value | (-1 >>> prefix); targets.add(InetAddress.getByAddress(new byte[]{(byte)(broadcast>>>24),(byte)(broadcast>>>16),(byte)(broadcast>>>8),(byte)broadcast})); } }
      // Replies are collected for up to 1600 ms or until six hosts are found. A reply counts only
      // if it comes from port 18887 at a private address and is a byte-exact echo of the probe
      // including the random nonce. Any error returns whatever has been found so far.
      if (targets.isEmpty()) return found; for (InetAddress target : targets) socket.send(new DatagramPacket(probe, probe.length, target, 18887)); long deadline=SystemClock.elapsedRealtime()+1600; while (found.size()<6 && SystemClock.elapsedRealtime()<deadline) { socket.setSoTimeout((int)Math.max(1, deadline-SystemClock.elapsedRealtime())); byte[] buffer=new byte[128]; DatagramPacket reply=new DatagramPacket(buffer, buffer.length); try { socket.receive(reply); } catch (java.net.SocketTimeoutException end) { break; } String host=reply.getAddress().getHostAddress(); if (reply.getPort()==18887 && lanHost(host) && reply.getLength()==probe.length && MessageDigest.isEqual(probe, Arrays.copyOf(buffer, reply.getLength()))) found.add(host); } } catch (Exception ignored) {} return found; }
  private void connect(Pc pc) { connect(pc, 0); }
  /**
   * Walks the cause chain from the outside in, and the first recognized type decides. A TLS or
   * certificate failure at any level is never retried, while connect, timeout, no-route and other
   * socket failures are. Unrecognized chains count as permanent.
   */
  private static boolean temporaryNetworkFailure(Throwable input) { Throwable current=input; while (current != null) { if (current instanceof javax.net.ssl.SSLException || current instanceof CertificateException) return false; if (current instanceof java.net.ConnectException || current instanceof java.net.SocketTimeoutException || current instanceof java.net.NoRouteToHostException || current instanceof java.net.SocketException) return true; current = current.getCause(); } return false; }
  /**
   * Never overwrites a host saved under a different token. Other hosts saved with the same token
   * are removed and their name is carried over, so a PC that changed address keeps a single entry
   * with its label.
   */
  private void saveVerifiedPc(Pc pc) throws JSONException { JSONObject existing=saved.optJSONObject(pc.host); if (existing != null && !pc.token.equals(existing.optString("token"))) return; String name=pcName(pc); List<String> obsolete=new ArrayList<>(); for (Iterator<String> keys=saved.keys(); keys.hasNext();) { String host=keys.next(); JSONObject value=saved.optJSONObject(host); if (!host.equals(pc.host) && value!=null && pc.token.equals(value.optString("token"))) { name=value.optString("name", name); obsolete.add(host); } } for (String host: obsolete) saved.remove(host); saved.put(pc.host, pc.json().put("name", name)); persist(); }
  /**
   * Resets all per-session state and bumps generation before starting the background preflight, so
   * results from an earlier attempt are ignored. Success saves the PC, marks it verified and opens
   * the page at the resolved host. Failure shows a retry button and, only for transient errors,
   * schedules an automatic reconnect that passes the attempt count along.
   */
  private void connect(final Pc pc, final int attempt) { cancelReconnect(); pageFailed=false; certificateRejected=false; stopMonitor(); final int observed=++generation; connecting=true; retryPending=false; initialPageLoaded=false; failedProbes=0; stopWeb(); verified=false; active=pc; setLink(0); shell(); status=label("Collegamento sicuro al PC…",18); status.setPadding(dp(24),dp(24),dp(24),dp(24)); body.addView(status); new Thread(() -> { try { final Pc resolved=resolvePc(pc); runOnUiThread(() -> { if (observed!=generation || isFinishing()) return; active=resolved; connecting=false; retryPending=false; try { saveVerifiedPc(resolved); rememberPc(resolved); } catch(Exception ignored) {} verified=true; setLink(1); if (!resolved.host.equals(pc.host)) Toast.makeText(this, "Postazione ritrovata in sicurezza al nuovo indirizzo.", Toast.LENGTH_LONG).show(); openWeb(resolved); }); } catch(Exception e) { runOnUiThread(() -> { if (observed!=generation || isFinishing()) return; connecting=false; boolean temporary=temporaryNetworkFailure(e); retryPending=temporary; setLink(temporary ? 2 : 3); status.setText(temporary ? "PC temporaneamente non disponibile. Riconnessione automatica in corso…" : "Collegamento da verificare. Apri Strumenti → Gestione collegamento se occorre un nuovo QR."); body.addView(button("Riprova ora", () -> connect(pc))); if (temporary) scheduleReconnect(pc, observed, attempt); }); } }).start(); }
  private void cancelReconnect() { if (reconnectTask != null) { monitor.removeCallbacks(reconnectTask); reconnectTask = null; } }
  /**
   * The next attempt number is capped at 3, and the delay comes from ReconnectPolicy for the
   * current attempt. When the task fires it re-checks that the same session is still waiting and
   * not connecting, verified or certificate-rejected before reconnecting.
   */
  private void scheduleReconnect(final Pc pc, final int observed, final int attempt) { cancelReconnect(); if (!foreground || isFinishing() || isDestroyed() || !retryPending || certificateRejected) return; reconnectTask = () -> { reconnectTask=null; if (!foreground || isFinishing() || isDestroyed() || observed != generation || active != pc || verified || connecting || !retryPending || certificateRejected) return; connect(pc, Math.min(3, attempt+1)); }; monitor.postDelayed(reconnectTask, ReconnectPolicy.retryDelay(attempt)); }
  /**
   * Sends a synthetic online event to the page, but only when the visible page is the verified,
   * fully loaded one for the active PC's origin.
   */
  private void notifyWebOnline() { WebView visible = web; if (visible != null && verified && initialPageLoaded && !pageFailed && active != null && sameOrigin(visible.getUrl(), active)) visible.evaluateJavascript("window.dispatchEvent(new Event('online'))", null); }
  /**
   * Compares scheme, host, port 18886 and the absence of user info. Any parsing exception counts
   * as a different origin.
   */
  private boolean sameOrigin(String raw, Pc pc) { try { Uri uri=Uri.parse(raw); return "https".equals(uri.getScheme()) && pc.host.equals(uri.getHost()) && uri.getPort()==18886 && uri.getUserInfo()==null; } catch(Exception ignored){ return false; } }
  /**
   * The PatenteDraft channel is limited to the PC's origin, and its DraftVault is created for this
   * PC's token. Without web-message listener support the page gets no local draft storage.
   */
  private void bindDraftVault(WebView view, Pc pc) {
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
    try {
      final DraftVault vault = new DraftVault(this, pc.token);
      WebViewCompat.addWebMessageListener(view, "PatenteDraft", Collections.singleton(pc.origin()), (WebView sender, WebMessageCompat message, Uri origin, boolean frame, JavaScriptReplyProxy reply) -> {
        // Only main-frame messages from the current verified page of this PC are served.
        if (!frame || sender != web || active != pc || !verified || !sameOrigin(origin.toString(), pc) || isFinishing()) return;
        // Messages longer than 12,582,912 characters (12 × 1,048,576) are ignored without a reply.
        String raw = message.getData(); if (raw == null || raw.length() > 12_582_912) return;
        try {
          final JSONObject request = new JSONObject(raw); final String id = request.getString("id"); final String op = request.getString("op");
          // Malformed ids and any operation other than get or put are dropped silently, so the
          // page receives no reply for them.
          if (!id.matches("[A-Za-z0-9-]{1,80}") || !("get".equals(op) || "put".equals(op))) return;
          // The current photo file and generation are captured so the reply step can tell whether
          // that photo still belongs to the same session.
          final File ownedBefore = photoFile; final int sessionBefore = generation;
          // Vault reads and writes run one at a time on draftIO, so puts land in the order
          // received. Every reply echoes the id. "empty" is true when the saved state has a null
          // draft and no pending items.
          draftIO.execute(() -> { JSONObject response = new JSONObject(); try { response.put("id", id); if ("get".equals(op)) response.put("state", vault.read()); else { JSONObject next = request.getJSONObject("state"); vault.write(next); response.put("empty", next.isNull("draft") && next.getJSONArray("pending").length() == 0); } response.put("ok", true); } catch (Exception failed) { try { response.put("id", id).put("ok", false).put("error", "Archivio locale non disponibile"); } catch (Exception ignored) {} }
            // When the page has saved an empty state and the same photo is still held with no
            // chooser or capture running, the leftover local photo is deleted. The reply is posted
            // only if page, PC and verification are unchanged.
            runOnUiThread(() -> { if (sender != web || active != pc || !verified || isFinishing()) return; try { if (response.optBoolean("ok") && response.optBoolean("empty") && chooser == null && photoFile != null && photoFile == ownedBefore && generation == sessionBefore && !captureTicket.busy()) { photoFile.delete(); photoFile = null; photoUri = null; } reply.postMessage(response.toString());} catch (Exception ignored) {} }); });
        } catch (Exception ignored) {}
      });
    } catch (Exception ex) { Toast.makeText(this, "Recupero locale non disponibile. Verifica Android System WebView.", Toast.LENGTH_LONG).show(); }
  }
  /**
   * If lock-task mode is already active this call leaves it. Otherwise the user confirms before
   * startLockTask, and any failure only shows a toast.
   */
  private void toggleDedicated() { try { ActivityManager manager=(ActivityManager)getSystemService(ACTIVITY_SERVICE); if (manager != null && manager.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE) { stopLockTask(); return; } new AlertDialog.Builder(this).setTitle("Tablet dedicato").setMessage("Android può fissare Patente Studio sullo schermo. Segui le istruzioni del dispositivo per attivarlo e uscire.").setNegativeButton("Annulla", null).setPositiveButton("Attiva", (d,w)->{ try { startLockTask(); } catch (Exception ignored) { Toast.makeText(this, "Blocco schermo non disponibile", Toast.LENGTH_LONG).show(); } }).show(); } catch (Exception ignored) { Toast.makeText(this, "Blocco schermo non disponibile", Toast.LENGTH_LONG).show(); } }
  private void hideKeyboard() { if (web == null) return; InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); if (manager != null) manager.hideSoftInputFromWindow(web.getWindowToken(), 0); }
  /**
   * The PatenteKeyboard channel accepts only the exact message "hide" from the current page's main
   * frame and closes the soft keyboard.
   */
  private void bindKeyboard(WebView view, Pc pc) { if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return; try { WebViewCompat.addWebMessageListener(view, "PatenteKeyboard", Collections.singleton(pc.origin()), (WebView sender, WebMessageCompat message, Uri origin, boolean frame, JavaScriptReplyProxy reply) -> { if (!frame || sender != web || active != pc || !verified || isFinishing() || !sameOrigin(origin.toString(), pc)) return; if ("hide".equals(message.getData())) hideKeyboard(); }); } catch (RuntimeException ignored) {} }
  /**
   * The listeners and the document-start script are installed before loadUrl so they apply from
   * the first load. File access, caching, mixed content and remote debugging are turned off, and
   * the user-agent suffix tells the page it runs inside this app.
   */
  private void openWeb(final Pc pc) { body.removeAllViews(); web=new WebView(this); bindDraftVault(web, pc); bindKeyboard(web, pc); installPenStart(web, pc); failureDialog=false; web.clearSslPreferences(); body.addView(web,new LinearLayout.LayoutParams(-1,-1)); WebSettings s=web.getSettings(); s.setUserAgentString(s.getUserAgentString() + " PatenteStudioAndroid/1.0.20"); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setAllowFileAccess(false); s.setAllowContentAccess(true); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); s.setMediaPlaybackRequiresUserGesture(false); s.setCacheMode(WebSettings.LOAD_NO_CACHE); s.setJavaScriptCanOpenWindowsAutomatically(false); WebView.setWebContentsDebuggingEnabled(false);
    // The PC certificate is self-signed: only an untrusted-issuer error is tolerated, and only for the pinned leaf.
    web.setWebViewClient(new WebViewClient() { @Override public void onPageFinished(WebView v, String url) { if (verified && active==pc && web==v && sameOrigin(url, pc) && !failureDialog && !pageFailed && !certificateRejected) { initialPageLoaded = true; applyCaptureStyle(v); } } @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) { if (r.isForMainFrame()) connectionError(v, pc, ReconnectPolicy.transientWebError(e.getErrorCode())); } @Override public void onReceivedHttpError(WebView v, WebResourceRequest r, WebResourceResponse e) { if (r.isForMainFrame()) connectionError(v, pc, ReconnectPolicy.transientHttp(e.getStatusCode())); } @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail detail) { if (web == v) { web=null; body.removeView(v); v.destroy(); connect(pc); Toast.makeText(MainActivity.this, "Ripristino della sessione in corso.", Toast.LENGTH_LONG).show(); } return true; } @Override public void onReceivedSslError(WebView v, android.webkit.SslErrorHandler h, android.net.http.SslError err) { try { if (!verified || active != pc || !sameOrigin(err.getUrl(), pc) || !err.hasError(android.net.http.SslError.SSL_UNTRUSTED)) throw new CertificateException(); for (int code=0; code<=android.net.http.SslError.SSL_MAX_ERROR; code++) if (code != android.net.http.SslError.SSL_UNTRUSTED && err.hasError(code)) throw new CertificateException(); Bundle bundle=android.net.http.SslCertificate.saveState(err.getCertificate()); byte[] encoded= bundle==null ? null : bundle.getByteArray("x509-certificate"); if (encoded==null) throw new CertificateException(); validateLeaf((X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded)), pc); h.proceed(); } catch(Exception ignored) { h.cancel(); if (v == web && active == pc) { certificateRejected=true; pageFailed=true; retryPending=false; cancelReconnect(); setLink(3); if (foreground) Toast.makeText(MainActivity.this, "Certificato PC non corrispondente. Verifica il QR.", Toast.LENGTH_LONG).show(); } } } @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) { if (sameOrigin(r.getUrl().toString(), pc)) return null; return new WebResourceResponse("text/plain", "utf-8", 403, "Blocked", Collections.emptyMap(), new ByteArrayInputStream(new byte[0])); } @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) { return !sameOrigin(r.getUrl().toString(), pc); } });
    // Only video capture requested by the PC's origin on a verified page is granted, and only that
    // one resource even if more are requested. Without the Android camera permission the request
    // waits in pendingCamera until onRequestPermissionsResult grants or denies it.
    web.setWebChromeClient(new WebChromeClient() { @Override public void onPermissionRequest(PermissionRequest request) { runOnUiThread(() -> { if (!verified || active != pc || !sameOrigin(request.getOrigin().toString(), pc) || !Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) { request.deny(); return; } if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}); else { pendingCamera=request; requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION); } }); } @Override public void onPermissionRequestCanceled(PermissionRequest request) { if (pendingCamera == request) pendingCamera=null; } @Override public boolean onShowFileChooser(WebView v, final ValueCallback<Uri[]> cb, FileChooserParams p) {
        // A second chooser, a running capture, a pending permission or a launch in progress makes
        // the new request end at once with null, so two captures never overlap.
        if (!verified || active != pc || v != web || !sameOrigin(v.getUrl(), pc) || chooser != null || captureTicket.busy() || capturePermissionPending || launchingChooser) { cb.onReceiveValue(null); return true; }
        // These fields tie the chooser to this page, PC and generation, which validChooser
        // compares on every later step.
        chooser = cb; chooserOwner = v; chooserPc = pc; chooserGeneration = generation;
        // The page is asked for the client's name, capture mode and acquisition epoch. The binding
        // returned is a digest of the token and the name pair, or null.
        readChooserIdentity(cb, binding -> {
          // The answer is ignored if this chooser has already been replaced or cancelled.
          if (chooser != cb) return;
          if (!validChooser()) { cancelChooser(); return; }
          // A null binding means the page was not on the first capture step, had no epoch,
          // answered with bad data or timed out.
          if (binding == null) { cancelChooser(); Toast.makeText(MainActivity.this, "Verifica prima nome e cognome del cliente.", Toast.LENGTH_LONG).show(); return; }
          chooserBinding = binding;
          hideKeyboard();
          // The action was fixed from the page's mode on the first identity read. "camera" goes to
          // native capture, "recover" goes to the archive, and anything else opens the picker.
          if ("camera".equals(chooserAction)) {
            // Request code 303 brings the answer back to onRequestPermissionsResult, which resumes
            // captureNative or cancels the chooser.
            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) captureNative();
            else { capturePermissionPending = true; try { requestPermissions(new String[]{Manifest.permission.CAMERA}, 303); } catch (Exception ignored) { capturePermissionPending=false; cancelChooser(); } }
          } else if ("recover".equals(chooserAction)) recoverNative(cb);
          else pickNative();
        });
        // Returning true tells the WebView that this code now owns cb and will answer it, possibly
        // with null.
        return true; } });
    final WebView startedWeb = web; final int startedGeneration = generation;
    // After 18 seconds on the same page and generation with loading below 100%, a warning appears.
    // The page is deliberately not reloaded, so typed data is kept.
    new Handler(Looper.getMainLooper()).postDelayed(() -> { if (generation == startedGeneration && web == startedWeb && active == pc && !isFinishing() && startedWeb.getProgress() < 100) Toast.makeText(this, "Caricamento lento. Verifica Wi-Fi e PC; la schermata non viene ricaricata automaticamente.", Toast.LENGTH_LONG).show(); }, 18000);
    // The pairing token, device id and version travel in the URL fragment, which browsers do not
    // send to the server in the HTTP request. The page reads them itself.
    web.loadUrl(pc.origin()+"/#pair="+Uri.encode(pc.token)+"&client=android&device="+stableDeviceId()+"&version="+Uri.encode(updates.version()));
  }
  /**
   * Reads a bundled asset fully and decodes it as UTF-8. A missing asset throws IOException to the
   * caller.
   */
  private String readAsset(String path) throws IOException { try (InputStream stream = getAssets().open(path); ByteArrayOutputStream output = new ByteArrayOutputStream()) { byte[] buffer = new byte[4096]; int read; while ((read = stream.read(buffer)) != -1) output.write(buffer,0,read); return new String(output.toByteArray(), StandardCharsets.UTF_8); } }
  /**
   * The script is registered for the PC's origin only and runs before page scripts. If the feature
   * is missing or the asset can't be read, signing starts without it.
   */
  private void installPenStart(WebView view, Pc pc) { try { if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) WebViewCompat.addDocumentStartJavaScript(view, readAsset("signature-start.js"), Collections.singleton(pc.origin())); } catch (IOException | RuntimeException ignored) {} }
  /**
   * The CSS is injected only when a captureScreen element exists, and the style element is looked
   * up by id so repeated page-finished events replace its text rather than add new ones.
   * JSONObject.quote turns the CSS into a JS string literal. The four scripts then run in this
   * fixed order.
   */
  private void applyCaptureStyle(WebView view) { try (InputStream s = getAssets().open("tablet-capture.css"); ByteArrayOutputStream o = new ByteArrayOutputStream()) { byte[] b=new byte[4096]; int n; while ((n=s.read(b))!=-1) o.write(b,0,n); String css=new String(o.toByteArray(), StandardCharsets.UTF_8); view.evaluateJavascript("(function(){var c=document.getElementById('captureScreen');if(!c)return;document.documentElement.classList.add('ps-native-compact');var s=document.getElementById('ps-native-compact-style');if(!s){s=document.createElement('style');s.id='ps-native-compact-style';document.head.appendChild(s);}s.textContent="+JSONObject.quote(css)+";})()", null); view.evaluateJavascript(readAsset("signature.js"), null); view.evaluateJavascript(readAsset("photo-background.js"), null); view.evaluateJavascript(readAsset("operator-flow.js"), null); view.evaluateJavascript(readAsset("acquisition-epoch.js"), null); } catch (IOException ignored) {} }
  /**
   * Before the first page load, a transient failure schedules a fresh reconnect and any other
   * failure shows a retry screen. After a load, the page is kept and a single dialog (guarded by
   * failureDialog) offers to stay, check the network or reload.
   */
  private void connectionError(final WebView view, final Pc pc, boolean transientFailure) { if (web != view || active != pc || isFinishing() || isDestroyed()) return; pageFailed = true; final boolean temporary = transientFailure && !certificateRejected; setLink(temporary ? 2 : 3); if (!initialPageLoaded) { verified=false; retryPending=temporary; if (temporary) scheduleReconnect(pc, generation, 0); else { cancelReconnect(); body.removeAllViews(); body.addView(label("Collegamento da verificare. Controlla la rete o il QR.", 18)); body.addView(button("Riprova", () -> connect(pc))); } return; } if (!foreground || failureDialog) return; failureDialog=true; new AlertDialog.Builder(this).setTitle("Collegamento interrotto").setMessage("La pratica potrebbe contenere dati non salvati. Resta qui oppure ricarica soltanto se necessario.").setNegativeButton("Resta qui", (d,w)->failureDialog=false).setPositiveButton("Verifica rete", (d,w)->{ failureDialog=false; probeConnection(view,pc); }).setNeutralButton("Ricarica", (d,w)->{ failureDialog=false; confirmReload(view,pc); }).setOnCancelListener(d->failureDialog=false).show(); }
  /**
   * The retrying flag allows only one manual check at a time. A reachable PC sets the badge online
   * and sends the page the online event without reloading it.
   */
  private void probeConnection(final WebView view, final Pc pc) { if (retrying || web != view || active != pc) return; retrying=true; final int observed=generation; new Thread(() -> { boolean ok=false; try { preflight(pc); ok=true; } catch(Exception ignored) {} final boolean reachable=ok; runOnUiThread(() -> { retrying=false; if (observed != generation || web != view || active != pc || isFinishing()) return; final Toast msg = reachable ? Toast.makeText(MainActivity.this, "PC raggiungibile.", Toast.LENGTH_SHORT) : Toast.makeText(MainActivity.this, "PC non raggiungibile. La pratica resta aperta; verifica la rete.", Toast.LENGTH_LONG); if (reachable) { pageFailed=false; setLink(1); notifyWebOnline(); } msg.show(); }); }).start(); }
  /**
   * The check is repeated inside the positive button because the page or PC may have changed while
   * the dialog was open.
   */
  private void confirmReload(final WebView view, final Pc pc) { if (view != web || pc != active || isFinishing()) return; new AlertDialog.Builder(this).setTitle("Ricaricare la pratica?").setMessage("Le modifiche non salvate potrebbero andare perse.").setNegativeButton("Resta qui", null).setPositiveButton("Ricarica", (d,w)->{ if (view != web || pc != active || isFinishing()) return; connect(pc); }).show(); }
  /**
   * The page script returns null unless the capture screen and its first step are visible and an
   * epoch exists. It also reads and clears the one-shot capture mode. The first read fixes epoch,
   * client label and action, and later reads with a different epoch yield null. The binding is the
   * hex of RecoveryBinding.digest over token, surname and name, and a 2500 ms timeout also yields
   * null.
   */
  private void readChooserIdentity(ValueCallback<Uri[]> callback, Consumer<String> result) { if (chooser != callback || !validChooser()) { result.accept(null); return; } final WebView owner = web; final Pc identityPc = active; final int observed = generation; final boolean[] done = {false}; Runnable timeout = () -> { if (!done[0]) { done[0]=true; result.accept(null); } }; monitor.postDelayed(timeout, 2500); try { owner.evaluateJavascript("(function(){var r=document.getElementById('captureScreen'),p=r&&r.querySelector('.capture-step[data-page=\"1\"]'),s=document.getElementById('surname'),n=document.getElementById('firstName');if(!r||!p||r.classList.contains('hidden')||p.classList.contains('hidden')||!s||!n)return null;var f=document.getElementById('photoUpload'),mode=f&&f.dataset.psCaptureMode;if(f)delete f.dataset.psCaptureMode;var epoch=window.psAcquisitionEpoch&&window.psAcquisitionEpoch();if(!epoch)return null;return {surname:s.value.trim(),name:n.value.trim(),mode:mode||'gallery',epoch:epoch};})()", value -> { if (done[0]) return; done[0]=true; monitor.removeCallbacks(timeout); if (chooser != callback || !validChooser() || owner != web || identityPc != active || observed != generation) { result.accept(null); return; } String binding = null; try { JSONObject identity = new JSONObject(value); String surname = identity.getString("surname"), name = identity.getString("name"), epoch=identity.getString("epoch"); if (!epoch.matches("[a-f0-9]{32}") || (chooserEpoch != null && !chooserEpoch.equals(epoch))) throw new SecurityException("Acquisizione cambiata"); if (chooserEpoch == null) { chooserEpoch=epoch; chooserWho=name+" "+surname; chooserAction=identity.optString("mode", "gallery"); } binding = RecoveryBinding.hex(RecoveryBinding.digest(identityPc.token, surname, name)); } catch (Exception ignored) {} result.accept(binding); }); } catch (Exception ignored) { monitor.removeCallbacks(timeout); timeout.run(); } }
  /**
   * A chooser stays valid only while its page, PC and generation are still current, the session is
   * verified, the Activity is alive and the page is still on the PC's origin.
   */
  private boolean validChooser() { return chooser != null && chooserOwner == web && chooserPc == active && verified && chooserGeneration == generation && !isFinishing() && !isDestroyed() && web != null && sameOrigin(web.getUrl(), active); }
  /**
   * Resets every chooser field to its idle value, with the action falling back to "gallery".
   */
  private void clearChooser() { chooser = null; chooserOwner = null; chooserPc = null; chooserGeneration = -1; chooserEpoch = null; chooserBinding = null; chooserWho = ""; chooserAction = "gallery"; }
  /**
   * The identity is read again right before delivery. If the name or epoch changed since the photo
   * was taken, the file is deleted and the chooser cancelled. On a match, the photo becomes the
   * held photoFile, and the chooser is cleared before the callback so the page can open a new one
   * right away.
   */
  private void deliverBound(ValueCallback<Uri[]> callback, Uri uri, File file, String expectedBinding) { readChooserIdentity(callback, currentBinding -> { if (chooser != callback || !validChooser() || expectedBinding == null || !expectedBinding.equals(currentBinding)) { if (file != null) file.delete(); if (chooser == callback) cancelChooser(); Toast.makeText(MainActivity.this, "Pratica cambiata: fotografia non associata.", Toast.LENGTH_LONG).show(); return; } if (photoFile != null && photoFile != file) photoFile.delete(); photoFile = file; clearChooser(); photoUri=null; callback.onReceiveValue(new Uri[]{uri}); }); }
  /**
   * Acts only if this callback is still the open chooser, so a late archive error cannot cancel a
   * newer one.
   */
  private void archiveError(ValueCallback<Uri[]> callback) { if (chooser != callback) return; cancelChooser(); Toast.makeText(this, "Recupero locale non disponibile. La fotografia non viene associata automaticamente.", Toast.LENGTH_LONG).show(); }
  /**
   * The archive copy is checked on photoIO: it must be a JPEG of at most 100,000,000 pixels. For
   * previews the sample size doubles until the longer side fits in 800, so a 4000×3000 photo uses
   * 8, giving 500×375. Without a preview the copy is delivered directly. With one, the user
   * confirms, and dismissing the dialog recycles the bitmap.
   */
  private void openArchived(ValueCallback<Uri[]> callback, CaptureArchive.Entry entry, String expectedBinding, boolean preview) { try { photoIO.execute(() -> { File copy=null; Bitmap bitmap=null; try { copy=captureArchive.open(entry, expectedBinding); Uri uri=FileProvider.getUriForFile(this, getPackageName()+".files", copy); BitmapFactory.Options bounds=new BitmapFactory.Options(); bounds.inJustDecodeBounds=true; BitmapFactory.decodeFile(copy.getPath(), bounds); long pixels=(long)bounds.outWidth*bounds.outHeight; if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || !"image/jpeg".equals(bounds.outMimeType) || pixels > 100_000_000L) throw new IOException("Foto non leggibile o troppo grande"); if (preview) { bounds.inSampleSize=1; while (Math.max(bounds.outWidth,bounds.outHeight)/bounds.inSampleSize > 800) bounds.inSampleSize*=2; bounds.inJustDecodeBounds=false; bitmap=BitmapFactory.decodeFile(copy.getPath(), bounds); if (bitmap==null) throw new IOException("Foto non leggibile"); } final File deliveredCopy=copy; final Bitmap deliveredBitmap=bitmap; runOnUiThread(() -> { if (chooser != callback || !validChooser()) { deliveredCopy.delete(); if (deliveredBitmap != null) deliveredBitmap.recycle(); return; } if (!preview) { deliverBound(callback, uri, deliveredCopy, expectedBinding); return; } ImageView image=new ImageView(this); image.setAdjustViewBounds(true); image.setMaxHeight(dp(360)); image.setImageBitmap(deliveredBitmap); AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Verifica foto: " + chooserWho).setMessage("Verifica visivamente che sia il cliente corretto, anche in caso di omonimia. Nessun invio automatico.").setView(image).setNegativeButton("Annulla", (d,w)->{ deliveredCopy.delete(); cancelChooser(); }).setPositiveButton("Usa questa foto", (d,w)->deliverBound(callback, uri, deliveredCopy, expectedBinding)).setOnCancelListener(d->{ deliveredCopy.delete(); cancelChooser(); }).create(); dialog.setOnDismissListener(d->{ image.setImageDrawable(null); deliveredBitmap.recycle(); }); dialog.show(); }); } catch (Exception error) { if (copy != null) copy.delete(); runOnUiThread(() -> archiveError(callback)); } }); } catch (RejectedExecutionException ignored) { cancelChooser(); } }
  /**
   * The ticket is invalidated before the page gets null, so a late camera result is ignored. The
   * chooser fields are cleared before the callback so a new request from the page finds the
   * chooser free.
   */
  private void cancelChooser() { captureTicket.invalidate(); ValueCallback<Uri[]> old=chooser; clearChooser(); if (old != null) try { old.onReceiveValue(null); } catch (RuntimeException ignored) {} }
  /**
   * Request codes come from a persisted counter starting at 1000. The counter is committed before
   * use so the next launch gets a new code. Once CaptureTicket.reserved refuses a value, no
   * further captures can start.
   */
  private int nextCaptureRequest() throws IOException { int request=prefs.getInt("native-request-next", 1000); if (!CaptureTicket.reserved(request)) throw new IOException("Limite richieste raggiunto"); if (!prefs.edit().putInt("native-request-next", request+1).commit()) throw new IOException("Archivio richieste non disponibile"); return request; }
  /**
   * The ticket is opened before startActivityForResult and closed again if the launch throws.
   * launchingChooser blocks onShowFileChooser for the duration of the call.
   */
  private void launchCapture(Intent intent) throws Exception { if (!validChooser() || captureTicket.busy() || launchingChooser) throw new IOException("Acquisizione non più valida"); int request=nextCaptureRequest(); captureTicket.begin(request, generation); launchingChooser=true; try { startActivityForResult(intent, request); } catch (Exception e) { captureTicket.finish(request, generation); throw e; } finally { launchingChooser=false; } }
  /**
   * Matching entries are looked up on photoIO. No match ends the chooser with a notice, one match
   * goes straight to preview, and several are listed by their creation time so the user picks one.
   */
  private void recoverNative(final ValueCallback<Uri[]> callback) { if (chooser != callback || !validChooser() || captureArchive == null || chooserBinding == null) { cancelChooser(); return; } final String binding=chooserBinding; try { photoIO.execute(() -> { try { List<CaptureArchive.Entry> matches=captureArchive.matching(binding); runOnUiThread(() -> { if (chooser != callback || !validChooser()) return; if (matches.isEmpty()) { cancelChooser(); Toast.makeText(this, "Nessuna foto da recuperare per questo cliente.", Toast.LENGTH_LONG).show(); return; } if (matches.size()==1) { openArchived(callback, matches.get(0), binding, true); return; } String[] labels=new String[matches.size()]; for (int index=0; index<labels.length; index++) labels[index]=DateFormat.getDateTimeInstance().format(new Date(matches.get(index).created)); new AlertDialog.Builder(this).setTitle("Recupero foto · " + chooserWho).setItems(labels, (dialog,which)->openArchived(callback, matches.get(which), binding, true)).setNegativeButton("Annulla", (d,w)->cancelChooser()).setOnCancelListener(d->cancelChooser()).show(); }); } catch (Exception ignored) { runOnUiThread(() -> archiveError(callback)); } }); } catch (RejectedExecutionException ignored) { cancelChooser(); } }
  /**
   * On API 33 and higher the system photo picker is tried first. If it is unavailable, the
   * document picker is used, limited to JPEG, PNG and WebP. Any failure cancels the chooser.
   */
  private void pickNative() { try { if (!validChooser()) throw new IOException("Pratica non più attiva"); photoUri=null; if (Build.VERSION.SDK_INT >= 33) { try { launchCapture(new Intent(MediaStore.ACTION_PICK_IMAGES).setType("image/*")); return; } catch (ActivityNotFoundException ignored) {} } launchCapture(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*").putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg","image/png","image/webp"}).addCategory(Intent.CATEGORY_OPENABLE)); } catch (Exception ignored) { cancelChooser(); Toast.makeText(this, "Selezione foto non disponibile.", Toast.LENGTH_SHORT).show(); } }
  /**
   * At least 32 MiB must be free in internal storage. The archive entry is created on photoIO, and
   * the camera writes into its raw file through a FileProvider URI with read/write grants and
   * ClipData. Any failure after the entry exists discards it while still empty, and a full archive
   * gets its own message.
   */
  private void captureNative() { final ValueCallback<Uri[]> callback=chooser; final String binding=chooserBinding; if (!validChooser() || captureTicket.busy() || captureArchive == null || binding == null) { cancelChooser(); return; } if (getFilesDir().getUsableSpace() < 32L * 1024 * 1024) { cancelChooser(); new AlertDialog.Builder(this).setMessage("Spazio libero insufficiente per acquisire la fotografia. Libera memoria sul tablet.").setPositiveButton("OK", null).show(); return; } try { photoIO.execute(() -> { try { CaptureArchive.Entry entry=captureArchive.begin(binding); runOnUiThread(() -> { if (chooser != callback || !validChooser() || !binding.equals(chooserBinding)) { captureArchive.discardEmpty(entry); return; } try { nativeEntry=entry; photoUri=FileProvider.getUriForFile(this, getPackageName()+".files", captureArchive.raw(entry)); Intent capture=new Intent(MediaStore.ACTION_IMAGE_CAPTURE); capture.putExtra(MediaStore.EXTRA_OUTPUT, photoUri); capture.setClipData(ClipData.newRawUri("foto", photoUri)); capture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION); launchCapture(capture); } catch (Exception ignored) { captureArchive.discardEmpty(entry); nativeEntry=null; photoUri=null; archiveError(callback); } }); } catch (CaptureArchive.CapacityException ignored) { runOnUiThread(() -> { if (chooser == callback) { cancelChooser(); Toast.makeText(this, "Archivio recupero pieno. Usa l’anteprima in diretta o la galleria; nessuna foto recuperabile è stata eliminata.", Toast.LENGTH_LONG).show(); } }); } catch (Exception ignored) { runOnUiThread(() -> archiveError(callback)); } }); } catch (RejectedExecutionException ignored) { cancelChooser(); } }
  @Override protected void onActivityResult(int requestCode,int resultCode,Intent data) {
    // Scanner results are handled first and end here. A QR that fails parsing shows the parser's
    // message in a dialog, while a valid one starts a new connection.
    super.onActivityResult(requestCode,resultCode,data); IntentResult scan=IntentIntegrator.parseActivityResult(requestCode,resultCode,data); if (scan != null) { if (scan.getContents()!=null) { try { connect(parseQr(scan.getContents())); } catch(Exception e) { new AlertDialog.Builder(this).setMessage(e.getMessage()).setPositiveButton("OK", null).show(); } } return; }
    // Codes outside the reserved range or not matching the open ticket are ignored. The URI grants
    // are revoked in every case. If the session changed while the camera or picker was open, the
    // chooser is cancelled.
    if (!CaptureTicket.reserved(requestCode)) return; if (!captureTicket.matches(requestCode)) return; boolean sameSession = captureTicket.finish(requestCode, generation) && validChooser(); CaptureArchive.Entry entry=nativeEntry; nativeEntry=null; Uri uri=photoUri; photoUri=null; if (uri!=null) try { revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION); } catch(Exception ignored) {} if (!sameSession) { cancelChooser(); return; }
    // A cancelled capture discards the empty archive entry. A camera capture is opened from the
    // archive and delivered without preview. A picker result is only accepted when no camera URI
    // was prepared, and all other cases end the chooser.
    ValueCallback<Uri[]> owner=chooser; final String binding=chooserBinding; if (resultCode!=RESULT_OK) { if (captureArchive != null) captureArchive.discardEmpty(entry); cancelChooser(); return; } if (entry!=null && captureArchive != null) { openArchived(owner, entry, binding, false); return; } if (data!=null && data.getData()!=null && uri==null) { deliverBound(owner, data.getData(), null, binding); return; } cancelChooser(); }
  @Override public void onRequestPermissionsResult(int code,String[] permissions,int[] results) {
    // Code 303 resumes or cancels native capture, but only if it was still waiting for the answer.
    // CAMERA_PERMISSION answers the page's own camera request, granted only while the session is
    // verified.
    super.onRequestPermissionsResult(code,permissions,results); if (code==303) { boolean waiting=capturePermissionPending; capturePermissionPending=false; if (!waiting) return; if (validChooser() && results.length>0 && results[0]==PackageManager.PERMISSION_GRANTED) captureNative(); else cancelChooser(); return; } if (code!=CAMERA_PERMISSION || pendingCamera==null) return; if (verified && results.length>0 && results[0]==PackageManager.PERMISSION_GRANTED) pendingCamera.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}); else pendingCamera.deny(); pendingCamera=null;
  }
  /**
   * With a PC open, Back moves the task to the background instead of finishing, so the page and
   * any unsent data stay in memory.
   */
  @Override public void onBackPressed() { if (active != null) moveTaskToBack(true); else super.onBackPressed(); }
  /**
   * The archive is reconciled 12 seconds after resuming, and only if no chooser or capture is
   * running by then. The link task restarts, a pending automatic reconnect resumes from attempt 0,
   * and home monitoring restarts if the grid is shown.
   */
  @Override protected void onResume() { super.onResume(); foreground=true; monitor.postDelayed(() -> { if (!foreground || isFinishing() || isDestroyed() || chooser != null || captureTicket.busy() || captureArchive == null) return; try { photoIO.execute(() -> { try { captureArchive.reconcile(System.currentTimeMillis()); } catch (Exception ignored) {} }); } catch (RejectedExecutionException ignored) {} }, 12_000L); monitor.removeCallbacks(linkedTask); monitor.post(linkedTask); if (updates != null) updates.resume(); if (active != null && !verified && !connecting && retryPending) scheduleReconnect(active, generation, 0); startMonitor(); }
  /**
   * All scheduled checks and reconnects stop while in the background. In-flight results are then
   * dropped because foreground is false or refreshId has changed.
   */
  @Override protected void onPause() { foreground=false; cancelReconnect(); monitor.removeCallbacks(linkedTask); stopMonitor(); super.onPause(); }
  /**
   * Probes are interrupted with shutdownNow, while the draft and photo executors finish their
   * queued work. Bumping generation makes every callback still in flight ignore its result before
   * the WebView is destroyed.
   */
  @Override protected void onDestroy() { foreground=false; cancelReconnect(); monitor.removeCallbacks(linkedTask); stopMonitor(); probes.shutdownNow(); draftIO.shutdown(); photoIO.shutdown(); generation++; verified=false; if (updates != null) updates.close(); stopWeb(); if (photoFile!=null) photoFile.delete(); super.onDestroy(); }
}
