// Stand-in for Brigadier's CommandDispatcher: literal commands run by name.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher {
    private final Map<String, Command> commands = new HashMap<>();

    public void register(LiteralArgumentBuilder command) {
        commands.put(command.getLiteral(), command.getCommand());
    }

    public int execute(String input) {
        Command command = commands.get(input.trim());
        // Throws IllegalArgumentException here; Brigadier throws CommandSyntaxException.
        if (command == null) throw new IllegalArgumentException("Unknown command: " + input);
        return command.run(input);
    }
}
