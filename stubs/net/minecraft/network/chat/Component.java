// Stand-in for Minecraft's net.minecraft.network.chat.Component (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.network.chat;

public interface Component {
    // literal
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text);
    }

    // the plain text of the component
    String getString();
}
