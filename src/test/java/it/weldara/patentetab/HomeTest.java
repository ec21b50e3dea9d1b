package it.weldara.patentetab;

import static it.weldara.patentetab.Paired.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.Start;

/** Home grid, tools menu, Back and screen-size change. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
  @Test public void launchWithNothingSavedShowsHomeGrid() {
    String s = Paired.screen(Paired.launch().get());
    // With nothing saved, the grid shows a count of zero, the empty-state hint, the version footer
    // and both buttons; the whole screen text is the assertion message, so a failure shows what
    // was actually drawn.
    for (String t : new String[]{"Scegli postazione", "0 PC", "[+  Scansiona QR del PC]", "Nessuna postazione salvata. Scansiona il QR sul PC per iniziare.", "v1.0.20 · Rete locale", "[Aggiornamenti]", "[Strumenti]"}) assertTrue(s, s.contains(t));
  }

  @Test public void toolsMenuShowsDiagnosticsAndAsksBeforeLocking() throws Exception {
    // Two stored hosts make the diagnostics report "Postazioni: 2".
    store(Paired.PC, Paired.PC2); MainActivity app = Paired.launch().get();
    // The item order matters: index 0 opens diagnostics and index 1 opens dedicated-tablet mode,
    // and both indices are clicked below.
    Start.click(app, "Strumenti"); assertEquals("[Diagnostica, Modalità tablet dedicato, Controlla aggiornamenti]", Arrays.toString(shadowOf(dialog()).getItems()));
    shadowOf(dialog()).clickOnItem(0); String m = String.valueOf(shadowOf(dialog()).getMessage()); assertEquals("Diagnostica", shadowOf(dialog()).getTitle().toString());
    assertTrue(m, m.contains("Versione: 1.0.20") && m.contains("Postazioni: 2"));
    Start.click(app, "Strumenti"); shadowOf(dialog()).clickOnItem(1); assertEquals("Tablet dedicato", shadowOf(dialog()).getTitle().toString());
    // Lock task mode starts only after confirming with "Attiva".
    assertFalse(shadowOf(app).isLockTask()); ok(dialog(), "Attiva"); assertTrue(shadowOf(app).isLockTask());
    // Choosing the same item while locked turns lock task mode off at once, with no confirmation
    // pressed.
    Start.click(app, "Strumenti"); shadowOf(dialog()).clickOnItem(1); assertFalse(shadowOf(app).isLockTask());
  }

  @Test public void linkManagementReturnsHomeAndBackFinishesOnlyThere() throws Exception {
    MainActivity app = Paired.online();
    // While a PC page is open, Back moves the task to the back instead of finishing the activity.
    app.onBackPressed(); assertFalse(app.isFinishing()); assertTrue(shadowOf(app).isTaskMovedToBack());
    // Asserting the label at index 3 first makes sure the index clicked next really is link
    // management.
    Start.click(app, "⋯"); assertEquals("Gestione collegamento", shadowOf(dialog()).getItems()[3].toString()); shadowOf(dialog()).clickOnItem(3); ok(dialog(), "Gestisci");
    // After confirming, the home grid comes back with the PC still saved ("1 PC"), and no WebView
    // is left in the window.
    String s = Paired.screen(app); assertTrue(s, s.contains("Scegli postazione") && s.contains("1 PC") && s.contains("[Collega]")); assertNull(Paired.web(app));
    // On the home grid, Back finishes the activity.
    app.onBackPressed(); assertTrue(app.isFinishing());
  }

  @Test public void sizeChangeRedrawsHomeGrid() throws Exception {
    store(Paired.PC, Paired.PC2); ActivityController<MainActivity> c = Paired.launch(); MainActivity app = c.get(); String s = Paired.screen(app);
    // On the default narrow screen the grid is paged: two PCs show as page "1 / 2" with only the
    // first visible.
    assertTrue(s, s.contains("1 / 2") && !s.contains("PC " + Paired.PC2));
    // Setting 900x700dp qualifiers and passing the new configuration simulates a resize of the
    // window.
    RuntimeEnvironment.setQualifiers("w900dp-h700dp"); c.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration()); s = Paired.screen(app);
    // assertSame shows the activity handled the change without being recreated, and the wider grid
    // fits both PCs on one page with no pager.
    assertSame(app, c.get()); assertTrue(s, !s.contains("1 / 2") && s.contains("PC " + Paired.PC) && s.contains("PC " + Paired.PC2));
  }
}
