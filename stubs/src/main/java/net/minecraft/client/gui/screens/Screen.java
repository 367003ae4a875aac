// Stand-in of Minecraft 1.20.1 for the mod's build and host example; not the real game.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

public abstract class Screen {
    protected final Component f_96539_;
    public int f_96543_;
    public int f_96544_;
    protected Minecraft f_96541_;
    protected Font f_96547_;
    private final List<AbstractWidget> widgets = new ArrayList<>();

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    /**
     * Sets the window size, rebuilds the widgets and posts ScreenEvent.Init.Post.
     */
    public final void init(Minecraft minecraft, int width, int height) {
        f_96541_ = minecraft;
        f_96547_ = minecraft.font();
        f_96543_ = width;
        f_96544_ = height;
        widgets.clear();
        m_7856_();
        // Only Init.Post is posted; Forge also posts ScreenEvent.Init.Pre before the screen's own
        // init.
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this, widgets, this::m_142416_));
    }

    protected void m_7856_() {
    }

    public void m_86600_() {
    }

    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    /**
     * Draws nothing; the game draws the background here.
     */
    public void m_280273_(GuiGraphics graphics) {
    }

    protected <T extends AbstractWidget> T m_142416_(T widget) {
        widgets.add(widget);
        return widget;
    }

    public void m_7379_() {
        f_96541_.m_91152_(null);
    }

    public boolean m_7043_() {
        return true;
    }

    public Minecraft getMinecraft() {
        return f_96541_;
    }

    public Component title() {
        return f_96539_;
    }

    public List<AbstractWidget> widgets() {
        return widgets;
    }
}
