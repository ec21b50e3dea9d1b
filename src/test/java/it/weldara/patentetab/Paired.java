package it.weldara.patentetab;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.AndroidKeyStoreProvider;
import stubs.Start;

/** Test helper: the PC stand-in that `stubs/pcnet.sh run` keeps up for the tests, and MainActivity paired with it as the scanner would. */
final class Paired {
  static final String PC = System.getenv().getOrDefault("PCNET_PC", "10.77.0.2"), PC2 = System.getenv().getOrDefault("PCNET_PC2", "10.77.0.3"), TABLET = System.getenv().getOrDefault("PCNET_TABLET", "10.77.0.1");
  static String qr() throws Exception { return new String(Files.readAllBytes(Paths.get(System.getenv().getOrDefault("PCNET_DATA", "target/pcnet"), "qr.txt")), StandardCharsets.US_ASCII).trim(); }
  static void pcnet(String... args) throws Exception { String[] command = new String[args.length + 2]; command[0] = "bash"; command[1] = "stubs/pcnet.sh"; System.arraycopy(args, 0, command, 2, args.length); assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor()); }
  static ActivityController<MainActivity> launch() { AndroidKeyStoreProvider.install(); return Robolectric.buildActivity(MainActivity.class).setup(); }
  /** Hands the QR text back as the scanner's result and waits until the page opens or the connection fails. */
  static void scan(Activity app, String qr) { Start.click(app, "+  Scansiona QR del PC"); Intent scan = shadowOf(app).getNextStartedActivityForResult().intent; shadowOf(app).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", qr)); until(() -> !screen(app).contains("Collegamento sicuro al PC"), 20); }
  static String screen(Activity app) { return Start.texts(app.getWindow().getDecorView(), new StringBuilder()).toString(); }
  static WebView web(Activity app) { return find(app.getWindow().getDecorView()); }
  private static WebView find(android.view.View view) { if (view instanceof WebView) return (WebView) view; if (view instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) { WebView found = find(((android.view.ViewGroup) view).getChildAt(i)); if (found != null) return found; } return null; }
  /** Runs the main looper until the condition holds, at most the given seconds. */
  static boolean until(BooleanSupplier condition, int seconds) { long end = System.currentTimeMillis() + seconds * 1000L; while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); if (condition.getAsBoolean()) return true; try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); } } return condition.getAsBoolean(); }
  private Paired() {}
}
