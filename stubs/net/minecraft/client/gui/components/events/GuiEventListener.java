// Stand-in for Minecraft's GuiEventListener: something on a screen that takes clicks and scrolls.
package net.minecraft.client.gui.components.events;

import net.minecraft.client.input.MouseButtonEvent;

public interface GuiEventListener {
    default boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        return false;
    }

    default boolean mouseScrolled(double x, double y, double amount) {
        return false;
    }
}
