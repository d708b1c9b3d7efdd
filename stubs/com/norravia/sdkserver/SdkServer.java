/*
 * Answers each request by its path, using only its JSON body (an empty body counts as an empty
 * map). Google calls need a non-empty id and idToken. create_login reuses the uid already mapped
 * to that id unless isCreate is "1", and each login or relink issues a fresh random token mapped
 * to its uid. pay/check passes any non-empty orderId whose accessToken is such a token, so a
 * purchase passes only after a login to the same running server. Purchase events are only
 * recorded, as "path orderId", for events() to read. handle is synchronized on the one state
 * object, so requests run one at a time.
 */
package com.norravia.sdkserver;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the game's SDK server, which is not rebuilt here: a plain HTTP server on loopback
 * that answers the SDK's calls from what they send, as JSON {code, msg, data}. It keeps its
 * accounts, sessions and linked Google ids in memory. Start it with
 * {@code mvn -q compile exec:java -Dexec.mainClass=com.norravia.sdkserver.SdkServer}; the port is
 * the one in the manifest's norravia_server_url.
 */
public class SdkServer {
    public static final int PORT = 18765;
    private static final Gson GSON = new Gson();
    private static HttpServer server;

    private final Map<String, String> accounts = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Set<String> linked = new HashSet<>();
    private int lastUid;
    private static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("SDK server stand-in listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the server once; later calls keep the running one. */
    public static synchronized void start(int port) throws IOException {
        if (server != null) {
            return;
        }
        final SdkServer state = new SdkServer();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> state.handle(exchange));
        server.start();
    }

    /** The purchase events received so far, as "path orderId". */
    public static List<String> events() {
        return new ArrayList<>(EVENTS);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, Object> request = GSON.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8),
                new TypeToken<Map<String, Object>>() {}.getType());
        if (request == null) {
            request = new HashMap<>();
        }
        Map<String, Object> answer = answer(exchange.getRequestURI().getPath(), request);
        byte[] body = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Map<String, Object> answer(String path, Map<String, Object> request) {
        String id = text(request, "id");
        boolean signedIn = !text(request, "idToken").isEmpty() && !id.isEmpty();
        switch (path) {
            case "/device/create_login": {
                if (!signedIn) {
                    return reply(100230, "invalid Google id token", null);
                }
                String uid = accounts.get(id);
                if (uid == null || "1".equals(text(request, "isCreate"))) {
                    uid = "u" + (++lastUid);
                    accounts.put(id, uid);
                }
                return session(uid, "login ok");
            }
            case "/device/link":
                if (!signedIn) {
                    return reply(100230, "invalid Google id token", null);
                }
                return linked.add(id) ? reply(0, "link ok", null) : reply(100231, "account already linked", null);
            case "/device/unlink":
                if (!signedIn) {
                    return reply(100230, "invalid Google id token", null);
                }
                return linked.remove(id) ? reply(0, "unlink ok", null) : reply(100232, "account not linked", null);
            case "/device/relink": {
                String uid = text(request, "uid");
                if (!signedIn || uid.isEmpty() || !uid.equals(sessions.get(text(request, "token")))) {
                    return reply(100233, "invalid session", null);
                }
                accounts.put(id, uid);
                linked.add(id);
                return session(uid, "relink ok");
            }
            case "/pay/check":
                if (text(request, "orderId").isEmpty()) {
                    return reply(200371, "unknown order", null);
                }
                if (!sessions.containsKey(text(request, "accessToken"))) {
                    return reply(200370, "invalid access token", null);
                }
                return reply(0, "pay ok", null);
            case "/event/purchase":
            case "/event/first_purchase":
                EVENTS.add(path + " " + text(request, "orderId"));
                return reply(0, "event ok", null);
            default:
                return reply(404, "unknown call " + path, null);
        }
    }

    private Map<String, Object> session(String uid, String msg) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, uid);
        Map<String, Object> data = new HashMap<>();
        data.put("uid", uid);
        data.put("token", token);
        return reply(0, msg, data);
    }

    private static String text(Map<String, Object> request, String key) {
        Object value = request.get(key);
        return value == null ? "" : value.toString();
    }

    private static Map<String, Object> reply(int code, String msg, Map<String, Object> data) {
        Map<String, Object> reply = new HashMap<>();
        reply.put("code", code);
        reply.put("msg", msg);
        if (data != null) {
            reply.put("data", data);
        }
        return reply;
    }
}
