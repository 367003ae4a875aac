/*
 * Adds the mod's translations to the game's language table while it is being built. The injector
 * runs right before the accumulated map is copied into an immutable one, so entries put here end
 * up in the final table.
 */
package dev.santi.modpacktranslator.mixin;

import dev.santi.modpacktranslator.ModpackTranslator;

import java.util.List;
import java.util.Map;

import net.minecraft.client.resources.language.ClientLanguage;
import net.minecraft.server.packs.resources.ResourceManager;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.spongepowered.asm.mixin.injection.callback.LocalCapture;

/**
 * Hooks every language load (ClientLanguage.loadFrom) and adds the mod's translations to the map
 * just before the game freezes it.
 */
@Mixin(value = ClientLanguage.class, remap = false)
public abstract class ClientLanguageMixin {
    /**
     * CAPTURE_FAILHARD makes the injection fail loudly if the captured locals stop matching this
     * signature, instead of silently skipping the hook. remap false keeps the names exactly as
     * written.
     */
    @Inject(method = "m_264420_", at = @At(value = "INVOKE",
            target = "Lcom/google/common/collect/ImmutableMap;copyOf(Ljava/util/Map;)Lcom/google/common/collect/ImmutableMap;"),
            locals = LocalCapture.CAPTURE_FAILHARD)
    private static void modpackTranslator$collectTranslations(ResourceManager resources, List<String> languages,
                                                              boolean defaultRightToLeft,
                                                              CallbackInfoReturnable<ClientLanguage> callback,
                                                              Map<String, String> map) {
        // putAll replaces values already loaded for the same key, so the mod's text wins over the
        // packs' text. With no client service present, the map is left as it is.
        ModpackTranslator.clientService()
                .ifPresent(service -> map.putAll(service.collectTranslations(resources, languages)));
    }
}
