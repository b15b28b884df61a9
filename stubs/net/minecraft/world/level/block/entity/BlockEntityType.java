// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntityType (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityType<T extends BlockEntity> {
    // Plumbing constant (the mod names no block entity type directly).
    public static final BlockEntityType<ChestBlockEntity> CHEST = register("chest", ChestBlockEntity::new);

    private final BlockEntitySupplier<? extends T> factory;

    public BlockEntityType(BlockEntitySupplier<? extends T> factory) {
        this.factory = factory;
    }

    // Plumbing: registers a type under minecraft:<path> in BuiltInRegistries.f_257049_.
    public static <T extends BlockEntity> BlockEntityType<T> register(String path, BlockEntitySupplier<? extends T> factory) {
        BlockEntityType<T> type = new BlockEntityType<>(factory);
        BuiltInRegistries.f_257049_.register(new ResourceLocation("minecraft", path), type);
        return type;
    }

    public T create(BlockPos pos, BlockState state) {
        return factory.create(this, pos, state);
    }

    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T create(BlockEntityType<?> type, BlockPos pos, BlockState state);
    }
}
