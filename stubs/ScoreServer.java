// A small working replacement for the game's score backend, which can't be had here. It keeps the
// scores sent to it in memory and answers the two pages the MIDlet calls. The MIDlet keeps its
// URLs; the emulator JVM's proxy setting (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT) sends
// them here, so the request line carries the absolute URL.
// Run: java stubs/ScoreServer.java PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {
    // Each score kept: game, series, name, email, country, score
    private static final List<String[]> scores = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ScoreServer::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        int status = 200;
        String body = "";
        synchronized(scores) {
            try {
                if(path.endsWith("/backend/scoresubmission.asp")) {
                    Integer.parseInt(query.get("score"));
                    scores.add(new String[] {query.get("game"), query.get("series"), query.get("name"),
                            query.get("email"), query.get("country"), query.get("score")});
                } else if(path.endsWith("/backend/globalhighscore.asp")) {
                    body = top(query.get("game"), query.get("series"), Integer.parseInt(query.get("top")));
                } else {
                    status = 404;
                }
            } catch(NumberFormatException ex) {
                status = 400;
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try(OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // The best n scores of that game and series, highest first, as "name~~score~~name~~score"
    private static String top(String game, String series, int n) {
        List<String[]> kept = new ArrayList<>();
        for(String[] s : scores)
            if(s[0].equals(game) && s[1].equals(series))
                kept.add(s);
        kept.sort((a, b) -> Integer.parseInt(b[5]) - Integer.parseInt(a[5]));
        StringBuilder out = new StringBuilder();
        for(int i = 0; i < kept.size() && i < n; i++)
            out.append(i > 0 ? "~~" : "").append(kept.get(i)[2]).append("~~").append(kept.get(i)[5]);
        return out.toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if(raw != null)
            for(String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if(eq > 0)
                    values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return values;
    }
}
