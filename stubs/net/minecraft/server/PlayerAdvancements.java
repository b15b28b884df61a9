// Stand-in for Minecraft's net.minecraft.server.PlayerAdvancements (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;

/** One player's progress, one entry per advancement asked about. */
public class PlayerAdvancements {
    private final Map<Advancement, AdvancementProgress> progress = new LinkedHashMap<>();

    public AdvancementProgress m_135996_(Advancement advancement) {
        return progress.computeIfAbsent(advancement, ignored -> new AdvancementProgress());
    }

    /** Completes the criterion; false if it was already complete. */
    public boolean award(Advancement advancement, String criterion) {
        return m_135996_(advancement).grant(criterion);
    }

    /** Takes the criterion back; false if it was not complete. */
    public boolean m_135998_(Advancement advancement, String criterion) {
        return m_135996_(advancement).revoke(criterion);
    }
}
