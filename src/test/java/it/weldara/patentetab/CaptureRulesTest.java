package it.weldara.patentetab;

import static org.junit.Assert.*;

import android.webkit.WebViewClient;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CaptureRulesTest {
  private static final byte[] JPEG = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, 0, 16, 'J', 'F', 'I', 'F', 0, 1, 2, 3, (byte) 0xff, (byte) 0xd9};
  private static final long DAY = 86_400_000L;
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  @Before public void keystore() { stubs.AndroidKeyStoreProvider.install(); }
  private static String binding(String name) throws Exception { return RecoveryBinding.hex(RecoveryBinding.digest("token-0123456789abcdefgh", "Rossi", name)); }

  @Test public void reconnectPolicyRetriesOnlyTransientFailures() {
    for (int s : new int[]{408, 429, 502, 503, 504}) assertTrue("" + s, ReconnectPolicy.transientHttp(s));
    for (int s : new int[]{200, 401, 403, 404}) assertFalse("" + s, ReconnectPolicy.transientHttp(s));
    for (int e : new int[]{WebViewClient.ERROR_HOST_LOOKUP, WebViewClient.ERROR_CONNECT, WebViewClient.ERROR_TIMEOUT, WebViewClient.ERROR_IO}) assertTrue("" + e, ReconnectPolicy.transientWebError(e));
    for (int e : new int[]{WebViewClient.ERROR_FAILED_SSL_HANDSHAKE, WebViewClient.ERROR_BAD_URL}) assertFalse("" + e, ReconnectPolicy.transientWebError(e));
    assertTrue(ReconnectPolicy.retryDelay(0) > 0); for (int a = 1; a <= 3; a++) assertTrue("" + a, ReconnectPolicy.retryDelay(a) > ReconnectPolicy.retryDelay(a - 1));
    for (int h = 0; h <= 3; h++) assertTrue("" + h, ReconnectPolicy.pollDelay(h) > 0);
  }

  @Test public void cipherRoundTripsAndRefusesWrongAadTruncationAndPartialPhotos() throws Exception {
    SecretKey key = new SecretKeySpec(new byte[32], "AES"); File dir = tmp.getRoot(), photo = new File(dir, "p.jpg"), sealed = new File(dir, "p.sealed"), out = new File(dir, "out.jpg");
    Files.write(photo.toPath(), JPEG); RecoveryCipher.seal(photo, sealed, key, "aad".getBytes());
    RecoveryCipher.open(sealed, out, key, "aad".getBytes()); assertArrayEquals(JPEG, Files.readAllBytes(out.toPath())); assertTrue(out.delete());
    assertThrows(Exception.class, () -> RecoveryCipher.open(sealed, out, key, "other".getBytes()));
    assertEquals(Arrays.asList("p.jpg", "p.sealed"), Arrays.asList(dir.list()).stream().sorted().toList());
    try (RandomAccessFile f = new RandomAccessFile(sealed, "rw")) { f.setLength(f.length() - 3); }
    assertThrows(Exception.class, () -> RecoveryCipher.open(sealed, out, key, "aad".getBytes())); assertFalse(out.exists());
    Files.write(photo.toPath(), Arrays.copyOf(JPEG, JPEG.length - 2)); assertTrue(sealed.delete());
    assertThrows(Exception.class, () -> RecoveryCipher.seal(photo, sealed, key, "aad".getBytes())); assertEquals(1, dir.list().length);
  }

  @Test public void archiveRecoversForItsClientOnlyKeepsCapacityAndExpires() throws Exception {
    // One archive per process: later tests get the folder of the first one, so it is emptied here.
    CaptureArchive archive = CaptureArchive.get(RuntimeEnvironment.getApplication()); String anna = binding("Anna"), ada = binding("Ada");
    CaptureArchive.Entry entry = archive.begin(anna); File dir = archive.raw(entry).getParentFile();
    for (File f : dir.listFiles()) if (!f.equals(archive.raw(entry))) assertTrue(f.delete());
    Files.write(archive.raw(entry).toPath(), JPEG); File copy = archive.open(entry, anna);
    assertTrue(copy.getName(), copy.getName().startsWith("recovered-") && copy.getName().endsWith(".jpg") && copy.getParentFile().getName().equals("capture"));
    assertArrayEquals(JPEG, Files.readAllBytes(copy.toPath())); assertFalse(archive.raw(entry).exists());
    assertEquals(entry.name, archive.matching(anna).get(0).name); assertEquals(1, archive.matching(anna).size()); assertTrue(archive.matching(ada).isEmpty());
    assertThrows(Exception.class, () -> archive.open(entry, ada));
    int added = 0; CaptureArchive.Entry last = null;
    try { for (; added < 1000; added++) last = archive.begin(ada); fail("no capacity"); } catch (CaptureArchive.CapacityException full) {}
    assertTrue("" + added, added > 0); assertEquals(added + 1, dir.list().length); assertEquals(1, archive.matching(anna).size());
    Files.write(archive.raw(last).toPath(), JPEG); archive.reconcile(System.currentTimeMillis());
    assertEquals(2, dir.list().length); assertEquals(last.name, archive.matching(ada).get(0).name); archive.begin(ada);
    archive.reconcile(System.currentTimeMillis() + 29 * DAY); assertEquals(2, dir.list().length);
    archive.reconcile(System.currentTimeMillis() + 31 * DAY); assertEquals(0, dir.list().length); assertTrue(archive.matching(anna).isEmpty());
  }

  @Test public void ticketTakesOnlyTheOpenRequestAndCountsSameSession() {
    assertTrue(CaptureTicket.reserved(1000)); for (int c : new int[]{301, 302, 303, 999, 0xc0de}) assertFalse("" + c, CaptureTicket.reserved(c));
    CaptureTicket t = new CaptureTicket(); assertFalse(t.busy()); assertFalse(t.matches(-1));
    t.begin(1000, 7); assertTrue(t.busy()); assertFalse(t.matches(1001)); assertFalse(t.finish(1001, 7)); assertTrue(t.matches(1000));
    assertTrue(t.finish(1000, 7)); assertFalse(t.busy()); assertFalse(t.matches(1000)); assertFalse(t.finish(1000, 7));
    t.begin(1001, 7); assertFalse(t.finish(1001, 8)); assertFalse(t.busy()); assertFalse(t.matches(1001));
    t.begin(1002, 8); t.invalidate(); assertFalse(t.busy()); assertFalse(t.matches(1002)); assertFalse(t.finish(1002, 8));
  }
}
