// Stand-in for Forge's net.minecraftforge.client.gui.overlay.VanillaGuiOverlay (host class; not served by any registry). Only the members the mod calls.
package net.minecraftforge.client.gui.overlay;

// The HUD overlays, drawn in this order each frame; the stand-in has the last two of the host's.
public enum VanillaGuiOverlay {
    CHAT_PANEL,
    PLAYER_LIST;

    // The overlay as RenderGuiOverlayEvent names it.
    public VanillaGuiOverlay type() {
        return this;
    }
}
