// Stand-in for Minecraft's net.minecraft.ChatFormatting (host class; not served by any registry). Only the members the mod calls.
package net.minecraft;

public enum ChatFormatting {
    DARK_PURPLE('5', false),
    RED('c', false),
    BOLD('l', true);

    private final char code;
    private final boolean format;

    ChatFormatting(char code, boolean format) {
        this.code = code;
        this.format = format;
    }

    // plumbing: true for a style (bold …), false for a colour
    public boolean isFormat() {
        return format;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
