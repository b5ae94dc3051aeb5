// A stand-in for the hosted Norrato extraction service, which can't be reached from here. It is
// not the service: it finds sentences, runs of capitalized words and one simple relation per
// sentence in the text it is given, and answers in the result layout that NorratoJSONParser reads.
// JDK only. Start: java stubs/NorratoServer.java PORT  (serves http://127.0.0.1:PORT/norrato/json/)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

public class NorratoServer {

    private static final Pattern NAME = Pattern.compile("\\p{Lu}[\\p{L}\\p{N}'-]*(?:\\s+\\p{Lu}[\\p{L}\\p{N}'-]*)*");

    private static final Pattern CONTENT_PART = Pattern.compile("name=\"content\"(?:; filename=\"([^\"]*)\")?");

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/norrato/json/", NorratoServer::handle);
        server.start();
        System.err.println("Norrato stand-in serving http://127.0.0.1:" + args[0] + "/norrato/json/");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            String query = exchange.getRequestURI().getRawQuery();
            String url = null;
            byte[] raw = null;
            String text = null;
            if (exchange.getRequestMethod().equals("POST") && contentType != null
                    && contentType.startsWith("multipart/form-data")) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
                String boundary = "--" + contentType.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
                for (String part : body.split(Pattern.quote(boundary))) {
                    int headersEnd = part.indexOf("\r\n\r\n");
                    Matcher name = CONTENT_PART.matcher(part);
                    if (headersEnd < 0 || !name.find() || name.start() > headersEnd)
                        continue;
                    url = name.group(1) != null ? name.group(1) : "content";
                    raw = part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                    text = new String(raw, StandardCharsets.UTF_8);
                }
            } else if (exchange.getRequestMethod().equals("GET") && query != null && query.matches("(.*&)?url=.*")) {
                url = URLDecoder.decode(query.replaceFirst("(.*&)?url=([^&]*).*", "$2"), "UTF-8");
                HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
                if (page.getResponseCode() != 200) {
                    reply(exchange, 502, "fetching " + url + " gave status " + page.getResponseCode());
                    return;
                }
                try (InputStream in = page.getInputStream()) {
                    raw = in.readAllBytes();
                }
                text = new String(raw, StandardCharsets.UTF_8)
                        .replaceAll("(?is)<(script|style)\\b.*?</\\1\\s*>", " ").replaceAll("<[^>]*>", " ")
                        .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
                        .replace("&nbsp;", " ").replace("&amp;", "&").replaceAll("\\s+", " ").trim();
            }
            if (text == null) {
                reply(exchange, 400, "send a multipart POST with a part named content, or a GET with url=");
                return;
            }
            byte[] gzipped = gzip(document(url, text, raw).getBytes(StandardCharsets.US_ASCII));
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            exchange.sendResponseHeaders(200, gzipped.length);
            exchange.getResponseBody().write(gzipped);
        } catch (Exception e) {
            reply(exchange, 502, "could not process the input: " + e);
        } finally {
            exchange.close();
        }
    }

    private static void reply(HttpExchange exchange, int status, String message) throws IOException {
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /** One result document: nested braces indented, the closing brace alone on the last line. */
    static String document(String url, String text, byte[] raw) throws Exception {
        StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
            hash.append(String.format("%02x", b));

        List<int[]> sentences = new ArrayList<>();
        Matcher sentence = Pattern.compile("\\S[^.!?]*(?:[.!?]|\\z)").matcher(text);
        while (sentence.find())
            sentences.add(new int[] {sentence.start(), sentence.end()});

        // each entity is {start, end, id}; the same words get the same id
        List<int[]> entities = new ArrayList<>();
        Map<String, Integer> ids = new HashMap<>();
        Matcher name = NAME.matcher(text);
        while (name.find()) {
            String words = name.group().replaceAll("\\s+", " ");
            ids.putIfAbsent(words, ids.size() + 1);
            entities.add(new int[] {name.start(), name.end(), ids.get(words)});
        }

        StringBuilder json = new StringBuilder("{\n  \"Document\": {\n");
        json.append("    \"url\": ").append(quote(url)).append(",\n");
        json.append("    \"dochash\": ").append(quote(hash.toString())).append(",\n");
        json.append("    \"text\": ").append(quote(text)).append(",\n");
        json.append("    \"metadata\": {\n      \"RAW_DOCUMENT_BYTES\": ")
                .append(quote(Base64.getEncoder().encodeToString(gzip(raw)))).append("\n    }\n  },\n");
        List<String> lines = new ArrayList<>();
        for (int[] s : sentences)
            lines.add(String.format("{\"offset\": %d, \"len\": %d}", s[0], s[1] - s[0]));
        array(json, "sentences", lines);
        lines.clear();
        for (int[] e : entities)
            lines.add(String.format("{\"offset\": %d, \"len\": %d, \"type\": \"NAME\", \"id\": %d}", e[0], e[1] - e[0], e[2]));
        array(json, "entities", lines);
        lines.clear();
        for (int[] s : sentences) {
            List<int[]> inside = new ArrayList<>();
            for (int[] e : entities)
                if (e[0] >= s[0] && e[1] <= s[1])
                    inside.add(e);
            if (inside.size() < 2)
                continue;
            int[] first = inside.get(0), second = inside.get(1);
            // the predicate is the text between the two names, without the spaces around it
            int predStart = first[1], predEnd = second[0];
            while (predStart < predEnd && Character.isWhitespace(text.charAt(predStart)))
                predStart++;
            while (predEnd > predStart && Character.isWhitespace(text.charAt(predEnd - 1)))
                predEnd--;
            lines.add("{\"type\": \"generic\", \"args\": [\n      " + arg("role1", first[0], first[1], first[2]) + ",\n      "
                    + arg("pred", predStart, predEnd, -1) + ",\n      " + arg("role2", second[0], second[1], second[2]) + "\n    ]}");
        }
        array(json, "relations", lines);
        json.setLength(json.length() - 2);
        return json.append("\n}\n").toString();
    }

    private static byte[] gzip(byte[] bytes) throws IOException {
        ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
        try (OutputStream gzip = new GZIPOutputStream(gzipped)) {
            gzip.write(bytes);
        }
        return gzipped.toByteArray();
    }

    private static String arg(String role, int start, int end, int corefID) {
        return String.format("{\"role\": \"%s\", \"offset\": %d, \"len\": %d%s}", role, start, end - start,
                corefID < 0 ? "" : ", \"corefID\": " + corefID);
    }

    private static void array(StringBuilder json, String key, List<String> items) {
        json.append("  \"").append(key).append("\": [\n    ").append(String.join(",\n    ", items)).append("\n  ],\n");
    }

    /** A JSON string; everything outside printable ASCII is escaped, so the answer is ASCII. */
    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\')
                sb.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e)
                sb.append(String.format("\\u%04x", (int) c));
            else
                sb.append(c);
        }
        return sb.append('"').toString();
    }
}
