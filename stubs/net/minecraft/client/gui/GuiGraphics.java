// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;

// Draws the HUD; every fill is kept, in drawing order, so it can be read back.
public class GuiGraphics {
    // Plumbing: one drawn rectangle, its ARGB colour and whether blending was on.
    public record Fill(int minX, int minY, int maxX, int maxY, int color, boolean blend) {
    }

    // Plumbing
    public final List<Fill> fills = new ArrayList<>();


    // Plumbing
    public GuiGraphics(Minecraft minecraft) {
    }

    // fill: the corners may come in either order
    public void m_280509_(int minX, int minY, int maxX, int maxY, int color) {
        fills.add(new Fill(Math.min(minX, maxX), Math.min(minY, maxY), Math.max(minX, maxX), Math.max(minY, maxY),
                color, RenderSystem.isBlendEnabled()));
    }
}
