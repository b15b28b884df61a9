// Stand-in for Minecraft's net.minecraft.server.level.ServerChunkCache (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ChunkEvent;

/** The chunk source of a server level: which chunks are loaded, the tickets that hold them, and block changes to send. */
public class ServerChunkCache {
    private final ServerLevel level;
    private final Map<Long, List<Ticket>> tickets = new HashMap<>();
    private final Set<BlockPos> changedBlocks = new LinkedHashSet<>();

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    /** getChunkNow: the chunk if it is loaded, else null (never loads it). */
    public LevelChunk m_7131_(int chunkX, int chunkZ) {
        LevelChunk chunk = level.getStoredChunk(chunkX, chunkZ);
        if (chunk == null) {
            return level.getChunk(chunkX, chunkZ);
        }
        return chunk.isLoaded() ? chunk : null;
    }

    /** addRegionTicket: the chunk at pos stays loaded while it holds a ticket; an unloaded chunk is loaded now. */
    public <T> void m_8387_(TicketType<T> type, ChunkPos pos, int ticketLevel, T value) {
        tickets.computeIfAbsent(Level.chunkKey(pos.f_45578_, pos.f_45579_), key -> new ArrayList<>())
                .add(new Ticket(type, ticketLevel, value));
        loadChunk(pos.f_45578_, pos.f_45579_);
    }

    /** removeRegionTicket: removes one ticket of the same type, level and value from the chunk at pos. */
    public <T> void m_8438_(TicketType<T> type, ChunkPos pos, int ticketLevel, T value) {
        long key = Level.chunkKey(pos.f_45578_, pos.f_45579_);
        List<Ticket> held = tickets.get(key);
        if (held == null) {
            return;
        }
        held.remove(new Ticket(type, ticketLevel, value));
        if (held.isEmpty()) {
            tickets.remove(key);
        }
    }

    /** blockChanged: pos is queued to be sent to the players watching it. */
    public void m_8450_(BlockPos pos) {
        changedBlocks.add(pos.m_7949_());
    }

    /** broadcast: sends packet to every player of this level other than entity itself. */
    public void m_8445_(Entity entity, Packet<?> packet) {
        for (ServerPlayer player : level.m_6907_()) {
            if (player != entity && player.f_8906_ != null) {
                player.f_8906_.m_9829_(packet);
            }
        }
    }

    // ---- plumbing ----

    /** Loads the chunk if it is stored and unloaded, posting ChunkEvent.Load; returns whether it was loaded now. */
    public boolean loadChunk(int chunkX, int chunkZ) {
        LevelChunk chunk = level.getStoredChunk(chunkX, chunkZ);
        if (chunk == null || chunk.isLoaded()) {
            return false;
        }
        chunk.setLoaded(true);
        MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, false));
        return true;
    }

    /** Unloads the chunk unless a ticket holds it; returns whether it was unloaded now. */
    public boolean unloadChunk(int chunkX, int chunkZ) {
        if (tickets.containsKey(Level.chunkKey(chunkX, chunkZ))) {
            return false;
        }
        LevelChunk chunk = level.getChunk(chunkX, chunkZ);
        if (!chunk.isLoaded()) {
            return false;
        }
        chunk.setLoaded(false);
        return true;
    }

    public static final class Ticket {
        private final TicketType<?> type;
        private final int ticketLevel;
        private final Object value;

        Ticket(TicketType<?> type, int ticketLevel, Object value) {
            this.type = type;
            this.ticketLevel = ticketLevel;
            this.value = value;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Ticket ticket && type == ticket.type && ticketLevel == ticket.ticketLevel
                    && Objects.equals(value, ticket.value);
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, ticketLevel, value);
        }

        @Override
        public String toString() {
            return "Ticket[" + type + " " + ticketLevel + " (" + value + ")]";
        }
    }
}
