// Stand-in for Forge's net.minecraftforge.fml.config.ModConfig (host class; not served by any registry). Only the members the mod calls.
package net.minecraftforge.fml.config;

import java.nio.file.Path;
import java.util.Locale;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public class ModConfig {
    public enum Type {
        COMMON;

        public String extension() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private final ForgeConfigSpec spec;
    private final String modId;
    private final String fileName;
    private Path fullPath;
    private IEventBus modEventBus;

    public ModConfig(Type type, ForgeConfigSpec spec, String modId) {
        this(type, spec, modId, String.format(Locale.ROOT, "%s-%s.toml", modId, type.extension()));
    }

    public ModConfig(Type type, ForgeConfigSpec spec, String modId, String fileName) {
        this.spec = spec;
        this.modId = modId;
        this.fileName = fileName;
    }

    public String getModId() {
        return modId;
    }

    // Plumbing: loads the spec from <configDir>/<fileName> and posts ModConfigEvent.Loading on the bus of
    // the mod being loaded, which later events of this config go to as well.
    public void load(Path configDir) {
        fullPath = configDir.resolve(fileName);
        modEventBus = FMLJavaModLoadingContext.get().getModEventBus();
        spec.load(fullPath);
        modEventBus.post(new ModConfigEvent.Loading(this));
    }
}
