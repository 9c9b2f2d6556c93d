// Stand-in for Minecraft's GUI draw list: each draw call is kept as one line of text.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class GuiGraphicsExtractor {
    public final List<String> lines = new ArrayList<>();
    private final int width;
    private final int height;

    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() { return width; }
    public int guiHeight() { return height; }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        lines.add(String.format("fill %d %d %d %d %08X", x1, y1, x2, y2, color));
    }

    public void text(Font font, String text, int x, int y, int color) {
        lines.add(String.format("text %d %d %08X %s", x, y, color, text));
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        lines.add(String.format("centeredText %d %d %08X %s", x, y, color, text));
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        centeredText(font, text.getString(), x, y, color);
    }

    public void blit(String pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int uWidth, int vHeight, int textureWidth, int textureHeight, int color) {
        // The pipeline, u, v and region sizes are ignored; only texture, position, size and color
        // are recorded.
        lines.add(String.format("blit %s %d %d %d %d %08X", texture, x, y, width, height, color));
    }
}
