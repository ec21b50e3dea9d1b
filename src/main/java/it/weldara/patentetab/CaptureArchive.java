/*
 * The encrypted archive of camera photos under files/capture-archive, one per process. An entry is
 * named <created ms>-<binding hex>-<random>: the camera writes its raw .jpg, which is then sealed
 * with RecoveryCipher into .sealed (aad: the binding) and removed, so that a client's photo can be
 * recovered later, for that client only.
 */
package it.weldara.patentetab;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.SecretKey;

final class CaptureArchive {
  // Sealed photos are kept 30 days, and at most 300 entries are held; a full archive refuses new ones.
  private static final long RETENTION = 30L * 86_400_000L;
  private static final int CAPACITY = 300;
  private static CaptureArchive instance;
  private final File dir, cache; private final SecretKey key;
  static final class Entry { final String name, binding; final long created; Entry(String name) { this.name = name; String[] parts = name.split("-"); created = Long.parseLong(parts[0]); binding = parts[1]; } }
  static final class CapacityException extends IOException { CapacityException() { super("Archivio pieno"); } }
  private CaptureArchive(File dir, File cache, SecretKey key) { this.dir = dir; this.cache = cache; this.key = key; }
  static synchronized CaptureArchive get(Context context) throws IOException { if (instance != null) return instance; File dir = new File(context.getFilesDir(), "capture-archive"); if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Archivio non disponibile");
    try { instance = new CaptureArchive(dir, new File(context.getCacheDir(), "capture"), PcVault.key("patente-capture-archive")); } catch (Exception e) { throw new IOException("Chiave archivio non disponibile", e); } return instance; }
  private List<Entry> entries(String suffix) { List<Entry> list = new ArrayList<>(); File[] files = dir.listFiles(); if (files != null) for (File f : files) if (f.getName().matches("[0-9]+-[a-f0-9]{64}-[a-f0-9]{16}\\" + suffix)) list.add(new Entry(f.getName().substring(0, f.getName().length() - suffix.length()))); return list; }
  synchronized Entry begin(String binding) throws IOException { if (entries(".jpg").size() + entries(".sealed").size() >= CAPACITY) throw new CapacityException(); byte[] random = new byte[8]; new SecureRandom().nextBytes(random); Entry entry = new Entry(System.currentTimeMillis() + "-" + binding + "-" + RecoveryBinding.hex(random)); if (!raw(entry).createNewFile()) throw new IOException("Voce già presente"); return entry; }
  File raw(Entry entry) { return new File(dir, entry.name + ".jpg"); }
  private File sealed(Entry entry) { return new File(dir, entry.name + ".sealed"); }
  private void seal(Entry entry) throws Exception { RecoveryCipher.seal(raw(entry), sealed(entry), key, entry.binding.getBytes(StandardCharsets.US_ASCII)); raw(entry).delete(); }
  synchronized File open(Entry entry, String binding) throws Exception { if (raw(entry).isFile()) seal(entry); if (!cache.isDirectory() && !cache.mkdirs()) throw new IOException("Cache non disponibile"); File copy = File.createTempFile("recovered-", ".jpg", cache);
    try { RecoveryCipher.open(sealed(entry), copy, key, binding.getBytes(StandardCharsets.US_ASCII)); return copy; } catch (Exception e) { copy.delete(); throw e; } }
  synchronized List<Entry> matching(String binding) { List<Entry> list = new ArrayList<>(); for (Entry entry : entries(".sealed")) if (entry.binding.equals(binding)) list.add(entry); list.sort((a, b) -> Long.compare(b.created, a.created)); return list; }
  synchronized void discardEmpty(Entry entry) { if (entry != null && (!raw(entry).isFile() || raw(entry).length() == 0)) raw(entry).delete(); }
  synchronized void reconcile(long now) throws Exception { for (Entry entry : entries(".jpg")) { if (RecoveryBinding.jpegComplete(raw(entry))) seal(entry); else raw(entry).delete(); }
    for (Entry entry : entries(".sealed")) if (now - entry.created > RETENTION) sealed(entry).delete(); }
}
