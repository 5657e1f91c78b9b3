// Stand-in for the game server, https://game-server.example/, which is not here: an HTTPS server on
// 127.0.0.1:443 (the JVM's hosts file points the name here) answering the three PHP pages that the
// code calls, from the request and what it was told before.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GameServer implements HttpHandler {

    private static HttpsServer server;
    private static final Map<String, Integer> rewards = new HashMap<String, Integer>();
    private static final Set<String> verified = new HashSet<String>();

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        char[] password = "standin".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/host/servers.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", new GameServer());
        server.start();
    }

    /** IGAWorks' report to the game server: a coupon rewarded this user. */
    public static synchronized void reward(String usn, int quantity) {
        Integer before = rewards.get(usn);
        rewards.put(usn, (before == null ? 0 : before) + quantity);
    }

    static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return form;
    }

    private static synchronized String answer(String page, Map<String, String> q) throws JSONException {
        if (page.equals("/php/igaworksCheckReword.php")) {
            String usn = q.get("usn");
            if (usn == null || usn.isEmpty()) {
                return "Error : no usn";
            }
            if (!usn.matches("\\d+")) {
                return null;
            }
            Integer quantity = rewards.remove(usn);
            return quantity == null
                    ? "{\"Result\":false,\"Quantity\":0,\"ResultMsg\":\"No reward for " + usn + "\"}"
                    : "{\"Result\":true,\"Quantity\":" + quantity + ",\"ResultMsg\":\"Rewarded " + quantity + "\"}";
        }
        if (page.equals("/php/verificationGoogleIAB.php")) {
            String json = q.get("purchaseJson");
            boolean valid = json != null && BillingService.verify(json, q.get("signature"))
                    && new JSONObject(json).optString("productId").equals(q.get("productId"));
            if (valid) {
                verified.add(q.get("userKeyNo") + "/" + q.get("productId") + "/" + q.get("developerPayload"));
            }
            return valid ? "1" : "0";
        }
        if (page.equals("/php/getPurchaseResultGoogleIAB.php")) {
            return verified.remove(q.get("userKeyNo") + "/" + q.get("productId") + "/" + q.get("payload")) ? "1" : "Error : noResult";
        }
        return null;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
        Map<String, String> q = form(exchange.getRequestURI().getRawQuery());
        q.putAll(form(body));
        String page = exchange.getRequestURI().getPath().replaceAll("/+", "/");
        String reply;
        try {
            reply = answer(page, q);
        } catch (RuntimeException | JSONException e) {
            reply = null;
        }
        System.out.println("game server: " + page + " " + q.keySet() + " -> " + reply);
        byte[] bytes = (reply == null ? "Bad request" : reply).getBytes("UTF-8");
        exchange.sendResponseHeaders(reply == null ? 400 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
