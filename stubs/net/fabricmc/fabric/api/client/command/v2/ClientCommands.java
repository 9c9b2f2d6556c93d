// Stand-in for Fabric API's ClientCommands: starts a literal client command.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

public class ClientCommands {
    public static LiteralArgumentBuilder literal(String name) {
        return new LiteralArgumentBuilder(name);
    }
}
