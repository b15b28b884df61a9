// Stand-in for Forge's net.minecraftforge.registries.RegisterEvent (host class; not served by any registry). Only the members the mod calls.
package net.minecraftforge.registries;

import net.minecraftforge.eventbus.api.Event;

// Posted on each mod's event bus once per registry after the mods are constructed; the registry's entries
// are added while it is handled.
public class RegisterEvent extends Event {
    private final IForgeRegistry<?> forgeRegistry;

    public RegisterEvent(IForgeRegistry<?> forgeRegistry) {
        this.forgeRegistry = forgeRegistry;
    }

    public IForgeRegistry<?> getForgeRegistry() {
        return forgeRegistry;
    }
}
