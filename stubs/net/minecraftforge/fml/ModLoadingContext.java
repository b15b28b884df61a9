// Stand-in for Forge's net.minecraftforge.fml.ModLoadingContext (host class; not served by any registry). Only the members the mod calls.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    private final List<ModConfig> configs = new ArrayList<>();
    private FMLJavaModLoadingContext activeExtension;

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    // Plumbing: the loader names the context of the mod it works on; null when done.
    public void setActiveContainer(FMLJavaModLoadingContext extension) {
        this.activeExtension = extension;
    }

    // The loading context of the mod being loaded.
    public FMLJavaModLoadingContext extension() {
        if (activeExtension == null) {
            throw new IllegalStateException("No mod is being loaded");
        }
        return activeExtension;
    }

    // The config belongs to the mod being constructed: the nearest @Mod class on the call stack.
    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        String modId = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                .walk(frames -> frames.map(StackWalker.StackFrame::getDeclaringClass)
                        .filter(caller -> caller.isAnnotationPresent(Mod.class))
                        .map(caller -> caller.getAnnotation(Mod.class).value())
                        .findFirst())
                .orElseThrow(() -> new IllegalStateException("registerConfig called outside of a mod's construction"));
        synchronized (configs) {
            configs.add(new ModConfig(type, spec, modId));
        }
    }

    // Plumbing: the configs registered so far, in registration order.
    public List<ModConfig> getConfigs() {
        synchronized (configs) {
            return Collections.unmodifiableList(new ArrayList<>(configs));
        }
    }
}
