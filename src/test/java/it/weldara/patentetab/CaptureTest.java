package it.weldara.patentetab;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.*;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.DateFormat;
import java.time.Duration;
import java.util.*;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import stubs.AndroidKeyStoreProvider;

/** Client photo by the page's file chooser (camera, recover, gallery); capture housekeeping. */
@RunWith(RobolectricTestRunner.class) @GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureTest {
  static final String CAMERA = android.Manifest.permission.CAMERA; MainActivity app; WebView web; ValueCallback<String> answered; CaptureArchive archive; static Application ctx;

  // CaptureArchive and FileProvider's roots are kept per process; Robolectric gives each test new folders
  @Before public void freshProcess() throws Exception { AndroidKeyStoreProvider.install(); Field f = CaptureArchive.class.getDeclaredField("instance"); f.setAccessible(true); f.set(null, null); f = FileProvider.class.getDeclaredField("sCache"); f.setAccessible(true); ((Map<?, ?>) f.get(null)).clear(); archive = CaptureArchive.get(ctx = RuntimeEnvironment.getApplication()); }
  static File dir() { return new File(ctx.getFilesDir(), "capture-archive"); }
  static Uri out(Intent shot) { return shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class); }
  static File raw(Intent shot) { return new File(dir(), out(shot).getLastPathSegment()); }
  static File sealed(File raw) { return new File(raw.getPath().replace(".jpg", ".sealed")); }
  static String id(String name, String mode) { return "{\"surname\":\"Rossi\",\"name\":\"" + name + "\",\"mode\":\"" + mode + "\",\"epoch\":\"0123456789abcdef0123456789abcdef\"}"; }
  static byte[] jpeg() { ByteArrayOutputStream o = new ByteArrayOutputStream(); Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o); return o.toByteArray(); }

  void pair() throws Exception { app = Paired.launch().get(); web = Paired.loaded(app); }
  /** The page's photo field opens the chooser; the list gets what the page receives. */
  List<Uri[]> choose() { List<Uri[]> got = new ArrayList<>(); shadowOf(web).getWebChromeClient().onShowFileChooser(web, got::add, null); return got; }
  /** Answers the app's next identity read as the page would. */
  void answer(String identity) { assertTrue(Paired.until(() -> { var c = shadowOf(web).getLastEvaluatedJavascriptCallback(); return c != null && c != answered && shadowOf(web).getLastEvaluatedJavascript().contains("psCaptureMode"); }, 20)); (answered = shadowOf(web).getLastEvaluatedJavascriptCallback()).onReceiveValue(identity); }
  ShadowActivity.IntentForResult next() { ShadowActivity.IntentForResult[] r = {null}; assertTrue(Paired.until(() -> (r[0] = shadowOf(app).getNextStartedActivityForResult()) != null, 20)); return r[0]; }
  /** Plays the camera: the photo is written through EXTRA_OUTPUT, then RESULT_OK. */
  void shoot(Intent shot) throws Exception { try (OutputStream o = app.getContentResolver().openOutputStream(out(shot))) { o.write(jpeg()); } shadowOf(app).receiveResult(shot, Activity.RESULT_OK, null); }
  Uri[] result(List<Uri[]> got) { assertTrue(Paired.until(() -> !got.isEmpty(), 20)); assertEquals(1, got.size()); return got.get(0); }
  AlertDialog dialog(String title) { assertTrue(title, Paired.until(() -> { AlertDialog d = ShadowAlertDialog.getLatestAlertDialog(); return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle())); }, 20)); return ShadowAlertDialog.getLatestAlertDialog(); }
  /** Seals a photo of Mario Rossi. */
  void plant() throws Exception { String qr = Paired.qr(); CaptureArchive.Entry e = archive.begin(RecoveryBinding.hex(RecoveryBinding.digest(qr.substring(qr.indexOf("pair=") + 5), "Rossi", "Mario"))); Files.write(archive.raw(e).toPath(), jpeg()); archive.reconcile(System.currentTimeMillis()); }

  @Test public void camera() throws Exception {
    shadowOf(ctx).grantPermissions(CAMERA); pair();
    List<Uri[]> got = choose(); answer(id("Mario", "camera"));
    Intent shot = next().intent; assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction()); shoot(shot); answer(id("Mario", "camera"));
    Uri photo = result(got)[0]; assertEquals("content", photo.getScheme());
    try (InputStream in = app.getContentResolver().openInputStream(photo)) { byte[] b = in.readAllBytes(); assertEquals("ffd8ffd9", RecoveryBinding.hex(new byte[]{b[0], b[1], b[b.length - 2], b[b.length - 1]})); }
    assertEquals(Arrays.asList(sealed(raw(shot)).getName()), Arrays.asList(dir().list()));
  }

  @Test public void cameraBranches() throws Exception {
    pair(); List<Uri[]> got = choose(); answer(id("Mario", "camera"));
    // without CAMERA the app asks with 303 and resumes on the grant; a cancelled shot leaves nothing
    assertEquals(303, next().requestCode); assertArrayEquals(new String[]{CAMERA}, shadowOf(app).getLastRequestedPermission().requestedPermissions);
    shadowOf(ctx).grantPermissions(CAMERA); app.onRequestPermissionsResult(303, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
    Intent shot = next().intent; assertTrue(raw(shot).exists()); shadowOf(app).receiveResult(shot, Activity.RESULT_CANCELED, null);
    assertNull(result(got)); assertEquals(0, dir().list().length);
    // a name changed on the page before delivery: nothing is delivered
    got = choose(); answer(id("Mario", "camera")); shoot(next().intent); answer(id("Maria", "camera"));
    assertNull(result(got)); assertEquals("Pratica cambiata: fotografia non associata.", ShadowToast.getTextOfLatestToast());
  }

  @Test public void recover() throws Exception {
    pair(); plant(); List<Uri[]> got = choose(); answer(id("Mario", "recover"));
    dialog("Verifica foto: Mario Rossi").getButton(AlertDialog.BUTTON_POSITIVE).performClick(); answer(id("Mario", "recover"));
    assertEquals("content", result(got)[0].getScheme());
    got = choose(); answer(id("Anna", "recover"));
    assertNull(result(got)); assertEquals("Nessuna foto da recuperare per questo cliente.", ShadowToast.getTextOfLatestToast());
    plant(); choose(); answer(id("Mario", "recover"));
    CharSequence[] items = shadowOf(dialog("Recupero foto · Mario Rossi")).getItems(); assertEquals(2, items.length);
    for (CharSequence item : items) DateFormat.getDateTimeInstance().parse(item.toString());
  }

  @Test public void gallery() throws Exception {
    pair(); List<Uri[]> got = choose(); answer(id("Mario", "gallery"));
    Intent pick = next().intent; assertEquals(MediaStore.ACTION_PICK_IMAGES, pick.getAction());
    Uri chosen = Uri.parse("content://media/picker/0/7");
    shadowOf(app).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(chosen)); answer(id("Mario", "gallery"));
    assertArrayEquals(new Uri[]{chosen}, result(got));
  }

  @Test public void housekeeping() throws Exception {
    File cache = new File(ctx.getCacheDir(), "capture"); cache.mkdirs(); long now = System.currentTimeMillis(), old = now - 31 * 60_000L, fresh = now - 29 * 60_000L;
    for (String name : new String[]{"recovered-1.jpg", "open-1.tmp", "other.jpg", "recovered-2.jpg", "open-2.tmp"}) { File f = new File(cache, name); Files.write(f.toPath(), new byte[]{1}); f.setLastModified(name.contains("2") ? fresh : old); }
    String binding = "ab".repeat(32); CaptureArchive.Entry whole = archive.begin(binding), part = archive.begin(binding), expired = new CaptureArchive.Entry((now - 31 * 86_400_000L) + "-" + binding + "-0123456789abcdef");
    Files.write(archive.raw(whole).toPath(), jpeg()); Files.write(archive.raw(part).toPath(), new byte[]{(byte) 0xff, (byte) 0xd8, 1, 2, 3}); Files.write(sealed(archive.raw(expired)).toPath(), new byte[64]);
    app = Paired.launch().get(); String[] kept = cache.list(); Arrays.sort(kept);
    assertArrayEquals(new String[]{"open-2.tmp", "other.jpg", "recovered-2.jpg"}, kept);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11)); Thread.sleep(500); assertTrue(archive.raw(whole).exists());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertTrue(Paired.until(() -> !archive.raw(whole).exists() && sealed(archive.raw(whole)).exists() && !archive.raw(part).exists() && !sealed(archive.raw(expired)).exists(), 20));
  }
}
