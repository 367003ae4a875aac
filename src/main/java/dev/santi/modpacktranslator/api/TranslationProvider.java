/*
 * A translation backend: an id and an asynchronous translation of the entries in a request.
 */
package dev.santi.modpacktranslator.api;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

public interface TranslationProvider {
    String id();

    CompletableFuture<Map<String, String>> translate(TranslationRequest request);
}
