// Stand-in for the game's server (not rebuilt here): a small HTTP server on loopback.
// POST /hardware-id takes JSON with sharedId (else 400) and answers {hid: the same for that
// sharedId, newPlayer: first time seen, nonce: fresh}. POST /attestation takes {hid, nonce,
// signedAttestation} and answers {hid, nonceMatches: the JWS payload's nonce is the Base64 of the
// sent nonce}.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class GameServer {
    private final HttpServer server;
    private final Map<String, String> hidBySharedId = new ConcurrentHashMap<>();
    /** The body of the last POST /hardware-id, for a caller that checks what the device sent. */
    public volatile JSONObject lastHardwareIdRequest;

    /** Starts on the given loopback port, 0 for any free one. */
    public GameServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/hardware-id", exchange -> answer(exchange, this::hardwareId));
        server.createContext("/attestation", exchange -> answer(exchange, this::attestation));
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private JSONObject hardwareId(JSONObject request) throws Exception {
        lastHardwareIdRequest = request;
        String sharedId = request.optString("sharedId", "");
        if (sharedId.isEmpty()) return null;
        String hid = hidBySharedId.get(sharedId);
        boolean newPlayer = hid == null;
        if (newPlayer) {
            hid = UUID.randomUUID().toString();
            hidBySharedId.put(sharedId, hid);
        }
        return new JSONObject().put("hid", hid).put("newPlayer", newPlayer).put("nonce", UUID.randomUUID().toString());
    }

    private JSONObject attestation(JSONObject request) throws Exception {
        String[] parts = request.optString("signedAttestation").split("\\.");
        if (parts.length != 3) return null;
        JSONObject payload = new JSONObject(new String(Base64.getDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        String sentNonce = Base64.getEncoder().encodeToString(request.optString("nonce").getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("hid", request.optString("hid")).put("nonceMatches", sentNonce.equals(payload.optString("nonce")));
    }

    private interface Route {
        /** Answers the reply to a request, or null for a bad request. */
        JSONObject reply(JSONObject request) throws Exception;
    }

    private static void answer(HttpExchange exchange, Route route) throws IOException {
        JSONObject reply = null;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (exchange.getRequestMethod().equals("POST")) reply = route.reply(new JSONObject(body));
        } catch (Exception e) {
            reply = null;
        }
        byte[] bytes = (reply != null ? reply.toString() : "{\"error\":\"bad request\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply != null ? 200 : 400, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
