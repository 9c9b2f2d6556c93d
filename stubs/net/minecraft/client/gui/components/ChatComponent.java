// Stand-in for Minecraft's chat HUD: the received lines, newest at the bottom above the input line.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class ChatComponent {
    public final List<Component> messages = new ArrayList<>();

    public int getLinesPerPage() {
        return 20;
    }

    public void addMessage(Component message) {
        messages.add(message);
    }

    // 호스트: 최신 줄을 맨 아래(화면 아래 40px 위)에 그림
    public void render(GuiGraphicsExtractor ctx) {
        int shown = Math.min(messages.size(), getLinesPerPage());
        for (int i = 0; i < shown; i++) {
            Component line = messages.get(messages.size() - 1 - i);
            ctx.text(Minecraft.getInstance().font, line.getString(), 4, ctx.guiHeight() - 40 - 9 * (i + 1), 0xFFFFFFFF);
        }
    }
}
