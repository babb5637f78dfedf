package com.evlalix.remoteswitch.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the account and backup service that MySmarty posts to (a sign-in and storage
 * service: a plain stand-in, not a rebuild). A small HTTP server on loopback, in memory, with the
 * four calls under /config/: register stores a name and password; login answers the user's id for
 * a known name and password, else 0; save stores the posted data under the posted user id;
 * recover answers the data stored for that id.
 * Start it by itself with main (see README), or from a test with start(0).
 */
public class AccountService {

    private final HttpServer server;
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, Integer> ids = new ConcurrentHashMap<>();
    private final Map<String, String> backups = new ConcurrentHashMap<>();

    private AccountService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/config/", this::handle);
        server.start();
    }

    public static AccountService start(int port) {
        try {
            return new AccountService(port);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The base address for MySmarty.serviceUrl.
     */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/config/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.ISO_8859_1));
            }
        }
        String call = exchange.getRequestURI().getPath().substring("/config/".length());
        String name = form.getOrDefault("name", "");
        String answer = "";
        switch (call) {
            case "register":
                passwords.put(name, form.getOrDefault("password", ""));
                ids.putIfAbsent(name, ids.size() + 1);
                answer = String.valueOf(ids.get(name));
                break;
            case "login":
                boolean known = passwords.containsKey(name) && passwords.get(name).equals(form.get("password"));
                answer = known ? String.valueOf(ids.get(name)) : "0";
                break;
            case "save":
                backups.put(form.getOrDefault("userid", ""), form.getOrDefault("data", ""));
                break;
            case "recover":
                answer = backups.getOrDefault(form.getOrDefault("userid", ""), "");
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                return;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.ISO_8859_1);
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Runs the service by itself on the port given (default 8080) until the process ends.
     */
    public static void main(String[] args) {
        AccountService service = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Account service at " + service.url());
    }
}
