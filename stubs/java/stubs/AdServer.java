// Stand-in for the watch-and-engage ad server: plain HTTP on 127.0.0.1 and a free port. It serves
// the settings, VAST documents and files its caller gives it, sets a cookie on each answer and
// records every request.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class AdServer {

    /**
     * One request as the server saw it.
     */
    public static final class Request {
        public final String path;
        public final String query;
        public final String cookie;
        public final String userAgent;

        Request(String path, String query, String cookie, String userAgent) {
            this.path = path;
            this.query = query == null ? "" : query;
            this.cookie = cookie;
            this.userAgent = userAgent;
        }

        @Override
        public String toString() {
            return path + (query.isEmpty() ? "" : "?" + query) + " [Cookie: " + cookie + "]";
        }
    }

    private final HttpServer server;
    private final File assets;
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private volatile String settings = null;
    private volatile String lastModified = null;
    private volatile String vast = null;
    private volatile String wrappedVast = null;
    private int cookieCount = 0;

    /**
     * Starts the server; assets is the folder of the files it serves under /files/.
     */
    public AdServer(File assets) throws IOException {
        this.assets = assets;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public String settingsUrl() {
        return url("/settings.json");
    }

    /**
     * Serves the settings JSON with these values and a Last-Modified of now; the tag URL, font and
     * icons point at this server.
     */
    public void serveSettings(int deviceCap, int maxAttemptCounter, String publisherText) {
        settings = "{\"parserVersion\": 1.0, \"isWEEnabled\": true,\n"
                + " \"adParams\": {\"tagUrl\": \"" + url("/vast?r=") + "\", \"StartTime\": \"0\","
                + " \"EndTime\": \"24\", \"DeviceCap\": \"" + deviceCap + "\"},\n"
                + " \"wePageParams\": {\"publisherText\": \"" + publisherText + "\", \"MessageTimer\": 10,"
                + " \"fontFileLink\": \"" + url("/files/ProximaNova-Light.otf") + "\","
                + " \"replayIcon\": \"" + url("/files/inarticle-Replay-Btn.png") + "\","
                + " \"submitIcon\": \"" + url("/files/inarticle-Play-Btn.png") + "\","
                + " \"layoutBackgroundColor\": \"#F2FFFFFF\", \"qTextColor\": \"#1F3A5F\","
                + " \"aTextColor\": \"#1E5245\", \"maxAttemptCounter\": \"" + maxAttemptCounter + "\"}}\n";
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        lastModified = format.format(new Date());
    }

    /**
     * The ad the tag URL answers with from now on. A null question or answer leaves out the ad's
     * question; a wrapper ad takes its MediaFile from a second VAST on this server; a companion
     * adds a companion image.
     */
    public void serveAd(int adId, String question, String answer, boolean wrapper, boolean companion) {
        String media = "<MediaFile delivery=\"progressive\" type=\"video/mp4\">" + cdata(url("/files/ad-video.mp4")) + "</MediaFile>\n";
        StringBuilder sb = new StringBuilder("<VAST version=\"2.0\">\n<Ad id=\"" + adId + "\">\n");
        sb.append(wrapper ? "<Wrapper>\n" : "<InLine>\n").append("<AdSystem>stub</AdSystem>\n");
        if (wrapper) {
            sb.append("<VASTAdTagURI>").append(cdata(url("/wrapped?ad=" + adId))).append("</VASTAdTagURI>\n");
        }
        sb.append("<Impression id=\"IMP\">").append(cdata(url("/track/impression?ad=" + adId))).append("</Impression>\n");
        sb.append("<Creatives>\n<Creative>\n<Linear>\n<TrackingEvents>\n");
        for (String event : new String[]{"start", "firstQuartile", "midpoint", "thirdQuartile", "complete",
                "close", "pause", "resume", "rewind", "fullscreen", "AnswersAttempt", "CorrectAnswers"}) {
            sb.append("<Tracking event=\"").append(event).append("\">")
                    .append(cdata(url("/track/" + event + "?ad=" + adId))).append("</Tracking>\n");
        }
        for (int seconds : new int[]{10, 15, 20, 30}) {
            sb.append("<Tracking event=\"progress\" offset=\"00:00:").append(seconds).append(".000\">")
                    .append(cdata(url("/track/progress" + seconds + "?ad=" + adId))).append("</Tracking>\n");
        }
        sb.append("</TrackingEvents>\n<VideoClicks>\n");
        sb.append("<ClickThrough>").append(cdata(url("/landing?ad=" + adId))).append("</ClickThrough>\n");
        sb.append("<ClickTracking>").append(cdata(url("/track/click?ad=" + adId))).append("</ClickTracking>\n");
        sb.append("</VideoClicks>\n");
        if (!wrapper) {
            sb.append("<MediaFiles>\n").append(media).append("</MediaFiles>\n");
        }
        sb.append("</Linear>\n</Creative>\n");
        if (companion) {
            sb.append("<Creative>\n<CompanionAds>\n<Companion width=\"100\" height=\"100\">\n");
            sb.append("<StaticResource creativeType=\"image/png\">").append(cdata(url("/files/inarticle-Play-Btn.png"))).append("</StaticResource>\n");
            sb.append("<CompanionClickThrough>").append(cdata(url("/landing?ad=" + adId))).append("</CompanionClickThrough>\n");
            sb.append("</Companion>\n</CompanionAds>\n</Creative>\n");
        }
        sb.append("</Creatives>\n<Extensions>\n<Extension>\n<fcv>3</fcv>\n");
        if (question != null && answer != null) {
            sb.append("<CP_AD_META>").append(cdata("<AdProperties><ADMETA_WNE_QUESTION>" + question
                    + "</ADMETA_WNE_QUESTION><ADMETA_WNE_ANSWER>" + answer + "</ADMETA_WNE_ANSWER></AdProperties>"))
                    .append("</CP_AD_META>\n");
        }
        sb.append("</Extension>\n</Extensions>\n").append(wrapper ? "</Wrapper>\n" : "</InLine>\n").append("</Ad>\n</VAST>\n");
        vast = sb.toString();
        wrappedVast = "<VAST version=\"2.0\">\n<Ad id=\"" + adId + "\">\n<InLine>\n<Creatives>\n<Creative>\n<Linear>\n<MediaFiles>\n"
                + media + "</MediaFiles>\n</Linear>\n</Creative>\n</Creatives>\n</InLine>\n</Ad>\n</VAST>\n";
    }

    /**
     * Every request so far whose path starts with this prefix.
     */
    public List<Request> requests(String pathPrefix) {
        List<Request> found = new ArrayList<>();
        for (Request r : requests) {
            if (r.path.startsWith(pathPrefix)) {
                found.add(r);
            }
        }
        return found;
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    private static String cdata(String text) {
        return "<![CDATA[" + text + "]]>";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(new Request(path, exchange.getRequestURI().getRawQuery(),
                exchange.getRequestHeaders().getFirst("Cookie"), exchange.getRequestHeaders().getFirst("User-Agent")));
        synchronized (this) {
            cookieCount++;
            exchange.getResponseHeaders().add("Set-Cookie", "ZSRV=" + cookieCount + "; Path=/");
        }
        byte[] body = null;
        String type = "text/plain";
        if (path.equals("/settings.json") && settings != null) {
            body = settings.getBytes(StandardCharsets.UTF_8);
            type = "application/json";
            exchange.getResponseHeaders().add("Last-Modified", lastModified);
        } else if (path.equals("/vast")) {
            body = (vast != null ? vast : "<VAST version=\"2.0\">\n</VAST>\n").getBytes(StandardCharsets.UTF_8);
            type = "application/xml";
        } else if (path.equals("/wrapped") && wrappedVast != null) {
            body = wrappedVast.getBytes(StandardCharsets.UTF_8);
            type = "application/xml";
        } else if (path.startsWith("/files/")) {
            File file = new File(assets, path.substring("/files/".length()));
            if (file.isFile() && file.getParentFile().equals(assets)) {
                body = Files.readAllBytes(file.toPath());
                type = "application/octet-stream";
            }
        } else if (path.startsWith("/track/") || path.equals("/landing")) {
            body = new byte[0];
        }
        exchange.getResponseHeaders().add("Content-Type", type);
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
