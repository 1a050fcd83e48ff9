// Stand-in for the game's web service (the server behind URL_SOODEX_SERVICE and
// URL_SOODEX_SERVICE_NP): a small HTTP server on 127.0.0.1 that answers any path. It reads the
// form fields the app posts (i01 app id, i02 "cu"/"uu", i04 version number) and answers
//   {"ec": int, "H": {"sd": "yyyyMMdd", "st": "HHmmss", "vc": int, "npn": String}}
// from the request and its own clock: ec 0 when i01, i02 and i04 are there (an error code and no
// "H" otherwise); sd/st now; vc the newest version it was started with, or else the one the
// request reports (no update); npn the package the app moved to, if it was started with one.
//
// Start: java com.valtetor.standin.WebServiceStandIn [port [newestVersionCode [newPackageName]]]
// (default port 18080, the one the URL resources name). Tests: start(port, ...) and stop().
package com.valtetor.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

public final class WebServiceStandIn {
    public static final int DEFAULT_PORT = 18080;
    // Any error code other than 0 (and 30, which the app takes as success).
    public static final int ERROR_MISSING_FIELD = 1;

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HHmmss");

    private final HttpServer server;
    private final Integer newestVersionCode;
    private final String newPackageName;
    private volatile Map<String, String> lastRequest;

    private WebServiceStandIn(HttpServer server, Integer newestVersionCode, String newPackageName) {
        this.server = server;
        this.newestVersionCode = newestVersionCode;
        this.newPackageName = newPackageName;
    }

    /**
     * Starts the stand-in on 127.0.0.1.
     *
     * @param port              the port, 0 for any free one (see {@link #getPort()})
     * @param newestVersionCode the newest version to report, or null to report the caller's own
     * @param newPackageName    the package the app moved to, or null for none
     */
    public static WebServiceStandIn start(int port, Integer newestVersionCode, String newPackageName) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final WebServiceStandIn standIn = new WebServiceStandIn(server, newestVersionCode, newPackageName);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                standIn.answer(exchange);
            }
        });
        server.start();
        return standIn;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The form fields of the last request answered, or null before the first. */
    public Map<String, String> getLastRequest() {
        return lastRequest;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Integer newestVersionCode = args.length > 1 ? Integer.valueOf(args[1]) : null;
        String newPackageName = args.length > 2 ? args[2] : null;
        WebServiceStandIn standIn = start(port, newestVersionCode, newPackageName);
        System.out.println("Web service stand-in listening on http://127.0.0.1:" + standIn.getPort() + "/");
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> fields = parseForm(readBody(exchange.getRequestBody()));
        String body = respond(fields);
        lastRequest = fields;
        System.out.println("Web service stand-in: " + exchange.getRequestMethod() + " "
                + exchange.getRequestURI() + " " + fields + " -> " + body);

        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String respond(Map<String, String> fields) {
        Integer requestVersion = parseInt(fields.get("i04"));
        if (fields.get("i01") == null || fields.get("i02") == null || requestVersion == null) {
            return "{\"ec\":" + ERROR_MISSING_FIELD + "}";
        }

        LocalDateTime now = LocalDateTime.now();
        int versionCode = newestVersionCode != null ? newestVersionCode : requestVersion;
        StringBuilder json = new StringBuilder();
        json.append("{\"ec\":0,\"H\":{\"sd\":\"").append(now.format(DATE))
                .append("\",\"st\":\"").append(now.format(TIME))
                .append("\",\"vc\":").append(versionCode);
        if (newPackageName != null) {
            json.append(",\"npn\":\"").append(newPackageName.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return json.append("}}").toString();
    }

    private static Integer parseInt(String value) {
        try {
            return value == null ? null : Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            body.write(buffer, 0, n);
        }
        return body.toString(StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }
}
