// Stand-in for the cross-promotion server, http://www.partnerhub.example:9696, which is not here:
// an HTTP server on 127.0.0.1:9696 (the JVM's hosts file points the name here). It answers the
// /Client/*.aspx forms, posted URL-encoded in EUC-KR, from what they posted, and
// serves the /api page whose links call the AndroidCS bridge.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CrossShockServer implements HttpHandler {

    private static HttpServer server;
    /** Each form posted, decoded, as "Page.aspx {key=value, ...}", in order. */
    public static final List<String> posts = Collections.synchronizedList(new ArrayList<String>());
    private static final Set<String> started = new LinkedHashSet<String>();
    private static final Map<String, Integer> clicks = new HashMap<String, Integer>();
    private static final Map<String, String> rankings = new HashMap<String, String>();
    private static final Map<String, List<String>> feeds = new HashMap<String, List<String>>();
    private static final Set<String> rewardsDue = new LinkedHashSet<String>();

    public static synchronized void start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 9696), 0);
            server.createContext("/", new CrossShockServer());
            server.start();
        }
    }

    private static synchronized String answer(String page, Map<String, String> form) {
        String user = form.get("UserKey");
        String app = form.get("AppKey");
        if (page.equals("GameStart.aspx")) {
            started.add(app);
            return "{\"Result\":true,\"StartedApps\":" + started.size() + "}";
        }
        if (page.equals("GetList.aspx")) {
            List<String> others = new ArrayList<String>(started);
            others.remove(app);
            return "{\"Result\":true,\"List\":" + (others.isEmpty() ? "[]" : "[\"" + String.join("\",\"", others) + "\"]") + "}";
        }
        if (page.equals("Click.aspx")) {
            String dest = form.get("destAppKey");
            clicks.put(dest, clicks.containsKey(dest) ? clicks.get(dest) + 1 : 1);
            rewardsDue.add(user);
            return "{\"Result\":true,\"Clicks\":" + clicks.get(dest) + "}";
        }
        if (page.equals("RankingFeed.aspx")) {
            rankings.put(user, form.get("rankingFeed"));
            return "{\"Result\":true,\"RankingFeed\":" + rankings.get(user) + "}";
        }
        if (page.equals("GameFeed.aspx")) {
            if (!feeds.containsKey(app)) {
                feeds.put(app, new ArrayList<String>());
            }
            feeds.get(app).add(form.get("feedType") + ":" + form.get("gameFeed"));
            return "{\"Result\":true,\"Feeds\":" + feeds.get(app).size() + "}";
        }
        if (page.equals("RewardCheck.aspx")) {
            boolean due = "1".equals(form.get("rewardClear")) ? rewardsDue.remove(user) : rewardsDue.contains(user);
            return "{\"Result\":true,\"Reward\":" + (due ? 1 : 0) + "}";
        }
        return null;
    }

    private static synchronized String apiPage() {
        StringBuilder page = new StringBuilder("<html><body><h1>Cross-Shock</h1>"
                + "<p>SDK <script>document.write(AndroidCS.getSdkVersion())</script></p>");
        for (String app : started) {
            page.append("<p><a href=\"#\" onclick=\"AndroidCS.closeCrossActivityAndGo('market://details?id=")
                    .append(app).append("')\">").append(app).append("</a></p>");
        }
        return page.append("</body></html>").toString();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String reply;
        if (path.equals("/api")) {
            reply = apiPage();
        } else {
            String body = new String(exchange.getRequestBody().readAllBytes(), "EUC-KR");
            Map<String, String> form = new LinkedHashMap<String, String>();
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "EUC-KR") : "");
            }
            String page = path.substring(path.lastIndexOf('/') + 1);
            posts.add(page + " " + form);
            reply = path.startsWith("/Client/") ? answer(page, form) : null;
            System.out.println("cross-promotion server: " + page + " " + form + " -> " + reply);
        }
        byte[] bytes = (reply == null ? "Not found" : reply).getBytes("EUC-KR");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
