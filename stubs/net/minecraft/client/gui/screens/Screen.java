// Stand-in for Minecraft's net.minecraft.client.gui.screens.Screen (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class Screen {
    // Plumbing
    public Screen(Component title) {
    }

    // isPauseScreen: a screen pauses the single player game unless it says otherwise
    public boolean m_7043_() {
        return true;
    }
}
