// Stand-in for modlauncher's cpw.mods.modlauncher.TransformingClassLoader (host class; not served by any registry).
package cpw.mods.modlauncher;

import cpw.mods.modlauncher.serviceapi.ILaunchPluginService;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;

// Loads the game's classes (the host's and the mods') itself, child first, and hands each to the launch plugins
// that ask for it: a class node per phase, written back with the flags the plugin returns. Everything else (the
// JDK, ASM, logging, the launcher and its plugins) comes from the parent.
public final class TransformingClassLoader extends ClassLoader {
    private static final String[] GAME_PACKAGES = {
            "net.minecraft.", "net.minecraftforge.", "com.mojang.", "com.ixlenor."
    };

    static {
        ClassLoader.registerAsParallelCapable();
    }

    private final List<ILaunchPluginService> plugins;

    public TransformingClassLoader(ClassLoader parent, List<ILaunchPluginService> plugins) {
        super("TRANSFORMER", parent);
        this.plugins = plugins;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!isGameClass(name)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) loaded = findClass(name);
            if (resolve) resolveClass(loaded);
            return loaded;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        byte[] bytes = readClass(name.replace('.', '/'));
        if (bytes == null) throw new ClassNotFoundException(name);
        bytes = transform(bytes, Type.getObjectType(name.replace('.', '/')));
        return defineClass(name, bytes, 0, bytes.length);
    }

    private byte[] transform(byte[] bytes, Type classType) {
        for (ILaunchPluginService.Phase phase : ILaunchPluginService.Phase.values()) {
            for (ILaunchPluginService plugin : plugins) {
                EnumSet<ILaunchPluginService.Phase> phases = plugin.handlesClass(classType, false);
                if (phases == null || !phases.contains(phase)) continue;
                ClassNode node = new ClassNode();
                new ClassReader(bytes).accept(node, 0);
                int flags = plugin.processClassWithFlags(phase, node, classType, "classloading");
                if (flags == ILaunchPluginService.ComputeFlags.NO_REWRITE) continue;
                ClassWriter writer = new GameClassWriter(flags & (ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES));
                node.accept(writer);
                bytes = writer.toByteArray();
            }
        }
        return bytes;
    }

    private static boolean isGameClass(String name) {
        for (String prefix : GAME_PACKAGES) {
            if (name.startsWith(prefix)) return true;
        }
        return false;
    }

    private byte[] readClass(String internalName) {
        try (InputStream in = getParent().getResourceAsStream(internalName + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    // Frames need the common super class of two types; it is read from the class files, so computing them loads
    // no class while another one is being defined.
    private final class GameClassWriter extends ClassWriter {
        GameClassWriter(int flags) {
            super(flags);
        }

        @Override
        protected String getCommonSuperClass(String type1, String type2) {
            List<String> chain = new java.util.ArrayList<>();
            for (String type = type1; type != null; type = superName(type)) chain.add(type);
            for (String type = type2; type != null; type = superName(type)) {
                if (chain.contains(type)) return type;
            }
            return "java/lang/Object";
        }

        private String superName(String internalName) {
            if ("java/lang/Object".equals(internalName)) return null;
            byte[] bytes = readClass(internalName);
            if (bytes == null) return "java/lang/Object";
            ClassReader reader = new ClassReader(bytes);
            // An interface shares only Object with a class.
            return (reader.getAccess() & org.objectweb.asm.Opcodes.ACC_INTERFACE) != 0 ? "java/lang/Object" : reader.getSuperName();
        }
    }
}
