// Stand-in for Mojang's com.mojang.blaze3d.platform.Window (host class; not served by any registry). Only the members the mod calls.
package com.mojang.blaze3d.platform;

// The game window: its framebuffer size in pixels and the GUI scale the HUD is drawn at.
public class Window {
    private final int guiScaledWidth;
    private final int guiScaledHeight;

    // Plumbing
    public Window(int framebufferWidth, int framebufferHeight, double guiScale) {
        this.guiScaledWidth = scaled(framebufferWidth, guiScale);
        this.guiScaledHeight = scaled(framebufferHeight, guiScale);
    }

    // A partly covered GUI pixel counts as a whole one.
    private static int scaled(int size, double guiScale) {
        int scaled = (int) (size / guiScale);
        return size / guiScale > scaled ? scaled + 1 : scaled;
    }

    // getGuiScaledWidth
    public int m_85445_() {
        return guiScaledWidth;
    }

    // getGuiScaledHeight
    public int m_85446_() {
        return guiScaledHeight;
    }
}
