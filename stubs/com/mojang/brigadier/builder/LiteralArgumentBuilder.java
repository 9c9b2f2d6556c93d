// Stand-in for Brigadier's LiteralArgumentBuilder: a command name and what it runs.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;

public class LiteralArgumentBuilder {
    private final String literal;
    private Command command;

    public LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public LiteralArgumentBuilder executes(Command command) {
        this.command = command;
        return this;
    }

    public String getLiteral() { return literal; }
    public Command getCommand() { return command; }
}
