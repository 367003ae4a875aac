// Stand-in of Minecraft 1.20.1 for the mod's build and host example; not the real game.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    public PauseScreen(boolean showPauseMenu) {
        super(Component.m_237115_("menu.game"));
    }

    @Override
    protected void m_7856_() {
        // Only this button; the game's pause menu has several more.
        m_142416_(Button.m_253074_(Component.m_237115_("menu.returnToGame"), button -> m_7379_())
            .m_252987_(f_96543_ / 2 - 102, f_96544_ / 4 + 8, 204, 20).m_253136_());
    }
}
