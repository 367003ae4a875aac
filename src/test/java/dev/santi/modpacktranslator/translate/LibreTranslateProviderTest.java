/*
 * Starts two LibreTranslateStandIn servers, one open and one requiring the key k1, shared by both
 * tests and stopped after them. The first test sends a two-entry batch through
 * LibreTranslateProvider, once with the bare host and once with a /translate/ path. It checks that
 * %s and a leading colour code survive while the words change. The second test uses
 * ProviderConnectionTester with the remote preset: the right key yields the server's languages,
 * and a wrong key yields a refused result with status 403.
 */
package dev.santi.modpacktranslator.translate;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.santi.modpacktranslator.api.ProviderConnectionResult;
import dev.santi.modpacktranslator.api.ProviderLanguage;
import dev.santi.modpacktranslator.api.TranslationProviderPreset;
import dev.santi.modpacktranslator.api.TranslationProviderSettings;
import dev.santi.modpacktranslator.api.TranslationRequest;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stub.libretranslate.LibreTranslateStandIn;

/**
 * The mod's LibreTranslate clients against the stand-in server (apertium behind it).
 */
class LibreTranslateProviderTest {
    static LibreTranslateStandIn open;
    static LibreTranslateStandIn keyed;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets each server choose its port, which is read back through port(); the keyed
        // server requires k1.
        open = LibreTranslateStandIn.start(0, "");
        keyed = LibreTranslateStandIn.start(0, "k1");
    }

    @AfterAll
    static void stop() {
        open.stop();
        keyed.stop();
    }

    @Test
    void translatesABatchAndRestoresItsPlaceholders() throws Exception {
        // The provider must work whether the endpoint is the bare host or already ends in a
        // /translate/ path.
        for (String path : List.of("", "/translate/")) {
            Map<String, String> translated = new LibreTranslateProvider("http://127.0.0.1:" + open.port() + path, "")
                .translate(new TranslationRequest("en_us", "es_es", Map.of(
                    "item.demo.tooltip", "Right click to open the %s menu",
                    "block.demo.lamp", "§aGreen lamp")))
                .get(30, SECONDS);

            String tooltip = translated.get("item.demo.tooltip");
            // The placeholder remains while the English word is gone, so only the text around it
            // was translated.
            assertTrue(tooltip.contains("%s") && !tooltip.contains("menu"), tooltip);
            // The colour code stays at the front while the rest of the text changes.
            assertTrue(translated.get("block.demo.lamp").startsWith("§a"));
            assertNotEquals("§aGreen lamp", translated.get("block.demo.lamp"));
        }
    }

    @Test
    void connectionTestListsLanguagesOrReportsTheRefusedKey() throws Exception {
        String endpoint = "http://127.0.0.1:" + keyed.port();
        ProviderConnectionResult connected = ProviderConnectionTester.test(new TranslationProviderSettings(
            TranslationProviderPreset.LIBRETRANSLATE_REMOTE, endpoint, "k1")).get(30, SECONDS);
        assertTrue(connected.connected(), connected.error());
        // The languages come back as codes in the order en, es.
        assertEquals(List.of("en", "es"), connected.languages().stream().map(ProviderLanguage::code).toList());

        ProviderConnectionResult refused = ProviderConnectionTester.test(new TranslationProviderSettings(
            TranslationProviderPreset.LIBRETRANSLATE_REMOTE, endpoint, "wrong")).get(30, SECONDS);
        assertFalse(refused.connected());
        // A wrong key is not reported as a transport failure; the result keeps the server's 403
        // status.
        assertEquals(403, refused.statusCode());
    }
}
