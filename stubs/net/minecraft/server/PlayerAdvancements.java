// Stand-in for Minecraft's net.minecraft.server.PlayerAdvancements (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AdvancementEvent;

/** One player's progress, one entry per advancement asked about. */
public class PlayerAdvancements {
    private final Map<Advancement, AdvancementProgress> progress = new LinkedHashMap<>();
    private final ServerPlayer player;

    // plumbing: the player whose progress this is
    public PlayerAdvancements(ServerPlayer player) {
        this.player = player;
    }

    public AdvancementProgress m_135996_(Advancement advancement) {
        return progress.computeIfAbsent(advancement, ignored -> new AdvancementProgress());
    }

    /**
     * Completes the criterion; false if it was already complete. The server knows the advancement from then on.
     * The criterion that completes the whole advancement posts Forge's AdvancementEvent.AdvancementEarnEvent.
     */
    public boolean award(Advancement advancement, String criterion) {
        player.m_20194_().m_129889_().add(advancement);
        boolean wasDone = isDone(advancement);
        boolean granted = m_135996_(advancement).grant(criterion);
        if (granted && !wasDone && isDone(advancement)) {
            MinecraftForge.EVENT_BUS.post(new AdvancementEvent.AdvancementEarnEvent(player, advancement));
        }
        return granted;
    }

    private boolean isDone(Advancement advancement) {
        List<String> completed = new ArrayList<>();
        m_135996_(advancement).m_8220_().forEach(completed::add);
        return !advancement.getCriteria().isEmpty() && completed.containsAll(advancement.getCriteria());
    }

    /** Takes the criterion back; false if it was not complete. */
    public boolean m_135998_(Advancement advancement, String criterion) {
        return m_135996_(advancement).revoke(criterion);
    }
}
