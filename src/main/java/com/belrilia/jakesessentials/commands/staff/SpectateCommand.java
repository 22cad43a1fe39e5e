/*
 * Lets a staff member switch into spectator mode and back, optionally jumping to another player
 * and viewing through them. register adds the identical "spectate" and "spec" nodes only when the
 * config does not disable the feature, and both share one permission check and the same handlers.
 * PREVIOUS_GAMEMODES remembers, per player UUID, the mode held before entering spectator through
 * these commands, and toggleSpectate removes that entry when restoring it. The map lives only in
 * memory, so after a restart nothing is remembered.
 */
package com.belrilia.jakesessentials.commands.staff;

import com.belrilia.jakesessentials.config.MessageConfig;
import com.belrilia.jakesessentials.config.StaffHelperConfig;
import com.belrilia.jakesessentials.logging.AuditLogger;
import com.belrilia.jakesessentials.permission.Permissions;
import com.belrilia.jakesessentials.util.TextHelper;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

public class SpectateCommand {

    /**
     * Holds an entry for a player from the moment either handler switches them into spectator
     * until toggleSpectate switches them back.
     */
    private static final Map<UUID, GameType> PREVIOUS_GAMEMODES = new ConcurrentHashMap<>();

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The config is read once, when register runs, so later changes to it take effect only
        // after the commands are registered again.
        if (!StaffHelperConfig.COMMON.spectateDisabled.get()) {
            dispatcher.register(buildNode());
            dispatcher.register(buildSpecNode());
        }
    }

    public static LiteralArgumentBuilder<CommandSourceStack> buildNode() {
        return Commands.literal("spectate")
                .requires(Permissions::hasSpectatePermission)
                .executes(SpectateCommand::toggleSpectate)
                .then(Commands.argument("target", EntityArgument.player())
                        .executes(ctx -> spectateTarget(ctx, EntityArgument.getPlayer(ctx, "target"))));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> buildSpecNode() {
        return Commands.literal("spec")
                .requires(Permissions::hasSpectatePermission)
                .executes(SpectateCommand::toggleSpectate)
                .then(Commands.argument("target", EntityArgument.player())
                        .executes(ctx -> spectateTarget(ctx, EntityArgument.getPlayer(ctx, "target"))));
    }

    /**
     * Throws when the source is not a player, since there is no game mode to toggle otherwise.
     */
    private static int toggleSpectate(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();

        if (player.gameMode.getGameModeForPlayer() == GameType.SPECTATOR) {
            GameType prev = PREVIOUS_GAMEMODES.remove(player.getUUID());
            // With no remembered mode, e.g. spectator set by other means or after a restart, the
            // player is returned to survival.
            if (prev == null) prev = GameType.SURVIVAL;
            player.setGameMode(prev);
            String modeName = prev.getName();
            player.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.spectateDisabled, "%mode%", modeName));
            AuditLogger.log(player, "Spectate disabled (returned to " + modeName + ")");
        } else {
            // The current mode is stored before switching, so the value saved is the one to
            // restore.
            PREVIOUS_GAMEMODES.put(player.getUUID(), player.gameMode.getGameModeForPlayer());
            player.setGameMode(GameType.SPECTATOR);
            player.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.spectateEnabled));
            AuditLogger.log(player, "Spectate enabled");
        }
        return 1;
    }

    private static int spectateTarget(CommandContext<CommandSourceStack> ctx, ServerPlayer target) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        // The previous mode is recorded only when not already spectating; otherwise SPECTATOR
        // itself would be stored and toggling back would leave the player in spectator.
        if (player.gameMode.getGameModeForPlayer() != GameType.SPECTATOR) {
            PREVIOUS_GAMEMODES.put(player.getUUID(), player.gameMode.getGameModeForPlayer());
            player.setGameMode(GameType.SPECTATOR);
        }
        // The teleport to the target's level, position and rotation comes before setCamera, so the
        // view is attached from the target's location.
        player.teleportTo(target.serverLevel(), target.getX(), target.getY(), target.getZ(), target.getYRot(), target.getXRot());
        player.setCamera(target);
        player.sendSystemMessage(TextHelper.literal("&aNow spectating &e" + target.getGameProfile().getName() + "&a."));
        AuditLogger.log(player, "Spectate target: " + target.getGameProfile().getName());
        return 1;
    }
}
