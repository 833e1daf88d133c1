package zallelia.arrow.plugin.main;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.AppServer;

/** Base dos testes: o servidor substituto com os dados de stubs/data e cada execução do app. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    protected File data, reports;
    protected AppServer server;
    protected final Application app = RuntimeEnvironment.getApplication();

    @Before public void startServer() throws Exception {
        data = tmp.newFolder("data");
        reports = tmp.newFolder("reports");
        new File(data, "app").mkdirs();
        for (String f : new String[]{"app/version", "app/file"})
            Files.copy(new File("stubs/data", f).toPath(), new File(data, f).toPath());
        server = new AppServer(data, reports, port());
    }

    @After public void stop() {
        end();
        server.stop();
    }

    int port() {
        return Uri.parse(app.getString(R.string.server)).getPort();
    }

    private ActivityController<MainActivity> last;

    /** Fim da execução: a tela é destruída e a vigia dela para. */
    private void end() {
        if (last != null) last.destroy();
        last = null;
    }

    /** Uma nova execução do app: a anterior acaba e os campos estáticos voltam a zero. */
    ActivityController<MainActivity> run() throws Exception {
        end();
        set(AppUpdater.class, "checked");
        set(DeviceLog.class, "entered");
        set(DeviceLog.class, "diagSent");
        return last = Robolectric.buildActivity(MainActivity.class);
    }

    private static void set(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.setBoolean(null, false);
    }

    static void waitFor(BooleanSupplier ok) throws InterruptedException { waitFor(ok, 20); }

    /** Roda a thread principal até a condição valer, no máximo tantos segundos. */
    static void waitFor(BooleanSupplier ok, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!ok.getAsBoolean()) {
            assertTrue("esperou demais", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** Gira a thread principal por um tempo, sem esperar nada. */
    static void idle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Os relatórios recebidos pelo servidor com este motivo, em ordem. */
    File[] reports(String reason) {
        File[] f = reports.listFiles((d, n) -> n.endsWith("-" + reason + ".log"));
        java.util.Arrays.sort(f);
        return f;
    }

    /** Espera um relatório com este motivo e devolve o texto do último. */
    String report(String reason) throws Exception { return report(reason, 20); }

    String report(String reason, int seconds) throws Exception {
        waitFor(() -> reports(reason).length > 0, seconds);
        File[] f = reports(reason);
        return new String(Files.readAllBytes(f[f.length - 1].toPath()), "UTF-8");
    }
}
