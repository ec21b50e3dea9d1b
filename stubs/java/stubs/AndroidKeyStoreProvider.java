/*
 * Stand-in for Android's keystore ("AndroidKeyStore"), which Robolectric lacks: a JCA provider
 * under that name whose KeyStore holds AES keys in memory and whose KeyGenerator makes them from a
 * KeyGenParameterSpec. The start and the tests register it with install(); the app never does.
 */
package stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
  /**
   * Keys exist only in this static map and are lost with the class loader, whereas Android's
   * keystore keeps them across app restarts.
   */
  static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();
  public AndroidKeyStoreProvider() { super("AndroidKeyStore", "1.0", "Keystore stand-in for Robolectric"); put("KeyStore.AndroidKeyStore", Store.class.getName()); put("KeyGenerator.AES", Generator.class.getName()); }
  /** Registers it once per Robolectric sandbox: one that another sandbox's class loader registered is replaced. */
  public static void install() { Provider p = Security.getProvider("AndroidKeyStore"); if (p != null && p.getClass() == AndroidKeyStoreProvider.class) return; Security.removeProvider("AndroidKeyStore"); Security.addProvider(new AndroidKeyStoreProvider()); }

  public static final class Store extends KeyStoreSpi {
    @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
    @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
    @Override public int engineSize() { return KEYS.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
    @Override public void engineLoad(InputStream stream, char[] password) {}
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, (SecretKey) key); }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    @Override public Date engineGetCreationDate(String alias) { return null; }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
  }

  public static final class Generator extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;
    @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) { spec = (KeyGenParameterSpec) params; }
    @Override protected void engineInit(SecureRandom random) { throw new IllegalStateException("KeyGenParameterSpec richiesto"); }
    @Override protected void engineInit(int keySize, SecureRandom random) { throw new IllegalStateException("KeyGenParameterSpec richiesto"); }
    /**
     * Only the alias and key size are taken from the spec; purposes and other limits are not
     * enforced. The key is a SecretKeySpec whose getEncoded returns its bytes, where Android
     * keystore keys return null.
     */
    @Override protected SecretKey engineGenerateKey() { byte[] bytes = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8]; new SecureRandom().nextBytes(bytes); SecretKey key = new SecretKeySpec(bytes, "AES"); KEYS.put(spec.getKeystoreAlias(), key); return key; }
  }
}
