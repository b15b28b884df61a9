/*
 * Serves as the Forge mod entry point, and all of its setup happens in the constructor. It
 * registers the sound events on the mod event bus, sets up networking and registers the COMMON
 * config spec. It then attaches config load and reload listeners, and registers a ReLoopEvents
 * handler built around the TimelineManager singleton on the global Forge bus. Both config
 * listeners pass only this mod's config on to enforceRequiredConfig.
 */
package com.ixlenor.reloop;

import com.ixlenor.reloop.config.ReLoopConfig;
import com.ixlenor.reloop.event.ReLoopEvents;
import com.ixlenor.reloop.network.ReLoopNetwork;
import com.ixlenor.reloop.sound.ReLoopSounds;
import com.ixlenor.reloop.timeline.TimelineManager;
import com.mojang.logging.LogUtils;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

@Mod(ReLoop.MOD_ID)
public final class ReLoop {
    public static final String MOD_ID = "reloop";
    public static final Logger LOGGER = LogUtils.getLogger();

    public ReLoop() {
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();

        ReLoopSounds.SOUND_EVENTS.register(modEventBus);
        ReLoopNetwork.register();

        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, ReLoopConfig.SPEC);

        modEventBus.addListener(this::onConfigLoading);
        modEventBus.addListener(this::onConfigReloading);

        // ReLoopEvents goes on the game-wide Forge bus rather than the mod bus, so it receives
        // gameplay events; it shares the single TimelineManager instance.
        MinecraftForge.EVENT_BUS.register(new ReLoopEvents(TimelineManager.INSTANCE));

        if (ReLoopConfig.enableDebugLog()) LOGGER.info("[Re:Loop] Mod loaded. Return system is registered.");
    }

    private void onConfigLoading(ModConfigEvent.Loading event) {
        // Returns early on a null event, a missing config, or a config whose mod id is not
        // "reloop", so enforcement runs only for this mod's own file.
        if (event == null || event.getConfig() == null || !MOD_ID.equals(event.getConfig().getModId())) return;
        ReLoopConfig.enforceRequiredConfig();
    }

    private void onConfigReloading(ModConfigEvent.Reloading event) {
        if (event == null || event.getConfig() == null || !MOD_ID.equals(event.getConfig().getModId())) return;
        ReLoopConfig.enforceRequiredConfig();
    }
}
