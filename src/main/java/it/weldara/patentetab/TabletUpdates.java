/*
 * Checks a remote JSON index for a newer build of this app, downloads the announced APK into the
 * cache, verifies it and hands it to the Android package installer. pollVersion and check both
 * read the index through manifest, which uses get. From check, the user can accept a dialog that
 * starts download, whose worker thread streams, hashes and signature-checks the file before
 * storing it in pending and calling install. Worker threads report back only through ui or
 * runOnUiThread, so busy, polling, pending and progress change on the UI thread, while cancelled
 * and closed are volatile because the download loop reads them. close must be called when the host
 * goes away, and resume when it returns, so a pending permission request can continue.
 */
package it.weldara.patentetab;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class TabletUpdates {
    private static final String BASE = "https://raw.githubusercontent.com/example-owner/example-repo/main/patente-studio-android/";
    /**
     * Upper bound on the announced size: 50 << 20 bytes, that is 50 MiB.
     */
    private static final long MAX = 50L << 20;
    private final Activity activity;
    private ProgressDialog progress;
    /**
     * Set by the progress dialog's cancel button and by close, and read by the download thread on
     * every chunk, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile boolean closed;
    /**
     * True while a check or download runs, so only one can run at a time; it is cleared on the UI
     * thread when the worker reports back.
     */
    private boolean busy;
    private boolean polling;
    /**
     * Verified APK waiting to be installed; a later check installs it instead of querying the
     * index again.
     */
    private File pending;
    /**
     * Set just before the unknown-sources settings screen opens, so resume knows to retry the
     * install.
     */
    private boolean waitingPermission;
    TabletUpdates(Activity host) {
        activity = host;
        File[] cached = new File(host.getCacheDir(), "updates").listFiles();
        if (cached != null) {
            // Files in the updates cache older than one day (86,400,000 ms) are removed, and only
            // when their names look like those made by createTempFile in download, or a plain
            // update.apk. A zero lastModified means the time is unknown, so such files are kept.
            long expired = System.currentTimeMillis() - 86_400_000L;
            for (File file : cached) {
                if (file.isFile() && file.getName().matches("update(?:-[0-9]+)?[.]apk")
                        && file.lastModified() > 0 && file.lastModified() < expired) {
                    file.delete();
                }
            }
        }
    }
    private PackageInfo installed() throws Exception {
        // GET_SIGNATURES is requested so download can compare the installed signatures with the
        // archive's.
        return activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
    }

    String version() {
        try {
            return installed().versionName;
        } catch (Exception ignored) {
            // If the package lookup fails, a fixed version string is returned instead of the
            // error.
            return "1.0.20";
        }
    }

    private void ui(Runnable action) {
        activity.runOnUiThread(() -> {
            // Actions posted after close, or while the activity finishes, are dropped so callbacks
            // never touch a dead window; state they would reset, such as busy or polling, then
            // stays set.
            if (!closed && !activity.isFinishing()) action.run();
        });
    }

    private HttpsURLConnection get(String path) throws Exception {
        HttpsURLConnection request = (HttpsURLConnection) new URL(BASE + path).openConnection();
        // Redirects are not followed, so any 3xx answer fails the status check below. Every
        // non-200 response disconnects and throws, which callers treat as a failed check or
        // download.
        request.setInstanceFollowRedirects(false);
        request.setConnectTimeout(12_000);
        request.setReadTimeout(25_000);
        request.setUseCaches(false);
        request.setRequestProperty("Cache-Control", "no-cache, no-store, max-age=0");
        request.setRequestProperty("Pragma", "no-cache");
        if (request.getResponseCode() != HttpURLConnection.HTTP_OK) {
            request.disconnect();
            throw new IOException("Download non disponibile");
        }
        return request;
    }

    private JSONObject manifest() throws Exception {
        // The timestamp makes every request URL distinct, alongside the no-cache headers, so a
        // stale cached index is not returned.
        HttpsURLConnection request = get("android-update.json?ts=" + System.currentTimeMillis());
        try (InputStream input = request.getInputStream();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[2048];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // The index is capped at 16 KiB; the check runs before each write, so a chunk that
                // would push the total past 16384 bytes aborts the read.
                if (output.size() + read > 16 * 1024) throw new IOException("Indice non valido");
                output.write(buffer, 0, read);
            }
            return new JSONObject(output.toString("UTF-8"));
        } finally {
            request.disconnect();
        }
    }

    void pollVersion(Consumer<String> result) {
        // Skips when closed, or when a check, download or earlier poll is running; polling is
        // reset only by the callbacks posted below.
        if (closed || busy || polling) return;
        polling = true;
        new Thread(() -> {
            try {
                JSONObject object = manifest();
                String version = object.getString("version");
                String file = object.getString("file");
                String sha = object.getString("sha256");
                long size = object.getLong("size");
                int code = object.getInt("versionCode");
                // Same validation as check: a three-part numeric version, a file name built from
                // that version, a 64-digit hex SHA-256 and a size from 1 byte to MAX. Anything
                // else counts as a failure.
                if (!version.matches("[0-9]+\\.[0-9]+\\.[0-9]+")
                        || !file.equals("PatenteStudio-Tablet-" + version + ".apk")
                        || !sha.matches("[a-fA-F0-9]{64}") || size < 1 || size > MAX) {
                    throw new IOException("Indice non valido");
                }
                // An empty string tells the consumer there is no newer build. For example, index
                // versionCode 21 against installed 20 passes the version name.
                String available = code > installed().versionCode ? version : "";
                ui(() -> {
                    polling = false;
                    result.accept(available);
                });
            } catch (Exception ignored) {
                // Failures are silent: the consumer is never called.
                ui(() -> polling = false);
            }
        }).start();
    }

    void check() { check(false, () -> true); }

    /**
     * silent suppresses the progress dialog and toasts; active is asked again before each visible
     * step, so a caller can block dialogs once its screen is no longer current.
     */
    void check(boolean silent, BooleanSupplier active) {
        if (closed) return;
        // An already verified download is installed directly instead of querying the index again.
        if (!busy && pending != null && pending.isFile()) {
            if (active.getAsBoolean()) install();
            return;
        }
        if (busy) {
            if (!silent) Toast.makeText(activity, "Aggiornamento già in corso.", Toast.LENGTH_SHORT).show();
            return;
        }
        busy = true;
        if (!silent) {
            progress = new ProgressDialog(activity);
            progress.setMessage("Controllo aggiornamenti su GitHub…");
            progress.setCancelable(false);
            progress.show();
        }
        new Thread(() -> {
            try {
                JSONObject object = manifest();
                int code = object.getInt("versionCode");
                String version = object.getString("version");
                String file = object.getString("file");
                String sha = object.getString("sha256");
                long size = object.getLong("size");
                if (!version.matches("[0-9]+\\.[0-9]+\\.[0-9]+") || !file.equals("PatenteStudio-Tablet-" + version + ".apk")
                        || !sha.matches("[a-fA-F0-9]{64}") || size < 1 || size > MAX) {
                    throw new IOException("Indice aggiornamenti non valido");
                }
                // The installed versionCode is read on the worker thread and compared on the UI
                // thread.
                int current = installed().versionCode;
                ui(() -> {
                    dismiss();
                    // busy is cleared before the dialog is shown because download refuses to start
                    // while busy.
                    busy = false;
                    if (!active.getAsBoolean()) return;
                    if (code <= current) {
                        if (!silent) Toast.makeText(activity, "Patente Studio è aggiornato.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    new AlertDialog.Builder(activity)
                            .setTitle("Aggiornamento " + version)
                            .setMessage("Scarica e installa la nuova versione. Le postazioni memorizzate restano disponibili.")
                            .setNegativeButton("Annulla", null)
                            .setPositiveButton("Installa", (dialog, which) -> {
                                if (active.getAsBoolean()) download(version, file, sha, size, code);
                            })
                            .show();
                });
            } catch (Exception e) {
                // A silent failure only resets state; a visible one shows an error through fail.
                if (silent) {
                    ui(() -> {
                        dismiss();
                        busy = false;
                    });
                } else {
                    fail("Controllo non riuscito. Verifica la connessione Internet.");
                }
            }
        }).start();
    }

    private void download(String version, String remote, String shaValue, long expectedSize, int versionCode) {
        if (busy || closed) return;
        // Needs the announced size plus 32 MiB of headroom in the cache volume; for example, a 40
        // MiB APK needs 72 MiB usable.
        if (activity.getCacheDir().getUsableSpace() < expectedSize + (32L << 20)) {
            message("Aggiornamento", "Spazio libero insufficiente. Libera memoria e riprova.");
            return;
        }
        busy = true;
        // cancelled may still be true from an earlier cancelled download, so it is reset before
        // the new one starts.
        cancelled = false;
        progress = new ProgressDialog(activity);
        progress.setTitle("Aggiornamento " + version);
        progress.setMessage("Download in corso…");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setMax(100);
        progress.setCancelable(false);
        progress.setButton(DialogInterface.BUTTON_NEGATIVE, "Annulla", (dialog, which) -> cancelled = true);
        progress.show();
        new Thread(() -> {
            File output = null;
            try {
                File cache = new File(activity.getCacheDir(), "updates");
                if (!cache.exists() && !cache.mkdirs()) throw new IOException("Cache non disponibile");
                // createTempFile yields names like update-<digits>.apk, which match the pattern
                // the constructor cleans up.
                output = File.createTempFile("update-", ".apk", cache);
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                HttpsURLConnection request = get(remote);
                long total = 0;
                try (InputStream input = request.getInputStream();
                     FileOutputStream fileOutput = new FileOutputStream(output)) {
                    byte[] buffer = new byte[32 * 1024];
                    int previous = -1;
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        total += read;
                        // Stops as soon as more bytes arrive than announced, or when the user
                        // cancels or close runs, so the file never grows past expectedSize.
                        if (total > expectedSize || closed || cancelled) throw new IOException("Download interrotto");
                        digest.update(buffer, 0, read);
                        fileOutput.write(buffer, 0, read);
                        // For example, 2,500,000 of 10,000,000 bytes gives 25. The UI is updated
                        // only when the whole percent rises and stays below 100, so a download
                        // posts at most 100 updates.
                        int percent = (int) (total * 100 / expectedSize);
                        if (percent > previous && percent < 100) {
                            previous = percent;
                            final int shown = percent;
                            final long done = total;
                            ui(() -> {
                                if (progress != null && !cancelled) {
                                    progress.setProgress(shown);
                                    progress.setMessage(String.format(Locale.ITALY, "Scaricati %.2f / %.2f MB",
                                            done / 1_048_576d, expectedSize / 1_048_576d));
                                }
                            });
                        }
                    }
                    // Syncs the written bytes to storage before the package manager parses the
                    // file.
                    fileOutput.getFD().sync();
                } finally {
                    request.disconnect();
                }
                // Cancellation that arrives after the last chunk is still honoured here.
                if (cancelled || closed) throw new IOException("Download interrotto");
                // Both the total length and the SHA-256 must match the index; a SecurityException
                // selects the "not authentic" message in the catch below.
                if (total != expectedSize || !hex(digest.digest()).equalsIgnoreCase(shaValue)) {
                    throw new SecurityException("Impronta non corrispondente");
                }
                ui(() -> { if (progress != null) { progress.setProgress(100); progress.setMessage("Verifica firma applicazione…"); } });
                PackageInfo downloaded = activity.getPackageManager().getPackageArchiveInfo(output.getAbsolutePath(),
                        PackageManager.GET_SIGNATURES);
                PackageInfo installedInfo = installed();
                // The archive must be this app, the announced newer version, and signed like the installed copy.
                if (downloaded == null || !activity.getPackageName().equals(downloaded.packageName)
                        || downloaded.versionCode != versionCode || downloaded.versionCode <= installedInfo.versionCode
                        || !version.equals(downloaded.versionName) || downloaded.signatures == null
                        || installedInfo.signatures == null || downloaded.signatures.length == 0
                        || installedInfo.signatures.length == 0
                        || !Arrays.equals(downloaded.signatures, installedInfo.signatures)) {
                    throw new SecurityException("Firma o versione non valida");
                }
                File completed = output;
                // runOnUiThread is used directly instead of ui, so the verified file is still
                // deleted when the activity is closing.
                activity.runOnUiThread(() -> {
                    if (closed || activity.isFinishing()) {
                        completed.delete();
                        return;
                    }
                    dismiss();
                    busy = false;
                    // The user may have pressed Annulla between verification and this callback.
                    if (cancelled) { completed.delete(); return; }
                    pending = completed;
                    install();
                });
            } catch (Exception e) {
                // Any partial or rejected file is removed; a user cancellation closes the dialog
                // without an error message.
                if (output != null) output.delete();
                if (cancelled) ui(() -> { dismiss(); busy = false; });
                else fail(e instanceof SecurityException ? "Aggiornamento non autentico o danneggiato: installazione bloccata." : "Download non riuscito. Riprova.");
            }
        }).start();
    }

    private static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        // Masking with 255 stops sign extension, so byte -1 becomes 255 and prints as ff; the
        // lowercase result is compared case-insensitively.
        for (byte value : bytes) result.append(String.format(Locale.ROOT, "%02x", value & 255));
        return result.toString();
    }

    private void install() {
        // Installs only when the host is MainActivity; the real install runs later, in the
        // callback given to whenIdleForUpdate.
        if (pending == null || !pending.isFile() || !(activity instanceof MainActivity)) return;
        ((MainActivity) activity).whenIdleForUpdate(this::installVerifiedIdle);
    }

    private void installVerifiedIdle() {
        // pending is checked again because the file may have been deleted or cleared while
        // waiting.
        if (closed || pending == null || !pending.isFile()) return;
        // Without the install-unknown-apps permission the user is sent to settings; Annulla
        // discards the verified file, so a later check downloads it again.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity)
                    .setTitle("Autorizza aggiornamenti")
                    .setMessage("Android richiede di autorizzare Patente Studio come fonte di installazione. Attiva il permesso e torna all'app.")
                    .setNegativeButton("Annulla", (dialog, which) -> { pending.delete(); pending = null; })
                    .setPositiveButton("Impostazioni", (dialog, which) -> {
                        try {
                            // Set before the activity starts, so resume retries when the user
                            // returns; it is reset if the screen cannot be opened.
                            waitingPermission = true;
                            activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName())));
                        } catch (Exception e) {
                            waitingPermission = false;
                            message("Aggiornamento", "Impossibile aprire le impostazioni.");
                        }
                    }).show();
            return;
        }
        try {
            // The authority is the package name plus .files and must match the app's declared
            // FileProvider; the read grant lets the installer open the content URI.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", pending);
            Intent install = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // pending is kept after launch, so a later check calls install again with the same
            // file.
            activity.startActivity(install);
        } catch (Exception e) {
            message("Aggiornamento", "Installatore Android non disponibile.");
        }
    }

    void resume() {
        // Runs once per settings visit, because the flag is cleared before the permission is
        // checked.
        if (!waitingPermission) return;
        waitingPermission = false;
        if (activity.getPackageManager().canRequestPackageInstalls()) install();
        else message("Aggiornamento", "Autorizzazione non concessa. Puoi riprovare dal menu.");
    }

    private void dismiss() { if (progress != null) { progress.dismiss(); progress = null; } }
    private void message(String title, String text) { new AlertDialog.Builder(activity).setTitle(title).setMessage(text).setPositiveButton("OK", null).show(); }
    /**
     * Posted through ui, so a failure after close neither shows a message nor clears busy.
     */
    private void fail(String text) { ui(() -> { dismiss(); busy = false; message("Aggiornamento", text); }); }
    /**
     * Marks the instance closed so posted UI actions are dropped; cancelled also aborts a running
     * download loop at its next chunk.
     */
    void close() { closed = true; cancelled = true; dismiss(); }
}
