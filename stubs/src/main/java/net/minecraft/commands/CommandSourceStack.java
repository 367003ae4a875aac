// Stand-in of Minecraft 1.20.1 for the mod's build and host example; not the real game.
package net.minecraft.commands;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public class CommandSourceStack {
    private final Consumer<Component> output;

    public CommandSourceStack(Consumer<Component> output) {
        this.output = output;
    }

    public void m_243053_(Component message) {
        output.accept(message);
    }
}
