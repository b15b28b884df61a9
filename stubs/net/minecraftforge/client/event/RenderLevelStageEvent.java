// Stand-in for Forge's net.minecraftforge.client.event.RenderLevelStageEvent (host class; not served by any registry). Only the members the mod calls.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

// Fired after each stage of drawing the level.
public class RenderLevelStageEvent extends Event {
}
