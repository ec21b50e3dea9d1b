package it.weldara.patentetab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.AndroidKeyStoreProvider;
import stubs.Start;

/** Test helper: the PC stand-in that `stubs/pcnet.sh run` keeps up for the tests, and MainActivity paired with it as the scanner would. */
final class Paired {
  static final String PC = System.getenv().getOrDefault("PCNET_PC", "10.77.0.2"), PC2 = System.getenv().getOrDefault("PCNET_PC2", "10.77.0.3"), TABLET = System.getenv().getOrDefault("PCNET_TABLET", "10.77.0.1"), ORIGIN = "https://" + PC + ":18886";
  /** The stand-in's folder: its key, token, QR text and request log. */
  static final Path DATA = Paths.get(System.getenv().getOrDefault("PCNET_DATA", "target/pcnet"));
  static String qr() throws Exception { return Files.readString(DATA.resolve("qr.txt"), StandardCharsets.US_ASCII).trim(); }
  static String idleJs() throws Exception { return Files.readString(Paths.get("src/main/assets/update-idle.js")); }
  static void pcnet(String... args) throws Exception { pcnet(Map.of(), args); }
  /** Runs stubs/pcnet.sh with more settings: PC_APP_ID, PC_VERSION, PC_ROLE, PC_SAN for a misconfigured stand-in, PCNET_DATA for another key. */
  static void pcnet(Map<String, String> env, String... args) throws Exception { List<String> command = new ArrayList<>(List.of("bash", "stubs/pcnet.sh")); command.addAll(List.of(args)); ProcessBuilder b = new ProcessBuilder(command).inheritIO(); b.environment().putAll(env); assertEquals(0, b.start().waitFor()); }
  static SharedPreferences prefs() { return RuntimeEnvironment.getApplication().getSharedPreferences("pc-locali", 0); }
  /** The saved PCs as the app keeps them, decrypted; empty when none are kept. */
  static JSONObject saved() throws Exception { String s = prefs().getString("pcs-secure", null); return new JSONObject(s == null ? "{}" : PcVault.decrypt(s)); }
  /** Saves these hosts (with a made-up pin and token) as the app would, before launch. */
  static void store(String... hosts) throws Exception { AndroidKeyStoreProvider.install(); JSONObject map = new JSONObject(); for (String h : hosts) map.put(h, new JSONObject().put("pin", "ab".repeat(32)).put("token", "made-up-token-0123456789").put("keyPin", "")); prefs().edit().putString("pcs-secure", PcVault.encrypt(map.toString())).commit(); }
  static AlertDialog dialog() { shadowOf(Looper.getMainLooper()).idle(); return ShadowAlertDialog.getLatestAlertDialog(); }
  static void ok(AlertDialog d, String text) { assertEquals(text, d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString()); d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle(); }
  static ActivityController<MainActivity> launch() { AndroidKeyStoreProvider.install(); return Robolectric.buildActivity(MainActivity.class).setup(); }
  /** Hands the QR text back as the scanner's result and waits until the page opens or the connection fails. */
  static void scan(Activity app, String qr) { Start.click(app, "+  Scansiona QR del PC"); Intent scan = shadowOf(app).getNextStartedActivityForResult().intent; shadowOf(app).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", qr)); until(() -> !screen(app).contains("Collegamento sicuro al PC"), 20); }
  /** Pairs the app by QR and lets its page finish loading, as the WebView would; returns the page. */
  static WebView loaded(Activity app) throws Exception { scan(app, qr()); WebView web = web(app); shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl()); return web; }
  static MainActivity online() throws Exception { MainActivity app = launch().get(); scan(app, qr()); return online(app); }
  static MainActivity online(MainActivity app) { see(app, s -> s.contains("● Online")); return app; }
  static void see(MainActivity app, Predicate<String> p) { boolean ok = until(() -> p.test(screen(app)), 40); assertTrue(screen(app), ok); }
  static String screen(Activity app) { return Start.texts(app.getWindow().getDecorView(), new StringBuilder()).toString(); }
  static WebView web(Activity app) { return find(app.getWindow().getDecorView()); }
  private static WebView find(android.view.View view) { if (view instanceof WebView) return (WebView) view; if (view instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) { WebView found = find(((android.view.ViewGroup) view).getChildAt(i)); if (found != null) return found; } return null; }
  /** Runs the main looper until the condition holds, at most the given seconds. */
  static boolean until(BooleanSupplier condition, int seconds) { long end = System.currentTimeMillis() + seconds * 1000L; while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); if (condition.getAsBoolean()) return true; try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); } } return condition.getAsBoolean(); }
  private Paired() {}
}
