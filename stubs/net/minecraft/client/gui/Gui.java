// Stand-in for Minecraft's GUI: the open screen and the HUD with its chat.
package net.minecraft.client.gui;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    public final Hud hud = new Hud();
    public Screen screen;

    /**
     * Unlike Minecraft.setScreen, the old screen gets no removed() call, and null never opens a
     * title screen.
     */
    public void setScreen(Screen screen) {
        this.screen = screen;
        EditBox.focused = null;
        if (screen == null) return;
        Minecraft client = Minecraft.getInstance();
        screen.init(client, Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT);
        for (ScreenEvents.AfterInit listener : ScreenEvents.AFTER_INIT.listeners()) {
            listener.afterInit(client, screen, Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT);
        }
    }

    public static class Hud {
        private final ChatComponent chat = new ChatComponent();

        public ChatComponent getChat() {
            return chat;
        }
    }
}
