// Stand-in for Minecraft's net.minecraft.network.syncher.SynchedEntityData (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.network.syncher;

import java.util.List;

// An entity's values that are synced to clients. The stand-in syncs none this way.
public class SynchedEntityData {
    // One synced value, as a packet carries it.
    public static final class DataValue<T> {
    }

    // getNonDefaultValues: null when no value differs from its default, as here
    public List<DataValue<?>> m_252804_() {
        return null;
    }
}
