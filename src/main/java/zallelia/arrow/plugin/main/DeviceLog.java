/*
 * Keeps a logcat capture of each run in the app's private files and uploads diagnostic reports to
 * the server. On launch, start renames the last run's capture to previous.log, starts a new logcat
 * recording and a crash handler, and then labels the previous run fechou, travou or inicio. That
 * label rests on a pending crash.txt, Android's exit records, the run's length and whether it
 * reached entered(). The label decides whether send uploads the old capture now. A watchdog
 * reports travou if entered() is not called within STALL_MS. diag sends a one-off snapshot of
 * threads and memory, and every upload goes through post as gzip.
 */
package zallelia.arrow.plugin.main;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Registro de diagnóstico do app, sem adb.
 *
 * A cada abertura grava o logcat desta execução num arquivo interno e envia ao
 * servidor o registro da execução anterior quando ela fechou ou travou.
 */
final class DeviceLog {
    private DeviceLog() {}

    /**
     * Set by start; entered, deviceInfo and exitReasons dereference it, so they depend on start
     * having run, and their catches swallow the error otherwise.
     */
    private static Context app;
    private static String server = "";
    private static String device = "";
    /**
     * The applogs folder in internal storage; it holds session.log, its rotated session.log.1,
     * previous.log and crash.txt.
     */
    private static File dir;
    /**
     * Volatile because entered() writes it on one thread while the watchdog thread reads it.
     */
    private static volatile boolean entered; // entered() já foi chamado nesta execução?
    private static volatile boolean diagSent;          // já enviou o diagnóstico?

    // tamanho máximo de logcat enviado
    private static final int TAIL = 700 * 1024;
    private static final long NORMAL_EVERY_MS = 6 * 60 * 60 * 1000; // início: 1x a cada 6h
    private static final long QUICK_MS = 60000L;   // execução anterior mais curta que isto conta como fechamento
    private static final long STALL_MS = 150000L;  // sem entered() até aqui: trava
    private static final long WAIT_MS = 4000L;     // espera pelo envio de "fechou"

    /**
     * Prepara o registro desta execução e envia o da anterior quando preciso.
     * fresh: não trata a execução anterior como fechamento nem trava.
     */
    static void start(Activity act, String server, String device, boolean fresh) {
        try {
            app = act.getApplicationContext();
            DeviceLog.server = server;
            DeviceLog.device = device != null ? device : "";
            dir = new File(app.getFilesDir(), "applogs");
            dir.mkdirs();

            SharedPreferences p = app.getSharedPreferences("cosmo_applog", Context.MODE_PRIVATE);
            long now = System.currentTimeMillis();
            long lastStart = p.getLong("start", 0); // 0 = primeira execução (não é trava)
            // Whether the previous run reached entered(); the stored key is reset to false below
            // for this run.
            boolean entrouAntes = p.getBoolean("entered", false);

            File cur = new File(dir, "session.log");
            File prev = new File(dir, "previous.log");

            // tempo que a execução anterior durou: última modificação do arquivo de
            // sessão menos o horário em que ela começou
            long sessDur = -1;
            // Example: a run started at T whose log was last written at T+30,000 ms lasted 30 s,
            // which is under QUICK_MS.
            if (cur.exists() && lastStart > 0) sessDur = cur.lastModified() - lastStart;

            // Rotation must happen before record() points logcat at session.log again, or the old
            // run's log would be lost.
            if (cur.exists()) {
                // The older previous.log is dropped so that only one earlier run is kept.
                prev.delete();
                cur.renameTo(prev);
            }
            // commit writes synchronously, so the new start time and the cleared flag are stored
            // before anything later can crash.
            p.edit().putLong("start", now).putBoolean("entered", false).commit();

            // The handler writes crash.txt into dir, which was created above.
            catchJavaCrashes();
            record(cur);

            // motivos de encerramento registrados pelo Android
            String motivos = exitReasons(lastStart);

            // um crash.txt ainda não enviado conta como fechamento
            boolean temCrash = new File(dir, "crash.txt").exists();
            // sem fresh, também conta uma FALHA registrada pelo Android ou uma
            // execução anterior que durou menos de QUICK_MS
            final String reason;
            // Example: not fresh, no crash.txt, no [FALHA], sessDur 200,000 ms, lastStart > 0, and
            // the previous run never called entered() gives travou. The same run with entrouAntes
            // true gives inicio.
            if (temCrash || (!fresh
                    && (motivos.indexOf("[FALHA]") >= 0
                        || (sessDur >= 0 && sessDur < QUICK_MS)))) reason = "fechou";
            else reason = (fresh || lastStart <= 0 || entrouAntes) ? "inicio" : "travou";

            // "inicio" vai no máximo 1x a cada 6h; "fechou" e "travou" seguem sempre
            boolean sendNow = !"inicio".equals(reason)
                    || now - p.getLong("normal_sent", 0) > NORMAL_EVERY_MS;
            // The time is saved only when an inicio report is actually sent, so the 6 h window
            // counts from the last one sent. On a first launch normal_sent is 0, so the report
            // goes out.
            if ("inicio".equals(reason) && sendNow) p.edit().putLong("normal_sent", now).commit();

            // Both branches arm the stall watchdog; skipping a report does not skip it.
            if (!sendNow) {
                watchStall();
            } else {
                // sem sessão anterior gravada manda o logcat atual
                Thread t = send(reason, motivos, prev.exists() ? prev : null);
                // Waits up to WAIT_MS for a fechou report to finish. After the timeout the send
                // thread keeps running on its own.
                if ("fechou".equals(reason)) t.join(WAIT_MS);
                watchStall();
            }
        } catch (Throwable ignore) {}
    }

    /** Marca esta execução como não travada. */
    static void entered() {
        try {
            // Sets both the in-memory flag that this run's watchdog reads and the stored flag that
            // the next start reads as entrouAntes.
            entered = true;
            app.getSharedPreferences("cosmo_applog", Context.MODE_PRIVATE)
               .edit().putBoolean("entered", true).commit();
        } catch (Throwable ignore) {}
    }

    private static void record(File out) {
        // Starts logcat as a separate process that keeps writing to out. With -r 1024 and -n 1 it
        // rotates at 1024 KB into a single backup, out plus .1, which is the session.log.1 that
        // send reads.
        try {
            // -r/-n faz o próprio logcat girar o arquivo
            Runtime.getRuntime().exec(new String[]{
                    "logcat", "-v", "threadtime",
                    "-f", out.getAbsolutePath(), "-r", "1024", "-n", "1"});
        } catch (Throwable ignore) {}
    }

    private static void catchJavaCrashes() {
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        // Chains to the handler installed before, so the platform's usual crash handling still
        // runs after crash.txt is written.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                try {
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    // Overwrites any older crash.txt, so only the latest uncaught exception waits
                    // for upload.
                    FileOutputStream fo = new FileOutputStream(new File(dir, "crash.txt"));
                    fo.write(("thread " + t.getName() + "\n" + sw).getBytes("UTF-8"));
                    fo.close();
                } catch (Throwable ignore) {}
                if (prev != null) prev.uncaughtException(t, e);
            }
        });
    }

    private static void watchStall() {
        // After STALL_MS, which is 150 s, this reports travou with the current logcat if entered()
        // has not run. The daemon flag lets the process exit without waiting.
        Thread t = new Thread(new Runnable() { public void run() {
            try {
                Thread.sleep(STALL_MS);
                if (!entered) send("travou", "", null);
            } catch (Throwable ignore) {}
        }});
        t.setDaemon(true);
        t.start();
    }

    /**
     * Diagnóstico de trava: envia threads do sistema e Java, memória e o logcat
     * atual. Uma vez por execução.
     */
    static void diag(final String nota) {
        if (diagSent) return;
        // The flag is set before the thread starts, so later calls return even if this upload
        // fails.
        diagSent = true;
        Thread t = new Thread(new Runnable() { public void run() {
            try {
                StringBuilder s = new StringBuilder();
                s.append(deviceInfo()).append("\nnota: ").append(nota).append('\n');
                s.append("\n===== threads do sistema (nome, estado, cpu utime/stime, wchan) =====\n");
                File[] tasks = new File("/proc/self/task").listFiles();
                if (tasks != null) for (File task : tasks) {
                    try {
                        String stat = new String(readAll(new File(task, "stat")), "UTF-8");
                        int p1 = stat.indexOf('('), p2 = stat.lastIndexOf(')');
                        // The command name in parentheses may contain spaces, so fields are split
                        // after the last ')'. p2 + 2 skips the ')' and the following space, making
                        // f[0] the state and f[11] and f[12] utime and stime.
                        String[] f = stat.substring(p2 + 2).split(" "); // f[0]=estado … f[11]=utime f[12]=stime
                        String wchan = "?";
                        // If wchan cannot be read, the field stays "?".
                        try { wchan = new String(readAll(new File(task, "wchan")), "UTF-8"); } catch (Throwable ig) {}
                        s.append(task.getName()).append(' ').append(stat.substring(p1 + 1, p2))
                         .append(" estado=").append(f[0])
                         .append(" utime=").append(f[11]).append(" stime=").append(f[12])
                         .append(" wchan=").append(wchan).append('\n');
                    } catch (Throwable ig) {}
                }
                s.append("\n===== threads Java =====\n");
                for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                    s.append('"').append(e.getKey().getName()).append("\" ").append(e.getKey().getState()).append('\n');
                    for (StackTraceElement el : e.getValue()) s.append("    at ").append(el).append('\n');
                }
                s.append("\n===== memoria =====\n");
                try { s.append(new String(readAll(new File("/proc/self/status")), "UTF-8")).append('\n'); }
                catch (Throwable ig) { s.append("?\n"); }
                s.append("\n===== logcat agora =====\n").append(dump());
                // The snapshot is uploaded under the reason preso.
                post("preso", s.toString());
            } catch (Throwable ig) {}
        }});
        t.setDaemon(true);
        t.start();
    }

    private static byte[] readAll(File f) throws Exception {
        InputStream in = new FileInputStream(f);
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[4096]; int n;
            while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
            return b.toByteArray();
        } finally { in.close(); }
    }

    /**
     * Starts the upload on a new thread and returns it so start can join it. The report is
     * deviceInfo, then the exit records, a pending crash.txt cut to its last 64 KB, and then
     * either the given log or a fresh dump.
     */
    private static Thread send(final String reason, final String motivos, final File exec) {
        Thread t = new Thread(new Runnable() { public void run() {
            try {
                StringBuilder s = new StringBuilder();
                s.append(deviceInfo());
                if (motivos.length() > 0)
                    s.append("\n===== encerramentos registrados pelo Android =====\n").append(motivos);

                File crash = new File(dir, "crash.txt");
                if (crash.exists()) {
                    s.append("\n===== erro Java =====\n").append(tail(crash, 64 * 1024));
                }

                if (exec != null) {
                    // log da execução anterior; se ele for curto, antes vai também o
                    // arquivo girado por ela
                    File pprev = new File(dir, "session.log.1");
                    s.append("\n===== logcat da execucao anterior =====\n");
                    // Only a log under 64 KB gets the rotated file in front of it, limited to TAIL
                    // / 2, which is 350 KB.
                    if (exec.length() < 64 * 1024 && pprev.exists())
                        s.append(tail(pprev, TAIL / 2));
                    s.append(tail(exec, TAIL));
                } else {
                    s.append("\n===== logcat agora =====\n").append(dump());
                }

                // crash.txt is deleted only on HTTP 200. On any other code or an exception it
                // stays, and the next start reports fechou again.
                if (post(reason, s.toString()) == 200) {
                    // erro Java entregue: não envia de novo
                    new File(dir, "crash.txt").delete();
                }
            } catch (Throwable ignore) {}
        }});
        t.start();
        return t;
    }

    private static int post(String reason, String body) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // The whole body is compressed in memory first so that its exact size is known for
        // fixed-length streaming.
        GZIPOutputStream gz = new GZIPOutputStream(bo);
        gz.write(body.getBytes("UTF-8"));
        gz.close();
        // device and model are URL-encoded; reason is one of the fixed words the callers pass.
        String url = server + "/applog?reason=" + reason
                + "&d=" + URLEncoder.encode(device, "UTF-8")
                + "&model=" + URLEncoder.encode(Build.MANUFACTURER + " " + Build.MODEL, "UTF-8");
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(10000);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/gzip");
        c.setFixedLengthStreamingMode(bo.size());
        try {
            OutputStream out = c.getOutputStream();
            out.write(bo.toByteArray());
            out.close();
            // The status code goes back to the caller; send acts only on 200.
            return c.getResponseCode();
        } finally { c.disconnect(); }
    }

    private static String deviceInfo() {
        StringBuilder s = new StringBuilder();
        // Any failure stops the listing at that point and appends the error, so earlier lines are
        // kept.
        try {
            s.append("aparelho: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
             .append(" (").append(Build.DEVICE).append(", ").append(Build.HARDWARE).append(")\n");
            s.append("android: ").append(Build.VERSION.RELEASE)
             .append(" (API ").append(Build.VERSION.SDK_INT).append(") ").append(Build.DISPLAY).append('\n');
            s.append("cpu: ").append(Build.CPU_ABI).append(" nucleos=").append(Runtime.getRuntime().availableProcessors()).append('\n');
            s.append("app: ").append(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName).append('\n');
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mi);
            s.append("memoria livre: ").append(mi.availMem / (1024 * 1024))
             .append(" MB, pouca=").append(mi.lowMemory).append('\n');
            StatFs sf = new StatFs(Environment.getDataDirectory().getPath());
            // The cast to long before multiplying keeps the product from overflowing int; e.g.
            // 1,000,000 blocks of 4096 bytes give 3906 MB.
            s.append("espaco livre: ").append(((long) sf.getAvailableBlocks() * sf.getBlockSize()) / (1024 * 1024)).append(" MB\n");
        } catch (Throwable e) {
            s.append("(dados do aparelho incompletos: ").append(e).append(")\n");
        }
        return s.toString();
    }

    /**
     * Motivos de encerramento do app registrados pelo próprio Android (API 30+),
     * lidos por reflexão.
     */
    private static String exitReasons(long desde) {
        // The exit-records API used below exists from API 30. Earlier devices get an empty string,
        // so start never sees [FALHA] there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return "";
        StringBuilder s = new StringBuilder();
        try {
            Object am = app.getSystemService(Context.ACTIVITY_SERVICE);
            java.lang.reflect.Method m = am.getClass().getMethod("getHistoricalProcessExitReasons",
                    String.class, int.class, int.class);
            // Asks for at most 4 records for this package.
            List<?> reasons = (List<?>) m.invoke(am, app.getPackageName(), 0, 4);
            for (Object r : reasons) {
                Class<?> c = r.getClass();
                int reason = (Integer) c.getMethod("getReason").invoke(r);
                long when = (Long) c.getMethod("getTimestamp").invoke(r);
                // FALHA: encerramento desde o início da execução anterior, com motivo 2–7 ou 9
                boolean falha = when >= desde && desde > 0 &&
                        ((reason >= 2 && reason <= 7) || reason == 9);
                // start looks for the [FALHA] marker. A record gets it only when desde > 0, the
                // record is not older than desde, and its reason code is 2 through 7 or 9.
                s.append(falha ? "[FALHA] " : "").append(new Date(when))
                 .append(" motivo=").append(reason)
                 .append(" status=").append(c.getMethod("getStatus").invoke(r))
                 .append(" pss=").append(c.getMethod("getPss").invoke(r)).append("KB ")
                 .append(c.getMethod("getDescription").invoke(r)).append('\n');
                // motivos 5 e 6 trazem um traço anexo
                if (falha && (reason == 5 || reason == 6)) {
                    InputStream tr = (InputStream) c.getMethod("getTraceInputStream").invoke(r);
                    // printable reads at most about 96 KB of the trace and closes the stream.
                    if (tr != null) s.append(printable(tr, 96*1024)).append('\n');
                }
            }
        } catch (Throwable e) {
            s.append("(sem os motivos: ").append(e).append(")\n");
        }
        return s.toString();
    }

    /** Lê até max bytes, troca o que não é imprimível por espaço e encurta os espaços repetidos. */
    private static String printable(InputStream in, int max) throws Exception {
        StringBuilder s = new StringBuilder();
        byte[] buf = new byte[8192]; int n, total = 0;
        // The limit is checked only between reads, so one extra 8 KB buffer may pass; with max 96
        // KB, twelve full reads reach 98,304 bytes and stop.
        while (total < max && (n = in.read(buf)) > 0) {
            for (int i = 0; i < n; i++) {
                int b = buf[i] & 0xff;
                s.append(b == '\n' ? (char) b : (b >= 32 && b < 127 ? (char) b : ' '));
            }
            total += n;
        }
        in.close();
        // Runs of three or more spaces become two; e.g. ten non-printable bytes in a row end as
        // two spaces.
        return s.toString().replaceAll(" {3,}", "  ");
    }

    /** Últimos max bytes do arquivo. */
    private static String tail(File f, int max) throws Exception {
        RandomAccessFile r = new RandomAccessFile(f, "r");
        // Example: a 900 KB file with max 700 KB is read from offset 200 KB, while a file shorter
        // than max is read whole.
        long start = Math.max(0, r.length() - max);
        r.seek(start);
        byte[] b = new byte[(int) (r.length() - start)];
        r.readFully(b);
        r.close();
        return new String(b, "UTF-8");
    }

    private static String dump() {
        try {
            // -d prints the current buffer and exits, and -t 4000 limits the output to the last
            // 4000 lines.
            java.lang.Process p = Runtime.getRuntime().exec(new String[]{
                    "logcat", "-d", "-v", "threadtime", "-t", "4000"});
            InputStream in = p.getInputStream();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = in.read(buf)) > 0 && b.size() < TAIL * 2) b.write(buf, 0, n);
            p.destroy();
            String all = new String(b.toByteArray(), "UTF-8");
            if (all.length() > TAIL) all = all.substring(all.length() - TAIL);
            return all;
        } catch (Throwable e) {
            return "(logcat indisponivel: " + e + ")";
        }
    }

}
