// Stand-in for modlauncher's cpw.mods.modlauncher.Launcher (host class; not served by any registry).
package cpw.mods.modlauncher;

import cpw.mods.modlauncher.serviceapi.ILaunchPluginService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ServiceLoader;

// Finds the launch plugins named under META-INF/services, then starts the target's main through a
// TransformingClassLoader, so the game's classes pass through the plugins as the real game's do.
public final class Launcher {
    private Launcher() {
    }

    // args[0] is the class whose main starts the game; the rest are handed to it.
    public static void main(String... args) throws Throwable {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        TransformingClassLoader loader = newClassLoader(Launcher.class.getClassLoader());
        thread.setContextClassLoader(loader);
        try {
            Class.forName(args[0], true, loader)
                    .getMethod("main", String[].class)
                    .invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause();
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    public static TransformingClassLoader newClassLoader(ClassLoader parent) {
        List<ILaunchPluginService> plugins = new ArrayList<>();
        ServiceLoader.load(ILaunchPluginService.class, parent).forEach(plugins::add);
        return new TransformingClassLoader(parent, plugins);
    }
}
