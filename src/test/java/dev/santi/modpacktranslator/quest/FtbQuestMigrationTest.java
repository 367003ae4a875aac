/*
 * Starts a TestGame whose FTB Quests chapter holds literal texts and checks the migration that
 * runs at start. Each literal in intro.snbt is replaced by a quoted key in braces, made of
 * modpack_translator.ftb.literal. and 24 hex digits. Each key resolves in game to the original
 * text, the texts are stored in ftb_quest_literals.json, and the unmodified chapter is copied
 * under backups/ftb_quests. A final reload with a chapter that no longer decodes as UTF-8 must
 * keep serving the stored texts.
 */
package dev.santi.modpacktranslator.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.santi.modpacktranslator.TestGame;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FtbQuestMigrationTest {
    @Test
    void questLiteralsBecomeKeysWithBackupManifestAndTheirOwnText(@TempDir Path directory) throws Exception {
        TestGame game = TestGame.create(directory).start();

        String rewritten = Files.readString(directory.resolve("config/ftbquests/quests/chapters/intro.snbt"));
        // The capture group drops the quotes and braces, leaving the bare key; matches come in
        // file order, which the expected list follows.
        List<String> keys = Pattern.compile("\"\\{(modpack_translator\\.ftb\\.literal\\.[0-9a-f]{24})}\"")
            .matcher(rewritten).results().map(match -> match.group(1)).toList();
        assertEquals(List.of("Getting started", "Collect wood", "The first step", "Chop a tree to get some logs.",
            "Then craft planks."), keys.stream().map(game::text).toList());
        Path storage = directory.resolve("config/modpack_translator");
        assertTrue(Files.readString(storage.resolve("ftb_quest_literals.json")).contains("Chop a tree to get some logs."));
        try (Stream<Path> backups = Files.walk(storage.resolve("backups/ftb_quests"))) {
            Path backup = backups.filter(path -> path.endsWith("chapters/intro.snbt")).findFirst().orElseThrow();
            // The backup must equal TestGame.QUEST, the chapter as written before the migration.
            assertEquals(TestGame.QUEST, Files.readString(backup));
        }

        // A quest file that can no longer be read (here, not UTF-8) keeps its keys and texts.
        Files.write(directory.resolve("config/ftbquests/quests/chapters/intro.snbt"),
            (rewritten + "// caf\u00e9\n").getBytes(StandardCharsets.ISO_8859_1));
        game.run("/modpacktranslator reload");
        assertEquals("Getting started", game.text(keys.get(0)));
    }
}
