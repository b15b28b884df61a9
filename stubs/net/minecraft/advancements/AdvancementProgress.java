// Stand-in for Minecraft's net.minecraft.advancements.AdvancementProgress (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class AdvancementProgress {
    private final Set<String> completed = new LinkedHashSet<>();

    // plumbing
    public AdvancementProgress() {
    }

    // plumbing: marks a criterion done; false when it already was
    public boolean grant(String criterion) {
        return completed.add(criterion);
    }

    // plumbing: marks a criterion not done; false when it was not done
    public boolean revoke(String criterion) {
        return completed.remove(criterion);
    }

    // getCompletedCriteria (a snapshot, in the order they were completed)
    public Iterable<String> m_8220_() {
        return new ArrayList<>(completed);
    }
}
