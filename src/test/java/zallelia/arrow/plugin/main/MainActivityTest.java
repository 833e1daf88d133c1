/*
 * Launches the app once against the served stub data and checks both startup effects. These are
 * the inicio report, with device, app version and logcat, and the update dialog built from the
 * served version file.
 */
package zallelia.arrow.plugin.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainActivityTest extends AppRun {
    @Test public void startSendsTheRunReportAndOffersTheUpdate() throws Exception {
        // This line is logged before launch, so the report must include earlier log lines.
        android.util.Log.i("teste", "linha do log do aparelho");
        run().setup();
        String r = report("inicio");
        assertTrue(r, r.contains("aparelho: ") && r.contains("app: 1.0"));
        assertTrue(r, r.contains("linha do log do aparelho"));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update available", shadowOf(d).getTitle().toString());
        assertEquals("Version 1.1\n\nNovas fases e correções.", shadowOf(d).getMessage().toString());
    }
}
