/*
 * Runs a reload so that the history holds two runs, then pages through them on the History screen,
 * copies the newest report to the clipboard and exports it to a file. Newer and Older are inactive
 * at the matching end of the list. The exported file equals the copied report minus its final
 * newline. Replacing the reports folder with a plain file makes the next export show an error on
 * the screen.
 */
package dev.santi.modpacktranslator.forge.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.santi.modpacktranslator.TestGame;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TranslationHistoryScreenTest {
    @Test
    void pagesCopiesAndExportsReports(@TempDir Path directory) throws Exception {
        TestGame game = TestGame.create(directory).start();
        game.run("/modpacktranslator reload");
        game.openTranslatorScreen();
        game.run("click History");
        String screen = game.run("screen");
        assertTrue(screen.contains("Run 1 of 2") && screen.contains("[boton] Newer (inactivo)\n  [boton] Older\n"), screen);
        game.run("click Older");
        screen = game.run("screen");
        assertTrue(screen.contains("Run 2 of 2") && screen.contains("[boton] Newer\n  [boton] Older (inactivo)\n"), screen);
        game.run("click Newer");
        assertTrue(game.run("screen").contains("Run 1 of 2"));

        game.run("click Copy report");
        assertTrue(game.run("screen").contains("Report copied to the clipboard."));
        String report = game.run("clipboard");
        assertTrue(report.startsWith("Modpack Translator - informe de traduccion\n"), report);
        assertTrue(report.contains("| Getting started -> No hay un proveedor de traduccion activo\n"), report);

        game.run("click Export report");
        screen = game.run("screen");
        // Takes the path from the status line: everything after "Report exported to: " up to the
        // next whitespace.
        String exported = screen.replaceAll("(?s).*Report exported to: (\\S+).*", "$1");
        // The clipboard text has one more trailing newline than the exported file.
        assertEquals(report, Files.readString(Path.of(exported)) + "\n");

        Path reports = Path.of(exported).getParent();
        // Deletes the folder's contents deepest first, since a directory can only be removed once
        // it is empty, so that a plain file can then take its path.
        Files.walk(reports).sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        Files.writeString(reports, "not a folder");
        game.run("click Export report");
        assertTrue(game.run("screen").contains("Error: "));
    }
}
