// Stand-in of a LibreTranslate server for trying and testing the mod; not LibreTranslate. It answers
// GET /languages and POST /translate on 127.0.0.1 and hands the translation to Debian's apertium.
package stub.libretranslate;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Usage: LibreTranslateStandIn [--port 5000] [--api-key KEY]. With a key set, a request without
 * that key is refused with 403.
 */
public final class LibreTranslateStandIn {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private final HttpServer server;
    private final String apiKey;
    private final List<String[]> pairs = installedPairs();

    private LibreTranslateStandIn(HttpServer server, String apiKey) {
        this.server = server;
        this.apiKey = apiKey;
    }

    public static void main(String[] args) throws Exception {
        int port = 5000;
        String apiKey = "";
        for (int index = 0; index + 1 < args.length; index += 2) {
            if (args[index].equals("--port")) {
                port = Integer.parseInt(args[index + 1]);
            } else if (args[index].equals("--api-key")) {
                // A single key; LibreTranslate's --api-keys instead keeps many keys in a database.
                apiKey = args[index + 1];
            }
        }
        LibreTranslateStandIn standIn = start(port, apiKey);
        System.out.println("LibreTranslate (stand-in con apertium) en http://127.0.0.1:" + standIn.port());
    }

    /**
     * Port 0 takes a free one; a blank key leaves the server open.
     */
    public static LibreTranslateStandIn start(int port, String apiKey) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        LibreTranslateStandIn standIn = new LibreTranslateStandIn(server, apiKey == null ? "" : apiKey);
        // Only these two paths answer; LibreTranslate also serves /detect, /frontend/settings and
        // more.
        server.createContext("/languages", standIn::languages);
        server.createContext("/translate", standIn::translate);
        server.start();
        return standIn;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void languages(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/languages")) {
            send(exchange, 404, error("Not Found"));
            return;
        }
        Map<String, Set<String>> targets = new LinkedHashMap<>();
        for (String[] pair : pairs) {
            targets.computeIfAbsent(pair[0], code -> new LinkedHashSet<>()).add(pair[1]);
            targets.computeIfAbsent(pair[1], code -> new LinkedHashSet<>());
        }
        JsonArray languages = new JsonArray();
        targets.forEach((code, codeTargets) -> {
            JsonObject language = new JsonObject();
            language.addProperty("code", code);
            language.addProperty("name", Locale.forLanguageTag(code).getDisplayLanguage(Locale.ENGLISH));
            language.add("targets", GSON.toJsonTree(codeTargets));
            languages.add(language);
        });
        send(exchange, 200, languages);
    }

    private void translate(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/translate")) {
            send(exchange, 404, error("Not Found"));
            return;
        }
        JsonObject body;
        try {
            // Only a JSON body is read; LibreTranslate also takes the same fields form-encoded.
            body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                .getAsJsonObject();
        } catch (RuntimeException exception) {
            send(exchange, 400, error("Invalid request: " + exception.getMessage()));
            return;
        }
        if (!apiKey.isBlank() && (!body.has("api_key") || !apiKey.equals(body.get("api_key").getAsString()))) {
            send(exchange, 403, error("Invalid API key"));
            return;
        }
        // The format field is never read; LibreTranslate can translate html as well as plain text.
        String source = body.has("source") ? body.get("source").getAsString() : "auto";
        String target = body.has("target") ? body.get("target").getAsString() : "";
        // With auto nothing is detected: the first installed pair into the target is taken, and
        // the answer lacks the detectedLanguage field that LibreTranslate adds.
        String[] pair = pairs.stream()
            .filter(candidate -> candidate[1].equals(target) && (source.equals("auto") || candidate[0].equals(source)))
            .findFirst().orElse(null);
        JsonElement query = body.get("q");
        if (pair == null || query == null) {
            send(exchange, 400, error(pair == null ? source + " -> " + target + " is not installed" : "Missing q"));
            return;
        }
        List<String> texts = new ArrayList<>();
        if (query.isJsonArray()) {
            query.getAsJsonArray().forEach(text -> texts.add(text.getAsString()));
        } else {
            texts.add(query.getAsString());
        }
        List<String> translated;
        try {
            translated = apertium(toApertium(pair[0]) + "-" + toApertium(pair[1]), texts);
        } catch (IOException | InterruptedException | IllegalStateException exception) {
            send(exchange, 500, error("apertium: " + exception.getMessage()));
            return;
        }
        JsonObject answer = new JsonObject();
        answer.add("translatedText", query.isJsonArray() ? GSON.toJsonTree(translated) : GSON.toJsonTree(translated.get(0)));
        send(exchange, 200, answer);
    }

    /**
     * One apertium run for all the texts, a blank line between two (a single line break would let apertium
     * reorder words across them), their own line breaks kept as U+E003.
     */
    private static List<String> apertium(String mode, List<String> texts) throws IOException, InterruptedException {
        Process process = new ProcessBuilder("apertium", "-u", mode).start();
        try (OutputStream input = process.getOutputStream()) {
            input.write((String.join("\n\n", texts.stream().map(text -> text.replace("\n", "\uE003")).toList()) + "\n")
                .getBytes(StandardCharsets.UTF_8));
        }
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IllegalStateException(new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8));
        }
        List<String> lines = Arrays.stream(output.replaceFirst("\n$", "").split("\n\n", -1))
            .map(line -> line.replace("\uE003", "\n")).toList();
        if (lines.size() != texts.size()) {
            throw new IllegalStateException(lines.size() + " lineas para " + texts.size() + " textos");
        }
        return lines;
    }

    /**
     * The pairs installed at start (apertium -l) as two-letter codes; regional variants are left out.
     */
    private static List<String[]> installedPairs() {
        List<String[]> pairs = new ArrayList<>();
        try {
            Process process = new ProcessBuilder("apertium", "-l").start();
            for (String line : new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                String[] codes = line.trim().split("-");
                if (codes.length == 2 && !codes[1].contains("_")) {
                    pairs.add(new String[] {toTwoLetters(codes[0]), toTwoLetters(codes[1])});
                }
            }
            process.waitFor();
        } catch (IOException exception) {
            return pairs;
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
        return pairs;
    }

    private static String toTwoLetters(String threeLetters) {
        for (String language : Locale.getISOLanguages()) {
            if (new Locale(language).getISO3Language().equals(threeLetters)) {
                return language;
            }
        }
        return threeLetters;
    }

    private static String toApertium(String twoLetters) {
        return new Locale(twoLetters).getISO3Language();
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    private static void send(HttpExchange exchange, int status, JsonElement body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
