/*
 * Builds a ClientTranslationService by hand from a cache, override assets, a quest manager, an
 * exporter and a config JSON written for each case. It then calls collectTranslations on the game
 * folder as the language hook would. The quest files are scanned and rewritten before the service
 * is built, so quest keys exist when translations are collected.
 */
package dev.santi.modpacktranslator.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.santi.modpacktranslator.TestGame;
import dev.santi.modpacktranslator.cache.TranslationCache;
import dev.santi.modpacktranslator.config.ConfigManager;
import dev.santi.modpacktranslator.config.TranslationAssets;
import dev.santi.modpacktranslator.export.ResourcePackExporter;
import dev.santi.modpacktranslator.quest.FtbQuestLiteralManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.packs.resources.MultiPackResourceManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * collectTranslations as the language hook calls it, on a game folder read by the stand-in's packs.
 */
class CollectTranslationsTest {
    @TempDir
    Path game;

    private Map<String, String> collect(String configJson, String... languages) throws Exception {
        Path config = game.resolve("config");
        TestGame.write(config.resolve("modpack_translator.json"), configJson);
        TranslationCache cache = new TranslationCache(config);
        TranslationAssets assets = new TranslationAssets(config);
        FtbQuestLiteralManager quests = new FtbQuestLiteralManager(config.resolve("ftbquests/quests"),
            config.resolve("modpack_translator"));
        quests.scanAndRewrite();
        ClientTranslationService service = new ClientTranslationService(new ConfigManager(config).load(), cache,
            assets, new ResourcePackExporter(cache, assets, game), quests, () -> {
            });
        return service.collectTranslations(MultiPackResourceManager.scan(game), List.of(languages));
    }

    @Test
    void cacheIsAppliedToEveryNamespaceAfterTheQueueCapIsReached() throws Exception {
        // The cache is filled through a separate instance on the same folder, so collect can only
        // see it through the files written there.
        TranslationCache cache = new TranslationCache(game.resolve("config"));
        for (String namespace : List.of("alpha", "beta", "gamma")) {
            Map<String, String> sources = new LinkedHashMap<>();
            Map<String, String> translations = new LinkedHashMap<>();
            // 300 entries in each of three namespaces gives 900 cached translations; the check
            // below uses the very last one.
            for (int entry = 0; entry < 300; entry++) {
                sources.put(namespace + ".entry" + entry, "Text " + entry);
                translations.put(namespace + ".entry" + entry, "Texto " + entry);
            }
            TestGame.write(game.resolve("mods/" + namespace + "/assets/" + namespace + "/lang/en_us.json"),
                new com.google.gson.Gson().toJson(sources));
            cache.merge(namespace, "es_es", "seed", sources, translations);
        }

        // pendingOnly is turned off, and the language list ends with es_es, the language the cache
        // was seeded for.
        Map<String, String> injected = collect("{\"pendingOnly\": false}", "en_us", "es_es");

        assertEquals("Texto 299", injected.get("gamma.entry299"));
    }

    @Test
    void earlyReturnsStillGiveQuestLiteralsTheirOwnText() throws Exception {
        Path quest = game.resolve("config/ftbquests/quests/intro.snbt");
        TestGame.write(quest, TestGame.QUEST);

        // Each collect call rewrites the config file and rebuilds every component, so the two
        // cases do not share a service.
        Map<String, String> disabled = collect("{\"enabled\": false}", "en_us", "es_es");
        Map<String, String> sameLanguage = collect("{\"sourceLanguage\": \"es_es\"}", "en_us", "es_es");

        // The lazy pattern takes the first braced key in the rewritten file, which belongs to the
        // chapter title. The key is read after both calls, so both maps must carry the key the
        // file ends up with.
        String key = Files.readString(quest).replaceAll("(?s).*?\\{(modpack_translator[^}]+)}.*", "$1");
        assertEquals("Getting started", disabled.get(key));
        assertEquals("Getting started", sameLanguage.get(key));
    }
}
