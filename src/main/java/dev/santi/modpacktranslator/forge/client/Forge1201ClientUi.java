/*
 * Adds an entry button to TranslatorScreen on the title screen and on the pause screen, through a
 * listener on Forge's screen-init event. Nothing is added until register has run. The title screen
 * gets a 150-wide labelled button in its top-right corner. The pause screen gets a 20x20 "T"
 * button with a tooltip, placed in the first small-grid slot that none of the event's existing
 * widgets overlap.
 */
package dev.santi.modpacktranslator.forge.client;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

public final class Forge1201ClientUi {
    private Forge1201ClientUi() {
    }

    public static void register() {
        MinecraftForge.EVENT_BUS.addListener(Forge1201ClientUi::onScreenInit);
    }

    /**
     * Every other screen type is ignored.
     */
    private static void onScreenInit(ScreenEvent.Init.Post event) {
        if (event.getScreen() instanceof TitleScreen titleScreen) {
            addTitleButton(event, titleScreen);
        } else if (event.getScreen() instanceof PauseScreen pauseScreen) {
            addPauseButton(event, pauseScreen);
        }
    }

    private static void addTitleButton(ScreenEvent.Init.Post event, TitleScreen titleScreen) {
        int buttonWidth = 150;
        // Right-aligned with a 6-pixel margin, and clamped to 6 on very narrow screens. A width of
        // 854 gives x = 854 - 150 - 6 = 698.
        int x = Math.max(6, titleScreen.f_96543_ - buttonWidth - 6);
        event.addListener(Button.m_253074_(
                        Component.m_237115_("modpack_translator.menu.open"),
                        button -> titleScreen.getMinecraft().m_91152_(new TranslatorScreen(titleScreen)))
                .m_252987_(x, 6, buttonWidth, 20)
                .m_253136_());
    }

    private static void addPauseButton(ScreenEvent.Init.Post event, PauseScreen pauseScreen) {
        ButtonPosition position = findFreeCompactPosition(event, pauseScreen);
        Component icon = Component.m_237113_("T").m_130944_(ChatFormatting.AQUA, ChatFormatting.BOLD);
        event.addListener(Button.m_253074_(
                        icon,
                        button -> pauseScreen.getMinecraft().m_91152_(new TranslatorScreen(pauseScreen)))
                .m_252987_(position.x(), position.y(), 20, 20)
                .m_257505_(Tooltip.m_257550_(Component.m_237115_("modpack_translator.menu.open")))
                .m_253136_());
    }

    // Scans a small grid in the top-right corner for a slot not covered by existing widgets
    private static ButtonPosition findFreeCompactPosition(ScreenEvent.Init.Post event, Screen screen) {
        // Columns run from width - 26 leftwards in steps of 24 down to width - 122, giving five
        // columns. For a width of 427: 401, 377, 353, 329, 305. Rows run from 6 to at most 54 (6,
        // 30, 54), fewer on short screens.
        int firstX = Math.max(6, screen.f_96543_ - 26);
        int lastX = Math.max(6, screen.f_96543_ - 122);
        int lastY = Math.min(54, Math.max(6, screen.f_96544_ - 26));
        // Rows are scanned top first, and each row right to left, so the chosen slot is the free
        // one nearest the top-right.
        for (int y = 6; y <= lastY; y += 24) {
            for (int x = firstX; x >= lastX; x -= 24) {
                if (isFree(event, x, y, 20, 20)) return new ButtonPosition(x, y);
            }
        }
        // When every slot is covered, the top-right slot is used anyway, even if it overlaps a
        // widget.
        return new ButtonPosition(firstX, 6);
    }

    /**
     * Only listeners that are AbstractWidget take part. Any other listener is treated as occupying
     * no space.
     */
    private static boolean isFree(ScreenEvent.Init.Post event, int x, int y, int width, int height) {
        return event.getListenersList().stream()
                .filter(AbstractWidget.class::isInstance)
                .map(AbstractWidget.class::cast)
                .noneMatch(widget -> overlaps(x, y, width, height, widget));
    }

    /**
     * Strict comparisons mean edges that only touch do not overlap. A widget at x 380 with width
     * 20 covers up to 400, so a slot starting at 400 is free.
     */
    private static boolean overlaps(int x, int y, int width, int height, AbstractWidget widget) {
        return x < widget.m_252754_() + widget.m_5711_()
                && x + width > widget.m_252754_()
                && y < widget.m_252907_() + widget.m_93694_()
                && y + height > widget.m_252907_();
    }

    private record ButtonPosition(int x, int y) {
    }
}
