// Stand-in for Fabric API's ScreenEvents: after a screen's init, and after it is drawn.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

public class ScreenEvents {
    public static final Event<AfterInit> AFTER_INIT = new Event<>();

    public static Event<AfterExtract> afterExtract(Screen screen) {
        return screen.afterExtractEvent;
    }

    public interface AfterInit {
        void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight);
    }

    public interface AfterExtract {
        void afterExtract(Screen screen, GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta);
    }
}
