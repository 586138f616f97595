// Stand-in for the game's winning deal and stats servers (a game's server, not rebuilt): a small
// HTTP server to run beside the program on this machine. It answers the two requests the app makes
// (com.cyreno.freecell.WinDeal and WinStats), whatever host name the URL carries:
//   /FreeCell/Verified2A.php?&v=0&g=G&statRows=R&statTabs=T&signature=S
//       a verified deal and its leaderboards, as XML:
//       <deal><id>G</id><deck>104 chars</deck><solution>3 hex chars a move</solution>
//       <maxNumberOfScores>R</maxNumberOfScores><scores><i>..</i>..<bestmoves><i>..</i>..</bestmoves>
//       <firstplayscores><i>..</i>..</firstplayscores></scores></deal>
//       where each <i> is <alias/><score/><moves/><time/>. g=0 asks for any deal it holds (in turn);
//       a numbered deal it does not hold gets its id and leaderboards but no deck or solution.
//   /FreeCell/ReportStatsA.php?&g=&m=&t=&a=&c=&u=&h=&s=&v=&f=&signature=S
//       one win, which goes into the deal's leaderboards (best entry per player and list).
// The deals it holds are numbered deals (the Microsoft-compatible shuffle the game uses), each
// verified by solving it here (DealSolver) when the server starts. The signature is the MD5 of the
// query before "&signature=", as the client makes it (no key is involved); a request without a valid
// one is refused with 403. Scores live in memory only. The client never sends a nickname, only the
// player's id, so a player is listed as "Player " and the first 8 characters of that id.
// The app reaches it through the JVM's http.proxyHost/http.proxyPort (see README).
package com.cyreno.freecell.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DealServer {

    public static final int DEFAULT_PORT = 8090;
    static final int[] DEFAULT_DEALS = {1, 2, 3, 4, 5, 6, 7, 8};
    private static final long SOLVE_MILLIS = 20000;

    /** One reported win. */
    static final class Entry {
        final String player;
        final int score, moves, time;

        Entry(String player, int score, int moves, int time) {
            this.player = player;
            this.score = score;
            this.moves = moves;
            this.time = time;
        }
    }

    /** A deal's three leaderboards; each keeps the best entry of each player. */
    static final class Boards {
        final Map<String, Entry> best = new LinkedHashMap<String, Entry>();
        final Map<String, Entry> fewest = new LinkedHashMap<String, Entry>();
        final Map<String, Entry> first = new LinkedHashMap<String, Entry>();
    }

    private static final Comparator<Entry> BY_SCORE = new Comparator<Entry>() {
        public int compare(Entry a, Entry b) {
            return a.score != b.score ? Integer.compare(b.score, a.score) : Integer.compare(a.time, b.time);
        }
    };
    private static final Comparator<Entry> BY_MOVES = new Comparator<Entry>() {
        public int compare(Entry a, Entry b) {
            return a.moves != b.moves ? Integer.compare(a.moves, b.moves) : Integer.compare(a.time, b.time);
        }
    };

    private final HttpServer http;
    private final Map<Integer, String[]> deals = new LinkedHashMap<Integer, String[]>(); // id -> deck, solution
    private final Map<Integer, Boards> boards = new HashMap<Integer, Boards>();
    private final List<String> reports = new ArrayList<String>();
    private int nextDeal;
    private boolean log;    // main() prints each request

    /** Starts a server on the address, holding the given numbered deals that could be solved. */
    public static DealServer start(InetSocketAddress address, int... dealNumbers) throws IOException {
        DealServer server = new DealServer(address, dealNumbers);
        server.http.start();
        return server;
    }

    private DealServer(InetSocketAddress address, int[] dealNumbers) throws IOException {
        for (int n : dealNumbers) {
            String deck = DealSolver.encodeDeck(DealSolver.deal(n));
            String solution = DealSolver.solve(DealSolver.deal(n), SOLVE_MILLIS);
            if (solution != null)
                deals.put(n, new String[] {deck, solution});
            else
                System.err.println("DealServer: deal " + n + " not solved, not held");
        }
        http = HttpServer.create(address, 0);
        http.createContext("/FreeCell/Verified2A.php", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                answerDeal(ex);
            }
        });
        http.createContext("/FreeCell/ReportStatsA.php", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                answerReport(ex);
            }
        });
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The numbered deals held, with their solutions. */
    public synchronized List<Integer> getDealNumbers() {
        return new ArrayList<Integer>(deals.keySet());
    }

    /** The queries of the win reports accepted so far. */
    public synchronized List<String> getReports() {
        return new ArrayList<String>(reports);
    }

    public void stop() {
        http.stop(0);
    }

    // ---- requests ----

    private void answerDeal(HttpExchange ex) throws IOException {
        if (log)
            System.out.println("deal request " + ex.getRequestURI());
        Map<String, String> q = checkedQuery(ex);
        if (q == null)
            return;
        int g = parse(q.get("g"), -1);
        int rows = Math.max(1, parse(q.get("statRows"), 10));
        if (g < 0) {
            reply(ex, 400, "bad deal number");
            return;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><deal>");
        synchronized (this) {
            if (g == 0) {
                if (deals.isEmpty()) {
                    reply(ex, 404, "no deals");
                    return;
                }
                List<Integer> ids = new ArrayList<Integer>(deals.keySet());
                g = ids.get(nextDeal++ % ids.size());
            }
            xml.append("<id>").append(g).append("</id>");
            String[] held = deals.get(g);
            if (held != null)
                xml.append("<deck>").append(held[0]).append("</deck><solution>").append(held[1]).append("</solution>");
            xml.append("<maxNumberOfScores>").append(rows).append("</maxNumberOfScores>");
            Boards b = boards.get(g);
            xml.append("<scores>");
            if (b != null) {
                list(xml, b.best.values(), BY_SCORE, rows);
                xml.append("<bestmoves>");
                list(xml, b.fewest.values(), BY_MOVES, rows);
                xml.append("</bestmoves><firstplayscores>");
                list(xml, b.first.values(), BY_SCORE, rows);
                xml.append("</firstplayscores>");
            }
            xml.append("</scores>");
        }
        xml.append("</deal>");
        reply(ex, 200, xml.toString());
    }

    private void answerReport(HttpExchange ex) throws IOException {
        if (log)
            System.out.println("win report " + ex.getRequestURI());
        Map<String, String> q = checkedQuery(ex);
        if (q == null)
            return;
        int g = parse(q.get("g"), -1);
        int moves = parse(q.get("m"), -1), time = parse(q.get("t"), -1), score = parse(q.get("s"), -1);
        String player = q.get("a");
        if (g <= 0 || moves < 0 || time < 0 || score < 0 || player == null || player.length() == 0) {
            reply(ex, 400, "bad report");
            return;
        }
        Entry e = new Entry(player, score, moves, time);
        synchronized (this) {
            Boards b = boards.get(g);
            if (b == null)
                boards.put(g, b = new Boards());
            keepBest(b.best, e, BY_SCORE);
            keepBest(b.fewest, e, BY_MOVES);
            if ("1".equals(q.get("f")))
                keepBest(b.first, e, BY_SCORE);
            reports.add(ex.getRequestURI().getRawQuery());
        }
        reply(ex, 200, "OK");
    }

    private static void keepBest(Map<String, Entry> board, Entry e, Comparator<Entry> order) {
        Entry old = board.get(e.player);
        if (old == null || order.compare(e, old) < 0)
            board.put(e.player, e);
    }

    private static void list(StringBuilder xml, java.util.Collection<Entry> entries, Comparator<Entry> order, int rows) {
        List<Entry> sorted = new ArrayList<Entry>(entries);
        Collections.sort(sorted, order);
        for (Entry e : sorted.subList(0, Math.min(rows, sorted.size()))) {
            // the alias comes first: the client's parser needs the last field of an entry to be a number
            xml.append("<i><alias>").append(escape(name(e.player))).append("</alias><score>").append(e.score)
                    .append("</score><moves>").append(e.moves).append("</moves><time>").append(e.time)
                    .append("</time></i>");
        }
    }

    private static String name(String player) {
        return "Player " + (player.length() > 8 ? player.substring(0, 8) : player);
    }

    /**
     * The query's parameters when its signature is right, else null after a 403 reply. The
     * signature is the MD5 (lower-case hex) of everything after '?' up to "&signature=".
     */
    private static Map<String, String> checkedQuery(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        int at = query == null ? -1 : query.lastIndexOf("&signature=");
        if (at < 0 || !md5(query.substring(0, at)).equals(query.substring(at + "&signature=".length()))) {
            reply(ex, 403, "bad signature");
            return null;
        }
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : query.substring(0, at).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
        }
        return params;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder(32);
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static int parse(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", status == 200 && body.startsWith("<") ? "text/xml; charset=utf-8" : "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /**
     * Usage: DealServer [port] [deal numbers...]  (defaults: 8090 and deals 1 to 8). Listens on all
     * addresses of this machine until stopped.
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        int[] numbers = DEFAULT_DEALS;
        if (args.length > 1) {
            numbers = new int[args.length - 1];
            for (int i = 1; i < args.length; i++)
                numbers[i - 1] = Integer.parseInt(args[i]);
        }
        DealServer server = start(new InetSocketAddress(port), numbers);
        server.log = true;
        System.out.println("Deal server on port " + server.getPort() + ", holding deals " + server.getDealNumbers());
    }
}
