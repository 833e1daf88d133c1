package zallelia.arrow.plugin.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * O início do app como quem o usa o roda aqui (não é teste): o Robolectric faz a parte
 * do Android, abre a MainActivity, gira a thread principal por uns 10 s e mostra a tela.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test public void start() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        AppRun.idle(10000);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d != null) System.out.println("tela: [" + shadowOf(d).getTitle() + "] " + shadowOf(d).getMessage());
        System.out.println("aviso: " + ShadowToast.getTextOfLatestToast());
    }
}
