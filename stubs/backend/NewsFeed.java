// Stand-in for the news feed service that NewsFragment reads (its WEB_PAGE_NEWS address followed
// by ?sParam=…&sVer=1&appId=N). A POST of one news item, a JSON object {"user", "status", "date"},
// to /news?appId=N puts it into the feed of app N; a GET answers the JSON array of the items put
// into that app's feed, oldest first.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class NewsFeed implements HttpHandler {
    private final Map<String, List<String>> feeds = new HashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String appId = "";
        String query = exchange.getRequestURI().getQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("appId=")) appId = pair.substring(6);
            }
        }
        List<String> feed;
        synchronized (feeds) {
            feed = feeds.computeIfAbsent(appId, k -> new ArrayList<>());
        }
        if ("POST".equals(exchange.getRequestMethod())) {
            String item = StandInServer.body(exchange).trim();
            synchronized (feed) {
                feed.add(item);
            }
            StandInServer.reply(exchange, 200, "text/plain", "OK");
        } else {
            synchronized (feed) {
                StandInServer.reply(exchange, 200, "application/json", "[" + String.join(",", feed) + "]");
            }
        }
    }
}
