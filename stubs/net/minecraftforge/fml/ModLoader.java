// Stand-in for Forge's net.minecraftforge.fml.ModLoader (host class; not served by any registry). Plain plumbing: the part of loading that FML does.
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

// Finds the mods named in every META-INF/mods.toml on the classpath, finds each one's @Mod class among the
// class files beside that mods.toml (read with ASM, without loading them), then: constructs each mod with
// its own mod event bus, registers its @Mod.EventBusSubscriber classes for this dist on the Forge bus, loads
// its configs from <gameDir>/config and posts RegisterEvent for every registry on its mod bus.
public final class ModLoader {
    private static final String MODS_TOML = "META-INF/mods.toml";
    private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";

    private static final Map<String, Object> MODS = new LinkedHashMap<>();
    private static boolean started;
    private static RuntimeException failure;

    private ModLoader() {
    }

    // Mods load once per process: a later call returns the mods of the first (its gameDir is not read).
    public static synchronized Map<String, Object> loadMods(Path gameDir) {
        if (failure != null) {
            throw failure;
        }
        if (!started) {
            started = true;
            try {
                load(gameDir);
            } catch (RuntimeException exception) {
                failure = exception;
                throw exception;
            } finally {
                ModLoadingContext.get().setActiveContainer(null);
            }
        }
        return Collections.unmodifiableMap(MODS);
    }

    private static void load(Path gameDir) {
        ClassLoader loader = ModLoader.class.getClassLoader();
        List<ModFile> files = findModFiles(loader);
        Map<String, FMLJavaModLoadingContext> contexts = new LinkedHashMap<>();

        for (ModFile file : files) {
            for (String modId : file.modIds) {
                String modClass = file.modClasses.get(modId);
                if (modClass == null) {
                    throw new IllegalStateException("No @Mod(\"" + modId + "\") class beside " + file.root);
                }
                FMLJavaModLoadingContext context = new FMLJavaModLoadingContext();
                contexts.put(modId, context);
                ModLoadingContext.get().setActiveContainer(context);
                MODS.put(modId, construct(loadClass(modClass, loader)));
                for (Subscriber subscriber : file.subscribers) {
                    if (subscriber.modId.equals(modId) && subscriber.dists.contains(FMLEnvironment.dist.name())) {
                        // Each subscriber class is registered on the Forge bus only, since this
                        // loader reads no bus attribute, unlike Forge, whose
                        // @Mod.EventBusSubscriber can name the mod bus instead.
                        MinecraftForge.EVENT_BUS.register(loadClass(subscriber.className, loader));
                    }
                }
            }
        }

        Path configDir = gameDir.resolve("config");
        contexts.forEach((modId, context) -> {
            ModLoadingContext.get().setActiveContainer(context);
            for (ModConfig config : ModLoadingContext.get().getConfigs()) {
                if (config.getModId().equals(modId)) {
                    config.load(configDir);
                }
            }
        });

        List<IForgeRegistry<?>> registries = forgeRegistries();
        contexts.forEach((modId, context) -> {
            ModLoadingContext.get().setActiveContainer(context);
            for (IForgeRegistry<?> registry : registries) {
                context.getModEventBus().post(new RegisterEvent(registry));
            }
        });
    }

    private static Object construct(Class<?> modClass) {
        try {
            return modClass.getDeclaredConstructor().newInstance();
        } catch (InvocationTargetException exception) {
            throw new IllegalStateException("Failed to construct mod " + modClass.getName(), exception.getCause());
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Failed to construct mod " + modClass.getName(), exception);
        }
    }

    private static Class<?> loadClass(String name, ClassLoader loader) {
        try {
            return Class.forName(name, true, loader);
        } catch (ClassNotFoundException exception) {
            throw new IllegalStateException("Cannot load " + name, exception);
        }
    }

    private static List<IForgeRegistry<?>> forgeRegistries() {
        List<IForgeRegistry<?>> registries = new ArrayList<>();
        for (Field field : ForgeRegistries.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && IForgeRegistry.class.isAssignableFrom(field.getType())) {
                try {
                    registries.add((IForgeRegistry<?>) field.get(null));
                } catch (IllegalAccessException exception) {
                    throw new IllegalStateException(exception);
                }
            }
        }
        return registries;
    }

    // ---- finding mods ----

    private record Subscriber(String className, String modId, List<String> dists) {
    }

    private static final class ModFile {
        private final Path root;
        private final List<String> modIds = new ArrayList<>();
        private final Map<String, String> modClasses = new LinkedHashMap<>();
        private final List<Subscriber> subscribers = new ArrayList<>();

        private ModFile(Path root) {
            this.root = root;
        }
    }

    private static List<ModFile> findModFiles(ClassLoader loader) {
        List<ModFile> files = new ArrayList<>();
        try {
            Enumeration<URL> tomls = loader.getResources(MODS_TOML);
            while (tomls.hasMoreElements()) {
                URL toml = tomls.nextElement();
                URI uri = toml.toURI();
                if ("jar".equals(uri.getScheme())) {
                    try (FileSystem jar = FileSystems.newFileSystem(uri, Map.of())) {
                        files.add(readModFile(jar.getPath("/" + MODS_TOML)));
                    }
                } else {
                    files.add(readModFile(Path.of(uri)));
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        } catch (URISyntaxException exception) {
            throw new IllegalStateException(exception);
        }
        return files;
    }

    private static ModFile readModFile(Path toml) throws IOException {
        ModFile file = new ModFile(toml.getParent().getParent());
        try (Reader reader = Files.newBufferedReader(toml, StandardCharsets.UTF_8)) {
            List<Config> mods = new TomlParser().parse(reader).get("mods");
            if (mods != null) {
                for (Config mod : mods) {
                    file.modIds.add(mod.get("modId"));
                }
            }
        }
        try (Stream<Path> paths = Files.walk(file.root)) {
            for (Path path : (Iterable<Path>) paths.filter(p -> p.toString().endsWith(".class"))::iterator) {
                try (InputStream in = Files.newInputStream(path)) {
                    scan(new ClassReader(in), file);
                }
            }
        }
        return file;
    }

    // Reads the class's annotations only; the class itself is not loaded.
    private static void scan(ClassReader reader, ModFile file) {
        String className = reader.getClassName().replace('/', '.');
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if (MOD.equals(descriptor)) {
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public void visit(String name, Object value) {
                            if ("value".equals(name)) {
                                file.modClasses.put((String) value, className);
                            }
                        }
                    };
                }
                if (!SUBSCRIBER.equals(descriptor)) {
                    return null;
                }
                List<String> dists = new ArrayList<>();
                String[] modId = {""};
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public void visit(String name, Object value) {
                        if ("modid".equals(name)) {
                            modId[0] = (String) value;
                        }
                    }

                    @Override
                    public AnnotationVisitor visitArray(String name) {
                        if (!"value".equals(name)) {
                            return null;
                        }
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visitEnum(String name, String descriptor, String value) {
                                dists.add(value);
                            }
                        };
                    }

                    @Override
                    public void visitEnd() {
                        file.subscribers.add(new Subscriber(className, modId[0], List.copyOf(dists)));
                    }
                };
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }
}
