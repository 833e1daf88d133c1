/*
 * Exercises DeviceLog across successive app runs inside one test, checking which report reasons
 * reach the server and what they carry. State survives between run() calls through the
 * cosmo_applog preferences and the files under applogs. Each test therefore prepares a previous
 * run and then inspects what the next start sends. age() backdates the stored start so that a
 * prior run does not count as a quick close.
 */
package zallelia.arrow.plugin.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

import server.AppServer;

public class DeviceLogTest extends AppRun {

    /** A execução anterior começou 2 min antes: não conta como fechamento rápido. */
    private void age() {
        android.content.SharedPreferences p = app.getSharedPreferences("cosmo_applog", Context.MODE_PRIVATE);
        // Subtracts 120000 ms (2 min) from the stored start. When no start is stored yet, it
        // becomes -120000.
        p.edit().putLong("start", p.getLong("start", 0) - 120000).commit();
    }

    private File applog(String name) { return new File(app.getFilesDir(), "applogs/" + name); }

    private int sent() { return reports.list().length; }

    @Test public void firstStartSendsInicioThenNothingFor6Hours() throws Exception {
        run().setup();
        assertTrue(report("inicio").contains("===== logcat agora ====="));
        age();
        run().setup();
        // Gives the second start 2 s to send anything. The count must still be only the first
        // run's report.
        idle(2000);
        assertEquals(1, sent());
    }

    @Test public void quickPreviousRunSendsFechouWithItsLog() throws Exception {
        run().setup();
        Log.i("teste", "linha da execucao anterior");
        // Waits until the logged line has reached session.log, so the next run has it to send.
        waitFor(() -> { try { return new String(Files.readAllBytes(applog("session.log").toPath()))
                .contains("linha da execucao anterior"); } catch (Exception e) { return false; }});
        // There is no age() here, so the run just before counts as a quick close and this start
        // sends fechou.
        run().setup();
        String r = report("fechou");
        int log = r.indexOf("===== logcat da execucao anterior =====");
        assertTrue(r, log >= 0 && r.indexOf("I/teste: linha da execucao anterior") > log);
    }

    @Test public void runThatNeverEnteredSendsTravouUnlessRecreated() throws Exception {
        // create() without resume means the run never reaches onResume, so it never counts as
        // entered.
        run().create();
        age();
        run().create(new Bundle()); // recriada pelo Android: nem fechamento nem trava
        idle(2000);
        assertEquals(1, sent());
        age();
        run().create();
        report("travou");
    }

    @Test public void javaCrashIsKeptUntilTheServerTakesIt() throws Exception {
        run().setup();
        Thread t = new Thread(() -> { throw new IllegalStateException("erro de teste"); }, "quebra");
        t.start();
        t.join();
        assertTrue(applog("crash.txt").exists());
        // With the server down the next start can't deliver anything, and crash.txt must survive
        // that.
        server.stop();
        age();
        run().setup();
        assertTrue(applog("crash.txt").exists());
        server = new AppServer(data, reports, port());
        age();
        run().setup();
        // age() ran before this start, so fechou here comes from the stored crash, not from a
        // quick close.
        String r = report("fechou");
        assertTrue(r, r.contains("===== erro Java =====\nthread quebra\njava.lang.IllegalStateException: erro de teste"));
        waitFor(() -> !applog("crash.txt").exists());
    }

    @Test public void failureRecordedByAndroidSendsFechou() throws Exception {
        run().setup();
        age();
        long now = System.currentTimeMillis();
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // Each row is a reason, an offset from now in ms and a description. Only reason 4 from one
        // minute ago is expected to be flagged. The same reason from ten minutes ago and reason 10
        // from one minute ago are not.
        String[][] exits = {{"4", "-600000", "antiga"}, {"10", "-60000", "outra"}, {"4", "-60000", "recente"}};
        for (String[] e : exits)
            shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
                    .setReason(Integer.parseInt(e[0])).setTimestamp(now + Long.parseLong(e[1]))
                    .setDescription(e[2]).build());
        run().setup();
        String r = report("fechou");
        for (String line : r.split("\n")) {
            if (line.contains("antiga") || line.contains("outra")) assertFalse(r, line.startsWith("[FALHA]"));
            if (line.contains("recente")) assertTrue(r, line.startsWith("[FALHA] "));
        }
        assertTrue(r, r.contains("antiga") && r.contains("outra") && r.contains("recente"));
    }

    @Test public void stuckMainThreadSendsPresoOnce() throws Exception {
        run().setup();
        // The test runs on the main looper's thread, so sleeping holds the watch's posted Runnable
        // past its 5 s limit.
        Thread.sleep(7000); // a thread principal presa além do limite da vigia
        String r = report("preso");
        assertTrue(r, r.contains("nota: thread principal sem responder por 5 s")
                && r.contains("===== threads Java ====="));
        idle(2000); // volta a responder e fica presa de novo
        Thread.sleep(7000);
        idle(2000);
        // A second stall in the same run sends no second preso report.
        assertEquals(1, reports("preso").length);
    }
}
