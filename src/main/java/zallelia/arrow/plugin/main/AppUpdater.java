/*
 * Checks a server for a newer build of the installed app and, when one exists, offers to download
 * and install it. check starts a background thread that fetches /app/version, turns the flat JSON
 * into a map with parse, and compares its versionCode with the installed one. Only a larger code
 * reaches ask, which runs on the UI thread. ask shows a dialog in the device language. Its
 * positive button calls start, which either sends the user to the unknown-sources settings or
 * enqueues the APK with DownloadManager and opens the installer when the completion broadcast for
 * that download arrives.
 */
package zallelia.arrow.plugin.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Atualização automática do app.
 *
 * Na abertura do app consulta o servidor e, se houver uma versão MAIOR que a
 * instalada, oferece baixar e instalar. Sem rede, sem servidor ou sem versão
 * nova: não faz nada.
 */
final class AppUpdater {
    private static final String PREFS = "cosmo_update";
    private AppUpdater() {}

    /**
     * This is set before the thread starts, so a second call in the same process returns at once,
     * even if the first check failed.
     */
    private static boolean checked;
    /** Confere /app/version no servidor e, se houver versão nova, oferece a atualização. */
    static void check(final Activity act, final String server) {
        if (checked) return; // uma vez por execução
        checked = true;
        new Thread(new Runnable() { public void run() {
            try {
                // A missing or non-numeric versionCode becomes 0 through num, which is not above
                // any non-negative installed code, so such replies end here without a prompt.
                final Map<String, String> info = parse(get(server + "/app/version"));
                if (num(info, "versionCode") <= installedCode(act)) return;
                // Dialogs must be built on the UI thread. isFinishing skips the prompt if the
                // activity is closing by the time the reply arrives.
                act.runOnUiThread(new Runnable() { public void run() {
                    if (!act.isFinishing()) ask(act, server, info);
                }});
            } catch (Exception e) { /* sem rede/servidor: segue a vida */ }
        }}, "cosmo-update-check").start();
    }

    /** Lê o JSON simples do servidor, sem dependência de biblioteca. */
    private static Map<String, String> parse(String json) {
        Map<String, String> m = new HashMap<>();
        // Matches each "key": value pair with a word-character key. Group 3 holds the inside of a
        // quoted value, allowing backslash escapes, and group 2 holds an unquoted run up to a
        // comma, brace or whitespace. Nesting is not tracked, so keys at any depth land in one
        // flat map; e.g. {"versionCode": 12, "notes":"a\nb"} gives versionCode=12 and notes=a,
        // newline, b.
        Matcher mt = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}\\s]+)")
                .matcher(json);
        while (mt.find()) {
            // Only \n, \" and \\ are decoded, in that order. Unquoted values are kept raw, so true
            // arrives as the word true.
            String v = mt.group(3) != null
                    ? mt.group(3).replace("\\n", "\n").replace("\\\"", "\"").replace("\\\\", "\\")
                    : mt.group(2);
            // A later duplicate key overwrites the earlier one.
            m.put(mt.group(1), v);
        }
        return m;
    }

    private static int num(Map<String, String> m, String k) {
        // A missing key (null) or non-integer text makes parseInt throw, and the catch turns that
        // into 0.
        try { return Integer.parseInt(m.get(k)); } catch (Exception e) { return 0; }
    }
    private static String str(Map<String, String> m, String k, String d) {
        String v = m.get(k); return v != null ? v : d;
    }

    private static int installedCode(Context c) throws Exception {
        return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
    }

    private static String get(String url) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        // Limits a slow server's hold on the check thread: 6 s to connect and 8 s of silence on a
        // read.
        con.setConnectTimeout(6000);
        con.setReadTimeout(8000);
        InputStream in = null;
        try {
            in = con.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[4096]; int r;
            while ((r = in.read(b)) > 0) bo.write(b, 0, r);
            // The body is decoded only after all bytes are collected, so multi-byte characters
            // split across reads stay intact.
            return bo.toString("UTF-8");
        } finally { if (in != null) in.close(); con.disconnect(); }
    }

    // textos conforme o idioma do aparelho (português, espanhol e inglês — o resto cai em inglês)
    private static String[] texts() {
        // Every language uses the same index order that callers depend on: 0 title, 1 version
        // format, 2 update button, 3 later button, 4 download toast, 5 permission toast, 6 failure
        // toast.
        String lang = Locale.getDefault().getLanguage();
        if ("pt".equals(lang)) {
            return new String[]{"Atualização disponível", "Versão %s", "Atualizar", "Depois",
                    "Baixando a atualização…",
                    "Permita instalar apps desconhecidos para o Cosmo Reborn e abra o jogo de novo.",
                    "Não foi possível baixar a atualização."};
        }
        if ("es".equals(lang)) {
            return new String[]{"Actualización disponible", "Versión %s", "Actualizar", "Más tarde",
                    "Descargando la actualización…",
                    "Permite instalar apps desconocidas para Cosmo Reborn y abre el juego de nuevo.",
                    "No se pudo descargar la actualización."};
        }
        return new String[]{"Update available", "Version %s", "Update", "Later",
                "Downloading the update…",
                "Allow installing unknown apps for Cosmo Reborn, then open the game again.",
                "Could not download the update."};
    }

    private static void ask(final Activity act, final String server, final Map<String, String> info) {
        final String[] t = texts();
        // versionName is preferred; with no name and versionCode 12, the English text is "Version
        // 12".
        String version = String.format(t[1], str(info, "versionName", String.valueOf(num(info, "versionCode"))));
        String notes = str(info, "notes", "");
        String msg = notes.length() > 0 ? version + "\n\n" + notes : version;
        // Only the exact string true makes the update mandatory. Then there is no Later button,
        // and back or an outside touch cannot dismiss the dialog.
        final boolean force = "true".equals(info.get("force"));
        AlertDialog.Builder dlg = new AlertDialog.Builder(act)
                .setTitle(t[0]).setMessage(msg).setCancelable(!force);
        dlg.setPositiveButton(t[2], new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int w) { start(act, server, info, t); }
        });
        // A null listener means the button only closes the dialog.
        if (!force) dlg.setNegativeButton(t[3], null);
        AlertDialog ad = dlg.create();
        // setCancelable covers the back key; this separately governs touches outside the dialog.
        ad.setCanceledOnTouchOutside(!force);
        ad.show();
    }

    private static boolean mayInstall(Context c) {
        // Before Android 8 there is no per-app install permission, so installing is allowed. From
        // 8 on, canRequestPackageInstalls is called by reflection, and any failure of that call is
        // treated as permission granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
        try {
            return (Boolean) c.getPackageManager().getClass()
                    .getMethod("canRequestPackageInstalls").invoke(c.getPackageManager());
        } catch (Exception e) { return true; }
    }

    private static void start(final Activity act, final String server, Map<String, String> info, String[] t) {
        // Without permission no download starts. Because checked stays set, the prompt returns
        // only in a new process.
        if (!mayInstall(act)) {
            // Android 8+: libera "instalar apps desconhecidos" para o Cosmo e reabre
            Toast.makeText(act, t[5], Toast.LENGTH_LONG).show();
            try {
                act.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                        Uri.parse("package:" + act.getPackageName())));
            } catch (Exception e) { /* sem a tela de ajustes: só o aviso */ }
            return;
        }
        try {
            final DownloadManager dm =
                    (DownloadManager) act.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request req = new DownloadManager.Request(
                    Uri.parse(server + str(info, "file", "/app/file")));
            req.setTitle("Cosmo Reborn " + str(info, "versionName", ""));
            req.setMimeType("application/vnd.android.package-archive");
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setDestinationInExternalFilesDir(act, Environment.DIRECTORY_DOWNLOADS,
                    "cosmo-update.apk");
            final long id = dm.enqueue(req);
            Toast.makeText(act, t[4], Toast.LENGTH_LONG).show();
            // Registered on the application context so the receiver outlives the activity. It
            // ignores other download ids and unregisters itself on the first matching broadcast.
            act.getApplicationContext().registerReceiver(new BroadcastReceiver() { public void onReceive(Context c, Intent i) {
                if (i.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != id) return;
                try { c.unregisterReceiver(this); } catch (Exception e) {}
                Uri uri = dm.getUriForDownloadedFile(id);
                // A null uri means the download produced no file, so a failure toast replaces the
                // installer.
                if (uri == null) {
                    Toast.makeText(c, texts()[6], Toast.LENGTH_LONG).show();
                    return;
                }
                Intent x = new Intent(Intent.ACTION_VIEW);
                x.setDataAndType(uri, "application/vnd.android.package-archive");
                // o instalador precisa ler o arquivo baixado e abre numa tarefa nova
                x.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                c.startActivity(x);
            }}, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        } catch (Exception e) {
            // Any error while setting up the download, such as a malformed URL, ends in the
            // failure toast.
            Toast.makeText(act, t[6], Toast.LENGTH_LONG).show();
        }
    }

}
