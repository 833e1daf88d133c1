package zallelia.arrow.plugin.main;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Tela de entrada do app.
 *
 * Abre o registro desta execução, confere se há versão nova e vigia a thread
 * principal: parada por 5 s (o limite de ANR do Android) manda o diagnóstico.
 */
public class MainActivity extends Activity {
    private static final long STUCK_MS = 5000L;
    private Thread watch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String server = getString(R.string.server);
        // com estado salvo o Android recriou a tela depois de matar o processo:
        // não é fechamento nem trava
        DeviceLog.start(this, server,
                Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID),
                savedInstanceState != null);
        AppUpdater.check(this, server);
        watch = new Thread(new Runnable() { public void run() { watchMain(); }}, "cosmo-watch");
        watch.setDaemon(true);
        watch.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        DeviceLog.entered(); // a tela já está de pé
    }

    @Override
    protected void onDestroy() {
        watch.interrupt();
        super.onDestroy();
    }

    /** Posta um Runnable vazio na thread principal; sem resposta em 5 s, é trava. */
    private void watchMain() {
        Handler main = new Handler(Looper.getMainLooper());
        try {
            while (true) {
                final CountDownLatch ok = new CountDownLatch(1);
                main.post(new Runnable() { public void run() { ok.countDown(); }});
                if (!ok.await(STUCK_MS, TimeUnit.MILLISECONDS)) {
                    DeviceLog.diag("thread principal sem responder por " + STUCK_MS / 1000 + " s");
                    ok.await();
                }
                Thread.sleep(1000);
            }
        } catch (InterruptedException e) { /* tela destruída: fim da vigia */ }
    }
}
