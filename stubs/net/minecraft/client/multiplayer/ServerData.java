// Stand-in for Minecraft's ServerData: the joined server's name.
package net.minecraft.client.multiplayer;

public class ServerData {
    public final String name;

    public ServerData(String name) {
        this.name = name;
    }
}
