// Stand-in for Forge's net.minecraftforge.fml.config.ModConfig (host class; not served by any registry). Only the members the mod calls.
package net.minecraftforge.fml.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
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
    // The file as it was last read.
    private byte[] seen;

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
        seen = read();
        modEventBus.post(new ModConfigEvent.Loading(this));
    }

    // Plumbing: Forge watches the loaded file while the game runs: a file that changed since it was last
    // read is read again, then ModConfigEvent.Reloading is posted. A deleted file is left alone.
    public void reloadIfChanged() {
        if (fullPath == null || !Files.exists(fullPath) || Arrays.equals(seen, read())) {
            return;
        }
        spec.load(fullPath);
        seen = read();
        modEventBus.post(new ModConfigEvent.Reloading(this));
    }

    private byte[] read() {
        try {
            return Files.readAllBytes(fullPath);
        } catch (IOException exception) {
            return null;
        }
    }
}
