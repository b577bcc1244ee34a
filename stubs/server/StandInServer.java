// Stand-in for the four remote services Text2 Barcode calls (the vendor's payments API, portal API, templates library
// and free.json), written from their callers in src/main/java; listens on 127.0.0.1 only.
// Run from the repo root: java stubs/server/StandInServer.java PORT [DATA_DIR]   (PORT 0 = a free port; the first line
// printed is "listening http://127.0.0.1:PORT/"). Point the program at it with
//   -Dtext2barcode.paymentsUrl=BASE/payments/ -Dtext2barcode.portalUrl=BASE/portal/
//   -Dtext2barcode.templatesUrl=BASE/templates/ -Dtext2barcode.freeUrl=BASE/free.json
// Payments (licence activation, deactivation, trial) always refuse; portal and free.json serve the files of DATA_DIR
// ("{{base}}" in them becomes this server's address); the templates library zips DATA_DIR/templates/*.ttb on each request.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Serves HTTP on the loopback address: main binds the port and records the data folder and base
 * address, handle reads and discards each request body, route picks a reply by method and path,
 * and every reply goes through send, which returns the status that handle logs.
 */
public class StandInServer {

    static Path data;
    static String base;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        data = Paths.get(args.length > 1 ? args[1] : "stubs/server/data").toAbsolutePath();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", StandInServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("listening " + base + "/");
        System.out.flush();
    }

    static void handle(HttpExchange ex) throws IOException {
        int code = 500;
        try {
            ex.getRequestBody().readAllBytes();
            code = route(ex, ex.getRequestMethod(), ex.getRequestURI().getPath());
        } catch (Exception e) {
            e.printStackTrace();
            code = send(ex, 500, "application/json", json("error", "stand-in server: " + e));
        } finally {
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
            ex.close();
        }
    }

    static int route(HttpExchange ex, String method, String path) throws Exception {
        boolean post = method.equals("POST");
        // logins: a token in the field each client reads
        if (post && path.equals("/payments/api/auth/login")) return sendJson(ex, "{\"access_token\":\"" + token() + "\"}");
        if (post && path.equals("/portal/auth/login")) return sendJson(ex, "{\"token\":\"" + token() + "\"}");
        if (post && path.equals("/templates/users/login")) return sendJson(ex, "{\"token\":\"" + token() + "\"}");
        // public files
        if (method.equals("GET") && path.equals("/free.json")) return sendFile(ex, "free.json");
        if (method.equals("GET") && path.startsWith("/portal/banners/")) return sendFile(ex, "banners/" + path.substring(16));
        if (method.equals("GET") && path.equals("/"))
            return send(ex, 200, "text/plain; charset=utf-8", "Text2 Barcode stand-in server\n");
        // the rest needs the bearer token of a login
        if (!authorized(ex)) return send(ex, 401, "application/json", json("error", "Unauthenticated."));
        if (post && path.equals("/payments/api/activar"))
            return sendJson(ex, "{\"status\":\"error\",\"activate\":false,\"message\":\""
                    + "Licence refused: this is a local stand-in server, no licence can be activated here.\"}");
        if (post && path.equals("/payments/api/desactivar"))
            return sendJson(ex, "{\"status\":\"error\",\"respuesta\":\""
                    + "Deactivation refused by the local stand-in server; the licence state stays FREE.\","
                    + "\"message\":\"Deactivation refused by the local stand-in server.\"}");
        if (post && path.equals("/payments/api/validar-demo"))
            return sendJson(ex, json("error", "Trial refused: this is a local stand-in server, no trial can be granted here."));
        if (method.equals("GET") && path.equals("/portal/api/location")) return sendFile(ex, "location.json");
        if (post && path.equals("/portal/marketings/banners")) return sendFile(ex, "banners.json");
        if (method.equals("GET") && path.startsWith("/portal/stores/get/")) return sendFile(ex, "stores.json");
        if (method.equals("GET") && path.startsWith("/templates/templates/download/")) {
            ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"Text2 Barcode.zip\"");
            return send(ex, 200, "application/zip", zipTemplates());
        }
        return send(ex, 404, "application/json", json("error", "Not found: " + method + " " + path));
    }

    static String json(String status, String message) {
        return "{\"status\":\"" + status + "\",\"message\":\"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
    }

    // unsigned-looking JWT (header.payload.signature) valid for one hour
    static String token() {
        // The third segment is the base64url of the issue time in hex, not the HMAC-SHA256 that
        // the HS256 header names under the JWT standard, and authorized never checks it.
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        long now = System.currentTimeMillis() / 1000;
        String payload = "{\"sub\":\"stand-in\",\"iat\":" + now + ",\"exp\":" + (now + 3600) + "}";
        return b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(Long.toHexString(now).getBytes(StandardCharsets.UTF_8));
    }

    // a bearer token whose payload "exp" (when readable) is still ahead
    static boolean authorized(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7) return false;
        String[] parts = auth.substring(7).trim().split("\\.");
        // Any token with fewer than two dot-separated segments passes, and so does one whose
        // payload is not base64url or holds no exp; only a readable exp at or before the current
        // second is refused.
        if (parts.length < 2) return true;
        try {
            String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("\"exp\"\\s*:\\s*(\\d+)").matcher(payload);
            return !m.find() || Long.parseLong(m.group(1)) > System.currentTimeMillis() / 1000;
        } catch (IllegalArgumentException e) {
            return true;
        }
    }

    static byte[] zipTemplates() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.list(data.resolve("templates"))) {
            for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".ttb")).sorted()::iterator) {
                zip.putNextEntry(new ZipEntry(f.getFileName().toString()));
                zip.write(Files.readAllBytes(f));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    static int sendFile(HttpExchange ex, String name) throws IOException {
        Path f = data.resolve(name).normalize();
        if (!f.startsWith(data) || !Files.isRegularFile(f))
            return send(ex, 404, "application/json", json("error", "Not found: " + name));
        if (name.endsWith(".json"))
            return sendJson(ex, Files.readString(f).replace("{{base}}", base));
        return send(ex, 200, name.endsWith(".png") ? "image/png" : "application/octet-stream", Files.readAllBytes(f));
    }

    static int sendJson(HttpExchange ex, String body) throws IOException {
        return send(ex, 200, "application/json", body);
    }

    static int send(HttpExchange ex, int code, String type, String body) throws IOException {
        return send(ex, code, type.contains("charset") ? type : type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static int send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
        return code;
    }
}
