// Stand-in for Fabric API's ScreenMouseEvents: a screen's click filter and release listeners.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

public class ScreenMouseEvents {
    public static Event<AllowMouseClick> allowMouseClick(Screen screen) {
        return screen.allowMouseClickEvent;
    }

    public static Event<AfterMouseRelease> afterMouseRelease(Screen screen) {
        return screen.afterMouseReleaseEvent;
    }

    public interface AllowMouseClick {
        boolean allowMouseClick(Screen screen, MouseButtonEvent click);
    }

    public interface AfterMouseRelease {
        boolean afterMouseRelease(Screen screen, MouseButtonEvent click, boolean consumed);
    }
}
