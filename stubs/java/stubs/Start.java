/*
 * The start: Robolectric, as Android's host, launches MainActivity and prints what the screen shows
 * (visible texts, an open dialog, the last toast). Given a QR text, it plays the scanner by handing
 * that text back as the scan result, prints the screen once the connection settles, then launches
 * the app again and prints what the relaunch shows.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import it.weldara.patentetab.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Start {
  public static void main(String[] args) { System.setProperty("start.qr", args.length > 0 ? args[0] : ""); System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1); }

  @Test public void run() throws Exception {
    AndroidKeyStoreProvider.install(); String qr = System.getProperty("start.qr", "");
    MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get(); settle(app, 3); print("Avvio", app);
    if (qr.isEmpty()) return;
    click(app, "+  Scansiona QR del PC");
    // Robolectric only records the scanner intent and starts no activity; receiveResult hands the
    // QR text back as a RESULT_OK answer carrying a SCAN_RESULT extra.
    Intent scan = shadowOf(app).getNextStartedActivityForResult().intent; shadowOf(app).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", qr)); settle(app, 20); print("QR letto", app);
    app.finish(); MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get(); settle(again, 20); print("Riavvio", again);
  }
  /** Runs the main looper until no connection is pending, at most the given seconds. */
  public static void settle(Activity app, int seconds) throws InterruptedException { for (int i = 0; i < seconds * 10; i++) { shadowOf(Looper.getMainLooper()).idle(); if (i >= 10 && !texts(app.getWindow().getDecorView(), new StringBuilder()).toString().contains("Collegamento sicuro al PC")) break; Thread.sleep(100); } }
  public static void click(Activity app, String text) { for (View v : app.getWindow().getDecorView().getTouchables()) if (v instanceof Button && text.contentEquals(((Button) v).getText())) { v.performClick(); return; } throw new IllegalStateException("Nessun pulsante " + text); }
  public static StringBuilder texts(View view, StringBuilder out) { if (view.getVisibility() != View.VISIBLE) return out; if (view instanceof WebView) out.append("[pagina] ").append(((WebView) view).getUrl()).append('\n'); else if (view instanceof Button) out.append("[").append(((Button) view).getText()).append("]\n"); else if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out); return out; }
  public static void print(String step, Activity app) { StringBuilder out = texts(app.getWindow().getDecorView(), new StringBuilder("== " + step + "\n")); AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    if (dialog != null && dialog.isShowing()) { out.append("-- finestra: ").append(shadowOf(dialog).getTitle()).append('\n').append(shadowOf(dialog).getMessage() == null ? "" : shadowOf(dialog).getMessage() + "\n"); CharSequence[] items = dialog.getListView() == null ? null : shadowOf(dialog).getItems(); if (items != null) for (CharSequence item : items) out.append("  · ").append(item).append('\n'); for (int b : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE}) if (dialog.getButton(b) != null && dialog.getButton(b).getVisibility() == View.VISIBLE) out.append("  [").append(dialog.getButton(b).getText()).append("]\n"); }
    if (ShadowToast.getTextOfLatestToast() != null) out.append("-- avviso: ").append(ShadowToast.getTextOfLatestToast()).append('\n'); System.out.print(out); }
}
