// Stand-in of Brigadier for the mod's build and host example; not the real library.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> roots = new LinkedHashMap<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.put(command.getLiteral(), command);
    }

    /**
     * Follows the literals typed, separated by spaces, and runs the command of the last one.
     */
    public int execute(String input, S source) {
        String[] words = input.trim().split("\\s+");
        LiteralArgumentBuilder<S> node = roots.get(words[0]);
        for (int index = 1; node != null && index < words.length; index++) {
            node = node.child(words[index]);
        }
        // Unmatched input throws IllegalArgumentException here, where Brigadier throws the checked
        // CommandSyntaxException and also parses arguments.
        if (node == null || node.getCommand() == null) {
            throw new IllegalArgumentException("Comando desconocido: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source));
    }
}
