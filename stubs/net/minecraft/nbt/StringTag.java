// Stand-in for Minecraft's net.minecraft.nbt.StringTag (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.nbt;

import java.util.Objects;

public class StringTag implements Tag {
    private final String value;

    // plumbing
    public StringTag(String value) {
        this.value = Objects.requireNonNull(value, "value");
    }

    // plumbing
    public String getAsString() {
        return value;
    }

    @Override
    public StringTag m_6426_() {
        return this;
    }

    @Override
    public byte getId() {
        return TAG_STRING;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StringTag tag && value.equals(tag.value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return quote(value);
    }

    /**
     * This always wraps the text in double quotes and escapes them, unlike Minecraft, which
     * switches to single quotes when the text's first quote mark is a double quote.
     */
    static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"' || c == '\\') {
                out.append('\\');
            }
            out.append(c);
        }
        return out.append('"').toString();
    }
}
