// Stand-in for Forge's net.minecraftforge.event.entity.player.PlayerSleepInBedEvent (host class; not served by any registry). Only the members the mod calls.
package net.minecraftforge.event.entity.player;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

// Fired when a player tries to sleep; the position is that of the bed, if any.
public class PlayerSleepInBedEvent extends PlayerEvent {
    private final Optional<BlockPos> pos;

    public PlayerSleepInBedEvent(Player player, Optional<BlockPos> pos) {
        super(player);
        this.pos = pos;
    }

    public BlockPos getPos() {
        return pos.orElse(null);
    }
}
