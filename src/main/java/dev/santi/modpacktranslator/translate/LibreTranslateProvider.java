/*
 * Sends all entries of one request to a LibreTranslate-style /translate endpoint in a single POST
 * and maps the answers back to their keys. translate protects each value with PlaceholderProtector
 * and sends the protected texts as the q array. parseResponse pairs the i-th returned text with
 * the i-th key and restores its tokens. The endpoint URI is normalised by
 * ProviderConnectionTester.translationEndpoint. An entry whose tokens cannot be restored is left
 * out of the result, and the call fails only when no entry could be restored.
 */
package dev.santi.modpacktranslator.translate;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.santi.modpacktranslator.api.TranslationProvider;
import dev.santi.modpacktranslator.api.TranslationRequest;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Adaptador para LibreTranslate o cualquier servicio que exponga su misma API
 * `/translate`; el id del proveedor es configurable.
 */
public final class LibreTranslateProvider implements TranslationProvider {
    private static final Gson GSON = new Gson();

    private final HttpClient client;
    private final String providerId;
    private final URI endpoint;
    /**
     * Must not be null, since translate calls isBlank on it; a blank key is simply left out of the
     * request body.
     */
    private final String apiKey;

    public LibreTranslateProvider(String endpoint, String apiKey) {
        this("libretranslate", endpoint, apiKey);
    }

    public LibreTranslateProvider(String providerId, String endpoint, String apiKey) {
        // A null or blank id falls back to libretranslate; any other id is trimmed and
        // lower-cased, so " Local " becomes local.
        this.providerId = providerId == null || providerId.isBlank() ? "libretranslate" : providerId.trim().toLowerCase(Locale.ROOT);
        // Trailing slashes are stripped and /translate is appended unless the path already ends
        // with it.
        this.endpoint = ProviderConnectionTester.translationEndpoint(endpoint);
        this.apiKey = apiKey;
        this.client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    }

    @Override
    public String id() {
        return providerId;
    }

    @Override
    public CompletableFuture<Map<String, String>> translate(TranslationRequest request) {
        // Keys and protected texts come from the same map in iteration order, so index i links a
        // key to its text; parseResponse relies on the service answering in that same order.
        List<String> keys = new ArrayList<>(request.entries().keySet());
        List<PlaceholderProtector.ProtectedText> protectedTexts = request.entries().values().stream()
                .map(value -> PlaceholderProtector.protect(value, request.glossary()))
                .toList();

        JsonObject body = new JsonObject();
        JsonArray texts = new JsonArray();
        protectedTexts.forEach(value -> texts.add(value.text()));
        body.add("q", texts);
        body.addProperty("source", apiLanguage(request.sourceLanguage()));
        body.addProperty("target", apiLanguage(request.targetLanguage()));
        body.addProperty("format", "text");
        if (!apiKey.isBlank()) body.addProperty("api_key", apiKey);

        HttpRequest httpRequest = HttpRequest.newBuilder(endpoint)
                .timeout(Duration.ofSeconds(60))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
                .build();

        return client.sendAsync(httpRequest, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> parseResponse(response, keys, protectedTexts));
    }

    private static Map<String, String> parseResponse(
            HttpResponse<String> response,
            List<String> keys,
            List<PlaceholderProtector.ProtectedText> protectedTexts
    ) {
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new IllegalStateException("LibreTranslate respondio HTTP " + response.statusCode() + ": " + response.body());
        }

        JsonObject root = GSON.fromJson(response.body(), JsonObject.class);
        // translatedText is read as an array for batches or as a single string; if it is missing
        // or of another type, the list stays empty and the count check below fails for any
        // non-empty request.
        JsonElement translatedElement = root.get("translatedText");
        List<String> translated = new ArrayList<>();
        if (translatedElement != null && translatedElement.isJsonArray()) {
            translatedElement.getAsJsonArray().forEach(value -> translated.add(value.getAsString()));
        } else if (translatedElement != null && translatedElement.isJsonPrimitive()) {
            translated.add(translatedElement.getAsString());
        }
        if (translated.size() != keys.size()) {
            throw new IllegalStateException(
                    "LibreTranslate devolvio " + translated.size() + " traducciones para " + keys.size() + " textos"
            );
        }

        Map<String, String> result = new LinkedHashMap<>();
        int markerFailures = 0;
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            // restore is empty when any token of this text is missing from the translation; such
            // entries are counted instead of being written with broken placeholders.
            Optional<String> restored = protectedTexts.get(i).restore(translated.get(i));
            if (restored.isPresent()) {
                result.put(key, restored.get());
            } else {
                markerFailures++;
            }
        }
        // Partial loss is tolerated: with 3 texts and 1 marker failure, two entries are returned,
        // and the call throws only when every text failed.
        if (result.isEmpty() && markerFailures > 0) {
            throw new IllegalStateException("El proveedor altero marcadores protegidos en " + markerFailures + " textos");
        }
        return result;
    }

    /**
     * Reduces a locale code to its language part: en_us becomes en, pt-BR becomes pt, and es stays
     * es.
     */
    private static String apiLanguage(String minecraftLanguage) {
        String normalized = minecraftLanguage.toLowerCase(Locale.ROOT).replace('-', '_');
        int separator = normalized.indexOf('_');
        return separator < 0 ? normalized : normalized.substring(0, separator);
    }
}
