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

    // The value processClassWithFlags returns for a class it left as it was.
    interface ComputeFlags {
        int NO_REWRITE = 0;
    }

    String name();

    EnumSet<Phase> handlesClass(Type classType, boolean isEmpty);

    int processClassWithFlags(Phase phase, ClassNode classNode, Type classType, String reason);
}
