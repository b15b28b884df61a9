/*
 * Routes Forge server events into the shared TimelineManager, which is the only state a
 * ReLoopEvents instance holds. Each handler narrows its event to server-side players, levels or
 * entities and passes positions, block states, items or entities to one or more manager callbacks.
 * The @SubscribeEvent methods fire only once an instance is registered on a Forge event bus.
 * HIGHEST handlers see interactions, damage, death, explosions and dimension travel before other
 * listeners act, and LOWEST handlers see spawns, targeting, trampling, neighbor updates and level
 * joins or leaves after them. Lethal damage and player death are the two events this code can
 * cancel, based on the manager's experimental return result.
 */
package com.ixlenor.reloop.event;

import com.ixlenor.reloop.command.ReLoopCommands;
import com.ixlenor.reloop.timeline.TimelineManager;

import net.minecraft.advancements.Advancement;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.entity.player.PlayerSleepInBedEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class ReLoopEvents {
    private final TimelineManager timelineManager;

    public ReLoopEvents(TimelineManager timelineManager) {
        this.timelineManager = timelineManager;
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        // A null event skips registration instead of throwing on getDispatcher.
        if (event == null) {
            return;
        }
        ReLoopCommands.register(event.getDispatcher(), timelineManager);
    }

    @SubscribeEvent
    public void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Only ServerPlayer instances reach the manager, and any other player type is ignored; the
        // same guard appears in most player handlers below.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        timelineManager.initializePlayer(player);
    }

    @SubscribeEvent
    public void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        timelineManager.onPlayerLoggedOut(player);
    }

    @SubscribeEvent
    public void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Player ticks fire in both START and END phases, so filtering to END makes the manager
        // run once per player per tick rather than twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (!(event.player instanceof ServerPlayer player)) {
            return;
        }
        timelineManager.onPlayerTick(player);
    }

    /**
     * LOWEST priority lets other listeners adjust the spawn first, and the string tells the
     * manager which event the spawn came from.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onMobFinalizeSpawn(MobSpawnEvent.FinalizeSpawn event) {
        timelineManager.onLivingEntitySpawnedAfterCheckpoint(event.getEntity(), "mob_finalize_spawn");
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onLivingChangeTarget(LivingChangeTargetEvent event) {
        timelineManager.onLivingTargetChange(event);
    }

    @SubscribeEvent
    public void onChunkLoad(ChunkEvent.Load event) {
        // Chunk loads on levels other than ServerLevel are skipped, so the manager gets only
        // server chunks.
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        timelineManager.onChunkLoad(level, event.getChunk().m_7697_());
    }

    @SubscribeEvent
    public void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        timelineManager.onPlayerRespawned(player);
    }

    @SubscribeEvent
    public void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        timelineManager.onPlayerChangedDimension(player);
    }

    @SubscribeEvent
    public void onPlayerSleepInBed(PlayerSleepInBedEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        timelineManager.onPlayerSleepCheckpoint(player, event.getPos());
    }

    @SubscribeEvent
    public void onAdvancementEarned(AdvancementEvent.AdvancementEarnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        Advancement advancement = event.getAdvancement();
        timelineManager.onPlayerAdvancementEarned(player, advancement);
    }

    @SubscribeEvent
    public void onBlockBreak(BlockEvent.BreakEvent event) {
        // A player break records the broken state and then requests a nearby capture with the same
        // 1 and 3 arguments used by the place and right-click handlers. Breaks without a
        // ServerPlayer go to a separate callback with no nearby capture.
        if (event.getPlayer() instanceof ServerPlayer player) {
            timelineManager.onPlayerBlockBreak(player, event.getPos(), event.getState());
            timelineManager.captureNearbyBlockStateCheck(player, event.getPos(), 1, 3);
            return;
        }

        timelineManager.onNonPlayerBlockBreak(event.getLevel(), event.getPos(), event.getState());
    }

    /**
     * HIGHEST priority lets the manager record the clicked block and item before other listeners
     * can act on or cancel the interaction.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        Direction face = event.getFace();
        // The block at the clicked position is looked up here, before placement, so the manager
        // receives the pre-placement state together with the clicked face.
        timelineManager.onPlayerBeforeBlockPlace(player, event.getPos(), face, event.getLevel().m_8055_(event.getPos()));
        // Lootr containers are opened without touching the world, so no nearby snapshot or block entity watch is taken
        boolean lootrNoTouchInteraction = timelineManager.beforePotentialLootrContainerInteraction(player, event.getPos());
        // When beforePotentialLootrContainerInteraction returns true, both the nearby capture and
        // the block entity watch below are skipped, while item use, home block, structure unlock
        // and boss checks still run.
        if (!lootrNoTouchInteraction) {
            timelineManager.captureNearbyBlockStateCheck(player, event.getPos(), 1, 3);
        }
        timelineManager.onPlayerItemUse(player, event.getItemStack());
        if (!lootrNoTouchInteraction) {
            timelineManager.watchSpecialBlockEntityInteraction(player, event.getPos());
        }
        // These three callbacks run on every right click no matter what the container check
        // returned.
        timelineManager.onPlayerHomeBlockUse(player, event.getPos());
        timelineManager.onPotentialStructureUnlockInteraction(player, event.getPos(), event.getLevel().m_8055_(event.getPos()), event.getItemStack());
        timelineManager.onPotentialBossBlockActivation(player, event.getPos());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        timelineManager.onPlayerItemUse(player, event.getItemStack());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        timelineManager.onPotentialBossEntityActivation(player, event.getTarget());
    }

    @SubscribeEvent
    public void onBlockToolModification(BlockEvent.BlockToolModificationEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }
        timelineManager.onBlockToolModification(player, event.getPos(), event.getState(), event.getFinalState());
    }

    @SubscribeEvent
    public void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        // Multi-block placements are handled in onMultiBlockPlace
        if (event instanceof BlockEvent.EntityMultiPlaceEvent) {
            return;
        }

        // The snapshot's replaced block gives the state before placement. With no snapshot, the
        // handler falls back to a lookup at the event position.
        BlockSnapshot snapshot = event.getBlockSnapshot();
        BlockState beforeState = snapshot == null ? event.getLevel().m_8055_(event.getPos()) : snapshot.getReplacedBlock();

        Entity entity = event.getEntity();
        // Placements with an entity are credited to it, and ServerPlayer placers also trigger a
        // nearby capture. Placements without an entity are logged as plain world state changes.
        if (entity != null) {
            timelineManager.onEntityBlockPlace(entity, event.getLevel(), event.getPos(), beforeState, event.getPlacedBlock());
            if (entity instanceof ServerPlayer player) {
                timelineManager.captureNearbyBlockStateCheck(player, event.getPos(), 1, 3);
            }
            return;
        }

        timelineManager.onWorldBlockStateChange(event.getLevel(), event.getPos(), beforeState, event.getPlacedBlock());
    }

    @SubscribeEvent
    public void onMultiBlockPlace(BlockEvent.EntityMultiPlaceEvent event) {
        Entity entity = event.getEntity();

        // Each replaced snapshot is handled as its own single placement, and null entries are
        // skipped so one bad entry does not stop the rest.
        for (BlockSnapshot snapshot : event.getReplacedBlockSnapshots()) {
            if (snapshot == null) {
                continue;
            }

            // The after state is read from the level for each position because the snapshot holds
            // only the replaced block.
            BlockState currentState = event.getLevel().m_8055_(snapshot.getPos());

            if (entity != null) {
                timelineManager.onEntityBlockPlace(entity, event.getLevel(), snapshot.getPos(), snapshot.getReplacedBlock(), currentState);
                if (entity instanceof ServerPlayer player) {
                    timelineManager.captureNearbyBlockStateCheck(player, snapshot.getPos(), 1, 3);
                }
            } else {
                timelineManager.onWorldBlockStateChange(event.getLevel(), snapshot.getPos(), snapshot.getReplacedBlock(), currentState);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onFarmlandTrample(BlockEvent.FarmlandTrampleEvent event) {
        // Running at LOWEST and skipping canceled events means only trampling that will actually
        // happen is recorded.
        if (event.isCanceled()) {
            return;
        }

        // The new state passed here is a fixed block default state rather than one taken from the
        // event.
        timelineManager.onWorldBlockStateChange(event.getLevel(), event.getPos(), event.getState(), Blocks.f_50493_.m_49966_());
    }

    @SubscribeEvent
    public void onCropGrowPost(BlockEvent.CropGrowEvent.Post event) {
        // The Post phase is used so the recorded new state is the grown one, paired with the
        // original state from before growth.
        timelineManager.onWorldBlockStateChange(event.getLevel(), event.getPos(), event.getOriginalState(), event.getState());
    }

    @SubscribeEvent
    public void onFluidPlaceBlock(BlockEvent.FluidPlaceBlockEvent event) {
        timelineManager.onWorldBlockStateChange(event.getLevel(), event.getPos(), event.getOriginalState(), event.getNewState());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onNeighborNotify(BlockEvent.NeighborNotifyEvent event) {
        // Canceled neighbor notifications are ignored, and LOWEST priority means any cancellation
        // by other listeners has already happened.
        if (event == null || event.isCanceled()) {
            return;
        }

        timelineManager.onWorldNeighborNotify(event.getLevel(), event.getPos(), event.getNotifiedSides());
    }

    @SubscribeEvent
    public void onPortalSpawn(BlockEvent.PortalSpawnEvent event) {
        // Only the level and position are passed; the manager is told the portal area changed,
        // with no before or after block states.
        timelineManager.onPortalAreaChanged(event.getLevel(), event.getPos());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onExplosionDetonate(ExplosionEvent.Detonate event) {
        // HIGHEST priority gives the manager the affected block list before other listeners can
        // change it.
        timelineManager.onExplosionDetonate(event.getLevel(), event.getAffectedBlocks());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onEntityJoinLevel(EntityJoinLevelEvent event) {
        Entity entity = event.getEntity();
        // loadedFromDisk lets the manager tell entities restored with a chunk apart from ones
        // newly added to the level.
        timelineManager.onEntityJoinLevel(entity, event.loadedFromDisk());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        Entity entity = event.getEntity();
        timelineManager.onEntityLeaveLevel(entity);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onEntityTravelToDimension(EntityTravelToDimensionEvent event) {
        // HIGHEST priority lets the manager see the target dimension before any other listener can
        // cancel or change the travel.
        timelineManager.onEntityTravelToDimension(event.getEntity(), event.getDimension());
    }

    @SubscribeEvent
    public void onItemPickup(EntityItemPickupEvent event) {
        // Only pickups by a ServerPlayer are forwarded; event.getItem() is the item entity being
        // picked up.
        if (event.getEntity() instanceof ServerPlayer player) {
            timelineManager.onPlayerItemPickup(player, event.getItem());
        }
    }

    @SubscribeEvent
    public void onItemToss(ItemTossEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player) {
            // For a toss, event.getEntity() is the dropped item entity, and event.getPlayer() is
            // the player who threw it.
            timelineManager.onPlayerItemToss(player, event.getEntity());
        }
    }

    @SubscribeEvent
    public void onContainerOpen(PlayerContainerEvent.Open event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        timelineManager.onPlayerContainerOpen(player, event.getContainer());
    }

    @SubscribeEvent
    public void onContainerClose(PlayerContainerEvent.Close event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        timelineManager.onPlayerContainerClose(player, event.getContainer());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onLivingDamage(LivingDamageEvent event) {
        // A ServerPlayer always returns here, canceling the damage only when the manager reports
        // an experimental return. Players therefore never reach the generic damage callback, which
        // receives only non-player living entities.
        if (event.getEntity() instanceof ServerPlayer player) {
            if (timelineManager.tryExperimentalReturnBeforeLethalDamage(player, event.getSource(), event.getAmount())) {
                event.setCanceled(true);
            }
            return;
        }

        timelineManager.onLivingEntityDamageObserved(event.getEntity());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // A successful experimental return cancels the death, so onPlayerDeathObserved does
            // not run and the LOWEST handler below skips the canceled event.
            if (timelineManager.tryExperimentalReturnOnPlayerDeath(player)) {
                event.setCanceled(true);
                return;
            }

            timelineManager.onPlayerDeathObserved(player);
        }
    }

    /**
     * Runs after every other death listener and ignores canceled deaths, including those canceled
     * by onLivingDeath above.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onLivingDeathImpact(LivingDeathEvent event) {
        if (event.isCanceled()) {
            return;
        }

        // Example: a zombie killed by a player triggers both onLivingEntityDeathObserved and
        // onPlayerEntityKill. A player killed by anything triggers neither, because both checks
        // exclude ServerPlayer victims.
        if (!(event.getEntity() instanceof ServerPlayer)) {
            timelineManager.onLivingEntityDeathObserved(event.getEntity());
        }

        // The kill is credited only when the damage source yields a ServerPlayer and the victim is
        // not a ServerPlayer.
        if (event.getSource().m_7639_() instanceof ServerPlayer killer && !(event.getEntity() instanceof ServerPlayer)) {
            timelineManager.onPlayerEntityKill(killer, event.getEntity());
        }
    }
}
