// Stand-in for Minecraft's AbstractSliderButton: a 0..1 value set from where it is clicked.
package net.minecraft.client.gui.components;

import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    @Override
    protected void onClick(MouseButtonEvent click) {
        // Always calls applyValue, with no 4-pixel inset; the real slider applies only when the
        // value changes.
        value = Math.max(0, Math.min(1, (click.x() - x) / width));
        applyValue();
        updateMessage();
    }
}
