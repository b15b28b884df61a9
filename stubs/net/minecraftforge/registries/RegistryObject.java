// Stand-in for Forge's net.minecraftforge.registries.RegistryObject (host class; not served by any registry). Only the members the mod calls.
package net.minecraftforge.registries;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

// Holds the entry its DeferredRegister puts into the registry; empty until then.
public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation name;
    private T value;

    RegistryObject(ResourceLocation name) {
        this.name = name;
    }

    @Override
    public T get() {
        return Objects.requireNonNull(value, () -> "Registry Object not present: " + name);
    }

    public ResourceLocation getId() {
        return name;
    }

    public boolean isPresent() {
        return value != null;
    }

    void updateValue(T value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RegistryObject<?> object && name.equals(object.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
