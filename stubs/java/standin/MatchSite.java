/*
 * Stand-in for the match site that the app reads (https://online.khl.ru/online/...): no machine
 * here reaches it, so this small HTTPS server on 127.0.0.1:443 renders its two kinds of page from
 * a data folder, read again on every request:
 *   day<N>.txt    the games of the day N days before today (none: 404; empty: a page with no games)
 *                 "== heading" starts a section; "id|title|details html[|disabled]" is a game
 *   games/<id>.txt  a game: title=, date=, teams=, score=, place= (twice), and one
 *                 "event=success|danger or empty|time|stats|pencil or empty|section|paragraph|..."
 *                 line an event, oldest first (the page shows the newest first)
 * The JVM that runs the app resolves the site's name here through stubs/hosts and trusts
 * stubs/standin.p12's certificate through stubs/trust.p12.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class MatchSite {

    private static final Pattern DAY = Pattern.compile("/online/(\\d{4}-\\d{2}-\\d{2})\\.html");
    private static final Pattern GAME = Pattern.compile("/online/(\\d+)\\.html");

    /** The data folder; a test may point it at a copy it changes. */
    public static volatile Path data;

    private static HttpsServer server;

    /** Starts the server once per JVM on 127.0.0.1:443 with the key in standin.p12. */
    public static synchronized void start(Path dir, Path keyStore) throws Exception {
        data = dir;
        if (server != null) return;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore.toFile())) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", MatchSite::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String page = null;
        try {
            Matcher day = DAY.matcher(path);
            Matcher game = GAME.matcher(path);
            if (day.matches()) page = dayPage(LocalDate.parse(day.group(1)));
            else if (game.matches()) page = gamePage(game.group(1));
        } catch (IOException e) {
            page = null;
        }
        byte[] body = (page == null ? "<html><body>Not found</body></html>" : page).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String dayPage(LocalDate date) throws IOException {
        long back = ChronoUnit.DAYS.between(date, LocalDate.now());
        Path file = data.resolve("day" + back + ".txt");
        if (!Files.exists(file)) return null;
        String shown = date.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        StringBuilder html = new StringBuilder("<html><head><title>Онлайн " + shown + "</title></head><body>"
                + "<div class=\"container-fluid\"><h3 class=\"page-header\">Матчи " + shown + "</h3>");
        boolean open = false;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.startsWith("== ")) {
                if (open) html.append("</div>");
                html.append("<h4>").append(line.substring(3)).append("</h4><div class=\"list-group\">");
                open = true;
            } else if (open && line.contains("|")) {
                String[] f = line.split("\\|");
                boolean disabled = f.length > 3 && f[3].equals("disabled");
                html.append("<a class=\"list-group-item").append(disabled ? " disabled" : "")
                        .append("\" href=\"").append(f[0]).append(".html\">")
                        .append("<h4 class=\"list-group-item-heading\">").append(f[1]).append("</h4>")
                        .append("<p class=\"list-group-item-text\">").append(f[2]).append("</p></a>");
            }
        }
        if (open) html.append("</div>");
        return html.append("</div></body></html>").toString();
    }

    private static String gamePage(String id) throws IOException {
        Path file = data.resolve("games").resolve(id + ".txt");
        if (!Files.exists(file)) return null;
        String title = "", date = "", teams = "", score = "";
        List<String> places = new ArrayList<>();
        List<String> events = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            int eq = line.indexOf('=');
            if (eq < 0) continue;
            String key = line.substring(0, eq), value = line.substring(eq + 1);
            switch (key) {
                case "title": title = value; break;
                case "date": date = value; break;
                case "teams": teams = value; break;
                case "score": score = value; break;
                case "place": places.add(value); break;
                case "event": events.add(event(value.split("\\|", -1))); break;
                default: break;
            }
        }
        Collections.reverse(events);
        StringBuilder html = new StringBuilder("<html><head><title>" + title + "</title></head><body>"
                + "<div class=\"container-fluid\"><h3 class=\"page-header\">" + title
                + "<span class=\"pull-right\">" + date + "</span></h3>"
                + "<div class=\"row\"><div class=\"col-xs-12\"><h1>" + teams + "</h1>");
        for (String place : places) html.append("<p>").append(place).append("</p>");
        html.append("<p class=\"lead\">").append(score).append("</p></div></div><ul class=\"list-group\">");
        for (String event : events) html.append(event);
        return html.append("</ul></div></body></html>").toString();
    }

    private static String event(String[] f) {
        StringBuilder li = new StringBuilder("<li class=\"list-group-item");
        if (!f[0].isEmpty()) li.append(" list-group-item-").append(f[0]);
        li.append("\"><div class=\"row\"><div class=\"col-sm-12\">");
        if (!f[1].isEmpty()) li.append("<i class=\"glyphicon glyphicon-").append(f[1]).append("\"></i> ");
        li.append(f[2]).append("</div><div class=\"col-sm-12\">");
        for (int i = 3; i < f.length; i++) li.append("<p>").append(f[i]).append("</p>");
        return li.append("</div></div></li>").toString();
    }
}
