// Stand-in for Minecraft's net.minecraft.advancements.Advancement (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.advancements;

import java.util.Collection;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

public class Advancement {
    private final ResourceLocation id;
    private final List<String> criteria;

    // plumbing: an advancement with its criterion names
    public Advancement(ResourceLocation id, Collection<String> criteria) {
        this.id = id;
        this.criteria = List.copyOf(criteria);
    }

    // getId
    public ResourceLocation m_138327_() {
        return id;
    }

    // plumbing
    public List<String> getCriteria() {
        return criteria;
    }

    @Override
    public String toString() {
        return "Advancement[" + id + "]";
    }
}
