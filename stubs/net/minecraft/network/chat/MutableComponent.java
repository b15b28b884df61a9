// Stand-in for Minecraft's net.minecraft.network.chat.MutableComponent (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.network.chat;

import java.util.Objects;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private Style style = Style.EMPTY;

    // plumbing: a literal text component
    public MutableComponent(String text) {
        this.text = Objects.requireNonNull(text, "text");
    }

    // withStyle(formatting)
    public MutableComponent m_130940_(ChatFormatting formatting) {
        // Formats other than bold change nothing here, since this Style stub keeps only a colour
        // and bold, unlike Minecraft's Style, which also keeps italic, underline and the others.
        style = style.applyFormat(formatting);
        return this;
    }

    // withStyle(formattings...)
    public MutableComponent m_130944_(ChatFormatting... formattings) {
        for (ChatFormatting formatting : formattings) {
            style = style.applyFormat(formatting);
        }
        return this;
    }

    @Override
    public String getString() {
        return text;
    }

    // plumbing
    public Style getStyle() {
        return style;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MutableComponent component && text.equals(component.text) && style.equals(component.style);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, style);
    }

    @Override
    public String toString() {
        return "literal{" + text + "}" + (style.equals(Style.EMPTY) ? "" : "[" + style + "]");
    }
}
