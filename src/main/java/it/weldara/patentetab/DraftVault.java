/*
 * The page's local draft for one pairing token: a file in the app's private files named by a
 * digest of the token, its JSON state {draft, pending} encrypted with AES-GCM under a keystore key
 * (aad: the file name) and replaced atomically on each write.
 */
package it.weldara.patentetab;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONArray;
import org.json.JSONObject;

final class DraftVault {
  private final File file;
  DraftVault(Context context, String token) throws Exception { File dir = new File(context.getFilesDir(), "drafts"); if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Bozze non disponibili"); file = new File(dir, RecoveryBinding.hex(RecoveryBinding.digest(token, "", "draft")) + ".vault"); }
  synchronized JSONObject read() throws Exception { if (!file.exists()) return new JSONObject().put("draft", JSONObject.NULL).put("pending", new JSONArray()); return new JSONObject(new String(PcVault.open("patente-draft-vault", Files.readAllBytes(file.toPath()), file.getName().getBytes(StandardCharsets.US_ASCII)), StandardCharsets.UTF_8)); }
  synchronized void write(JSONObject state) throws Exception { state.get("draft"); state.getJSONArray("pending"); byte[] data = PcVault.seal("patente-draft-vault", state.toString().getBytes(StandardCharsets.UTF_8), file.getName().getBytes(StandardCharsets.US_ASCII));
    File tmp = File.createTempFile("draft-", ".tmp", file.getParentFile()); try { try (FileOutputStream out = new FileOutputStream(tmp)) { out.write(data); out.getFD().sync(); } Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); } catch (Exception e) { tmp.delete(); throw e; } }
}
