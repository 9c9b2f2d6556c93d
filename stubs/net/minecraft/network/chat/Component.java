// Stand-in for Minecraft's Component: literal or translated chat text with a style.
package net.minecraft.network.chat;

import java.util.Optional;
import java.util.function.UnaryOperator;

import net.minecraft.client.resources.language.I18n;

public class Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private final Style style;

    private Component(String text, String key, Object[] args, Style style) {
        this.text = text;
        this.key = key;
        this.args = args;
        this.style = style;
    }

    public static Component literal(String text) { return new Component(text, null, new Object[0], Style.EMPTY); }
    public static Component translatable(String key, Object... args) { return new Component(null, key, args, Style.EMPTY); }
    public static Component empty() { return literal(""); }

    public String getString() {
        // Component arguments are formatted through Object.toString, not through their text as the
        // real translatable does.
        return key != null ? I18n.get(key, args) : text;
    }

    public Component withStyle(UnaryOperator<Style> change) {
        return new Component(text, key, args, change.apply(style));
    }

    public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
        return consumer.accept(style, getString());
    }

    public interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String content);
    }
}
