/*
 * Builds a temporary game folder with a small English language file and one FTB quest chapter,
 * starts the host on it, and drives it by typing command lines and capturing what it prints.
 * create only writes files, so a test can add or overwrite files before start; every other
 * instance method needs start to have run. run clears the shared output buffer first, so each call
 * returns only the text of its own line; text and awaitText are built on run.
 */
package dev.santi.modpacktranslator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import dev.santi.modpacktranslator.api.TranslationProvider;
import dev.santi.modpacktranslator.api.TranslationRequest;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.main.Main;

/**
 * A game folder with a demo mod pack and an FTB quest, played through the stand-in host as a player
 * types into it.
 */
public final class TestGame {
    /**
     * The tests count five literal texts in it: the chapter title and the quest's title, subtitle
     * and two description lines.
     */
    public static final String QUEST = """
        {
        \ttitle: "Getting started"
        \tquests: [{
        \t\ttitle: "Collect wood"
        \t\tsubtitle: "The first step"
        \t\tdescription: [
        \t\t\t"Chop a tree to get some logs."
        \t\t\t"Then craft planks."
        \t\t]
        \t}]
        }
        """;
    public final Path directory;
    /**
     * Collects everything the host prints, as UTF-8, through the autoflushing stream handed over
     * in start.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private Main host;

    private TestGame(Path directory) {
        this.directory = directory;
    }

    public static TestGame create(Path directory) throws IOException {
        write(directory.resolve("mods/demo_pack/assets/demo/lang/en_us.json"), """
            {
              "item.demo.stone": "Polished stone",
              "item.demo.tooltip": "Right click to open the %s menu",
              "block.demo.lamp": "§aGreen lamp"
            }
            """);
        write(directory.resolve("config/ftbquests/quests/chapters/intro.snbt"), QUEST);
        return new TestGame(directory);
    }

    public static void write(Path file, String content) throws IOException {
        // Parent folders are created first, and an existing file is replaced.
        Files.createDirectories(file.getParent());
        Files.writeString(file, content, StandardCharsets.UTF_8);
    }

    /**
     * A provider that answers each request with the given call.
     */
    public static TranslationProvider calling(String id,
                                              Function<TranslationRequest, CompletableFuture<Map<String, String>>> call) {
        return new TranslationProvider() {
            @Override
            public String id() {
                return id;
            }

            @Override
            public CompletableFuture<Map<String, String>> translate(TranslationRequest request) {
                // The call's future is returned as is, so a future that never completes keeps the
                // request pending.
                return call.apply(request);
            }
        };
    }

    /**
     * A provider that translates each text with the given function; a null result leaves it out.
     */
    public static TranslationProvider provider(String id, UnaryOperator<String> translation) {
        return calling(id, request -> {
            Map<String, String> result = new LinkedHashMap<>();
            request.entries().forEach((key, text) -> {
                String translated = translation.apply(text);
                // A null answer omits the key, which lets a later provider in a chain handle it.
                if (translated != null) {
                    result.put(key, translated);
                }
            });
            // Already completed, so the answer is available as soon as translate returns.
            return CompletableFuture.completedFuture(result);
        });
    }

    public void openTranslatorScreen() {
        Minecraft.m_91087_().m_91152_(new TitleScreen());
        run("click Modpack Translator");
    }

    public TestGame start() throws Exception {
        host = Main.start(directory, new PrintStream(output, true, StandardCharsets.UTF_8));
        return this;
    }

    /**
     * Types one line into the host and returns what it printed.
     */
    public String run(String line) {
        output.reset();
        host.run(line);
        return output.toString(StandardCharsets.UTF_8);
    }

    public String text(String key) {
        // The host prints "key = value", so stripping and cutting off the "key = " prefix leaves
        // the value. For example, "item.demo.stone = Piedra pulida" gives "Piedra pulida";
        // trailing whitespace in the value is stripped too.
        return run("key " + key).strip().substring((key + " = ").length());
    }

    /**
     * Lets the game thread run until the key shows the expected text, for at most ten seconds.
     */
    public String awaitText(String key, String expected) {
        // Up to 100 checks with a 0.1 wait between them. The final read is returned even on a
        // miss, so the caller's assertEquals shows the text actually seen.
        for (int attempt = 0; attempt < 100 && !text(key).equals(expected); attempt++) {
            run("wait 0.1");
        }
        return text(key);
    }
}
