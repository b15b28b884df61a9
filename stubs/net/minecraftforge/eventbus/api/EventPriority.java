// Stand-in for Forge's net.minecraftforge.eventbus.api.EventPriority (host class; not served by any registry). Only the members the mod calls.
package net.minecraftforge.eventbus.api;

// Listeners are called in declaration order: HIGHEST first, LOWEST last.
public enum EventPriority {
    HIGHEST,
    NORMAL,
    LOWEST
}
