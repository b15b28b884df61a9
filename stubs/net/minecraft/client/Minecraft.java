// Stand-in for Minecraft's net.minecraft.client.Minecraft (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

// The client: its window, game renderer, the level and player while in a world, and the open screen.
public class Minecraft {
    private static Minecraft instance;

    // level: null while not in a world
    public ClientLevel f_91073_;
    // player: null while not in a world
    public LocalPlayer f_91074_;
    // gameRenderer
    public final GameRenderer f_91063_;
    // screen: the open screen, null while playing
    public Screen f_91080_;

    private final Window window;

    // Plumbing: the client with its window; it becomes the instance m_91087_ returns.
    public Minecraft(Window window) {
        this.window = window;
        this.f_91063_ = new GameRenderer(this);
        instance = this;
    }

    // getInstance
    public static Minecraft m_91087_() {
        return instance;
    }

    // isPaused: the single player game stands still while a pausing screen is open
    public boolean m_91104_() {
        return f_91080_ != null && f_91080_.m_7043_();
    }

    // getWindow
    public Window m_91268_() {
        return window;
    }

    // getConnection: the local player's connection, null while not in a world
    public ClientPacketListener m_91403_() {
        return f_91074_ == null ? null : f_91074_.f_108617_;
    }

    // Plumbing: one client tick: Forge's ClientTickEvent START, the client level's time moves on, END.
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (f_91073_ != null && f_91073_.m_6106_() instanceof ClientLevel.ClientLevelData data) {
            data.setGameTime(data.getGameTime() + 1L);
            data.setDayTime(data.getDayTime() + 1L);
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    // Plumbing: one frame of the HUD, each overlay drawn between Forge's RenderGuiOverlayEvent.Pre and Post (the
    // stand-in draws nothing itself); returns what was drawn.
    public GuiGraphics renderFrame(float partialTick) {
        GuiGraphics graphics = new GuiGraphics(this);
        for (VanillaGuiOverlay overlay : VanillaGuiOverlay.values()) {
            if (!MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Pre(window, graphics, partialTick, overlay))) {
                MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(window, graphics, partialTick, overlay));
            }
        }
        return graphics;
    }
}
