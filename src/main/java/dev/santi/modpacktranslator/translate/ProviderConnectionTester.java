/*
 * Checks whether a configured LibreTranslate-style service is usable and reports network and
 * format problems as unsuccessful ProviderConnectionResult values. test validates the settings,
 * fetches /languages and parses it with parseLanguages. When at least two languages come back,
 * testTranslation posts a short text to /translate. The endpoint helpers also give
 * LibreTranslateProvider its /translate URI, so both classes derive endpoints from the configured
 * string the same way.
 */
package dev.santi.modpacktranslator.translate;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.santi.modpacktranslator.api.ProviderConnectionResult;
import dev.santi.modpacktranslator.api.ProviderLanguage;
import dev.santi.modpacktranslator.api.TranslationProviderPreset;
import dev.santi.modpacktranslator.api.TranslationProviderSettings;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public final class ProviderConnectionTester {
    /**
     * Shared by every test; the 5-second connect limit is separate from the per-request timeouts
     * of 10 and 15 seconds.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();

    private ProviderConnectionTester() {
    }

    public static CompletableFuture<ProviderConnectionResult> test(TranslationProviderSettings settings) {
        // Settings are checked in this order, and the first problem found is returned at once with
        // status 0 and no languages, before any request is made.
        if (settings.preset() == TranslationProviderPreset.DISABLED) {
            return CompletableFuture.completedFuture(new ProviderConnectionResult(false, 0, List.of(), "El proveedor esta desactivado"));
        }
        if (settings.endpoint().isBlank()) {
            return CompletableFuture.completedFuture(new ProviderConnectionResult(false, 0, List.of(), "Falta el endpoint"));
        }
        if (settings.apiKeyMissing()) {
            return CompletableFuture.completedFuture(new ProviderConnectionResult(false, 0, List.of(), "Falta la API key"));
        }

        final URI languagesEndpoint;
        try {
            // URI.create rejects malformed strings with an unchecked exception, which is reported
            // here as an invalid endpoint.
            languagesEndpoint = languagesEndpoint(settings.endpoint());
        } catch (RuntimeException exception) {
            return CompletableFuture.completedFuture(new ProviderConnectionResult(false, 0, List.of(), "Endpoint invalido"));
        }
        HttpRequest request = HttpRequest.newBuilder(languagesEndpoint)
                .timeout(Duration.ofSeconds(10))
                .header("Accept", "application/json")
                .GET()
                .build();
        return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenCompose(response -> {
                    // A non-2xx reply to /languages ends the test with that status and no
                    // translation attempt.
                    if (response.statusCode() < 200 || response.statusCode() >= 300) {
                        return CompletableFuture.completedFuture(new ProviderConnectionResult(
                                false,
                                response.statusCode(),
                                List.of(),
                                "HTTP " + response.statusCode() + " al consultar idiomas"
                        ));
                    }
                    final List<ProviderLanguage> languages;
                    try {
                        languages = parseLanguages(response.body());
                    } catch (RuntimeException exception) {
                        return CompletableFuture.completedFuture(new ProviderConnectionResult(
                                false,
                                response.statusCode(),
                                List.of(),
                                "Respuesta /languages invalida: " + rootMessage(exception)
                        ));
                    }
                    // The translation step's future replaces this one, so its outcome becomes the
                    // final result.
                    return testTranslation(settings, languages);
                })
                .exceptionally(error -> new ProviderConnectionResult(false, 0, List.of(), rootMessage(error)));
    }

    private static CompletableFuture<ProviderConnectionResult> testTranslation(
            TranslationProviderSettings settings,
            List<ProviderLanguage> languages
    ) {
        // With fewer than two languages no source/target pair can be chosen, so the listing alone
        // counts as success with a fixed status of 200.
        if (languages.size() < 2) {
            return CompletableFuture.completedFuture(new ProviderConnectionResult(true, 200, languages, ""));
        }

        // Prefers en as source, else the first code in sorted order; target prefers es, else the
        // first other code. For codes [de, fr] that gives de to fr, and if every code equals the
        // source, the target is empty.
        String source = languages.stream()
                .map(ProviderLanguage::code)
                .filter("en"::equals)
                .findFirst()
                .orElse(languages.get(0).code());
        String target = languages.stream()
                .map(ProviderLanguage::code)
                .filter("es"::equals)
                .filter(candidate -> !candidate.equals(source))
                .findFirst()
                .orElseGet(() -> languages.stream()
                        .map(ProviderLanguage::code)
                        .filter(candidate -> !candidate.equals(source))
                        .findFirst()
                        .orElse(""));

        JsonObject body = new JsonObject();
        // A single string is sent, so translatedText is expected as a string, though a non-empty
        // array is accepted too.
        body.addProperty("q", "Connection test");
        body.addProperty("source", source);
        body.addProperty("target", target);
        body.addProperty("format", "text");
        // A blank key is left out, matching the request body that LibreTranslateProvider builds.
        if (!settings.apiKey().isBlank()) {
            body.addProperty("api_key", settings.apiKey());
        }
        HttpRequest request = HttpRequest.newBuilder(translationEndpoint(settings.endpoint()))
                .timeout(Duration.ofSeconds(15))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
        return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    if (response.statusCode() < 200 || response.statusCode() >= 300) {
                        return new ProviderConnectionResult(
                                false,
                                response.statusCode(),
                                languages,
                                "HTTP " + response.statusCode() + " al probar una traduccion"
                        );
                    }
                    try {
                        // A body that is not a JSON object makes getAsJsonObject throw, which is
                        // reported below as an invalid /translate response.
                        JsonElement translated = JsonParser.parseString(response.body())
                                .getAsJsonObject()
                                .get("translatedText");
                        // Useful only for a non-blank string or a non-empty array; a missing
                        // field, JSON null or blank string fails the test.
                        boolean useful = translated != null && (
                                (translated.isJsonPrimitive() && !translated.getAsString().isBlank())
                                        || (translated.isJsonArray() && translated.getAsJsonArray().size() > 0)
                        );
                        return useful
                                ? new ProviderConnectionResult(true, response.statusCode(), languages, "")
                                : new ProviderConnectionResult(
                                false,
                                response.statusCode(),
                                languages,
                                "La prueba no devolvio texto traducido"
                        );
                    } catch (RuntimeException exception) {
                        return new ProviderConnectionResult(
                                false,
                                response.statusCode(),
                                languages,
                                "Respuesta /translate invalida: " + rootMessage(exception)
                        );
                    }
                });
    }

    /**
     * Strips all trailing slashes and one trailing /translate before adding /languages, so
     * <base>/translate/ and <base> both give <base>/languages.
     */
    static URI languagesEndpoint(String configuredEndpoint) {
        String normalized = configuredEndpoint.trim().replaceAll("/+$", "");
        if (normalized.endsWith("/translate")) {
            normalized = normalized.substring(0, normalized.length() - "/translate".length());
        }
        return URI.create(normalized + "/languages");
    }

    /**
     * Strips trailing slashes and adds /translate only when it is not already last, so <base>//
     * gives <base>/translate and <base>/translate stays unchanged.
     */
    static URI translationEndpoint(String configuredEndpoint) {
        String normalized = configuredEndpoint.trim().replaceAll("/+$", "");
        return URI.create(normalized.endsWith("/translate") ? normalized : normalized + "/translate");
    }

    /**
     * Only a top-level JSON array is accepted. Entries that are not objects, or that lack a
     * non-blank primitive code, are skipped, and a missing or non-primitive name falls back to the
     * code. The list is sorted by code, keeps duplicate codes and is returned as an unmodifiable
     * copy.
     */
    static List<ProviderLanguage> parseLanguages(String body) {
        JsonElement root = JsonParser.parseString(body);
        if (!root.isJsonArray()) {
            throw new IllegalArgumentException("se esperaba una lista");
        }
        List<ProviderLanguage> result = new ArrayList<>();
        root.getAsJsonArray().forEach(element -> {
            if (!element.isJsonObject()) {
                return;
            }
            JsonElement code = element.getAsJsonObject().get("code");
            JsonElement name = element.getAsJsonObject().get("name");
            if (code == null || !code.isJsonPrimitive() || code.getAsString().isBlank()) {
                return;
            }
            result.add(new ProviderLanguage(
                    code.getAsString(),
                    name == null || !name.isJsonPrimitive() ? code.getAsString() : name.getAsString()
            ));
        });
        result.sort(Comparator.comparing(ProviderLanguage::code));
        return List.copyOf(result);
    }

    /**
     * Follows getCause to the innermost throwable and returns its message, or its simple class
     * name when the message is null, so async wrapper exceptions do not hide the real error.
     */
    private static String rootMessage(Throwable error) {
        Throwable current = error;
        while (current.getCause() != null) {
            current = current.getCause();
        }
        String message = current.getMessage();
        return message == null ? current.getClass().getSimpleName() : message;
    }
}
