package it.weldara.patentetab;

import static it.weldara.patentetab.Paired.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.Start;

/** Pairing by QR, relaunch on the saved PC, saved PCs. */
@RunWith(RobolectricTestRunner.class)
public class SavedPcTest {

  @Test public void pairByQrSavesPcAndRelaunchConnectsAtOnce() throws Exception {
    ActivityController<MainActivity> first = Paired.launch(); String qr = Paired.qr(); Paired.scan(first.get(), qr);
    // The first activity is destroyed so the relaunch below starts from preferences alone.
    assertTrue(Paired.screen(first.get()), Paired.screen(first.get()).contains("● Online")); first.pause().stop().destroy();
    assertTrue(saved().has(Paired.PC)); assertEquals(Paired.PC, prefs().getString("preferred-host", ""));
    // The QR carries its values in the fragment; parsing that fragment again as a query lets
    // getQueryParameter read pin and pair.
    Uri f = Uri.parse("https://x/?" + Uri.parse(qr).getFragment());
    // Neither secret appears as plain text in any stored preference value.
    for (Object v : prefs().getAll().values()) for (String secret : new String[]{f.getQueryParameter("pin"), f.getQueryParameter("pair")}) assertFalse(String.valueOf(v).contains(secret));
    // The relaunch reaches online within 30 s.
    MainActivity again = Paired.launch().get(); assertTrue(Paired.screen(again), Paired.until(() -> Paired.screen(again).contains("● Online"), 30));
    // No scanner activity is started on the relaunch.
    assertNull(shadowOf(again).getNextStartedActivityForResult());
  }

  @Test public void badQrShowsParserMessageAndSavesNothing() throws Exception {
    MainActivity app = Paired.launch().get(); String qr = Paired.qr(), lan = "QR non valido per la rete locale.";
    // The first three cases use an http scheme, a public address and the wrong port, and all get
    // the local-network message. Dropping the fragment gives the incompatible message, and
    // replacing "pin=" plus its first eight hex digits with "pin=" gives the unsigned message.
    String[][] cases = {{qr.replace("https:", "http:"), lan}, {"https://8.8.8.8:18886/" + qr.substring(qr.indexOf('#')), lan}, {qr.replace(":18886", ":18887"), lan},
      {qr.substring(0, qr.indexOf('#')), "QR non compatibile. Aggiorna il programma PC alla 0.8.8."}, {qr.replaceFirst("pin=[0-9a-f]{8}", "pin="), "QR senza firma del PC. Aggiorna il programma PC alla 0.8.8."}};
    // Each case is scanned on the same activity, and its dialog is dismissed before the next scan.
    for (String[] c : cases) { Paired.scan(app, c[0]); assertEquals(c[0], c[1], String.valueOf(shadowOf(dialog()).getMessage())); dialog().dismiss(); }
    // After every rejection the grid still shows zero PCs, and neither preference key exists.
    assertTrue(Paired.screen(app).contains("0 PC")); assertFalse(prefs().contains("pcs-secure")); assertFalse(prefs().contains("preferred-host"));
  }

  @Test public void savedPcsPagedRenamedAndRemoved() throws Exception {
    store(Paired.PC, Paired.PC2); MainActivity app = Paired.launch().get(); String s = Paired.screen(app);
    // With two PCs the grid pages, and page one shows only the first.
    assertTrue(s, s.contains("2 PC") && s.contains("1 / 2") && s.contains("PC " + Paired.PC) && !s.contains("PC " + Paired.PC2));
    Start.click(app, "Successive ›"); s = Paired.screen(app); assertTrue(s, s.contains("2 / 2") && s.contains("PC " + Paired.PC2));
    // Rename cases: a plain name is kept, 50 characters are cut to 40, and a blank name reverts to
    // "PC <host>". The screen check includes the following newline, so the whole label must match.
    for (String[] r : new String[][]{{"Banco due", "Banco due"}, {"x".repeat(50), "x".repeat(40)}, {"  ", "PC " + Paired.PC2}}) {
      Start.click(app, "⋯"); shadowOf(dialog()).clickOnItem(0); ((EditText) shadowOf(dialog()).getView()).setText(r[0]); ok(dialog(), "Salva");
      assertEquals(r[1], saved().getJSONObject(Paired.PC2).getString("name")); assertTrue(Paired.screen(app).contains(r[1] + "\n")); }
    // PC is made the preferred host to see how removal treats it.
    prefs().edit().putString("preferred-host", Paired.PC).commit();
    // Removing PC2 leaves PC preferred; removing PC itself clears the preference to "".
    for (String host : new String[]{Paired.PC2, Paired.PC}) { Start.click(app, "⋯"); shadowOf(dialog()).clickOnItem(1); ok(dialog(), "Rimuovi");
      assertFalse(saved().has(host)); assertEquals(host.equals(Paired.PC) ? "" : Paired.PC, prefs().getString("preferred-host", "")); }
    assertTrue(Paired.screen(app).contains("0 PC"));
  }
}
