// Stand-in for Minecraft's scrolling list whose entries hold widgets.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class ContainerObjectSelectionList<E extends ContainerObjectSelectionList.Entry<E>> extends AbstractWidget {
    private final int itemHeight;
    private final List<E> entries = new ArrayList<>();
    private double scroll;

    public ContainerObjectSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, Component.empty());
        this.itemHeight = itemHeight;
    }

    public int getRowWidth() {
        return 220;
    }

    protected int addEntry(E entry) {
        entries.add(entry);
        return entries.size() - 1;
    }

    protected void clearEntries() {
        entries.clear();
    }

    private int rowLeft() {
        return x + width / 2 - getRowWidth() / 2;
    }

    private int rowTop(int index) {
        return y + 4 + index * itemHeight - (int) scroll;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        // Draws only the entries: no background, separators or scrollbar as the real list has, and
        // rows partly outside the list are drawn whole instead of being clipped.
        for (int i = 0; i < entries.size(); i++) {
            int top = rowTop(i);
            if (top + itemHeight <= y || top >= y + height) continue;
            E entry = entries.get(i);
            entry.contentX = rowLeft();
            entry.contentY = top;
            entry.contentWidth = getRowWidth();
            entry.contentHeight = itemHeight - 4;
            boolean hovered = isMouseOver(mouseX, mouseY) && mouseX >= rowLeft() && mouseX < rowLeft() + getRowWidth()
                    && mouseY >= top && mouseY < top + itemHeight;
            entry.extractContent(ctx, mouseX, mouseY, hovered, delta);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        if (!isMouseOver(click.x(), click.y()) || click.x() < rowLeft() || click.x() >= rowLeft() + getRowWidth()) return false;
        int index = (int) Math.floor((click.y() - y - 4 + scroll) / itemHeight);
        if (index < 0 || index >= entries.size()) return false;
        E entry = entries.get(index);
        for (GuiEventListener child : entry.children()) {
            if (child.mouseClicked(click, doubled)) return true;
        }
        return entry.mouseClicked(click, doubled);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double amount) {
        if (!isMouseOver(mouseX, mouseY)) return false;
        double max = Math.max(0, entries.size() * itemHeight + 4 - height);
        scroll = Math.max(0, Math.min(max, scroll - amount * itemHeight / 2));
        return true;
    }

    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        int contentX, contentY, contentWidth, contentHeight;

        public abstract void extractContent(GuiGraphicsExtractor ctx, int mouseX, int mouseY, boolean hovered, float delta);
        public abstract List<? extends NarratableEntry> narratables();
        public abstract List<? extends GuiEventListener> children();

        public int getContentX() { return contentX; }
        public int getContentY() { return contentY; }
        public int getContentWidth() { return contentWidth; }
        public int getContentHeight() { return contentHeight; }
    }
}
