/*
 * Checks, under Robolectric, four things: that PcVault round-trips text and rejects altered or
 * random input; that a MainActivity launch falls back to the previous encrypted PC list when the
 * current one fails and stores it as current again; that a legacy plaintext list is migrated so no
 * PIN or token text stays in preferences; and that DraftVault refuses a file with one changed
 * byte. All tests share the "pc-locali" preferences, and launchHome reads the screen through
 * Start.texts.
 */
package it.weldara.patentetab;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Base64;
import java.io.File;
import java.io.RandomAccessFile;
import java.security.SecureRandom;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class) @Config(qualifiers = "w1280dp-h800dp")
public class VaultTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = app.getSharedPreferences("pc-locali", 0);
  /**
   * Robolectric has no AndroidKeyStore, so the in-memory provider is registered before each test;
   * install() returns early when this sandbox already holds it.
   */
  @Before public void keystore() { stubs.AndroidKeyStoreProvider.install(); }

  /**
   * Two PCs keyed by address, each with a 64-character pin ("a1" repeated 32 times) and a
   * distinctive token, so the migration test can search stored values for those fragments.
   */
  private static JSONObject twoPcs() throws Exception { return new JSONObject().put("10.77.0.2", new JSONObject().put("pin", "a1".repeat(32)).put("token", "tokNord_0123456789abcdef").put("keyPin", "").put("name", "Banco Nord"))
      .put("10.77.0.3", new JSONObject().put("pin", "b2".repeat(32)).put("token", "tokSud-0123456789ABCDEFG").put("keyPin", "").put("name", "Banco Sud")); }
  // Launches only through onCreate: resuming would start the update poll and the home probes, i.e. network.
  private String launchHome() { MainActivity a = Robolectric.buildActivity(MainActivity.class).create().get(); return stubs.Start.texts(a.getWindow().getDecorView(), new StringBuilder()).toString(); }

  @Test public void pcVaultRoundTripsAndRejectsTamperedOrForeignValues() throws Exception {
    // The "è" makes the round trip cover non-ASCII text.
    String plain = "{\"10.77.0.2\":{\"name\":\"Sala è\"}}", sealed = PcVault.encrypt(plain);
    // Sealing the same text twice must give different output, so every encrypt call must add fresh
    // randomness.
    assertEquals(plain, PcVault.decrypt(sealed)); assertNotEquals(sealed, PcVault.encrypt(plain));
    byte[] raw = Base64.decode(sealed, Base64.NO_WRAP);
    // Flips the low bit of the first byte, byte 12 and the last byte in turn; each altered value
    // must make decrypt throw.
    for (int i : new int[]{0, 12, raw.length - 1}) { byte[] t = raw.clone(); t[i] ^= 1; String v = Base64.encodeToString(t, Base64.NO_WRAP);
      assertThrows(Exception.class, () -> PcVault.decrypt(v)); }
    // 48 random bytes that PcVault never produced must also be refused.
    byte[] foreign = new byte[48]; new SecureRandom().nextBytes(foreign);
    assertThrows(Exception.class, () -> PcVault.decrypt(Base64.encodeToString(foreign, Base64.NO_WRAP)));
  }

  @Test public void launchRestoresPreviousCopyWhenCurrentOneFails() throws Exception {
    String previous = PcVault.encrypt(twoPcs().toString());
    // The current slot holds 60 zero bytes, which cannot decrypt, while the previous slot holds a
    // valid copy of twoPcs.
    prefs.edit().putString("pcs-secure", Base64.encodeToString(new byte[60], Base64.NO_WRAP)).putString("pcs-secure-previous", previous).commit();
    String screen = launchHome();
    // "2 PC" is the count line, so both entries must have come from the previous copy.
    assertTrue(screen, screen.contains("Banco Nord\n") && screen.contains("Banco Sud\n") && screen.contains("2 PC\n"));
    assertEquals("Postazioni recuperate dalla copia precedente.", ShadowToast.getTextOfLatestToast());
    // After the recovery, the previous copy is written back as the current one.
    assertEquals(previous, prefs.getString("pcs-secure", null));
  }

  @Test public void legacyPlainListIsPersistedEncryptedOnly() throws Exception {
    JSONObject pcs = twoPcs(); prefs.edit().putString("pcs", pcs.toString()).commit();
    String screen = launchHome(); assertTrue(screen, screen.contains("Banco Nord\n") && screen.contains("Banco Sud\n"));
    // The plaintext key must be gone, and the secure copy must decrypt to exactly the original
    // JSON.
    assertFalse(prefs.contains("pcs")); assertEquals(pcs.toString(), PcVault.decrypt(prefs.getString("pcs-secure", "")));
    // Scans every stored value, not just the known keys, for pin and token fragments.
    for (Object value : prefs.getAll().values()) for (String secret : new String[]{"a1a1a1a1", "b2b2b2b2", "tokNord", "tokSud"}) assertFalse(secret, String.valueOf(value).contains(secret));
  }

  @Test public void damagedDraftIsRefused() throws Exception {
    DraftVault vault = new DraftVault(app, "token-a-0123456789abcdef");
    vault.write(new JSONObject().put("draft", new JSONObject().put("k", "v")).put("pending", new JSONArray()));
    File[] files = new File(app.getFilesDir(), "drafts").listFiles(); assertEquals(1, files.length);
    // The pointer is moved back after read() advances it, so the byte at the file's midpoint is
    // overwritten with its 0x40 bit flipped.
    try (RandomAccessFile f = new RandomAccessFile(files[0], "rw")) { f.seek(f.length() / 2); int v = f.read(); f.seek(f.length() / 2); f.write(v ^ 0x40); }
    assertThrows(Exception.class, vault::read);
  }
}
