/*
 * Checks the main Modpack Translator screen using one TestGame started once for the class, with
 * maxRetries set to 0 in the config before start. The tests reach the screen from the title and
 * pause menus and open and leave each sub-screen. They also use cache stats, pack export, and
 * cache clearing with its confirmation. Finally they swap providers through ModpackTranslatorApi
 * to see failures counted, retried once the service recovers, and a run that never answers
 * cancelled. The game and directory are static, so both test methods share their state.
 */
package dev.santi.modpacktranslator.forge.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.santi.modpacktranslator.ModpackTranslatorApi;
import dev.santi.modpacktranslator.TestGame;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TranslatorScreenTest {
    @TempDir
    static Path directory;
    static TestGame game;

    @BeforeAll
    static void start() throws Exception {
        // maxRetries 0 makes each failure final after a single attempt, so the failed count
        // appears without waiting through backoff.
        TestGame.write(directory.resolve("config/modpack_translator.json"), "{\"maxRetries\": 0}");
        game = TestGame.create(directory).start();
    }

    /**
     * Polls the screen dump up to 100 times at 0.1 s, about ten seconds, and returns the last dump
     * whether or not it matched, leaving the check to the caller.
     */
    private String awaitScreen(String expected) {
        for (int attempt = 0; attempt < 100 && !game.run("screen").contains(expected); attempt++) {
            game.run("wait 0.1");
        }
        return game.run("screen");
    }

    @Test
    void titleAndPauseButtonsOpenTheTranslatorScreen() {
        Minecraft.m_91087_().m_91152_(new TitleScreen());
        // The title screen gains a Modpack Translator button, and Back returns to whichever screen
        // opened the translator.
        assertTrue(game.run("screen").contains("[boton] Modpack Translator\n"));
        game.run("click Modpack Translator");
        assertTrue(game.run("screen").startsWith("== Modpack Translator =="));
        game.run("click Back");
        assertTrue(game.run("screen").startsWith("== Minecraft 1.20.1 =="));

        game.run("pause");
        // On the pause menu the button is labelled T.
        game.run("click T");
        assertTrue(game.run("screen").startsWith("== Modpack Translator =="));
        game.run("click Back");
        assertTrue(game.run("screen").startsWith("== Game Menu =="));
    }

    @Test
    void everyButtonDoesItsJob() {
        game.openTranslatorScreen();
        // Each row holds the button to open, the heading expected at the start of the dump, and
        // the button that leads back.
        for (String[] opened : new String[][] {{"Language", "== Language... ==", "Done"},
                {"Provider", "== Translation provider ==", "Cancel"},
                {"Content", "== Content to translate ==", "Cancel"},
                {"History", "== Translation history ==", "Back"}}) {
            game.run("click " + opened[0]);
            assertTrue(game.run("screen").startsWith(opened[1]), opened[1]);
            game.run("click " + opened[2]);
            assertTrue(game.run("screen").startsWith("== Modpack Translator =="));
        }

        game.run("click Cache stats");
        // A fresh cache reports zero for every figure, and Export pack writes for the current
        // language, en_us here.
        assertTrue(game.run("screen").contains("Cache: 0 translations | 0 languages | 0 namespaces | 0 B"));
        game.run("click Export pack");
        assertTrue(game.run("screen").contains("Resource pack exported to: "
            + directory.resolve("resourcepacks/modpack_translator_en_us")));
        game.run("click Clear cache");
        assertTrue(game.run("screen").startsWith("== Clear the translation cache? =="));
        game.run("click No");
        assertFalse(game.run("screen").contains("Cache cleared"));
        // No leaves the cache alone and shows no message; Yes clears it for the current language
        // only.
        game.run("click Clear cache");
        game.run("click Yes");
        assertTrue(game.run("screen").contains("Cache cleared for the current language."));

        AtomicBoolean serviceDown = new AtomicBoolean(true);
        // The flaky provider fails every call while serviceDown is true and afterwards echoes each
        // text with an [en] prefix.
        ModpackTranslatorApi.setTranslationProvider(TestGame.calling("flaky", request -> serviceDown.get()
            ? CompletableFuture.failedFuture(new IllegalStateException("sin servicio"))
            : TestGame.provider("flaky", text -> "[en] " + text).translate(request)));
        game.run("click Translate now");
        // With the service down, five entries fail and their count appears on the Retry failed
        // label.
        assertTrue(awaitScreen("[boton] Retry failed (5)\n").contains("[boton] Retry failed (5)\n"));
        serviceDown.set(false);
        game.run("click Retry failed");
        assertTrue(game.run("screen").contains("Retrying the failed translations."));
        // Looks up the key for the Getting started text in the newest history run, then awaits its
        // retried translation.
        assertEquals("[en] Getting started", game.awaitText(
            ModpackTranslatorApi.getTranslationHistory().get(0).entries().stream()
                .filter(entry -> entry.sourceText().equals("Getting started")).findFirst().orElseThrow().key(),
            "[en] Getting started"));

        // After the cache is cleared, a run starts against a provider whose future never
        // completes, so it stays in progress and Translate now is inactive.
        ModpackTranslatorApi.setTranslationProvider(
            TestGame.calling("never_answers", request -> new CompletableFuture<>()));
        game.run("/modpacktranslator clear-cache");
        assertTrue(game.run("screen").contains("[boton] Translate now (inactivo)\n"));
        game.run("click Cancel");
        assertTrue(game.run("screen").contains("Cancellation requested; the current batch may finish."));
        // Once cancellation takes effect, Translate now is active again and Cancel is inactive.
        assertTrue(awaitScreen("[boton] Translate now\n").contains("[boton] Cancel (inactivo)\n"));
    }
}
