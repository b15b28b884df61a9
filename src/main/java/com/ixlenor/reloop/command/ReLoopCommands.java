/*
 * Registers the command path "reloop checkpoint force", which asks the TimelineManager to force a
 * checkpoint for the executing player. It then reports the outcome to the command source. Failures
 * from the manager come back as a reason code, which is turned into readable text and sent in red.
 */
package com.ixlenor.reloop.command;

import com.ixlenor.reloop.config.ReLoopConfig;
import com.ixlenor.reloop.timeline.TimelineManager;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class ReLoopCommands {
    private ReLoopCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, TimelineManager timelineManager) {
        if (dispatcher == null || timelineManager == null) {
            return;
        }

        dispatcher.register(Commands.m_82127_("reloop")
                .then(Commands.m_82127_("checkpoint")
                        .then(Commands.m_82127_("force")
                                .requires(source -> ReLoopConfig.enableForceCheckpointCommand()
                                        && source.m_6761_(ReLoopConfig.forceCheckpointPermissionLevel()))
                                .executes(context -> forceCheckpoint(context.getSource(), timelineManager)))));
    }

    private static int forceCheckpoint(CommandSourceStack source, TimelineManager timelineManager)
            throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        TimelineManager.ForceCheckpointResult result = timelineManager.forceCheckpoint(player);

        if (!result.success()) {
            String reason = formatReason(result.reason());
            source.m_81352_(Component.m_237113_("[Re:Loop] Checkpoint could not be forced: " + reason)
                    .m_130940_(ChatFormatting.RED));
            // Brigadier gets 0 on failure and 1 on success as the command result.
            return 0;
        }

        // Only echo the ID here when the regular checkpoint notification is disabled
        if (!ReLoopConfig.enableCheckpointSetNotification()) {
            source.m_288197_(() -> Component.m_237113_("[Re:Loop] Forced checkpoint set. ID: "
                    + result.checkpointId()).m_130940_(ChatFormatting.DARK_PURPLE), false);
        }
        return 1;
    }

    private static String formatReason(String reason) {
        if (reason == null || reason.isBlank()) {
            return "unknown reason";
        }
        // Every occurrence of the two markers is removed, not only a leading one, and the
        // remaining underscores become spaces. For example, "return_on_cooldown" becomes "on
        // cooldown".
        return reason.replace("checkpoint_", "")
                .replace("return_", "")
                .replace('_', ' ');
    }
}
