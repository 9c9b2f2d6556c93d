// Stand-in for Minecraft's Screen: its widgets, keys, mouse, and the per-screen events Fabric adds.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    public Minecraft minecraft;
    public Font font;
    public int width;
    public int height;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    public Event<ScreenEvents.AfterExtract> afterExtractEvent;
    public Event<ScreenMouseEvents.AllowMouseClick> allowMouseClickEvent;
    public Event<ScreenMouseEvents.AfterMouseRelease> afterMouseReleaseEvent;

    protected Screen(Component title) {
        this.title = title;
    }

    // 호스트: 화면 크기를 정하고 위젯과 화면별 이벤트를 새로 만든 뒤 init()
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        widgets.clear();
        afterExtractEvent = new Event<>();
        allowMouseClickEvent = new Event<>();
        afterMouseReleaseEvent = new Event<>();
        init();
    }

    protected void init() {}

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        for (AbstractWidget widget : widgets) {
            widget.extractRenderState(ctx, mouseX, mouseY, delta);
        }
    }

    public boolean keyPressed(KeyEvent event) {
        // Escape always closes the screen here; the real screen first asks shouldCloseOnEsc.
        if (event.key() == 256) { // Escape
            onClose();
            return true;
        }
        return EditBox.focused != null && EditBox.focused.keyPressed(event);
    }

    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        for (AbstractWidget widget : List.copyOf(widgets)) {
            if (widget.mouseClicked(click, doubled)) return true;
        }
        return false;
    }

    public boolean mouseReleased(MouseButtonEvent click) {
        // Always false here; the real screen passes the release on to the child being dragged.
        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double amount) {
        for (AbstractWidget widget : widgets) {
            if (widget.mouseScrolled(mouseX, mouseY, amount)) return true;
        }
        return false;
    }

    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    public boolean isPauseScreen() {
        return true;
    }
}
