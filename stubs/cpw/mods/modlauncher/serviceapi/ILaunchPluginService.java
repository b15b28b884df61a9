// Stand-in for modlauncher's cpw.mods.modlauncher.serviceapi.ILaunchPluginService (host class; not served by any registry). Only the members the mod calls.
package cpw.mods.modlauncher.serviceapi;

import java.util.EnumSet;

import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;

// A service that may rewrite classes as they are loaded: handlesClass says in which phases it wants a
// class, processClassWithFlags changes the class node and says how the class must be written again.
public interface ILaunchPluginService {
    enum Phase {
        BEFORE,
        AFTER
    }

    // The values processClassWithFlags returns.
    interface ComputeFlags {
        int NO_REWRITE = 0;
        int COMPUTE_FRAMES = 2;
    }

    String name();

    EnumSet<Phase> handlesClass(Type classType, boolean isEmpty);

    // Returns true when the class node was changed.
    default boolean processClass(Phase phase, ClassNode classNode, Type classType) {
        return false;
    }

    default int processClassWithFlags(Phase phase, ClassNode classNode, Type classType, String reason) {
        return processClass(phase, classNode, classType) ? ComputeFlags.COMPUTE_FRAMES : ComputeFlags.NO_REWRITE;
    }
}
