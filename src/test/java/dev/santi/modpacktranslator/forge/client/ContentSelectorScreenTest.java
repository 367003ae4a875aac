/*
 * Drives the Content screen through TestGame's text commands. run("screen") returns a dump of the
 * open screen with one widget per line, and "click" presses a widget matched by the start of its
 * label. The test cycles the scope, namespace and pending-only buttons, then adds and removes
 * exclusions. It checks that Apply writes the choice into modpack_translator.json and that Cancel
 * leaves the file byte for byte unchanged.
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

class ContentSelectorScreenTest {
    @Test
    void choosesScopeNamespacePendingAndExclusionsThenAppliesOrCancels(@TempDir Path directory) throws Exception {
        TestGame game = TestGame.create(directory).start();
        game.openTranslatorScreen();
        game.run("click Content");
        String screen = game.run("screen");
        // Defaults are all mods and pending only on, and the Namespace button is inactive while
        // the scope is All mods.
        assertTrue(screen.contains("[boton] Scope: All mods\n  [boton] Namespace: demo (inactivo)\n"
            + "  [boton] Pending only: ON\n  [boton] Exclusion: demo\n  [boton] Exclude\n"), screen);

        game.run("click Scope");
        assertTrue(game.run("screen").contains("[boton] Scope: FTB Quests\n"));
        // Scope cycles All mods, FTB Quests, Single namespace, so this second click lands on
        // Single namespace; the next Namespace click moves from demo to FTB Quests literals.
        game.run("click Scope");
        game.run("click Namespace");
        game.run("click Pending only");
        // Exclude adds the namespace shown on the Exclusion button; after Exclusion advances, a
        // second Exclude brings the count to two.
        game.run("click Exclude");
        game.run("click Exclusion");
        game.run("click Exclude");
        assertTrue(game.run("screen").contains("Excluded namespaces: 2"));
        // Include drops the exclusion currently shown, FTB Quests literals, leaving only demo,
        // which is what Apply later saves.
        game.run("click Include");
        screen = game.run("screen");
        assertTrue(screen.contains("Excluded namespaces: 1"), screen);
        assertTrue(screen.contains("[boton] Scope: Single namespace\n  [boton] Namespace: FTB Quests literals\n"
            + "  [boton] Pending only: OFF\n  [boton] Exclusion: FTB Quests literals\n  [boton] Exclude\n"), screen);

        game.run("click Apply");
        screen = game.run("screen");
        assertTrue(screen.contains("Content selection saved.") && screen.contains("[boton] Content: Single namespace"));
        Path config = directory.resolve("config/modpack_translator.json");
        JsonObject saved = JsonParser.parseString(Files.readString(config)).getAsJsonObject();
        assertEquals("single_namespace", saved.get("contentScope").getAsString());
        assertEquals("ftbquests_literal", saved.get("selectedNamespace").getAsString());
        assertEquals(false, saved.get("pendingOnly").getAsBoolean());
        // The saved values use raw namespace ids such as ftbquests_literal, while the screen shows
        // display labels.
        assertEquals("[\"demo\"]", saved.get("contentExcludedNamespaces").toString());

        // Changing the scope and then pressing Cancel must leave the saved file identical to this
        // snapshot.
        String before = Files.readString(config);
        game.run("click Content");
        game.run("click Scope");
        game.run("click Cancel");
        assertEquals(before, Files.readString(config));
    }
}
