// Stand-in of Minecraft 1.20.1 for the mod's build and host example; not the real game.
package net.minecraft.client.resources.language;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Manifest;

import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

public final class ClientLanguage extends Language {
    private static List<Method> injectors;
    private final Map<String, String> storage;

    private ClientLanguage(Map<String, String> storage) {
        this.storage = storage;
    }

    @Override
    public String getOrDefault(String key) {
        return storage.getOrDefault(key, key);
    }

    /**
     * Reads lang/<code>.json of every namespace, codes in list order, runs the @Inject handlers that
     * mixin configs hold for this method (the part Mixin plays in the game) and makes the result the
     * current language.
     */
    public static ClientLanguage m_264420_(ResourceManager resources, List<String> codes, boolean defaultRightToLeft) {
        Map<String, String> map = new HashMap<>();
        Set<String> namespaces = resources.m_7187_();
        for (String code : codes) {
            for (String namespace : namespaces) {
                ResourceLocation location = ResourceLocation.m_214293_(namespace, "lang/" + code + ".json");
                if (location == null) {
                    continue;
                }
                for (Resource resource : resources.m_213829_(location)) {
                    try (InputStream input = resource.m_215507_()) {
                        Language.m_128108_(input, map::put);
                    } catch (Exception exception) {
                        System.err.println("Archivo de idioma invalido " + location + ": " + exception);
                    }
                }
            }
        }
        runInjectors(resources, codes, defaultRightToLeft,
            new CallbackInfoReturnable<ClientLanguage>("m_264420_", false), map);
        // defaultRightToLeft is not kept, whereas the game's ClientLanguage stores it for its
        // right-to-left query.
        ClientLanguage language = new ClientLanguage(Map.copyOf(map));
        // Made current here; in the game the caller, LanguageManager, injects the loaded language.
        Language.inject(language);
        return language;
    }

    private static void runInjectors(Object... arguments) {
        try {
            for (Method handler : injectors()) {
                handler.invoke(null, arguments);
            }
        } catch (InvocationTargetException exception) {
            throw new IllegalStateException("Un mixin fallo en m_264420_", exception.getCause());
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("No se pudieron aplicar los mixins de m_264420_", exception);
        }
    }

    /**
     * Found once, as Mixin applies its configs once: the @Inject handlers for m_264420_ of the mixin
     * classes that the MixinConfigs manifests on the classpath name.
     */
    private static synchronized List<Method> injectors() {
        if (injectors != null) {
            return injectors;
        }
        ClassLoader loader = ClientLanguage.class.getClassLoader();
        Gson gson = new Gson();
        List<Method> found = new ArrayList<>();
        try {
            for (URL url : Collections.list(loader.getResources("META-INF/MANIFEST.MF"))) {
                String configs;
                try (InputStream input = url.openStream()) {
                    configs = new Manifest(input).getMainAttributes().getValue("MixinConfigs");
                }
                for (String config : configs == null ? new String[0] : configs.split(",")) {
                    JsonObject json;
                    try (InputStream input = loader.getResourceAsStream(config.trim())) {
                        json = gson.fromJson(new InputStreamReader(input, StandardCharsets.UTF_8), JsonObject.class);
                    }
                    // Only the client list is read; Mixin also applies a config's mixins list.
                    for (JsonElement name : json.getAsJsonArray("client")) {
                        Class<?> mixin = Class.forName(json.get("package").getAsString() + "." + name.getAsString(),
                            true, loader);
                        for (Method handler : mixin.getDeclaredMethods()) {
                            Inject inject = handler.getAnnotation(Inject.class);
                            // The @At of the annotation is not read: every matching handler runs
                            // by reflection after the files are read, where Mixin weaves it into
                            // the method at the point @At names.
                            if (inject != null && Arrays.asList(inject.method()).contains("m_264420_")) {
                                handler.setAccessible(true);
                                found.add(handler);
                            }
                        }
                    }
                }
            }
        } catch (Exception exception) {
            throw new IllegalStateException("No se pudieron aplicar los mixins de m_264420_", exception);
        }
        injectors = List.copyOf(found);
        return injectors;
    }
}
