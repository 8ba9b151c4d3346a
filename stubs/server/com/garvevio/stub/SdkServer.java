/*
 * Stand-in for the SDK server, the sign-in and billing service that can't be had here. It is a
 * plain JDK HTTP server on 127.0.0.1 that the start example and the tests run in-process. Every
 * answer is signed with SHA256withRSA by its own private key (sdk_server_key.pem beside this file;
 * the public half is the manifest's PUBLIC_KEY), in the v1 format the SDK checks:
 * {"code":200,"message":"success","data":<json>,"signature":"<base64 over <json>>"}. Errors are a
 * non-200 status with {"code":N,"message":"..."}. No order is paid unless a test marks it with
 * markPaid.
 */
package com.garvevio.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkServer {
    private static final int SESSION_EXPIRED = 8001;
    private static final int UNKNOWN_USER = 8002;
    private static final int UNKNOWN_TOKEN = 8003;
    private static final int ORDER_NOT_PAID = 8004;
    private static final int NO_SUCH_PURCHASE = 8005;

    private final HttpServer server;
    private final PrivateKey privateKey;
    private final String catalogue;
    private final AtomicInteger lastUserId = new AtomicInteger(10000);
    /** account name -> user id */
    private final Map<String, String> accounts = new ConcurrentHashMap<>();
    /** login token -> the signed-in user's JSON, "" while nobody has signed in with it */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** session -> user id */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** purchase id -> paid order: user_id, product_id, token, consumed */
    private final Map<String, JSONObject> orders = new ConcurrentHashMap<>();

    public SdkServer() throws Exception {
        privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
                Base64.getMimeDecoder().decode(resource("sdk_server_key.pem").replaceAll("-----[A-Z ]+-----", ""))));
        catalogue = new JSONArray(resource("products.json")).toString();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * What the billing service does once a user has paid: the order becomes a purchase of the
     * product. Returns its purchase token.
     */
    public String markPaid(String userId, String purchaseId, String productId) throws JSONException {
        String token = UUID.randomUUID().toString();
        orders.put(purchaseId, new JSONObject().put("purchase_id", purchaseId).put("user_id", userId)
                .put("product_id", productId).put("token", token).put("consumed", false));
        return token;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> in = parameters(exchange);
            String path = exchange.getRequestURI().getPath();
            String user = sessions.get(String.valueOf(in.get("session_id")));
            switch (path) {
                case "/connection/sdk/login":
                    login(exchange, in.get("login_token"));
                    return;
                case "/connection/sdk/page":
                    page(exchange, 200, "<form action='result'><input type='hidden' name='token' value='"
                            + in.get("token") + "'><input name='account'><button>Sign in</button></form>");
                    return;
                case "/connection/sdk/result":
                case "/connection/sdk/third":
                    String token = in.get("token");
                    if (!tokens.containsKey(String.valueOf(token))) {
                        error(exchange, 404, UNKNOWN_TOKEN, "unknown login token");
                    } else if (path.endsWith("result")) {
                        signed(exchange, signIn(token, in.get("account")));
                    } else {
                        signIn(token, in.get("account"));
                        page(exchange, 200, "Signed in. Return to the game.");
                    }
                    return;
                case "/sdk/user/check":
                    if (!accounts.containsValue(String.valueOf(in.get("user_id")))) {
                        error(exchange, 401, UNKNOWN_USER, "unknown user");
                    } else {
                        sessions.values().removeIf(in.get("user_id")::equals);
                        signed(exchange, new JSONObject().put("user_id", in.get("user_id"))
                                .put("session_id", newSession(in.get("user_id"))).toString());
                    }
                    return;
                case "/sdk/products":
                    signed(exchange, catalogue);
                    return;
            }
            if (user == null) {
                error(exchange, 401, SESSION_EXPIRED, "session expired");
                return;
            }
            JSONObject order = orders.get(String.valueOf(in.get("purchase_id")));
            boolean owned = order != null && isUnconsumedOf(user, order);
            switch (path) {
                case "/sdk/order/info":
                    if (owned) {
                        signed(exchange, order.toString());
                    } else {
                        error(exchange, 404, ORDER_NOT_PAID, "order not paid");
                    }
                    return;
                case "/sdk/order/consume":
                    if (owned && order.getString("token").equals(in.get("token"))) {
                        order.put("consumed", true);
                        signed(exchange, new JSONObject().put("purchase_id", in.get("purchase_id")).put("consumed", true).toString());
                    } else {
                        error(exchange, 404, NO_SUCH_PURCHASE, "no such purchase");
                    }
                    return;
                case "/sdk/order/restore":
                    JSONArray unconsumed = new JSONArray();
                    for (JSONObject paid : orders.values()) {
                        if (isUnconsumedOf(user, paid)) {
                            unconsumed.put(paid);
                        }
                    }
                    signed(exchange, unconsumed.toString());
                    return;
                default:
                    page(exchange, 404, "not found");
            }
        } catch (Exception e) {
            error(exchange, 500, 500, String.valueOf(e));
        }
    }

    /**
     * An empty token starts a sign-in: a new token and its login page. A known token tells whether
     * somebody has signed in with it yet.
     */
    private void login(HttpExchange exchange, String loginToken) throws Exception {
        if (loginToken == null || loginToken.isEmpty()) {
            loginToken = UUID.randomUUID().toString().replace("-", "");
            tokens.put(loginToken, "");
        }
        String user = tokens.get(loginToken);
        if (user == null) {
            error(exchange, 404, UNKNOWN_TOKEN, "unknown login token");
            return;
        }
        JSONObject data = new JSONObject().put("loginToken", loginToken);
        if (user.isEmpty()) {
            data.put("type", "PENDING").put("url", getUrl() + "connection/sdk/page?token=" + loginToken);
        } else {
            data.put("type", "SUCCESS").put("result", new JSONObject(user));
        }
        signed(exchange, data.toString());
    }

    /**
     * Signs the account in with the token; no account name makes a new guest, who is asked to bind
     * an email. Returns the user JSON.
     */
    private String signIn(String token, String account) throws JSONException {
        boolean guest = account == null || account.isEmpty();
        String userId = guest ? String.valueOf(lastUserId.incrementAndGet())
                : accounts.computeIfAbsent(account, name -> String.valueOf(lastUserId.incrementAndGet()));
        if (guest) {
            accounts.put("guest:" + userId, userId);
        }
        String session = newSession(userId);
        JSONObject user = new JSONObject().put("user_id", userId).put("is_anonymous", guest).put("session_id", session);
        if (guest) {
            user.put("bindEmailUrl", getUrl() + "connection/sdk/bind-email?session_id=" + session);
        }
        tokens.put(token, user.toString());
        return user.toString();
    }

    private static boolean isUnconsumedOf(String userId, JSONObject order) throws JSONException {
        return userId.equals(order.getString("user_id")) && !order.getBoolean("consumed");
    }

    private String newSession(String userId) {
        String session = UUID.randomUUID().toString();
        sessions.put(session, userId);
        return session;
    }

    private void signed(HttpExchange exchange, String data) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(privateKey);
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        String sign = Base64.getEncoder().encodeToString(signature.sign());
        send(exchange, 200, "application/json", "{\"code\":200,\"message\":\"success\",\"data\":" + data
                + ",\"signature\":\"" + sign + "\"}");
    }

    private void error(HttpExchange exchange, int status, int code, String message) throws IOException {
        send(exchange, status, "application/json", "{\"code\":" + code + ",\"message\":" + JSONObject.quote(message) + "}");
    }

    private void page(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, "text/html; charset=utf-8", "<html><body>" + body + "</body></html>");
    }

    private void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The query's parameters and a form body's.
     */
    private static Map<String, String> parameters(HttpExchange exchange) throws IOException {
        Map<String, String> parameters = new HashMap<>();
        String form = exchange.getRequestURI().getRawQuery() + "&" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                parameters.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return parameters;
    }

    private static String resource(String name) throws IOException {
        try (InputStream in = SdkServer.class.getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
