// Stand-in for Minecraft's net.minecraft.network.chat.Style (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.network.chat;

import java.util.Objects;

import net.minecraft.ChatFormatting;

public final class Style {
    // plumbing
    public static final Style EMPTY = new Style(null, false);

    private final ChatFormatting color;
    private final boolean bold;

    private Style(ChatFormatting color, boolean bold) {
        this.color = color;
        this.bold = bold;
    }

    // plumbing: this style with one formatting applied (a colour replaces the colour)
    public Style applyFormat(ChatFormatting formatting) {
        if (!formatting.isFormat()) {
            return new Style(formatting, bold);
        }
        return formatting == ChatFormatting.BOLD ? new Style(color, true) : this;
    }

    // plumbing
    public ChatFormatting getColor() {
        return color;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Style style && color == style.color && bold == style.bold;
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold);
    }

    @Override
    public String toString() {
        return "Style{color=" + (color == null ? "null" : color.name()) + ", bold=" + bold + "}";
    }
}
