// Stand-in for Fabric API's ClientReceiveMessageEvents: player chat (CHAT) and system messages (GAME).
package net.fabricmc.fabric.api.client.message.v1;

import java.time.Instant;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.network.chat.Component;

public class ClientReceiveMessageEvents {
    public static final Event<Chat> CHAT = new Event<>();
    public static final Event<Game> GAME = new Event<>();

    public interface Chat {
        /**
         * Signed message, sender and params are Object here, unlike Fabric's types.
         */
        void onReceiveChatMessage(Component message, Object signedMessage, Object sender, Object params, Instant receptionTimestamp);
    }

    public interface Game {
        void onReceiveGameMessage(Component message, boolean overlay);
    }
}
