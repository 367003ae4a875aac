// Stand-in of Minecraft 1.20.1 for the mod's build and host example; not the real game.
package net.minecraft.locale;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * The current language: translation key to text. Until a language is loaded every key shows as
 * itself.
 */
public abstract class Language {
    private static final Gson GSON = new Gson();
    private static volatile Language instance = new Language() {
        @Override
        public String getOrDefault(String key) {
            return key;
        }
    };

    public abstract String getOrDefault(String key);

    public static Language getInstance() {
        return instance;
    }

    public static void inject(Language language) {
        instance = language;
    }

    /**
     * Reads a lang JSON object and hands each key and text to the output.
     */
    public static void m_128108_(InputStream input, BiConsumer<String, String> output) {
        JsonObject object = GSON.fromJson(new InputStreamReader(input, StandardCharsets.UTF_8), JsonObject.class);
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            // Each text is kept as read; the game's loader also turns %d and %.2f style markers
            // into %s.
            output.accept(entry.getKey(), entry.getValue().getAsString());
        }
    }
}
