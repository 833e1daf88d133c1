/*
 * Substituto (stand-in) do servidor do app, para rodar e testar aqui.
 * Serve GET /app/version e /app/file a partir dos arquivos de uma pasta e recebe
 * POST /applog: descompacta o corpo (gzip), guarda num arquivo e imprime uma linha.
 * Uso: java stubs/server/AppServer.java <pasta de dados> <pasta dos relatórios> <porta>
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public final class AppServer {
    private final HttpServer http;
    private int seq;

    public AppServer(final File data, final File out, int port) throws IOException {
        out.mkdirs();
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/app/", ex -> {
            File f = new File(data, ex.getRequestURI().getPath());
            answer(ex, f.isFile() ? 200 : 404, f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0]);
        });
        http.createContext("/applog", ex -> {
            Map<String, String> q = new HashMap<>();
            for (String kv : ex.getRequestURI().getRawQuery().split("&")) {
                String[] p = kv.split("=", 2);
                q.put(p[0], p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
            }
            byte[] body = new GZIPInputStream(ex.getRequestBody()).readAllBytes();
            // o arquivo aparece inteiro de uma vez: grava ao lado e renomeia
            File f = new File(out, String.format("%03d-%s.log", ++seq, q.get("reason")));
            File part = new File(out, f.getName() + ".part");
            Files.write(part.toPath(), body);
            Files.move(part.toPath(), f.toPath(), StandardCopyOption.ATOMIC_MOVE);
            System.out.println("applog reason=" + q.get("reason") + " d=" + q.get("d")
                    + " model=" + q.get("model") + " " + body.length + " bytes -> " + f);
            answer(ex, 200, new byte[0]);
        });
        http.start();
    }

    private static void answer(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
        OutputStream o = ex.getResponseBody();
        o.write(body);
        o.close();
    }

    public void stop() { http.stop(0); }

    public static void main(String[] a) throws IOException {
        new AppServer(new File(a[0]), new File(a[1]), Integer.parseInt(a[2]));
        System.out.println("servidor do app em http://localhost:" + a[2]);
    }
}
