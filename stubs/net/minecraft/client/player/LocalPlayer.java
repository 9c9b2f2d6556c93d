// Stand-in for Minecraft's LocalPlayer: the overlay messages it was shown are recorded.
package net.minecraft.client.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class LocalPlayer {
    public final List<String> overlayMessages = new ArrayList<>();

    public void sendOverlayMessage(Component message) {
        overlayMessages.add(message.getString());
    }
}
