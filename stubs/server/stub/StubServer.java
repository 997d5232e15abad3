/*
 * Stand-in server for the services the app calls, which can't be reached here: the hot-100 chart
 * page, Kuwo's searches and link lookup, the shared query service, Kugou's and VK's searches and
 * link lookups, and each track's audio. It listens on 127.0.0.1 and computes every answer from the
 * request and the tracks in stubs/catalogue.tsv; every track's audio is stubs/sample.mp3.
 * route() points the app's HTTP client here: the original host becomes the first path segment.
 */
package stub;

import static org.robolectric.shadows.util.DataSource.toDataSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zhy.http.okhttp.OkHttpUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowMediaPlayer;

public class StubServer {
    /** Rows of a shared query service page. */
    static final int SHARED_PAGE = 20;

    public static class Track {
        public String id, title, artist;
        public int seconds;
    }

    private static StubServer running;
    public final List<Track> catalogue = new ArrayList<>();
    private final byte[] sample;
    private final HttpServer server;

    private StubServer() throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/catalogue.tsv"))) {
            if (line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\t");
            Track t = new Track();
            t.id = f[0];
            t.title = f[1];
            t.artist = f[2];
            t.seconds = Integer.parseInt(f[3]);
            catalogue.add(t);
        }
        sample = Files.readAllBytes(Paths.get("stubs/sample.mp3"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The one server of this JVM, started on first use. */
    public static synchronized StubServer get() throws IOException {
        if (running == null) {
            running = new StubServer();
        }
        return running;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String audioUrl(Track t) {
        return "http://127.0.0.1:" + port() + "/audio/" + t.id + ".mp3";
    }

    /**
     * Gives the app's HTTP client an interceptor that sends each request elsewhere to this server,
     * and gives Robolectric's media player the length of each track's audio.
     */
    public void route() {
        OkHttpUtils.initClient(new OkHttpClient.Builder().addInterceptor(chain -> {
            Request request = chain.request();
            HttpUrl url = request.url();
            if (!url.host().equals("127.0.0.1")) {
                url = url.newBuilder().scheme("http").host("127.0.0.1").port(port())
                        .encodedPath("/" + url.host() + url.encodedPath()).build();
            }
            return chain.proceed(request.newBuilder().url(url).build());
        }).build());
        for (Track t : catalogue) {
            ShadowMediaPlayer.addMediaInfo(toDataSource(audioUrl(t)), new ShadowMediaPlayer.MediaInfo(t.seconds * 1000, 0));
        }
    }

    /** The tracks whose title or artist holds the keyword, in catalogue order. */
    public List<Track> matches(String keyword) {
        List<Track> found = new ArrayList<>();
        for (Track t : catalogue) {
            if ((t.title + " " + t.artist).toLowerCase(Locale.ROOT).contains(keyword.toLowerCase(Locale.ROOT))) {
                found.add(t);
            }
        }
        return found;
    }

    private Track find(String id) {
        for (Track t : catalogue) {
            if (t.id.equals(id)) {
                return t;
            }
        }
        return null;
    }

    private static List<Track> page(List<Track> tracks, int index, int size) {
        int from = Math.max(0, Math.min(tracks.size(), index * size));
        return tracks.subList(from, Math.min(tracks.size(), from + size));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        try {
            if (path.startsWith("/audio/")) {
                send(exchange, find(path.substring(7).replace(".mp3", "")) == null ? null : sample, "audio/mpeg");
            } else if (path.equals("/www.billboard.com/charts/hot-100")) {
                send(exchange, chart().getBytes(StandardCharsets.UTF_8), "text/html");
            } else {
                JSONObject json = answer(path, query);
                send(exchange, json == null ? null : json.toString().getBytes(StandardCharsets.UTF_8), "application/json");
            }
        } catch (Exception e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
        }
    }

    private void send(HttpExchange exchange, byte[] body, String type) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /** The chart page: the first 100 titles, in the structure the app's chart parser selects. */
    private String chart() {
        StringBuilder html = new StringBuilder("<html><body><ol class=\"chart-list__elements\">");
        for (Track t : catalogue.subList(0, Math.min(100, catalogue.size()))) {
            html.append("<li><button class=\"chart-element__wrapper display--flex flex--grow sort--default\">")
                    .append("<span class=\"chart-element__information\">")
                    .append("<span class=\"chart-element__information__song text--truncate color--primary\">")
                    .append(t.title.replace("&", "&amp;").replace("<", "&lt;"))
                    .append("</span></span></button></li>");
        }
        return html.append("</ol></body></html>").toString();
    }

    /** The JSON answer of a service, or null for an unknown path or track. */
    private JSONObject answer(String path, Map<String, String> q) throws Exception {
        switch (path) {
            case "/www.kuwo.cn/api/www/search/searchMusicBykeyWord":
                return kuwoPage(page(matches(q.get("key")), Integer.parseInt(q.get("pn")) - 1, Integer.parseInt(q.get("rn"))));
            case "/search.kuwo.cn/r.s":
                return kuwoPage(page(matches(q.get("all")), Integer.parseInt(q.get("pn")), Integer.parseInt(q.get("rn"))));
            case "/www.kuwo.cn/url":
                return link(q.get("rid"));
            case "/backend.amoyshare.com/web/free-mp3-finder/query": {
                String token = q.get("pageToken");
                int index = token.isEmpty() ? 0 : Integer.parseInt(token);
                List<Track> all = matches(q.get("q"));
                JSONArray items = new JSONArray();
                for (Track t : page(all, index, SHARED_PAGE)) {
                    items.put(new JSONObject().put("id", t.id).put("title", t.title));
                }
                Object next = (index + 1) * SHARED_PAGE < all.size() ? String.valueOf(index + 1) : JSONObject.NULL;
                return new JSONObject().put("data", new JSONObject().put("items", items)
                        .put("pageIndex", new JSONObject().put("nextPageToken", next)));
            }
            case "/mobilecdn.kugou.com/api/v3/search/song": {
                JSONArray info = new JSONArray();
                for (Track t : page(matches(q.get("keyword")), Integer.parseInt(q.get("page")) - 1, Integer.parseInt(q.get("pagesize")))) {
                    info.put(new JSONObject().put("hash", t.id).put("songname", t.title).put("singername", t.artist).put("duration", t.seconds));
                }
                return new JSONObject().put("data", new JSONObject().put("info", info));
            }
            case "/m.kugou.com/app/i/getSongInfo.php":
                return link(q.get("hash"));
            case "/api.vk.com/method/audio.search": {
                int count = Integer.parseInt(q.get("count"));
                JSONArray items = new JSONArray();
                for (Track t : page(matches(q.get("q")), Integer.parseInt(q.get("offset")) / count, count)) {
                    items.put(new JSONObject().put("id", t.id).put("title", t.title).put("artist", t.artist).put("duration", t.seconds));
                }
                return new JSONObject().put("response", new JSONObject().put("items", items));
            }
            case "/api.vk.com/method/audio.getById": {
                JSONObject link = link(q.get("audios"));
                return link == null ? null : new JSONObject().put("response", new JSONArray().put(link));
            }
            default:
                return null;
        }
    }

    private JSONObject kuwoPage(List<Track> tracks) throws Exception {
        JSONArray list = new JSONArray();
        for (Track t : tracks) {
            list.put(new JSONObject().put("MUSICRID", "MUSIC_" + t.id).put("SONGNAME", t.title)
                    .put("ARTIST", t.artist).put("DURATION", String.valueOf(t.seconds)));
        }
        return new JSONObject().put("abslist", list);
    }

    private JSONObject link(String id) throws Exception {
        Track t = find(id);
        return t == null ? null : new JSONObject().put("url", audioUrl(t));
    }
}
