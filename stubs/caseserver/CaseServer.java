/*
 * Stand-in for the case server (case-server.example), which cannot be had here. It answers the
 * app's posts over https on port 443 of 127.0.0.1 (castLogin, dxbatAppVer, castStartCase, log,
 * castRcCheck) and the case download castGetCase over plain http on port 80 (the code keeps that
 * URL http), from its own small data in stubs/case-server/: users.txt (user,password a line),
 * version.txt (the newest app version); the cases are the folders of stubs/cases/ (a case's files,
 * zipped when asked for).
 * It keeps and prints every log post; a GET of log.php lists them. castRcCheck, the registration
 * check, always refuses. Its certificate is target/case-server.p12 (made by the build).
 * Start: mvn -q compile && java -cp target/classes caseserver.CaseServer
 */
package caseserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CaseServer {
    static final String DATA = "stubs/case-server/";
    static final String KEYSTORE = "target/case-server.p12";
    static final char[] PASS = "dxbatcase".toCharArray();
    static final List<String> logPosts = Collections.synchronizedList(new ArrayList<String>());
    static final Set<String> sessions = Collections.synchronizedSet(new HashSet<String>());

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("case server stand-in: https://case-server.example (127.0.0.1:443), cases on http port 80");
    }

    /** Throws java.net.BindException when the ports are taken (another copy is running). */
    public static void start() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEYSTORE)) {
            keys.load(in, PASS);
        }
        // the JDK's own TLS, also when started inside a Robolectric test (which installs Conscrypt)
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, PASS);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/vte/", CaseServer::handle);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        http.createContext("/vte/php/castGetCase.php", CaseServer::handle);
        https.start();
        http.start();
    }

    static Map<String, String> parse(String form) {
        Map<String, String> fields = new HashMap<>();
        if (form == null) return fields;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String page = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> form = parse(exchange.getRequestURI().getRawQuery());
        boolean post = exchange.getRequestMethod().equals("POST");
        if (post) form.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        byte[] reply;
        int status = 200;
        if (page.equals("castGetCase.php")) {
            reply = zipCase(form.get("case"));
            if (reply == null) {
                status = 404;
                reply = "Error: no such case".getBytes(StandardCharsets.UTF_8);
            }
        } else {
            reply = answer(page, post, form).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    static String answer(String page, boolean post, Map<String, String> form) throws IOException {
        String sid = form.get("sid");
        switch (page) {
            case "castLogin.php":
                for (String line : Files.readAllLines(new File(DATA + "users.txt").toPath())) {
                    if (line.equals(form.get("user") + "," + form.get("pwd"))) {
                        String session = Long.toString(System.nanoTime(), 36);
                        sessions.add(session);
                        return session;
                    }
                }
                return "Error: wrong user or password";
            case "dxbatAppVer.php":
                int newest = Integer.parseInt(Files.readAllLines(new File(DATA + "version.txt").toPath()).get(0).trim());
                try {
                    return Integer.parseInt(form.get("c")) < newest ? "update to " + newest : "up to date (" + newest + ")";
                } catch (NumberFormatException e) {
                    return "Error: no app version";
                }
            case "castStartCase.php":
                if (!sessions.contains(sid)) return "Error: not logged in";
                if (!new File("stubs/cases/" + form.get("case")).isDirectory()) return "Error: no such case";
                return "started " + form.get("case") + " (amplitudes " + form.get("amh") + ", " + form.get("amb") + ", " + form.get("amr") + ")";
            case "log.php":
                if (!post) return String.join("\n", logPosts);
                if (!sessions.contains(sid)) return "Error: not logged in";
                String entry = "case=" + form.get("case") + " sid=" + sid + " data=" + form.get("data") + " crc=" + form.get("crc");
                logPosts.add(entry);
                System.out.println("log " + entry);
                return "logged";
            case "castRcCheck.php":
                return "Error: not registered";
            default:
                return "Error: unknown page " + page;
        }
    }

    /** The case's folder as a zip of its files (flat, as a case folder is), or null for no case. */
    static byte[] zipCase(String name) throws IOException {
        File[] files = name == null || name.contains("/") || name.contains("..") ? null : new File("stubs/cases/" + name).listFiles();
        if (files == null) return null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File file : files) {
                zip.putNextEntry(new ZipEntry(file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
