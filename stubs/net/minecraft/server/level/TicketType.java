// Stand-in for Minecraft's net.minecraft.server.level.TicketType (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.server.level;

import java.util.Comparator;

import net.minecraft.world.level.ChunkPos;

/** A kind of chunk ticket; T is the value a ticket of this kind carries. */
public class TicketType<T> {
    /** FORCED: keeps a chunk loaded until the ticket is removed; carries the ChunkPos. */
    public static final TicketType<ChunkPos> f_9445_ = new TicketType<>("forced");

    private final String name;

    public TicketType(String name) {
        this.name = name;
    }

    // create: a new kind of ticket, unequal to every other kind; the stand-in orders no tickets, so the comparator goes unused
    public static <T> TicketType<T> m_9462_(String name, Comparator<T> comparator) {
        return new TicketType<>(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
