// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

// Who runs a command: an entity (or none, for the server console) with a permission level 0..4.
public class CommandSourceStack {
    private static final SimpleCommandExceptionType ERROR_NOT_PLAYER =
            new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));

    // Plumbing: every message sent back to the source, in order.
    public final List<Component> successMessages = new ArrayList<>();
    public final List<Component> failureMessages = new ArrayList<>();

    private final Entity entity;
    private final int permissionLevel;

    // Plumbing
    public CommandSourceStack(Entity entity, int permissionLevel) {
        this.entity = entity;
        this.permissionLevel = permissionLevel;
    }

    // hasPermission
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    // getPlayerOrException
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        throw ERROR_NOT_PLAYER.create();
    }

    // sendFailure
    public void m_81352_(Component message) {
        failureMessages.add(message);
    }

    // sendSuccess: the message is built only when it is sent
    public void m_288197_(Supplier<Component> messageSupplier, boolean allowLogging) {
        successMessages.add(messageSupplier.get());
    }
}
