// Stand-in for Minecraft's EditBox: a one-line text field; typed characters go to the focused one.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    /**
     * Focus is one static field shared by every box, set by a click and never cleared; the real
     * box is focused through its screen.
     */
    public static EditBox focused; // 호스트: 클릭으로 포커스된 입력창

    private String value = "";
    private int maxLength = 32;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component narration) {
        super(x, y, width, height, narration);
    }

    public void setMaxLength(int maxLength) { this.maxLength = maxLength; }
    public void setHint(Component hint) { this.hint = hint; }
    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public String getValue() { return value; }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) responder.accept(value);
    }

    @Override
    protected void onClick(MouseButtonEvent click) {
        focused = this;
    }

    // 호스트: 글자 입력 (커서는 항상 끝)
    public void charTyped(char c) {
        if (value.length() < maxLength) setValue(value + c);
    }

    // 호스트: Backspace(259)로 끝 글자 삭제
    public boolean keyPressed(KeyEvent event) {
        // Only Backspace is handled, with the cursor always at the end; the real box also handles
        // arrows, Delete and selection.
        if (event.key() != 259 || value.isEmpty()) return false;
        setValue(value.substring(0, value.length() - 1));
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        ctx.fill(x, y, x + width, y + height, 0xFF000000);
        boolean showHint = value.isEmpty() && hint != null;
        ctx.text(Minecraft.getInstance().font, showHint ? hint.getString() : value, x + 4, y + (height - 8) / 2,
                showHint ? 0xFF707070 : 0xFFE0E0E0);
    }
}
