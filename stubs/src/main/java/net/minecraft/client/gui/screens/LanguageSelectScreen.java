// Stand-in of Minecraft 1.20.1 for the mod's build and host example; not the real game.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.network.chat.Component;

/**
 * The host's "language <code>" command picks a language (select and reload); Done goes back.
 */
public class LanguageSelectScreen extends Screen {
    private final Screen lastScreen;
    private final LanguageManager languageManager;

    public LanguageSelectScreen(Screen lastScreen, Options options, LanguageManager languageManager) {
        super(Component.m_237115_("options.language"));
        this.lastScreen = lastScreen;
        this.languageManager = languageManager;
    }

    @Override
    protected void m_7856_() {
        m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), button -> m_7379_())
            .m_252987_(f_96543_ / 2 - 100, f_96544_ - 38, 200, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 16, 0xFFFFFF);
        // Shows only the selected code, where the game lists the available languages to pick from.
        graphics.m_280653_(f_96547_, Component.m_237113_(languageManager.m_264236_()), f_96543_ / 2, 30, 0xFFFFFF);
    }

    @Override
    public void m_7379_() {
        f_96541_.m_91152_(lastScreen);
    }
}
