// Stand-in for Minecraft's net.minecraft.server.ServerAdvancementManager (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.server;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;

/** The advancements a server knows, by id. */
public class ServerAdvancementManager {
    private final Map<ResourceLocation, Advancement> advancements = new LinkedHashMap<>();

    /** getAllAdvancements */
    public Collection<Advancement> m_136028_() {
        return Collections.unmodifiableCollection(advancements.values());
    }

    // Plumbing: the server knows the advancement (the host knows every one its data packs load).
    public void add(Advancement advancement) {
        advancements.putIfAbsent(advancement.m_138327_(), advancement);
    }
}
