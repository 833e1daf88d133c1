/*
 * Drives the update check end to end. Each test writes a version JSON into the served data folder,
 * launches MainActivity and inspects the dialog, toast, started intent or DownloadManager request
 * that results. The helpers chain: offer() launches and returns the dialog, update() clicks its
 * Update button under a chosen install permission, and finish() plays the system's part in ending
 * the download.
 */
package zallelia.arrow.plugin.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

public class AppUpdaterTest extends AppRun {
    /**
     * MIME type the tests expect on both the download request and the installer intent.
     */
    private static final String APK = "application/vnd.android.package-archive";
    private static final long ID = 0; // o primeiro pedido no DownloadManager do Robolectric

    /** Abre o app com esta versão no servidor e devolve o diálogo que ficou na tela, se houver. */
    private AlertDialog offer(String version) throws Exception {
        // Each test completes the version text, so one helper covers the normal, forced and
        // same-version cases: with versionCode 2 a dialog appears, and with 1 none does.
        Files.write(new File(data, "app/version").toPath(), ("{\"versionName\": \"1.1\", \"notes\": \"Notas\", "
                + "\"file\": \"/app/file\", " + version + "}").getBytes("UTF-8"));
        run().setup();
        // The check runs on a thread named cosmo-update-check, so once that thread is gone its
        // answer is in.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("cosmo-update-check")));
        // Runs whatever that thread posted back to the main looper, which is where the dialog gets
        // shown.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test public void higherVersionOffersUpdateOrLater() throws Exception {
        AlertDialog d = offer("\"versionCode\": 2");
        assertEquals("Update available", shadowOf(d).getTitle().toString());
        assertEquals("Version 1.1\n\nNotas", shadowOf(d).getMessage().toString());
        assertEquals("Update", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Later", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // A normal offer may be dismissed, unlike the forced one.
        assertTrue(shadowOf(d).isCancelable());
    }

    @Test public void forcedUpdateHasNoLaterAndCannotBeCancelled() throws Exception {
        AlertDialog d = offer("\"versionCode\": 2, \"force\": true");
        // A forced offer hides Later with GONE instead of leaving it out, so the button can still
        // be looked up.
        assertEquals(View.GONE, d.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(d).isCancelable());
    }

    @Test public void sameVersionOffersNothing() throws Exception {
        // offer() returns null here because no dialog was shown.
        assertNull(offer("\"versionCode\": 1"));
    }

    /**
     * The pt qualifier makes Robolectric load the Portuguese string resources.
     */
    @Config(qualifiers = "pt")
    @Test public void portugueseTexts() throws Exception {
        AlertDialog d = offer("\"versionCode\": 2");
        assertEquals("Atualização disponível", shadowOf(d).getTitle().toString());
        assertEquals("Versão 1.1\n\nNotas", shadowOf(d).getMessage().toString());
        assertEquals("Depois", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }

    /** Aceita a oferta com ou sem a licença de instalar apps desconhecidos. */
    private ShadowDownloadManager update(boolean mayInstall) throws Exception {
        // Sets what canRequestPackageInstalls reports to the app.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(mayInstall);
        offer("\"versionCode\": 2").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the click's work on the main thread finish before the caller inspects the result.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    @Test public void withoutLeaveToInstallOpensThatSetting() throws Exception {
        ShadowDownloadManager dm = update(false);
        assertEquals("Allow installing unknown apps for Cosmo Reborn, then open the game again.",
                ShadowToast.getTextOfLatestToast());
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", i.getAction());
        assertEquals("package:zallelia.arrow.plugin.main", i.getDataString());
        // No download is queued when installs are not allowed.
        assertEquals(0, dm.getRequestCount());
    }

    /** Faz a parte do sistema: marca o download e avisa que terminou. */
    private void finish(ShadowDownloadManager dm, int status) {
        // The test sets the final status on request ID and sends the completion broadcast, as the
        // system would when a download ends.
        shadowOf(dm.getRequest(ID)).setStatus(status);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, ID));
        // Runs the main looper so the broadcast is handled before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void downloadedUpdateOpensTheInstaller() throws Exception {
        ShadowDownloadManager dm = update(true);
        assertEquals(1, dm.getRequestCount());
        DownloadManager.Request r = dm.getRequest(ID);
        // The URL is the configured server plus the file path from the version JSON, here
        // /app/file.
        assertEquals(app.getString(R.string.server) + "/app/file", shadowOf(r).getUri().toString());
        // The title joins the app name with versionName 1.1.
        assertEquals("Cosmo Reborn 1.1", shadowOf(r).getTitle().toString());
        assertEquals(APK, shadowOf(r).getMimeType().toString());
        assertEquals("Downloading the update…", ShadowToast.getTextOfLatestToast());
        finish(dm, DownloadManager.STATUS_SUCCESSFUL);
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(APK, i.getType());
        int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK;
        // Masking checks that both flags are set and allows any others.
        assertEquals(flags, i.getFlags() & flags);
    }

    @Test public void failedDownloadSaysSo() throws Exception {
        // A failed status is reported with a toast.
        finish(update(true), DownloadManager.STATUS_FAILED);
        assertEquals("Could not download the update.", ShadowToast.getTextOfLatestToast());
    }
}
