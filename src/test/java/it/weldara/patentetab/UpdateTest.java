/*
 * The update from the home grid, as a user would, against the index's stand-in (stubs.UpdateServer on 127.0.0.1:443,
 * reached as raw.githubusercontent.com through surefire's hosts file and trust store) serving the 1.0.21 APK made at build time.
 * The test writes the index; the installed app (1.0.20) carries the APK's signer certificate.
 */
package it.weldara.patentetab;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.AndroidKeyStoreProvider;
import stubs.ShadowApkDataSource;
import stubs.Start;
import stubs.UpdateServer;

/**
 * The ShadowApkDataSource shadow from stubs is installed for every test in this class.
 */
@RunWith(RobolectricTestRunner.class) @Config(shadows = ShadowApkDataSource.class)
public class UpdateTest {
  /**
   * DIR holds the build's update output: the served site with the 1.0.21 APK and the certificate
   * files used as signers.
   */
  static final Path DIR = Path.of("target/android/update"), SITE = DIR.resolve("site"), APK = SITE.resolve("PatenteStudio-Tablet-1.0.21.apk");
  /**
   * OFFER is the offer dialog's title, and BLOCKED is the message shown when verification fails.
   */
  static final String OFFER = "Aggiornamento 1.0.21", BLOCKED = "Aggiornamento non autentico o danneggiato: installazione bloccata.";
  /**
   * watch runs after each main-looper task in until; it does nothing unless a test replaces it.
   */
  HttpsServer server; ActivityController<MainActivity> run; MainActivity app; PackageManager pm; byte[] apk; String sha; Runnable watch = () -> {};

  /**
   * The hash is taken from the real APK bytes so an index can state a matching sha256, and by
   * default the installed app reports app.cer as its signer.
   */
  @Before public void start() throws Exception { AndroidKeyStoreProvider.install(); server = UpdateServer.start(SITE); pm = RuntimeEnvironment.getApplication().getPackageManager();
    apk = Files.readAllBytes(APK); sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk)); signedBy("app.cer"); }
  /**
   * The activity is torn down only if a test launched one, and the server stops with no delay.
   */
  @After public void stop() { if (run != null) run.pause().stop().destroy(); server.stop(0); }

  /**
   * Replaces the signatures that PackageManager reports for the installed package, so the app's
   * signer check compares against the given certificate.
   */
  void signedBy(String cert) throws Exception { shadowOf(pm).getInternalMutablePackageInfo("it.weldara.patentetab").signatures = new Signature[]{new Signature(Files.readAllBytes(DIR.resolve(cert)))}; }
  /**
   * Writes the index the app fetches; Locale.ROOT keeps the number formatting the same on every
   * machine.
   */
  static void index(String version, int code, String file, String sha, long size) throws Exception {
    Files.writeString(SITE.resolve("android-update.json"), String.format(Locale.ROOT, "{\"version\": \"%s\", \"versionCode\": %d, \"file\": \"%s\", \"sha256\": \"%s\", \"size\": %d}", version, code, file, sha, size)); }
  /**
   * Uses the real APK's file name and size, so only the version code and the hash vary.
   */
  void index(int code, String sha) throws Exception { index("1.0.21", code, APK.getFileName().toString(), sha, apk.length); }
  void launch() { run = Robolectric.buildActivity(MainActivity.class).setup(); app = run.get(); }
  /** Runs the main looper task by task (watch sees each step) until done, at most ~10 s. */
  void until(String what, BooleanSupplier done) throws InterruptedException { for (int i = 0; i < 200; i++) { while (!shadowOf(Looper.getMainLooper()).isIdle()) { shadowOf(Looper.getMainLooper()).runOneTask(); watch.run(); } if (done.getAsBoolean()) return; Thread.sleep(50); } throw new AssertionError("atteso: " + what); }
  /**
   * ProgressDialog extends AlertDialog, so it is excluded to skip the download progress and wait
   * for a showing dialog with exactly this title.
   */
  AlertDialog dialog(String title) throws InterruptedException { until(title, () -> { AlertDialog d = ShadowAlertDialog.getLatestAlertDialog(); return d != null && !(d instanceof ProgressDialog) && d.isShowing() && title.contentEquals(shadowOf(d).getTitle()); }); return ShadowAlertDialog.getLatestAlertDialog(); }
  /**
   * Checks the positive button's label before clicking it, then waits until the dialog closes.
   */
  void press(AlertDialog dialog, String text) throws InterruptedException { assertEquals(text, dialog.getButton(BUTTON_POSITIVE).getText().toString()); dialog.getButton(BUTTON_POSITIVE).performClick(); until("chiusa", () -> !dialog.isShowing()); }
  /** One log line per step: screen texts, open dialog, last toast. */
  void note(String step) { AlertDialog d = ShadowAlertDialog.getLatestAlertDialog(); System.out.println("== " + step + ": " + Paired.screen(app).trim().replace('\n', ' ')
    + (d != null && d.isShowing() ? " | finestra: " + shadowOf(d).getTitle() + " · " + shadowOf(d).getMessage() : "") + (ShadowToast.getTextOfLatestToast() == null ? "" : " | avviso: " + ShadowToast.getTextOfLatestToast())); }
  /**
   * Counts the files in cache/updates; a missing folder gives null and counts as 0.
   */
  int cached() { File[] files = new File(app.getCacheDir(), "updates").listFiles(); return files == null ? 0 : files.length; }
  void offerAndInstall(String button) throws InterruptedException { Start.click(app, button); AlertDialog offer = dialog(OFFER); note("Offerta"); press(offer, "Installa"); }
  /**
   * Offers, installs and expects the blocked message, then closes it with OK.
   */
  void blocked(String step) throws InterruptedException { offerAndInstall("Aggiorna 1.0.21"); AlertDialog d = dialog("Aggiornamento"); assertEquals(BLOCKED, shadowOf(d).getMessage().toString()); note(step); press(d, "OK"); }

  @Test public void installsVerifiedUpdateAfterUnknownSourcesPermission() throws Exception {
    // The index offers code 21 while installs from unknown sources are not allowed, so the
    // permission path is taken.
    index(21, sha); shadowOf(pm).setCanRequestPackageInstalls(false); launch();
    // The offer appears as a button on the home grid, which stays on screen.
    until("Aggiorna 1.0.21", () -> Paired.screen(app).contains("[Aggiorna 1.0.21]")); assertTrue(Paired.screen(app).contains("Scegli postazione")); note("Home dopo il controllo");
    // Each distinct progress state (title, percent, message) is recorded once while the looper
    // runs.
    List<String> seen = new ArrayList<>(); watch = () -> { Dialog d = ShadowDialog.getLatestDialog(); if (d instanceof ProgressDialog && d.isShowing()) { String s = shadowOf(d).getTitle() + " · " + ((ProgressDialog) d).getProgress() + "% · " + shadowOf((ProgressDialog) d).getMessage(); if (!seen.contains(s)) seen.add(s); } };
    offerAndInstall("Aggiorna 1.0.21");
    AlertDialog ask = dialog("Autorizza aggiornamenti"); watch = () -> {}; System.out.println("-- avanzamento: " + seen); note("Permesso");
    // The download reached 100% and signature verification ran before the permission was asked,
    // leaving one APK in the cache.
    assertTrue(seen.toString(), seen.contains(OFFER + " · 100% · Verifica firma applicazione…")); assertEquals(1, cached());
    press(ask, "Impostazioni");
    Intent settings = shadowOf(app).getNextStartedActivity();
    // The settings screen opened is the unknown-sources page for this package.
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction()); assertEquals("package:it.weldara.patentetab", settings.getDataString());
    // After permission is granted, a pause and resume make the app check again and start the
    // install.
    shadowOf(pm).setCanRequestPackageInstalls(true); run.pause().resume(); until("ripresa", () -> true);
    Intent install = shadowOf(app).getNextStartedActivity(); Uri uri = install.getData(); System.out.println("-- " + install + " " + uri); assertEquals(Intent.ACTION_VIEW, install.getAction()); assertEquals("application/vnd.android.package-archive", install.getType());
    // The APK is handed over as a content URI under the package's files authority, with read
    // permission granted.
    assertEquals("content", uri.getScheme()); assertEquals("it.weldara.patentetab.files", uri.getAuthority()); assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    // The cached file behind that URI is byte-for-byte the served APK.
    assertTrue(Arrays.equals(apk, Files.readAllBytes(new File(app.getCacheDir(), "updates/" + uri.getLastPathSegment()).toPath())));
  }

  @Test public void blocksDamagedOrForeignUpdateAndSaysWhenCurrent() throws Exception {
    // The stated hash does not match the APK, so verification must fail.
    index(21, "0".repeat(64)); launch(); until("Aggiorna 1.0.21", () -> Paired.screen(app).contains("[Aggiorna 1.0.21]"));
    // The second case has a correct hash, but the installed app reports tls.cer, so the APK's
    // signer differs and is blocked.
    blocked("Impronta errata"); index(21, sha); signedBy("tls.cer"); blocked("Firma diversa");
    // Neither blocked attempt leaves a cached file or starts an activity.
    assertEquals(0, cached()); assertEquals(null, shadowOf(app).getNextStartedActivity());
    // An index at code 20, the installed version, makes no offer; the button shows only the
    // version.
    run.pause().stop().destroy(); index(20, sha); launch(); until("v1.0.20", () -> Paired.screen(app).contains("[v1.0.20]"));
    // Checking by hand then reports the app is up to date with a toast.
    Start.click(app, "v1.0.20"); until("avviso", () -> "Patente Studio è aggiornato.".equals(ShadowToast.getTextOfLatestToast())); note("Indice 20");
  }

  @Test public void refusesMalformedIndex() throws Exception {
    String[][] bad = { // wrong file name, a path, a two-part version, then size 0
      {"1.0.21", "PatenteStudio-Tablet-1.0.22.apk"}, {"1.0.21", "../PatenteStudio-Tablet-1.0.21.apk"}, {"1.0", "PatenteStudio-Tablet-1.0.apk"}, {"1.0.21", "PatenteStudio-Tablet-1.0.21.apk"}};
    // The first bad index is written before launch, so the check at startup finds no valid offer
    // either.
    index(bad[0][0], 21, bad[0][1], sha, apk.length); launch();
    // Each bad index is written just before a manual check, and every one gets the same generic
    // failure message; the case is the assertion message.
    for (String[] b : bad) { index(b[0], 21, b[1], sha, b == bad[3] ? 0 : apk.length); Start.click(app, "Aggiornamenti"); AlertDialog failed = dialog("Aggiornamento");
      assertEquals(String.join(" ", b), "Controllo non riuscito. Verifica la connessione Internet.", shadowOf(failed).getMessage().toString()); press(failed, "OK"); }
    // After all the refusals the home grid still shows the plain "Aggiornamenti" button.
    note("Indici rifiutati"); assertTrue(Paired.screen(app).contains("[Aggiornamenti]"));
  }

  @Test public void withPcOpenWaitsForAnIdlePage() throws Exception {
    // A PC page is open, so updating must first ask the page whether it is idle.
    index(21, sha); run = Paired.launch(); app = run.get(); WebView web = Paired.loaded(app);
    until("Aggiorna 1.0.21", () -> Paired.screen(app).contains("[Aggiorna 1.0.21]")); String idle = Paired.idleJs();
    // The app asks the page through update-idle.js; a "false" answer gives a toast asking to
    // finish first and opens no dialog.
    Start.click(app, "Aggiorna 1.0.21"); assertEquals(idle, shadowOf(web).getLastEvaluatedJavascript()); shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertEquals("Aggiorna dopo aver concluso la pratica e sincronizzato la coda.", ShadowToast.getTextOfLatestToast()); assertNull(ShadowAlertDialog.getLatestAlertDialog());
    // A second try answered "true" goes on to the offer dialog.
    Start.click(app, "Aggiorna 1.0.21"); assertEquals(idle, shadowOf(web).getLastEvaluatedJavascript()); shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true"); dialog(OFFER);
  }
}
