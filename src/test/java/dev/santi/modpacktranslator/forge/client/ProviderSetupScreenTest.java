/*
 * Walks the Provider screen. The Preset button cycles presets, "type N text" fills text field N,
 * Test connection reports its outcome on the screen asynchronously, and Save writes provider,
 * endpoint and API key into modpack_translator.json. The test covers a preset with a read-only
 * endpoint, a failed connection, the API key that Remote LibreTranslate requires, masking of the
 * typed key, and Cancel keeping the saved preset.
 */
package dev.santi.modpacktranslator.forge.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.santi.modpacktranslator.TestGame;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProviderSetupScreenTest {
    @Test
    void cyclesEditsTestsSavesAndCancels(@TempDir Path directory) throws Exception {
        TestGame game = TestGame.create(directory).start();
        game.openTranslatorScreen();
        game.run("click Provider");
        String screen = game.run("screen");
        // With the Disabled preset, the endpoint field cannot be edited and Test connection is
        // inactive.
        assertTrue(screen.contains("[boton] Preset: Disabled\n  [texto 0] http://127.0.0.1:5000 (no editable)"), screen);
        assertTrue(screen.contains("[boton] Test connection (inactivo)"), screen);

        game.run("click Preset");
        game.run("type 0 http://127.0.0.1:9");
        game.run("click Test connection");
        // Polls up to 50 times at 0.1 s, about five seconds, because the connection test completes
        // after the click returns.
        for (int attempt = 0; attempt < 50 && !game.run("screen").contains("Connection failed: "); attempt++) {
            game.run("wait 0.1");
        }
        assertTrue(game.run("screen").contains("Connection failed: "));

        game.run("click Preset");
        // Two more Preset clicks reach Remote LibreTranslate, and the endpoint typed earlier is
        // kept across the preset changes.
        game.run("click Preset");
        screen = game.run("screen");
        assertTrue(screen.contains("[boton] Preset: Remote LibreTranslate\n  [texto 0] http://127.0.0.1:9\n"), screen);
        assertTrue(screen.contains("This preset needs an API key."), screen);
        game.run("click Test connection");
        game.run("wait 0.2");
        // A missing key is reported as a connection failure within the short wait, without the
        // longer poll.
        assertTrue(game.run("screen").contains("Connection failed: Falta la API key"));
        game.run("type 1 secret");
        // The key field shows one bullet per character, six for the six-letter key.
        assertTrue(game.run("screen").contains("[texto 1] ••••••\n"));

        game.run("click Save");
        assertTrue(game.run("screen").contains("Provider saved: Remote LibreTranslate"));
        JsonObject saved = JsonParser.parseString(Files.readString(directory.resolve("config/modpack_translator.json")))
            .getAsJsonObject();
        assertEquals("libretranslate_remote", saved.get("provider").getAsString());
        assertEquals("http://127.0.0.1:9", saved.get("endpoint").getAsString());
        assertEquals("secret", saved.get("apiKey").getAsString());

        game.run("click Provider");
        game.run("click Preset");
        // Cancel after changing the preset returns to the main screen, which still shows the saved
        // preset, and the file keeps it.
        game.run("click Cancel");
        assertTrue(game.run("screen").contains("[boton] Provider: Remote LibreTranslate\n"));
        assertTrue(Files.readString(directory.resolve("config/modpack_translator.json")).contains("libretranslate_remote"));
    }
}
